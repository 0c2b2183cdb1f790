/*
 * Writes one counted-content row for a cleanroom batch from a soil count line, stamped with the
 * session user and the current time; the row ID comes from its sequence.
 */
package obvatia.bl.ors;

import obvatia.bl.GenericService;
import obvatia.bl.billing.SoilCount;
import obvatia.bl.billing.SoilCountLine;
import obvatia.dal.billing.BillingSql;
import obvatia.dal.garment.PDRowSupport;
import obvatia.bl.billing.CleanRoomBachCountContentDTO;
import obvatia.exceptions.ServerArchipelException;

import org.springframework.stereotype.Service;

@Service
public class CleanRoomBatchForSoilProcessing extends GenericService {

	/**
	 * Books the soil quantity of the count line into the cleanroom batch of the DTO as counted
	 * content of the customer, with container, route and required sterilization date.
	 */
	public void processingForCleanroomBatch(SoilCount soilCount, SoilCountLine soilCountLine, long customerID, CleanRoomBachCountContentDTO dto)
			throws ServerArchipelException {
		// Zero soil writes nothing; any other quantity, negative included, is inserted.
		if (dto.getQtySoil() == 0) {
			return;
		}
		// The count line must carry a product list line, since its ID is read directly; the other
		// linked rows go through PDRowSupport.id.
		BillingSql.update("insert into CLEANROOMBATCHCOUNTCONTENT (CLEANROOMBATCHCOUNTCONTENT_ID, CLEANROOMBATCH_ID, CUSTOMER_ID, PRODUCTLISTPERCUSTOMER_ID,"
				+ " SOILCOUNT_ID, SOILCOUNTLINE_ID, QUANTITY, CUSTOMERCONTAINER, ROUTE_ID, REQUIREDSTERILIZATIONDATE, SYSTEMUSER_ID, TIMESTAMP)"
				+ " values (SEQ_CLEANROOMBATCHCOUNTCONTENT.nextval, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
				dto.getCleanroomBatchID(), customerID, soilCountLine.getPlpc().getID(), PDRowSupport.id(soilCount), PDRowSupport.id(soilCountLine),
				dto.getQtySoil(), dto.getCustomerContainer(), PDRowSupport.id(dto.getRoute()), dto.getRequiredSterilizationDate(),
				getSession().getSysUserProfile().getID(), PDRowSupport.now());
	}
}
