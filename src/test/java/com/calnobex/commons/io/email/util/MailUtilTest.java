/*
 * JUnit tests for MailUtil covering address helpers, byte counting and text extraction on parsed
 * messages, the empty-settings check, and a full send through a local GreenMail SMTP server.
 * Settings and message objects are built as dynamic proxies by settings, so each test names only
 * the getters it needs. Raw messages are parsed from strings by message.
 */
package com.calnobex.commons.io.email.util;

import com.calnobex.commons.io.email.data.IMailBoxSettings;
import com.calnobex.commons.io.email.data.IMailMessage;
import com.calnobex.commons.io.email.data.IProtocolSettingsTO;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.sun.mail.smtp.SMTPTransport;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class MailUtilTest {

    private static final Session SESSION = Session.getInstance(new Properties());

    /**
     * Builds a proxy of the interface whose methods answer by name from alternating name/value
     * arguments, e.g. settings(IProtocolSettingsTO.class, "getHost", "localhost") makes getHost
     * return "localhost". Unset boolean methods give false and unset int methods give 0, since
     * unboxing null would throw; everything else gives null. An odd argument count throws
     * ArrayIndexOutOfBoundsException.
     */
    @SuppressWarnings("unchecked")
    private static <T> T settings(Class<T> type, Object... namesAndValues) {
        Map<String, Object> values = new HashMap<>();
        for (int i = 0; i < namesAndValues.length; i += 2) {
            values.put((String) namesAndValues[i], namesAndValues[i + 1]);
        }
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            Object value = values.get(method.getName());
            if (value == null && method.getReturnType() == boolean.class) return false;
            if (value == null && method.getReturnType() == int.class) return 0;
            return value;
        });
    }

    private static MimeMessage message(String text) throws Exception {
        // Parses raw RFC 822 text (headers, a blank line, then the body) into a MimeMessage bound
        // to a shared empty-property session.
        return new MimeMessage(SESSION, new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    public void getEmailWithoutNameGivesAddressAndWithoutAddressNull() {
        assertEquals("ann@example.org", MailUtil.getEmail(null, "ann@example.org"));
        // An empty address yields null even when a name is given.
        assertNull(MailUtil.getEmail("Ann", ""));
    }

    @Test
    public void countBytesAndGetContentOfTextMultipartStreamAndUnknownCharset() throws Exception {
        MimeMessage text = message("Subject: s\r\nContent-Type: text/plain\r\n\r\nHello mail");
        // Ten is the length of the body "Hello mail" alone, so the headers are not counted.
        assertEquals(10, MailUtil.countBytes(text));
        assertEquals("Hello mail", MailUtil.getContent(text));

        MimeMessage multipart = message("Content-Type: multipart/mixed; boundary=b\r\n\r\n"
            + "--b\r\nContent-Type: text/plain\r\n\r\nfirst\r\n--b\r\nContent-Type: text/plain\r\n\r\nsecond\r\n--b--\r\n");
        // For a multipart message only the first part's text is expected.
        assertEquals("first", MailUtil.getContent(multipart));

        MimeMessage stream = message("Content-Type: application/octet-stream\r\n\r\nraw bytes");
        assertEquals("raw bytes", MailUtil.getContent(stream));

        MimeMessage unknownCharset = message("Content-Type: text/plain; charset=x-unknown\r\n\r\nplain bytes");
        // An unknown charset must not fail; the body still comes back as its plain bytes.
        assertEquals("plain bytes", MailUtil.getContent(unknownCharset));
    }

    @Test
    public void isEmptyEmailSettings() {
        assertTrue(MailUtil.isEmptyEmailSettings(null));
        // Host, port and username without a password still count as empty; adding the password
        // makes the settings non-empty.
        assertTrue(MailUtil.isEmptyEmailSettings(settings(IProtocolSettingsTO.class,
            "getHost", "localhost", "getPort", MailUtil.DEFAULT_SMTP_PORT, "getUsername", "ann")));
        assertFalse(MailUtil.isEmptyEmailSettings(settings(IProtocolSettingsTO.class,
            "getHost", "localhost", "getPort", MailUtil.DEFAULT_SMTP_PORT, "getUsername", "ann", "getPassword", "secret")));
    }

    @Test
    public void parseInternetAddressOfTwoAddresses() throws Exception {
        InternetAddress[] addresses = MailUtil.parseInternetAddress("Ann <ann@example.org>, bob@example.org");
        assertEquals(2, addresses.length);
        assertEquals("ann@example.org", addresses[0].getAddress());
        assertEquals("Ann", addresses[0].getPersonal());
        assertEquals("bob@example.org", addresses[1].getAddress());
    }

    @Test
    public void sendSingleMessageThroughAuthenticatedSmtpSession() throws Exception {
        GreenMail greenMail = new GreenMail(ServerSetupTest.SMTP);
        greenMail.start();
        try {
            // Creates the account ann with password secret, so only that pair authenticates.
            greenMail.setUser("ann@example.org", "ann", "secret");
            Properties props = new Properties();
            props.setProperty("mail.smtp.host", "localhost");
            props.setProperty("mail.smtp.port", String.valueOf(ServerSetupTest.SMTP.getPort()));
            props.setProperty("mail.smtp.auth", "true");
            IProtocolSettingsTO account = settings(IProtocolSettingsTO.class, "getUsername", "ann", "getPassword", "secret");
            IProtocolSettingsTO wrong = settings(IProtocolSettingsTO.class, "getUsername", "ann", "getPassword", "wrong");
            // The first box sends with correct send credentials. The second has a wrong send
            // password but isUsePOP3Settings set, and its receive settings hold the correct pair,
            // so both sends succeed only if getSmtpSession then takes the receive credentials.
            IMailBoxSettings[] boxes = {
                settings(IMailBoxSettings.class, "getReceiveProtocolSettings", wrong,
                    "getSendProtocolSettings", settings(IProtocolSettingsTO.class, "getUsername", "ann", "getPassword", "secret", "isRequireAuth", true)),
                settings(IMailBoxSettings.class, "getReceiveProtocolSettings", account,
                    "getSendProtocolSettings", settings(IProtocolSettingsTO.class, "getUsername", "ann", "getPassword", "wrong", "isRequireAuth", true, "isUsePOP3Settings", true))
            };
            for (IMailBoxSettings box : boxes) {
                MailUtil.SessionData sessionData = MailUtil.getSmtpSession(box, props);
                SMTPTransport transport = (SMTPTransport) sessionData.getSession().getTransport("smtp");
                // The no-argument connect takes host, port and credentials from the session
                // returned by getSmtpSession.
                transport.connect();
                MimeMessage original = message("From: Ann <ann@example.org>\r\nTo: bob@example.org\r\nCc: carl@example.net\r\n"
                    + "Subject: Greetings\r\nContent-Type: text/plain\r\n\r\nHello Bob");
                // Only getCC is set, so getBCC answers null through the proxy.
                IMailMessage mailMessage = settings(IMailMessage.class, "getMessage", original, "getCC", "carl@example.net");
                MailUtil.sendSingleMessage(mailMessage, transport, sessionData.getSession());
                transport.close();
            }

            MimeMessage[] received = greenMail.getReceivedMessages();
            // two sends, each delivered to the To and the CC address
            assertEquals(4, received.length);
            for (MimeMessage message : received) {
                assertEquals("Ann <ann@example.org>", message.getFrom()[0].toString());
                assertEquals("bob@example.org", message.getRecipients(Message.RecipientType.TO)[0].toString());
                assertEquals("carl@example.net", message.getRecipients(Message.RecipientType.CC)[0].toString());
                assertEquals("Greetings", message.getSubject());
                // trim drops any line break the body gains in transit.
                assertEquals("Hello Bob", MailUtil.getContent(message).trim());
            }
        } finally {
            // Stops the server even when an assertion fails, freeing its port for later tests.
            greenMail.stop();
        }
    }
}
