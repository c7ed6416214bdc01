/*
 * Entry point for the TBHTTP connector: builds its Servlet from the command-line arguments and
 * runs it through a ServletRunner, printing any ThrowableString to standard error.
 */
package com.pelrivo.connectors.TBHTTP;

import com.pelrivo.lib.ServletRunner;
import com.pelrivo.lib.ThrowableString;

public class TBHTTP
{

  public static void main(String[] args)
  {
    // constructor for the servlet
    Servlet svr = new Servlet(args);

    try
    {
      ServletRunner sr = new ServletRunner(svr, args);
      sr.run();
    }
    catch (ThrowableString s)
    {
      System.err.println(s.getMessage());
    }
  }

}
