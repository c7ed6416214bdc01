/*
 * Drains an Oracle shadow table on a timer and forwards each row to an engine over a socket. The
 * constructor opens the connection and two statements, switches to a serializable transaction with
 * manual commit, then calls pollerState.set(). Each pass of run() selects all shadow rows and
 * deletes them in the same transaction. It then sends every row as a name/value map built from the
 * watched table's columns, commits, and sleeps pollingInterval seconds. When pollerState.test()
 * stops holding, run() drops the trigger and shadow table, closes the connection and calls
 * pollerState.set() again.
 */
package com.pelrivo.connectors.TBDB;

import com.pelrivo.lib.NameValueTyp;
import com.pelrivo.lib.PersistStream;
import com.pelrivo.lib.PollerState;
import com.pelrivo.lib.SocketObj;
import com.pelrivo.lib.ThrowableString;

import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Enumeration;

public class DBPoller extends Thread {
    PollerState         pollerState         = null;
    String              transName           = null;
    int                 pollingInterval     = 0;
    String              instanceName        = null;
    Connection          conn                = null;
    Statement           stmt                = null;
    Statement           deleteStmt          = null;
    ResultSet           rset                = null;
    String              shadowTableName     = null;
    String              triggerName         = null;
    int                 enginePort          = 0;
    String              engineHostName      = null;
    TDBInfo             di;
    String              table               = null;
    String              connectionStr       = null;
    String              login               = null;
    String              passwd              = null;

    /**
     * Throws ThrowableString if the connection or statements cannot be set up, and
     * pollerState.set() is reached only on success.
     */
    public DBPoller(PollerState pollerState,
                    int pollingInterval, 
                    String transName, 
                    String instanceName, 
                    String connectionStr, 
                    String shadowTableName,
                    String triggerName,
                    int enginePort,
                    String engineHostName,
                    TDBInfo di,
                    String table,
                    String login,
                    String passwd) throws ThrowableString {
        this.pollerState = pollerState;
        this.pollingInterval = pollingInterval;
        this.transName = transName;
        this.instanceName = instanceName;
        this.connectionStr = connectionStr;
        this.shadowTableName = shadowTableName;
        this.triggerName = triggerName;
        this.enginePort = enginePort;
        this.engineHostName = engineHostName;
        this.di = di;
        this.table = table;
        this.login = login;
        this.passwd = passwd;

        try {
            DriverManager.registerDriver(new oracle.jdbc.driver.OracleDriver());
            conn = DriverManager.getConnection(connectionStr, 
                                               login, 
                                               passwd);
            stmt = conn.createStatement();
            deleteStmt = conn.createStatement();
            // one transaction from the select to the commit, so that the delete takes only the rows read
            conn.setAutoCommit(false);
            conn.setTransactionIsolation(Connection.TRANSACTION_SERIALIZABLE);
        }
        catch (SQLException ex) {
            System.out.println("ERR: TBDB.Servlet::DBPoller() - SQLException: " + ex.getMessage());
            throw new ThrowableString("TBDB.Servlet::DBPoller() - SQLException: " + ex.getMessage());
        }
        pollerState.set();
    }

    /**
     * An interrupt is logged and ends the wait early, and the poll loop carries on.
     */
    public void Sleep(long interval) {
        try {
            Thread.currentThread().sleep(interval);
        }
        catch (InterruptedException ie ) {
            System.err.println("TBDB.DBPoller::run() - InterruptedException on call to sleep()");
        }
    }

    public void run() { 
        NameValueTyp   tmpMap       = new NameValueTyp(); 
        SocketObj       sok         = null;
        // The watched table's column names decide which shadow-table columns are read into each
        // message, so the shadow table must carry those same column names.
        TTable          tab = this.di.td.get(this.table);
        String          colName = "";
        String          statement = "";

        System.err.println("TBDB.DBPoller::run()");
        while (pollerState.test()) {
            System.out.println("TBDB.DBPoller::run() -> " + this.instanceName + " Polling...");
            System.err.println("TBDB.DBPoller::run() -> " + this.instanceName + " Polling...");
            try {
                statement = "select * from " + this.shadowTableName;
                rset = stmt.executeQuery(statement);
                statement = "delete from " + this.shadowTableName;
                // on its own statement, so that the rows selected stay open to read
                deleteStmt.execute(statement);
            }
            catch (SQLException ex) {
                System.out.println("ERR: -select- TBDB.DBPoller::run() - SQLException: " + 
                                    ex.getMessage() + 
                                    "SQL Statement was: " + statement);
                // A failed select or delete ends the open transaction, so the next attempt, after
                // a 5 second wait, starts a new one.
                try {
                    stmt.execute("rollback");
                }
                catch (SQLException e) {
                    System.out.println("ERR: -rollback- TBDB.DBPoller::run() - SQLException: " + 
                                        e.getMessage() + 
                                        "SQL Statement was: " + statement);
                }
                this.Sleep(5000);
                continue;
            }

            try {
                while (rset.next()) {
                    // One map is reused across rows: it is cleared first, filled with the columns
                    // and sys entries, then overwritten in place by the engine's reply from
                    // sok.read.
                    tmpMap.clear(); 
                    for (Enumeration ce = tab.keys(); ce.hasMoreElements();) { 
                        colName = (String)ce.nextElement();
                        // Values are read as strings by column name, so for columns ID and NAME
                        // the message holds ID and NAME plus the four sys entries below.
                        tmpMap.put(colName, rset.getString(colName)); 
                    }
                    tmpMap.put("sysTransName",this.transName);
                    tmpMap.put("sysClientId",this.instanceName);
                    tmpMap.put("sysDebug","True");
                    tmpMap.put("sysReply","True");
                    PersistStream.printMap(tmpMap);
                    try {
                        // A new socket is opened per row and closed in the finally block even when
                        // write or read throws.
                        sok = new SocketObj( this.enginePort, this.engineHostName );
                        if (sok.connected) {
                            try {
                                sok.write(tmpMap);
                                sok.read(tmpMap);
                            }
                            finally {
                                sok.close();
                            }
                        }
                        else {
                             // These entries make the check below log the failed send.
                             tmpMap.put("sysResultStatus","-1");
                             tmpMap.put("sysResultString","Socket Connection failed");
                        }
                    }
                    catch (ThrowableString e) {
                        System.err.println("DBPoller::run() - " + e.getMessage());
                    }
                    catch (IOException ioe) {
                        System.err.println("DBPoller::run() - No Engine Found " + ioe.getMessage());
                    }
                    // Engine failures are only logged, and the row is not put back into the shadow
                    // table.
                    if (tmpMap.containsKey("sysResultStatus") && 
                       tmpMap.get("sysResultStatus").equals("-1"))
                     System.err.println("Servlet::checkModel() - Cannot run requested transaction model " +
                                              tmpMap.get("sysResultString"));
                }
            } 
            catch (SQLException ex) {
                System.out.println("ERR: -rset.next()- TBDB.DBPoller::run() - SQLException: " + 
                                    ex.getMessage());
            }
            
            try {
                // The commit makes the delete permanent for every row read in this pass, including
                // rows whose send failed, and only then is the result set closed.
                stmt.execute("commit");
                rset.close();
            }
            catch (SQLException ex) {
                System.out.println("ERR: -stmt.commit() OR rset.close() - TBDB.DBPoller::run() - SQLException: " + 
                                    ex.getMessage());
            }
            // pollingInterval is in seconds, so 30 gives a 30000 ms wait.
            this.Sleep(this.pollingInterval * 1000);
        }
        System.out.println("TBDB.DBPoller::run() - Poller stopping");
        System.err.println("TBDB.DBPoller::run() - Poller stopping");
        System.out.println("TBDB.DBPoller::run() - clearing shadowtable and trigger");
        System.err.println("TBDB.DBPoller::run() - clearing shadowtable and trigger");
        try {
            // Cleanup runs once, after the loop; an error in any drop skips the remaining steps,
            // including the connection close.
            stmt.execute("drop trigger " + this.triggerName);
            stmt.execute("drop table " + this.shadowTableName);
            stmt.execute("commit");
            this.conn.close();
        }
        catch (SQLException ex) {
            System.out.println("ERR: TBDB.Servlet::getTable() - SQLException: " + ex.getMessage());
        }
        // Set again after cleanup, as in the constructor, whether or not the cleanup succeeded.
        pollerState.set();
    }
}
