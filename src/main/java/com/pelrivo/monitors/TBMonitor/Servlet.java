/*
 * Runs the monitor as a BaseServlet that starts and stops a MonitorPoller thread and answers a
 * halt request. init reads the polling interval and starts a new poller, first stopping any that
 * is running; service and finish stop it. A PollerState given to the poller coordinates the two
 * threads: set means a poller is running, stopPoller resets it to ask for an exit and waits until
 * the poller sets it again, then resets it for the next start.
 */
package com.pelrivo.monitors.TBMonitor;

import com.pelrivo.lib.BaseServlet;
import com.pelrivo.lib.NameValueTyp;
import com.pelrivo.lib.PollerState;
import com.pelrivo.lib.ProcModeTyp;
import com.pelrivo.lib.RunStatusTyp;
import com.pelrivo.lib.SvrTyp;
import com.pelrivo.lib.ThrowableString;

//-----------------------------------------------------------------------
//-----------------------------------------------------------------------
public class Servlet extends BaseServlet
{
   //---------------------------------------------------------------------
   //---------------------------------------------------------------------
   private static final int MIN_POLLTIME = 1;

   static final String    keyPollingInterval = "Polling Interval";

   /**
    * Shared with each MonitorPoller; it reads set while a poller runs or once it has acknowledged
    * a stop, and reset otherwise.
    */
   public  PollerState    pollerState = new PollerState();

   //---------------------------------------------------------------------
   //---------------------------------------------------------------------
   int            pi = 0;

   //---------------------------------------------------------------------
   //---------------------------------------------------------------------
   public Servlet(String[] args)
   {
      System.out.println("TBMonitor Started...");

      servletName = "TBMonitor";
      servletType = SvrTyp.monitor;
      servletState = RunStatusTyp.running;
      procMode = ProcModeTyp.single_threaded;

      // Registers the polling interval setting with 5 and a pattern of letters, digits and
      // underscores; getPollingInterval reads its value back.
      AddConfigParam(keyPollingInterval, 5, "^[A-Za-z0-9_]*$", true);
   }

   //---------------------------------------------------------------------
   //---------------------------------------------------------------------
   public void service(NameValueTyp params)
   throws ThrowableString
   {
      String sysService = null;
      // sysService stays null when the key is absent and is logged as null; only "Halt Servlet"
      // acts, and every other service is only logged.
      if(params.containsKey("sysService")) sysService = params.get("sysService");
      System.out.println("TBMonitor.Servlet::service() - " + sysService);

      // Test for the halt command
      if((params.containsKey("sysService"))         &&
         (params.get("sysService").equals("Halt Servlet")))
      {
         stopPoller();
      }
   }
   
   //---------------------------------------------------------------------
   //---------------------------------------------------------------------
   public void init(NameValueTyp params)
   throws ThrowableString
   {
      System.out.println("TBMonitor.Servlet::init()");

      // Stopping first keeps startPoller from throwing when init runs while a poller is still
      // active.
      if(pollerState.test()) stopPoller();
      pi = getPollingInterval();
      startPoller(pi);

      System.out.println("Done init()");
   }

   //---------------------------------------------------------------------
   //---------------------------------------------------------------------
   public void startPoller(int pi)
   throws ThrowableString
   {
      System.err.println("Servlet::startPoller() - Attempting to start poller");
      System.err.println("Servlet::startPoller() - pi             : " + pi);

      MonitorPoller  mp = null;
      // A second start while the state reads set throws, so two pollers never run on one
      // PollerState.
      if(!pollerState.test())
      {
         System.err.println("Servlet::init() - Starting poller");

         mp = new  MonitorPoller(pollerState, pi, this);
         // The constructor has already set the state, so a stopPoller called right after start()
         // waits for this thread.
         mp.start();
      }
      else
      {
         System.err.println("Servlet::init() - Poller already running");
         throw new ThrowableString("Servlet::init() - Poller already running");
      }
   }

   //---------------------------------------------------------------------
   //---------------------------------------------------------------------
   public void stopPoller()
   {
      if(pollerState.test())
      {
         // Resetting asks the poller to leave its loops and makes the state read as not running
         // until the poller sets it on exit.
         pollerState.reset();   // Signal the poller to exit
         while(!(pollerState.test()))   // wait for exit signal from the poller
         {
            try
            {
               // Checks once a second; the poller may need the rest of its current ping and its
               // five-second pause before it answers.
               Thread.sleep(1000);
            }
            catch(InterruptedException  ie)
            {
               System.err.println("TBDB.FilePoller::run() - InterruptedException on call to sleep()");
            }
         }

         // Leaves the state reset so that the next startPoller sees no poller running.
         pollerState.reset();   // Reset for the next startup
      }
   }

   //---------------------------------------------------------------------
   //---------------------------------------------------------------------
   public int getPollingInterval()
   throws ThrowableString
   {
      // An empty value gives 1; "0" or a negative number is raised to 1; "5" gives 5. Text such as
      // "abc" matches the pattern but makes Integer.parseInt throw NumberFormatException.
      int pi = MIN_POLLTIME;   // minimum polling interval

      if(!configParams.get(keyPollingInterval).value.equals(""))
      {
         String intString = configParams.get(keyPollingInterval).value;
         pi = Integer.parseInt(intString);
      }

      if(pi < MIN_POLLTIME) pi = MIN_POLLTIME;
      return pi;
   }

   //---------------------------------------------------------------------
   //---------------------------------------------------------------------
   public void finish(NameValueTyp params)
   throws ThrowableString
   {
      System.err.println("TBDB.Servlet::finish()");
      // Blocks until the poller thread has acknowledged the stop, then logs it.
      stopPoller();
      System.out.println("TBDB Connector Stopped...");
   }

   //---------------------------------------------------------------------
   //---------------------------------------------------------------------
   public void beginTransaction(NameValueTyp params)
   throws ThrowableString
   {}

   //---------------------------------------------------------------------
   //---------------------------------------------------------------------
   public void commitTransaction(NameValueTyp params)
   throws ThrowableString
   {}

   //---------------------------------------------------------------------
   //---------------------------------------------------------------------
   public void rollBackTransaction(NameValueTyp params)
   throws ThrowableString
   {}
}
