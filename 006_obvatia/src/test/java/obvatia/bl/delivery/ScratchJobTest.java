package obvatia.bl.delivery;

import obvatia.JobServer;
import org.junit.jupiter.api.Test;
import java.io.*;
import java.net.*;
import java.nio.file.*;

class ScratchJobTest {
	@Test
	void loop() throws Exception {
		JobServer s = JobServer.get();
		System.out.println("CLIENT BU " + s.client().getCurrentBusinessUnit());
		Path dir = Paths.get("/tmp/dtry");
		long end = System.currentTimeMillis() + 3600_000L * 3;
		while (System.currentTimeMillis() < end) {
			Path req = dir.resolve("req");
			if (Files.exists(req)) {
				String cls = Files.readString(req).trim();
				Files.delete(req);
				if (cls.equals("quit")) return;
				StringWriter sw = new StringWriter();
				PrintWriter pw = new PrintWriter(sw);
				try (URLClassLoader cl = new URLClassLoader(new URL[] { dir.resolve("classes").toUri().toURL() }, getClass().getClassLoader())) {
					Object r = cl.loadClass(cls).getMethod("run", JobServer.class).invoke(null, s);
					pw.println("RESULT: " + r);
				} catch (Throwable t) {
					t.printStackTrace(pw);
				}
				pw.flush();
				Files.writeString(dir.resolve("out.tmp"), sw.toString());
				Files.move(dir.resolve("out.tmp"), dir.resolve("out"), StandardCopyOption.REPLACE_EXISTING);
			}
			Thread.sleep(300);
		}
	}
}
