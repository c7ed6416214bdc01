/*
 * Defines the POP connector servlet. Its constructor names the servlet, marks it running, adds
 * login and password configuration parameters, and registers POPObj's fields and its Get and Set
 * methods. The lifecycle and transaction hooks only log or do nothing.
 */
package com.pelrivo.connectors.TBPOP;

import com.pelrivo.lib.BaseServlet;
import com.pelrivo.lib.NameValueTyp;
import com.pelrivo.lib.RunStatusTyp;
import com.pelrivo.lib.SvrTyp;
import com.pelrivo.lib.ThrowableString;

public class Servlet extends BaseServlet {
	public Servlet( String args[] ) {
		System.out.println("TBPOP Connector Started...");

		// One POPObj instance backs both registered methods.
		POPObj po = new POPObj();			// Holds the POP object fields and methods

		servletName  	= "TBPOP";
		servletType	 	= SvrTyp.connector;
		// Unlike the HTTP connector, this servlet starts out as running.
		servletState  = RunStatusTyp.running;

		// Configuration fields
		AddConfigParam( "Account Login",					 20, "^[A-Za-z0-9_]*$",	true  );
		AddConfigParam( "Account Password",				 20, "^[A-Za-z0-9_]*$",	false );

  	// These fields and the methods below are all registered under the same object name, POPObj.
  	AddField( "POPObj", "Text" );
  	AddField( "POPObj", "Attachements" );
	  AddMethod("POPObj","Get", po );
	  AddMethod("POPObj","Set", po );
	}
	
	public void service( NameValueTyp params ) throws ThrowableString {
	}

	public void init( NameValueTyp params ) throws ThrowableString {
		System.out.println("init()");
	}

//--- Finish

	public void finish(NameValueTyp params) throws ThrowableString {
	  System.err.println("TBPOP.Servlet::finish()");
	  System.out.println("TBPOP Connector Stopped...");
	}

//--- BeginTransaction

	public void beginTransaction( NameValueTyp params ) throws ThrowableString {
	}

//--- CommitTransaction

	public void commitTransaction( NameValueTyp params ) throws ThrowableString {
	}

//--- RollBackTransaction

	public void rollBackTransaction( NameValueTyp params ) throws ThrowableString {
	}

}
