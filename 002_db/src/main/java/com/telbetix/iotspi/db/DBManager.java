/*
 * Reads rows from a database table over JDBC and passes them on as text built by joining column
 * values with semicolons. Connection settings and polling options come from a map given to the
 * constructor. getResult runs one query on a fresh connection and returns all rows packed into one
 * string, along with row and column counts and a status. startNewrecordsThread starts a thread
 * that keeps one connection open, remembers the last value of an ordering column, and after each
 * wait forwards every row with a greater value as a DBManagerEvent. Both listener lists are read
 * by that thread while it runs.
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
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

public class DBManager {
    private final String ConnStr;
    private final String User;
    private final String Pwd;
    private final String Format;
    private final String Orderby;
    /**
     * Wait between polling passes in milliseconds, as passed to Thread.sleep; the constructor
     * keeps it at 5000 or more.
     */
    private final int tempo;
    private final String NomeTab;
    private final String driver;
    /**
     * Each entry is called by forwardEvent once per forwarded row, in the order the entries were
     * added.
     */
    private final ArrayList<DBManagerListener> iListenerList = new ArrayList();
    private final ArrayList<LogReceiverInterface> iLoggerList = new ArrayList();
    
    /**
     * Returns the field itself, so anything added through it is seen by forwardEvent and by a
     * running polling thread.
     */
    public ArrayList<DBManagerListener> getListenerList() {
        return this.iListenerList;
    }

    public void addDBManagerListener(DBManagerListener aListener){
        this.getListenerList().add(aListener);
    
    }

    /**
     * Returns the field itself; log iterates over this same list.
     */
    public ArrayList<LogReceiverInterface> getLogListenerList() {
        return this.iLoggerList;
    }

    public void addLogListener(LogReceiverInterface aListener){
        this.getLogListenerList().add(aListener);
    
    }

    /**
     * Costruttore con parametri di connessione.
     * Se il tempo è stato impostato minore di 5 secondi, calcola automaticamente
     * il tempo in 5s.
     * @param mappa parametri di connessione e di lettura
     */
    public DBManager(HashMap<String,String> mappa) {
        this.ConnStr = mappa.get("connStr");
        this.User = mappa.get("user");
        this.Pwd = mappa.get("pwd");
        this.Orderby = mappa.get("orderby");
        this.Format = mappa.get("format");
        // Integer.parseInt throws NumberFormatException when "time" is absent or not numeric, so
        // the constructor fails without creating an instance; the other keys are stored even when
        // null.
        int time = Integer.parseInt(mappa.get("time"));
        this.NomeTab = mappa.get("tabName");
        this.driver = mappa.get("driver");
        
        // The value is treated as milliseconds: a time of "1200" becomes 5000, while "8000" stays
        // 8000.
        if(time<5000){
            this.tempo=5000;
        }else{
            this.tempo=time;
        }
    }
    
    /**
     * Runs each listener on the calling thread, which is the polling thread when rows come from
     * startNewrecordsThread.
     */
    public void forwardEvent(DBManagerEvent aEvent) {
            ArrayList<DBManagerListener> vList = this.getListenerList();
            vList.stream().forEach(vListener -> {
                vListener.DataBasedEvent(aEvent);
            });
    }
    
    /**
     * Sends the same text to every log receiver, in the order they were added.
     */
    public void log(String aText){
        this.getLogListenerList().stream().forEach((vLogger) -> {
            vLogger.logForward(aText);
        });
    
    }
    
    /**
     * Builds the result map as NRCOL, NRROW, DATA and ERROR. Within a row, values are joined by
     * ";", and rows are separated by "=". For example, rows (A1,B1) and (A2,B2) give
     * "A1;B1=A2;B2". When the query returns no rows, NRROW is never set and DATA is null.
     */
    public HashMap<String,String> getResult(String vParam) throws Exception {
        HashMap<String,String> vReturn = new HashMap<>();
        try {
            // Loads the driver class named in the settings; a missing class is the only failure
            // turned into an ERROR entry.
            Class.forName(this.driver);
            Connection connection = DriverManager.getConnection(this.ConnStr,this.User,this.Pwd);
            Statement stmt = connection.createStatement();
            try {
                ResultSet rs = stmt.executeQuery(vParam);
                ResultSetMetaData rsmd = rs.getMetaData();
                int columnsNumber = rsmd.getColumnCount();
                vReturn.put("NRCOL", Integer.toString(columnsNumber));
                
                String strTmp = null;
                while (rs.next()){
                    // Only the final row sets NRROW, so its row number equals the row count.
                    if(rs.isLast()){
                        vReturn.put("NRROW", Integer.toString(rs.getRow()));
                    }
                    for (int i = 1; i <= columnsNumber; i++) {
                        if(strTmp!=null){
                            if(i==columnsNumber){
                                if(rs.isLast()){
                                    strTmp = strTmp+rs.getString(i);
                                }else{
                                    strTmp = strTmp+rs.getString(i)+'=';
                                }
                            }else{
                            strTmp = strTmp+rs.getString(i)+";";
                            }
                        }else{
                            // The very first value always takes a ";", even when it is the last
                            // column, so a single column of A1 and A2 gives "A1;A2".
                            strTmp = rs.getString(i)+";";
                        }
                    }
                }
                vReturn.put("DATA", strTmp);
                vReturn.put("ERROR", "OK");
            }finally{
                stmt.close();
                connection.close();
            }
        } catch (ClassNotFoundException e) {
            vReturn.put("ERROR", e.getMessage());
            this.log(e.getMessage());
        }
        return vReturn;
    }

    /**
     * Uses the configured orderby value when it is non-empty. Otherwise it takes the name of the
     * table's first column from a one-row query. If that query fails, the statement is closed and
     * the exception is rethrown.
     */
    private String calculateOrderColumn(Connection connection) throws SQLException {
        String OrderCol = null;
        if(null!=this.Orderby && !this.Orderby.isEmpty() ){
            OrderCol=Orderby;
        }else{
            Statement stmt = connection.createStatement();
            ResultSet rst;
            try {
                rst = stmt.executeQuery("SELECT TOP 1 * FROM "+this.NomeTab);
            } catch (SQLException e) {
                stmt.close();
                throw e;
            }
            if(null!=rst){
                ResultSetMetaData rsmd = rst.getMetaData();
                OrderCol=rsmd.getColumnName(1);
                stmt.close();
            }else{
                stmt.close();
             }
         }
        return OrderCol;
    }
    
    /**
     * Each call starts a separate thread with its own connection. The method returns true as soon
     * as the thread starts, before any connection attempt, so later errors only reach the log
     * receivers.
     */
    public boolean startNewrecordsThread(){
        // Polls the table and forwards the rows beyond the last seen value of the order column
        Thread lettura = new Thread(){
            @Override
            public void run(){
                // Holds the last seen value of the order column as text; it stays null until a
                // pass finds at least one row.
                String index = null;
                Connection connection = null;
                try {
                    Class.forName(driver);
                    connection = DriverManager.getConnection(ConnStr,User,Pwd);

                    String OrderCol = calculateOrderColumn(connection);
                    // Without an order column the thread skips polling and goes straight to
                    // closing the connection.
                    if(null!=OrderCol){
                        do{
                            // A scrollable result set is needed so that last() can jump to the
                            // final row of the ordered query.
                            Statement stmt = connection.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE,ResultSet.CONCUR_READ_ONLY);
                            try {
                                Integer ctype = null;
                                ResultSet rsc = stmt.executeQuery("SELECT * FROM "+NomeTab+ " ORDER BY "+OrderCol);
                                // The first pass only records the baseline, so rows already
                                // present when the thread starts are never forwarded. If the table
                                // is empty, index stays null and the next pass takes the else
                                // branch.
                                if(null == index){
                                    if(null!=rsc){
                                        if(rsc.last()){
                                            ResultSetMetaData rsmd = rsc.getMetaData();
                                            ctype = rsmd.getColumnType(rsc.findColumn(OrderCol));
                                            // INTEGER columns are read through getInt so that
                                            // index holds plain digits, which the integer query
                                            // inlines into the SQL text.
                                            if(ctype == Types.INTEGER){
                                                index = String.valueOf(rsc.getInt(OrderCol));
                                            }else{
                                                index = rsc.getString(OrderCol);
                                            }
                                        }
                                    }
                                }else{                                    
                                    String index2 = null;
                                    if(null!=rsc){
                                        if(rsc.last()) {
                                            ResultSetMetaData rsmd = rsc.getMetaData();
                                            ctype = rsmd.getColumnType(rsc.findColumn(OrderCol));
                                            if(ctype == Types.INTEGER){
                                                index2 = String.valueOf(rsc.getInt(OrderCol));
                                            }else{
                                                index2 = rsc.getString(OrderCol);
                                            }
                                        }
                                    }
                                        // New rows are detected only by a change in the last
                                        // value. For example, with index "41" and a final row of
                                        // 44, the query selects the rows with values 42 to 44.
                                        if(null !=index2 && !index2.equals(index)){

                                            String query;
                                            boolean bindIndex = false;
                                                // index is null only when the table was empty on the
                                                // first pass, and then every row is fetched.
                                                if(null!=index){
                                                    // Integer values are written into the SQL text,
                                                    // while timestamps and all other types are bound as
                                                    // a string parameter, wrapped in to_timestamp for
                                                    // timestamps.
                                                    if(Types.INTEGER==ctype){
                                                        query = "select * from " + NomeTab + " WHERE "+ OrderCol +" > " +index+" ORDER BY "+OrderCol;
                                                    }else if(Types.TIMESTAMP==ctype){
                                                        query = "select * from " + NomeTab + " WHERE "+ OrderCol +" > to_timestamp(?) ORDER BY "+OrderCol;
                                                        bindIndex = true;
                                                    }else{
                                                        query = "select * from " + NomeTab + " WHERE "+ OrderCol +" > ? ORDER BY "+OrderCol;
                                                        bindIndex = true;
                                                    }
                                                }else{
                                                    query = "select * from " + NomeTab + " ORDER BY "+OrderCol;
                                                }
                                                log(query);
                                                PreparedStatement pstmt = connection.prepareStatement(query);
                                                try {
                                                if(bindIndex){
                                                    pstmt.setString(1, index);
                                                }
                                                ResultSet rs = pstmt.executeQuery();
                                                ResultSetMetaData rsmd = rs.getMetaData();
                                                int columnsNumber = rsmd.getColumnCount();
                                                // The new last value is stored before the rows are
                                                // read. An SQLException during reading leaves the
                                                // loop and ends the thread through the outer catch.
                                                index=index2;
                                                String strTmp = null;
                                                // Each row becomes one event, with its values joined
                                                // by ";" and no trailing separator. For example, 42,
                                                // temp and 21.5 give "42;temp;21.5", and a
                                                // single-column row gives "42;".
                                                while (rs.next()){
                                                    for (int i = 1; i <= columnsNumber; i++) {
                                                        if(strTmp!=null){
                                                            if(i==columnsNumber){
                                                                strTmp = strTmp+rs.getString(i);
                                                            }else{
                                                                strTmp = strTmp+rs.getString(i)+";";
                                                            }
                                                        }else{
                                                            strTmp = rs.getString(i)+";";
                                                        }
                                                    }
                                                        log(strTmp);                                                    
                                                        forwardEvent(new DBManagerEvent(strTmp));
                                                        // Reset so that the next row builds a fresh string
                                                        // instead of appending to the previous one.
                                                        strTmp=null;
                                                }
                                                } finally {
                                                    pstmt.close();
                                                }
                                        }
                                }
                            }finally{
                                // The per-pass statement is closed before sleeping, while the
                                // connection stays open for the next pass.
                                stmt.close();
                            }
                            try {
                                // An interrupt is only logged and polling continues, so
                                // interrupting the thread does not stop it.
                                Thread.sleep(tempo);
                            } catch (InterruptedException e) {
                                log(Arrays.toString(e.getStackTrace()));
                            }
                        }while (true);
                    }
                } catch (ClassNotFoundException | SQLException ex) {
                    // A driver or SQL error at any point ends the thread after its message is
                    // logged.
                    log(ex.getMessage());
                } finally {
                    // the thread ends here, so its connection is closed
                    try {
                        if (null != connection) {
                            connection.close();
                        }
                    } catch (SQLException ex) {
                        log(ex.getMessage());
                    }
                }
            }            
        };
        
        boolean vReturn;
        try {            
            // start only fails by throwing, and in that case the stack trace is logged and false
            // is returned.
            lettura.start();
            vReturn = true;
        } catch (Exception ex) {
            log(Arrays.toString(ex.getStackTrace()));
            vReturn = false;
        }
        return vReturn;
    }    
}
