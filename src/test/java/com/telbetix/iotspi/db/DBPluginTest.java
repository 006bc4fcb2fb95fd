/*
 * Drives DBPlugin through PluginHost against named in-memory H2 databases. It covers queries sent
 * as invoke commands, polling that turns newly inserted rows into events, and unplug stopping the
 * poller. Each test builds its own database, so rows and sessions never mix between tests. Tests
 * that check polling wait 1.5 s, more than the configured 1000 ms period, before inserting rows.
 * The last test calls DBManager directly to check its bar-separated CSV output.
 */
package com.telbetix.iotspi.db;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import Telbetix.smeui.iotspi.datastructure.iotconnector.IoTConnectorResponse;
import Telbetix.smeui.iotspi.interaction.interfaces.SPIIoTEventInterface;
import host.PluginHost;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class DBPluginTest {

    private static String database(String aName) throws Exception {
        // DB_CLOSE_DELAY=-1 keeps the in-memory database alive after its last connection closes,
        // so the table created here still exists when the plugin connects.
        String vUrl = "jdbc:h2:mem:" + aName + ";DB_CLOSE_DELAY=-1";
        sql(vUrl, "CREATE TABLE T(ID INT PRIMARY KEY, NAME VARCHAR(20))", "INSERT INTO T VALUES (1, 'uno')");
        return vUrl;
    }

    private static void sql(String aUrl, String... aStatements) throws Exception {
        // Try-with-resources closes statement and connection even when a statement fails, so this
        // helper leaves no H2 session open for the session count checked later.
        try (Connection vConn = DriverManager.getConnection(aUrl, "sa", ""); Statement vStmt = vConn.createStatement()) {
            for (String vSql : aStatements) {
                vStmt.execute(vSql);
            }
        }
    }

    private static PluginHost host(String aUrl, String aOrderBy) throws Exception {
        Properties vProps = new Properties();
        vProps.setProperty("plugin", DBPlugin.class.getName());
        vProps.setProperty("conf.driver", "org.h2.Driver");
        vProps.setProperty("conf.connStr", aUrl);
        vProps.setProperty("conf.user", "sa");
        vProps.setProperty("conf.pwd", "");
        vProps.setProperty("conf.tabName", "T");
        vProps.setProperty("conf.orderby", aOrderBy);
        vProps.setProperty("conf.time", "1000");
        // Sub S1 has one variable, DATI, the key under which polled rows arrive in events.
        vProps.setProperty("sub.S1.0.Name", "DATI");
        PluginHost vHost = new PluginHost(vProps);
        assertTrue(vHost.initResult);
        return vHost;
    }

    @Test
    void queryAnswersRowsCountsAndErrors() throws Exception {
        PluginHost vHost = host(database("query"), "ID");
        IoTConnectorResponse vInsert = vHost.invoke("S1 QUERY=INSERT INTO T VALUES (2, 'due')");
        // A write answers with its update count in ESITO; a SELECT puts each row in DATA0, DATA1
        // and so on, columns joined by ';', and the number of rows read in ESITO.
        assertEquals("Record inseriti: 1", vInsert.getData("ESITO"));
        IoTConnectorResponse vSelect = vHost.invoke("S1 QUERY=SELECT * FROM T ORDER BY ID");
        assertEquals("1;uno", vSelect.getData("DATA0"));
        assertEquals("2;due", vSelect.getData("DATA1"));
        assertEquals("Record letti: 2", vSelect.getData("ESITO"));
        IoTConnectorResponse vColumn = vHost.invoke("S1 QUERY=SELECT ID FROM T ORDER BY ID");
        assertEquals("1", vColumn.getData("DATA0"));
        assertEquals("2", vColumn.getData("DATA1"));
        assertEquals("Record eliminati: 2", vHost.invoke("S1 QUERY=DELETE FROM T").getData("ESITO"));
        // A failing query answers with an *ERROR entry instead of throwing out of invoke.
        assertNotNull(vHost.invoke("S1 QUERY=SELECT * FROM MISSING").getData("*ERROR"));
        assertTrue(vHost.plugin.unplug());
    }

    @Test
    void failedQueriesAndPollingWithoutOrderColumnCloseTheirConnections() throws Exception {
        String vUrl = database("leak");
        // With T dropped, the host's polling runs against a missing table while the invoked
        // queries below fail too.
        sql(vUrl, "DROP TABLE T");
        PluginHost vHost = host(vUrl, "");
        Thread.sleep(1500);
        assertNotNull(vHost.invoke("S1 QUERY=").getData("*ERROR"));
        assertNotNull(vHost.invoke("S1 QUERY=SELEC 1").getData("*ERROR"));
        // A COUNT(*) of 1 means only the session running this query is still open, so neither the
        // failed queries nor the polling left a connection behind.
        assertEquals("1;0", vHost.invoke("S1 QUERY=SELECT COUNT(*), 0 FROM INFORMATION_SCHEMA.SESSIONS").getData("DATA0"));
        assertTrue(vHost.plugin.unplug());
    }

    @Test
    void newRowsBecomeEventsWithAndWithoutOrderColumn() throws Exception {
        String vByName = database("byname");
        String vFirstColumn = database("firstcol");
        PluginHost vHostByName = host(vByName, "ID");
        PluginHost vHostFirstColumn = host(vFirstColumn, "");
        Thread.sleep(1500);
        sql(vByName, "INSERT INTO T VALUES (2, 'due')");
        sql(vFirstColumn, "INSERT INTO T VALUES (3, 'tre')");
        // Both hosts polled once before the inserts, and each event carries only its database's
        // new row: 2;due and 3;tre.
        SPIIoTEventInterface vEvent = vHostByName.events.poll(15, TimeUnit.SECONDS);
        assertEquals("S1", vEvent.getSubId());
        assertEquals("2;due", vEvent.getData("DATI"));
        assertEquals("3;tre", vHostFirstColumn.events.poll(15, TimeUnit.SECONDS).getData("DATI"));
        assertTrue(vHostByName.plugin.unplug());
        assertTrue(vHostFirstColumn.plugin.unplug());
    }

    @Test
    void unplugStopsThePolling() throws Exception {
        String vUrl = database("unplug");
        PluginHost vHost = host(vUrl, "ID");
        Thread.sleep(1500);
        assertTrue(vHost.plugin.unplug());
        // Any live thread whose class name starts with DBManager's, nested or anonymous classes
        // included, would mean unplug left a poller running.
        assertTrue(Thread.getAllStackTraces().keySet().stream()
                .noneMatch(t -> t.getClass().getName().startsWith(DBManager.class.getName())));
    }

    @Test
    void resultCsvJoinsHeaderAndRowsWithBars() throws Exception {
        String vUrl = database("csv");
        HashMap<String, String> vMap = new HashMap<>();
        vMap.put("connStr", vUrl);
        vMap.put("user", "sa");
        vMap.put("pwd", "");
        vMap.put("time", "5000");
        vMap.put("tabName", "T");
        vMap.put("driver", "org.h2.Driver");
        // With '|' between columns and CRLF after each line, header ID|NAME and row 1|uno give the
        // DATA below; NRROW counts data rows only.
        HashMap<String, String> vResult = new DBManager(vMap).getResultCSV("SELECT * FROM T");
        assertEquals("OK", vResult.get("ERROR"));
        assertEquals("ID|NAME\r\n1|uno\r\n", vResult.get("DATA"));
        assertEquals("1", vResult.get("NRROW"));
        assertEquals("ID\r\n1\r\n", new DBManager(vMap).getResultCSV("SELECT ID FROM T").get("DATA"));
    }
}
