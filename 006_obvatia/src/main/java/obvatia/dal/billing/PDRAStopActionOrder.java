package obvatia.dal.billing;

import java.util.List;
import obvatia.exceptions.ServerArchipelException;
import obvatia.dto.ra.StopActionOrderDTO;
import org.springframework.stereotype.Repository;

/**
 * Order of the actions at a stop in the route assistant (RASTOPACTIONORDER). The list for the mobile data is added with
 * the route assistant's DTO for it.
 */
@Repository
public class PDRAStopActionOrder {

	public List<StopActionOrderDTO> getStopActionsOrderForRA() throws ServerArchipelException {
		// Returns the rows of every stop. Rows with equal sequence numbers come in no fixed order.
		return BillingSql.list("select RASTOPACTIONORDER_ID, ACTION, SEQUENCENUMBER from RASTOPACTIONORDER order by SEQUENCENUMBER", rs -> {
			StopActionOrderDTO dto = new StopActionOrderDTO();
			dto.setId(rs.getLong(1));
			dto.setAction(rs.getString(2));
			dto.setSequenceNumber(rs.getInt(3));
			return dto;
		});
	}
}
