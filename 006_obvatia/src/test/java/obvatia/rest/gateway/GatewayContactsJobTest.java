/*
 * Tests the contact endpoints over HTTP. One transaction creates two customers, contact category
 * K9600, user group G9600 with contact manager on for the server's business unit, user U9600 in
 * that group, and the BU1 sequence SEQ_CONTACTMGR. Both contacts are then posted in one request
 * and listed for U9600, and the call numbers of the two posted contacts are picked out by their
 * notes text. Those call numbers key the follow-up note posts and reads. The second test posts,
 * patches, lists and deletes one contact person of customer 9610.
 */
package obvatia.rest.gateway;

import static obvatia.bl.customer.CustomerJobTest.rest;
import static org.assertj.core.api.Assertions.assertThat;

import obvatia.JobServer;
import obvatia.bl.applicationaccess.BusinessUnitPerUserGroup;
import obvatia.bl.applicationaccess.ContactCategory;
import obvatia.bl.applicationaccess.SysUserProfile;
import obvatia.bl.applicationaccess.UserGroup;
import obvatia.bl.customer.ContactPersonFunction;
import obvatia.bl.customer.CustomerJobTest;
import obvatia.dal.plant.PDBusinessUnit;
import obvatia.util.ABSDateUtils;

import com.fasterxml.jackson.databind.JsonNode;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Contacts of two customers added over REST /gateway/contacts by a contact manager user, listed for
 * that user, and given a follow-up note that their notes then list; a customer's contact person added,
 * listed, changed and deleted over REST /gateway/contacts/contactPersons.
 */
class GatewayContactsJobTest {

	/**
	 * Body of one contact of business unit BU1 created by U9600 today, with the date turned into a
	 * long by ABSDateUtils; its notes "Notes <customer>" are how the listing finds it again.
	 */
	private static String contact(long customerNumber) {
		return "{\"customerNumber\":" + customerNumber + ",\"businessUnitCode\":\"BU1\",\"contactCategoryCode\":\"K9600\",\"contactNotes\":\"Notes "
				+ customerNumber + "\",\"contactCreation\":{\"username\":\"U9600\",\"newDate\":" + ABSDateUtils.fromLocalDateToLong(LocalDate.now()) + "}}";
	}

	@Test
	void contactsAreAddedListedAndGetFollowUpNotes() throws Exception {
		JobServer server = JobServer.get();
		CustomerJobTest.days(server);
		server.inServerTransaction(mgr -> {
			CustomerJobTest.customer(mgr, server, 9600, 1);
			CustomerJobTest.customer(mgr, server, 9601, 2);
			ContactCategory category = new ContactCategory();
			category.setCode("K9600");
			mgr.genericCreate(category);
			BusinessUnitPerUserGroup unit = new BusinessUnitPerUserGroup();
			// The row is marked with flag 'I' and tied to the server's business unit, making the
			// group cover that unit.
			unit.setDbFlag('I');
			unit.setBusinessUnit(server.businessUnit);
			UserGroup group = new UserGroup();
			group.setGroupName("G9600");
			group.setActive(true);
			group.setContactManagerActive(true);
			// The group's unit list is an ArrayList copy, since List.of alone gives an
			// unmodifiable list.
			group.setAllBusinessUnits(new ArrayList<>(List.of(unit)));
			mgr.genericCreate(group);
			SysUserProfile user = new SysUserProfile();
			user.setName("U9600");
			user.setPassword("U9600");
			user.setActive(true);
			user.setUserGroup(group);
			user.setLanguage(server.user.getLanguage());
			mgr.genericCreate(user);
			// the business unit's call numbers, as its administrator sets them up
			server.bean(PDBusinessUnit.class).createSequence("SEQ_CONTACTMGR", "BU1", 1, 999999999);
			return null;
		});
		rest(server, "POST", "/gateway/contacts", "{\"contacts\":[" + contact(9600) + "," + contact(9601) + "]}");

		JsonNode contacts = rest(server, "GET", "/gateway/contacts?username=U9600", null).get("resourceList");
		List<Long> callNumbers = new ArrayList<>();
		// The user's listing may hold other contacts; the prefix "Notes 960" matches both notes
		// posted here, so exactly two call numbers must be collected.
		for (JsonNode contact : contacts) {
			if (contact.get("contactNotes").asText().startsWith("Notes 960")) {
				assertThat(contact.get("contactCategoryCode").asText()).isEqualTo("K9600");
				callNumbers.add(contact.get("callNumber").asLong());
			}
		}
		assertThat(callNumbers).hasSize(2);
		// The note is posted for the first call number, and reading that number's notes must give
		// back exactly this one note.
		rest(server, "POST", "/gateway/contacts/followUpNotes", "{\"contactNumber\":" + callNumbers.get(0) + ",\"note\":\"called back\"}");
		assertThat(rest(server, "GET", "/gateway/contacts/followUpNotes/" + callNumbers.get(0), null).findValuesAsText("note")).containsExactly("called back");
		// two long notes: together past the 4000 characters of the contact's follow-up notes text
		String note = "{\"contactNumber\":" + callNumbers.get(1) + ",\"note\":\"" + "x".repeat(2500) + "\"}";
		rest(server, "POST", "/gateway/contacts/followUpNotes", note);
		rest(server, "POST", "/gateway/contacts/followUpNotes", note);
		// Two notes of 2500 characters each make 5000, yet the second contact must list both
		// notes.
		assertThat(rest(server, "GET", "/gateway/contacts/followUpNotes/" + callNumbers.get(1), null).findValuesAsText("note")).hasSize(2);
	}

	@Test
	void contactPersonsAreAddedListedChangedAndDeleted() throws Exception {
		JobServer server = JobServer.get();
		CustomerJobTest.days(server);
		server.inServerTransaction(mgr -> {
			CustomerJobTest.customer(mgr, server, 9610, 1);
			ContactPersonFunction function = new ContactPersonFunction();
			function.setCode("F9610");
			return mgr.genericCreate(function);
		});
		// Template for one contact person; POST and PATCH fill in only the name, so both keep
		// customer 9610 and person number 1 and the PATCH renames the same person.
		String person = "{\"contactPerson\":[{\"customerNumber\":9610,\"contactPersonNumber\":1,\"contactPersonFunctionCode\":\"F9610\",\"name\":\"%s\"}]}";
		rest(server, "POST", "/gateway/contacts/contactPersons", String.format(person, "Anna"));
		rest(server, "PATCH", "/gateway/contacts/contactPersons", String.format(person, "Anna Maria"));
		List<String> names = new ArrayList<>();
		// The list covers all customers, so only entries of customer 9610 are kept, and exactly
		// one with the patched name must remain.
		for (JsonNode listed : rest(server, "GET", "/gateway/contacts/contactPersons", null).get("resourceList")) {
			if (listed.get("customerNumber").asLong() == 9610) {
				names.add(listed.get("name").asText());
			}
		}
		assertThat(names).containsExactly("Anna Maria");
		rest(server, "DELETE", "/gateway/contacts/contactPersons", "{\"contactPerson\":[{\"customerNumber\":9610,\"contactPersonNumber\":1}]}");
		// findValuesAsText gives the customer numbers as text, so the check compares against
		// "9610".
		assertThat(rest(server, "GET", "/gateway/contacts/contactPersons", null).get("resourceList").findValuesAsText("customerNumber")).doesNotContain("9610");
	}
}
