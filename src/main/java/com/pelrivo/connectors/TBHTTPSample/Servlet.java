package com.pelrivo.connectors.TBHTTPSample;

import com.pelrivo.lib.BaseServlet;
import com.pelrivo.lib.NameValueTyp;
import com.pelrivo.lib.PollerState;
import com.pelrivo.lib.ProtocolTyp;
import com.pelrivo.lib.RunStatusTyp;
import com.pelrivo.lib.SocketObj;
import com.pelrivo.lib.SvrTyp;
import com.pelrivo.lib.ThrowableString;
import com.pelrivo.lib.Utils;

import java.io.IOException;

/**
 * An implementation of a protocol servlet that accepts http protocol requests
 * from the internet or an intranet.	This servlet accepts a simple behaviour model that 
 * instructs the servlet what to do when a request comes in.
 * 
 * Configuration parameters are:
 * 1. HttpPort
 * 2. Model name
 * 
 * Servicable Objects are:
 * 1. HTTPObj.Set Field is Thing_Obj
 * 2. HTTPObj.Get Field is Thing_Obj 
 */

public class Servlet extends BaseServlet {
	boolean httpServletRunning = false;	
	public PollerState keepRunning = new PollerState();	

  static final String keyPassword		= "Password";
  static final String keyLogin  		= "Login";
  static final String keyModel			= "Model (triggered if not blank)";
  static final String keyHttpPort		= "Http Port";
	int port = 0;
  
	/**
	 * Constructor.
	 * 
	 * Define the servlet and fill in it's configuration parameters
	 * 
	 * @param args the command line arguments - these should be the Thunderbolt 
	 * 						transaction configuration parameters
	 */

	public Servlet( String args[] ) {

		HTTPObj httpObj = new HTTPObj();		// Holds the fields for this servlet

		// basic name, type, protocol
		servletName  = "TBHTTPSample";
		System.out.println( servletName + " Connector Started..." );
		servletType = SvrTyp.connector;
		servletState = RunStatusTyp.halted;
		
		// The state was set to halted just above, so only the halted message is printed here.
		if( servletState == RunStatusTyp.running )
			System.out.println( servletName + " Connector status is running..." );
		else if( servletState == RunStatusTyp.halted )
			System.out.println( servletName + " Connector status is halted..." );
		else
			System.out.println( servletName + " Connector status is undefined..." );
			
		protocol   = ProtocolTyp.http;

		// Configuration fields
		AddConfigParam( keyModel, 				6, "^[A-Za-z0-9_]*$",	true  );
		// Both patterns accept an empty value, so blanks are rejected in init(). A port containing
		// letters passes here and fails later in parseInt.
		AddConfigParam( keyHttpPort,			6, "^[A-Za-z0-9_]*$",	true  );

		// Add Model Fields
  	AddObject("HTTPObj");
  	AddField("HTTPObj","Thing_Obj");
  	// Get and Set are both bound to the one HTTPObj instance.
  	AddMethod("HTTPObj","Get", httpObj);
  	AddMethod("HTTPObj","Set", httpObj);
	}
	
	public void service( NameValueTyp params ) throws ThrowableString {
		System.err.println(servletName+".Servlet()::service()");
	}

	public void init( NameValueTyp params ) throws ThrowableString {
		String modelName;
	
		// A blank Model or Http Port stops startup with the state left halted and no thread
		// started.
		if(    configParams.get( keyModel ).value.equals("")
			  || configParams.get( keyHttpPort  ).value.equals("")
			) {
			servletState = RunStatusTyp.halted;
			throw new ThrowableString( servletName + ".Servlet::init() - minimum configuration is not complete" );
 		}
 		
 		// Verify the configured model

	  modelName = Utils.verifyModel( this, configParams.get( keyModel ).value );

		// Start up the HTTPServlet
		try {
			// For example, "80a" fits the config pattern but reaches here and comes back as a
			// ThrowableString.
			port = Integer.parseInt(configParams.get( keyHttpPort).value);
		} catch ( NumberFormatException nfe ) {
			throw new ThrowableString( servletName + ".Servlet::init() - NumberFormatException: " + nfe.getMessage() );
		}
		
	  System.err.println(servletName+".Servlet()::init()");

	  // The HTTPServlet constructor sets keepRunning, so a later init() call while the server runs
	  // starts no second thread.
	  if( !keepRunning.test() ) {
			HTTPServlet httpSvr;

			httpSvr = new HTTPServlet( port, modelName, keepRunning );
			httpSvr.start();
	  }

	}

//--- Finish

	public void finish(NameValueTyp params) throws ThrowableString {
	  System.err.println(servletName+".Servlet()::finish()");
	  
	  // The reset must come first. run() is blocked in getConnection(), and the connection below
	  // lets it return, test the cleared flag and leave its loop.
	  keepRunning.reset();

		// send an event to unlock the thread	  
		try {
			SocketObj unlock = new SocketObj( port, servletHostName );
			unlock.close();			
		} catch( IOException ex ) {
			System.err.println( "IOException while unblocking server thread: " + ex.getMessage() );
		}
		    
	  System.out.println( servletName + " Connector Closed..." );
	}

//--- BeginTransaction

	public void beginTransaction( NameValueTyp params ) throws ThrowableString {
		System.err.println(servletName+".Servlet()::beginTransaction()");
		
	}

//--- CommitTransaction

	public void commitTransaction( NameValueTyp params ) throws ThrowableString {
		System.err.println(servletName+".Servlet()::commitTransaction()");

	}

//--- RollBackTransaction

	public void rollBackTransaction( NameValueTyp params ) throws ThrowableString {
		System.err.println(servletName+".Servlet()::rollBackTransaction()");
	}

}
