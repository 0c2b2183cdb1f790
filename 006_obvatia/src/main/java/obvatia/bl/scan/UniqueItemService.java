/*
 * Turns delivered packing note lines into unique pool items for the note's customer. For each
 * delivered piece a create helper is filled from the note and line, and fixed info dated today is
 * built from it. createUniqueItem then gives the item a primary ID and its status and stay from
 * the server cache, and stores it through pdUniqueItem.
 */
package obvatia.bl.scan;

import obvatia.bl.GenericService;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.delivery.PackingNoteLine;
import obvatia.bl.delivery.Status;
import obvatia.bl.garment.Stay;
import obvatia.bl.session.AppServerCache;
import obvatia.dal.scan.PDUniqueItem;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Date;
import java.time.LocalDate;

import org.springframework.stereotype.Service;

/**
 * Unique item service (module): items a customer gets as a service are registered as unique pool
 * items at the customer (in circulation, stay at customer) when delivered.
 */
@Service
public class UniqueItemService extends GenericService {

	private PDUniqueItem pdUniqueItem;
	private AppServerCache appServerCache;

	public UniqueItemFixedInfo buildUniqueItemFixedInfo(DTOUniqueItemServiceCreateHelper helper) {
		UniqueItemFixedInfo info = new UniqueItemFixedInfo();
		// Read once, so purchase, first issue and last issue date are the same day, taken in the
		// server's default time zone.
		Date today = Date.valueOf(LocalDate.now());
		info.setCurrency(helper.getCurrency());
		info.setSupplier(helper.getSupplier());
		info.setRemark(helper.getRemark());
		info.setPurchaseDate(today);
		info.setFirstIssueDate(today);
		info.setLastIssueDate(today);
		return info;
	}

	public UniqueItem createUniqueItem(DTOUniqueItemServiceCreateHelper helper, UniqueItemFixedInfo fixedInfo) throws ServerArchipelException {
		UniqueItemPool item = new UniqueItemPool();
		String primaryID = helper.getPrimaryIdCode();
		if (primaryID == null || primaryID.isEmpty()) {
			// A helper without a primary ID, or with an empty one, gets an ID generated for its
			// business unit.
			primaryID = scanService.generateIdCodeBU(1, helper.getBusinessUnit().getID(), helper.getBusinessUnit().getCode());
		}
		item.setPrimaryID(primaryID);
		item.setProduct(helper.getProduct());
		item.setSizeDefinition(helper.getSizeDefinition());
		item.setFinishingMethod(helper.getFinishingMethod());
		item.setBusinessUnit(helper.getBusinessUnit());
		item.setRelatedCustomer(helper.getCustomer());
		item.setPoolItem(1);
		item.setStatus(new Status(appServerCache.getStatusID("UI", "20", getSession().getLocale())));
		item.setStay(new Stay(appServerCache.getStayID(1, 20, getSession().getLocale())));
		item.setUniqueItemFixedInfo(fixedInfo);
		// create returns the new database ID; setting it on the item lets the caller use the
		// returned object as a stored item.
		item.setID(pdUniqueItem.create(item));
		return item;
	}

	/** One service item per piece delivered on the line, for the note's customer. */
	public void createUniqueItemForUniqItemService(PackingNote packingNote, PackingNoteLine line) {
		try {
			// A delivered amount of 3 makes three separate items, each with its own fixed info; an
			// amount of zero or less makes none.
			for (int i = 0; i < line.getDeliveredAmount(); i++) {
				DTOUniqueItemServiceCreateHelper helper = new DTOUniqueItemServiceCreateHelper();
				helper.setCustomer(packingNote.getCustomer());
				// Without a process business unit on the note, the items belong to the session's
				// current business unit.
				helper.setBusinessUnit(packingNote.getProcessBU() != null ? packingNote.getProcessBU() : getSession().getCurrentBusinessUnit());
				helper.setProduct(line.getProduct());
				helper.setSizeDefinition(line.getSizeDefinition());
				helper.setFinishingMethod(line.getFinishingMethod());
				helper.setRemark("delivery note " + packingNote.getNoteNumber());
				createUniqueItem(helper, buildUniqueItemFixedInfo(helper));
			}
		} catch (ServerArchipelException e) {
			// The catch lies outside the loop, so items made before the failing piece stay stored,
			// the rest of the line is skipped, and the caller gets no exception.
			ExceptionHandlerServer.handleWithLogOnly(e, "Unique item service items of delivery note " + packingNote.getNoteNumber());
		}
	}
}
