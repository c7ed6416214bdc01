package com.pelrivo.connectors.TBHTTP;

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

/** The Servlet class for the HTTP Connector. 
 *
 */
public class Servlet extends BaseServlet
{
    boolean httpServletRunning = false;
    public PollerState keepRunning = new PollerState();
  
    static final String keyModel = "Model (triggered if not blank)";
    static final String keyHttpPort = "Http Port";
    int port = 0;
  
    /** Initializes and sets the ServletObj instance.
     * @param args equivalent to the command line arguments.
     
     */
    public Servlet(String args[])
    {
        HTTPObj httpObj = new HTTPObj();
    
    // name of the servlet used for connector instantiation
    servletName = "TBHTTP";
    System.out.println(servletName + " Connector Started...");
    
    // now we state the function of the servlet 
    servletType = SvrTyp.connector;
    
    // in order for a servlet to be called it must be capable of running
    if (servletState == RunStatusTyp.running)
      System.out.println(servletName + " Connector status is running...");
    else if (servletState == RunStatusTyp.halted)
      System.out.println(servletName + " Connector status is halted...");
    else
      System.out.println(servletName + " Connector status is undefined...");
    
    servletState = RunStatusTyp.halted;
    protocol = ProtocolTyp.http;
    
    // minimum set of parameters to operate as a connector
    // model name and HTTP port
    AddConfigParam(keyModel, 20, "^[A-Za-z0-9_]*$", true);
    AddConfigParam(keyHttpPort, 6, "^[A-Za-z0-9_]*$", true);
    
    AddObject("HTTPObj");
    AddField("HTTPObj", "Thing_Obj");
    AddMethod("HTTPObj", "Get", httpObj);
    AddMethod("HTTPObj", "Set", httpObj);
  }
  
  /** Service callback method when the servlet is being set to execute.
   * @param p NameValueTyp parameters.
   * @throws ThrowableString
   */
  public void service(NameValueTyp p) throws ThrowableString
  {
    System.err.println(servletName + ".Servlet()::service()");
  }
  
  /** Servlet init callback method.
   * @param p NameValueTyp parameters.
   * @throws ThrowableString.
   */
  public void init(NameValueTyp p) throws ThrowableString
  {
    String modelName = "";
    
    if (configParams.get(keyModel).value.equals("") == false &&
      configParams.get(keyHttpPort).value.equals("") == false)
    {
      modelName = Utils.verifyModel(this, configParams.get(keyModel).value);
      
      // set the port to read from the models configparams
      try
      {
        port = Integer.parseInt(configParams.get(keyHttpPort).value);
      }
      catch (NumberFormatException nfe)
      {
        throw new ThrowableString(
          servletName + ".Servlet::init() - NumberFormatException: " + nfe.getMessage());
        
      }
      System.err.println(servletName + ".Servlet()::init()");
      
      // start the http server instance
      if (keepRunning.test() == false)
      {
        HTTPServlet httpSvr = new HTTPServlet(this, port, modelName, keepRunning);
        httpSvr.start();
      }
      return;
    }
    servletState = RunStatusTyp.halted;
    
    throw new ThrowableString(
      servletName + ".Servlet::init() - minimum configuration is not complete");
  }
  
  /** Servlet finish callback method.
   * @param p NameValueTyp parameters.
   * @throws ThrowableString.
   */
  public void finish(NameValueTyp p) throws ThrowableString
  {
    System.err.println(servletName + ".Servlet()::finish()");
    keepRunning.reset();
    //End the HTTPServlet thread.
    
    // connect once to the listening port so the blocked HTTPServlet thread wakes up
    try
    {
      final SocketObj unlock = new SocketObj(port, servletHostName);
      unlock.close();
    }
    catch (IOException ex)
    {
      System.err.println("IOException while unblocking server thread: " + ex.getMessage());
    }
    
    System.out.println(servletName + " Connector Closed...");
  }
  
  /** Callback method when a transaction begins.
   * @param p NameValueTyp parameter.
   * @throws ThrowableString
   */
  public void beginTransaction(NameValueTyp p) throws ThrowableString
  {
    System.err.println(servletName + ".Servlet()::beginTransaction()");
  }
  
  /** Callback method when a transaction is committed.
   * @param p NameValueTyp parameter.
   * @throws ThrowableString
   */
  public void commitTransaction(NameValueTyp p) throws ThrowableString
  {
    System.err.println(servletName + ".Servlet()::commitTransaction()");
  }
  
  /** Callback method when a transaction is going to be rolled back.
   * @param p NameValueTyp parameter.
   * @throws ThrowableString
   */
  public void rollBackTransaction(NameValueTyp p) throws ThrowableString
  {
    System.err.println(servletName + ".Servlet()::rollBackTransaction()");
  }
}
