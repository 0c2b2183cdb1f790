package obvatia.dal.scan.tubsorting;

import obvatia.bl.scan.tubsorting.SortTubContentDetailsDTO;
import obvatia.dal.IPersistenceDelegateBasic;
import obvatia.dal.billing.BillingSql;
import obvatia.exceptions.ServerArchipelException;

import org.springframework.stereotype.Repository;

/**
 * The items in a sort tub (table SORTTUBCONTENTS: SORTTUB_ID, UNIQUEITEM_ID, WEIGHT).
 */
@Repository
public class PDSortTubContents implements IPersistenceDelegateBasic {

	/** The number and total weight of the items in the tub; the tub's ID is the DTO's ID. */
	public SortTubContentDetailsDTO loadSortTubContentDetails(long sortTubID) throws ServerArchipelException {
		return BillingSql.first("select count(*), coalesce(sum(WEIGHT), 0) from SORTTUBCONTENTS where SORTTUB_ID = ?", rs -> {
			SortTubContentDetailsDTO dto = new SortTubContentDetailsDTO(sortTubID);
			dto.setNumberOfItems(rs.getInt(1));
			dto.setWeight(rs.getDouble(2));
			return dto;
		}, sortTubID);
	}
}
