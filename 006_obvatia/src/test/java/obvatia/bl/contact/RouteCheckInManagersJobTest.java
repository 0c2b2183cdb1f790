/*
 * Exercises the contact and contract managers through the client, as the route check-in uses them.
 * The contact test makes a default resolution and two contacts with status 2, adds a follow-up
 * note to each while changing its status, and checks the status, the notes, the follow-up owner
 * and the default resolution. The contract test stores two route transactions that share a type,
 * route control, customer link and first number value, updates one, approves it and rejects the
 * other. It then checks that the other transaction picked up the update values.
 */
package obvatia.bl.contact;

import static org.assertj.core.api.Assertions.assertThat;

import obvatia.JobServer;
import obvatia.bl.applicationaccess.Contact;
import obvatia.bl.applicationaccess.ContactFollowUpNote;
import obvatia.bl.applicationaccess.ContactResolution;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.RouteTransaction;
import obvatia.bl.billing.RouteTransactionType;
import obvatia.bl.billing.Stop;
import obvatia.bl.contract.IContractMgr;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerLink;

import java.sql.Timestamp;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The contact and contract managers as the route check-in of the web apps calls them through the client.
 */
class RouteCheckInManagersJobTest {

	@Test
	void contactsGetFollowUpNotesStatusesAndFollowUpOwners() throws Exception {
		JobServer server = JobServer.get();
		long[] ids = server.inServerSession(mgr -> {
			ContactResolution resolution = new ContactResolution();
			resolution.setCode("R9200");
			// The default flag is set so that getDefaultContactResolution below returns a
			// resolution with the flag set.
			resolution.setDefaultResolution(true);
			mgr.genericCreate(resolution);
			long[] made = new long[2];
			for (int i = 0; i < 2; i++) {
				Contact contact = new Contact();
				contact.setBusinessUnit(server.businessUnit);
				contact.setCallNumber(9200 + i);
				contact.setStatus(2);
				made[i] = mgr.genericCreate(contact);
			}
			return made;
		});
		IContactMgr contacts = server.client().getContactMgr(null);
		for (long id : ids) {
			Contact contact = contacts.getContactDetailsForRouteCheckIn(id);
			// The first contact is given status 3 and the second status 0. The reads below expect
			// 3 and the original 2, so only the first change is meant to stick.
			contact.setStatus(id == ids[0] ? 3 : 0);
			contacts.processAddFollowUpNoteInRouteCheckIn(contact, note(server, "called back " + id));
		}
		Contact first = contacts.getContactDetailsForRouteCheckIn(ids[0]);
		assertThat(first.getStatus()).isEqualTo(3);
		// The contact's notes text must end with the user name, a colon, a space and the note
		// text.
		assertThat(first.getFollowUpNotes()).endsWith(JobServer.USER + ": called back " + ids[0]);
		assertThat(contacts.getContactFollowUpNotes(ids[1])).extracting(ContactFollowUpNote::getNote).containsExactly("called back " + ids[1]);
		assertThat(contacts.getContactDetailsForRouteCheckIn(ids[1]).getStatus()).isEqualTo(2);
		// two long notes: together past the 4000 characters of the contact's follow-up notes text
		for (int i = 0; i < 2; i++) {
			// Each note is added to a freshly loaded contact, so it builds on the state left by
			// the previous call.
			contacts.processAddFollowUpNoteInRouteCheckIn(contacts.getContactDetailsForRouteCheckIn(ids[1]), note(server, "x".repeat(2500)));
		}
		// The count covers the earlier short note plus both long ones, so all three are still
		// listed as separate notes.
		assertThat(contacts.getContactFollowUpNotes(ids[1])).hasSize(3);

		first.setFollowUpByRoute(true);
		first.setFollowUpByUser(server.user);
		contacts.updateContactSetFollowUpBy(first);
		Contact followedUp = contacts.getContactDetailsForRouteCheckIn(ids[0]);
		assertThat(followedUp.isFollowUpByRoute()).isTrue();
		assertThat(followedUp.getFollowUpByUserName()).isEqualTo(JobServer.USER);
		assertThat(contacts.getDefaultContactResolution().isDefaultResolution()).isTrue();
		assertThat(contacts.isRouteCheckInUserManagerOrDriver(1, 1, server.user.getID())).isFalse();
	}

	private static ContactFollowUpNote note(JobServer server, String text) {
		ContactFollowUpNote note = new ContactFollowUpNote();
		note.setDbFlag('I');
		note.setCreationTimestamp(new Timestamp(System.currentTimeMillis()));
		// This creator name is the one that must appear ahead of the note in the notes text
		// checked above.
		note.setCreatedByUserName(JobServer.USER);
		note.setCreatedByUserID(server.user.getID());
		note.setNote(text);
		return note;
	}

	@Test
	void contractAdjustmentsAreSharedAcrossDeliverySchemesApprovedAndRejected() throws Exception {
		JobServer server = JobServer.get();
		List<RouteTransaction> adjustments = server.inServerSession(mgr -> {
			RouteTransaction[] made = new RouteTransaction[2];
			for (int i = 0; i < 2; i++) {
				RouteTransaction rt = new RouteTransaction();
				// The type, route control and customer link are ID references (505, 9201, 9202),
				// not rows created here. Both transactions share them and NumberValue1, and differ
				// only in NumberValue9 (1 and 2).
				rt.setRouteTransactionType(new RouteTransactionType(505));
				rt.setRouteControl(new RouteControl(9201));
				rt.setCustomerLink(new CustomerLink(9202));
				rt.setNumberValue1(9203);
				rt.setNumberValue9(i + 1);
				mgr.genericCreate(rt);
				// The stop is attached after genericCreate, so it is not stored; it only carries
				// customer 9202 on the objects handed to the contract manager.
				Stop stop = new Stop();
				stop.setCustomer(new Customer(9202));
				rt.setStop(stop);
				made[i] = rt;
			}
			return List.of(made);
		});
		IContractMgr contracts = server.client().getContractMgr(null);
		RouteTransaction first = adjustments.get(0);
		first.setNumberValue11(7);
		first.setNumberValue13(5);
		// Only the first transaction gets 7 and 5, yet the second must read them back. This shows
		// the update reaches other transactions that share the keys set above.
		contracts.updateContractAdjustmentsTransactionsForCheckInDeliveryScreen(first);
		contracts.approveRouteTransactions(List.of(first));
		contracts.rejectRouteTransactions(List.of(adjustments.get(1)));

		RouteTransaction second = contracts.genericLoad(adjustments.get(1).getID(), RouteTransaction.class);
		assertThat(second.getNumberValue11()).isEqualTo(7);
		assertThat(second.getNumberValue13()).isEqualTo(5);
		// A rejected transaction reads approval status 2, and an approved one reads 1.
		assertThat(second.getApprovalStatus()).isEqualTo(2);
		assertThat(contracts.genericLoad(first.getID(), RouteTransaction.class).getApprovalStatus()).isEqualTo(1);
	}
}
