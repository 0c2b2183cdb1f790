/*
 * Creates a quality grade directly in a server session, then reads it back, filtered by its code,
 * through the garment manager the client proxy returns, and checks that the plant manager lists
 * the job plant's code.
 */
package obvatia.bl.garment;

import static org.assertj.core.api.Assertions.assertThat;

import obvatia.JobServer;
import obvatia.util.SelectionCriteria;

import org.junit.jupiter.api.Test;

/**
 * Managers the desktop client's proxy hands out, called over RMI.
 */
class ClientManagersJobTest {

	@Test
	void garmentManagerReadsGradesAndPlantManagerListsPlantCodes() throws Exception {
		JobServer server = JobServer.get();
		QualityGrade grade = new QualityGrade();
		grade.setCode("QG9300");
		grade.setPriority(4);
		long id = server.inServerSession(mgr -> mgr.genericCreate(grade));
		SelectionCriteria sc = new SelectionCriteria();
		sc.addEqualCondition("code", "QG9300");
		IGarmentMgr garments = server.client().getGarmentMgr(null);
		// containsExactly needs the code to match just this one grade, so a second grade with code
		// QG9300 would fail the test.
		assertThat(garments.genericGetAll(sc, QualityGrade.class)).extracting(QualityGrade::getID).containsExactly(id);
		assertThat(garments.genericLoad(id, QualityGrade.class).getPriority()).isEqualTo(4);
		assertThat(server.client().getPlantMgr(null).getPlantCodesList()).contains(server.plant.getCode());
	}
}
