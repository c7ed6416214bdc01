/*
 * Defines the TBGenericDB connector. The constructor names it, marks it as a connector and as
 * running, and declares its login settings. It also declares a BillingAccount object whose fields
 * and methods are all backed by one BillingDB instance. finish prints the stop messages.
 */
package com.pelrivo.connectors.TBGenericDB;

import com.pelrivo.lib.BaseServlet;
import com.pelrivo.lib.NameValueTyp;
import com.pelrivo.lib.RunStatusTyp;
import com.pelrivo.lib.SvrTyp;
import com.pelrivo.lib.ThrowableString;

public class Servlet extends BaseServlet
{
    public Servlet(String args[])
    {
        System.out.println("TBGenericDB Connector Started...");
        
        // One BillingDB is shared by every method registered below, so all of them read and write
        // the same seven account fields.
        BillingDB bd = new BillingDB();
        
        // name of the servlet used for connector instantiation
        servletName = "TBGenericDB";
        
        // now we state the function of the servlet 
        servletType = SvrTyp.connector;
        
        // in order for a servlet to be called it must be capable of running
        if (servletState == RunStatusTyp.running)
            System.out.println("TBGenericDB Connector status is running...");
        else if (servletState == RunStatusTyp.halted)
            System.out.println("TBGenericDB Connector status is halted...");
        else
            System.out.println("TBGenericDB Connector status is undefined...");
        
        
        // The status check above reports whatever state was in place before this assignment; from
        // here on the connector reports running.
        servletState = RunStatusTyp.running;
        
        // login parameters of the connector
        AddConfigParam("Login", 20, "^[A-Za-z0-9_]*$", true);
        // Both values are limited by the pattern to letters, digits and underscores, with 20 as
        // the second argument. Only Login passes true as the fourth argument.
        AddConfigParam("Password", 20, "^[A-Za-z0-9_]*$", false);
        
        // object definition with its fields and methods
        AddObject("BillingAccount");
        // These field names match the keys that BillingDB.Get writes and BillingDB.Set reads.
        AddField("BillingAccount", "Key1");
        AddField("BillingAccount", "Name");
        AddField("BillingAccount", "Surname");
        AddField("BillingAccount", "Address1");
        AddField("BillingAccount", "Address2");
        AddField("BillingAccount", "Address3");
        AddField("BillingAccount", "Status");
        
        AddMethod("BillingAccount", "Get", bd);
        AddMethod("BillingAccount", "Set", bd);
        AddMethod("BillingAccount", "Create_Account", bd);
        AddMethod("BillingAccount", "Update_Account", bd);
        AddMethod("BillingAccount", "Delete_Account", bd);
    }
  
  
    public void service(NameValueTyp p) throws ThrowableString
    {
    }
  
    public void init(NameValueTyp p) throws ThrowableString
    {
    }
  
    public void finish(NameValueTyp p) throws ThrowableString
    {
        System.out.println("TBGenericDB.finish()");
        System.out.println("TBGenericDB Connector Stopped...");
    }
  
    public void beginTransaction(NameValueTyp p) throws ThrowableString
    {
    }
  
    public void commitTransaction(NameValueTyp p) throws ThrowableString
    {
    }
  
    public void rollBackTransaction(NameValueTyp p) throws ThrowableString
    {
    }
}
