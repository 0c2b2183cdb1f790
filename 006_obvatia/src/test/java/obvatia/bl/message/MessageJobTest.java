/*
 * Writes two small log files into a temporary folder and stores an e-mail setting for the plant
 * with document type 35. It hands both file paths to the message manager inside a nested dummy
 * session opened within a server session. It then finds the message IDs through the attachment
 * table by the file-name prefix. Over the client it checks that a message has the setting's
 * subject as its source and its recipient as the e-mail target.
 */
package obvatia.bl.message;

import static org.junit.jupiter.api.Assertions.assertEquals;

import obvatia.JobServer;
import obvatia.bl.IMessageMgr;
import obvatia.bl.applicationaccess.EmailSetting;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.dal.applicationaccess.SqlRunner;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Messages the server makes for sending: diagnostic files, each a message with its e-mail and attachment. */
class MessageJobTest {

	@Test
	void diagnosticFilesBecomeMessages(@TempDir Path folder) throws Exception {
		JobServer server = JobServer.get();
		EmailSetting setting = new EmailSetting();
		setting.setPlant(server.plant);
		setting.setDocumentType(35);
		setting.setFromAccount("server@example.com");
		setting.setToAccount("support@example.com");
		setting.setSubject("Diagnostic");
		server.inServerSession(mgr -> mgr.genericCreate(setting));
		Path first = Files.writeString(folder.resolve("mjt-first.log"), "first");
		Path second = Files.writeString(folder.resolve("mjt-second.log"), "second");
		ServerSessionMgr sessions = server.bean(ServerSessionMgr.class);
		server.inServerSession(mgr -> {
			// Ended in finally, so a failing call does not leave the nested session open for the
			// rest of the server session.
			ServerSessionMgr.startNestedSession(sessions.createDummySession(server.plant));
			try {
				server.bean(MessageMgr.class).fillMessageDetailsForDiagnostic(List.of(first.toString(), second.toString()));
			} finally {
				ServerSessionMgr.endNestedSession();
			}
			return null;
		});

		// Ordered by attachment name, so the second ID is the message of mjt-second.log.
		List<Long> ids = server.inServerTransaction(mgr -> SqlRunner.list("select MESSAGE_ID from MESSAGE_ATTACHEMENTS where ATTACHEMENTNAME like 'mjt-%' order by ATTACHEMENTNAME",
				rs -> rs.getLong(1)));
		// One message per file.
		assertEquals(2, ids.size());
		IMessageMgr messages = server.client().getMessageMgr(null);
		assertEquals("Diagnostic", messages.genericLoad(ids.get(1), Message.class).getMessageSource());
		assertEquals("support@example.com", messages.genericLoad(ids.get(1), MessageEmail.class).getTo());
	}
}
