/*
 * Drives the TBDB connector against the database that URL names, reached through OracleModeDriver.
 * The tables() method rebuilds the tables once before any test, and run() starts a TBDB instance,
 * sets its parameters and only then switches it to Run. rows() reads the database back directly,
 * so the tests can check what the connector wrote. The tests cover target Get and Set, a source
 * that polls PAYMENT through a trigger and a shadow table, and the checks that make Run fail. All
 * tests share one connection, so the source test turns auto-commit back on when it is done.
 */
package com.pelrivo.connectors.TBDB;

import static com.pelrivo.Harness.MODEL;
import static com.pelrivo.Harness.failed;
import static com.pelrivo.Harness.ok;
import static com.pelrivo.Harness.sendTo;
import static com.pelrivo.Harness.start;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelrivo.Harness;
import com.pelrivo.lib.NameValueTyp;

import java.net.InetAddress;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Against the database stand-in that stubs/mariadb.sh starts. */
class TBDBTest {

    static final String MAIN = "com.pelrivo.connectors.TBDB.TBDB";
    /**
     * The port comes from the TBDB_DB_PORT environment variable and is 3307 when that is unset.
     */
    static final String URL = "jdbc:oramode://127.0.0.1:" + System.getenv().getOrDefault("TBDB_DB_PORT", "3307")
            + "/tbdb?useCatalogTerm=Schema";
    static Connection db;

    @BeforeAll
    static void tables() throws Exception {
        // Loading the driver class lets DriverManager find it for the jdbc:oramode URL.
        Class.forName("com.pelrivo.stubs.OracleModeDriver");
        db = DriverManager.getConnection(URL, "tbdb", "tbdb");
        // Dropping first lets the suite run again against the same database. CUST_SET has a
        // primary key, so a second insert with the same ID fails. The CUSTOMER table in tbdb_other
        // has only EXTRA, which lets the spec test check that only the tbdb schema's columns are
        // published. tb_PAYMENT_shd and tb_PAYMENT_away are the shadow table names that the source
        // test renames and checks.
        for (String sql : new String[] {"drop table if exists CUSTOMER, CUST_SET, CUST_SQL, PAYMENT, tb_PAYMENT_shd, tb_PAYMENT_away",
                "create table CUSTOMER(ID INT, NAME VARCHAR2(20))", "insert into CUSTOMER values (1, 'Jane')",
                "insert into CUSTOMER values (2, 'John')", "create table CUST_SET(ID INT PRIMARY KEY, NAME VARCHAR2(20))",
                "create table CUST_SQL(ID INT, NAME VARCHAR2(20))", "create table PAYMENT(CODE CHAR(8), AMOUNT FLOAT, QTY INT)",
                "create or replace table tbdb_other.CUSTOMER(EXTRA INT)"}) {
            db.createStatement().execute(sql);
        }
    }

    /** Starts TBDB, sets its parameters (a target on the stand-in unless given otherwise) and runs it. */
    static int run(String name, String... params) throws Exception {
        int port = start(MAIN, name);
        // The defaults are sent before params, so a later pair with the same name wins. For
        // example, "Source/Target (S/T)" "S" in the source test replaces the default "T".
        String[] all = {"Login", "tbdb", "Password", "tbdb", "Host Name", "MyHost", "JDBC Driver URL", URL,
            "Driver Class Name", "com.pelrivo.stubs.OracleModeDriver", "Schema", "tbdb", "Source/Target (S/T)", "T"};
        for (String[] pairs : new String[][] {all, params}) {
            for (int i = 0; i < pairs.length; i += 2) {
                ok(sendTo(port, "sysClientId", "admin", "sysRequest", "Set Param",
                        "sysParamName", pairs[i], "sysParamValue", pairs[i + 1]));
            }
        }
        // Run comes last because the connector refuses to run until the required parameters are
        // set, as the last test shows.
        ok(sendTo(port, "sysClientId", "admin", "sysRequest", "Set Run State", "sysState", "Run"));
        return port;
    }

    /**
     * Joins the first two columns of each row as "a|b;". One row (7, O'Brien) gives "7|O'Brien;",
     * and no rows give "".
     */
    static String rows(String sql) throws Exception {
        StringBuilder text = new StringBuilder();
        ResultSet rs = db.createStatement().executeQuery(sql);
        while (rs.next()) {
            text.append(rs.getString(1)).append('|').append(rs.getString(2)).append(';');
        }
        return text.toString();
    }

    @Test
    void targetPublishesTablesAndGetsRows() throws Exception {
        int port = run("TBDB_get");
        // Published names use this machine's host name, not the "Host Name" parameter (MyHost).
        String host = InetAddress.getLocalHost().getHostName();
        NameValueTyp spec = ok(sendTo(port, "sysClientId", "admin", "sysRequest", "Get Servlet Spec", "sysServletName", "TBDB_get"));
        assertTrue(spec.containsValue(host + ":TBDB_get.CUSTOMER.NAME") && spec.containsValue(host + ":TBDB_get.CUSTOMER.Get"));
        assertFalse(spec.containsValue(host + ":TBDB_get.CUSTOMER.EXTRA"), "a column of another schema's CUSTOMER");

        // Each column value comes back under host:servlet.TABLE.COLUMN with a suffix of _ and the
        // row index, so row 0 has ID_0 = "1" and row 1 has NAME_1 = "John".
        NameValueTyp rows = ok(sendTo(port, "sysClientId", "admin", "sysObject", "CUSTOMER", "sysMethod", "Get"));
        String key = host + ":TBDB_get.CUSTOMER.";
        assertEquals("1", rows.get(key + "ID_0"));
        assertEquals("Jane", rows.get(key + "NAME_0"));
        assertEquals("John", rows.get(key + "NAME_1"));

        // With SQL_STATEMENT, only the matching row returns, so John is at index 0 and ROW_COUNT
        // is "1".
        rows = ok(sendTo(port, "sysClientId", "admin", "sysObject", "CUSTOMER", "sysMethod", "Get",
                "SQL_STATEMENT", "select ID, NAME from CUSTOMER where ID = 2"));
        assertEquals("John", rows.get(key + "NAME_0"));
        assertEquals("1", rows.get("ROW_COUNT"));
        // A failing statement gives status -1 and a result string that contains "SQLException".
        failed(sendTo(port, "sysClientId", "admin", "sysObject", "CUSTOMER", "sysMethod", "Get",
                "SQL_STATEMENT", "select * from NO_SUCH_TABLE"), "SQLException");
    }

    @Test
    void targetSetByTableInsertsARow() throws Exception {
        int port = run("TBDB_set", "Trigger Table", "CUST_SET");
        // Values are keyed as myhost:TABLE.COLUMN. The quote in O'Brien checks that it reaches the
        // table intact.
        ok(sendTo(port, "sysClientId", "admin", "sysObject", "CUST_SET", "sysMethod", "Set",
                "myhost:CUST_SET.ID", "7", "myhost:CUST_SET.NAME", "O'Brien"));
        assertEquals("7|O'Brien;", rows("select ID, NAME from CUST_SET"));
        // Sending ID 7 again breaks the primary key on CUST_SET.
        failed(sendTo(port, "sysClientId", "admin", "sysObject", "CUST_SET", "sysMethod", "Set",
                "myhost:CUST_SET.ID", "7", "myhost:CUST_SET.NAME", "Twice"), "SQLException");
    }

    @Test
    void targetSetByStatementReplacesItsKeys() throws Exception {
        // Each quoted key in the statement is replaced by the value sent under that key, so
        // 'myhost:CUST_SQL.ID' becomes '9'.
        int port = run("TBDB_sql", "Sql Statement (target only)",
                "insert into CUST_SQL(ID, NAME) values ('myhost:CUST_SQL.ID', 'myhost:CUST_SQL.NAME')");
        ok(sendTo(port, "sysClientId", "admin", "sysObject", "CUST_SQL", "sysMethod", "Set",
                "myhost:CUST_SQL.ID", "9", "myhost:CUST_SQL.NAME", "Ann"));
        assertEquals("9|Ann;", rows("select ID, NAME from CUST_SQL"));
    }

    @Test
    void sourceSendsInsertedAndUpdatedRowsToTheEngineUntilHalted() throws Exception {
        int port = run("TBDB_source", "Source/Target (S/T)", "S", "Trigger Table", "PAYMENT",
                "Execute model (source only)", MODEL, "Polling Interval (source only)", "1");
        // rows still uncommitted while a poll runs are not lost when they are committed
        Statement stmt = db.createStatement();
        // Auto-commit is off, so the insert and update stay uncommitted through the 1.5 s wait,
        // while polls can run.
        db.setAutoCommit(false);
        stmt.execute("insert into PAYMENT values ('A1', 2.5, 3)");
        stmt.execute("update PAYMENT set AMOUNT = 4 where CODE = 'A1'");
        Thread.sleep(1500);
        db.commit();
        db.setAutoCommit(true);
        // Waits up to 100 × 100 ms for two model runs carrying CODE A1 from TBDB_source: one for
        // the insert and one for the update.
        for (int tries = 0; Harness.engine.received.stream().filter(r -> MODEL.equals(r.get("sysTransName"))
                && "TBDB_source".equals(r.get("sysClientId")) && "A1".equals(r.get("CODE"))).count() < 2; tries++) {
            assertTrue(tries < 100, "rows did not reach the engine");
            Thread.sleep(100);
        }
        // The updated AMOUNT may be formatted as "4.0" or as "4".
        assertTrue(Harness.engine.received.stream().anyMatch(r -> "4.0".equals(r.get("AMOUNT")) || "4".equals(r.get("AMOUNT"))));

        // a poll that fails once, while the shadow table is away, does not stop the poller
        stmt.execute("rename table tb_PAYMENT_shd to tb_PAYMENT_away");
        Thread.sleep(1500);
        stmt.execute("rename table tb_PAYMENT_away to tb_PAYMENT_shd");
        stmt.execute("insert into PAYMENT values ('B2', 1, 1)");
        for (int tries = 0; Harness.engine.received.stream().noneMatch(r -> "B2".equals(r.get("CODE"))); tries++) {
            assertTrue(tries < 150, "the poller stopped");
            Thread.sleep(100);
        }

        // Halting must drop the trigger on PAYMENT and the shadow table, so both queries return
        // "".
        ok(sendTo(port, "sysClientId", "admin", "sysRequest", "Set Run State", "sysState", "Halt"));
        assertEquals("", rows("select TRIGGER_NAME, EVENT_OBJECT_TABLE from information_schema.TRIGGERS"
                + " where EVENT_OBJECT_TABLE = 'PAYMENT'"));
        assertEquals("", rows("select TABLE_NAME, TABLE_SCHEMA from information_schema.TABLES"
                + " where TABLE_NAME = 'tb_PAYMENT_shd'"));
    }

    @Test
    void initRefusesMissingParametersAndAnUnknownModel() throws Exception {
        int port = start(MAIN, "TBDB_missing");
        // The missing names are listed in this order, and Schema is not among them.
        failed(sendTo(port, "sysClientId", "admin", "sysRequest", "Set Run State", "sysState", "Run"),
                "Missing: Login, Password, Host Name, JDBC Driver URL, Source/Target (S/T), Driver Class Name.");

        port = start(MAIN, "TBDB_model");
        // Every required parameter is set here, but the model name is unknown, so only the model
        // check can fail.
        for (String[] param : new String[][] {{"Login", "tbdb"}, {"Password", "tbdb"}, {"Host Name", "h"},
                {"JDBC Driver URL", URL}, {"Driver Class Name", "com.pelrivo.stubs.OracleModeDriver"}, {"Schema", "tbdb"},
                {"Source/Target (S/T)", "S"}, {"Trigger Table", "PAYMENT"}, {"Execute model (source only)", "NoSuchModel"},
                {"Polling Interval (source only)", "1"}}) {
            ok(sendTo(port, "sysClientId", "admin", "sysRequest", "Set Param", "sysParamName", param[0], "sysParamValue", param[1]));
        }
        failed(sendTo(port, "sysClientId", "admin", "sysRequest", "Set Run State", "sysState", "Run"),
                "Execute model does not exist");
        // A refused Run leaves the servlet halted.
        assertEquals("Halted", sendTo(port, "sysClientId", "admin", "sysRequest", "Get Servlet Run Status").get("sysRunStatus"));
    }
}
