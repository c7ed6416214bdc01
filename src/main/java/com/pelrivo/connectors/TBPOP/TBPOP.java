/*
 * Starts the POP connector: builds its Servlet from the arguments, runs it under a ServletRunner
 * and prints any ThrowableString to stderr.
 */
package com.pelrivo.connectors.TBPOP;

import com.pelrivo.lib.ServletRunner;
import com.pelrivo.lib.ThrowableString;

public class TBPOP {
  public static void main( String[] args ) {
    Servlet svr = new Servlet( args );
    try {
      ServletRunner sr = new ServletRunner( svr, args );
	  	sr.run();
    } catch( ThrowableString s ) {
      System.err.println(s.getMessage());
    }
  }
}
