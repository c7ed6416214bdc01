/*
 * Entry point that wraps a new Servlet in a ServletRunner with the command-line arguments, runs
 * it, and prints any ThrowableString message to stderr.
 */
package com.pelrivo.nodes.TBNode;

import com.pelrivo.lib.ServletRunner;
import com.pelrivo.lib.ThrowableString;

public class TBNode {
  
  public static void main(String args[]) {
    Servlet svr = new Servlet(args);
    try {
      ServletRunner sr = new ServletRunner(svr,args);
      sr.run();
    } catch(ThrowableString s) {
    		System.err.println(s.getMessage());
    }
  }
}
