/*
 * Sends the dev notification through EmailDistributor to a GreenMail SMTP server on a free local
 * port, then checks the recipient, the subject and that the template placeholders hold the given
 * client and message values.
 */
package escort.wf.disp.mail;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;
import java.util.Map;

import javax.mail.internet.MimeMessage;

import org.junit.jupiter.api.Test;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

import escort.server.properties.MapLoader;

class EmailDistributorTest {

    @Test
    void sendToDevSendsTheTemplateWithItsVariablesFilledIn() throws Exception {
        int port;
        // Binding port 0 lets the system pick a free port, which is released as soon as the socket
        // closes so GreenMail can take it.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        GreenMail greenMail = new GreenMail(new ServerSetup(port, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
        greenMail.start();
        try {
            Map<String, String> properties = MapLoader.loadFromResource("/mail.properties", EmailDistributor.class);
            // Overriding the port from the resource points the distributor at the test server.
            properties.put("mail.port", Integer.toString(port));

            new EmailDistributor(properties).sendToDev(Map.of("client", "DEMO", "message", "Batch 7 failed"));

            MimeMessage[] messages = greenMail.getReceivedMessages();
            assertEquals(1, messages.length);
            assertEquals("dev@localhost", messages[0].getAllRecipients()[0].toString());
            assertEquals(properties.get("email.dev.subject"), messages[0].getSubject());
            String body = GreenMailUtil.getBody(messages[0]);
            assertTrue(body.contains("<p>Client: DEMO</p>") && body.contains("<p>Batch 7 failed</p>"), body);
        } finally {
            // Stopped in finally so a failed assertion does not leave the server holding the port.
            greenMail.stop();
        }
    }
}
