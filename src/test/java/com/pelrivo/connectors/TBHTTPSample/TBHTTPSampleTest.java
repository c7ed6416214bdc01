/*
 * Checks the sample TBHTTP program. It serves the index page and logo with their header files,
 * still answers after a connection is closed with no request, and ends its HTTPServlet listener
 * thread on Terminate.
 */
package com.pelrivo.connectors.TBHTTPSample;

import static com.pelrivo.Harness.freePort;
import static com.pelrivo.Harness.htmlFiles;
import static com.pelrivo.Harness.httpGet;
import static com.pelrivo.Harness.sendTo;
import static com.pelrivo.Harness.start;
import static com.pelrivo.Harness.startWeb;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import org.junit.jupiter.api.Test;

class TBHTTPSampleTest {

    @Test
    void servesIndexPageAndLogoUntilTerminated() throws Exception {
        int web = freePort();
        int port = start("com.pelrivo.connectors.TBHTTPSample.TBHTTP", "TBHTTPSample_1");
        startWeb(port, web);
        assertArrayEquals(htmlFiles("textheader", "index.htm"), httpGet(web, "/"));
        assertArrayEquals(htmlFiles("logoheader", "ThunderboltLogo.jpg"), httpGet(web, "/ThunderboltLogo.jpg"));
        // An empty connection comes before the next GET to show that the listener goes on serving.
        new java.net.Socket("localhost", web).close();
        assertArrayEquals(htmlFiles("textheader", "index.htm"), httpGet(web, "/"));

        // The listener is found among all live threads by its port field.
        Thread listener = Thread.getAllStackTraces().keySet().stream()
                .filter(t -> t instanceof HTTPServlet && ((HTTPServlet) t).port == web).findFirst().get();
        assertEquals("0", sendTo(port, "sysClientId", "admin", "sysRequest", "Terminate").get("sysResultStatus"));
        listener.join(10000);
        assertFalse(listener.isAlive());
    }
}
