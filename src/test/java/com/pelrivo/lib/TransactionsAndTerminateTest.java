/*
 * Checks transactions and Terminate on TBGenericDB and TBNode. Transaction ids persist across
 * requests, a request sent with sysReply False is still carried out, and a failed write of the id
 * file blocks no later request. Terminate frees the servlet's port, and a node still answers after
 * one of its servlets ends.
 */
package com.pelrivo.lib;

import static com.pelrivo.Harness.failed;
import static com.pelrivo.Harness.ok;
import static com.pelrivo.Harness.sendTo;
import static com.pelrivo.Harness.start;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

class TransactionsAndTerminateTest {

    static final String GENERIC_DB = "com.pelrivo.connectors.TBGenericDB.TBGenericDB";

    @Test
    void transactionIdsLiveAcrossRequests() throws Exception {
        int port = start(GENERIC_DB, "TBGenericDB_trans");
        // Beginning T1 twice fails, and so does committing it twice. Rollback likewise works once
        // for T2.
        ok(sendTo(port, "sysClientId", "admin", "sysMethod", "BeginTransaction", "sysTransaction", "T1"));
        failed(sendTo(port, "sysClientId", "admin", "sysMethod", "BeginTransaction", "sysTransaction", "T1"),
                "already in progress");
        ok(sendTo(port, "sysClientId", "admin", "sysMethod", "CommitTransaction", "sysTransaction", "T1"));
        failed(sendTo(port, "sysClientId", "admin", "sysMethod", "CommitTransaction", "sysTransaction", "T1"),
                "does not exist, cannot commit");
        ok(sendTo(port, "sysClientId", "admin", "sysMethod", "BeginTransaction", "sysTransaction", "T2"));
        ok(sendTo(port, "sysClientId", "admin", "sysMethod", "RollBackTransaction", "sysTransaction", "T2"));
        failed(sendTo(port, "sysClientId", "admin", "sysMethod", "RollBackTransaction", "sysTransaction", "T2"),
                "does not exist, cannot roll back");
    }

    @Test
    @Timeout(20)
    void aRequestWithoutReplyIsStillCarriedOut() throws Exception {
        int port = start(GENERIC_DB, "TBGenericDB_noreply");
        // With sysReply False, the ok is only an acknowledgement. The begin has run once
        // TBGenericDB_noreply.tid appears in M_WARE_TID, so a second begin of T3 must fail.
        ok(sendTo(port, "sysClientId", "admin", "sysMethod", "BeginTransaction", "sysTransaction", "T3", "sysReply", "False"));
        // the acknowledgement comes first; the begin has run once the id file is written
        while (!Files.exists(Path.of(System.getProperty("M_WARE_TID"), "TBGenericDB_noreply.tid"))) {
            Thread.sleep(50);
        }
        failed(sendTo(port, "sysClientId", "admin", "sysMethod", "BeginTransaction", "sysTransaction", "T3"),
                "already in progress");
    }

    @Test
    @Timeout(20)
    void aTransactionIdFileThatCannotBeWrittenBlocksNoLaterRequest() throws Exception {
        int port = start(GENERIC_DB, "TBGenericDB_nodir");
        String tidDir = System.getProperty("M_WARE_TID");
        // The servlet runs in this JVM, so pointing M_WARE_TID at a missing subdirectory makes its
        // id file write fail.
        System.setProperty("M_WARE_TID", tidDir + "/missing");
        try {
            failed(sendTo(port, "sysClientId", "admin", "sysMethod", "BeginTransaction", "sysTransaction", "T4"),
                    "file not found");
        } finally {
            // The property is restored in finally so that the following request and later tests
            // use the real directory.
            System.setProperty("M_WARE_TID", tidDir);
        }
        // T5 succeeding shows that the failed begin of T4 left nothing blocked.
        ok(sendTo(port, "sysClientId", "admin", "sysMethod", "BeginTransaction", "sysTransaction", "T5"));
    }

    @Test
    void terminateFreesThePort() throws Exception {
        int port = start(GENERIC_DB, "TBGenericDB_term");
        assertEquals("0", sendTo(port, "sysClientId", "admin", "sysRequest", "Terminate").get("sysResultStatus"));
        for (int tries = 0; ; tries++) {
            // Binding the same port on the local host address succeeds once Terminate has released
            // it. The loop retries every 100 ms, up to 50 times.
            try (ServerSocket again = new ServerSocket(port, 50, InetAddress.getLocalHost())) {
                return;
            } catch (java.io.IOException e) {
                if (tries == 50) {
                    throw e;
                }
                Thread.sleep(100);
            }
        }
    }

    @Test
    void nodeAnswersAfterAServletInsideItIsTerminated() throws Exception {
        int node = start("com.pelrivo.nodes.TBNode.TBNode", "TBNode_term");
        // The node starts TBMail_inside itself, so its port is looked up in the engine's servlet
        // list.
        ok(sendTo(node, "sysClientId", "admin", "sysObject", "TBProcess", "sysMethod", "StartServlets",
                "sysServletInstance0", "TBMail_inside"));
        int mail = com.pelrivo.Harness.portOf("TBMail_inside");
        assertEquals("0", sendTo(mail, "sysClientId", "admin", "sysRequest", "Terminate").get("sysResultStatus"));
        // Pinging twice shows that the node keeps answering across more than one request after its
        // servlet ends.
        for (int i = 0; i < 2; i++) {
            assertEquals("Live", ok(sendTo(node, "sysClientId", "admin", "sysRequest", "Ping")).get("sysPing"));
        }
    }
}
