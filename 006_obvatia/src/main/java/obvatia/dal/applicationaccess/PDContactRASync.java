package obvatia.dal.applicationaccess;

import obvatia.dal.IPersistenceDelegateBasic;
import obvatia.dto.ra.ContactDTO;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * Which contacts the route assistant of a route (on a mobile device) has received (CONTACTRASYNC).
 */
@Repository
public class PDContactRASync implements IPersistenceDelegateBasic {

	/**
	 * Records that the device of the route received the contacts (once per contact).
	 */
	public void addNewContactsRASync(List<ContactDTO> contacts, long routeControlID, long mobileDeviceID) throws ServerArchipelException {
		Timestamp now = Timestamp.valueOf(LocalDateTime.now());
		for (ContactDTO contact : contacts) {
			if (!SqlRunner.exists("select 1 from CONTACTRASYNC where CONTACT_ID = ? and ROUTECONTROL_ID = ? and MOBILEDEVICE_ID = ?", contact.getContactID(),
					routeControlID, mobileDeviceID)) {
				SqlRunner.update("insert into CONTACTRASYNC (CONTACT_ID, ROUTECONTROL_ID, MOBILEDEVICE_ID, TIMESTAMP) values (?, ?, ?, ?)",
						contact.getContactID(), routeControlID, mobileDeviceID, now);
			}
		}
	}

	/**
	 * Removes the rows whose column has the value (the table name and column come from the
	 * server's code).
	 */
	public void removeRecords(String tableName, String columnWhere, Object valueWhere) throws ServerArchipelException {
		SqlRunner.update("delete from " + tableName + " where " + columnWhere + " = ?", valueWhere);
	}
}
