package obvatia.dal.garment;

import obvatia.dal.IPersistenceDelegateBasic;
import obvatia.dal.billing.BillingSql;
import obvatia.dto.DTOCode;
import obvatia.exceptions.ServerArchipelException;

import java.util.ArrayList;

import org.springframework.stereotype.Repository;

/**
 * The sounds a dialog plays for items with a flag (FLAGSOUND per flag and dialog).
 */
@Repository
public class PDSound implements IPersistenceDelegateBasic {

	/** Per flag (ID) the sound (code) the dialog with the code plays. */
	public ArrayList<DTOCode> getAllFlagSoundsForDialog(String dialogCode) throws ServerArchipelException {
		// One entry per FLAGSOUND row of the dialog, in flag order. An unknown dialog code gives
		// an empty list rather than an error.
		return BillingSql.list("select FS.FLAG_ID, FS.SOUNDFILE from FLAGSOUND FS join DIALOGS D on D.DIALOG_ID = FS.DIALOG_ID where D.CODE = ? order by FS.FLAG_ID",
				rs -> new DTOCode(rs.getLong(1), rs.getString(2)), dialogCode);
	}
}
