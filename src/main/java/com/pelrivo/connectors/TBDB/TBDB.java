/*
 * Entry point: builds the TBDB connector servlet and hands it, with the command-line arguments, to
 * ServletRunner, whose run loop drives it; a ThrowableString is printed and main returns.
 */
package com.pelrivo.connectors.TBDB;

import com.pelrivo.lib.ServletRunner;
import com.pelrivo.lib.ThrowableString;

public class TBDB {

    //********************************************************************************

    public static void main(String[] args) {
        Servlet svr = new Servlet(args);

        try {
            ServletRunner sr = new ServletRunner(svr, args);

            // run the servlets loop
            sr.run();
        } catch (ThrowableString s) {
            System.err.println(s.getMessage());
        }
    }
}
