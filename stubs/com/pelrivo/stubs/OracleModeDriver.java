/*
 * STAND-IN for the part of TBDB's Oracle server that MariaDB cannot do. MariaDB in its Oracle mode,
 * started by stubs/mariadb.sh, stands in for the Oracle server. This JDBC driver takes the URLs
 * jdbc:oramode://HOST:PORT/DATABASE[?OPTIONS] and hands every call to MariaDB Connector/J with
 * sql_mode=ORACLE, but one: MariaDB 10.11 makes no trigger on two events, so
 * "create or replace trigger X before insert or update on ..." becomes one trigger per event,
 * X_INS and X_UPD, and "drop trigger X" drops both.
 */
package com.pelrivo.stubs;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.Properties;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class OracleModeDriver implements Driver {

    static final String PREFIX = "jdbc:oramode:";
    static final Pattern TWO_EVENTS = Pattern.compile(
            "(?is)\\s*create\\s+or\\s+replace\\s+trigger\\s+(\\w+)\\s+before\\s+insert\\s+or\\s+update\\s+(on\\s.*)");
    static final Pattern DROP = Pattern.compile("(?is)\\s*drop\\s+trigger\\s+(\\w+)\\s*");

    static {
        try {
            DriverManager.registerDriver(new OracleModeDriver());
        } catch (SQLException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    public Connection connect(String url, Properties info) throws SQLException {
        if (!acceptsURL(url)) {
            return null;
        }
        String mariadb = "jdbc:mariadb:" + url.substring(PREFIX.length());
        mariadb += (mariadb.contains("?") ? "&" : "?") + "sessionVariables=sql_mode=ORACLE";
        return (Connection) proxy(Connection.class, DriverManager.getConnection(mariadb, info));
    }

    /** Hands every call to the target; statements made by a connection are wrapped too. */
    static Object proxy(Class<?> type, Object target) {
        return Proxy.newProxyInstance(OracleModeDriver.class.getClassLoader(), new Class<?>[] {type}, (p, m, args) -> {
            try {
                if (m.getName().equals("createStatement")) {
                    return proxy(Statement.class, m.invoke(target, args));
                }
                if (type == Statement.class && m.getName().startsWith("execute") && args != null
                        && args.length == 1 && args[0] instanceof String) {
                    return execute(target, m, (String) args[0]);
                }
                return m.invoke(target, args);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
        });
    }

    static Object execute(Object statement, Method m, String sql) throws ReflectiveOperationException {
        Matcher twoEvents = TWO_EVENTS.matcher(sql);
        if (twoEvents.matches()) {
            m.invoke(statement, "create or replace trigger " + twoEvents.group(1) + "_INS before insert " + twoEvents.group(2));
            return m.invoke(statement, "create or replace trigger " + twoEvents.group(1) + "_UPD before update " + twoEvents.group(2));
        }
        Matcher drop = DROP.matcher(sql);
        if (drop.matches()) {
            m.invoke(statement, "drop trigger " + drop.group(1) + "_INS");
            return m.invoke(statement, "drop trigger " + drop.group(1) + "_UPD");
        }
        return m.invoke(statement, sql);
    }

    public boolean acceptsURL(String url) {
        return url != null && url.startsWith(PREFIX);
    }

    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
        return new DriverPropertyInfo[0];
    }

    public int getMajorVersion() {
        return 1;
    }

    public int getMinorVersion() {
        return 0;
    }

    public boolean jdbcCompliant() {
        return false;
    }

    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException();
    }
}
