/*
 * Sends the common admin requests to TBMail and TBGenericDB, started through their own main. The
 * tests check registration, Ping, servlet spec, config values, run state, saved and temporary
 * parameters, an object method call and the error replies. Each test starts its own instance under
 * a distinct name on the shared engine from Harness, so the tests do not see each other's state.
 */
package com.pelrivo.lib;

import static com.pelrivo.Harness.failed;
import static com.pelrivo.Harness.ok;
import static com.pelrivo.Harness.sendTo;
import static com.pelrivo.Harness.start;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelrivo.Harness;

import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/** The common servlet requests, through the programs' own main and ServletRunner. */
class ServletRequestsTest {

    static final String GENERIC_DB = "com.pelrivo.connectors.TBGenericDB.TBGenericDB";
    static final String MAIL = "com.pelrivo.connectors.TBMail.TBMail";

    /**
     * Config values come back as indexed pairs, sysConfigParamName0 with sysConfigParamValue0 and
     * so on. The search stops at the first missing index and fails the test if param is not found.
     */
    static String configValue(NameValueTyp reply, String param) {
        for (int i = 0; reply.containsKey("sysConfigParamName" + i); i++) {
            if (reply.get("sysConfigParamName" + i).equals(param)) {
                return reply.get("sysConfigParamValue" + i);
            }
        }
        throw new AssertionError(param + " not in reply");
    }

    @Test
    void registersWithTheEngineAndAnswersPing() throws Exception {
        int port = start(MAIL, "TBMail_reg");
        // The registration sent to the engine must carry the type name TBMail and sysServletType
        // "1".
        boolean registered = Harness.engine.received.stream().anyMatch(r ->
                "Register Servlet".equals(r.get("sysRequest")) && "TBMail_reg".equals(r.get("sysRequestedName"))
                && "TBMail".equals(r.get("sysServletTypeName")) && "1".equals(r.get("sysServletType")));
        assertTrue(registered);
        NameValueTyp reply = ok(sendTo(port, "sysClientId", "admin", "sysRequest", "Ping"));
        assertEquals("Live", reply.get("sysPing"));
        // The reply key is used as the servlet spells it.
        assertEquals("TBMail", reply.get("sysRepyingInstance"));
    }

    @Test
    void servletSpecNamesObjectsMethodsAndParameters() throws Exception {
        int port = start(GENERIC_DB, "TBGenericDB_spec");
        NameValueTyp reply = ok(sendTo(port, "sysClientId", "admin", "sysRequest", "Get Servlet Spec",
                "sysServletName", "TBGenericDB_spec"));
        // Spec entries are host:servlet.Object.Field or host:servlet.Object.Method, using the
        // local host name.
        String host = java.net.InetAddress.getLocalHost().getHostName();
        assertTrue(reply.containsValue(host + ":TBGenericDB_spec.BillingAccount.Surname"));
        assertTrue(reply.containsValue(host + ":TBGenericDB_spec.BillingAccount.Get"));
        assertTrue(reply.containsValue("Login") && reply.containsValue("Password"));
        // Without sysServletName, the request is refused.
        failed(sendTo(port, "sysClientId", "admin", "sysRequest", "Get Servlet Spec"), "Missing sysServletName");
    }

    @Test
    void configValuesAndRunStatus() throws Exception {
        int port = start(MAIL, "TBMail_conf");
        NameValueTyp reply = ok(sendTo(port, "sysClientId", "admin", "sysRequest", "Get Config Values"));
        // Account Name is empty when nothing is set.
        assertEquals("", configValue(reply, "Account Name"));
        assertEquals("Running", reply.get("sysRunStatus"));
        // The count includes this request, so it is at least 1.
        assertTrue(Integer.parseInt(reply.get("Requests Received")) >= 1);
        reply = ok(sendTo(port, "sysClientId", "admin", "sysRequest", "Get Servlet Run Status"));
        assertEquals("Running", reply.get("sysRunStatus"));
    }

    @Test
    void setRunStateHaltsAndRuns() throws Exception {
        int port = start(GENERIC_DB, "TBGenericDB_state");
        assertEquals("0", sendTo(port, "sysClientId", "admin", "sysRequest", "Set Run State", "sysState", "Halt")
                .get("sysResultStatus"));
        assertEquals("Halted", sendTo(port, "sysClientId", "admin", "sysRequest", "Get Servlet Run Status")
                .get("sysRunStatus"));
        assertEquals("0", sendTo(port, "sysClientId", "admin", "sysRequest", "Set Run State", "sysState", "Run")
                .get("sysResultStatus"));
        assertEquals("Running", sendTo(port, "sysClientId", "admin", "sysRequest", "Get Servlet Run Status")
                .get("sysRunStatus"));
        // Set Run State without sysState is refused.
        failed(sendTo(port, "sysClientId", "admin", "sysRequest", "Set Run State"), "No sysState");
    }

    @Test
    void setParamIsSavedAndRestoredAtTheNextRegistration() throws Exception {
        int port = start(GENERIC_DB, "TBGenericDB_param");
        assertEquals("0", sendTo(port, "sysClientId", "admin", "sysRequest", "Set Param",
                "sysParamName", "Login", "sysParamValue", "alice").get("sysResultStatus"));
        // Set Param saves the value to <name>.cfg in M_WARE_CONFIGDIR.
        Path cfg = Path.of(System.getProperty("M_WARE_CONFIGDIR"), "TBGenericDB_param.cfg");
        assertTrue(Files.exists(cfg));
        failed(sendTo(port, "sysClientId", "admin", "sysRequest", "Set Param",
                "sysParamName", "Colour", "sysParamValue", "red"), "is not a configurable parameter");
        assertEquals("0", sendTo(port, "sysClientId", "admin", "sysRequest", "Terminate").get("sysResultStatus"));

        // Harness.start counts registrations, so starting the same name again waits for a new
        // registration. The new instance must read Login back from the file.
        int again = start(GENERIC_DB, "TBGenericDB_param");
        NameValueTyp reply = ok(sendTo(again, "sysClientId", "admin", "sysRequest", "Get Config Values"));
        assertEquals("alice", configValue(reply, "Login"));
    }

    @Test
    void tmpServletConfChangesValuesWithoutSavingThem() throws Exception {
        int port = start(GENERIC_DB, "TBGenericDB_tmp");
        // Tmp Servlet Conf takes indexed pairs, sysParamName0 with sysParamValue0. It changes the
        // running value but writes no .cfg file.
        assertEquals("0", sendTo(port, "sysClientId", "admin", "sysRequest", "Tmp Servlet Conf",
                "sysParamName0", "Login", "sysParamValue0", "bob").get("sysResultStatus"));
        NameValueTyp reply = ok(sendTo(port, "sysClientId", "admin", "sysRequest", "Get Config Values"));
        assertEquals("bob", configValue(reply, "Login"));
        assertFalse(Files.exists(Path.of(System.getProperty("M_WARE_CONFIGDIR"), "TBGenericDB_tmp.cfg")));
        failed(sendTo(port, "sysClientId", "admin", "sysRequest", "Tmp Servlet Conf",
                "sysParamName0", "Login"), "No sysParamValue");
    }

    @Test
    void objectMethodCall() throws Exception {
        int port = start(GENERIC_DB, "TBGenericDB_get");
        NameValueTyp reply = ok(sendTo(port, "sysClientId", "admin", "sysObject", "BillingAccount", "sysMethod", "Get"));
        // Get on BillingAccount returns its fields under plain names, with no host prefix.
        assertEquals("Jane", reply.get("Name"));
        assertEquals("Sample", reply.get("Surname"));
    }

    @Test
    void errorReplies() throws Exception {
        int port = start(GENERIC_DB, "TBGenericDB_err");
        // Each malformed request gets status -1 and a message that names the fault, starting with
        // the missing sysClientId.
        failed(sendTo(port, "sysRequest", "Ping", "sysOther", "x"), "missing sysClientId");
        failed(sendTo(port, "sysClientId", "admin", "sysObject", "Nothing", "sysMethod", "Get"), "unknown object requested: Nothing");
        failed(sendTo(port, "sysClientId", "admin", "sysObject", "BillingAccount", "sysMethod", "Fly"), "unknown method requested: Fly");
        failed(sendTo(port, "sysClientId", "admin", "sysMethod", "Get"), "Missing sysObject");
        failed(sendTo(port, "sysClientId", "admin", "sysRequest", "Dance"), "unrecognised request >Dance<");
    }

    @Test
    @Timeout(20)
    void aRequestCutShortIsDroppedAndTheServletGoesOn() throws Exception {
        int port = start(GENERIC_DB, "TBGenericDB_cut");
        try (Socket cut = new Socket("localhost", port)) {
            // Names and values are NUL-separated. This request ends after a name with no value,
            // and the socket then closes. The 20 s timeout catches a servlet that hangs on it, and
            // the Ping after it shows the servlet still serves.
            cut.getOutputStream().write("sysClientId\0admin\0sysRequest\0".getBytes(StandardCharsets.ISO_8859_1));
        }
        assertEquals("Live", ok(sendTo(port, "sysClientId", "admin", "sysRequest", "Ping")).get("sysPing"));
    }
}
