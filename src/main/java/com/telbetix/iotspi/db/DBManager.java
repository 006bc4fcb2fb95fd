/*
 * Runs SQL against a JDBC database configured from a string map, either as one-off statements that
 * return their results as string maps or as a background thread that polls one table and forwards
 * each newly added row to listeners. One-off calls open and close their own connection on each
 * call. The poller keeps one connection, learns the highest value of an ordering column, then
 * repeatedly selects rows above that value and advances it row by row. The caller's thread and the
 * poller share only the volatile stop flag and the thread reference, so stopThread has something
 * to wait on only after startNewrecordsThread. Log text goes to registered log receivers, or to
 * standard output when there are none.
 */
package com.telbetix.iotspi.db;

import com.telbetix.iotspi.db.listener.DBManagerEvent;
import com.telbetix.iotspi.db.listener.DBManagerListener;
import com.telbetix.iotspi.db.listener.LogReceiverInterface;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

/**
 * Java Bean che permette l'accesso ad un DBSql
 */
public class DBManager {

    /**
     * Connection settings read once in the constructor; a key missing from the map leaves its
     * field null.
     */
    private final String ConnStr;
    private final String User;
    private final String Pwd;
    /**
     * When null or empty, the poller uses the first column of the table as its ordering column.
     */
    private final String Orderby;
    /**
     * Poll interval in milliseconds, never below 5000, waited in one-second slices.
     */
    private final int tempo;
    /**
     * Table name, concatenated directly into the poller's SQL text.
     */
    private final String NomeTab;
    /**
     * Loaded by name with Class.forName and also matched as an exact string to choose the SQL
     * dialect for limiting rows.
     */
    private final String driver;
    /**
     * Thread created by the most recent startNewrecordsThread call; stopThread waits on this
     * reference.
     */
    private Thread polling;
    /**
     * Volatile so that a value set by stopThread on another thread is seen by the polling loops
     * without further locking.
     */
    private volatile boolean stopPolling;

    /**
     * Row listeners, called in list order by forwardEvent, which the poller calls from its own
     * thread.
     */
    private final ArrayList<DBManagerListener> iListenerList = new ArrayList<>();
    private final ArrayList<LogReceiverInterface> iLoggerList = new ArrayList<>();

    /**
     * metodo costruttore 
     * @param mappa
     */
    public DBManager(HashMap<String, String> mappa) {

        // Keys read are connStr, user, pwd, orderby, time, tabName and driver.
        ConnStr = mappa.get("connStr");
        User = mappa.get("user");
        Pwd = mappa.get("pwd");
        Orderby = mappa.get("orderby");
        // A missing or non-numeric time value makes Integer.parseInt throw NumberFormatException,
        // so construction fails.
        int t = Integer.parseInt(mappa.get("time"));
		this.NomeTab = mappa.get("tabName");
        driver = mappa.get("driver");        

        // Definizione della Tempo
        if (t < 5000) {
            // Clamps the interval: time "2000" gives 5000 ms, time "10000" stays 10000 ms.
            this.tempo = 5000;
        } else {
            this.tempo = t;
        }
    }

    /**
     * Returns the live list rather than a copy, so changes made through it change who receives
     * events.
     */
    public ArrayList<DBManagerListener> getListenerList(
    ) {

        return iListenerList;

    }

    public void addDBManagerListener(
            DBManagerListener aListener
    ) {

        // Duplicates are not filtered: a listener added twice is called twice per row.
        getListenerList().add(aListener);

    }

    public ArrayList<LogReceiverInterface> getLogListenerList(
    ) {

        // Live list of log receivers; while it is empty, log writes to standard output instead.
        return iLoggerList;

    }

    public void addLogListener(
            LogReceiverInterface aListener
    ) {

        getLogListenerList().add(aListener);

    }

    public void forwardEvent(
            DBManagerEvent aEvent
    ) {

        // An unchecked exception from one listener stops delivery to the listeners after it and
        // propagates to the caller.
        ArrayList<DBManagerListener> vList = getListenerList();

        vList.stream()
                .forEach(vListener -> vListener.DataBasedEvent(aEvent));

    }

    public void log(
            String aText
    ) {

        // Each receiver gets the same text; nothing is written to the console while at least one
        // receiver is registered.
        getLogListenerList().stream()
                .forEach(vLogger -> vLogger.logForward(aText));
        if (getLogListenerList().size() == 0) {
            System.out.println(aText);
        }

    }

    //Get Result 
    public HashMap<String, String> getResult(
            String vParam
    ) throws Exception {

        // Runs one statement on a new connection and returns NRCOL, NRROW and DATA, or an ERROR
        // entry when the SQL itself fails; driver and connection failures propagate as exceptions.
        HashMap<String, String> vReturn = new HashMap<>();

        //Per il caricamento dinamico delle classi
        Class.forName(driver);
        // The connection is opened before the try, so a failure here propagates with nothing left
        // to close.
        Connection connection = DriverManager.getConnection(ConnStr, User, Pwd);
        PreparedStatement pstmt = null;

        // The connection is closed whatever fails: an empty or unparsable query, or a commit
        // that the driver refuses in autocommit mode.
        try {
            // Creo in autocommit
            connection.setAutoCommit(true);

            // The statement is prepared before the empty check, so the driver may reject an empty
            // string first; either exception leaves the method after the finally block runs.
            pstmt = connection.prepareStatement(vParam);

            if (vParam.isEmpty()) {
                throw new Exception("Nessuna QUERY specificata!");
            }

            // Only the text before the first space picks the handler: "select * from t" gives
            // "select", while " SELECT ..." gives "" and reaches the invalid-format branch.
            vReturn = getCorrectResult(vParam.split(" ")[0], pstmt);
        } finally {
            try {
                if (pstmt != null) {
                    pstmt.close();
                }
                connection.commit();
            } catch (Exception e) {
                log(e.getMessage());
            }
            try {
                connection.close();
            } catch (Exception e) {
                log(e.getMessage());
            }
        }

        return vReturn;
    }

    private HashMap<String, String> getCorrectResult(
            String requestType,
            PreparedStatement pstmt
    ) throws Exception {

        // Only SQLException is turned into an ERROR entry; the invalid-format Exception is not one
        // and reaches getResult's caller.
        HashMap<String, String> result = new HashMap<>();

        try {
            switch (requestType.toUpperCase()) {
                case "SELECT":
                    result = getSelectResult(pstmt);
                    break;
                case "INSERT":
                case "UPDATE":
                case "DELETE":
                    result = getOtherResult(requestType, pstmt);
                    break;
                default:
                    throw new Exception("Formato query non valido!");
            }
        } catch (SQLException e) {
            /*Presumo che manchi una tabella o il formato QUERY è errato.*/
            result.put("ERROR", e.getMessage());
            // The map returned on error holds just ERROR, with no NRCOL, NRROW or DATA.
            log(e.getMessage());
        }

        return result;
    }

    private HashMap<String, String> getSelectResult(
            PreparedStatement pstmt
    ) throws SQLException {

        // Flattens a whole result set into one string: columns separated by ";" and rows separated
        // by "=".
        HashMap<String, String> result = new HashMap<>();
        ResultSet rs = null;
        String lastRow;

        try {
            rs = pstmt.executeQuery();
            ResultSetMetaData rsmd = rs.getMetaData();
            int columnsNumber = rsmd.getColumnCount();
            // The column count comes from metadata, so it is present even when no row matches.
            result.put("NRCOL", Integer.toString(columnsNumber));
            String strTmp = null;
            lastRow = "0";

            // With no rows, DATA is "0" rather than an empty string.
            if (!rs.next()) {
                log("DBManager - noRecordFound");
                result.put("NRROW", "Record letti: 0");
                result.put("DATA", "0");
            } else {
                do {
                    // getRow gives the current row's position, so after the loop lastRow equals
                    // the number of rows read; three rows give "Record letti: 3".
                    lastRow = Integer.toString(rs.getRow());
                    for (int i = 1; i <= columnsNumber; i++) {
                        // Trace for rows (1,a) and (2,b): the first cell starts the text, giving
                        // "1;a=2;b=" after the loop; a SQL NULL cell becomes the word "null"
                        // through string concatenation.
                        if (strTmp != null) {
                            if (i == columnsNumber) {
                                strTmp = strTmp + rs.getString(i) + '=';
                            } else {
                                strTmp = strTmp + rs.getString(i) + ";";
                            }
                        } else {
                            strTmp = rs.getString(i) + (i == columnsNumber ? "=" : ";");
                        }
                    }
                } while (rs.next());

                // Strips the final row separator, turning "1;a=2;b=" into "1;a=2;b".
                if (strTmp.length() >= 1) {
                    if (strTmp.endsWith("=")) {
                        strTmp = strTmp.substring(0, strTmp.length() - 1);
                    }
                }

                result.put("NRROW", "Record letti: " + lastRow);
                result.put("DATA", strTmp);
                log("DBManager - getResult: " + strTmp);
            }
        } finally {
            // Closing happens in finally, so the result set is released even when reading a cell
            // throws.
            if (rs != null) {
                rs.close();
            }
        }

        return result;
    }

    private HashMap<String, String> getOtherResult(
            String requestType,
            PreparedStatement pstmt
    ) throws SQLException {

        // Runs an INSERT, UPDATE or DELETE and reports the affected-row count both as labelled
        // text and as a bare number.
        HashMap<String, String> result = new HashMap<>();
        String rowText = "";

        // The switch only chooses the label; getCorrectResult passes only these three words, in
        // any letter case.
        switch (requestType.toUpperCase()) {
            case "INSERT":
                rowText = "Record inseriti: ";
                break;
            case "UPDATE":
                rowText = "Record aggiornati: ";
                break;
            case "DELETE":
                rowText = "Record eliminati: ";
                break;
        }

        // executeUpdate returns the affected-row count; 4 rows updated gives NRROW "Record
        // aggiornati: 4" and DATA "4".
        int queryResult = pstmt.executeUpdate();
        result.put("NRROW", rowText + Integer.toString(queryResult));
        result.put("DATA", Integer.toString(queryResult));
        log("DBManager - getOtherResult: " + Integer.toString(queryResult));
        
        return result;
    }

    //Get Result CSV
    public HashMap<String, String> getResultCSV(
            String vParam
    ) throws Exception {

        // Builds a pipe-separated table with a header line of column names and CRLF line ends,
        // using a plain Statement and the query text exactly as given.
        HashMap<String, String> vReturn = new HashMap<>();

        try {
            // A missing driver class is reported as an ERROR entry, while a SQLException from
            // getConnection or createStatement propagates to the caller.
            Class.forName(driver);
            Connection connection = DriverManager.getConnection(ConnStr, User, Pwd);
            Statement stmt = connection.createStatement();
            try {
                //Gestione Insert x Mysql
                if (driver.toLowerCase().contains("mysql") && !vParam.toLowerCase().startsWith("select")) {
                        int result = stmt.executeUpdate(vParam);
                        vReturn.put("NRCOL", "1");
                        vReturn.put("NRROW", "1");
                        vReturn.put("DATA", Integer.toString(result));
                        vReturn.put("ERROR", "OK");
                        log("DBManager - getResult: " + Integer.toString(result));
                    }
                //Fine gestione Insert x Mysql
            } catch (Exception e) {
                /*Presumo che manchi una tabella o il formato QUERY è errato.*/
                vReturn.put("ERROR", e.getMessage());
                log(e.getMessage());
            }
            // Runs for every query, including after the MySQL update branch above, and any key it
            // writes replaces the value already stored under that key.
            try {               
                ResultSet rs = stmt.executeQuery(vParam);
                ResultSetMetaData rsmd = rs.getMetaData();
                int columnsNumber = rsmd.getColumnCount();
                vReturn.put("NRCOL", Integer.toString(columnsNumber));

                String strTmp = null;
                String lastRow = "0";

                // Header trace: columns ID and NAME give "ID|NAME\r\n"; a row (1,x) then appends
                // "1|x\r\n".
                for (int i = 1; i <= columnsNumber; i++) {

                    if (strTmp != null) {
                        if (i == columnsNumber) {
                            strTmp = strTmp + rsmd.getColumnName(i) + '\r' + '\n';
                        } else {
                            strTmp = strTmp + rsmd.getColumnName(i) + "|";
                        }
                    } else {
                        strTmp = rsmd.getColumnName(i) + (i == columnsNumber ? "\r\n" : "|");
                    }
                }
                // Each row is appended after the header in the same format, with the last column
                // ending in CRLF.
                while (rs.next()) {
                    lastRow = Integer.toString(rs.getRow());
                    for (int i = 1; i <= columnsNumber; i++) {
                        if (strTmp != null) {
                            if (i == columnsNumber) {
                                strTmp = strTmp + rs.getString(i) + '\r' + '\n';
                            } else {
                                strTmp = strTmp + rs.getString(i) + "|";
                            }
                        } else {
                            strTmp = rs.getString(i) + "|";
                        }
                    }
                }

                if (strTmp.length() >= 1) {
                    if (strTmp.endsWith("=")) {
                        strTmp = strTmp.substring(0, strTmp.length() - 1);
                    }
                }

                // Unlike getResult, NRROW holds only the bare count, and "0" when no rows came
                // back.
                vReturn.put("NRROW", lastRow);
                vReturn.put("DATA", strTmp);
                vReturn.put("ERROR", "OK");
                log("DBManager - getResult: " + strTmp);
            } catch (Exception e) {
                /*Presumo che manchi una tabella o il formato QUERY è errato.*/
                vReturn.put("ERROR", e.getMessage());
                log(e.getMessage());
            } finally {
                // Failures while closing are only logged, so the map built above is still
                // returned.
                try {
                    stmt.close();
                    connection.close();
                } catch (Exception e) {
                    log(e.getMessage());
                }
            }
        } catch (ClassNotFoundException e) {
            vReturn.put("ERROR", e.getMessage());
            log(e.getMessage());
        }

        return vReturn;
    }

    /**
     * Returns the configured ordering column or, without one, the name of the table's first
     * column, read from query metadata; returns null when that lookup fails, which makes the
     * poller stop.
     */
    private String calculateOrderColumn(Connection connection) throws SQLException {

        String OrderCol = null;
        if (null != Orderby && !Orderby.isEmpty()) {
            // Caso standard
            OrderCol = Orderby;
        } else {
            // Senza orderby si usa la prima colonna della tabella
            try {
                Statement stmt = connection.createStatement();
                ResultSet rst = null;
                if (null == driver) {
                    System.out.println("Error driver");
                } else {
                    // Exact driver class names select the row-limiting syntax; any other driver
                    // runs an unlimited select, of which only the metadata is used.
                    switch (driver) {
                        case "org.firebirdsql.jdbc.FBDriver":
                            rst = stmt.executeQuery("SELECT FIRST 1 * FROM " + NomeTab);
                            break;
                        case "net.ucanaccess.jdbc.UcanaccessDriver":
                            rst = stmt.executeQuery("SELECT TOP 1 * FROM " + NomeTab);
                            break;
                        case "com.microsoft.sqlserver.jdbc.SQLServerDriver":
                            rst = stmt.executeQuery("SELECT TOP 1 * FROM " + NomeTab);
                            break;
                        case "org.postgresql.Driver":
                            rst = stmt.executeQuery("SELECT * FROM " + NomeTab + " LIMIT 1");
                            break;
                        case "com.ibm.db2.jcc.DB2Driver":
                            rst = stmt.executeQuery("SELECT * FROM " + NomeTab + " FETCH FIRST 1 ROWS ONLY");
                            break;    
                        default:
                            rst = stmt.executeQuery("SELECT * FROM " + NomeTab);
                            break;
                    }
                }
                // Only metadata is read, so no row needs fetching; closing the statement also
                // closes its result set.
                if (null != rst) {
                    ResultSetMetaData rsmd = rst.getMetaData();
                    OrderCol = rsmd.getColumnName(1);
                    stmt.close();
                } else {
                    stmt.close();
                }
            } catch (Exception e) {
                // The failure is only logged; OrderCol stays null and is returned as such.
                log("calculateOrderColumn: " + e.getMessage());
            }
        }

        return OrderCol;
    }

    /**
     * Returns the row holding the highest ordering value, or null after logging a failure.
     */
    private ResultSet getIndexResultSet(Statement stmt, String OrderCol) {

        try {
            ResultSet rst = null;
            switch (driver) {
                case "org.firebirdsql.jdbc.FBDriver":
                    rst = stmt.executeQuery("SELECT FIRST 1 * FROM " + NomeTab + " ORDER BY " + OrderCol + " DESC");
                    break;
                case "net.ucanaccess.jdbc.UcanaccessDriver":
                    rst = stmt.executeQuery("SELECT TOP 1 * FROM " + NomeTab + " ORDER BY " + OrderCol + " DESC");
                    break;
                case "com.microsoft.sqlserver.jdbc.SQLServerDriver":
                    rst = stmt.executeQuery("SELECT TOP 1 * FROM " + NomeTab + " ORDER BY " + OrderCol + " DESC");
                    break;
                case "org.postgresql.Driver":
                    rst = stmt.executeQuery("SELECT * FROM " + NomeTab + " ORDER BY " + OrderCol + " DESC LIMIT 1");
                    break;    
                case "com.ibm.db2.jcc.DB2Driver":
                    rst = stmt.executeQuery("SELECT * FROM " + NomeTab + " ORDER BY " + OrderCol + " DESC FETCH FIRST 1 ROWS ONLY");
                    break;
                default:
                    // This fallback sorts in ascending order without a limit, so the caller moves
                    // to the last row to reach the greatest value.
                    rst = stmt.executeQuery("SELECT * FROM " + NomeTab + " ORDER BY " + OrderCol);
                    break;
            }
            return rst;
        } catch (Exception e) {
            log("getIndex: " + e.getMessage());
            return null;
        }

    }

    /**
     * Turns the ordering column of the current row into text that the poller later binds back as
     * the lower bound of its query.
     */
    private String getIndex(ResultSet rsc, Integer ctype, String orderCol) {

        String index;
        try {
            switch (ctype) {
                case Types.INTEGER:
                    // getInt yields 0 for a SQL NULL, so such a row gives the index "0".
                    index = String.valueOf(rsc.getInt(orderCol));
                    break;
                case Types.TIMESTAMP: {
                    if (driver.equals("org.firebirdsql.jdbc.FBDriver")) {
                        // The pattern yyyy-MM-dd HH:mm:ss.SSS matches what Timestamp.valueOf and
                        // SQL Server's CONVERT style 21 both read back.
                        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
                        index = dateFormat.format(rsc.getDate(orderCol));
                    } else {
                        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
                        index = dateFormat.format(rsc.getTimestamp(orderCol));
                    }
                    break;
                }
                default:
                    index = rsc.getString(orderCol);
                    break;
            }
        } catch (Exception e) {
            log("getIndex: " + e.getMessage());
            // A null result makes the poller look up its starting index again on the next cycle.
            index = null;
        }

        return index;
    }

    /**
     * Each call creates and starts a new thread and overwrites the polling reference, so
     * stopThread waits only on the newest one.
     */
    public boolean startNewrecordsThread() {

        boolean vReturn;

        log("Driver:  " + driver);
        log("ConnStr: " + ConnStr);
        log("NomeTab: " + NomeTab);

        // Clearing the flag lets a thread started after an earlier stopThread run.
        stopPolling = false;

        // Scarico di eventuali cambiamenti
        polling = new Thread() {

            @Override
            public void run() {

                // These locals live for the whole thread, so the last index and column type
                // survive reconnections and rows already delivered are not sent again.
                String index = null;
                Integer ctype = null;
                boolean driverErr = false;
                String query = "";

                // If the driver cannot be loaded, the thread ends at once, even though
                // startNewrecordsThread has already reported success.
                try {
                    Class.forName(driver);
                } catch (Exception ed) {
                    log("[" + driver + "] " + ed.getMessage());
                    driverErr = true;
                }

                if (!driverErr) {
                    // reconnectTries counts consecutive failed cycles and goes back to 0 after
                    // each successful connection and column lookup.
                    int reconnectTime = 5000;
                    int reconnectTries = 0;
                    while (!stopPolling) {
                        Connection connection = null;
                        try {

                            // The first failure after a success restores the 5000 ms delay; the
                            // tenth consecutive failure raises it to 60000 ms, which stays for the
                            // failures after it.
                            if (reconnectTries == 1) {
                                reconnectTime = 5000;
                                log("Reconnection delay to " + reconnectTime);
                            }
                            if (reconnectTries == 10) {
                                reconnectTime = 60000;
                                log("Reconnection delay to " + reconnectTime);
                            }

                            // Waits in one-second slices so that stopThread is noticed within
                            // about a second; an interrupt is logged and ends the wait early.
                            if (reconnectTries > 0) {
                                try {
                                    int t = 0;
                                    while (!stopPolling && t < reconnectTime) {
                                        t += 1000;
                                        Thread.sleep(1000);
                                    }
                                } catch (InterruptedException e) {
                                    log("InterruptedException: " + Arrays.toString(e.getStackTrace()));
                                }
                                log("Thread - Reconnecting - " + reconnectTries);
                            }

                            String orderCol = "";
                            // Skips connecting when a stop arrived during the wait; the inner loop
                            // is then skipped too and the null connection is left alone.
                            if (!stopPolling) {
                                connection = DriverManager.getConnection(ConnStr, User, Pwd);
                                if (!connection.isClosed()) {
                                    log("Connection OK!");
                                }
                                // A missing ordering column ends the thread for good, with no
                                // further attempt.
                                orderCol = calculateOrderColumn(connection);
                                if (null == orderCol) {
                                    log("OrderCol not found --> exit");
                                    connection.close();
                                    return;
                                }
                                reconnectTries = 0;
                            }

                            while (!stopPolling) {

                                // Scroll-insensitive so that rsc.last() can move to the final row
                                // when the fallback dialect returns rows in ascending order.
                                Statement stmt = connection.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
                                try {
                                    // Until a starting index is known, each cycle only reads the
                                    // current maximum, so rows already in the table when polling
                                    // begins are never forwarded.
                                    if (null == index) {
                                        // lettura dell'ultimo record per ricavare l'indice di partenza
                                        ResultSet rsc = getIndexResultSet(stmt, orderCol);
                                        if (null != rsc) {
                                            if (rsc.last()) {
                                                log(" COLUMNS (Name - Type): ");
                                                ResultSetMetaData rsmd = rsc.getMetaData();
                                                int iCol = rsmd.getColumnCount();
                                                for (int i = 1; i <= iCol; i++) {
                                                    log("   " + rsmd.getColumnName(i) + " - " + rsmd.getColumnType(i));
                                                }
                                                // The JDBC type of the ordering column decides both
                                                // the query shape and how the index is bound.
                                                ctype = rsmd.getColumnType(rsc.findColumn(orderCol));
                                                index = getIndex(rsc, ctype, orderCol);
                                                log("   --> ORDERCOL: [" + orderCol + "]  -  INDEX: [" + index + "]");
                                            }
                                        } else {
                                            log("There are no result set.");
                                        }
                                    } else {
                                        // select statement
                                        boolean sqlServerDate = false;
                                        // Every query selects rows strictly above the index in
                                        // ascending order, so the index ends at the greatest value
                                        // delivered.
                                        if (Types.INTEGER == ctype) {
                                            query = "select * from " + NomeTab + " WHERE " + orderCol + " > ? ORDER BY " + orderCol;
                                        } else if (Types.TIMESTAMP == ctype) {

                                            switch (driver) {
                                                case "com.microsoft.sqlserver.jdbc.SQLServerDriver":
                                                    // On SQL Server the timestamp is sent as text and
                                                    // parsed by CONVERT with style 21, which reads the
                                                    // format getIndex produces.
                                                    query = "select * from " + NomeTab + " WHERE " + orderCol + " > CONVERT(datetime, ?, 21) ORDER BY " + orderCol;
                                                    sqlServerDate = true;
                                                    break;
                                                default:
                                                    query = "select * from " + NomeTab + " WHERE " + orderCol + " > ? ORDER BY " + orderCol;
                                                    break;
                                            }
                                        } else {
                                            query = "select * from " + NomeTab + " WHERE " + orderCol + " > ? ORDER BY " + orderCol;
                                        }

                                        log("   --> QueryStart[" + index + "]: " + query);
                                        PreparedStatement pstmt = connection.prepareStatement(query);
                                        try {
                                            if (Types.INTEGER == ctype) {
                                                // Binding trace: INTEGER index "42" binds 42; a
                                                // timestamp on other drivers goes through
                                                // Timestamp.valueOf; any other type is compared as a
                                                // string.
                                                pstmt.setInt(1, Integer.parseInt(index));
                                            } else if (Types.TIMESTAMP == ctype && !sqlServerDate) {
                                                pstmt.setTimestamp(1, Timestamp.valueOf(index));
                                            } else {
                                                pstmt.setString(1, index);
                                            }
                                            ResultSet rs = pstmt.executeQuery();
                                            log("   <-- QueryStop ");
                                            ResultSetMetaData rsmd = rs.getMetaData();
                                            int columnsNumber = rsmd.getColumnCount();

                                            String strTmp = null;

                                            while (rs.next()) {
                                                // The index moves forward before each event, so the
                                                // next query starts after the last row handed out.
                                                index = getIndex(rs, ctype, orderCol);
                                                for (int i = 1; i <= columnsNumber; i++) {
                                                    // Row text is the columns joined by ";" with no
                                                    // terminator: row (7, ok) gives "7;ok".
                                                    if (strTmp != null) {
                                                        if (i == columnsNumber) {
                                                            strTmp = strTmp + rs.getString(i);
                                                        } else {
                                                            strTmp = strTmp + rs.getString(i) + ";";
                                                        }
                                                    } else {
                                                        strTmp = rs.getString(i) + (i == columnsNumber ? "" : ";");
                                                    }
                                                }
                                                log("event: " + strTmp);
                                                forwardEvent(new DBManagerEvent(strTmp));
                                                // Reset so that each event carries exactly one row.
                                                strTmp = null;
                                            }
                                        } finally {
                                            pstmt.close();
                                        }

                                    }
                                } finally {
                                    // The statement is closed every cycle, including when the
                                    // index lookup found no row.
                                    stmt.close();
                                }

                                // Tempo
                                int t = 0;
                                try {
                                    // Sleeps for the configured interval in one-second slices,
                                    // ending early once a stop is requested.
                                    while (!stopPolling && t < tempo) {
                                        t += 1000;
                                        Thread.sleep(1000);
                                    }
                                } catch (InterruptedException e) {
                                    log("InterruptedException: " + Arrays.toString(e.getStackTrace()));
                                }

                            } // while stopPolling

                            // Reached only after a stop, which closes the connection before the
                            // outer loop ends.
                            if (null != connection) {
                                connection.close();
                            }

                        } catch (SQLException ex) {
                            // Any SQLException while connecting, looking up the column or querying
                            // is logged with the last query text, then the next pass retries with
                            // the delay above.
                            log("SQLException: " + ex.getMessage() + " " + query);
                            // the failed connection is closed before a new one is opened
                            try {
                                if (null != connection) {
                                    connection.close();
                                }
                            } catch (SQLException ec) {
                                log("SQLException: " + ec.getMessage());
                            }
                        }
                        // Also incremented after a normal stop, which does no harm because the
                        // outer loop then ends.
                        reconnectTries++;
                    }
                }
            }

        };

        // Starto il thread
        try {
            log("Start thread");
            // A failure to start is caught and reported as false; a successful start only means
            // the thread is running, not that it connected.
            polling.start();
            log("Thread started");
            vReturn = true;
        } catch (Exception ex) {
            log("Thread exception: " + Arrays.toString(ex.getStackTrace()));
            vReturn = false;
        }

        return vReturn;

    }

    /**
     * Sets the stop flag, then checks once a second for up to 30 seconds; returns false if the
     * thread is still alive after that, for example while a database call is still running.
     */
    public boolean stopThread() {

        log("DBManager: stopThread begin - " + (null != polling));
        boolean ret = true;
        stopPolling = true;
        if (null != polling) {
            int i = 0;
            try {

                while (polling.isAlive() && i < 30) {
                    i++;
                    Thread.sleep(1000);
                }

                if (polling.isAlive()) {
                    log("DBManager: stopThread - Thread non chiuso correttamente");
                    ret = false;
                }
            } catch (Exception e) {
                log("DBManager: stopThread exception - " + e.getMessage());
                System.err.println(e);
                ret = false;
            }
            log("DBManager: stopThread - result: " + ret);
        }
        return ret;
    }

    /**
     * Starts a poller on a sample Firebird configuration with a 10-second interval; the polling
     * thread is not a daemon, so the program keeps running after main returns.
     */
    public static void main(String[] args) throws SQLException, Exception {

        HashMap<String, String> mappa = new HashMap<>();

        mappa.put("connStr", "jdbc:firebirdsql:dbhost.example/3050:c:/DB/DB_EXAMPLE.GDB");
        mappa.put("user", "SYSDBA");
        mappa.put("pwd", "<PASSWORD>");
        mappa.put("orderby", "DATA_ORA");
        mappa.put("time", "10000");
        
        mappa.put("tabName", "REG_LAVORAZIONE");
        mappa.put("driver", "org.firebirdsql.jdbc.FBDriver");

        DBManager vDBManager = new DBManager(mappa);

        if (vDBManager.startNewrecordsThread()) {
            vDBManager.log("Thread avviato correttamente.");
        }
    }
}
