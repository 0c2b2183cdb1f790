/*
 * Creates a container type, then for each of two ID codes a container in the stay ScanData builds.
 * Each container is read over REST by its ID code, and the returned JSON is posted back unchanged
 * as the checkpoint scan. One token serves every call. Right after each post, exactly one
 * container scan row must exist for that container, with transaction type 513 and the same stay.
 */
package obvatia.bl.scan;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.tuple;

import obvatia.bl.delivery.Container;
import obvatia.bl.delivery.ContainerScan;
import obvatia.bl.delivery.ContainerType;
import obvatia.bl.garment.Stay;
import obvatia.rest.client.controllers.scan.MultiReadScanBatchJobTest;
import obvatia.util.SelectionCriteria;

import org.junit.jupiter.api.Test;

/**
 * The container checkpoint scan over REST as the scan screens send it: each container is read by
 * its ID code and its checkpoint scan recorded in its stay.
 */
class ContainerCheckpointScanJobTest {

	@Test
	void checkpointScansAreRecordedPerContainer() throws Throwable {
		ScanData data = new ScanData("CKP", 0);
		ContainerType type = new ContainerType();
		type.setCode("CKPT");
		type.setDefaultTareWeight(20);
		data.server.inServerSession(mgr -> mgr.genericCreate(type));
		// Fetched once and used for both the read and the post of both containers.
		String token = data.server.restToken();
		for (String idCode : new String[] { "CKP1", "CKP2" }) {
			Container container = new Container();
			container.setPrimaryID(idCode);
			container.setTareWeight(20);
			container.setBusinessUnit(data.server.businessUnit);
			container.setContainerType(type);
			container.setStay(new Stay(data.stayID(2, 10)));
			data.server.inServerSession(mgr -> mgr.genericCreate(container));

			String read = MultiReadScanBatchJobTest.call(data.server, token, "GET", "/client/containers/idCode:" + idCode, null);
			assertThat(read).contains("\"primaryID\":\"" + idCode + "\"");
			// The JSON read above is the request body, so the scan carries the container as the
			// server returned it.
			MultiReadScanBatchJobTest.call(data.server, token, "POST", "/client/containers/processCheckpointScan", read);

			SelectionCriteria ofContainer = new SelectionCriteria();
			ofContainer.addEqualCondition("container.id", container.getID());
			// Checked per container right after its own post, so containsExactly shows exactly one
			// scan row for each.
			assertThat(data.server.client().getScanMgr(null).genericGetAll(ofContainer, ContainerScan.class))
					.extracting(scan -> scan.getTransactionType().getID(), scan -> scan.getStay().getID())
					.containsExactly(tuple(513L, data.stayID(2, 10)));
		}
	}
}
