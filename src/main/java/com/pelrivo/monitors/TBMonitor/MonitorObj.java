/*
 * Keeps a reference to the monitor's Servlet in a ServletObj subclass that can be serialized; its
 * run, Set and Get entry points each take a NameValueTyp of parameters and return 0 without
 * reading it or changing any state.
 */
package com.pelrivo.monitors.TBMonitor;

import com.pelrivo.lib.NameValueTyp;
import com.pelrivo.lib.ServletObj;

import java.io.Serializable;

//-----------------------------------------------------------------------
//-----------------------------------------------------------------------
public class MonitorObj extends ServletObj
implements Serializable
{
   //---------------------------------------------------------------------
   //---------------------------------------------------------------------
   Servlet svr = null;
	
   //---------------------------------------------------------------------
   //---------------------------------------------------------------------
   MonitorObj(Servlet svr)
   {
      this.svr           = svr;
   }

   //---------------------------------------------------------------------
   //---------------------------------------------------------------------
   public int run(NameValueTyp params){return 0;}
   /**
    * Set and Get behave like run: they do nothing and return status 0 for any input, null
    * included.
    */
   public int Set(NameValueTyp params){return 0;}
   public int Get(NameValueTyp params){return 0;}
   
}
