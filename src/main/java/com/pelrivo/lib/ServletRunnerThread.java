package com.pelrivo.lib;

import java.net.Socket;

/////////////////////////////////////////////////////////////////////////////
//// ServletRunnerThread
////
//// Extend Java Thread class
//// Just add a working pointer and run that function
////
/////////////////////////////////////////////////////////////////////////////

public class ServletRunnerThread extends Thread {

    SocketObj sok;
    NameValueTyp request;
    DateTime dt;
    BaseServlet svr;
    QSemaphore tidFileSem;

    RequestExecuter runner = null;

    /////////////////////////////////////////////////////////////
    public ServletRunnerThread(QSemaphore Tid, Socket s, BaseServlet svr, NameValueTyp request) throws ThrowableString {

        tidFileSem = Tid;
        sok = new SocketObj(s); // uses the Socket constructor

        // Clone the object
        try {
            this.svr = (BaseServlet) ObjectCloner.deepCopy(svr);

            // Copy the run state fields from the original servlet
            this.svr.servletState = svr.servletState;
            this.svr.servletType = svr.servletType;
            this.svr.procMode = svr.procMode;
            this.svr.protocol = svr.protocol;

            this.request = (NameValueTyp) ObjectCloner.deepCopy(request);
        } catch (Exception e) {
            System.err.println(e);
        }

        // Create the executer that the thread runs
        runner = new RequestExecuter(tidFileSem, sok.getSocket(), this.svr, this.request);

    }

    ///////////////////////////////////////////////////////////////////////////
    public void run() {

        System.err.println("Hello 4");

        runner.run();
    }
}
