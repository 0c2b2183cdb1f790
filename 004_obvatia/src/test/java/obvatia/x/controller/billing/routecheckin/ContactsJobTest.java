package obvatia.x.controller.billing.routecheckin;

import static org.assertj.core.api.Assertions.assertThat;

import obvatia.WebSession;
import obvatia.bl.applicationaccess.Contact;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.Stop;
import obvatia.x.helper.RouteCheckinTableObject;
import obvatia.x.model.billing.RouteCheckInForm;
import obvatia.x.util.ConversationBean;

import jakarta.faces.application.FacesMessage;

import java.util.Date;

import org.junit.jupiter.api.Test;
import org.primefaces.component.datatable.DataTable;

/**
 * The contacts tab of an opened route: the contacts made at its stops listed (those of other routes
 * only when shown for all routes), one opened on its details page, a follow-up note added with a new
 * status, a user chosen as follow-up owner (a note then asks for saving first), and the route made its
 * follow-up owner in the user's place; no owner refused.
 */
class ContactsJobTest {

	@Test
	void followUpNoteAndOwnerSaved() throws Exception {
		WebSession web = WebSession.login("/x");
		RouteControl rc = web.routeControl("RCC1");
		Stop[] stops = { web.stop(rc, 1), web.stop(rc, 2), web.stop(web.routeControl("RCC2"), 1) };
		web.server.inServerSession(mgr -> {
			// Stops 0 and 1 belong to RCC1 and stop 2 to RCC2, so call number 9302 is the contact
			// of the other route.
			for (int i = 0; i < 3; i++) {
				Contact contact = new Contact();
				contact.setBusinessUnit(web.server.businessUnit);
				contact.setCallNumber(9300 + i);
				contact.setStatus(2);
				contact.setStop(stops[i]);
				mgr.genericCreate(contact);
			}
			return null;
		});
		web.bean(ConversationBean.class).set(RouteCheckInForm.class, "currentObject", new RouteCheckinTableObject(rc));

		ContactsController tab = web.view("/routeCheckInContacts.xhtml").bean(ContactsController.class);
		// By default only the contacts of RCC1's stops are listed, in this order: 9300, then 9301.
		assertThat(tab.getForm().getObjectsList()).extracting(c -> c.getCt().getCallNumber()).containsExactly(9300L, 9301L);
		tab.getForm().setShowForAllRoutes(true);
		tab.loadTableRecords();
		// This checks contains rather than containsExactly, because contacts of other routes
		// already on the server may be listed too.
		assertThat(tab.getForm().getObjectsList()).extracting(c -> c.getCt().getCallNumber()).contains(9300L, 9301L, 9302L);
		tab.getForm().setShowForAllRoutes(false);
		tab.loadTableRecords();
		tab.getForm().setDataTable(new DataTable());
		// Row 1 is contact 9301, which MODIFY opens on the details page, as checked below.
		tab.getForm().setSelectedObject(tab.getForm().getObjectsList().get(1));
		assertThat(tab.getForm().operationPerformed("MODIFY")).startsWith("/contactDetails.xhtml");

		web.view("/contactDetails.xhtml");
		assertThat(web.bean(ContactDetailsController.class).getForm().getContact().getCallNumber()).isEqualTo(9301);
		ContactFollowUpNoteController note = web.bean(ContactFollowUpNoteController.class);
		note.getForm().setNewFollowUpNote("called back");
		note.getForm().setNewDefaultStatus(3);
		// Approving saves the note with the new status 3, which the details page viewed anew reads
		// back.
		assertThat(note.approveAction()).startsWith("/contactDetails.xhtml");

		ContactDetailsController details = web.view("/contactDetails.xhtml").bean(ContactDetailsController.class);
		assertThat(details.getForm().getContact().getStatus()).isEqualTo(3);
		assertThat(details.formatFollowUpNotes()).contains("called back");
		// a user chosen in the follow-up menu, which the page reports as changed: a note asks for saving first
		details.getForm().setFollowUpByUser(web.server.user);
		details.setValuesChanged();
		details.actionAddFollowUpNote();
		assertThat(web.messages).extracting(FacesMessage::getSummary).containsExactly("Save the contact first");
		// the route checked as the owner takes the user's place
		details.getForm().setFollowUpByRoute(true);
		// Checking the route clears the user owner, so the route and a user are not both owners.
		details.changeFollowUpByRoute();
		assertThat(details.getForm().getFollowUpByUser()).isNull();
		details.getForm().setFollowUpDate(new Date());
		assertThat(details.approveAction()).startsWith("/contactDetails.xhtml");
		ContactDetailsController saved = web.view("/contactDetails.xhtml").bean(ContactDetailsController.class);
		assertThat(saved.getForm().isFollowUpByRoute()).isTrue();
		assertThat(saved.getForm().getFollowUpByUser()).isNull();
		assertThat(web.messages).isEmpty();
		// neither the route nor a user as the owner: refused
		saved.getForm().setFollowUpByRoute(false);
		saved.changeFollowUpByRoute();
		// A null outcome keeps the page open, and the single message is the refusal.
		assertThat(saved.approveAction()).isNull();
		assertThat(web.messages).hasSize(1);
	}
}
