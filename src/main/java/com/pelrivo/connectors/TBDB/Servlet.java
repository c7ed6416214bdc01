/*
 * Connects a single-threaded connector to a database over JDBC, reads the column metadata of every
 * table into di, and exposes each table to the framework as an object with Get and Set methods and
 * one field per column. The configured role decides the rest. A target only connects and registers
 * the schema. A source also rebuilds a shadow table and a trigger that copies each inserted or
 * updated row into it, then starts a DBPoller. The poller shares pollerState with stopPoller,
 * which service, init and finish call to halt it. initDBConnection must run before addSchema and
 * setupShadowTable, since both read the metadata it gathers and the Statement it opens.
 */
package com.pelrivo.connectors.TBDB;

import com.pelrivo.lib.BaseServlet;
import com.pelrivo.lib.NameValueTyp;
import com.pelrivo.lib.PollerState;
import com.pelrivo.lib.ProcModeTyp;
import com.pelrivo.lib.RunStatusTyp;
import com.pelrivo.lib.SocketObj;
import com.pelrivo.lib.SvrTyp;
import com.pelrivo.lib.ThrowableString;
import com.pelrivo.lib.Utils;

import java.io.IOException;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Enumeration;
import java.util.Vector;

public class Servlet extends BaseServlet {

    /**
     * Lower bound for the polling interval; getPollingInterval raises a missing or smaller value
     * to it.
     */
    private static final int MIN_POLLTIME = 1;

    /**
     * Handed to each DBPoller that startPoller creates; test() decides whether a poller counts as
     * running, and stopPoller signals through reset().
     */
    public PollerState pollerState = new PollerState();

    //
    // constants
    //

    static final String keyLogin = "Login";
    /**
     * Each key string is both the name registered with AddConfigParam and the lookup key into
     * configParams, so changing one renames the setting.
     */
    static final String keyPassword = "Password";
    static final String keyHostName = "Host Name";
    static final String keyJdbcDriver = "JDBC Driver URL";
    /**
     * Compared case-insensitively in init; any value other than S or T halts the servlet.
     */
    static final String keySourceOrTarget = "Source/Target (S/T)";
    static final String keyTable = "Trigger Table";
    static final String keyDriverClassName = "Driver Class Name";
    static final String keySql = "Sql Statement (target only)";
    static final String keyPollingInterval = "Polling Interval (source only)";
    static final String keyExecuteModel = "Execute model (source only)";
    static final String keySchema = "Schema";

    /**
     * Table names from the last getTables call, cleared at the start of each call.
     */
    Vector tableNames = new Vector(10, 0);
    String connectionStr = "";
    String executeModel = "";
    String login = "";
    String passwd = "";
    String hostName = "";
    String driverClassName = "";
    /**
     * Read from the connection in initDBConnection; setupShadowTable sends its own commit
     * statements regardless.
     */
    boolean autoCommit = false;

    /**
     * Filled by getColumnDescriptions; read by addSchema, getColumnSpec and setupShadowTable, and
     * passed to the DBPoller.
     */
    TDBInfo di = new TDBInfo();
    DBObject dbObj = null;
    /**
     * Polling interval from getPollingInterval, never below MIN_POLLTIME.
     */
    int pi = 0;
    /**
     * Opened by initDBConnection; setupShadowTable runs all its DDL through stmt.
     */
    Connection dbCon = null;
    Statement stmt = null;
    /**
     * Holds the table list result set in getTables.
     */
    ResultSet rset = null;

    //********************************************************************************

    public Servlet(String[] args) {
        System.out.println("TBDB Connector Started...");

        // constructor initializes invariants

        servletName = "TBDB";
        servletType = SvrTyp.connector;
        servletState = RunStatusTyp.halted;
        if (servletState == RunStatusTyp.running) {
            System.out.println("TBDB Connector status is running...");
        } else if (servletState == RunStatusTyp.halted) {
            System.out.println("TBDB Connector status is halted...");
        } else {
            System.out.println("TBDB Connector status is undefined...");
        }
        // The eleven settings that follow are registered with a size, a pattern and a flag that
        // BaseServlet interprets; init reads their values back through configParams.
        procMode = ProcModeTyp.single_threaded;

        // populate the configParams map using the AddConfigParam

        AddConfigParam(keyLogin, 20, "^[A-Za-z0-9_]*$", true);
        AddConfigParam(keyPassword, 20, "^[A-Za-z0-9_]*$", false);
        AddConfigParam(keyHostName, 20, "^[A-Za-z0-9_]*$", true);
        AddConfigParam(keyJdbcDriver, 50, "^[A-Za-z0-9_]*$", true);
        AddConfigParam(keySourceOrTarget, 2, "^[A-Za-z0-9_]*$", true);
        AddConfigParam(keyTable, 128, "^[A-Za-z0-9_]*$", true);
        AddConfigParam(keyDriverClassName, 128, "^[A-Za-z0-9_]*$", true);
        AddConfigParam(keySql, 500, "^[A-Za-z0-9_]*$", true);
        AddConfigParam(keyPollingInterval, 5, "^[A-Za-z0-9_]*$", true);
        AddConfigParam(keyExecuteModel, 20, "^[A-Za-z0-9_]*$", true);
        AddConfigParam(keySchema, 50, "^[A-Za-z0-9_]*$", true);
    }

    //********************************************************************************

    public void service(NameValueTyp params) throws ThrowableString {
        String sysService = null;

        // service the servlet; a "Halt Servlet" request stops the poller

        if (params.containsKey("sysService")) {
            sysService = params.get("sysService");
        }
        // sysService stays null when the key is absent, and null is then what gets logged.
        System.err.println("TBDB.Servlet::service() - " + sysService);

        if (params.containsKey("sysService")) {
            // Only the exact text Halt Servlet has an effect; any other request is logged and
            // ignored.
            if (params.get("sysService").equals("Halt Servlet")) {
                stopPoller();
            }
        }
    }

    //********************************************************************************

    public void init(NameValueTyp params) throws ThrowableString {
        // Validates the settings, then connects and registers the schema; a source also rebuilds
        // the shadow table and trigger and starts the poller. Each failure sets servletState to
        // halted before throwing ThrowableString.
        System.out.println("TBDB.Servlet::init()");

        // test and make sure that none of the mandatory config parameters were ommited.

        if (configParams.get(keyLogin).value.equals("") || configParams.get(keyPassword).value.equals("")
                || configParams.get(keyHostName).value.equals("") || configParams.get(keyJdbcDriver).value.equals("")
                || configParams.get(keyDriverClassName).value.equals("") || configParams.get(keySourceOrTarget).value.equals("")) {
            // The six keys tested above must be non-empty, Password included; Trigger Table,
            // Execute model and Polling Interval are checked later, and only for a source.
            System.err.println("TBDB.Servlet::init() - 1) minimum configuration is not complete");
            servletState = RunStatusTyp.halted;
            // Collects the empty keys. For example, Login and Host Name empty gives Missing:
            // Login, Host Name. once the trailing separator is cut.
            String missingItems = "Missing: ";
            if (configParams.get(keyLogin).value.equals("")) {
                missingItems += keyLogin + ", ";
            }
            if (configParams.get(keyPassword).value.equals("")) {
                missingItems += keyPassword + ", ";
            }
            if (configParams.get(keyHostName).value.equals("")) {
                missingItems += keyHostName + ", ";
            }
            if (configParams.get(keyJdbcDriver).value.equals("")) {
                missingItems += keyJdbcDriver + ", ";
            }
            if (configParams.get(keySourceOrTarget).value.equals("")) {
                missingItems += keySourceOrTarget + ", ";
            }
            if (configParams.get(keyDriverClassName).value.equals("")) {
                missingItems += keyDriverClassName + ", ";
            }
            // At least one key is empty on this path, so there is always a trailing comma and
            // space to remove.
            missingItems = missingItems.substring(0, missingItems.length() - 2);
            missingItems += ".";
            throw new ThrowableString("TBDB.Servlet::init() -  2) minimum configuration is not complete.\n" + missingItems);
        }

        // s or S selects source and t or T selects target. A source additionally needs Trigger
        // Table, Execute model and Polling Interval.
        if (configParams.get(keySourceOrTarget).value.toUpperCase().equals("S")) {
            if (configParams.get(keyTable).value.equals("") || configParams.get(keyExecuteModel).value.equals("")
                    || configParams.get(keyPollingInterval).value.equals("")) {
                System.err.println("TBDB.Servlet::init() - 3) minimum configuration is not complete");
                servletState = RunStatusTyp.halted;
                throw new ThrowableString("TBDB.Servlet::init() - 4) minimum configuration is not complete");
            } else {
                System.err.println("TBDB.Servlet::init() - acting as source");
            }
        } else if (configParams.get(keySourceOrTarget).value.toUpperCase().equals("T")) {
            System.err.println("TBDB.Servlet::init() - acting as target");
        } else {
            // Any other role value halts the servlet.
            System.err.println("TBDB.Servlet::init() - 3) minimum configuration is not complete");
            servletState = RunStatusTyp.halted;
            throw new ThrowableString("TBDB.Servlet::init() - 4) minimum configuration is not complete");
        }

        if (configParams.get(keySourceOrTarget).value.toUpperCase().equals("S")) {

            // A poller left from an earlier init is stopped first, because startPoller throws
            // while pollerState.test() is true.
            if (pollerState.test()) {
                System.err.println("TBDB.Servlet::init() - Stopping Poller");
                stopPoller();
            } else {
                System.err.println("TBDB.Servlet::init() - NOT Stopping Poller");
            }

            try {
                // Connecting also loads the table metadata that addSchema and setupShadowTable
                // read.
                initDBConnection();
            } catch (ThrowableString ex) {
                System.err.println(ex.getMessage());
                servletState = RunStatusTyp.halted;
                throw new ThrowableString(ex.getMessage());
            }

            // process the source parameters

            addSchema();
            // Stores the interval in the field, which is then passed to startPoller.
            pi = getPollingInterval();

            // obtain the table name from the config parameters
            String table = getTable();
            // Both names derive from the upper-cased table name; for example, configured emp gives
            // tb_EMP_shd and tb_EMP_trig.
            String shadowTableName = "tb_" + table + "_shd";
            String triggerName = "tb_" + table + "_trig";

            try {
                // The model is checked before any DDL, so if verifyModel throws, the source table
                // and its trigger are left untouched.
                executeModel = Utils.verifyModel(this, configParams.get(keyExecuteModel).value);
                setupShadowTable(table, shadowTableName, triggerName);
            } catch (ThrowableString ex) {
                System.err.println(ex.getMessage());
                servletState = RunStatusTyp.halted;
                throw new ThrowableString(ex.getMessage());
            }

            // ok, get the poller running
            startPoller(pi, executeModel, shadowTableName, triggerName, table);
        } else /* Acting as TARGET */ {
            // try to connect to the database.

            try {
                // A target connects and registers its schema but starts no poller.
                initDBConnection();
            } catch (ThrowableString ex) {
                System.err.println(ex.getMessage());
                servletState = RunStatusTyp.halted;
                throw new ThrowableString(ex.getMessage());
            }

            // register the schema objects

            addSchema();
        }
    }

    //********************************************************************************

    /**
     * Creates the shadowtable associated with this servlet and the trigger that
     * stores the insert data in the shadow table.
     */
    public void setupShadowTable(String table, String shadowTableName, String triggerName) throws ThrowableString {

        // drop the table any way
        String statement = null;

        try {
            // Dropping first lets setup be repeated on every init; a failed drop, such as on a
            // first run with no shadow table, is only logged.
            statement = "drop table " + shadowTableName;
            stmt.execute(statement);
        } catch (SQLException ex) {
            System.err.println("Deleting shadow table - TBDB.Servlet::setupShadowTable() - SQLException: " + ex.getMessage()
                    + " SQL Statement was: " + statement);
        }
        // The shadow table copies the columns of the source as rendered by getColumnSpec, for
        // example ID NUMBER(10,0),"NAME" VARCHAR2(30).
        statement = "create table " + shadowTableName + "(" + getColumnSpec(table) + ")";
        try {
            stmt.execute(statement);
            // A commit is sent as a plain statement after each DDL step.
            stmt.execute("commit");
        } catch (SQLException ex) {
            throw new ThrowableString("creating shadow table TBDB.Servlet::setupShadowTable() - SQLException: " + ex.getMessage()
                    + " SQL Statement was: " + statement);
        }
        // alter the source table to add a trigger that populates the shadow table any
        // time an insert or an update is performed.
        // The key is the upper-cased configured name, so it must match a table name exactly as the
        // metadata returned it.
        TTable tab = di.td.get(table);
        // This loop and getColumnSpec both enumerate keys() of the same unmodified TTable, so the
        // :new values line up by position with the shadow table's columns.
        Enumeration ce = tab.keys();
        String colList = "";

        while (ce.hasMoreElements()) {
            colList = colList + ":new.";
            colList = colList + ce.nextElement();
            colList = colList + ",";
        }
        // alter table using the information afforded by servlet
        statement = "create or replace trigger " + triggerName + " before insert or update on " + table + " for each row begin insert into "
                + shadowTableName + " values(" + colList.substring(0, colList.length() - 1) + "); end;";
        // The trigger fires before every insert or update on the source table and inserts the new
        // row, for example values(:new.ID,:new.NAME). The substring drops the trailing comma, so
        // the table needs at least one column.
        try {
            stmt.execute(statement);
            stmt.execute("commit");
        } catch (SQLException ex) {
            throw new ThrowableString("creating trigger on table TBDB.Servlet::setupShadowTable() - SQLException: " + ex.getMessage()
                    + " SQL Statement was: " + statement);
        }
    }

    //********************************************************************************

    public void printSqlWarnings(String table) throws ThrowableString {
    }

    //********************************************************************************

    public String getColumnSpec(String table) throws ThrowableString {
        // Renders one definition per column, joined by commas; tab.get cannot miss here because
        // every key comes from the same map.
        TColumn colDet = null;
        TTable tab = di.td.get(table);
        Enumeration ce = tab.keys();
        String colList = "";
        String colName = null;

        while (ce.hasMoreElements()) {
            colName = (String) ce.nextElement();
            colDet = tab.get(colName);
            // VARCHAR2, NCHAR, RAW and NVARCHAR2 keep their size and a quoted name, and CHAR
            // becomes VARCHAR2 of the same size. NUMBER takes size and decimal_digits, so 10 and 2
            // give NUMBER(10,2).
            if (colDet.type_name.equals("VARCHAR2")) {
                colList = colList + '"' + colName + "\" VARCHAR2(" + Integer.toString(colDet.column_size) + ')';
            } else if (colDet.type_name.equals("NUMBER")) {
                colList = colList + colName + " NUMBER(" + Integer.toString(colDet.column_size) + ',' + colDet.decimal_digits + ')';
            } else if (colDet.type_name.equals("NCHAR")) {
                colList = colList + '"' + colName + "\" NCHAR(" + Integer.toString(colDet.column_size) + ')';
            } else if (colDet.type_name.equals("CHAR")) {
                colList = colList + '"' + colName + "\" VARCHAR2(" + Integer.toString(colDet.column_size) + ')';
            } else if (colDet.type_name.equals("FLOAT")) {
                // FLOAT and the other fixed types below are written with the bare type name and an
                // unquoted column name.
                colList = colList + colName + " FLOAT";
            } else if (colDet.type_name.equals("UROWID")) {
                colList = colList + colName + " UROWID";
            } else if (colDet.type_name.equals("BFILE")) {
                colList = colList + colName + " BFILE";
            } else if (colDet.type_name.equals("NCLOB")) {
                colList = colList + colName + " NCLOB";
            } else if (colDet.type_name.equals("RAW")) {
                colList = colList + '"' + colName + "\" RAW(" + Integer.toString(colDet.column_size) + ')';
            } else if (colDet.type_name.equals("BLOB")) {
                colList = colList + colName + " BLOB";
            } else if (colDet.type_name.equals("LONG")) {
                colList = colList + colName + " LONG";
            } else if (colDet.type_name.equals("DATE")) {
                colList = colList + colName + " DATE";
            } else if (colDet.type_name.equals("ROWID")) {
                colList = colList + colName + " ROWID";
            } else if (colDet.type_name.equals("NVARCHAR2")) {
                colList = colList + '"' + colName + "\" NVARCHAR2(" + Integer.toString(colDet.column_size) + ')';
            } else {
                // any other type is taken by its own name, e.g. CLOB or TIMESTAMP(6)
                colList = colList + '"' + colName + "\" " + colDet.type_name;
            }
            colList = colList + ',';
        }
        // Drops the final comma; this substring needs at least one column to succeed.
        return colList.substring(0, colList.length() - 1);
    }

    //********************************************************************************

    public void addSchema() throws ThrowableString {
        TTableDescriptions td = di.td;
        String tableName = null;
        String columnName = null;
        TTable tab = null;

        // One DBObject bound to this servlet serves Get and Set for every table; registered
        // objects are cleared before di.td is registered again.
        dbObj = new DBObject(this);
        super.ClearObjects();

        for (Enumeration te = td.keys(); te.hasMoreElements();) {
            tableName = (String) te.nextElement();
            // Each table becomes an object with Get and Set methods and one field per column.
            AddObject(tableName);
            AddMethod(tableName, "Get", dbObj);
            AddMethod(tableName, "Set", dbObj);
            // iterate through the columns for this table
            tab = td.get(tableName);
            for (Enumeration ce = tab.keys(); ce.hasMoreElements();) {
                columnName = (String) ce.nextElement();
                AddField(tableName, columnName);
            }
        }
    }

    //********************************************************************************

    /**
     * Returns the configured host name in lower case.
     */
    public String getHostName() throws ThrowableString {
        return configParams.get(keyHostName).value.toLowerCase();
    }

    //********************************************************************************

    public String getSetSql() throws ThrowableString {
        // The whole statement text is upper-cased, quoted literals included.
        return configParams.get(keySql).value.toUpperCase();
    }

    //********************************************************************************

    public String getSchema() {
        // A blank or all-space schema becomes null, which the JDBC metadata calls treat as no
        // schema filter.
        String schema = configParams.get(keySchema).value.trim();

        if (schema != null && schema.equals("")) {
            schema = null;
        }
        return schema;
    }

    //********************************************************************************

    public String getTable() throws ThrowableString {
        // Upper-casing also shapes the shadow table and trigger names built in init.
        String table = configParams.get(keyTable).value.toUpperCase();

        return table;
    }

    //********************************************************************************

    public void initDBConnection() throws ThrowableString {
        System.err.println("TBDB.Servlet::initDBConnection()");

        // access the init parameters from instance variables
        connectionStr = configParams.get(keyJdbcDriver).value;
        // The settings are copied into fields so that startPoller can pass the same URL, login and
        // password to the DBPoller.
        login = configParams.get(keyLogin).value;
        passwd = configParams.get(keyPassword).value;
        driverClassName = configParams.get(keyDriverClassName).value;

        // connect to the database...

        try {
            // Any earlier connection is closed first, so a repeated init replaces it.
            if (dbCon != null) {
                dbCon.close();
                dbCon = null;
            }

            try {
                // Loads the driver class by name and registers an instance of it; any reflection
                // failure becomes a ThrowableString that names the class.
                DriverManager.registerDriver((Driver) Class.forName(driverClassName).newInstance());
            } catch (Exception ex) {
                throw new ThrowableString("Servlet::initDBConnection() - " + ex.getMessage()
                        + "\nwhile trying to instantiate the jdbc driver class: " + driverClassName);
            }
            System.err.println("Registered Driver");

            dbCon = DriverManager.getConnection(connectionStr, login, passwd);
            System.err.println("Got a connection to the DB");

            // Only logged and stored in the field.
            autoCommit = dbCon.getAutoCommit();
            System.err.println("Autocommit status is: " + autoCommit);

            // This single Statement is reused for all the DDL in setupShadowTable.
            stmt = dbCon.createStatement();

            // retrieve the tables.
            getTables(dbCon);
        } catch (SQLException ex) {
            // The password is masked in the message, while the URL and login appear as given.
            throw new ThrowableString("Servlet::initDBConnection() - " + ex.getMessage() + " "
                    + connectionStr + " with credentials: " + login + "/****");
        }
    }

    //********************************************************************************

    public void getTables(Connection conn) throws SQLException {
        DatabaseMetaData dbmd = null;

        // Lists the tables in the configured schema, or in all schemas when the setting is blank,
        // then reads the columns of each one.
        tableNames.clear();
        dbmd = conn.getMetaData();
        rset = dbmd.getTables(null, getSchema(), null, null);
        while (rset.next()) {
            // Column 3 of the JDBC getTables result is TABLE_NAME.
            tableNames.add(rset.getString(3));
        }
        rset.close();
        for (int i = 0; i < tableNames.size(); i++) {
            getColumnDescriptions(conn, rset, (String) tableNames.get(i));
        }
    }

    //********************************************************************************

    public void getColumnDescriptions(Connection conn, ResultSet rset, String tableName) throws SQLException {
        TTableDescriptions td = di.td;
        TTable aTable = new TTable();
        DatabaseMetaData dbmd = null;

        // The table is stored before its columns are read, so a table without columns still
        // appears with an empty TTable; a name seen again replaces the earlier entry.
        td.put(tableName, aTable);
        dbmd = conn.getMetaData();
        // Overwritten for each table with the same connection-wide value.
        di.isReadOnly = dbmd.isReadOnly();
        rset = dbmd.getColumns(null, getSchema(), tableName, null);
        while (rset.next()) {
            TColumn colDet = new TColumn();

            // Indices follow the JDBC getColumns layout. Column 8 is skipped, and the scope fields
            // and source_data_type stay unset.
            colDet.table_cat = rset.getString(1);
            colDet.table_schem = rset.getString(2);
            colDet.table_name = rset.getString(3);
            colDet.column_name = rset.getString(4);
            colDet.data_type = rset.getInt(5);
            colDet.type_name = rset.getString(6);
            colDet.column_size = rset.getInt(7);
            colDet.decimal_digits = rset.getInt(9);
            colDet.num_prec_radix = rset.getInt(10);
            colDet.nullable = rset.getInt(11);
            colDet.remarks = rset.getString(12);
            colDet.column_def = rset.getString(13);
            colDet.sql_data_type = rset.getInt(14);
            colDet.sql_datetime_sub = rset.getInt(15);
            colDet.char_octet_length = rset.getInt(16);
            colDet.ordinal_position = rset.getInt(17);
            colDet.is_nullable = rset.getString(18);
            // Keyed by column name, so later enumeration order comes from the Hashtable, not from
            // ordinal_position.
            aTable.put(colDet.column_name, colDet);
        }
        rset.close();
        System.err.println("DONE: " + tableName);
    }

    //********************************************************************************

    public String getExecuteModel() throws ThrowableString {
        boolean validModel = false;
        NameValueTyp tmpMap;
        // An empty model is returned unchanged without contacting the engine.
        String model = configParams.get(keyExecuteModel).value;

        if (!model.equals("")) {
            tmpMap = new NameValueTyp();

            // Asks the engine for its models; sok.read fills the reply into this same map.
            tmpMap.put("sysRequest", "List Models");
            tmpMap.put("sysClientId", assignedName);
            tmpMap.put("sysDebug", "True");
            tmpMap.put("sysReply", "True");
            SocketObj sok = null;

            try {
                sok = new SocketObj(enginePort, engineHostName);
            } catch (IOException ioe) {
                System.err.println("Servlet::getExecuteModel() - No Engine Found " + ioe.getMessage());
            }
            if (sok != null && sok.connected) {
                sok.write(tmpMap);
                sok.read(tmpMap);
                sok.close();
            } else {
                // Without a connection, a failure status is filled in by hand so the check below
                // treats it like an engine error.
                tmpMap.put("sysResultStatus", "-1");
                tmpMap.put("sysResultString", "Socket Connection failed");
            }
            // When the status is -1 the model cannot be checked, and it is accepted.
            if (tmpMap.containsKey("sysResultStatus") && tmpMap.get("sysResultStatus").equals("-1")) {
                System.err.println("Servlet::getExecuteModel() - Cannot verify configured transaction model " + tmpMap.get("sysResultString"));
                validModel = true;
            }
            String modelName = null;

            // Scans sysModelName0, sysModelName1 and so on up to the first missing index; a reply
            // listing A and B accepts B and rejects C.
            for (int i = 0; tmpMap.containsKey("sysModelName" + Integer.toString(i)); i++) {
                modelName = tmpMap.get("sysModelName" + Integer.toString(i));
                if (modelName.equals(model)) {
                    validModel = true;
                    System.err.println("Servlet::getExecuteModel() - Configured model verified OK");
                }
            }
            if (!validModel) {
                throw new ThrowableString("Servlet::getExecuteModel() - Execute model does not exist");
            }
        }
        return model;
    }

    //********************************************************************************

    public void startPoller(int pi, String model, String shadowTableName, String triggerName, String table) throws ThrowableString {
        System.err.println("Servlet::startPoller() - Attempting to start poller");
        System.err.println("Servlet::startPoller() - pi             : " + pi);
        System.err.println("Servlet::startPoller() - model          : " + model);
        System.err.println("Servlet::startPoller() - table          : " + shadowTableName);
        System.err.println("Servlet::startPoller() - triggerName    : " + triggerName);

        // Builds a DBPoller from the shared pollerState, the interval, the model, the engine
        // address, di and the connection settings kept by initDBConnection, then calls start().
        if (!pollerState.test()) {
            System.err.println("Servlet::init() - Starting poller");

            DBPoller dbp = new DBPoller(pollerState, pi, model, assignedName, connectionStr, shadowTableName, triggerName, enginePort, engineHostName, di, table, login, passwd);

            dbp.start();
        } else {
            // A poller is already reported, so nothing is started and the caller gets
            // ThrowableString.
            System.err.println("Servlet::init() - Poller already running");
            throw new ThrowableString("Servlet::init() - Poller already running");
        }
    }

    //********************************************************************************

    public void stopPoller() {
        // Does nothing unless test() reports a poller. Otherwise it resets the shared state and
        // checks once a second until test() is true again, which this loop never sets itself, then
        // resets once more. The calling thread blocks for the whole wait.
        Thread thisThread = Thread.currentThread();

        // check to see if the poller is running already

        if (pollerState.test()) {
            pollerState.reset();
            while (!pollerState.test()) {
                try {
                    // sleep is static, so this pauses the current thread for one second.
                    thisThread.sleep(1000);
                } catch (InterruptedException ie) {
                    System.err.println("TBDB.FilePoller::run() - InterruptedException on call to sleep()");
                }
            }
            pollerState.reset();
        }
    }

    //********************************************************************************

    public int getPollingInterval() throws ThrowableString {
        // An empty value gives MIN_POLLTIME and smaller values are raised: 0 or -5 become 1, and
        // 30 stays 30. Non-numeric text makes parseInt throw NumberFormatException, which is not
        // caught here.
        int pi = MIN_POLLTIME;

        if (!configParams.get(keyPollingInterval).value.equals("")) {

            String intString = configParams.get(keyPollingInterval).value;

            pi = Integer.parseInt(intString);
        }
        if (pi < MIN_POLLTIME) {
            pi = MIN_POLLTIME;
        }
        return pi;
    }

    //********************************************************************************

    public void finish(NameValueTyp params) throws ThrowableString {
        System.err.println("TBDB.Servlet::finish()");

        // Blocks until stopPoller returns.
        stopPoller();

        System.out.println("TBDB Connector Stopped...");
    }

    //********************************************************************************

    public void beginTransaction(NameValueTyp params) throws ThrowableString {
    }

    //********************************************************************************

    public void commitTransaction(NameValueTyp params) throws ThrowableString {
    }

    //********************************************************************************

    public void rollBackTransaction(NameValueTyp params) throws ThrowableString {
    }
}
