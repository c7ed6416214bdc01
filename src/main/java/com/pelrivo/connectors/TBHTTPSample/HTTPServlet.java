package com.pelrivo.connectors.TBHTTPSample;

import com.pelrivo.lib.PollerState;
import com.pelrivo.lib.ProtocolTyp;
import com.pelrivo.lib.ServletRunner;
import com.pelrivo.lib.SocketObj;
import com.pelrivo.lib.ThrowableString;

import java.util.Enumeration;
import java.util.Vector;

/**
 * An implementation of a thread that works with the TBHTTPSample connector and
 * services http requests.
 */

public class HTTPServlet extends Thread {
	SocketObj sok;
	Vector msg;
	int port = 0;
	byte[] CRLF = { 0x0d, 0x0a };
	String modelName = "";
	PollerState keepRunning = null;
	
	/**
	 * The Constructor. Create and initialize resources for the servlet
	 * 
	 * @param port the port to listen on
	 * @param modelName the name of the model
	 * @param keepRunning the shared state that keeps the thread running
	 */
 	
	public HTTPServlet( int port, String modelName, PollerState keepRunning ) throws ThrowableString {
		this.sok = null;
		this.port = port;
		this.keepRunning = keepRunning;
		this.modelName = modelName;
		keepRunning.set();
		System.err.println( "Creating HTTP servlet on port "+port );
		try {
			sok = new SocketObj(port);
			sok.setProtocol(ProtocolTyp.http);
		} catch(ThrowableString s) {
			throw new ThrowableString( s.getMessage() );
		}

		msg = new Vector(10);
	}

	public void run() {
		Enumeration e;
		System.err.println("Running HTTP servlet");

		while( keepRunning.test() ) {
			// Cleared on each pass so the matching and the log below see only the current
			// request's lines.
			msg.clear();
			try {
				System.err.println("HTTP Servlet waiting for a connection");
				sok.getConnection();
				System.err.println("Got a connection");

				// A read that leaves the socket disconnected goes straight back to waiting, with
				// nothing written and no close.
				sok.read( msg );
				if( !sok.connected )
					continue;
				if( msg.isEmpty() )
					throw new ThrowableString( "HTTPServlet::run() - connection closed with no request" );

				// Only the first line read is matched, and "HTTP/1" covers both 1.0 and 1.1. Any
				// other request is closed with nothing written.
				if( ((String)msg.elementAt(0)).indexOf("GET / HTTP/1")!=-1 ) {
					sok.writeBinaryFile("./html/textheader");
					sok.write(13);
					sok.write(10);
					sok.writeBinaryFile("./html/index.htm");
				} else if( ((String)msg.elementAt(0)).indexOf("GET /ThunderboltLogo.jpg HTTP/1")!=-1 ) {
					sok.writeBinaryFile("./html/logoheader");
					sok.write(13);
					sok.write(10);
					sok.writeBinaryFile("./html/ThunderboltLogo.jpg");
				}
				sok.close();
			} catch(ThrowableString s) {
				System.err.println(s.getMessage());
				ServletRunner.closeConnection(sok);
			}
			// Runs even after a caught ThrowableString, logging whatever lines were read before
			// it.
			e = msg.elements();
			while( e.hasMoreElements() ) {
				System.err.print((String)e.nextElement());
			}
		}
		System.err.println("Stopping HTTP Servlet");
	}

}
