/*
 * Checks application access through the client proxy of a shared job server: login context, users
 * and groups, preferences, workstations, licence languages, database scripts and remote files.
 * Data is created inside server sessions with inServerSession and then read back through the
 * client managers, so each test checks the stored result. The fixture's codes are BU1, P1 and WS1,
 * and each test uses its own codes (prefix AAJT and others) so tests on the shared database do not
 * collide.
 */
package obvatia.bl.applicationaccess;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import obvatia.JobServer;
import obvatia.bl.applicationaccess.webX.SystemUserPreference;
import obvatia.bl.database.DatabaseScript;
import obvatia.bl.customer.Language;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Plant;
import obvatia.bl.session.AppServerConfig;
import obvatia.dto.applicationaccess.webX.SystemUserSettingsDTO;
import obvatia.exceptions.ServerArchipelException;
import obvatia.proxy.ProxyAppServer;
import obvatia.util.ABSFolders;
import obvatia.util.SelectionCriteria;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** Application access as the desktop client uses it, on the shared job server. */
class ApplicationAccessJobTest {

	@Test
	void loginGivesTheWorkstationsBusinessUnitAndPlant() throws Exception {
		// The client is the one already logged in on the shared server; its business unit and
		// plant come from the fixture.
		ProxyAppServer client = JobServer.get().client();
		assertEquals("BU1", client.getCurrentBusinessUnit().getCode());
		assertEquals("P1", client.getCurrentPlant().getCode());
	}

	@Test
	void usersGroupsRightsAndPreferences() throws Exception {
		JobServer server = JobServer.get();
		IApplicationAccessMgr mgr = server.client().getApplicationAccessMgr(null);
		UserGroup group = new UserGroup();
		group.setGroupName("AAJT");
		group.setActive(true);
		// Creation runs in a server session so the group has an ID before the users and access
		// rows refer to it.
		server.inServerSession(m -> m.genericCreate(group));
		for (String name : List.of("AAJT1", "AAJT2")) {
			SysUserProfile user = new SysUserProfile();
			user.setName(name);
			user.setFullName("Access " + name);
			user.setPassword("pw-" + name);
			user.setActive(true);
			user.setContactManagerFullRights(true);
			user.setUserGroup(group);
			user.setLanguage(server.user.getLanguage());
			// Each user gets its own session call; the lambda captures the user built in this loop
			// pass.
			server.inServerSession(m -> m.genericCreate(user));
		}
		BusinessUnitPerUserGroup access = new BusinessUnitPerUserGroup();
		access.setBusinessUnit(server.businessUnit);
		access.setDbFlag('I');
		mgr.updateBusinessUnitPerUserGroup(group.getID(), new ArrayList<>(List.of(access)));
		UserGroup saved = mgr.genericLoad(group.getID(), UserGroup.class);
		saved.setDescription("saved");
		// The lambda returns null because inServerSession expects a value.
		server.inServerSession(m -> { m.genericUpdate(saved); return null; });
		SystemUserPreference preference = new SystemUserPreference();
		preference.setName("AAJT");
		preference.setValue("on");
		SystemUserSettingsDTO settings = new SystemUserSettingsDTO();
		settings.setSystemUserPreferences(Map.of("AAJT", preference));
		mgr.saveSettingsPreferencesForUser(settings);
		for (int type : new int[] { 1, 2 }) {
			EmailSetting email = new EmailSetting();
			email.setPlant(server.plant);
			email.setDocumentType(type);
			email.setFromAccount("aajt@example.com");
			email.setSubject("AAJT " + type);
			server.inServerSession(m -> m.genericCreate(email));
		}

		SelectionCriteria sc = new SelectionCriteria();
		// Both users' full names begin with "Access AAJT", so two minimal user entries are
		// expected.
		sc.addCondition("fullname", 8, "Access AAJT", 9);
		assertEquals(2, mgr.getSystemUsersMinimalInfo(sc).size());
		assertEquals("Access AAJT2", mgr.getSysUserProfile("AAJT2").getFullName());
		assertFalse(mgr.getSysUserProfile("AAJT2").isContactManagerFullRights());
		assertEquals("saved", mgr.getUserGroup(group.getID()).getDescription());
		assertEquals(List.of(server.businessUnit.getID()), mgr.getAllBusinessUnitIdsPerUserGroup(group.getID()));
		// The preference is read back for the job server's own user, the one whose session saved
		// it.
		assertEquals("on", mgr.getSystemUserPreferences(server.user.getID()).get("AAJT").getValue());
		assertEquals("WS1", mgr.getWsInfoForLogin("WS1", false, false).getCode());
		SelectionCriteria byFrom = new SelectionCriteria();
		byFrom.addCondition("fromAccount", 1, "aajt@example.com", 9);
		assertEquals(2, server.client().getEmailMgr(null).genericGetAll(byFrom, EmailSetting.class).size());
		// A wrong password must fail with the server exception rather than return a profile.
		assertThrows(ServerArchipelException.class, () -> mgr.getSysUserProfile("AAJT1", "wrong"));
	}

	@Test
	void workstationIsCreatedInAPlantWithoutDefaultDepartment() throws Exception {
		JobServer server = JobServer.get();
		Plant plant = new Plant();
		plant.setCode("PWSND");
		plant.setName("No department");
		plant.setActive(true);
		plant.setTimezone("UTC");
		plant.setLanguage(server.plant.getLanguage());
		BusinessUnit businessUnit = new BusinessUnit();
		businessUnit.setCode("BUWSND");
		businessUnit.setDescription("No department");
		businessUnit.setPlant(plant);
		Workstation workstation = new Workstation();
		workstation.setCode("WSND");
		workstation.setDescription("No department");
		workstation.setBusinessUnit(businessUnit);
		workstation.setPlant(plant);
		workstation.setWorkstationExtraInfo(new WorkstationExtraInfo());
		workstation.setPreferenceOpenLastUsed(PreferenceReopenLastUsedEnum.values()[0]);
		// Plant, business unit and workstation are created in one session in this order, because
		// each refers to the one before.
		server.inServerSession(m -> {
			m.genericCreate(plant);
			m.genericCreate(businessUnit);
			return m.genericCreate(workstation);
		});

		// Loading through the client proves the workstation was stored although its plant has no
		// default department.
		assertEquals("WSND", server.client().getApplicationAccessMgr(null).genericLoad(workstation.getID(), Workstation.class).getCode());
	}

	@Test
	void licenceLanguagesAreAddedOnce() throws Exception {
		JobServer server = JobServer.get();
		// The configuration bean is taken from the running server, not built for the test.
		AppServerConfig config = server.bean(AppServerConfig.class);
		Language language = new Language();
		language.setCode("LJ");
		language.setDescription("Licence job");
		config.synchronizeLicenseLanguages(List.of(language));
		config.synchronizeLicenseLanguages(List.of(language));
		assertEquals(1, server.inServerSession(m -> (m).getLicenseLanguages()).stream().filter(l -> "LJ".equals(l.getCode())).count());
	}

	/** A database script run from the client whose second statement fails: the caller gets the failure and the first statement's change is not kept. */
	@Test
	void failedDatabaseScriptReachesTheCallerAndIsRolledBack() throws Exception {
		JobServer server = JobServer.get();
		DatabaseScript script = new DatabaseScript();
		script.setCode("AAJTDS");
		script.setDescription("before");
		script.setActive(true);
		// Two statements separated by ';'. The first changes the script's own description, and the
		// second reads a table that does not exist, so it fails.
		script.setScript(new StringBuilder("update databasescript set description = 'after' where code = 'AAJTDS';select * from nosuchtable"));
		server.inServerSession(m -> m.genericCreate(script));

		// The failure must reach the caller as a ServerArchipelException.
		assertThrows(ServerArchipelException.class, () -> server.inServerSession(m -> {
			server.bean(ApplicationAccessMgr.class).executeDatabaseScriptScript(null, script, server.plant.getID(), 2);
			return null;
		}));
		// The description is read in a new request. "before" shows that the first statement's
		// update was rolled back with the failed script.
		assertEquals("before", server.client().getApplicationAccessMgr(null).genericLoad(script.getID(), DatabaseScript.class).getDescription());
	}

	/** The client fetches a log file of the server, but not a file outside the server's log and print job folders. */
	@Test
	void remoteFileIsHandedOutOnlyFromTheServersFolders() throws Exception {
		ProxyAppServer client = JobServer.get().client();
		// The log folder is created if absent, so the allowed file exists inside the server's log
		// folder.
		Path log = Files.createDirectories(Path.of(ABSFolders.getInstance().getLogFolder())).resolve("AAJTRF.log");
		Files.writeString(log, "logged");
		// A temporary file lies outside the server's folders and must be refused.
		Path outside = Files.createTempFile("aajtrf", ".txt");
		Path copy = Files.createTempFile("aajtrf", ".copy");
		try {
			client.getFile(log.toAbsolutePath().toString(), copy.toString());
			assertEquals("logged", Files.readString(copy));
			// Fetching from outside the allowed folders must raise an IOException.
			assertThrows(IOException.class, () -> client.getFile(outside.toString(), copy.toString()));
		} finally {
			// All three files are deleted even when an assertion fails.
			Files.delete(log);
			Files.delete(outside);
			Files.delete(copy);
		}
	}
}
