/*
 * Holds one billing account as seven string fields in memory and exposes it through run, which
 * dispatches on the sysMethod parameter. Get copies the fields into the parameter map, and Set
 * overwrites them from it.
 */
package com.pelrivo.connectors.TBGenericDB;

import com.pelrivo.lib.NameValueTyp;
import com.pelrivo.lib.ServletObj;

import java.io.Serializable;

public class BillingDB extends ServletObj implements Serializable
{
    String Key1 = "000001";
    String Name = "Jane";
    String Surname = "Sample";
    String Address1 = "Example Street 1";
    String Address2 = "Sampletown";
    String Address3 = "Exampleville";
    String Status = "Young free and single";
    
    
    
    /**
     * Returns -1 when sysMethod is absent. Names are matched case-sensitively, so "get" falls to
     * the final branch and returns 0 like any other unmatched name.
     */
    public int run(NameValueTyp p)
    {
        String method = null;
        
        if ((method = p.get("sysMethod")) == null)
            return -1;
        
        // get information pertaining to certain attribute
        else if (method.equals("Get"))
            return Get(p);
        
        else if (method.equals("Set"))
            return Set(p);
        
        // unknown methods are ignored
        else
            return 0;
    }
    
    /**
     * Replaces all seven fields in one pass, reading the same keys that Get writes, so a map
     * filled by Get can be passed straight back to Set. Always returns 0.
     */
    public int Set(NameValueTyp p)
    {
        Key1 = p.get("Key1");
        Name = p.get("Name");
        Surname = p.get("Surname");
        Address1 = p.get("Address1");
        Address2 = p.get("Address2");
        Address3 = p.get("Address3");
        Status = p.get("Status");
        return 0;
    }
    
    public int Get(NameValueTyp p)
    {
        p.put("Key1", Key1);
        p.put("Name", Name);
        p.put("Surname", Surname);
        p.put("Address1", Address1);
        p.put("Address2", Address2);
        p.put("Address3", Address3);
        p.put("Status", Status);
        return 0;
    }
}
