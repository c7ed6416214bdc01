/*
 * Starts the monitor: builds the Servlet from the command-line arguments, hands both to a
 * ServletRunner, and prints any ThrowableString it throws to standard error.
 */
package com.pelrivo.monitors.TBMonitor;

import com.pelrivo.lib.ServletRunner;
import com.pelrivo.lib.ThrowableString;

public class TBMonitor
{
   //---------------------------------------------------------------------
   //---------------------------------------------------------------------
   public static void main(String [] args)
   {
      Servlet s = new Servlet(args);
      try
      {
         ServletRunner sr = new ServletRunner(s, args);
         sr.run();
      }
      catch(ThrowableString   e)
      {
         System.err.println(e.getMessage());
      }
   }
}
