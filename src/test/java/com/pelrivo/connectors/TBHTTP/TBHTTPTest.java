/*
 * Drives the TBHTTP web connector. Each test starts it through Harness, sets its model and HTTP
 * port and runs it, then compares the raw bytes of HTTP/1.0 answers with files under html/. Two
 * tests use their own Engine, in one case to see and steer the model run that a credit request
 * causes. The last two tests check the configuration needed to run and that Terminate ends the
 * listener thread.
 */
package com.pelrivo.connectors.TBHTTP;

import static com.pelrivo.Harness.MODEL;
import static com.pelrivo.Harness.failed;
import static com.pelrivo.Harness.freePort;
import static com.pelrivo.Harness.htmlFiles;
import static com.pelrivo.Harness.httpGet;
import static com.pelrivo.Harness.sendTo;
import static com.pelrivo.Harness.start;
import static com.pelrivo.Harness.startWeb;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.pelrivo.lib.NameValueTyp;
import com.pelrivo.stubs.Engine;

import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

class TBHTTPTest {

    static final String MAIN = "com.pelrivo.connectors.TBHTTP.TBHTTP";

    @Test
    void servesIndexPageAndLogo() throws Exception {
        // freePort binds port 0 and closes the socket, so the port is only likely to be free when
        // the web server binds it.
        int web = freePort();
        startWeb(start(MAIN, "TBHTTP_pages"), web);
        // The expected answer is the header file, then CR LF, then the body file.
        assertArrayEquals(htmlFiles("textheader", "index.htm"), httpGet(web, "/"));
        assertArrayEquals(htmlFiles("logoheader", "ThunderboltLogo.jpg"), httpGet(web, "/ThunderboltLogo.jpg"));
    }

    @Test
    void creditRequestRunsTheModelAndAnswersThePageItNames() throws Exception {
        Path page = Files.createTempFile("credit", ".htm");
        Files.writeString(page, "HTTP/1.0 200 OK\r\nContent-Type: text/html\r\n\r\n<html>Credit line 500</html>\n");
        NameValueTyp[] run = new NameValueTyp[1];
        // This engine keeps a copy of each model-run request, taken before DISPLAY_HTML is added.
        // For Jane only, it points DISPLAY_HTML at the page file. Its second argument, from 26100
        // to 28099, avoids Harness's 20000–25999 and the 28200–30199 of the error test.
        Engine engine = new Engine(0, 26100 + (int) (Math.random() * 2000), MODEL) {
            protected synchronized NameValueTyp answer(NameValueTyp r) {
                if (r.containsKey("sysTransName")) {
                    run[0] = (NameValueTyp) r.clone();
                    if (r.get("SQL_STATEMENT").contains("'Jane'")) {
                        r.put("DISPLAY_HTML", page.toString());
                    }
                }
                return super.answer(r);
            }
        };
        engine.start();
        int web = freePort();
        startWeb(start(engine, MAIN, "TBHTTP_credit"), web);

        // The page holds its own status line, so the answer equals the file byte for byte. The
        // name "Jane+Sample" is split into NAME and SURNAME in the SQL sent to the model.
        assertArrayEquals(Files.readAllBytes(page), httpGet(web, "/getcredit?name=Jane+Sample"));
        assertEquals(MODEL, run[0].get("sysTransName"));
        assertEquals("select * from CUSTOMER_CREDIT_LINE where NAME = 'Jane' and SURNAME = 'Sample'",
                run[0].get("SQL_STATEMENT"));
        // Without DISPLAY_HTML in the reply, the answer is NoCreditFound.htm. A name with no
        // surname gets NameSurnameRequired.htm.
        assertArrayEquals(htmlFiles("NoCreditFound.htm"), httpGet(web, "/getcredit?name=John+Other"));
        assertArrayEquals(htmlFiles("NameSurnameRequired.htm"), httpGet(web, "/getcredit?name=Jane"));
        engine.close();
    }

    @Test
    @Timeout(30)
    void aFailedModelRunABadRequestLineOrNoRequestAnswerAndTheServerGoesOn() throws Exception {
        Engine engine = new Engine(0, 28200 + (int) (Math.random() * 2000), MODEL);
        engine.start();
        int web = freePort();
        startWeb(start(engine, MAIN, "TBHTTP_errors"), web);
        // Closing the engine first makes every model run fail.
        engine.close();
        assertArrayEquals(htmlFiles("AnErrorOccurred.htm"), httpGet(web, "/getcredit?name=Jane+Sample"));
        assertArrayEquals(htmlFiles("AnErrorOccurred.htm"), httpGet(web, "/getcredit?first+last=Jane"));
        // A connection closed without a request must not stop the server from answering the next
        // one.
        new Socket("localhost", web).close();
        assertArrayEquals(htmlFiles("textheader", "index.htm"), httpGet(web, "/"));
    }

    @Test
    void initNeedsModelAndPort() throws Exception {
        int port = start(MAIN, "TBHTTP_blank");
        // Run fails both with nothing set and with only the model set, so the HTTP port is needed
        // too.
        failed(sendTo(port, "sysClientId", "admin", "sysRequest", "Set Run State", "sysState", "Run"),
                "minimum configuration is not complete");
        sendTo(port, "sysClientId", "admin", "sysRequest", "Set Param",
                "sysParamName", "Model (triggered if not blank)", "sysParamValue", MODEL);
        failed(sendTo(port, "sysClientId", "admin", "sysRequest", "Set Run State", "sysState", "Run"),
                "minimum configuration is not complete");
    }

    @Test
    void terminateStopsTheListener() throws Exception {
        int web = freePort();
        int port = start(MAIN, "TBHTTP_term");
        startWeb(port, web);
        // Finds the listener by its port field, so Terminate can be checked by joining it for up
        // to 10 s.
        Thread listener = Thread.getAllStackTraces().keySet().stream()
                .filter(t -> t instanceof HTTPServlet && ((HTTPServlet) t).port == web).findFirst().get();
        assertEquals("0", sendTo(port, "sysClientId", "admin", "sysRequest", "Terminate").get("sysResultStatus"));
        listener.join(10000);
        assertFalse(listener.isAlive());
    }
}
