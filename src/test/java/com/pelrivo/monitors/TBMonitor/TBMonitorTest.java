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

    static boolean marked(Engine engine, String name) {
        return engine.received.stream().anyMatch(r -> "Mark Servlet Unavailable".equals(r.get("sysRequest"))
                && name.equals(r.get("sysInstanceName")));
    }

    @Test
    void pingsServletsAndMarksAGoneOneUnavailable() throws Exception {
        Engine engine = new Engine(0, 40000 + (int) (Math.random() * 10000));
        engine.start();
        int mail = start(engine, "com.pelrivo.connectors.TBMail.TBMail", "TBMail_watched");
        int gonePort;
        try (ServerSocket free = new ServerSocket(0)) {
            gonePort = free.getLocalPort();
        }
        ok(sendTo(engine.getPort(), "sysClientId", "Gone", "sysRequest", "Register Servlet", "sysRequestedName", "Gone_1",
                "sysServletTypeName", "Gone", "sysServletHostName", "localhost", "sysAssignedPort", Integer.toString(gonePort)));

        int monitor = start(engine, "com.pelrivo.monitors.TBMonitor.TBMonitor", "TBMonitor_1");
        for (int tries = 0; !marked(engine, "Gone_1"); tries++) {
            assertTrue(tries < 300, "Gone_1 was not marked unavailable");
            Thread.sleep(100);
        }
        assertFalse(marked(engine, "TBMail_watched"));
        NameValueTyp conf = ok(sendTo(mail, "sysClientId", "admin", "sysRequest", "Get Config Values"));
        assertTrue(Integer.parseInt(conf.get("Requests Received")) >= 2, "TBMail was not pinged");

        // Halt and Terminate answer only once the poller has stopped
        assertEquals("0", sendTo(monitor, "sysClientId", "admin", "sysRequest", "Set Run State", "sysState", "Halt")
                .get("sysResultStatus"));
        assertEquals("0", sendTo(monitor, "sysClientId", "admin", "sysRequest", "Set Run State", "sysState", "Run")
                .get("sysResultStatus"));
        assertEquals("0", sendTo(monitor, "sysClientId", "admin", "sysRequest", "Terminate").get("sysResultStatus"));
        engine.close();
    }
}
