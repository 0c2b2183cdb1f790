package obvatia.bl.applicationaccess;

import static org.junit.jupiter.api.Assertions.assertEquals;

import obvatia.JobServer;
import obvatia.proxy.ProxyAppServer;

import org.junit.jupiter.api.Test;

/** Application access as the desktop client uses it, on the shared job server. */
class ApplicationAccessJobTest {

	@Test
	void loginGivesTheWorkstationsBusinessUnitAndPlant() throws Exception {
		ProxyAppServer client = JobServer.get().client();
		assertEquals("BU1", client.getCurrentBusinessUnit().getCode());
		assertEquals("P1", client.getCurrentPlant().getCode());
	}
}
