/*
 * Base for servlets that register with an engine. The constructor looks up the host name, sets the
 * default type, state, protocol and mode, creates empty parameter, object and transaction
 * collections, and parses ./config/servlets.xml into a servlet spec and environment. Subclasses
 * implement the lifecycle and transaction callbacks, and describe their parameters, objects,
 * fields and methods through the protected Add and Set helpers before registering. Register reads
 * the public fields and writes ourPort, assignedName and configParams back into them. It also
 * casts handler to XMLStreamHandler, so handler must hold the parser's handler.
 */
package com.pelrivo.lib;

import java.net.InetAddress;
import java.util.Hashtable;

import org.xml.sax.helpers.DefaultHandler;

public abstract class BaseServlet implements java.io.Serializable
{
//-----------------------------------------------------------------------------
// fields
//-----------------------------------------------------------------------------

    private Hashtable servletSpec = null;   // Parameter Instructions for Engine
    private ServletEnv servletEnv = null;   // servlet env parameters
    
    public  DefaultHandler  handler = null;         // internal handler pointer	    

    public  String servletName = null;	       /* the servlet's name */ 
    public  int    requestsReceived = 0;        /* # of requests the servlet received */
    public  SvrTyp servletType = null;	       /* servlet type */
    public  String servletHostName = null;      /* the host it's on */
    public  String engineHostName = null;       /* the engine host it's registered with */
    public  String procName = null;             /* process name */
    public  String assignedName = null;         /* unique process name assigned by the engine */
  
    /**
     * Zero means no port yet. Register sends it as sysAssignedPort only when it is nonzero, then
     * overwrites it with the engine's reply.
     */
    public  int ourPort = 0;                    /* unique port the engine assigned to this servlet */ 
    public  int enginePort = 0;                 /* port used to talk to engine */
    public ConfigParamTyp configParams = null;          	// all set for registering servlet env

    public ServletObjTyp objs = null;          		// all objects for registering servlet env
    public TransactionListTyp transactionList = null;   // list of transaction events 	    
    
    public RunStatusTyp servletState = null;   /* what's the sevlet state.. running or ? */
    public ProcModeTyp procMode = null; 	   /* what prog mode will this servlet be run in */
    public ProtocolTyp protocol = null;        /* What protocol will be used to contact Engine */

    public abstract void init(NameValueTyp initParams) throws ThrowableString;

    public abstract void finish(NameValueTyp finishParams) throws ThrowableString;

    public abstract void service(NameValueTyp params) throws ThrowableString;

    public abstract void beginTransaction(NameValueTyp params) throws ThrowableString;

    public abstract void commitTransaction(NameValueTyp params) throws ThrowableString;

    public abstract void rollBackTransaction(NameValueTyp params) throws ThrowableString;

    public BaseServlet()
    {
	
    	// Starts empty, so a failed lookup leaves servletHostName as "" rather than null.
    	String hname ="";
    	try
		{
			InetAddress addr = InetAddress.getLocalHost();
			hname = addr.getHostName();
        } 
        catch(java.net.UnknownHostException e)
		{
			System.err.println("BaseServlet() - getHostName() - ");
        }
    	
        this.servletHostName    = hname;
        this.servletType        = SvrTyp.undefined;
        this.servletState       = RunStatusTyp.running;
        this.protocol           = ProtocolTyp.thunderbolt;
        this.procMode           = ProcModeTyp.multi_threaded;
        this.ourPort            = 0;
    
		System.err.println("Hostname returned: " + hname);

		transactionList = new TransactionListTyp();
		configParams = new ConfigParamTyp();
		objs = new ServletObjTyp();

        javax.xml.parsers.SAXParserFactory spf = javax.xml.parsers.SAXParserFactory.newInstance();
        spf.setValidating(false);
        spf.setNamespaceAware(true);
        // A relative path, resolved against the process working directory, so the servlet has to
        // be started from the directory that holds config.
        String servletFn = "./config/servlets.xml";

        try 
        {
            // keep external entities out of the configuration file
            spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);

            javax.xml.parsers.SAXParser parser = spf.newSAXParser();

            handler = new XMLStreamHandler();

            org.xml.sax.InputSource source = new org.xml.sax.InputSource(
											new java.io.FileReader(servletFn));
            parser.parse(source, handler);

            // Spec and environment are taken from the handler only after parse returns, because
            // the parse is what fills them.
            servletSpec = ((XMLStreamHandler) handler).getServletSpec();
            servletEnv = ((XMLStreamHandler) handler).getServletEnv();
		} 
		catch (Exception ex) 
		{
			ex.printStackTrace(System.err);
		    System.err.println("ERR: failed to read servlet configuration file: " + servletFn);
		    // Any setup, file or parse error ends the whole JVM with status 1, so no servlet
		    // object exists without a loaded configuration.
		    System.exit(1);
		}
	
    }

    protected int ClearObjects()
    {
    	this.objs.clear();
    
    	return(0);
    }

    /**
     * Appends an option to a parameter that AddConfigParam must already have created. For an
     * unknown name it logs and returns -1; otherwise it returns 0.
     */
    protected int AddOption(String paramName, String optName)
    {
    	if(!this.configParams.containsKey(paramName))
    	{
    		System.err.println("ERR: AddOption() - paramName: " + paramName + " Not found in list.");
    		return(-1);
    	}

		this.configParams.get(paramName).opt.add(optName);
    
    	return(0);
    
    }
    
    /**
     * Hashtable put replaces an existing entry, so calling this for a known name throws away its
     * fields and methods.
     */
    protected int AddObject(String objName)
    {
		ServletObjectInfo soi = new ServletObjectInfo();
		this.objs.put(objName, soi);

    	return(0);
    }
    
    protected int SetName(String servletName)
    {
		this.servletName = servletName;
    	return(0);
    
    }

    /**
     * Creates the object on first use, so fields can be added without a prior AddObject. A
     * repeated field name is replaced by a new ObjFieldInfo.
     */
    protected int AddField(String objName, String fieldName)
    {
		if(!this.objs.containsKey(objName))
			this.AddObject(objName);

		ServletObjectInfo soi = (ServletObjectInfo) this.objs.get(objName);
		soi.fields.put(fieldName, new ObjFieldInfo());
	
    	return(0);
    }

    protected int AddMethod(String objName, String methodName, ServletObj obj)
    {
		if(!this.objs.containsKey(objName))
			this.AddObject(objName);

		ServletObjectInfo soi = (ServletObjectInfo) this.objs.get(objName);
		soi.methods.put(methodName, obj);
		return(0);
    
    }

    /**
     * Each call overwrites any earlier parameter of the same name and marks it unset with an empty
     * value, so options added to it before are dropped.
     */
    protected int AddConfigParam(String paramName, int parmSize, String allowedValues, boolean display)
    {
		ServletParamInfo spi = new ServletParamInfo();
		spi.size = parmSize;
		spi.allow = allowedValues;
		spi.display = display;
		spi.set = false;
		spi.value = "";
		this.configParams.put(paramName, spi); 

		return(0);
    
    }

    /**
     * For an unknown name, ConfigParamTyp.get logs and returns a new ServletParamInfo, so the
     * result is that object's default set flag rather than an exception.
     */
    protected boolean ParamWasSet(String paramName)
    {
		return(this.configParams.get(paramName).set); 
    
    }

    protected int PublishEvent(String transName)
    {
    	return(0);
    }

    protected int PublishEvent(NameValueTyp transParams)
    {
    	return(0);
    }
    
}
