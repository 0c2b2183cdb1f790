package obvatia.x.controller.billing.routecheckin;

import static org.assertj.core.api.Assertions.assertThat;

import obvatia.WebSession;
import obvatia.bl.applicationaccess.Contact;
import obvatia.x.helper.ContactsTableObject;
import obvatia.x.util.ConversationBean;

import java.util.Date;

import org.junit.jupiter.api.Test;

/**
 * A contact of route check-in opened on its details page: a follow-up note added with a new
 * status, and the route made its follow-up owner.
 */
class ContactsJobTest {

	@Test
	void followUpNoteAndOwnerSaved() throws Exception {
		WebSession web = WebSession.login("/x");
		Contact[] contacts = web.server.inServerSession(mgr -> {
			Contact[] made = new Contact[2];
			for (int i = 0; i < 2; i++) {
				made[i] = new Contact();
				made[i].setBusinessUnit(web.server.businessUnit);
				made[i].setCallNumber(9300 + i);
				made[i].setStatus(2);
				mgr.genericCreate(made[i]);
			}
			return made;
		});
		// what opening the row of the contacts tab leaves in the conversation
		web.bean(ConversationBean.class).set(ContactsForm.class, "currentObject", new ContactsTableObject(contacts[1]));

		web.view("/contactDetails.xhtml");
		assertThat(web.bean(ContactDetailsController.class).getForm().getContact().getCallNumber()).isEqualTo(9301);
		ContactFollowUpNoteController note = web.bean(ContactFollowUpNoteController.class);
		note.getForm().setNewFollowUpNote("called back");
		note.getForm().setNewDefaultStatus(3);
		assertThat(note.approveAction()).startsWith("/contactDetails.xhtml");

		ContactDetailsController details = web.view("/contactDetails.xhtml").bean(ContactDetailsController.class);
		assertThat(details.getForm().getContact().getStatus()).isEqualTo(3);
		assertThat(details.formatFollowUpNotes()).contains("called back");
		details.getForm().setFollowUpByRoute(true);
		details.getForm().setFollowUpDate(new Date());
		assertThat(details.approveAction()).startsWith("/contactDetails.xhtml");
		assertThat(web.view("/contactDetails.xhtml").bean(ContactDetailsController.class).getForm().isFollowUpByRoute()).isTrue();
		assertThat(web.messages).isEmpty();
	}
}
