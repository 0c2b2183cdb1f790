package obvatia.dal.billing;

import java.util.List;
import obvatia.exceptions.ServerArchipelException;
import obvatia.dto.ra.TransTypeReasonDTO;
import org.springframework.stereotype.Repository;

/**
 * Reason codes per route transaction type for the route assistant. The list for the mobile data is added with the route
 * assistant's DTO for it; the server side lookups are in PDRouteTransTypeReasonCode.
 */
@Repository
public class PDRouteTransactionTypeReasonCode {

	/**
	 * The reason codes allowed per route transaction type.
	 */
	public List<TransTypeReasonDTO> getAllTransTypeReasonCodesForRA() throws ServerArchipelException {
		// All pairs are read with no filter. Ordering by type keeps each type's codes together;
		// the order within a type is not fixed.
		return BillingSql.list("select ROUTETRANSACTIONTYPE_ID, REASONCODE_ID from ROUTETRANSTYPEREASONCODE order by ROUTETRANSACTIONTYPE_ID", rs -> {
			TransTypeReasonDTO dto = new TransTypeReasonDTO();
			dto.setRouteTransactionTypeID(rs.getLong(1));
			dto.setReasonCodeID(rs.getLong(2));
			return dto;
		});
	}
}
