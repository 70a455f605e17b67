/*
 * Command-line example that loads a saved .eml file, prints its size, text and From, To and Cc
 * addresses, then relays it over SMTP to the given host and port. The arguments fill a
 * ProtocolSettings, which is wrapped in a MailBoxSettings and handed to MailUtil.getSmtpSession.
 * The returned session data supplies the transport plus the user and password used to connect. The
 * parsed message is wrapped with its Cc and Bcc headers in a MailMessage for
 * MailUtil.sendSingleMessage, and the transport is closed even when sending fails.
 */
import com.calnobex.commons.io.email.data.IMailBoxSettings;
import com.calnobex.commons.io.email.data.IMailMessage;
import com.calnobex.commons.io.email.data.IProtocolSettingsTO;
import com.calnobex.commons.io.email.util.MailUtil;
import com.sun.mail.smtp.SMTPTransport;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.internet.MimeMessage;

public class SendMail {

    public static void main(String[] args) throws Exception {
        // Only three or five arguments are accepted, since user and password must come together;
        // an empty argument also stops the run, so a blank host or password never reaches the
        // session.
        if ((args.length != 3 && args.length != 5) || Arrays.asList(args).contains("")) {
            System.out.println("usage: SendMail <message.eml> <smtp host> <smtp port> [user password]");
            return;
        }
        MimeMessage message;
        try (InputStream in = new FileInputStream(args[0])) {
            // The parse session uses empty properties; it is only needed to build the MimeMessage,
            // and sending later uses the SMTP session.
            message = new MimeMessage(Session.getInstance(new Properties()), in);
        }
        System.out.println("size: " + MailUtil.countBytes(message));
        System.out.println("text: " + MailUtil.getContent(message));
        System.out.println("from: " + addresses(message, "From"));
        System.out.println("to: " + addresses(message, "To"));
        System.out.println("cc: " + addresses(message, "Cc"));

        // With three arguments username and password stay null, which makes isRequireAuth false
        // and so sets mail.smtp.auth to "false" below.
        ProtocolSettings send = new ProtocolSettings(args[1], Integer.parseInt(args[2]),
            args.length == 5 ? args[3] : null, args.length == 5 ? args[4] : null);
        MailBoxSettings mailBox = new MailBoxSettings(send);
        Properties props = new Properties();
        props.setProperty("mail.smtp.auth", Boolean.toString(send.isRequireAuth()));
        MailUtil.SessionData sessionData = MailUtil.getSmtpSession(mailBox, props);
        SMTPTransport transport = (SMTPTransport) sessionData.getSession().getTransport("smtp");
        // Host and port are passed here explicitly rather than read from props, which carry only
        // the auth flag.
        transport.connect(send.getHost(), send.getPort(), sessionData.getUser(), sessionData.getPassword());
        try {
            // getHeader joins repeated Cc or Bcc headers with commas and returns null when a
            // header is absent, so MailMessage may hold null for either.
            MimeMessage sent = MailUtil.sendSingleMessage(new MailMessage(message, message.getHeader("Cc", ","), message.getHeader("Bcc", ",")), transport, sessionData.getSession());
            System.out.println("sent \"" + sent.getSubject() + "\" to " + Arrays.toString(sent.getAllRecipients()));
        } finally {
            transport.close();
        }
    }

    private static String addresses(MimeMessage message, String header) throws MessagingException {
        String value = message.getHeader(header, ",");
        // A missing header prints as an empty string instead of being parsed.
        return value == null ? "" : Arrays.toString(MailUtil.parseInternetAddress(value));
    }

    /**
     * Plain SMTP settings: SSL and STARTTLS are always off, and authentication is required exactly
     * when a username was given.
     */
    static class ProtocolSettings implements IProtocolSettingsTO {
        private final String host;
        private final int port;
        private final String username;
        private final String password;

        ProtocolSettings(String host, int port, String username, String password) {
            this.host = host;
            this.port = port;
            this.username = username;
            this.password = password;
        }

        public String getHost() {
            return host;
        }

        public int getPort() {
            return port;
        }

        public String getUsername() {
            return username;
        }

        public String getPassword() {
            return password;
        }

        public boolean isUseSSL() {
            return false;
        }

        public boolean isUseSTARTTLS() {
            return false;
        }

        public boolean isRequireAuth() {
            return username != null;
        }

        public boolean isUsePOP3Settings() {
            return false;
        }
    }

    static class MailBoxSettings implements IMailBoxSettings {
        private final IProtocolSettingsTO send;

        MailBoxSettings(IProtocolSettingsTO send) {
            this.send = send;
        }

        /**
         * No receive settings, since this example only sends.
         */
        public IProtocolSettingsTO getReceiveProtocolSettings() {
            return null;
        }

        public IProtocolSettingsTO getSendProtocolSettings() {
            return send;
        }

        public int getServerTimeout() {
            return 30;
        }
    }

    static class MailMessage implements IMailMessage {
        private final Message message;
        private final String cc;
        private final String bcc;

        MailMessage(Message message, String cc, String bcc) {
            this.message = message;
            this.cc = cc;
            this.bcc = bcc;
        }

        public Message getMessage() {
            return message;
        }

        public String getCC() {
            return cc;
        }

        public String getBCC() {
            return bcc;
        }
    }
}
