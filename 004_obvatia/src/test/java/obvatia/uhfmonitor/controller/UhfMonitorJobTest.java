/*
 * Runs the UHF monitor against the test server as a user would. In one server session it links the
 * business unit to the user's group and creates a buffer and two readers tied to that buffer. It
 * then sets up what the monitor's servlet provides at start. Through WebSession beans it logs in,
 * chooses the plant, and opens the reader view and the BI page, checking the outcomes and the
 * session state at each step.
 */
package obvatia.uhfmonitor.controller;

import static org.assertj.core.api.Assertions.assertThat;

import obvatia.WebSession;
import obvatia.bl.applicationaccess.BusinessUnitPerUserGroup;
import obvatia.bl.applicationaccess.PreferenceReopenLastUsedEnum;
import obvatia.bl.applicationaccess.Workstation;
import obvatia.bl.applicationaccess.WorkstationExtraInfo;
import obvatia.bl.plant.Plant;
import obvatia.bl.scan.ProductionProcessBuffer;
import obvatia.bl.scan.TransactionType;
import obvatia.proxy.WebClientProxyAppServer;
import obvatia.uhfmonitor.AppClient;
import obvatia.uhfmonitor.model.ServletInitParams;
import obvatia.uhfmonitor.util.Utils;
import obvatia.util.ABSSystemUtils;

import org.junit.jupiter.api.Test;

/**
 * The UHF monitor as its user works it: log in, the plant chosen, its readers and buffers, a
 * buffer's business intelligence page.
 */
class UhfMonitorJobTest {

	@Test
	void plantReadersBuffersAndBusinessIntelligence() throws Exception {
		WebSession web = WebSession.uhfMonitor();
		ProductionProcessBuffer buffer = new ProductionProcessBuffer();
		buffer.setCode("WEBBUF1");
		// Everything is created in one server session. The buffer is created before the readers,
		// which reference it.
		web.server.inServerSession(mgr -> {
			// Links the test server's business unit to the user's group before login runs.
			BusinessUnitPerUserGroup unit = new BusinessUnitPerUserGroup();
			unit.setBusinessUnit(web.server.businessUnit);
			unit.setUserGroupID(web.server.user.getUserGroup().getID());
			mgr.genericCreate(unit);
			mgr.genericCreate(buffer);
			for (String code : new String[] { "WEBUHF1", "WEBUHF2" }) {
				Workstation reader = new Workstation();
				reader.setCode(code);
				reader.setDescription(code);
				reader.setBusinessUnit(web.server.businessUnit);
				reader.setPlant(web.server.plant);
				reader.setWorkstationExtraInfo(new WorkstationExtraInfo());
				// Uses the first constant of the enum, whichever it is.
				reader.setPreferenceOpenLastUsed(PreferenceReopenLastUsedEnum.values()[0]);
				reader.setShowAtUHFMonitor(true);
				reader.setUnattendedScanTransactType(new TransactionType(19));
				reader.setProductionProcessBuffer(buffer);
				mgr.genericCreate(reader);
			}
			return null;
		});
		// what the monitor's servlet does at its start: the servers and the proxy without a session
		AppClient.getInstance().setAvailableServerConfigurations(ABSSystemUtils.parseAvailableServers("localhost", String.valueOf(web.server.rmiPort)));
		ServletInitParams.getInstance().setStationNumber(web.server.workstation.getCode());
		Utils.setWebClientProxyNoSession(new WebClientProxyAppServer(AppClient.getInstance(), true));

		LoginController login = web.view("/login.xhtml").bean(LoginController.class);
		login.setLoginName(web.server.user.getName());
		login.setPassword(web.server.PASSWORD);
		// Besides the redirect outcome to the reader view, login puts the chosen plant into the
		// session, which the next line checks.
		assertThat(login.actionLogin()).isEqualTo("/pages/readerview?faces-redirect=true");
		assertThat(web.session.get("selectedPlantObject")).extracting(p -> ((Plant) p).getCode()).isEqualTo("P1");
		assertThat(login.getPlants()).extracting(Plant::getCode).containsExactly("P1");
		// Choosing the only listed plant again gives the same redirect outcome.
		assertThat(login.actionSelectPlant(login.getPlants().get(0))).isEqualTo("/pages/readerview?faces-redirect=true");

		UtilsController utils = web.view("/pages/readerview.xhtml").bean(UtilsController.class);
		assertThat(utils.getReaderViewWorkstations()).isEmpty(); // graph values need CONNECT BY, which H2 lacks
		assertThat(utils.getProductionProcessBuffers()).extracting(ProductionProcessBuffer::getCode).containsExactly("WEBBUF1");

		// Set before the BI page's bean is made. view() has just dropped the earlier view beans,
		// so the new controller reads this ID, as the next assertion shows.
		web.session.put("productionProcessBufferID", buffer.getID());
		BIController bi = web.view("/pages/biview.xhtml").bean(BIController.class);
		assertThat(bi.getProductionProcessBufferID()).isEqualTo(buffer.getID());
		// The BI URL carries the buffer's ID as the P3 parameter.
		assertThat(bi.createBiUrlPath()).contains("P3=" + buffer.getID());
	}
}
