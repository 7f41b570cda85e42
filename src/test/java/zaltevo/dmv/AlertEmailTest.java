/*
 * Starts a local GreenMail SMTP server for each test and seeds a ScreenFixture data store with
 * e-mail recipients at array, host and domain level, along with a device event file. It then
 * appends events and runs Tools > Refresh so the program mails them. The first test reads each
 * recipient's inbox to check which parts a mail carries, and ages the stored attachment times by
 * hand to check how the frequency holds the support bundle back. The second test uses a slow
 * scripted server to check that two arrays mailing at once each attach a bundle with their own
 * data. Every window is disposed after each test.
 */
package zaltevo.dmv;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import zaltevo.dmv.internal.SADeviceNode;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;
import java.util.concurrent.Callable;
import java.util.zip.ZipInputStream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.icegreen.greenmail.store.StoredMessage;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

import jakarta.mail.BodyPart;
import jakarta.mail.Multipart;
import jakarta.mail.Session;
import jakarta.mail.internet.MimeMessage;

/** A critical event that Tools > Refresh reads is e-mailed to the recipients of the array, its host and the domain. */
class AlertEmailTest
{
    /**
     * JUnit makes a fresh temporary folder for each test, and it is handed to the fixture.
     */
    @TempDir
    File m_Dir;

    private GreenMail m_Mail;

    @BeforeEach
    void startMailServer()
    {
        // The stored mail server setting is just the host name localhost, so the server listens on
        // the standard SMTP port 25 of the loopback address.
        m_Mail = new GreenMail(new ServerSetup(25, "127.0.0.1", "smtp"));
        m_Mail.start();
    }

    @AfterEach
    void stopMailServer() throws Exception
    {
        m_Mail.stop();
        // Disposing every window stops a dialog left open by one test from being found by the
        // next.
        Gui.closeAll();
    }

    private MimeMessage messageTo(String address) throws Exception
    {
        // The address's inbox must hold exactly one message. This works because event() purges
        // every mailbox before each refresh, so the message is the mail of the latest event only.
        List messages = m_Mail.getManagers().getImapHostManager()
            .getInbox(m_Mail.getUserManager().getUserByEmail(address)).getMessages();
        assertEquals(1, messages.size(), address);
        return ((StoredMessage)messages.get(0)).getMimeMessage();
    }

    private static Multipart parts(MimeMessage message) throws Exception
    {
        // The mails read here are multipart; when a recipient asked for more than the event, the
        // extra information is part 1.
        return (Multipart)message.getContent();
    }

    @Test
    void eachRecipientGetsTheEventWithTheInformationItAskedForAndTheFrequencyHoldsItBack() throws Exception
    {
        // Recipients are stored as address,include,frequency. Here 100 gives the event only and
        // 102 adds the support bundle, and the domain's bundle recipient has frequency 2. PROFILE@
        // differs from the array's profile@ only in case.
        ScreenFixture f = new ScreenFixture(m_Dir, ScreenFixture.DISCOVERED
            + "alerts.array.60080E50001.email.0=profile@site.test,101,0\n"
            + "alerts.host.dbserver.email.0=event@site.test,100,0\n"
            + "alerts.host.dbserver.email.1=PROFILE@site.test,102,0\n"
            + "alerts.domain.email.0=bundle@site.test,102,2\n"
            + "alerts.domain.email.1=always@site.test,102,0\n"
            + "global.mailServer=localhost\nglobal.mailSender=dmv@station.test\n"
            + "global.includeContact=true\nglobal.mailContact=stored contact\n",
            "event 60080E50001 an old event\n");
        // The bundle folder is named once, from the first test's data folder.
        new File(SMTPNotifyThread.SUPPORT_BUNDLE_DIRECTORY).mkdirs();
        // With a user data file the contact text comes from it.
        ScreenFixture.write(new File(m_Dir, "userdata.txt"), "Storage team, extension 4711", false);
        f.select("Finance");
        event(f, "Drive failure in tray 1", 3);

        // The event-only recipient gets a single part, holding both the event text and the contact
        // text from userdata.txt.
        MimeMessage event = messageTo("event@site.test");
        assertTrue(GreenMailUtil.getBody(event).contains("Drive failure in tray 1"));
        assertEquals(1, parts(event).getCount());
        assertTrue(GreenMailUtil.getBody(event).contains("Storage team, extension 4711"));
        // The array's own setting wins over the host's for the same address.
        Multipart profile = parts(messageTo("profile@site.test"));
        // Two parts with a text second part show that the array's 101 was used for this address
        // rather than the host's 102.
        assertEquals(2, profile.getCount());
        assertTrue(((String)profile.getBodyPart(1).getContent()).contains("07.15.11.00"));
        Multipart bundle = parts(messageTo("bundle@site.test"));
        assertEquals(2, bundle.getCount());
        // The second part of the bundle mail is the zip named SupportBundle.zip; its first entry
        // must exist and hold some text.
        BodyPart zip = bundle.getBodyPart(1);
        assertEquals("SupportBundle.zip", zip.getFileName());
        ZipInputStream entries = new ZipInputStream((InputStream)zip.getContent());
        assertTrue(entries.getNextEntry() != null);
        assertTrue(new String(entries.readAllBytes()).length() > 0);
        // The "an old event" line was already in the device file before the first refresh, and it
        // must not show up in the mail.
        assertTrue(GreenMailUtil.getBody(event).indexOf("an old event") < 0);

        // A second event an hour later: the bundle recipient gets the event only, the others as before.
        Map stamps = ((SADeviceNode)f.node("Finance").getDomainNode()).getEmailAttachmentTimeStamps();
        // With frequency 2 and the stamps one hour old, the bundle recipient gets only the event.
        // Meanwhile profile@, whose frequency is 0, still gets its second part.
        age(stamps, 3600);
        event(f, "Controller A reboot", 4);
        assertEquals(1, parts(messageTo("bundle@site.test")).getCount());
        assertEquals(2, parts(messageTo("profile@site.test")).getCount());
        // Two hours and a minute after the first, the bundle goes again.
        age(stamps, 3660);
        // The stamps are now aged 3600 + 3660 = 7260 seconds in all, past the two hours of
        // frequency 2, so the bundle is attached again.
        event(f, "Controller B reboot", 3);
        assertEquals(2, parts(messageTo("bundle@site.test")).getCount());
    }

    @Test
    void arraysWithEventsAtTheSameTimeEachMailTheirOwnSupportBundle() throws Exception
    {
        // This server answers late, so the mails of both arrays are under way together.
        m_Mail.stop();
        // Takes over port 25 once GreenMail has stopped. Its m_Messages holds each received
        // message as text, read below.
        ScriptedSmtpServer server = new ScriptedSmtpServer(50, "250 queued");
        try
        {
            ScreenFixture f = new ScreenFixture(m_Dir, ScreenFixture.DISCOVERED
                + "alerts.domain.email.0=bundle@site.test,102,0\n"
                + "global.mailServer=localhost\nglobal.mailSender=dmv@station.test\n");
            new File(SMTPNotifyThread.SUPPORT_BUNDLE_DIRECTORY).mkdirs();
            // Both arrays are selected, and one event line is appended for each array's id before
            // the single refresh.
            f.select("Backup", "Archive");
            ScreenFixture.write(f.m_Devices, "event 60080E50004 Controller A failed\n"
                + "event 60080E50005 Controller B failed\n", true);
            f.choose("MENU_REFRESH");
            Gui.answer(SalsaResource.getString("TITLE_REFRESH_CONFIRM"), "Yes");
            final Vector messages = server.m_Messages;
            Gui.waitFor(new Callable<Boolean>()
            {
                public Boolean call()
                {
                    // Null keeps Gui.waitFor polling every 50 ms, for up to 20 seconds, until both
                    // mails are in.
                    return messages.size() == 2 ? Boolean.TRUE : null;
                }
            });
            for (int i = 0; i < 2; i++)
            {
                // Each raw message is parsed back into a MimeMessage. ISO-8859-1 maps each
                // character below 256 to the byte of the same value, so the text turns back into
                // the bytes that were received.
                MimeMessage message = new MimeMessage(Session.getInstance(new Properties()),
                    new ByteArrayInputStream(((String)messages.get(i)).getBytes("ISO-8859-1")));
                ZipInputStream zip = new ZipInputStream((InputStream)parts(message).getBodyPart(1).getContent());
                zip.getNextEntry();
                // The subject names the array. A mail about Backup must carry a bundle whose first
                // entry holds Id: 60080E50004, and the other mail must carry 60080E50005.
                String id = message.getSubject().contains("Backup") ? "60080E50004" : "60080E50005";
                assertTrue(new String(zip.readAllBytes()).contains("Id: " + id), message.getSubject());
            }
        }
        finally
        {
            // Closing in finally frees port 25 for the next test, even when an assertion fails.
            server.close();
        }
    }

    /** Moves the times the information was last sent back by the seconds, as if they had passed. */
    private static void age(Map stamps, long seconds)
    {
        // Each stamp is changed in place through Map.Entry.setValue, so the next refresh sees the
        // last send as that many seconds earlier.
        for (Iterator it = stamps.entrySet().iterator(); it.hasNext();)
        {
            Map.Entry entry = (Map.Entry)it.next();
            entry.setValue(Long.valueOf(((Long)entry.getValue()).longValue() - seconds));
        }
    }

    /** Appends the event, refreshes the selected array with Tools > Refresh and waits for that many mails. */
    private void event(ScreenFixture f, String text, int mails) throws Exception
    {
        // Purging first lets messageTo expect exactly one mail per address.
        m_Mail.purgeEmailFromAllMailboxes();
        // The line is appended to the device file, so only this new event follows the lines read
        // before.
        ScreenFixture.write(f.m_Devices, "event 60080E50001 " + text + "\n", true);
        f.choose("MENU_REFRESH");
        Gui.answer(SalsaResource.getString("TITLE_REFRESH_CONFIRM"), "Yes");
        // waitForIncomingEmail gives false if that many mails have not arrived within 10 seconds,
        // which fails the test.
        assertTrue(m_Mail.waitForIncomingEmail(10000, mails));
    }
}
