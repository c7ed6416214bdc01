/*
 * Starts TBNode servlets through the shared harness engine and checks what they register and how
 * they answer StartServlets. A known instance and a known type are started, unknown ones are
 * refused with status -1, and a type in script run mode runs its script with the instance name.
 * The last test builds the node in this JVM and calls its process handler directly, without a
 * socket.
 */
package com.pelrivo.nodes.TBNode;

import static com.pelrivo.Harness.ok;
import static com.pelrivo.Harness.portOf;
import static com.pelrivo.Harness.sendTo;
import static com.pelrivo.Harness.start;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelrivo.Harness;
import com.pelrivo.lib.NameValueTyp;
import com.pelrivo.lib.ServletSpec;
import com.pelrivo.lib.XMLStreamHandler;

import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;

class TBNodeTest {

    /**
     * Counts the TBPOP registrations that carry no requested name, for which the engine makes the
     * name up itself; the harness engine is shared, so callers compare against an earlier count.
     */
    static long popRegistrations() {
        return Harness.engine.received.stream().filter(r -> "Register Servlet".equals(r.get("sysRequest"))
                && "TBPOP".equals(r.get("sysServletTypeName")) && !r.containsKey("sysRequestedName")).count();
    }

    @Test
    void startsAnInstanceAndATypeInItsJvm() throws Exception {
        int node = start("com.pelrivo.nodes.TBNode.TBNode", "TBNode_start");
        NameValueTyp registration = Harness.engine.received.stream()
                .filter(r -> "TBNode_start".equals(r.get("sysRequestedName"))).findFirst().get();
        // The test expects the node to register as servlet type 3 and to have TBMail and TBDB
        // among the values of its registration.
        assertEquals("3", registration.get("sysServletType"));
        assertTrue(registration.containsValue("TBMail") && registration.containsValue("TBDB"));

        long pops = popRegistrations();
        // Index 0 of both the instance and the type keys goes in one request; afterwards TBMail_7
        // must answer a Ping with Live, and a new TBPOP must register.
        ok(sendTo(node, "sysClientId", "admin", "sysObject", "TBProcess", "sysMethod", "StartServlets",
                "sysServletInstance0", "TBMail_7", "sysStartServletType0", "TBPOP"));
        assertEquals("Live", ok(sendTo(portOf("TBMail_7"), "sysClientId", "admin", "sysRequest", "Ping")).get("sysPing"));
        // Waits up to 100 tries of 100 ms, about 10 seconds, for the count to grow past the one
        // taken before the request.
        for (int tries = 0; popRegistrations() == pops; tries++) {
            assertTrue(tries < 100, "TBPOP did not register");
            Thread.sleep(100);
        }
    }

    @Test
    void unknownTypesAreRefused() throws Exception {
        int node = start("com.pelrivo.nodes.TBNode.TBNode", "TBNode_unknown");
        // Each key is sent alone, with a name the node has no spec for, and each must give status
        // -1.
        assertEquals("-1", sendTo(node, "sysClientId", "admin", "sysObject", "TBProcess", "sysMethod", "StartServlets",
                "sysServletInstance0", "Nothing_1").get("sysResultStatus"));
        assertEquals("-1", sendTo(node, "sysClientId", "admin", "sysObject", "TBProcess", "sysMethod", "StartServlets",
                "sysStartServletType0", "Nothing").get("sysResultStatus"));
    }

    @Test
    void scriptRunModeRunsTheScriptWithTheWantedName() throws Exception {
        Path dir = Files.createTempDirectory("node");
        Path script = dir.resolve("start.sh");
        // The script writes its first argument to the file started, so the test can see which name
        // it was run with; it needs /bin/sh.
        Files.writeString(script, "#!/bin/sh\necho \"$1\" > " + dir.resolve("started") + "\n");
        script.toFile().setExecutable(true);
        Servlet node = new Servlet(new String[0]);
        ServletSpec spec = new ServletSpec();
        spec.runMode = "script";
        spec.script = script.toString();
        ((XMLStreamHandler) node.handler).getServletSpec().put("Scripted", spec);

        NameValueTyp request = new NameValueTyp();
        request.put("sysMethod", "StartServlets");
        request.put("sysServletInstance0", "Scripted_3");
        // The request goes straight to the process handler, and the file is read as soon as the
        // call returns, so the test expects the script to have run by then.
        node.tbp.run(request);
        assertEquals("Scripted_3", Files.readString(dir.resolve("started")).trim());
    }
}
