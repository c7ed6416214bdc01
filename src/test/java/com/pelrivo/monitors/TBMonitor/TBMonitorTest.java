package com.pelrivo.monitors.TBMonitor;

import static com.pelrivo.Harness.ok;
import static com.pelrivo.Harness.sendTo;
import static com.pelrivo.Harness.start;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelrivo.lib.NameValueTyp;
import com.pelrivo.stubs.Engine;

import java.net.ServerSocket;
import org.junit.jupiter.api.Test;

class TBMonitorTest {

    /**
     * Counts the mark requests for the name among those the engine recorded; Engine records each
     * request as it arrived, before answer fills in the reply.
     */
    static long marks(Engine engine, String name) {
        return engine.received.stream().filter(r -> "Mark Servlet Unavailable".equals(r.get("sysRequest"))
                && name.equals(r.get("sysInstanceName"))).count();
    }

    static boolean marked(Engine engine, String name) {
        return marks(engine, name) > 0;
    }

    @Test
    void pingsServletsAndMarksAGoneOneUnavailable() throws Exception {
        // A one-element array lets the anonymous class below set the flag; it is only ever or-ed,
        // so once true it stays true.
        boolean[] markSeen = {false};
        // Port 0 lets the system choose the engine's own port, while the servlet ports it hands
        // out start at a random base between 30300 and 32299.
        Engine engine = new Engine(0, 30300 + (int) (Math.random() * 2000)) {
            // once a servlet is marked, the monitor's list of servlets comes back in a form that cannot be read
            protected synchronized NameValueTyp answer(NameValueTyp r) {
                markSeen[0] |= "Mark Servlet Unavailable".equals(r.get("sysRequest"));
                // Adds a port entry at index 9 whose value holds a NUL character, but only in list
                // replies to the monitor and only after some mark has arrived.
                if (markSeen[0] && "List Ping Servlets".equals(r.get("sysRequest")) && "TBMonitor_1".equals(r.get("sysClientId"))) {
                    r.put("sysServletPort9", "cut\0short");
                }
                return super.answer(r);
            }
        };
        engine.start();
        int mail = start(engine, "com.pelrivo.connectors.TBMail.TBMail", "TBMail_watched");
        int gonePort;
        // Binding port 0 and closing the socket straight away yields a port that nothing listens
        // on, so every ping to Gone_1 fails.
        try (ServerSocket free = new ServerSocket(0)) {
            gonePort = free.getLocalPort();
        }
        // Giving sysAssignedPort makes the engine keep that port instead of handing out one of its
        // own.
        ok(sendTo(engine.getPort(), "sysClientId", "Gone", "sysRequest", "Register Servlet", "sysRequestedName", "Gone_1",
                "sysServletTypeName", "Gone", "sysServletHostName", "localhost", "sysAssignedPort", Integer.toString(gonePort)));

        int monitor = start(engine, "com.pelrivo.monitors.TBMonitor.TBMonitor", "TBMonitor_1");
        // Waits up to 300 tries of 100 ms, about 30 seconds, for the first mark.
        for (int tries = 0; !marked(engine, "Gone_1"); tries++) {
            assertTrue(tries < 300, "Gone_1 was not marked unavailable");
            Thread.sleep(100);
        }
        assertFalse(marked(engine, "TBMail_watched"));
        NameValueTyp conf = ok(sendTo(mail, "sysClientId", "admin", "sysRequest", "Get Config Values"));
        // The test sends TBMail only this one request itself, so a count of two or more means
        // requests also came from elsewhere.
        assertTrue(Integer.parseInt(conf.get("Requests Received")) >= 2, "TBMail was not pinged");
        // the list that could not be fetched again is kept, and the next round pings and marks again
        for (int tries = 0; marks(engine, "Gone_1") < 2; tries++) {
            assertTrue(tries < 150, "the monitor stopped pinging");
            Thread.sleep(100);
        }

        // Halt and Terminate answer only once the poller has stopped
        assertEquals("0", sendTo(monitor, "sysClientId", "admin", "sysRequest", "Set Run State", "sysState", "Halt")
                .get("sysResultStatus"));
        // After Halt, Run must also answer status 0 before Terminate is sent.
        assertEquals("0", sendTo(monitor, "sysClientId", "admin", "sysRequest", "Set Run State", "sysState", "Run")
                .get("sysResultStatus"));
        assertEquals("0", sendTo(monitor, "sysClientId", "admin", "sysRequest", "Terminate").get("sysResultStatus"));
        engine.close();
    }
}
