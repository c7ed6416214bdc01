/*
 * Opens an Oracle JDBC connection on its own thread and holds it for other code to read through
 * get(). run() keeps calling initDBConnection while connPollerState.test() holds. A successful
 * open stores the connection with set() and then calls connPollerState.reset(). A thrown
 * ThrowableString ends the thread at once. set() and get() are synchronized because the poller
 * thread writes conn while other threads read it.
 */
package com.pelrivo.connectors.TBDB;

import com.pelrivo.lib.PollerState;
import com.pelrivo.lib.ThrowableString;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

public class DBConnection extends Thread {
    private Connection conn;
    PollerState connPollerState = null;
    String connectionStr = null;
    String login = null;
    String passwd = null;

    public DBConnection(String connectionStr,String login, String passwd) {
        this.connPollerState = new PollerState(true);
        this.conn = null;
        this.connectionStr = connectionStr;
        this.login = login;
        this.passwd = passwd;
    }

    synchronized public Connection set(Connection conn) {
        this.conn = conn;
        return this.conn;
    }

    synchronized public Connection get() {
        return this.conn;
    }

    public void run() {
        while (connPollerState.test()) {
            try {
                initDBConnection(login,passwd);
            } catch (ThrowableString ex) {
                System.err.println(ex.getMessage());
                return;
            }
            // Only a connection that came back null without an exception reaches this wait,
            // because a failed open has already returned above, so the 5 second retry applies to
            // that case alone.
            if (get() == null) {
                try {
                    sleep(5000);
                } catch (InterruptedException ie) {
                    System.err.println("TBDB.FilePoller::run() - InterruptedException on call to sleep()");
                }
            }
        }
        System.err.println("TBDB.DBConnection::run() - got connection exiting connection poller");
    }


    public void initDBConnection(String login, String passwd) throws ThrowableString{

        Connection dbCon = null;

        System.err.println("TBDB.DBConnection::initDBConnection()");

        try {
            if (dbCon != null) {
                dbCon.close();
                dbCon = null;
            }
            DriverManager.registerDriver(new oracle.jdbc.driver.OracleDriver());
            dbCon = DriverManager.getConnection(connectionStr, login, passwd);
        } catch (SQLException ex) {
            throw (new ThrowableString("Servlet::initDBConnection() - ERR: " + ex.getMessage() + " to: " + connectionStr));
        }

        set(dbCon);
        // Runs after set(), so the connection is stored before the poller state changes.
        connPollerState.reset();
    }
}
