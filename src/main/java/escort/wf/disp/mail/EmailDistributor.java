/*
 * Sends HTML email, built from a classpath template, to one of two recipient groups, dev or
 * support. Settings come from a flat string map, by default loaded from the mail.properties
 * resource. Each send takes its from, to, subject, template, username and password from the keys
 * under the group prefix, while host, port, auth and STARTTLS come from shared unprefixed keys.
 * Every send rebuilds the mail sender before using it, so sendEmail depends on setupEmailSender
 * having run first in setupAndSendEmail.
 */
package escort.wf.disp.mail;

import escort.server.properties.MapLoader;
import escort.server.properties.PropertyManager;
import escort.server.util.FileUtil;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.springframework.mail.javamail.JavaMailSender;
import org.springframework.mail.javamail.JavaMailSenderImpl;
import org.springframework.mail.javamail.MimeMessageHelper;
import org.springframework.mail.javamail.MimeMessagePreparator;

/**
 *
 * This will email up dispositioner issues.
 *
 */
public class EmailDistributor {

    private static final String DEFAULT_MAIL_PROPERTIES_FILE = "/mail.properties";
    private static final String MAIL_HOST = "mail.host";
    private static final String MAIL_PORT = "mail.port";
    private static final String MAIL_SMTP_AUTH = "mail.smtp.auth";
    private static final String MAIL_SMTP_STARTTLS_ENABLE = "mail.smtp.starttls.enable";
    private static final String DEV_PROPERTIES_PREFIX = "email.dev.";
    private static final String SUPPORT_PROPERTIES_PREFIX = "email.support.";

    /**
     * Assigned by setupEmailSender on each send and null until the first one.
     */
    private JavaMailSender mailSender;
    /**
     * One map holds both the shared mail.* keys and the prefixed per-group keys.
     */
    private Map<String,String> properties;

    public EmailDistributor() throws IOException {
        this(loadDefaultProperties());
    }

    public EmailDistributor(Map<String,String> props) {
        this.properties = props;
    }

    public void sendToDev(Map<?, ?> messageProps) {
        setupAndSendEmail(DEV_PROPERTIES_PREFIX, messageProps);
    }

    public void sendToSupport(Map<?, ?> messageProps) {
        setupAndSendEmail(SUPPORT_PROPERTIES_PREFIX, messageProps);
    }

    private static Map<String,String> loadDefaultProperties() throws IOException {
        return MapLoader.loadFromResource(DEFAULT_MAIL_PROPERTIES_FILE, EmailDistributor.class);
    }

    private void setupAndSendEmail(String mailPropertyPrefix, Map<?, ?> messageProps) {
        // The lookups below use bare keys such as to, so this map is read as keyed without the
        // prefix; for example, email.dev.to is read as to.
        final Map<String,String> mailProps = PropertyManager.extractByPrefix(properties, mailPropertyPrefix, true);
        final String from = mailProps.get("from");
        // A single address string, which sendEmail wraps in a one-element list.
        final String to = mailProps.get("to");
        final String subject = mailProps.get("subject");
        final String templateLocation = mailProps.get("template");
        setupEmailSender(mailProps);
        sendEmail(from, to, subject, templateLocation, messageProps);
    }

    private void setupEmailSender(Map<String,String> mailProps) {

        final JavaMailSenderImpl sender = new JavaMailSenderImpl();
        sender.setHost(properties.get(MAIL_HOST));
        // Integer.parseInt throws NumberFormatException if mail.port is missing or not a number,
        // which stops the send.
        sender.setPort(Integer.parseInt(properties.get(MAIL_PORT)));
        sender.setUsername(mailProps.get("username"));
        sender.setPassword(mailProps.get("password"));

        Properties mprops = new Properties();
        // Boolean.parseBoolean gives false for a missing or non-true value, so auth and STARTTLS
        // stay off unless set to true.
        mprops.put(MAIL_SMTP_AUTH, Boolean.parseBoolean(properties.get(MAIL_SMTP_AUTH)));
        mprops.put(MAIL_SMTP_STARTTLS_ENABLE, Boolean.parseBoolean(properties.get(MAIL_SMTP_STARTTLS_ENABLE)));
        sender.setJavaMailProperties(mprops);

        mailSender = sender;

    }


    private void sendEmail(String from, String recipient, String subject, String templateLocation, Map<?, ?> messageProps) {
        sendEmail(from, Arrays.asList(recipient), subject, templateLocation, messageProps);
    }
    /**
     * Sends an email message.
     *
     * @param from The from address.
     * @param recipients The recipient list.
     * @param subject The message subject.
     * @param templateLocation The location of the message body.
     * @param messageProps The message properties for the classpath resource template.
     */
    private void sendEmail(final String from, final List<String> recipients, final String subject, final String templateLocation, final Map<?, ?> messageProps) {
        // The preparator runs inside mailSender.send, so the template is loaded and filled only
        // while the message is being built.
        MimeMessagePreparator preparator = new MimeMessagePreparator() {
            @Override
            public void prepare(MimeMessage mimeMessage) throws Exception {
                MimeMessageHelper message = new MimeMessageHelper(mimeMessage);
                for (String recipient : recipients) {
                    message.addTo(new InternetAddress(recipient));
                }
                message.setFrom(from);
                message.setSubject(subject);
                // getClass() here is the anonymous preparator class, not EmailDistributor, and the
                // template path is resolved with it.
                String messageBody = FileUtil.loadResource(getClass(), templateLocation);

                // Placeholders in the template are filled from messageProps, and the true flag on
                // setText sends the body as HTML.
                messageBody = PropertyManager.substituteVars(messageBody, messageProps);
                message.setText(messageBody, true);
            }
        };

        mailSender.send(preparator);
    }

}
