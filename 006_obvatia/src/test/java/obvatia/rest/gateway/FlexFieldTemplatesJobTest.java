/*
 * Tests flex field template groups over HTTP. Dialog D9610 with flex fields is created in a server
 * session, then groups G1 and G2 are posted. G2's description is patched, G1 is deleted, and the
 * list and single-template reads must match those changes.
 */
package obvatia.rest.gateway;

import static obvatia.bl.customer.CustomerJobTest.rest;
import static org.assertj.core.api.Assertions.assertThat;

import obvatia.JobServer;
import obvatia.bl.applicationaccess.Dialogs;

import org.junit.jupiter.api.Test;

/**
 * Flex field templates (groups) of a dialog with flex fields added, changed, read and removed over
 * REST /gateway/flexFieldTemplates.
 */
class FlexFieldTemplatesJobTest {

	@Test
	void flexFieldTemplatesAreAddedChangedListedAndRemoved() throws Exception {
		JobServer server = JobServer.get();
		server.inServerSession(mgr -> {
			Dialogs dialog = new Dialogs();
			dialog.setCode("D9610");
			dialog.setActive(true);
			dialog.setFlexFields(true);
			return mgr.genericCreate(dialog);
		});
		for (String group : new String[] { "G1", "G2" }) {
			rest(server, "POST", "/gateway/flexFieldTemplates", "{\"dialog\":\"D9610\",\"flexFieldGroupCode\":\"" + group + "\",\"flexFieldGroupDesc\":\"Group " + group + "\"}");
		}
		// The PATCH names the group by dialog and group code and sends only the new description.
		rest(server, "PATCH", "/gateway/flexFieldTemplates", "{\"dialog\":\"D9610\",\"flexFieldGroupCode\":\"G2\",\"flexFieldGroupDesc\":\"Second group\"}");
		assertThat(rest(server, "GET", "/gateway/flexFieldTemplates?dialogCode=D9610", null).findValuesAsText("flexFieldGroupDesc"))
				.containsExactlyInAnyOrder("Group G1", "Second group");

		// DELETE takes its keys in the query string and sends no body.
		rest(server, "DELETE", "/gateway/flexFieldTemplates?dialogCode=D9610&flexFieldGroupCode=G1", null);
		assertThat(rest(server, "GET", "/gateway/flexFieldTemplates?dialogCode=D9610", null).findValuesAsText("flexFieldGroupCode")).containsExactly("G2");
		// The single-template endpoint answers one object, so the field is read with get rather
		// than collected from a list.
		assertThat(rest(server, "GET", "/gateway/flexFieldTemplates/flexFieldTemplate?dialogCode=D9610&flexFieldGroupCode=G2", null)
				.get("flexFieldGroupDesc").asText()).isEqualTo("Second group");
	}
}
