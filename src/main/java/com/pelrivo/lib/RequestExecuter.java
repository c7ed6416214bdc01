/*
 * Handles one request held in the name/value map r, which is also reused as the reply. run() logs
 * the request, and processMsg checks it and picks a handler by sysMethod, or else by sysRequest.
 * Each handler adds its results to r, and run() then writes r back over the socket unless sysReply
 * is "False". A ThrowableString raised during processing becomes sysResultString and
 * sysResultStatus "-1" entries in the reply. The transaction methods reload the transaction list
 * from a per-servlet .tid file before checking it and save it after changing it, holding
 * tidFileSem for each file access.
 */
package com.pelrivo.lib;

import java.io.File;
import java.net.Socket;
import java.util.Enumeration;
import java.util.Vector;

/**
* <p>
* Description: A RequestExecuter object handles a single user request.
* It answers the core middleware requests (servlet spec, config values,
* ping and run status), manages the begin, commit and roll back of
* transactions, and dispatches all other methods to the requested
* servlet object.  The reply is written back over the request's socket.
*/

public class RequestExecuter
{
	/**
	 * Wraps the caller's socket; run() writes the reply to it and then closes it.
	 */
	SocketObj sok;
   
    /**
     * Request map that the handlers add result keys to, so the caller gets its own input back
     * together with the results.
     */
    NameValueTyp r;

	DateTime dt;
    BaseServlet svr;
    /**
     * Passed in rather than created here, so that every executor given the same semaphore takes
     * turns reading and writing the .tid file.
     */
    QSemaphore tidFileSem;

	/**
	* Constructor of this object, 
	* @param tidFileSem the semaphore guarding the transaction id file
	* @param s the socket object to read and write
	** @param svr the main servlet
	** @param r a reference to the NameValueTyp holding the request.
	*/
    public RequestExecuter(QSemaphore tidFileSem,
                           Socket s,
                           BaseServlet svr,
                           NameValueTyp r)  throws ThrowableString
    {	    
        this.tidFileSem = tidFileSem;
    	this.sok = new SocketObj(s);
        
        this.svr = svr;
        this.r = r; 
    }
    
    
    /* 
    * Dispatches the request according to its sysMethod or sysRequest
    * parameter.
    */
    private void processMsg() throws ThrowableString
    {
        System.err.println("In processMsg");

        // At least sysClientId plus one request key are needed.
        if (r.size() < 2)
        {
            throw new ThrowableString("insufficient parameters");
        }
        
        if (!r.containsKey("sysClientId"))
        {
            throw new ThrowableString
            ("Missing sysClientId in input data");            
        }

        // When both sysMethod and sysRequest are present, sysMethod wins and sysRequest is
        // ignored.
        if (r.containsKey("sysMethod"))
        {            
            executeMethod();
        }
        
        else if (r.containsKey("sysRequest") &&
                 r.get("sysRequest").equals("Get Servlet Spec"))
        {
            servletSpec();
        }
        
        else if (r.containsKey("sysRequest") && 
                 r.get("sysRequest").equals("Get Config Values"))
        {        
            getConfigValues();
        }
        
        else if (r.containsKey("sysRequest") &&
                 r.get("sysRequest").equals("Ping"))
        {
            replyToPing();        
        }
        
        else if (r.containsKey("sysRequest") && 
                 r.get("sysRequest").equals("Get Servlet Run Status"))
        {
            getServletRunStatus();
        }
        
        else
        {
            // Reached when sysRequest has an unmatched value, or is absent, in which case the
            // message shows null.
            throw new ThrowableString
            ("unrecognised request >" + r.get("sysRequest") +
            "< or missing input parameters");
            
        }
        
    }



    /**
     * Adds the servlet's name and host, so the caller can tell which instance answered.
     */
    public void replyToPing() throws ThrowableString
    {
        r.put("sysPing","Live");
        r.put("sysRepyingInstance",svr.servletName);
        r.put("sysRepyingHost",svr.servletHostName);
    }

    public void getServletRunStatus() throws ThrowableString
    {
        // Identity comparison works because RunStatusTyp only ever has its two constants. Any
        // other value, including null, reports "!Undefined!".
        if (svr.servletState == RunStatusTyp.running)
        {
            r.put("sysRunStatus","Running");
        }
        else if (svr.servletState == RunStatusTyp.halted)
        {
            r.put("sysRunStatus","Halted");
        }        
        else
        {
            r.put("sysRunStatus","!Undefined!");
        }
    }


    public void getConfigValues() throws ThrowableString
    {
        // get the current value of all the config params, 
        int i=0;
        String key="";
        String buf="";        
        // Name and value share one index because i is only incremented on the value key, so the
        // first parameter gives sysConfigParamName0 and sysConfigParamValue0. The order is
        // whatever keys() yields.
        Enumeration it = svr.configParams.keys();
        while (it.hasMoreElements())
        {
            key = "sysConfigParamName" + Integer.toString(i);
            buf = (String)(it.nextElement());
            r.put(key,buf);

            key = "sysConfigParamValue" + Integer.toString(i++);
            r.put(key,svr.configParams.get(buf).value);
        }
        
        
        // The request counter and the run status are appended after the parameter pairs.
        r.put("Requests Received", Integer.toString(svr.requestsReceived));
        getServletRunStatus();
    }
        
    public void executeMethod() throws ThrowableString
    {
        // Only reached from processMsg after sysMethod was found. The three transaction names are
        // handled here, and any other name is passed to a servlet object.
        String Rmethod = r.get("sysMethod");

        if(Rmethod.equals("BeginTransaction"))
        {
            if (!r.containsKey("sysTransaction"))
            {
                throw new ThrowableString("Missing sysTransaction in input data");                
            }
            
            /* I could take my own transaction list off disk!*/
            loadTid(svr.transactionList);
            
            // The list was just reloaded from disk, so ids saved by other executors count as
            // duplicates.
            if (svr.transactionList.contains(r.get("sysTransaction")))
            {
                throw new ThrowableString
                ("Transaction with this same id " +
                 r.get("sysTransaction") + " already in progress cannot begin again!");                
            }

            // If beginTransaction throws, the id is neither added nor saved, so the same id can be
            // tried again.
            svr.beginTransaction(r);
            svr.transactionList.add(r.get("sysTransaction"));
            saveTid(svr.transactionList);         
        }
        
        else if(Rmethod.equals("CommitTransaction"))
        {
            if (!r.containsKey("sysTransaction"))
            {
                throw new ThrowableString("Missing sysTransaction in input data");                
            }

            /* I could take my own transaction list off disk!*/
            loadTid(svr.transactionList);

            /* Note - it is an error if transaction does not exists*/
            if (!svr.transactionList.contains(r.get("sysTransaction")))
            {
                throw new ThrowableString
                ("Transaction with id " + r.get("sysTransaction") +
                 " does not exist, cannot commit!");
            }

            // If commitTransaction throws, the id stays in the list and in the file, so a commit
            // or roll back can still be issued.
            svr.commitTransaction(r);
            svr.transactionList.remove(r.get("sysTransaction"));
            saveTid(svr.transactionList);            
        }
        
        else if(Rmethod.equals("RollBackTransaction"))
        {
            if (!r.containsKey("sysTransaction"))
            {
                throw new ThrowableString("Missing sysTransaction in input data");                
            }
            
            /* I could take my own transaction list off disk!*/
            loadTid(svr.transactionList);

            /* Note - it is an error if transaction does not exists*/
            if (!svr.transactionList.contains(r.get("sysTransaction")))
            {
                throw new ThrowableString
                ("Transaction with id " + r.get("sysTransaction") +
                 " does not exist, cannot roll back!");                   
            }

            // As with commit, the id is removed only after rollBackTransaction returns normally.
            svr.rollBackTransaction(r);
            svr.transactionList.remove(r.get("sysTransaction"));
            saveTid(svr.transactionList);            
        }
                
        else
        {
            // pass the request on to the requested method of the
            // requested servlet object

            if(!r.containsKey("sysObject"))
            {
	            throw new ThrowableString("Missing sysObject in input data");
            }         
        
            String Robj = r.get("sysObject");
        
            // svr.objs maps object names to ServletObjectInfo, whose methods table gives the
            // ServletObj to run.
            if (!svr.objs.containsKey(Robj))
            {
	           throw new ThrowableString
	           ("unknown object requested: " + Robj);            
            }

            ServletMethodTyp m = ((ServletObjectInfo)
                                   svr.objs.get(Robj)).methods;
                               
            if (!m.containsKey(Rmethod))
            {
               throw new ThrowableString
               ("unknown method requested: " + Rmethod);
            }
           
            // The int returned by run is discarded, so the method's results must be placed in r.
            System.err.println("Calling: " + svr.assignedName + "." +
                               Robj + "." + Rmethod);
            
            ((ServletObj)m.get(Rmethod)).run(r);      
        }              
        

    }

    /**
     * Describes every field and method of every object as "host:servletName.object.member". The
     * counters i and j run across all objects, so two objects with two fields each give Field0 to
     * Field3. The servlet name is taken from the request's sysServletName, not from svr.
     */
    public void servletSpec() throws ThrowableString
    {
        int i=0;
        int j=0;
        String okey="";
        String fkey="";
        String mkey="";
        String key="";
        String servletName = "";
	
        if(!r.containsKey("sysServletName"))
        {
	       String errMsg = "ERR: servletSpec() - Missing sysServletName parameter in input";
	       throw new ThrowableString(errMsg);
        }
	 
	    /* The field and method names are created as:
	    ** SusClient:FinServer.AccountObj.Amount 
	    ** This will make it easy for middleware client to
	    ** work out which Server needs to be updated.
	    */	 
        servletName = r.get("sysServletName");
        ServletObjTyp objs = svr.objs;
        Enumeration oit = objs.keys();
        while (oit.hasMoreElements())
        {
            okey = (String)(oit.nextElement());
            ObjFieldTyp fields = ((ServletObjectInfo)
                                  objs.get(okey)).fields;

            Enumeration fit = fields.keys();
            while (fit.hasMoreElements())
            {
                fkey = (String)(fit.nextElement());
                key = "Field" + Integer.toString(i++);
                r.put(key,svr.servletHostName+":"+
                          servletName+"."+okey+"."+fkey);
            }

            ServletMethodTyp methods = ((ServletObjectInfo)objs.get(okey)).
                                       methods;

            Enumeration mit = methods.keys();
            while (mit.hasMoreElements())
            {
                mkey = (String)(mit.nextElement());
                key = "Method" + Integer.toString(j++);
                r.put(key,svr.servletHostName+":"+
                          servletName+"."+okey+"."+mkey);
            }
        }        
               
        
        // i is reused to number the config parameters from 0.
        i=0;
        String paramName="";
        String element="";
        String tmpBuf="";
        String sysParam = "";
        
        Enumeration it=svr.configParams.keys();
        while (it.hasMoreElements())
        {
            paramName = (String)(it.nextElement());
            
            // Unlike getConfigValues, no current value is sent here; the options, size, allowed
            // values and display flag are sent instead.
            key = "sysConfigParamName"+Integer.toString(i);
            r.put(key,paramName);

            
            // add the options of the config param to the reply,
            // named sysParamNOptM, eg sysParam3Opt0
            
            Vector options = svr.configParams.get(paramName).opt;
            
            // j restarts for each parameter, so every parameter's options begin at Opt0, e.g.
            // sysParam3Opt0.
            j=0;
            sysParam = "sysParam" + Integer.toString(i);
            
            Enumeration oit1 = options.elements();
            while(oit1.hasMoreElements())
            {
                element = (String)oit1.nextElement();
                tmpBuf = sysParam + "Opt" +Integer.toString(j++);
                r.put(tmpBuf,element);
            }


            key = "sysParamSize"+Integer.toString(i);
            tmpBuf = Integer.toString(svr.configParams.get(paramName).size);
            r.put(key,tmpBuf);
            
                        
            key = "sysParamAllow"+Integer.toString(i);
            tmpBuf = svr.configParams.get(paramName).allow;
            r.put(key,tmpBuf);
            
            
            // i is incremented on the last key, so every key for one parameter shares the same
            // index.
            key = "sysParamDisplay"+Integer.toString(i++);
            if(svr.configParams.get(paramName).display)
            {
                r.put(key,"True");
            }
            else
            {
                r.put(key,"False");
            }            
        }
    }
     
    
    /**
     * Writes svr.transactionList rather than tl; every call in this class passes that same list.
     * The path is the M_WARE_TID system property, then the assigned name plus ".tid"; if the
     * property is unset, the path starts with "null/".
     */
    public void saveTid(TransactionListTyp tl) throws ThrowableString
    {
        // the semaphore is held until the transaction list has been
        // written to disk.
        this.tidFileSem.getSem();

        String fn = System.getProperty("M_WARE_TID") + "/" + svr.assignedName + ".tid";
        
        try
        {
            PersistStream ps = new PersistStream(fn);

            ps.write(svr.transactionList);
        }
        finally
        {
            // Released in finally, so a failed write does not leave other executors blocked on the
            // semaphore.
            this.tidFileSem.releaseSem();
        }
    }
    
    public void loadTid(TransactionListTyp tl) throws ThrowableString
    {            
        this.tidFileSem.getSem();
        try
        {
            String fn = System.getProperty("M_WARE_TID") + "/" +svr.assignedName +".tid";

            File aFile = new File(fn);

            // A missing or unreadable file leaves tl unchanged, so the in-memory list is used as
            // it stands. Clearing only when the file is readable makes the read replace the list
            // rather than add to it.
            if(aFile.canRead())
            {
                PersistStream ps = new PersistStream(fn);
                tl.clear();
                ps.read(tl);
            }
        }
        finally
        {
            this.tidFileSem.releaseSem();
        }
    }
     

    public void run()
    {
        System.err.println("------------------------------------------------");
        System.err.println("RequestExecuter::run() - Received request");
        this.dt = new DateTime();
        System.err.println(this.dt.str());
        System.err.println(svr.procName + "-> DATA RECEIVED FOR REQUEST TRANSACTION:");    
        PersistStream.printMap(r);        
        // Only the exact value "False" suppresses the reply; any other value, or no sysReply at
        // all, still replies.
        boolean doReply = true;
        
        if(r.containsKey("sysReply") && r.get("sysReply").equals("False"))
        {
            doReply = false;
        }
        
        try
        {               
            processMsg();
        }
        catch(ThrowableString e)
        {
            // Only ThrowableString is turned into an error reply; any other exception leaves run()
            // without replying.
            String errMsg = "ERR: " + "RequestExecuter::processMsg()" + " - " + e;
            System.err.println(errMsg);
            r.put("sysResultString", errMsg);
            r.put("sysResultStatus", "-1");            
        }

        this.dt = new DateTime();
        System.err.println(this.dt.str());
    
            if (doReply)
            {
                /* Reply back to caller*/
                System.err.println("------------------------------------------------");
                System.err.println("Replying");
                System.err.println(svr.procName + "-> OUTPUT DATA RETURNED TO CALLER:  ");    
                PersistStream.printMap(r);        
            	try
            	{
            		// If the write or close fails, the connection is closed through ServletRunner
            		// instead.
            		sok.write(r);
	                sok.close();
            	}	
	            catch(ThrowableString e)
                {
                    System.err.println(e);
                    ServletRunner.closeConnection(sok);
	            }
            }	    
            else
            {
                // With no reply requested the connection is still closed, so the caller gets no
                // data.
                System.err.println("Done... no reply requested");
                ServletRunner.closeConnection(sok);
            }
    }
}
