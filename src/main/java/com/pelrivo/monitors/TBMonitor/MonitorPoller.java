/*
 * Runs on its own thread to ask the engine for the list of servlets to watch, then pings each
 * servlet in turn on its host and port. When a servlet gives no reply, it asks the engine to mark
 * that servlet unavailable and reloads the list. Each request is a NameValueTyp written to a
 * SocketObj, and the reply is read back into the same map, where a sysResultStatus of "-1" means
 * failure. The PollerState shared with the Servlet drives the lifecycle: the constructor sets it,
 * the Servlet resets it to ask for a stop, and run sets it again once it exits. Because the
 * constructor sets the state, the loops in run see it as running from their first check.
 */
package com.pelrivo.monitors.TBMonitor;

import com.pelrivo.lib.BaseServlet;
import com.pelrivo.lib.NameValueTyp;
import com.pelrivo.lib.PersistStream;
import com.pelrivo.lib.PollerState;
import com.pelrivo.lib.RunStatusTyp;
import com.pelrivo.lib.SocketObj;
import com.pelrivo.lib.ThrowableString;

import java.io.IOException;

//-----------------------------------------------------------------------
//-----------------------------------------------------------------------
public class MonitorPoller extends Thread
{
   //---------------------------------------------------------------------
   //---------------------------------------------------------------------
   PollerState pollerState = null;
   int  pollingInterval = 0;
   /**
    * Typed as BaseServlet but given a Servlet; supplies assignedName as the client id, and the
    * engine host and port.
    */
   BaseServlet p        = null;
   /**
    * Reused for every ping request and its reply; cleared before each ping so that a status left
    * by the previous servlet cannot decide the next one.
    */
   NameValueTyp tmpMap  = null;
	
   //---------------------------------------------------------------------
   //---------------------------------------------------------------------
   public MonitorPoller(PollerState pollerState, int pollingInterval, Servlet p)
   throws ThrowableString
   {
      super();
      this.pollerState  = pollerState;
      this.pollingInterval = pollingInterval;
      this.p = p;
      this.tmpMap = new NameValueTyp();

      // Refers to the Servlet parameter, whose pollerState is the same object passed in, so the
      // poller counts as running before start() is called; stopPoller relies on this to know there
      // is a thread to wait for.
      p.pollerState.set();   // Poller started
   }

   //---------------------------------------------------------------------
   //---------------------------------------------------------------------
   public void Sleep(long interval)
   {
      try
      {
         // An interrupt ends the wait early and is only logged; it does not stop the poller, which
         // obeys pollerState alone.
         Thread.sleep(interval);
      }
      catch(InterruptedException  ie)
      {
         System.err.println("TBMonitor.MonitorPoller::run() - InterruptedException on call to sleep()");
      }
   }

   //---------------------------------------------------------------------
   //---------------------------------------------------------------------
   public void run()
   {
      // Receives the servlet list as numbered keys: sysServletInstanceName0, sysServletHost0 and
      // sysServletPort0, then the same keys ending in 1, and so on.
      NameValueTyp params = new NameValueTyp();
      SocketObj sok = null;
      String ndx = "";

      System.err.println("TBMonitor.MonitorPoller::run()");

      // Retrieve list of servles to ping
      System.err.println("TBMonitor.MonitorPoller::run() - Querying engine for servlet set to Monitor");
      // Without a servlet list there is nothing to poll, so the servlet is marked halted and the
      // thread ends: it acknowledges a stop that was asked for, else it clears the flag so that a
      // later stop does not wait for it.
      if(getServletList(params) == -1)
      {
         p.servletState = RunStatusTyp.halted;
         synchronized(pollerState)
         {
            if(pollerState.test()) pollerState.reset(); else pollerState.set();
         }
         return;
      }

      System.err.println("---------LIST OF SERVLETS TO MONITOR-------");      
      PersistStream.printMap(params);
      System.err.println("-------------------------------------------");      

      // Start polling
      while(pollerState.test())
      {
         // Each pass of the outer loop pings the whole list and then waits five seconds; the state
         // is tested only between pings and at the end of a pass.
         System.out.println("TBMonitor.MonitorPoller::run() -> " + p.assignedName + " Polling...");
         System.err.println("TBMonitor.MonitorPoller::run() -> " + p.assignedName + " Polling...");

         // ping list
         int i=0;
         // Indexes start at 0 and must have no gaps: with entries 0, 1 and 3, the scan stops at
         // the missing 2 and servlet 3 is never pinged. With three servlets a pass takes about
         // three one-second pauses plus five seconds, besides socket time.
         ndx=Integer.toString(i);
         while((params.containsKey("sysServletInstanceName" + ndx)) &&
               (pollerState.test()))
         {
            /*
            details of the ping are
                servletInstanceName
                hostName
                portNumber
            */

            tmpMap.clear();
            tmpMap.put("sysRequest",        "Ping");
            tmpMap.put("sysClientId",       p.assignedName);
            tmpMap.put("sysPingedServlet",  params.get("sysServletInstanceName" + ndx));
            tmpMap.put("sysDebug",          "True");
            tmpMap.put("sysReply",          "True");   // Very important!!
            ndx=Integer.toString(i);
            System.out.println("-------------------------------------------");
            System.out.println("Pinging: " + params.get("sysServletInstanceName" + ndx));
            System.out.println("Host   : " + params.get("sysServletHost" + ndx));
            System.out.println("Port   : " + params.get("sysServletPort" + ndx));
            System.out.println("-------------------------------------------");

            // connect to the servlet on its port
            // Submit Ping request and read the response

            try
            {
               // The port is parsed from text. A ThrowableString or IOException from connecting,
               // writing or reading becomes status "-1", so it is handled like a missing reply.
               sok = new SocketObj(Integer.parseInt(params.get("sysServletPort" + ndx)), params.get("sysServletHost" + ndx));
               if(sok.connected == true)
               {
                  try
                  {
	               sok.write(tmpMap);
	               sok.read(tmpMap);
                  }
                  finally
                  {
	               // The socket is closed whether or not write or read throws.
	               sok.close();
                  }
               }
               else
               {
                  // A failed connection is recorded as status "-1" with its own message, and so it
                  // is handled like a missing reply.
                  tmpMap.put("sysResultStatus", "-1");
                  tmpMap.put("sysResultString", "Socket Connection failed");
               }
            }
            catch(ThrowableString   e)
            {
               tmpMap.put("sysResultStatus", "-1");
               System.err.println("MonitorPoller::run() - " + e.getMessage());
            }
            catch(IOException       ioe)
            {
               tmpMap.put("sysResultStatus", "-1");
               System.err.println("MonitorPoller::run() - No Engine Found " + ioe.getMessage());
            }

            // Check the reply
            if((tmpMap.containsKey("sysResultStatus")) &&
            		(tmpMap.get("sysResultStatus").equals("-1")))
            {
               // Reached only for an explicit status of "-1"; a reply without a sysResultStatus
               // key is taken as a live servlet.
               System.err.println("TBMonitor.MonitorPoller::run() - No reply from " + 
                                  params.get("sysServletInstanceName" + ndx) +
                                  " on host: " +
                                  params.get("sysServletHost" + ndx) +
                                  " on port: " +
                                  params.get("sysServletPort" + ndx));
               System.err.println("Marking OFFLINE!");

               // The list is fetched again only when the engine accepted the mark. The new list
               // replaces params, so the remaining indexes are read from it; if it cannot be had,
               // the old list is kept and the next round tries again.
               if(markServletOffline(params.get("sysServletInstanceName" + ndx), params.get("sysServletHost" + ndx)) != -1)
               {
                  // getServletList clears params before it asks, so this copy is what putAll
                  // brings back when the reload fails.
                  NameValueTyp oldList = (NameValueTyp)params.clone();
                  // get servlet list again
                  if(getServletList(params) == -1)
                  {
                     params.putAll(oldList);
                  }
               }
            }
            // Every ping, failed or not, is followed by a one-second pause.
            Sleep(1000);
            i++;
            ndx=Integer.toString(i);
         }

         // A stop asked for during a pass takes effect only after the current ping, its one-second
         // pause and this five-second pause, so stopPoller may wait that long.
         Sleep(5000);
      }

      System.out.println("TBmonitor.MonitorPoller::run() - Poller stopping");
      System.err.println("TBmonitor.MonitorPoller::run() - Poller stopping");
      // Tells stopPoller, which waits for the state to read set again, that the thread has left
      // its loop.
      pollerState.set();   // Poller stopped
   }

   //---------------------------------------------------------------------
   //---------------------------------------------------------------------
   private int markServletOffline(String servletInstanceName, String host)
   {
      SocketObj sok = null;
      // A local map hides the tmpMap field, so the ping map in run is left as it is while the
      // engine is asked.
      NameValueTyp tmpMap = new NameValueTyp();

      tmpMap.clear();
      tmpMap.put("sysRequest",        "Mark Servlet Unavailable");
      tmpMap.put("sysHostName",       host);
      tmpMap.put("sysInstanceName",   servletInstanceName);
      tmpMap.put("sysClientId",       p.assignedName);
      tmpMap.put("sysDebug",          "True");
      tmpMap.put("sysReply",          "True");   // Very important!!

      // connect to engine on engine port
      // submit request and read the response
      try
      {
         // Connects to the engine, not to the pinged servlet, using the engine host and port held
         // by the Servlet.
         sok = new SocketObj(p.enginePort, p.engineHostName);
         if(sok.connected == true)
         {
            try
            {
	         sok.write(tmpMap);
	         sok.read(tmpMap);
            }
            finally
            {
	         sok.close();
            }
         }
         else
         {
            tmpMap.put("sysResultStatus", "-1");
            tmpMap.put("sysResultString", "Socket Connection failed");
         }
      }
      catch(ThrowableString e)
      {
         tmpMap.put("sysResultStatus", "-1");
         System.err.println("MonitorPoller::run() - " + e.getMessage());
      }
      catch(IOException      ioe)
      {
         tmpMap.put("sysResultStatus", "-1");
         System.err.println("MonitorPoller::run() - No Engine Found " + ioe.getMessage());
      }

      // Check the reply
      if((tmpMap.containsKey("sysResultStatus")) &&
         (tmpMap.get("sysResultStatus").equals("-1")))
      {
         System.err.println("TBMonitor.MonitorPoller::markServletOffline() - failed");
         return -1;
      }

      // Any reply other than an explicit "-1", including one with no sysResultStatus, counts as
      // accepted, and run then reloads the list.
      return 0;
   }

   //---------------------------------------------------------------------
   //---------------------------------------------------------------------
   private int getServletList(NameValueTyp params)
   {
      SocketObj sok = null;
      // Allows up to 10 tries with no pause between them; the log counts the attempts down from 10
      // to 1.
      int attempts = 10;
      boolean failed = true;
      
      // The loop also ends when a stop is asked for; it then returns -1 with failed still true,
      // and run treats that as a halted servlet.
      while((attempts > 0) && (failed) && (pollerState.test()))
      {
         // Cleared on each attempt so that a failed reply does not carry into the next request; on
         // success params holds the engine's reply, which is the list that run reads.
         params.clear();
         params.put("sysRequest",  "List Ping Servlets");
         params.put("sysClientId", p.assignedName);
         params.put("sysDebug",    "True");
         params.put("sysReply",    "True");   // Very important!!

         params.put("sysTimeout",  Integer.toString(10));   // wait reply timeout

         // connect to engine on engine port
         // Get servlet list
         // submit request and read the response
         try
         {
            sok = new SocketObj(p.enginePort, p.engineHostName);
            if(sok.connected == true)
            {
               try
               {
		         sok.write(params);
		         sok.read(params);
               }
               finally
               {
		         sok.close();
               }
            }
            else
            {
                 params.put("sysResultStatus", "-1");
                 params.put("sysResultString", "Socket Connection failed");
            }
         }
         catch(ThrowableString e)
         {
            params.put("sysResultStatus", "-1");
            System.err.println("MonitorPoller::run() - " + e.getMessage());
         }
         catch(IOException      ioe)
         {
            params.put("sysResultStatus", "-1");
            System.err.println("MonitorPoller::run() - No Engine Found " + ioe.getMessage());
         }

         // Check the reply
         if((params.containsKey("sysResultStatus")) && (params.get("sysResultStatus").equals("-1")))
         {
            System.err.println("MonitorPoller::run() - List Ping Servlets failed on attempt: " +
            						  Integer.toString(attempts) + " with message: " + params.get("sysResultString"));
            attempts--;
         }
         else
         {
            failed = false;
         }
      }
      if(failed)
      {
         return -1;
      }

      return 0;
   }
}
