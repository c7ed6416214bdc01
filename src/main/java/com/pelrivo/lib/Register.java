/*
 * Registers a servlet with the engine during construction. It checks the servlet's type and name,
 * retries the socket connection every two seconds until the engine answers, then sends one request
 * map and reads one reply. From the reply it stores the engine-assigned port and name in the
 * servlet. It then loads the saved parameter file for that name from the M_WARE_CONFIGDIR
 * directory into svr.configParams. The second constructor does nothing.
 */
package com.pelrivo.lib;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 *
 * The Register class is used to register the servlet type with the engine.
 *
 *
 */

public class Register
{
	private boolean runStatus = true;
	private static Thread cth = Thread.currentThread();

	private SocketObj sok = null;

	Register(BaseServlet svr, String requiredName) throws ThrowableString
	{

		System.err.println("*** Register() *** ");

		// servletType must be set and servletName must be non-empty before any connection attempt.
		if(svr.servletType == SvrTyp.undefined)
			throw new ThrowableString("ERR: Register() - No servlet type specified!");
		else if(svr.servletName.equals(""))
			throw new ThrowableString("ERR: Register() - No servlet name specified!");
					   		    		
		// Loops while no socket exists or the socket is not connected. An IOException from
		// SocketObj leaves sok unchanged and sleeps two seconds before the next try; an interrupt
		// during that sleep aborts registration.
		while(sok == null || (sok.connected != true && runStatus == true))
		{
			try
			{
				sok = new SocketObj(svr.enginePort, svr.engineHostName);
		    		
			}
			catch(java.io.IOException ioe)
			{
				System.err.println("No Engine Found");
    		    try
    		    {
    		    	cth.sleep(2000);
    		    }
    		    catch(InterruptedException ie)
    		    {
    			   	throw new ThrowableString("Register() - exception on call to sleep()");
    		    }
    		}
    	}
    

		System.err.println("Socket connected OK");

    
		if(runStatus == false)
			throw new ThrowableString("Register() - runStatus = false");
   		    		
		String servletTypeName = null;
		String servletScript = null;
    
        NameValueTyp strmap = new NameValueTyp();
    
        // Register Servlet with Engine
        if(svr.servletType == SvrTyp.node)
        {

        	Hashtable servletSpec = ((XMLStreamHandler) svr.handler).getServletSpec();        
		
			// Let the engine know what servlet types this node can handle
        	Enumeration e = servletSpec.keys();        
			int i = 0;
			String key = null;
			while (e.hasMoreElements())
			{
	   			key = (String)e.nextElement();
    	        // Numbers each spec key; for example, keys A and B become sysServletType0 and
    	        // sysServletType1, and Hashtable key order decides which gets which number.
    	        strmap.put("sysServletType" + Integer.toString(i++), key);
			}
	    }
	
		strmap.put("sysRequest", "Register Servlet");
		
		if(!requiredName.equals(""))
			strmap.put("sysRequestedName", requiredName);
	
		strmap.put("sysDebug","True");
		strmap.put("sysReply","True");
    	strmap.put("sysClientId", svr.servletName);
		strmap.put("sysServletTypeName", svr.servletName);			
		strmap.put("sysServletType", svr.servletType.getString());
		strmap.put("sysServletHostName", svr.servletHostName);
		
		if(svr.ourPort != 0)
	    	strmap.put("sysAssignedPort", Integer.toString(svr.ourPort) );
	
		sok.write(strmap);
	
		// clear it for reuse for read
		strmap.clear();
	
		sok.read(strmap);
	
		if(sok.connected == true)
			sok.close();
		else
			throw new ThrowableString("Socket closed by other side");
	
		System.err.println("------------------------------------------------");
		System.err.println(svr.procName + " DATA RETURNED BY ENGINE:");
		PersistStream.printMap(strmap);
	
		// A missing sysResultString reads as "" from NameValueTyp.get, so it also fails the OK
		// check.
		if(! strmap.get("sysResultString").equals("OK"))
			throw new ThrowableString("Register()- Registering connector with Engine!");
	
		if(! strmap.containsKey("sysAssignedPort"))
			throw new ThrowableString("Register()- Engine did not assign a socket number as expected!");

		if(! strmap.containsKey("sysAssignedName"))
			throw new ThrowableString("Register()- Engine did not assign a name cannot save configuration!");
	
		// A non-numeric sysAssignedPort throws NumberFormatException here, not ThrowableString.
		int ourPort = Integer.parseInt(strmap.get("sysAssignedPort"));
		svr.ourPort = ourPort;
		svr.assignedName = strmap.get("sysAssignedName");
						
		System.err.println("Registered Servlet with Engine OK");
		System.err.println("Engine assigned socket id: " + ourPort);
		System.err.println("Engine assigned name     : " + strmap.get("sysAssignedName"));

// Restore all configuration parameters that the engine might have previously established		
		
		String configDir = System.getProperty("M_WARE_CONFIGDIR") + "/";
		String fn = configDir + svr.assignedName + ".cfg";

		boolean inConfigDir = false;
		try
		{
			String basePath = new java.io.File(configDir).getCanonicalPath();
			if(!basePath.endsWith(java.io.File.separator))
				basePath = basePath + java.io.File.separator;
			String cfgPath = new java.io.File(fn).getCanonicalPath();
			// The canonical file path must lie strictly inside the canonical config directory. For
			// example, with directory /cfg the name a gives /cfg/a.cfg and passes, while ../x
			// resolves to /x.cfg and is rejected.
			inConfigDir = cfgPath.startsWith(basePath) && cfgPath.length() > basePath.length();
		}
		catch(java.io.IOException ioe)
		{
			inConfigDir = false;
		}

		if(!inConfigDir)
			throw new ThrowableString("Register()- Engine assigned name does not map to a configuration file!");
		
		try
		{
    		PersistStream ps = new PersistStream(fn);
		
	    	// Replaces the servlet's whole parameter table, so parameters declared with
	    	// AddConfigParam before registration are lost when a saved file exists.
	    	svr.configParams = ps.read();
	
		}
		catch(ThrowableString s)
		{
		    if(s.equals("") == true)
				System.err.println("Register::Register() - No configuration parameters found for servlet");
		    else
	        	System.err.println(s);
		}

	}

	Register(SocketObj sok, BaseServlet svr) throws ThrowableString
	{
	}

}
