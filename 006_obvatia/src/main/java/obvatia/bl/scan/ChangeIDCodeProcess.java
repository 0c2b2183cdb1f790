package obvatia.bl.scan;

import obvatia.bl.MethodObject;
import obvatia.dal.billing.BillingSql;
import obvatia.dal.garment.PDRowSupport;
import obvatia.dal.scan.PDAutomaticFlag;
import obvatia.dal.scan.PDScan;
import obvatia.dal.scan.PDUniqueItem;
import obvatia.dal.scan.PDUniqueItemFlag;
import obvatia.exceptions.ServerArchipelException;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Gives a unique item another primary or secondary ID code (entered or generated); the code must
 * not be used in the item's business unit. A scan records the change. For a duplicate the
 * duplicate ID code flag is cleared where the old code is no longer used twice.
 */
@Service
@Scope("prototype")
public class ChangeIDCodeProcess implements MethodObject {

	private static final int EVENT_DUPLICATE_IDCODE = 43;

	private ScanService scanService;
	private PDUniqueItem pdUniqueItem;
	private PDUniqueItemFlag pdUniqueItemFlag;
	private PDAutomaticFlag pdAutomaticFlag;
	private PDScan pdScan;

	public String changeIDCode(UniqueItem uniqueItem, String newIDCode, boolean isPrimary, boolean isGenerate) throws ServerArchipelException {
		long businessUnitID = uniqueItem.getBusinessUnit().getID();
		// A generated code is drawn for the item's business unit. An entered code is taken as it
		// is.
		String code = isGenerate ? scanService.generateIdCodeBU(1, businessUnitID, uniqueItem.getBusinessUnit().getCode()) : newIDCode;
		// A null or empty code is rejected before anything is changed.
		if (code == null || code.isEmpty()) {
			throw new ScanException("No ID code to give the item.");
		}
		// Uniqueness is checked within the item's business unit only.
		if (pdUniqueItem.uniqueItemExists(code, businessUnitID, true)) {
			throw new ScanException("The ID code " + code + " is already used.");
		}
		// Only one of two fixed column names is put into the SQL text; the values are bound.
		BillingSql.update("update UNIQUEITEM set " + (isPrimary ? "PRIMARYID" : "SECONDARYID") + " = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where UNIQUEITEM_ID = ?",
				code, getCurrentSystemUser().getID(), PDRowSupport.now(), uniqueItem.getID());
		// Only a primary change is mirrored on the object. After a secondary change the in-memory
		// item keeps its old value.
		if (isPrimary) {
			uniqueItem.setPrimaryID(code);
		}
		// The scan is made after the object update, so for a primary change it carries the new
		// code.
		Scan scan = uniqueItem.makeScan(ServerSessionMgrHolder.session(), 0L);
		scan.setScanTimestamp(PDRowSupport.now());
		pdScan.create(scan);
		return code;
	}

	public String changeIDCodeForDuplicate(UniqueItem uniqueItem, String newIDCode, boolean isGenerate) throws ServerArchipelException {
		// The old code is read first, because changeIDCode overwrites the primary ID on the
		// object.
		String oldCode = uniqueItem.getPrimaryID();
		String code = changeIDCode(uniqueItem, newIDCode, true, isGenerate);
		// The item's own duplicate flag is cleared first. Then the flag is cleared, by the old
		// code within the business unit, on the other items that held it.
		pdUniqueItemFlag.removeUniqueItemFlagForFlag(uniqueItem.getID(), pdAutomaticFlag.getFlagIDForEventType(EVENT_DUPLICATE_IDCODE));
		pdUniqueItemFlag.removeFlagDuplicate(oldCode, uniqueItem.getBusinessUnit().getID(), pdAutomaticFlag.getFlagIDForEventType(EVENT_DUPLICATE_IDCODE));
		return code;
	}

	/** The session of the caller for the scan. */
	private static final class ServerSessionMgrHolder {
		static obvatia.bl.session.UserSession session() {
			return obvatia.bl.session.ServerSessionMgr.getCurrentSession().toUserSession();
		}
	}
}
