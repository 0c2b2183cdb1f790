package obvatia.dal.pwb;

import obvatia.dal.IPersistenceDelegateBasic;
import obvatia.dal.billing.BillingSql;
import obvatia.exceptions.ServerArchipelException;

import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * The commands sent to the LTX sorting device of a workstation (LTXSORTINGDEVICEMESSAGE), per message
 * type and action, in sequence.
 */
@Repository
public class PDLTXSortingDeviceMessage implements IPersistenceDelegateBasic {

	/** The message type of the commands that move the device. */
	public static final int MOVE = 1;

	/**
	 * Only the workstation's commands of type MOVE, in SEQUENCENUMBER order; action is not
	 * filtered.
	 */
	public ArrayList<String> getCommandForMovingDevice(long workstationID) throws ServerArchipelException {
		return BillingSql.list("select COMMAND from LTXSORTINGDEVICEMESSAGE where WORKSTATION_ID = ? and MESSAGETYPE = ? order by SEQUENCENUMBER",
				rs -> rs.getString(1), workstationID, MOVE);
	}

	/** The commands of the message type for the actions (all actions when the list is empty). */
	public ArrayList<String> getCommandsForDevice(long workstationID, int messageType, List<?> actions) throws ServerArchipelException {
		// A null or empty list would leave an empty IN list, so the action filter is dropped and
		// every action of the type matches.
		if (actions == null || actions.isEmpty()) {
			return BillingSql.list("select COMMAND from LTXSORTINGDEVICEMESSAGE where WORKSTATION_ID = ? and MESSAGETYPE = ? order by SEQUENCENUMBER",
					rs -> rs.getString(1), workstationID, messageType);
		}
		// marks gives one placeholder per action after the workstation and type placeholders, so
		// params has to yield workstationID and messageType before the actions.
		return BillingSql.list("select COMMAND from LTXSORTINGDEVICEMESSAGE where WORKSTATION_ID = ? and MESSAGETYPE = ? and ACTION in (" + BillingSql.marks(actions)
				+ ") order by SEQUENCENUMBER", rs -> rs.getString(1), BillingSql.params(actions, workstationID, messageType));
	}
}
