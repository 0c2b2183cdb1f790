package obvatia.dal.billing;

import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.DialogFlexFields;
import obvatia.bl.applicationaccess.Dialogs;
import obvatia.bl.garment.Characteristic;
import obvatia.exceptions.ServerArchipelException;

import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * The user-defined (flex) fields of the dialog of an entity: rows of DIALOGFLEXFIELDS found by the
 * dialog's code and the entity's ID.
 */
@Repository
public class PDDialogFlexFieldHelper<T extends PersistentObject> {

	/** @return the flex field rows stored for the entity in the dialog with that code */
	public List<DialogFlexFields> loadFlexFields(T po, String dialogCode) throws ServerArchipelException {
		// The dialog is matched by its CODE through the join, so callers pass the code, not the
		// dialog ID. Rows come back in ID order.
		return BillingSql.list("select DF.DIALOGFLEXFIELDS_ID, DF.DIALOG_ID, DF.CHARACTERISTIC_ID from DIALOGFLEXFIELDS DF "
				+ "join DIALOGS D on D.DIALOG_ID = DF.DIALOG_ID where D.CODE = ? and DF.ENTITY_ID = ? order by DF.DIALOGFLEXFIELDS_ID", rs -> {
					DialogFlexFields flexField = new DialogFlexFields(rs.getLong(1));
					// ENTITY_ID is not selected; it is copied from po, which every returned row
					// matched. The dialog and characteristic objects get only their IDs.
					flexField.setEntityID(po.getID());
					flexField.setDialog(new Dialogs(rs.getLong(2)));
					flexField.setCharacteristic(new Characteristic(rs.getLong(3)));
					return flexField;
				}, dialogCode, po.getID());
	}

	/**
	 * Called after the entity is stored. The values of an entity's flex fields are written by the
	 * flex field data service; the entity object carries none, so there is nothing to write here.
	 */
	public void storeFlexFields(T po, String dialogCode) {
	}
}
