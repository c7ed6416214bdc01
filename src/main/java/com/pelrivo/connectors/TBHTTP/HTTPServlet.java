/*
 * Serves HTTP requests on one port in its own thread until a shared flag is cleared. Each loop
 * pass accepts a connection, reads the request lines and routes on the first line. The root page
 * and logo are written as a header file, CR LF, then a body file. A getcredit request has the name
 * and surname cut out of the query, put into a SELECT statement and run through the configured
 * model. The model's DISPLAY_HTML entry names the file sent back. Servlet.init creates and starts
 * this thread, and Servlet.finish clears the flag and connects once to wake it.
 */
package com.pelrivo.connectors.TBHTTP;

import com.pelrivo.lib.BaseServlet;
import com.pelrivo.lib.DateTime;
import com.pelrivo.lib.NameValueTyp;
import com.pelrivo.lib.ObjectCloner;
import com.pelrivo.lib.PollerState;
import com.pelrivo.lib.ProtocolTyp;
import com.pelrivo.lib.ServletRunner;
import com.pelrivo.lib.SocketObj;
import com.pelrivo.lib.ThrowableString;
import com.pelrivo.lib.Utils;

import java.util.Enumeration;
import java.util.Vector;

/** HTTPServlet is the server thread which responds to browser web requests. 
 * It accepts three requests currently, the index page, the logo image and a 
 * request for credit details.
 *
 */
public class HTTPServlet extends Thread
{
    /**
     * A deep copy of the connector, so requests run models against this thread's own structure
     * rather than the one the framework holds.
     */
    BaseServlet svr;
    SocketObj sok = null;
    int port = 0;
    String modelName = "";
    /**
     * Shared with the TBHTTP Servlet, which resets it in finish to end the loop in run.
     */
    PollerState keepRunning = null;
    Vector msg = null;
    byte[] CRLF = {'\r', '\n'};
  
    /** Main constructor for the class
     * @param svr Pointer to the BaseServlet servlet instance.
     * @param port Port to listen on.
     * @param modelName The name of the model run for credit requests.
     * @param keepRunning Polling flag to enable - disable the listen loop in this class
     * @exception ThrowableString 
     */
    public HTTPServlet(BaseServlet svr, int port, String modelName, PollerState keepRunning) throws ThrowableString
    {
        // use a deep copy of the servlet so this thread works on its own structure
        try
        {
            // If copying fails the exception is only printed, and construction continues with svr
            // left at its default null.
            this.svr = (BaseServlet) ObjectCloner.deepCopy(svr);
            
            // The four state fields are copied back from the original, so the copy matches its
            // state, type, processing mode and protocol at construction time.
            this.svr.servletState = svr.servletState;
            this.svr.servletType = svr.servletType;
            this.svr.procMode = svr.procMode;
            this.svr.protocol = svr.protocol;
        }
        catch (Exception e)
        {
            System.err.println(e);
        }
        
        
        
        this.port = port;
        this.keepRunning = keepRunning;
        this.modelName = modelName;
        // Setting the shared flag here also makes Servlet.init skip creating a second listener
        // while this one exists.
        keepRunning.set();                           // set true
    
        System.err.println("Creating HTTP servlet on port " + port);
    
        try
        {
            sok = new SocketObj(port);
            sok.setProtocol(ProtocolTyp.http);
        }
        catch (ThrowableString s)
        {
            // Rethrown with the same message, so a port that cannot be opened aborts construction
            // and the thread is never started.
            throw new ThrowableString(s.getMessage());
        }
    
        msg = new Vector(10);
    }
  
    /** Main loop which listens for connections on a socket and answers them. 
     *
     */
    public void run()
    {
        NameValueTyp r = new NameValueTyp();
        DateTime dt = null;
    
        System.err.println("Running HTTP servlet");
    
        String str = "";
        String name = "";
        String surname = "";
    
        // The flag is checked only between requests. A reset takes effect after the blocked
        // getConnection returns, which is why Servlet.finish opens a connection to the port.
        while (keepRunning.test())
        {
            // Every per-request value is cleared at the top of each pass, so nothing from the
            // previous request leaks into routing or the model call.
            msg.clear();
      
            str = "";
            name = "";
            surname = "";
            r.clear();
      
            try
            {
                System.err.println("HTTP Servlet waiting for a connection");
          
                // getConnection blocks until a client connects, then read fills msg with the
                // request lines.
                sok.getConnection();
                sok.read(msg);
          
                Enumeration e = msg.elements();
                while (e.hasMoreElements())
                {
                    // print, not println, so the lines are echoed exactly as read.
                    System.err.print((String) e.nextElement());
                }
          
                // Skips the rest of the pass, including the close and the completion log, when the
                // socket did not end up connected.
                if (!sok.connected)
                    continue;
                // An empty request goes to the outer handler, which closes the connection through
                // ServletRunner.
                if (msg.isEmpty())
                    throw new ThrowableString("HTTPServlet::run() - connection closed with no request");
          
                /////////////////////////////////////
                // req to main page here.
                if (((String)msg.elementAt(0)).indexOf("GET / HTTP/1") != -1)
                {
                    // Only the root path matches, because the pattern needs a space right after
                    // the slash: "GET /x HTTP/1.1" does not match, and falls through to the next
                    // tests.
                    sok.writeBinaryFile("./html/textheader");
                    // Bytes 13 and 10 (CR LF) go out between the header file and the body file.
                    sok.write(13);
                    sok.write(10);
              
                    sok.writeBinaryFile("./html/index.htm");
                }
                /////////////////////////////////////////////////
                // jpeg request here.
                // req from index.html:
                else if (((String)msg.elementAt(0)).indexOf("GET /ThunderboltLogo.jpg HTTP/1") != -1)
                {
                    System.err.println("About to**************** ");
                    sok.writeBinaryFile("./html/logoheader");
                    sok.write(13);
                    sok.write(10);
              
                    System.err.println("Written Header**************** ");
                    sok.writeBinaryFile("./html/ThunderboltLogo.jpg");
                    System.err.println("Written**************** ");
                }
          
                ////////////////////////////////////////////
                // GET CREDIT REQUEST
                // if the param page is given
                else if ((str = (String)msg.elementAt(0)).indexOf("GET /getcredit") != -1)
                {
                    System.out.println("PARAMS! " + str);
            
                    // Without a '+' there is no name/surname pair to split, so a fixed page
                    // explaining this is returned instead.
                    if (str.indexOf('+') == -1)
                    {
                        sok.writeBinaryFile("./html/NameSurnameRequired.htm");
                    }
                    else
                    {
                        // get the name and surname
                        try
                        {
                            // The name runs from after the first '=' to the first '+'. For "GET
                            // /getcredit?n=Ann+Lee HTTP/1.1", name is "Ann"; with no '&', the
                            // surname ends at the space after '+', giving "Lee". If the first '&'
                            // comes before the first '+', substring throws and the catch below
                            // answers with the error page.
                            name = str.substring(str.indexOf('=') + 1, str.indexOf('+'));
                            if (str.indexOf('&') != -1)
                                surname = str.substring(str.indexOf('+') + 1, str.indexOf('&'));
                            else if (str.indexOf(' ', str.indexOf('+')) != -1)
                                surname = str.substring(str.indexOf('+') + 1, str.indexOf(' ', str.indexOf('+')));
                            else
                                surname = str.substring(str.indexOf('+') + 1, str.length());
                        }
                        catch (java.lang.StringIndexOutOfBoundsException ex)
                        {
                            System.out.println("HTTPServlet::run() - StringIndexOutOfBoundsException " + ex.getMessage());
                            sok.writeBinaryFile("./html/AnErrorOccurred.htm");
                            sok.close();
                            // continue skips the close at the end of the try, so the connection is
                            // closed here first.
                            continue;
                        }
                
                        // quotes are doubled so the values stay inside their SQL literals
                        name = name.replace("'", "''");
                        surname = surname.replace("'", "''");
                
                        // The statement is placed under SQL_STATEMENT in r, the map handed to the
                        // model below.
                        r.put("SQL_STATEMENT", "select * " +
                          "from CUSTOMER_CREDIT_LINE where NAME = '"+name+"' " +
                          "and SURNAME = '"+surname+"'");
                
                        System.out.println("HTTPServlet::run() - Statement is: "+ r.get("SQL_STATEMENT"));
                        try
                        {
                            // r is replaced by the map the model returns, so the clear at the top
                            // of the next pass empties that returned map.
                            r = Utils.runModel(r, svr, modelName, true, true);
                  
                        }
                        catch (ThrowableString s)
                        {
                            System.err.println("HTTPServlet::run() - Exception " + s.getMessage());
                            sok.writeBinaryFile("./html/AnErrorOccurred.htm");
                            sok.close();
                            continue;
                        }
                        // r contains the results of the reply
                        try
                        {
                            // DISPLAY_HTML holds a file path, and its contents are streamed to the
                            // client as the reply. When the key is absent, a fixed no-credit page
                            // is sent.
                            if (!r.containsKey("DISPLAY_HTML"))
                            {
                                sok.writeBinaryFile("./html/NoCreditFound.htm");
                            }
                            else
                            {
                                sok.writeBinaryFile(r.get("DISPLAY_HTML"));
                            }
                        }
                        catch (ThrowableString ts)
                        {
                            // A failure writing the reply is only logged, and control still
                            // reaches the close below.
                            System.out.println("HTTPServlet::run() - Error writing out the reply");
                        }
                    }
                }
          
                // and close the connection with the client
                sok.close();
            }
            catch (ThrowableString s)
            {
                System.err.println(s.getMessage());
                // Any ThrowableString from the connection, read or write steps lands here, and the
                // connection is closed through ServletRunner instead of sok.close.
                ServletRunner.closeConnection(sok);
            }
            // request completed
            System.err.println("HTTPServlet::run() - request completed");
            System.err.println("--------------------------------------");
        }
        // Reached only after the flag is reset and the current pass finishes.
        System.err.println("Stopping HTTP Servlet");
    }
}
