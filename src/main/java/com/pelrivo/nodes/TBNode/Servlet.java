/*
 * Node servlet that exposes a TBProcess under the object name "TBProcess" with the methods Get,
 * Set and StartServlets, and passes init on to it. The service, finish and transaction hooks do
 * nothing.
 */
package com.pelrivo.nodes.TBNode;

import com.pelrivo.lib.BaseServlet;
import com.pelrivo.lib.NameValueTyp;
import com.pelrivo.lib.RunStatusTyp;
import com.pelrivo.lib.SvrTyp;
import com.pelrivo.lib.ThrowableString;

public class Servlet extends BaseServlet {

	TBProcess tbp = null;

  public Servlet(String[] args) {
  	
  	System.out.println("TBNode");
    // The TBProcess constructor reads this servlet's handler field and exits the JVM if that
    // fails. The args array is not used here.
    tbp          = new TBProcess(this);    
    servletName  = "TBNode";
    servletType  = SvrTyp.node;
    servletState = RunStatusTyp.running;
    
    AddObject("TBProcess");    
    AddMethod("TBProcess","Get"             ,tbp);
    AddMethod("TBProcess","Set"             ,tbp);
    AddMethod("TBProcess","StartServlets"   ,tbp);  
  }

  public void service(NameValueTyp params)
    throws ThrowableString {
  }

  public void init(NameValueTyp params)
    throws ThrowableString {

    tbp.init(params);
  }

  public void finish(NameValueTyp params)
    throws ThrowableString {

  }

  public void beginTransaction(NameValueTyp params)
    throws ThrowableString {

  }

  public void commitTransaction(NameValueTyp params)
    throws ThrowableString {

  }

  public void rollBackTransaction(NameValueTyp params)
    throws ThrowableString {

  }
}
