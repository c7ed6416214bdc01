/*
 * Starts a registered servlet and serves its requests over a listening socket. The constructor
 * takes the name and options from args and checks the required system properties. It hands the
 * servlet to Register, calls init() if the servlet is running, and may append stderr to a
 * per-servlet log file. run() then loops on one reused request map. It rejects requests without
 * sysClientId, may acknowledge early, and handles five system requests inline through
 * sysRequest(). Any other request goes to a RequestExecuter, either on a new ServletRunnerThread
 * or on the listener thread. The loop ends on a Terminate request.
 */
package com.pelrivo.lib;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintStream;

///////////////////////////////////////////////////////////////////////////////
//// ServletRunner
////
//// ServletRunner handles requests to the servlet
////
////
////
///////////////////////////////////////////////////////////////////////////////
public class ServletRunner {

    ///////////////////////////////////////////////////////////////////////////
    //// Globals
    private static final String pidExt = ".pid";
    /**
     * Used only in the printed touch hint when M_WARE_LOGS is empty; the log path itself is still
     * built from the property.
     */
    private static final String defaultLogDir = "/tmp";
    private static int ourPid;
    /**
     * Set by Set Param to true only when the new value differs from the stored one, so init() is
     * not re-run for an unchanged value.
     */
    private boolean callInit = false;
    /**
     * Single-permit semaphore created once and passed to every RequestExecuter and
     * ServletRunnerThread, so all workers share the same instance.
     */
    private QSemaphore tidFileSem = null;
    /**
     * Loop condition of run(); only a Terminate request sets it to false.
     */
    private boolean runStatus;
    /**
     * Static and replaced by each new ServletRunner; it is cleared on Terminate, on a halt and
     * after the listen loop exits.
     */
    private static SharedBool pollerState = null;
    private static Thread cth = null;           // Holds the currently running Thread
    private BaseServlet svr = null;
    /**
     * One map reused for every request; run() clears it at the top of each loop, and replies are
     * written back into the same map.
     */
    private NameValueTyp request = null;
    private DateTime dt = null;
    private boolean redirectStdErr = true;

    ///////////////////////////////////////////////////////////////////////////
    public ServletRunner(BaseServlet s, String[] args) throws ThrowableString {
        svr = s;
        String requiredName = null;
        // Expected args: name, then the required name for Register, then an optional
        // "-noredirect"; for example {"conn1", "", "-noredirect"} keeps stderr on the console.
        if (args.length > 0) {
            svr.procName = args[0];
        } else {
            svr.procName = "No Name!";
        }
        if (args.length >= 2) {
            requiredName = args[1];
        } else {
            requiredName = "";
        }
        if ((args.length >= 3) && args[2].equals("-noredirect")) {
            redirectStdErr = false;
        } else {
            redirectStdErr = true;
        }
        // One permit, so only one holder at a time.
        tidFileSem = new QSemaphore(1);
        pollerState = new SharedBool(false);
        request = new NameValueTyp();
        cth = Thread.currentThread();
        //////////
        // Get configuration files and Log dirs
        //////////

        if (System.getProperty("M_WARE_TID") == null) {
            throw new ThrowableString(svr.procName + " ERR: M_WARE_TID is not set!");
        }

        if (System.getProperty("M_WARE_LOGS") == null) {
            throw new ThrowableString(svr.procName + " ERR: M_WARE_LOGS is not set!");
        }

        if (System.getProperty("M_WARE_CONFIGDIR") == null) {
            throw new ThrowableString(svr.procName + " ERR: M_WARE_CONFIGDIR is not set!");
        }

        if (System.getProperty("M_WARE_ENGINEHOSTNAME") == null) {
            throw new ThrowableString(svr.procName + " ERR: M_WARE_ENGINEHOSTNAME env variable not set");
        }

        if (System.getProperty("M_WARE_ENGINESOCKET") == null) {
            throw new ThrowableString(svr.procName + " ERR: M_WARE_ENGINESOCKET env variable not set");
        }

        // procName is "No Name!" when args is empty, so this only fires when args[0] is an empty
        // string.
        if ((svr.procName == null) || svr.procName.equals("")) {
            throw new ThrowableString("ERR: No Connector name");
        }

        svr.engineHostName = System.getProperty("M_WARE_ENGINEHOSTNAME");
        String port = System.getProperty("M_WARE_ENGINESOCKET");
        // Only the first character is checked: "7001" parses to 7001, but "70x1" passes here and
        // then makes parseInt throw NumberFormatException, and an empty value makes charAt(0)
        // throw StringIndexOutOfBoundsException.
        if (!Character.isDigit(port.charAt(0))) {
            throw new ThrowableString("ERR: environment variable M_WARE_ENGINESOCKET incorrectly set!");
        }
        svr.enginePort = Integer.parseInt(port);

        runStatus = true;

        //////////
        //// Register the Servlet
        //////////

        try {
            // A failure from Register is rethrown with a prefix, which aborts construction before
            // any logging is set up.
            new Register(svr, requiredName);
        } catch (ThrowableString e) {
            throw (new ThrowableString("ERR: main() - Register() threw up! -> " + e.msg));
        }

        try {
            // A failed init() does not abort startup; the servlet is only marked halted, and a
            // later Set Run State "Run" can retry it.
            if (svr.servletState == RunStatusTyp.running) {
                svr.init(request);
            }
        } catch (ThrowableString e) {
            System.err.println(e.msg);
            svr.servletState = RunStatusTyp.halted;
        }

        //////////
        //// Get the socket name for log and pid
        //////////

        String baseFPath = svr.assignedName + pidExt;

        //////////
        // Log errors to stderr
        //////////
        String fn;
        if (redirectStdErr) {
            System.out.println("--------------------------------------------------");
            System.out.println("--------------------------------------------------");
            System.out.println("NOTE: For servlet logs, run the following command:");
            // The null test cannot be true here because the constructor already threw when
            // M_WARE_LOGS was unset; only an empty value prints the /tmp hint.
            if ((System.getProperty("M_WARE_LOGS") == null) || System.getProperty("M_WARE_LOGS").equals("")) {
                System.out.print("\"touch " + defaultLogDir);
            } else {
                System.out.print("\"touch " + System.getProperty("M_WARE_LOGS"));
            }

            System.out.println("/" + svr.assignedName + ".log" + "\"");
            System.out.println("--------------------------------------------------");

            fn = System.getProperty("M_WARE_LOGS") + "/" + svr.assignedName + ".log";
            // The log file must already exist (hence the touch hint); for M_WARE_LOGS=/var/log/mw
            // and assignedName conn1 the path is /var/log/mw/conn1.log.
            boolean exists = (new File(fn)).exists();
            if (!exists) {
                System.out.println("--------------------------------------");
                System.out.println("**NOTE**");
                System.out.println("Can't locate log file for servlet " + svr.procName);
                System.out.println(fn + "\n" + "or file has wrong permissions");
                System.out.println("All errors will be redirected to stderr");
                System.out.println("--------------------------------------");
            } else {
                try {
                    // Printed before setErr, so this line still goes to the original stderr.
                    System.err.println("Setting error file to: " + fn);

                    // Append all standard error output to the log file
                    FileOutputStream out = new FileOutputStream(fn, true);
                    PrintStream ps = new PrintStream(out);
                    // From here on every System.err write in this process, including per-request
                    // logging from worker threads, is appended to the log file.
                    System.setErr(ps);
                } catch (FileNotFoundException fnf) {
                    System.err.println("ServletMain() - file not found exception " + fnf.getMessage());
                }
            }

            System.err.println("--------------------------------------------------");
        }

        //////////
        // Log that the servlet has been started
        //////////

        dt = new DateTime();
        // Goes to the log file when the redirect succeeded, otherwise to the console.
        System.err.println(svr.procName + " Daemon started: " + dt.str());
    }

    ///////////////////////////////////////////////////////////////////////////
    public void run() throws ThrowableString {

        // Reassigned for each multi-threaded request; started threads are neither kept nor joined.
        ServletRunnerThread runner = null;
        boolean doReply;
        SocketObj sok = null;
        try {
            // Opening the listener on svr.ourPort is the only failure that aborts run() before the
            // loop starts.
            sok = new SocketObj(svr.ourPort);
            doReply = true;
        } catch (ThrowableString e) {
            throw new ThrowableString(e.msg);
        }

        //////////
        // Start listen loop.
        //////////

        // LISTEN LOOP
        while (runStatus) {
            // Cleared on every pass so no keys leak from the previous request into the next one.
            request.clear();

            System.err.println("----------------------");
            System.err.println("Waiting for a request! on port: " + svr.ourPort);

            try {
                sok.getConnection();
                // Counted before the read, so connections that fail to parse are counted too.
                svr.requestsReceived++;

                sok.read(request);

                // Without sysClientId the caller gets its own map back with status -1, and the
                // loop waits for the next connection.
                if (!request.containsKey("sysClientId")) {
                    request.put("sysResultStatus", "-1");
                    request.put("sysResultString", "ERR: No sysTransId parameter found in request or missing sysClientId");
                    sok.write(request);
                    sok.close();
                    continue;
                }

                doReply = true;
                // Only the exact value "False" gets an early "0"/"OK" reply before any processing;
                // doReply is consulted only by the system-request branch below.
                if (request.containsKey("sysReply")) {
                    if (request.get("sysReply").equals("False")) {
                        request.put("sysResultStatus", "0");
                        request.put("sysResultString", "OK");
                        sok.write(request);
                        doReply = false;
                    }
                }
            } catch (ThrowableString e) {
                // a bad connection is dropped and the listener goes on
                System.err.println(e.msg);
                // Any failure while connecting, reading or writing drops just this connection; the
                // loop keeps listening.
                closeConnection(sok);
                continue;
            }

            System.err.println("---------RECEIVED REQUEST----------------------");
            PersistStream.printMap(request);
            System.err.println("-----------------------------------------------");

            //////////
            //// Process a special system request
            //////////

            if (request.containsKey("sysRequest")) {
                // Only these five names are handled here; any other sysRequest value falls through
                // to normal dispatch like an ordinary request.
                if (request.get("sysRequest").equals("Set Param") ||
                        request.get("sysRequest").equals("Tmp Servlet Conf") ||
                        request.get("sysRequest").equals("Set Run State") ||
                        request.get("sysRequest").equals("Terminate") ||
                        request.get("sysRequest").equals("Pinger Update")) {
                    if (request.get("sysRequest").equals("Terminate")) {
                        System.err.println(" RECEIVED TERMINATE REQUEST");
                        // The loop ends after this reply, but if finish() throws, run() exits at
                        // once without replying or closing the listener.
                        runStatus = false;
                        pollerState.clear();
                        try {
                            svr.finish(request);
                        } catch (ThrowableString e) {
                            throw new ThrowableString(e.msg);
                        }
                        request.put("sysResultStatus", "0");
                    } else {
                        try {
                            System.err.println("Doing sysRequest");
                            // A failing system request is reported to the caller as status -1 with
                            // the message, and the loop continues.
                            sysRequest();
                            request.put("sysResultStatus", "0");
                            System.err.println("sysRequest Done OK");
                        } catch (ThrowableString e) {
                            String tmp = "ERR: sysRequest() - " + e.msg;
                            System.err.println(tmp);
                            request.put("sysResultString", tmp);
                            request.put("sysResultStatus", "-1");
                        }
                    }

                    /////////
                    // Reply with sysResultStatus and close connection
                    /////////

                    if (doReply) {
                        System.err.println("-------------------------------");
                        System.err.println("Replying with: ");
                        PersistStream.printMap(request);
                        try {
                            sok.write(request);
                            sok.close();
                        } catch (ThrowableString e) {
                            System.err.println(e.msg);
                            closeConnection(sok);
                        }
                        System.err.println("Reply DONE");
                    } else {
                        // The early "OK" was already sent, so the connection is only closed.
                        closeConnection(sok);
                    }

                    // System requests never reach the servlet's normal dispatch.
                    continue;
                }
            }

            // Read and dispatch command for all other operations.
            //////////
            // If we are in multi-threaded mode, create a new thread
            // to process the request....
            //
            // If were in single_threaded mode, just do the request
            // right here....
            //////////

            if (svr.procMode == ProcModeTyp.multi_threaded) {
                // ServletRunnerThread passes svr and request through ObjectCloner.deepCopy in its
                // constructor, which runs here on the listener thread before the next
                // request.clear().
                try {
                    System.err.println("... Running in separate thread");
                    runner = new ServletRunnerThread(tidFileSem, sok.getSocket(), svr, request);
                    runner.start();
                } catch (ThrowableString e) {
                    System.err.println(e.msg);
                    // If the worker cannot be built, the connection is closed without a reply.
                    closeConnection(sok);
                }
                System.err.println("... Back in main thread");
            } else {
                if (svr.procMode == ProcModeTyp.single_threaded) {
                    System.err.println("... Running as same thread");
                    // Runs inline, so the listener accepts no new connection until this request
                    // finishes.
                    RequestExecuter runner1 = new RequestExecuter(tidFileSem, sok.getSocket(), svr, request);
                    runner1.run();
                } else {
                    // With neither mode set, nothing processes the request.
                    System.err.println("ERR: svr.procMode is not set");
                }
            }
        }  // while run status

        pollerState.clear();
        try {
            // The listener is closed only when the loop exits normally through Terminate.
            sok.closeListener();
            // Thread.sleep is static, so this pauses whichever thread is running run() for one
            // second.
            cth.sleep(1000);
        } catch (ThrowableString e) {
            System.err.println(e.msg);
        } catch (InterruptedException e) {
            System.err.println("ERR: unexpected interrupt exception while sleeping -> " + e.getMessage());
        }

        dt = new DateTime();
        System.err.println("Stopping Servlet " + svr.assignedName + " " + dt.str());
        System.err.println("Stopped....");
        System.err.println("-------------------------------");
    }

    /**
     * Logs close failures instead of throwing, so error paths can call it without another try
     * block.
     */
    public static void closeConnection(SocketObj sok) {
        try {
            sok.close();
        } catch (ThrowableString e) {
            System.err.println(e.msg);
        }
    }

    /////////////////////////////////////////////////
    //// sysRequest - handle system request
    ////
    ///////////////////////////////////////////////////////////////////////////
    public void sysRequest() throws ThrowableString {
        /////////

        if (!request.containsKey("sysClientId")) {
            // Repeats the check in run() so that sysRequest() also holds when called directly.
            throw (new ThrowableString("No sysClientId found in request"));
        }

        /////////
        // Check params and values and set local vars
        /////////

        if (request.get("sysRequest").equals("Set Param")) {
            if (!request.containsKey("sysParamName")) {
                throw (new ThrowableString("No sysParamName found in request"));
            }

            if (!request.containsKey("sysParamValue")) {
                throw (new ThrowableString("No sysParamValue found in request"));
            }

            // Is this param allowed to be changed?
            if (!svr.configParams.containsKey(request.get("sysParamName"))) {
                // Only keys already present in configParams can be changed; unknown names are
                // rejected before anything is modified.
                throw (new ThrowableString(request.get("sysParamName") + " is not a configurable parameter"));
            }

            //////////
            // Check to see if we're setting a param to same value
            //////////
            callInit = !(svr.configParams.get(request.get("sysParamName")).value.equals(request.get("sysParamValue")));

            /////////
            // Save in class
            /////////

            System.err.println("Saving: " + request.get("sysParamName"));
            // The value is printed trimmed but stored untrimmed, so the comparison above sees
            // stored "10" and new " 10" as different and sets callInit.
            System.err.println("Value: " + request.get("sysParamValue").trim());
            // The in-memory value changes before the file is written, so a write failure leaves
            // the change applied but reported as -1.
            svr.configParams.get(request.get("sysParamName")).set = true;
            svr.configParams.get(request.get("sysParamName")).value = request.get("sysParamValue");

            /////////
            // Save in configuration file
            // configFile handled by persist class
            /////////

            String fn = System.getProperty("M_WARE_CONFIGDIR") + "/" + svr.assignedName + ".cfg";

            // The whole configParams map is rewritten to M_WARE_CONFIGDIR/assignedName.cfg, for
            // example /etc/mw/conn1.cfg.
            PersistStream ps = new PersistStream(fn);
            ps.write(svr.configParams);

            //////////
            // Do re-init if servlet is running and call
            // is necessary
            //////////

            if (callInit && (svr.servletState == RunStatusTyp.running)) {
                // sysRefresh tells init() this is a re-init; the key also stays in the map that is
                // echoed back to the caller.
                request.put("sysRefresh", "True");
                svr.init(request);
            }

            // Ensures the reply always carries sysOpResult, even as an empty string.
            if (!request.containsKey("sysOpResult")) {
                request.put("sysOpResult", "");
            }
        } else {
            // Only the exact value "Run" starts the servlet; any other sysState value halts it.
            if (request.get("sysRequest").equals("Set Run State")) {
                if (!request.containsKey("sysState")) {
                    throw (new ThrowableString("No sysState found in data for command Set Run State"));
                }

                if (request.get("sysState").equals("Run")) {
                    /////////
                    // Start the servlet
                    /////////
                    svr.servletState = RunStatusTyp.running;
                    // The state is set before service() and init(), so if either throws, the state
                    // stays running while the reply reports -1.
                    request.put("sysService", "Start Servlet");
                    svr.service(request);
                    svr.init(request);
                } else {
                    /////////
                    // Stop the servlet
                    /////////
                    svr.servletState = RunStatusTyp.halted;
                    request.put("sysService", "Halt Servlet");
                    svr.service(request);
                    // Halting also clears the shared pollerState flag.
                    pollerState.clear();
                }
            } else {
                // Changes are applied only in memory; unlike Set Param, nothing is written to the
                // .cfg file.
                if (request.get("sysRequest").equals("Tmp Servlet Conf")) {
                    /////////
                    // Update servlet configuration items temporarilly
                    /////////
                    /////////
                    // Check params and values and set local vars
                    /////////
                    System.out.println("ServletRunner::sysRequest() - Tmp Servlet Conf");

                    // Reads pairs sysParamName0/sysParamValue0, sysParamName1/... and stops at the
                    // first missing name; with indices 0 and 2 present, only index 0 is applied.
                    for (int i = 0; request.containsKey("sysParamName" + Integer.toString(i)); i++) {
                        if (!request.containsKey("sysParamValue" + Integer.toString(i))) {
                            throw (new ThrowableString("No sysParamValue found in request"));
                        }

                        // Is this param allowed to be changed?
                        if (!svr.configParams.containsKey(request.get("sysParamName" + Integer.toString(i)))) {
                            throw (new ThrowableString(request.get("sysParamName" + Integer.toString(i)) + " is not a configurable parameter"));
                        }

                        /////////
                        // Save in class
                        /////////

                        svr.configParams.get(request.get("sysParamName" + Integer.toString(i))).set = true;
                        svr.configParams.get(request.get("sysParamName" + Integer.toString(i))).value = request.get("sysParamValue" + Integer.toString(i));
                    }

                    // Call servlet init() function
                    // Temporarily set state as running
                    RunStatusTyp oldState = svr.servletState;
                    // init() is forced to see a running state; if init() or finish() throws, the
                    // restore below is skipped and the servlet stays running.
                    svr.servletState = RunStatusTyp.running;
                    svr.init(request);
                    svr.finish(request);
                    svr.servletState = oldState;
                } else {
                    // Forwarded to service() unchanged; unlike Set Run State, no sysService key is
                    // added.
                    if (request.get("sysRequest").equals("Pinger Update")) {
                        svr.service(request);
                    }
                }
            }
        }
    }
}
