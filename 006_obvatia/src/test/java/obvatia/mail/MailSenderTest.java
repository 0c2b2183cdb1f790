/*
 * Tests that MailSender reports a failed send as SendEmailException, first with no SMTP settings
 * and then with a port where nothing listens.
 */
package obvatia.mail;

import static org.junit.jupiter.api.Assertions.assertThrows;

import java.net.ServerSocket;

import org.junit.jupiter.api.Test;

/**
 * Mails that cannot be sent are reported as SendEmailException.
 */
class MailSenderTest {

	@Test
	void unreachableServerOrMissingSettingsFail() throws Exception {
		MailSender sender = new MailSender();
		assertThrows(SendEmailException.class, () -> sender.sendEmail("a@example.com", "b@example.com", "s", "body"));

		int freePort;
		// Port 0 lets the system pick a free port. The socket is closed again, so nothing listens
		// there and the connection is refused.
		try (ServerSocket socket = new ServerSocket(0)) {
			freePort = socket.getLocalPort();
		}
		sender.setSmtpServer("localhost");
		sender.setMailPort(freePort);
		assertThrows(SendEmailException.class, () -> sender.sendEmail("a@example.com", "b@example.com", "s", "body"));
	}
}
