package obvatia.bl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import obvatia.JobServer;
import obvatia.bl.applicationaccess.PreferenceReopenLastUsedEnum;
import obvatia.bl.applicationaccess.Workstation;
import obvatia.bl.applicationaccess.WorkstationExtraInfo;
import obvatia.bl.product.ProductMgr;
import obvatia.callback.CallbackObject;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/** Jobs that run what the database server holds (stubs/database), on the shared job server. */
class DatabaseProceduresJobTest {

	/** The web apps' suggestion of a new workstation code: ISNUMERIC and TO_NUMBER inside the data layer's query. */
	@Test
	void candidateWorkstationCodeFollowsTheHighestNumericCode() throws Exception {
		JobServer server = JobServer.get();
		for (String code : List.of("9100001", "9100007", "WS-DB")) {
			Workstation workstation = new Workstation();
			workstation.setCode(code);
			workstation.setDescription("Database stand-in " + code);
			workstation.setBusinessUnit(server.businessUnit);
			workstation.setPlant(server.plant);
			workstation.setWorkstationExtraInfo(new WorkstationExtraInfo());
			workstation.setPreferenceOpenLastUsed(PreferenceReopenLastUsedEnum.values()[0]);
			server.inServerSession(mgr -> mgr.genericCreate(workstation));
		}
		// the data layer suggests the highest numeric code plus one, the manager adds one to that
		assertEquals("9100009", server.client().getApplicationAccessMgr(null).getCandidateWorkstationIdentifier());
	}

	/** The conversion of old products runs the database's PACK_PRODUCT.CONVERTOLDPRODUCTS and reports the number converted. */
	@Test
	void convertingOldProductsReportsWhatTheDatabaseConverted() throws Exception {
		JobServer server = JobServer.get();
		CallbackObject progress = new CallbackObject();
		server.inServerSession(mgr -> {
			server.bean(ProductMgr.class).convertOldProductsToNewProducts(progress);
			return null;
		});
		List<String> messages = progress.takeMessages().stream().map(CallbackObject.Message::getText).collect(Collectors.toList());
		assertEquals(List.of("Conversion of old products to new products", "Conversion ended 0"), messages);
	}
}
