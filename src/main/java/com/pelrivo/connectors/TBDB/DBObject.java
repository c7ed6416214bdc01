/*
 * Serves Get and Set requests from the data bus against an Oracle table. run() dispatches on the
 * sysMethod entry of the NameValueTyp. Set writes one row, either through a configured SQL
 * template with host-prefixed keys substituted or through an insert built from the table's column
 * description. Get runs a query and copies every cell back into the same map under prefixed,
 * row-numbered keys. Failures are reported in the map as sysResultStatus -1 with a message in
 * sysResultString, not through the return value, and statements run on the Servlet's shared stmt.
 */
package com.pelrivo.connectors.TBDB;

import com.pelrivo.lib.NameValueTyp;
import com.pelrivo.lib.ServletObj;
import com.pelrivo.lib.ThrowableString;

import java.io.Serializable;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Enumeration;

public class DBObject extends ServletObj implements Serializable {

    Servlet svr = null;
    String table = null;
    String hostName = null;
    String setSqlStatement = null; 


    /**
     * If any getter throws, the error is only logged and the fields not yet read stay null.
     */
    DBObject(Servlet svr)
    {
        this.svr = svr;
        try {
            this.hostName = svr.getHostName();
            this.table = svr.getTable();
            this.setSqlStatement = svr.getSetSql();
        }
        catch (ThrowableString ex) {
          System.err.println("TBDB.DBObject() - " + ex.getMessage());
        }
    }

    /**
     * Returns -1 when sysMethod is missing, the Get or Set result for those exact names (matched
     * case-sensitively), and 0 for any other method.
     */
    public int run(NameValueTyp params)
    {
        String method = null;
        if ((method = params.get("sysMethod")) == null)
         return(-1);
        
        if (method.equals("Get"))
          return(this.Get(params));

        if (method.equals("Set"))
          return(this.Set(params));

        return(0);
    }

    /**
     * A non-empty set SQL takes precedence over the table insert; a ThrowableString from either
     * path is turned into status entries in params, and the return is 0 in every case.
     */
    public int Set(NameValueTyp params)
    {
        try {
            if (!this.setSqlStatement.equals(""))
                this.setUsingSqlStatement(params);
            else
                this.setUsingTable(params);
        }
        catch (ThrowableString ex) {
            params.put("sysResultStatus","-1");
            params.put("sysResultString", ex.getMessage());
        }
        return(0);
    }

    /**
     * Each key in the template starts with the upper-cased host name and a colon and runs up to
     * the next single quote; text between keys is copied as is. For host srv and template insert
     * into t values ('SRV:T.C'), the loop copies insert into t values (', reads key srv:T.C,
     * appends that param with quotes doubled, and the tail ') is added after the loop.
     */
    public  void setUsingSqlStatement(NameValueTyp params) throws ThrowableString
    {
        
        String statement = "";
        // the statement is upper-cased, the host name lower-cased as in the keys of the request
        String hostKey = hostName.toUpperCase() + ":";
        if (setSqlStatement.indexOf(hostKey) != -1) {
            String tmpStr = setSqlStatement;
            String key = null;
            int p1 = 0; int p2 = 0;
            System.err.println("SQL key substitution");
            while (true) {
                if ((p2 = setSqlStatement.indexOf(hostKey,p1)) == -1)
                    break;
                statement += setSqlStatement.substring(p1,p2);
                // p1 now points at the closing quote, so the next copy and the final tail both
                // start with that quote.
                p1 = setSqlStatement.indexOf("'", p2);
                // Only the host name part of the key is rebuilt in its original case; the colon
                // and the rest are taken from the template as written.
                key = hostName + setSqlStatement.substring(p2 + hostName.length(),p1);
                System.err.println("Got key: " + key + " for substitution");
                if (!params.containsKey(key)) {
                    System.err.println("Couldn't find key: " + key + " in params for substitution setting to blank string");
                    statement += "";
                    // p1 has already moved past the key, so nothing replaces the key in the
                    // statement.
                    continue;
                }
                statement += escapeLiteral(params.get(key));
            }
            // keep the text after the last substituted key
            statement += setSqlStatement.substring(p1);
        }
        else 
          statement = setSqlStatement;

        System.err.println("USING statement: " + statement);

        try {
            this.svr.stmt.executeQuery(statement); 
        }
        catch (SQLException ex){
            // The error quotes the template, not the substituted statement that was run.
            throw(new ThrowableString("TBDB.Servlet::setUsingSqlStatement) - SQLException: " + ex.getMessage() + " SQL Statement was: " + setSqlStatement)); 
        }
    }

    /**
     * Builds insert into table(c1,c2,...) values ('v1','v2',...), looking each value up under
     * host:table.column, and a missing key gives ''. For columns A and B with only host:T.A = x
     * present, the result is insert into T(A,B) values ('x',''). The column list and value list
     * come from two separate passes over tab.keys(), so they match only while both passes yield
     * the same order.
     */
    public  void setUsingTable(NameValueTyp params) throws ThrowableString
    {
        TTableDescriptions td = this.svr.di.td;
        String tableName = null;
        String columnName = null;
        TTable tab = null;
        String currentKey = null;
        String tmpStatement = "insert into " + this.table + "(";
        String statement = null;

        tab = td.get(this.table);
        for (Enumeration ce = tab.keys(); ce.hasMoreElements();) {
            columnName = (String)ce.nextElement();
            tmpStatement += columnName;
            if (ce.hasMoreElements())
                tmpStatement += ",";
        }
        tmpStatement += ") values (";

        for (Enumeration ce = tab.keys(); ce.hasMoreElements();) {
            columnName = (String)ce.nextElement();
            currentKey = this.hostName + ":" + this.table + "." + columnName;
            System.err.println("Searching for key: " + currentKey);
            if (params.containsKey(currentKey)) {
                System.err.println("Found key: " + currentKey);
                tmpStatement+= 
                  "'" + escapeLiteral(params.get(currentKey)) + "',";
            }
            else
              tmpStatement += "'',";
        }
        // Drops the trailing comma left by the last value and closes the list.
        statement = tmpStatement.substring(0,tmpStatement.lastIndexOf(",")) + ")";
        System.err.println("About to execute statement: " + statement);
        try {
            this.svr.stmt.executeQuery(statement);
        }
        catch (SQLException ex){
            throw(new ThrowableString("TBDB.Servlet::setUsingTable) - SQLException: " + ex.getMessage() + " SQL Statement was: " + setSqlStatement));
        }
        return;
    }

    /**
     * Doubles each single quote so the value stays inside its quoted literal, for example O'Neil
     * becomes O''Neil; null is returned unchanged.
     */
    private static String escapeLiteral(String value)
    {
        if (value == null)
            return null;
        return value.replace("'", "''");
    }

    /**
     * The query comes from the configured SQL, then a SQL_STATEMENT entry, then the configured
     * table, then the sysObject entry, and the first non-empty one wins; with none, only an error
     * status is set. Each cell is stored as prefix + column name + _ + row index, so host h,
     * assigned name db, sysObject EMP and column NAME in the first row give h:db.EMP.NAME_0.
     */
    public int Get(NameValueTyp params)
    {
        String sqlStatement = "";
        ResultSet rs = null;
        ResultSetMetaData rsmd = null;
        String sqlId = "";
        String val = "";
        int numbOfCols = 0;

        if (!this.svr.configParams.get(Servlet.keySql).value.equals("")) 
          sqlStatement = this.svr.configParams.get(Servlet.keySql).value;
        else if (params.containsKey("SQL_STATEMENT")) {
          sqlStatement = params.get("SQL_STATEMENT");
          // The entry is consumed here, so it is absent from params after the call.
          params.remove("SQL_STATEMENT");
        }
        else if (!this.svr.configParams.get(Servlet.keyTable).value.equals(""))
          sqlStatement = "select * from " + this.svr.configParams.get(Servlet.keyTable).value;
        else if (params.containsKey("sysObject") && !params.get("sysObject").equals("")) 
          sqlStatement = "select * from " + params.get("sysObject");
        else {
          params.put("sysResultStatus","-1");
          params.put("sysResultString","TBDB.DBObject::Get() - Cannot for an sql statement: Found no pre-configured SQL statement in connector property list\n" +
                     "Found no SQL_STATEMENT key on data bus\n" +
                     "Found no sysObject key on data bus\n" + 
                     "Found no Table in pre-confgured connector property list\n");
          return(0);
        }

        
        String colName = null;
        String preFix = this.svr.servletHostName + ":" + this.svr.assignedName + "." + params.get("sysObject") + ".";

        try {
            System.err.println("!!!!!!!!!USING SQL statement: " + sqlStatement);
            rs = this.svr.stmt.executeQuery(sqlStatement);
            rsmd = rs.getMetaData();
            numbOfCols = rsmd.getColumnCount();
            // ROW_COUNT is suffixed with SQL_ID when given, so SQL_ID 2 with three rows sets
            // ROW_COUNT2 to 3.
            if (params.containsKey("SQL_ID"))
              sqlId = params.get("SQL_ID");
            else
              sqlId = "";
            int ndx = 0;
            while(rs.next()) {
                for (int i = 1; i <= numbOfCols; i++) {
                    colName = preFix + rsmd.getColumnName(i);
                    int sqlTyp = rsmd.getColumnType(i);
                    switch (sqlTyp) {
                        case Types.INTEGER:
                          params.put(colName + "_" + Integer.toString(ndx),
                                     Integer.toString(rs.getInt(i)));
                        break;
                        case Types.NUMERIC:
                          params.put(colName + "_" + Integer.toString(ndx), 
                               rs.getBigDecimal(i) == null ? "0" : rs.getBigDecimal(i).toPlainString());
                        break;
                        case Types.VARCHAR:
                          if (rs.getString(i) == null)
                            val = "";
                          else
                            val = rs.getString(i);
                          params.put(colName + "_" + Integer.toString(ndx), val); 
                        break;
                        // An unsupported type sets the error status but the loop goes on, so other
                        // columns and rows are still copied and counted.
                        default:
                          params.put("sysResultString", "svr.servletName.DBObject::Get() - " + " unsupported column type " +
                                     Integer.toString(sqlTyp) + " for column name: " +colName);
                          params.put("sysResultStatus","-1");
                    }
                    System.err.println("Col Name: " + colName + 
                                       " is of SQL type: " + Integer.toString(sqlTyp));
                }
                ndx++;
             }
            params.put("ROW_COUNT" + sqlId, Integer.toString(ndx));
        }
        catch (SQLException ex){
            // On an SQL error ROW_COUNT is not written, and cells already copied stay in params.
            params.put("sysResultStatus","-1");
            params.put("sysResultString","TBDB.DBObject::Get() - SQLException: " + ex.getMessage() + " SQL Statement was: " + sqlStatement);
        }
        return(0);
    }

}
