/*
 * Runs the three IMAP plugins through PluginHost against one in-process GreenMail IMAP server,
 * shared by all tests, on a free loopback port. Each test uses its own mailbox user and temporary
 * save directory, so mail delivered in one test never reaches another. message builds a multipart
 * mail with a text body and a note.txt attachment. host and marker assemble the conf.* properties,
 * with caller pairs set after the defaults. Several tests sleep before delivering so the connector
 * has time to start its 500 ms polling first.
 */
package com.telbetix.iotspi.imapconnector;

import static host.HostTestSupport.freePort;
import static host.HostTestSupport.props;
import static host.HostTestSupport.stdout;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import Telbetix.smeui.iotspi.datastructure.iotconnector.IoTConnectorResponse;
import Telbetix.smeui.iotspi.interaction.interfaces.SPIIoTEventInterface;
import com.icegreen.greenmail.store.MailFolder;
import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.telbetix.iotspi.imapmessagemarker.ImapMessageMarkerConnector;
import com.telbetix.iotspi.imapmessagemarker.TesterMessageMarker;
import host.PluginHost;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Date;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import javax.mail.Flags;
import javax.mail.Message;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ImapConnectorsTest {

    static GreenMail mail;
    static String server;

    @BeforeAll
    static void startMail() throws Exception {
        int vPort = freePort();
        server = "127.0.0.1:" + vPort;
        // Serves plain IMAP only, bound to the loopback address.
        mail = new GreenMail(new ServerSetup(vPort, "127.0.0.1", ServerSetup.PROTOCOL_IMAP));
        mail.start();
    }

    @AfterAll
    static void stopMail() {
        mail.stop();
    }

    static void deliver(GreenMailUser aUser, String aSubject) throws Exception {
        // The message goes straight into the user's mailbox without any SMTP exchange.
        aUser.deliver(message(aUser, aSubject));
    }

    static MimeMessage message(GreenMailUser aUser, String aSubject) throws Exception {
        MimeMessage vMessage = new MimeMessage(Session.getInstance(new Properties()));
        vMessage.setFrom(new InternetAddress("Sender <sender@example.org>"));
        vMessage.setRecipients(Message.RecipientType.TO, aUser.getEmail());
        vMessage.setRecipients(Message.RecipientType.CC, "copy@example.org");
        vMessage.setSubject(aSubject);
        MimeBodyPart vText = new MimeBodyPart();
        vText.setText("hello");
        MimeBodyPart vAttachment = new MimeBodyPart();
        vAttachment.setText("attached");
        vAttachment.setFileName("note.txt");
        // The text part is expected later as body.txt and the attachment under its own file name
        // once a message is exploded.
        vMessage.setContent(new MimeMultipart(vText, vAttachment));
        return vMessage;
    }

    static PluginHost host(String aPlugin, String aUser, Path aSaveDir, String... aConf) throws Exception {
        // Registers the account user@localhost with login aUser and password pw, matching the
        // Username and Password set below.
        mail.setUser(aUser + "@localhost", aUser, "pw");
        Properties vProps = props("plugin", aPlugin, "conf.Server", server, "conf.Username", aUser,
                "conf.Password", "pw", "conf.Folder", "INBOX", "conf.Poll", "500", "conf.SaveDir", aSaveDir.toString(),
                "sub.S1.0.Name", "EmlFile", "sub.S1.0.Value", "");
        // Caller arguments are name/value pairs applied after the defaults, so a pair such as
        // Server replaces the default; an unpaired last argument is skipped by the i + 1 bound.
        for (int i = 0; i + 1 < aConf.length; i += 2) {
            vProps.setProperty("conf." + aConf[i], aConf[i + 1]);
        }
        return new PluginHost(vProps);
    }

    @Test
    void folderConnectorSavesAndExplodesNewMail() throws Exception {
        Path vDir = Files.createTempDirectory("imap");
        // ExplodeMsg true also writes each part of the saved .eml into a folder beside it named
        // after the file without .eml.
        PluginHost vHost = host(ImapFolderConnector.class.getName(), "listen", vDir, "ExplodeMsg", "true");
        assertTrue(vHost.initResult);
        Thread.sleep(1500);
        deliver(mail.getManagers().getUserManager().getUser("listen"), "Listened");
        SPIIoTEventInterface vEvent = vHost.events.poll(10, TimeUnit.SECONDS);
        assertEquals("Listened", vEvent.getData("Subject"));
        assertEquals("sender@example.org", vEvent.getData("From"));
        assertEquals("listen@localhost", vEvent.getData("To"));
        File vEml = new File(vEvent.getData("EmlFile"));
        assertTrue(vEml.isFile());
        File vExploded = new File(vEml.getParentFile(), vEml.getName().replace(".eml", ""));
        assertEquals("attached", Files.readString(new File(vExploded, "note.txt").toPath()));
        assertEquals("hello", Files.readString(new File(vExploded, "body.txt").toPath()));
    }

    @Test
    void folderConnectorFlagModeProcessesEachMailOnceAndTogglesTheMonitor() throws Exception {
        Path vDir = Files.createTempDirectory("imap");
        mail.setUser("flag@localhost", "flag", "pw");
        // The mail is delivered before the host starts, so flag mode must pick up mail already
        // waiting in the folder.
        deliver(mail.getManagers().getUserManager().getUser("flag"), "Flagged");
        PluginHost vHost = host(ImapFolderConnector.class.getName(), "flag", vDir, "FlagCode", "DONE");
        assertTrue(vHost.initResult);
        assertEquals("Flagged", vHost.events.poll(10, TimeUnit.SECONDS).getData("Subject"));
        // No second event within 1.5 s, about three 500 ms polls, shows the processed mail is not
        // reported again.
        assertNull(vHost.events.poll(1500, TimeUnit.MILLISECONDS));

        ((ImapFolderConnector) vHost.plugin).iFolder.close(false);
        deliver(mail.getManagers().getUserManager().getUser("flag"), "Reopened");
        assertEquals("Reopened", vHost.events.poll(10, TimeUnit.SECONDS).getData("Subject"));

        // Monitor=false stops monitoring, and the answer reports the state before and after;
        // Monitor=true starts it again.
        IoTConnectorResponse vStop = vHost.invoke("S1 Monitor=false");
        assertEquals("active", vStop.getData("Monitor Status Pre"));
        assertEquals("inactive", vStop.getData("Monitor Status Now"));
        assertEquals("active", vHost.invoke("S1 Monitor=true").getData("Monitor Status Now"));

        // A config with an empty password and no Folder, SaveDir or Poll entries must fail init.
        assertFalse(new PluginHost(props("plugin", ImapFolderConnector.class.getName(), "conf.Server", server,
                "conf.Username", "flag", "conf.Password", "", "sub.S1.0.Name", "EmlFile")).initResult);
    }

    @Test
    void multipleFolderConnectorSetsEmlFileInTheSubConf() throws Exception {
        Path vDir = Files.createTempDirectory("imap");
        PluginHost vHost = host(ImapMultipleFolderConnector.class.getName(), "multi", vDir);
        assertTrue(vHost.initResult);
        Thread.sleep(1500);
        assertEquals("active", vHost.invoke("S1 Monitor=true").getData("Monitor Status Now"));
        GreenMailUser vUser = mail.getManagers().getUserManager().getUser("multi");
        // Appending through the host manager sets the received date directly, so both messages
        // below share subject and received date.
        MailFolder vInbox = mail.getManagers().getImapHostManager().getInbox(vUser);
        Date vReceived = new Date();
        vInbox.appendMessage(message(vUser, "Multi"), new Flags(), vReceived);
        SPIIoTEventInterface vEvent = vHost.events.poll(10, TimeUnit.SECONDS);
        Thread.sleep(500);
        // A second message with the same subject and date must still give its own event and a
        // different .eml file, as the assertions below check.
        vInbox.appendMessage(message(vUser, "Multi"), new Flags(), vReceived);
        SPIIoTEventInterface vSecond = vHost.events.poll(10, TimeUnit.SECONDS);
        assertNull(vHost.events.poll(1500, TimeUnit.MILLISECONDS));
        assertEquals("Multi", vEvent.getData("Subject"));
        assertTrue(new File(vEvent.getData("EmlFile")).isFile());
        assertTrue(new File(vSecond.getData("EmlFile")).isFile());
        assertFalse(vEvent.getData("EmlFile").equals(vSecond.getData("EmlFile")));
        assertTrue(vEvent.getData("EmlFile").startsWith(vDir.toString()));

        assertTrue(vHost.plugin.unplug());
        Thread.sleep(1000);
        // Gives unplug a second to finish before checking that the folder is closed.
        assertFalse(((ImapMultipleFolderConnector) vHost.plugin).iFolder.isOpen());
    }

    @Test
    void connectorsWithoutServerAnswerMonitorAndUnplug() throws Exception {
        Path vDir = Files.createTempDirectory("imap");
        for (String vPlugin : new String[] { ImapFolderConnector.class.getName(), ImapMultipleFolderConnector.class.getName() }) {
            // Server points at a free port where nothing listens, yet Monitor commands and unplug
            // must still answer normally.
            PluginHost vHost = host(vPlugin, "nobody", vDir, "Server", "127.0.0.1:" + freePort());
            Thread.sleep(500);
            assertEquals("inactive", vHost.invoke("S1 Monitor=false").getData("Monitor Status Now"));
            assertEquals("active", vHost.invoke("S1 Monitor=true").getData("Monitor Status Now"));
            assertTrue(vHost.plugin.unplug());
        }
    }

    @Test
    void secureConnectorLeavesPlainConnectorsWorking() throws Exception {
        Path vDir = Files.createTempDirectory("imap");
        // A connector set to imaps against this plain server starts first; the plain connector
        // started afterwards must still receive mail.
        PluginHost vSecure = host(ImapFolderConnector.class.getName(), "secure", vDir, "Protocol", "imaps");
        Thread.sleep(1500);
        PluginHost vPlain = host(ImapMultipleFolderConnector.class.getName(), "plain", vDir);
        Thread.sleep(1500);
        deliver(mail.getManagers().getUserManager().getUser("plain"), "Plain");
        assertEquals("Plain", vPlain.events.poll(10, TimeUnit.SECONDS).getData("Subject"));
    }

    static PluginHost marker(String aUser, Path aDir, String... aConf) throws Exception {
        String[] vConf = new String[aConf.length + 4];
        // StartDelay 0 and ActivatePolling false come first, so the marker starts without polling;
        // caller pairs follow and can override them.
        System.arraycopy(new String[] { "StartDelay", "0", "ActivatePolling", "false" }, 0, vConf, 0, 4);
        System.arraycopy(aConf, 0, vConf, 4, aConf.length);
        return host(ImapMessageMarkerConnector.class.getName(), aUser, aDir, vConf);
    }

    @Test
    void markerInitNeedsFlagCodeAndStartDate() throws Exception {
        Path vDir = Files.createTempDirectory("imap");
        // Init must fail when PollFlagCode is missing or PollStartDate is not a date like
        // 20200101.
        assertFalse(marker("mk0", vDir, "PollStartDate", "20200101").initResult);
        assertFalse(marker("mk0", vDir, "PollFlagCode", "P", "PollStartDate", "domani").initResult);
    }

    @Test
    void markerGetMessagesMarksRemoveFlagUnmarksAndStateOperations() throws Exception {
        Path vDir = Files.createTempDirectory("imap");
        mail.setUser("mk1@localhost", "mk1", "pw");
        GreenMailUser vUser = mail.getManagers().getUserManager().getUser("mk1");
        deliver(vUser, "First");
        deliver(vUser, "Second");
        PluginHost vHost = marker("mk1", vDir, "PollFlagCode", "POLL", "PollStartDate", "20200101");
        assertTrue(vHost.initResult);
        // GETMESSAGES marks each message it returns with OperFlagCode; the following calls trace
        // the count: 2, then 0 while both carry K1, 2 unmarked, 1 when limited to one, KO for a
        // bad date, then the 1 still unmarked.
        String vGet = "S1 Operation=GETMESSAGES OperFlagCode=K1 OperStartDate=20200101 MessagesNumber=5";

        IoTConnectorResponse vFirst = vHost.invoke(vGet);
        assertEquals("OK", vFirst.getData("RETCODE"));
        assertEquals("2", vFirst.getData("PROCESSEDMESS"));
        assertEquals("sender@example.org", vFirst.getData("From_0"));
        assertEquals("mk1@localhost", vFirst.getData("To_0"));
        assertEquals("copy@example.org", vFirst.getData("Cc_0"));
        assertTrue(new File(vFirst.getData("FileName_1")).isFile());
        assertTrue(vFirst.getData("Subject_0").matches("First|Second"));
        assertEquals("0", vHost.invoke(vGet).getData("PROCESSEDMESS"));

        assertEquals("2", vHost.invoke(vGet.replace("GETMESSAGES", "REMOVEFLAG")).getData("PROCESSEDMESS"));
        assertEquals("1", vHost.invoke(vGet.replace("5", "1")).getData("PROCESSEDMESS"));
        assertEquals("KO", vHost.invoke(vGet.replace("20200101", "domani")).getData("RETCODE"));
        assertEquals("1", vHost.invoke(vGet).getData("PROCESSEDMESS"));

        // GETSTATE on a marker whose polling was never activated must return exactly this text.
        assertEquals("Il polling non \u00c3\u0192\u00c2\u00a8 attivo", vHost.invoke("S1 Operation=GETSTATE").getData("RETCODETEXT"));
        // An unknown operation answers KO.
        assertEquals("KO", vHost.invoke("S1 Operation=NOPE").getData("RETCODE"));
    }

    @Test
    void markerPollingSendsEventsForNewMail() throws Exception {
        Path vDir = Files.createTempDirectory("imap");
        mail.setUser("mk2@localhost", "mk2", "pw");
        deliver(mail.getManagers().getUserManager().getUser("mk2"), "Polled");
        PluginHost vHost = marker("mk2", vDir, "PollFlagCode", "POLL", "PollStartDate", "20200101");
        assertEquals("OK", vHost.invoke("S1 Operation=ACTIVATEPOLLING").getData("RETCODE"));
        SPIIoTEventInterface vEvent = vHost.events.poll(10, TimeUnit.SECONDS);
        // Skips events without a Subject until one carrying it arrives or a 10 s wait ends empty.
        while (vEvent != null && vEvent.getData("Subject") == null) {
            vEvent = vHost.events.poll(10, TimeUnit.SECONDS);
        }
        assertEquals("Polled", vEvent.getData("Subject"));
        assertEquals("OK", vHost.invoke("S1 Operation=GETSTATE").getData("RETCODE"));
        assertEquals("Polling disattivato", vHost.invoke("S1 Operation=STOPPOLLING").getData("RETCODETEXT"));
    }

    @Test
    void markerActivatePollingReportsTheTimeoutAndStops() throws Exception {
        PluginHost vHost = marker("mk3", Files.createTempDirectory("imap"), "PollFlagCode", "POLL",
                "PollStartDate", "20200101", "Server", "127.0.0.1:" + freePort());
        // Sets the private timeOutIniz to 0 by reflection, so ACTIVATEPOLLING against a server
        // that isn't listening reports Timeout expired.
        Field vTimeout = ImapMessageMarkerConnector.class.getDeclaredField("timeOutIniz");
        vTimeout.setAccessible(true);
        vTimeout.setInt(vHost.plugin, 0);
        IoTConnectorResponse vStart = vHost.invoke("S1 Operation=ACTIVATEPOLLING");
        assertEquals("KO", vStart.getData("RETCODE"));
        assertEquals("Timeout expired", vStart.getData("RETCODETEXT"));
        // Checks ping up to 20 times, 100 ms apart, about 2 s in all, waiting for the stopped
        // polling to make it false.
        for (int i = 0; i < 20 && vHost.plugin.ping(); i++) {
            Thread.sleep(100);
        }
        assertFalse(vHost.plugin.ping());
    }

    @Test
    void testerMainRunsGetMessagesFromImapConf() throws Exception {
        Path vDir = Files.createTempDirectory("imap");
        mail.setUser("tester@localhost", "tester", "pw");
        deliver(mail.getManagers().getUserManager().getUser("tester"), "Tested");
        // Writes imap.conf as key=value lines in the temp directory; workDir, ending in the
        // separator, points the tester there.
        Files.writeString(vDir.resolve("imap.conf"), "Server=" + server + "\nUsername=tester\nPassword=pw\nFolder=INBOX\n"
                + "SaveDir=" + vDir + "\nPollFlagCode=POLL\nPollStartDate=20200101\nStartDelay=0\nOperation=GETMESSAGES\n"
                + "OperFlagCode=T1\nOperStartDate=20200101\nMessagesNumber=10\n");
        TesterMessageMarker.workDir = vDir + File.separator;
        String vOut = stdout(() -> TesterMessageMarker.main(new String[0]), "Inviati");
        // The one delivered mail must give 'Inviati 1 messaggi.' on stdout and exactly one .eml
        // file in the directory.
        assertTrue(vOut.contains("Inviati 1 messaggi."), vOut);
        try (var vFiles = Files.list(vDir)) {
            assertEquals(1, vFiles.filter(p -> p.toString().endsWith(".eml")).count());
        }
    }
}
