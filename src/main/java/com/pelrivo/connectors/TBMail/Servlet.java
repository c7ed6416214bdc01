package com.pelrivo.connectors.TBMail;

import com.pelrivo.lib.BaseServlet;
import com.pelrivo.lib.NameValueTyp;
import com.pelrivo.lib.RunStatusTyp;
import com.pelrivo.lib.SvrTyp;
import com.pelrivo.lib.ThrowableString;

/**
 * An implementation of a protocol servlet for internet mail servers.
 */

public class Servlet extends BaseServlet {
	/**
	 * Constructor.
	 * 
	 * Define the servlet and fill in it's configuration parameters
	 * 
	 * @param args the command line arguments - these should be the Thunderbolt 
	 * 						transaction configuration parameters
	 */

	public Servlet( String args[] ) {
		
		System.out.println("TBMail Connector Started...");

		MailObj mo = new MailObj();			// Holds the mail object fields and methods

		servletName  		= "TBMail";
		servletType	 		= SvrTyp.connector;
		// Marked running from construction, unlike the HTTP connector, because init() starts
		// nothing.
		servletState    = RunStatusTyp.running;

		// Configuration fields
		AddConfigParam( "Account Name",				 	 20, "^[A-Za-z0-9_]*$",	true  );
		AddConfigParam( "Account Password",			 20, "^[A-Za-z0-9_]*$",	false );
		AddConfigParam( "Mail Server Name",			 20, "^[A-Za-z0-9_]*$",	false );

		// Add Model Fields
  	AddField( "MailObj", "Text" );
  	AddField( "MailObj", "Attachements" );
	  // Get and Set are both bound to the one MailObj instance.
	  AddMethod("MailObj","Get", mo );
	  AddMethod("MailObj","Set", mo );
	}
	
	public void service( NameValueTyp params ) throws ThrowableString {
	}

	/**
	 * Only logs; the configuration values are not checked here.
	 */
	public void init( NameValueTyp params ) throws ThrowableString {
		System.out.println("init()");
	}

//--- Finish

	public void finish(NameValueTyp params) throws ThrowableString {
	  System.err.println("TBMail.Servlet::finish()");
	  System.out.println("TBMail Connector Stopped...");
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
