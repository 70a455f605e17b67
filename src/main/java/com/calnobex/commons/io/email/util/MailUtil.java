/*
 * Builds, reads, sends and inspects JavaMail messages for a mailbox described by IMailBoxSettings.
 * The receive side opens a POP3 store, and the send side chains createSentProperties,
 * getSmtpSession and connectSmtpTransport into a connected SMTPTransport that sendSingleMessage
 * uses. The reading helpers walk a message's MIME tree recursively to pull out quoted reply text,
 * URLs, decoded subjects and encoded words. Every protocol name, property key and content-type
 * fragment comes from the static STRINGS table, which the class initializer fills before any
 * method or constant here is used. Session properties are layered on the system properties as
 * defaults, so the settings written here never change the JVM-wide properties.
 */
package com.calnobex.commons.io.email.util;

import com.calnobex.commons.io.IOUtils;
import com.calnobex.commons.io.email.data.IMailBoxSettings;
import com.calnobex.commons.io.email.data.IMailMessage;
import com.calnobex.commons.io.email.data.IProtocolSettingsTO;
import com.calnobex.commons.io.email.data.MailProgressInfo;
import com.calnobex.commons.io.utils.URLCollector;
import com.calnobex.commons.util.LoggerOutput;
import com.calnobex.commons.util.RegPatternUtil;
import com.calnobex.commons.util.StringUtil;
import com.calnobex.commons.util.UnicodeURL;
import com.calnobex.commons.util.UnicodeURLFactory;
import com.calnobex.commons.util.Util;
import com.sun.mail.pop3.POP3Folder;
import com.sun.mail.smtp.SMTPTransport;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.mail.FetchProfile;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.UIDFolder;
import javax.mail.URLName;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimeUtility;
import javax.mail.util.SharedByteArrayInputStream;

import org.apache.commons.validator.routines.UrlValidator;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Static-only utility; the private constructor blocks instantiation.
 */
public class MailUtil {

    private static final Logger logger = LoggerFactory.getLogger(MailUtil.class);

    // string literals are kept in encoded form and restored once when the class is loaded
    private static final String[] STRINGS = decodeStrings();

    /**
     * Port constants exposed for callers; no method here reads them, since ports always come from
     * the protocol settings.
     */
    public static final int DEFAULT_SMTP_PORT = 25;
    public static final int SECURE_SMTP_PORT = 465;

    /**
     * These three constants are copied from STRINGS during class initialization, so they depend on
     * STRINGS being declared above them.
     */
    public static final String TEXT_HTML_CONTENT_TYPE = STRINGS[28];
    public static final String TEXT_PLAIN_CONTENT_TYPE = STRINGS[23];
    public static final String MULTIPART_CONTENT_TYPE = STRINGS[21];

    private MailUtil() {
    }

    /**
     * Fills a 47-slot table from two segments, and the second segment starts writing at the index
     * where the first stopped, so their order fixes each string's index.
     */
    private static String[] decodeStrings() {
        String[] strings = new String[47];
        int count = decodeSegment("", 7, strings, 0);
        decodeSegment("", 19, strings, count);
        return strings;
    }

    // each chunk is preceded by a char holding its length, except the first one
    private static int decodeSegment(String data, int firstLength, String[] strings, int count) {
        if (data.isEmpty()) return count;
        int chunkLength = firstLength;
        int pos = 0;
        while (true) {
            strings[count++] = decodeChunk(data.substring(pos, pos + chunkLength));
            pos += chunkLength;
            if (pos >= data.length()) {
                return count;
            }
            chunkLength = data.charAt(pos);
            pos++;
        }
    }

    /**
     * Each char is XORed with a key that repeats every 7 positions. Interning lets identical
     * decoded strings share one instance.
     */
    private static String decodeChunk(String chunk) {
        char[] chars = chunk.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            chars[i] = (char) (chars[i] ^ keyAt(i));
        }
        return new String(chars).intern();
    }

    private static int keyAt(int index) {
        switch (index % 7) {
            case 0:
                return 3;
            case 1:
                return 50;
            case 2:
                return 23;
            case 3:
                return 28;
            case 4:
                return 93;
            case 5:
                return 5;
            default:
                return 120;
        }
    }

    /**
     * Builds a display-name address as name, the STRINGS[16] separator, the address and a closing
     * '>'. A name containing a comma is wrapped in double quotes, so that a later address-list
     * parse does not split it. An empty address gives null, and an empty name gives the bare
     * address.
     */
    public static String getEmail(String name, String address) {
        if (StringUtil.isEmpty(address)) {
            return null;
        }
        if (StringUtil.isEmpty(name)) {
            return address;
        } else {
            if (name.indexOf(',') != -1) {
                name = '"' + name + '"';
            }
            return name + STRINGS[16] + address + '>';
        }
    }

    /**
     * Checks that the POP3 settings work by connecting, opening the folder named by STRINGS[38]
     * read-only and fetching UIDs for all messages; success means it returns without throwing. The
     * finally block closes the folder whenever it was opened, even if a fetch fails or
     * checkInterrupted throws, and try-with-resources then closes the store.
     */
    public static void testPOP3(IMailBoxSettings mailBoxSettings, MailProgressInfo mailProgressInfo) throws MessagingException, InterruptedException {
        try (Store store = connectToPOP3(mailBoxSettings,  mailProgressInfo)) {
            Util.checkInterrupted();

            POP3Folder pop3Folder = (POP3Folder) store.getFolder(STRINGS[38]);
            try {
                Util.checkInterrupted();
                pop3Folder.open(Folder.READ_ONLY);
                Util.checkInterrupted();

                FetchProfile fp = new FetchProfile();
                fp.add(UIDFolder.FetchProfileItem.UID);
                Util.checkInterrupted();
                Message[] msgs = pop3Folder.getMessages();
                Util.checkInterrupted();
                pop3Folder.fetch(msgs, fp);
            } finally {
                if (pop3Folder.isOpen()) {
                    pop3Folder.close(true);
                }
            }
        }
    }

    /**
     * Opens and returns a connected POP3 Store; the caller owns it and must close it, as testPOP3
     * does. Progress info is updated before any network call, so a UI can show the server while
     * the connection attempt is pending.
     */
    public static Store connectToPOP3(IMailBoxSettings mailBoxSettings, MailProgressInfo mailProgressInfo) throws MessagingException {
        IProtocolSettingsTO protocolSettingsTO = mailBoxSettings.getReceiveProtocolSettings();

        String host= protocolSettingsTO.getHost();

        int port = protocolSettingsTO.getPort();
        String username = protocolSettingsTO.getUsername();
        String password = protocolSettingsTO.getPassword();

        mailProgressInfo.setServer(host + STRINGS[25]);
        mailProgressInfo.setOperationType(0);

        // For one specific host, STRINGS[43] is prepended to the username, and the changed name
        // goes into both the URL and the authenticator.
        if (host.equals(STRINGS[5])) {
            username = STRINGS[43] + username;
        }
        boolean useSTARTTLS = protocolSettingsTO.isUseSTARTTLS();
        String mailProtocol;
        // Implicit SSL without STARTTLS selects protocol STRINGS[39]. Plain and STARTTLS
        // connections both use STRINGS[7], and STARTTLS is then switched on by configureSsl.
        if (protocolSettingsTO.isUseSSL() && !useSTARTTLS)
            mailProtocol = STRINGS[39];
        else
            mailProtocol = STRINGS[7];
        URLName url = new URLName(mailProtocol, host, port, "",
            username, password);

        // The server timeout is given in seconds and converted to milliseconds, so a timeout of 30
        // is written as "30000". Both timeout keys get the same value.
        Properties props = new Properties(System.getProperties());
        props.setProperty(STRINGS[24] + mailProtocol + STRINGS[37], Integer.toString(mailBoxSettings.getServerTimeout() * 1000));
        props.setProperty(STRINGS[24] + mailProtocol + STRINGS[40], Integer.toString(mailBoxSettings.getServerTimeout() * 1000));
        props.setProperty(STRINGS[24] + mailProtocol + STRINGS[31], STRINGS[4]);
        props.setProperty(STRINGS[24] + mailProtocol + STRINGS[1], STRINGS[4]);

        // Runs for STARTTLS too, not only for implicit SSL, because configureSsl also writes the
        // STARTTLS keys.
        if (protocolSettingsTO.isUseSSL()) {
            configureSsl(props, mailProtocol, port, useSTARTTLS);
        }

        Session session = Session.getInstance(props, new MyPasswordAuthenticator(username, password));

        Store pop3Store = session.getStore(url);

// connect
        pop3Store.connect();

        return pop3Store;
    }

    /**
     * Lays the message out as a root multipart of subtype STRINGS[18]. The root's first body part
     * wraps a letter multipart of subtype STRINGS[35], which holds the plain text and then the
     * HTML. Attached files follow as extra parts of the root, after the letter. Either text may be
     * null, and its part is then left out.
     */
    public static void setMessageContent(MimeMessage message,
        InternetAddress from, InternetAddress[] to, InternetAddress[] cc, InternetAddress[] bcc,
        String plainText, @Nullable String htmlText, String subject,
        File[] attachedFiles) throws MessagingException {
        message.setSubject(subject, StringUtil.UTF_8_ENC);
        // Re-setting the personal name with UTF-8 changes the caller's InternetAddress in place.
        // If the charset is rejected, the catch also skips setFrom, so the message has no From
        // header.
        if (from != null) {
            try {
                from.setPersonal(from.getPersonal(), StringUtil.UTF_8_ENC);
                message.setFrom(from);
            } catch (UnsupportedEncodingException e) {
            }
        }

        setRecipients(message, MimeMessage.RecipientType.TO, to);
        setRecipients(message, MimeMessage.RecipientType.CC, cc);
        setRecipients(message, MimeMessage.RecipientType.BCC, bcc);

// create root part
        MimeMultipart rootPart = new MimeMultipart(STRINGS[18]);
// create message letter part
        MimeMultipart letterPart = new MimeMultipart(STRINGS[35]);

// create MimeBodyPart instance to wrap letter part
        MimeBodyPart letterWrappingPart = new MimeBodyPart();
// add letter part to root part
        rootPart.addBodyPart(letterWrappingPart);
// set wrapped part to content
        letterWrappingPart.setContent(letterPart);

// set rootPart to message
        message.setContent(rootPart);

// set plain text message if needed
        addTextBodyPart(letterPart, plainText);

// set HTML text message if needed
        addAlternativeBodyPart(letterPart, htmlText);

// attach files if needed
        attachFiles(rootPart, attachedFiles);
    }

    private static void addTextBodyPart(Multipart aPart, String aPlainText) throws MessagingException {
        if (aPlainText != null) {
            MimeBodyPart plainTextPart = new MimeBodyPart();
            plainTextPart.setContent(aPlainText, STRINGS[29]);
            aPart.addBodyPart(plainTextPart);
        }
    }

    private static void addAlternativeBodyPart(Multipart aPart, String aHTMLText) throws MessagingException {
        if (aHTMLText != null) {
            MimeBodyPart htmlPart = new MimeBodyPart();
            htmlPart.setContent(aHTMLText, STRINGS[26]);
            aPart.addBodyPart(htmlPart);
        }
    }

    /**
     * A null or empty array attaches nothing. A file whose attachFile throws IOException is logged
     * and skipped, and the remaining files are still attached.
     */
    private static void attachFiles(Multipart aPart, File[] aFiles) throws MessagingException {

        if (aFiles != null && aFiles.length > 0)
            for (File fileToAttach : aFiles) {
                try {
                    MimeBodyPart attachedPart = new MimeBodyPart();
                    attachedPart.attachFile(fileToAttach);
                    aPart.addBodyPart(attachedPart);
                } catch (IOException ex) {
                    logger.error("", ex);
                }
            }
    }

    /**
     * A null array leaves that header untouched. Each address's personal name is re-encoded in
     * UTF-8 in place; an address whose charset fails keeps its old name and is still set.
     */
    private static void setRecipients(MimeMessage message, Message.RecipientType type,
        InternetAddress[] addresses) throws MessagingException {
        if (addresses != null) {
            for (InternetAddress address : addresses) {
                try {
                    address.setPersonal(address.getPersonal(), StringUtil.UTF_8_ENC);
                } catch (UnsupportedEncodingException e) {
                }
            }
            message.setRecipients(type, addresses);
        }
    }


    /**
     * Returns -1 when the stream cannot be read, which keeps failure apart from an empty body of 0
     * bytes.
     */
    public static int countBytes(Message message) {
        try {
            return Util.countBytes(message.getInputStream());
        } catch (IOException | MessagingException e) {
            logger.error("", e);
            return -1;
        }
    }


    /**
     * Returns string content directly. For a multipart it recurses into only the first body part,
     * so in a text-plus-HTML alternative the later parts are ignored. Any other content is read as
     * an InputStream. If the declared charset is unsupported, it falls back to loading the part's
     * raw input stream.
     */
    public static String getContent(Part part) throws IOException, MessagingException {
        try {
            Object content = part.getContent();
            if (content instanceof String) {
                return (String)content;
            } else if (content instanceof MimeMultipart) {
                return getContent(((MimeMultipart)content).getBodyPart(0));
            } else {
                return IOUtils.load((InputStream) content);
            }
        } catch (UnsupportedEncodingException e) {
            return IOUtils.load(part.getInputStream());
        }
    }


    /**
     * Builds the quoted body of a reply. It starts with StringUtil.createMonoString(5,
     * LINE_SEPARATOR) and then puts each line of the first plain-text part behind the STRINGS[30]
     * prefix. For a body "a\nb" that gives the leading text, then
     * prefix+"a"+separator+prefix+"b"+separator. It returns "" when no text part is found or the
     * text is empty.
     */
    public static String getReMessage(IMailMessage aMailMessage) throws MessagingException, IOException {
        String bodyText = findTextContent(aMailMessage.getMessage());
        if (StringUtil.isEmpty(bodyText)) {
            return "";
        }
        StringBuilder res = new StringBuilder(StringUtil.createMonoString(5, StringUtil.LINE_SEPARATOR));
        for (String line : StringUtil.splitLines(bodyText)) {
            res.append(STRINGS[30]);
            res.append(line);
            res.append(StringUtil.LINE_SEPARATOR);
        }
        return res.toString();
    }

    /**
     * A depth-first search that returns the first part whose content type contains the plain-text
     * fragment, or null if no part matches. contains() is used so that parameters such as charset
     * on the header do not stop the match.
     */
    private static String findTextContent(Part part) throws MessagingException, IOException {
        String contentType = part.getContentType();
        if (contentType.contains(TEXT_PLAIN_CONTENT_TYPE)) {
            return MailUtil.getContent(part);
        }
        if (contentType.contains(MULTIPART_CONTENT_TYPE)) {
            Multipart multiPart = (Multipart) part.getContent();

            int numberOfParts = multiPart.getCount();

            for (int partCount = 0; partCount < numberOfParts; partCount++) {
                String foundText = findTextContent(multiPart.getBodyPart(partCount));
                if (foundText != null) {
                    return foundText;
                }
            }
        }
        return null;
    }

    /**
     * The TreeSet ordered by Util::compare drops URLs that the comparator treats as equal, and
     * returns the rest in comparator order.
     */
    public static Collection<UnicodeURL> getURLsFromEmail(IMailMessage mailMessage) {
        SortedSet<UnicodeURL> res = new TreeSet<UnicodeURL>(Util::compare);
        collectUrls(res, mailMessage.getMessage());
        return res;
    }

    /**
     * Null settings count as empty, and so do settings where any one of host, port, username or
     * password is empty.
     */
    public static boolean isEmptyEmailSettings(IProtocolSettingsTO mailSettings) {
        if(mailSettings != null) {
            boolean hostIsEmpty = StringUtil.isEmpty(mailSettings.getHost());
            boolean portIsEmpty = StringUtil.isEmpty(mailSettings.getPort());
            boolean usernameIsEmpty = StringUtil.isEmpty(mailSettings.getUsername());
            boolean passwordIsEmpty = StringUtil.isEmpty(mailSettings.getPassword());
            return hostIsEmpty || portIsEmpty || usernameIsEmpty || passwordIsEmpty;
        } else {
            return true;
        }
    }

    /**
     * Parts that carry a file name are skipped, so URLs inside attachments are ignored. The
     * else-if chain matches content-type fragments by substring, so a type that matches more than
     * one fragment takes the first branch. Any exception ends only this part's scan, and URLs
     * already added to aSet stay there.
     */
    private static void collectUrls(Collection<UnicodeURL> aSet, Part part) {
        try {
            String contentType = part.getContentType();

            if (!StringUtil.isEmpty(part.getFileName())) {
                return;
            }
            // Text found by the URL regex is kept only if UrlValidator accepts it, which drops
            // matches that are not full URLs.
            if (contentType.contains(STRINGS[33])) {
                List<UnicodeURL> foundURLs = extractUrls(MailUtil.getContent(part));
                UrlValidator validator = new UrlValidator();

                for (UnicodeURL foundURL : foundURLs) {
                    if (validator.isValid(foundURL.toString())) {
                        aSet.add(foundURL);
                    }
                }
            } else if (contentType.contains(STRINGS[3])) {
                // This branch uses URLCollector and keeps only its HTTP-type URLs, with no
                // UrlValidator check.
                URLCollector collector = new URLCollector(null, MailUtil.getContent(part));
                aSet.addAll(collector.getUrls(URLCollector.URL_TYPE_HTTP));
            } else if (contentType.contains(STRINGS[46])) {
                Multipart multiPart = (Multipart) part.getContent();

                int numberOfParts = multiPart.getCount();

                for (int partCount = 0; partCount < numberOfParts; partCount++) {
                    collectUrls(aSet, multiPart.getBodyPart(partCount));
                }
            } else if (contentType.contains(STRINGS[2])) {
                Object content = part.getContent();
                if (content instanceof MimeMessage) {
                    collectUrls(aSet, (MimeMessage) content);
                } else if (content instanceof SharedByteArrayInputStream) {
                    List<UnicodeURL> foundURLs = extractUrls(IOUtils.load((InputStream) content));
                    UrlValidator validator = new UrlValidator();

                    for (UnicodeURL foundURL : foundURLs) {
                        if (validator.isValid(foundURL.toString())) {
                            aSet.add(foundURL);
                        }
                    }
                }
            }
        } catch (MessagingException | IOException | InterruptedException e) {
        }
    }

    private static List<UnicodeURL> extractUrls(String aTextContent) {
        List<UnicodeURL> foundURLs = new ArrayList<>();
        for (String aFound : StringUtil.find(aTextContent, RegPatternUtil.URL_REGEX)) {
            try {
                foundURLs.add(UnicodeURLFactory.getInstance().createUnicodeURL(aFound.toLowerCase()));
            } catch (MalformedURLException ignored) {
            }
        }
        return foundURLs;
    }

    /**
     * Repeatedly finds STRINGS[36] from position start and decodes capture group 1 with
     * MimeUtility. When decoding changes the text, every literal occurrence is replaced and the
     * search restarts from the same start on the new string. When it does not change the text,
     * start moves one past the match, so the loop always ends. Null input returns null.
     */
    public static String decodeText(String aMessage) {
        if (aMessage == null) return null;

        int start = 0;
        Pattern pattern = Pattern.compile(STRINGS[36]);
        String textToDecode;
        while (true) {
            Matcher matcher = pattern.matcher(aMessage);
            if (!matcher.find(start)) break;
            textToDecode = matcher.group(1);
            String decodedText;
            try {
                decodedText = MimeUtility.decodeText(textToDecode);
            } catch (UnsupportedEncodingException e) {
                decodedText = textToDecode;
            }
            if (!decodedText.equals(textToDecode)) {
                aMessage = aMessage.replace(textToDecode, decodedText);
            } else start = matcher.start() + 1;
        }
        return aMessage;
    }


    /**
     * For a MimeMessage, reads only the first raw STRINGS[0] header, because a null delimiter
     * drops any repeats, and decodes it itself. A value starting with STRINGS[19] has every space
     * removed first. Folding CR/LFs are then removed and encoded words decoded. If the charset is
     * unsupported, the value from before unfolding is returned. Other Message types use
     * getSubject().
     */
    public static String getSubject(Message aMessage) throws MessagingException {
        if (aMessage instanceof MimeMessage) {
            String subject = ((MimeMessage) aMessage).getHeader(STRINGS[0], null);
            if (subject == null) return null;

            if (subject.startsWith(STRINGS[19])) {
                subject = subject.replaceAll(" ", ""); // remove spaces
            }

            try {
                subject = MimeUtility.decodeText(MimeUtility.unfold(subject)); // remove CR/LFs, then decode
            } catch (UnsupportedEncodingException e) {
            }

            return subject;
        } else {
            return aMessage.getSubject();
        }
    }

    /**
     * Plain substring test on str; str must not be null.
     */
    public static boolean isTwoStepVerification(String str) {
        return str.contains(STRINGS[8]);
    }

    /**
     * Plain substring test on str; str must not be null.
     */
    public static boolean isNeedAllowLessSecureApps(String str) {
        return str.contains(STRINGS[6]);
    }

    /**
     * Builds SMTP session properties using the same rule as POP3: implicit SSL without STARTTLS
     * selects STRINGS[11], and otherwise STRINGS[20], which is stored under STRINGS[12]. The host
     * key is written only for a non-empty host. Port and both timeouts are always written, with
     * timeouts in milliseconds, and the auth flag is set only when requireAuth is true.
     */
    public static Properties createSentProperties(IMailBoxSettings mailBoxSettings) {
        IProtocolSettingsTO protocolSettingsTO = mailBoxSettings.getSendProtocolSettings();
        int port = protocolSettingsTO.getPort();
        String host = protocolSettingsTO.getHost();

        Properties props = new Properties(System.getProperties());
        boolean useSTARTTLS = protocolSettingsTO.isUseSTARTTLS();
        String protocol;
        if (protocolSettingsTO.isUseSSL() && !useSTARTTLS) {
            protocol = STRINGS[11];
        } else {
            protocol = STRINGS[20];
        }
        props.setProperty(STRINGS[12], protocol);

        if (protocolSettingsTO.isUseSSL()) {
            configureSsl(props, protocol, port, useSTARTTLS);
        }

        if (!StringUtil.isEmpty(host)) {
            props.setProperty(STRINGS[24] + protocol + STRINGS[41], host);
        }

        props.setProperty(STRINGS[24] + protocol + STRINGS[14], Integer.toString(port));
        props.setProperty(STRINGS[24] + protocol + STRINGS[34], Integer.toString(mailBoxSettings.getServerTimeout() * 1000));
        props.setProperty(STRINGS[24] + protocol + STRINGS[15], Integer.toString(mailBoxSettings.getServerTimeout() * 1000));

        if (protocolSettingsTO.isRequireAuth())
            props.setProperty(STRINGS[24] + protocol + STRINGS[22], STRINGS[4]);

        return props;
    }

    /**
     * Always writes one property keyed under STRINGS[32] for the protocol. With STARTTLS it adds
     * three keys under the STRINGS[24] prefix, one of which holds the port.
     */
    private static void configureSsl(Properties props, String protocolType, int port, boolean useStartTLS) {
        props.setProperty(STRINGS[32] + protocolType + STRINGS[10], "");
        if (useStartTLS) {
            props.setProperty(STRINGS[24] + protocolType + STRINGS[17], STRINGS[42]);
            props.setProperty(STRINGS[24] + protocolType + STRINGS[45], Integer.toString(port));
            props.setProperty(STRINGS[24] + protocolType + STRINGS[44], STRINGS[13]);
        }
    }

    /**
     * Carries the credentials chosen by getSmtpSession together with the session built from them,
     * so that connectSmtpTransport logs in with the same user and password. The fields are set
     * only in the constructor.
     */
    public static class SessionData {
        private String user;
        private String password;
        private Session session;

        public SessionData(String user, String password, Session session) {
            this.user = user;
            this.password = password;
            this.session = session;
        }

        public String getUser() {
            return user;
        }

        public String getPassword() {
            return password;
        }

        public Session getSession() {
            return session;
        }
    }

    /**
     * The order matters: the properties decide the protocol and SSL keys, the session is built
     * from them, and the transport is then connected with the session's credentials.
     */
    public static SMTPTransport connectToSmtp(IMailBoxSettings mailBoxSettings) throws MessagingException {
        Properties props = createSentProperties(mailBoxSettings);

        SessionData sessionData = getSmtpSession(mailBoxSettings, props);
        return connectSmtpTransport(mailBoxSettings, sessionData);
    }

    /**
     * The protocol choice must match the one createSentProperties made for the same settings, so
     * that the transport reads the keys that were actually written. User and password are null
     * when authentication is not required.
     */
    public static SMTPTransport connectSmtpTransport(IMailBoxSettings mailBoxSettings, SessionData sessionData) throws MessagingException {
        String protocolType;
        if (mailBoxSettings.getSendProtocolSettings().isUseSSL()
            && !mailBoxSettings.getSendProtocolSettings().isUseSTARTTLS()) {

            protocolType = STRINGS[27];
        } else {
            protocolType = STRINGS[9];
        }

// Get transport
        SMTPTransport smtpTransport = (SMTPTransport) sessionData.getSession().getTransport(protocolType);

        int port = mailBoxSettings.getSendProtocolSettings().getPort();

        // Host and port come directly from the send settings, which overrides the host and port
        // properties.
        smtpTransport.connect(mailBoxSettings.getSendProtocolSettings().getHost(), port,
            sessionData.getUser(), sessionData.getPassword());
        return smtpTransport;
    }

    /**
     * When auth is required, credentials come from the receive settings if isUsePOP3Settings is
     * set, and otherwise from the send settings. Without auth, the authenticator, user and
     * password are all null.
     */
    public static SessionData getSmtpSession(IMailBoxSettings mailBoxSettings, Properties props) throws MessagingException {
        String user;
        String password;
        MyPasswordAuthenticator authenticator = null;
        if (mailBoxSettings.getSendProtocolSettings().isRequireAuth()) {
            //take account from POP3 if we don't set specific settings for account for SMTP
            if(mailBoxSettings.getSendProtocolSettings().isUsePOP3Settings()) {
                user = mailBoxSettings.getReceiveProtocolSettings().getUsername();
                password = mailBoxSettings.getReceiveProtocolSettings().getPassword();
            } else {
                user = mailBoxSettings.getSendProtocolSettings().getUsername();
                password = mailBoxSettings.getSendProtocolSettings().getPassword();
            }
            authenticator = new MyPasswordAuthenticator(user, password);
        } else {
            user = null;
            password = null;
        }
//Open a session
        Session session = Session.getInstance(props, authenticator);
        // Debugging is always on, and JavaMail's protocol trace is sent to this class's logger at
        // debug level instead of standard output.
        session.setDebugOut(new LoggerOutput(s -> {
            logger.debug(s);
            return null;
        }));
        session.setDebug(true);
        return new SessionData(user, password, session);
    }

    /**
     * Rebuilds the stored message in the given session before sending: the first From address, TO,
     * and CC or BCC only when the IMailMessage's own CC or BCC string is non-empty. The subject is
     * re-encoded in UTF-8 and the sent date is set to now. Multipart content is reused as the same
     * object, and anything else is cast to String. The stored message must have at least one From
     * address. The send goes to all recipients of the rebuilt message.
     */
    public static MimeMessage sendSingleMessage(IMailMessage curMessage, SMTPTransport smtpTransport, Session session)
        throws MessagingException, IOException {
        MimeMessage mes = (MimeMessage) curMessage.getMessage();

        MimeMessage message = new MimeMessage(session);
        message.setFrom(mes.getFrom()[0]);
        message.setRecipients(MimeMessage.RecipientType.TO, mes.getRecipients(Message.RecipientType.TO));
        if (!StringUtil.isEmpty(curMessage.getCC())) {
            message.setRecipients(MimeMessage.RecipientType.CC, mes.getRecipients(Message.RecipientType.CC));
        }
        if (!StringUtil.isEmpty(curMessage.getBCC())) {
            message.setRecipients(MimeMessage.RecipientType.BCC, mes.getRecipients(Message.RecipientType.BCC));
        }
        message.setSubject(mes.getSubject(), StringUtil.UTF_8_ENC);
        Object content = mes.getContent();
        if (content instanceof MimeMultipart) {
            message.setContent((MimeMultipart) content);
        } else {
            message.setText((String) content, StringUtil.UTF_8_ENC);
        }
        message.setSentDate(new Date(System.currentTimeMillis()));

        smtpTransport.sendMessage(message, message.getAllRecipients());

        return message;
    }

    /**
     * Delegates to InternetAddress.parse, which splits a comma-separated list and throws
     * AddressException on malformed input; a null argument throws before parsing.
     */
    public static InternetAddress[] parseInternetAddress(String from) throws AddressException {
        return InternetAddress.parse(from.replaceAll("", "").replaceAll("", ""));
    }
}
