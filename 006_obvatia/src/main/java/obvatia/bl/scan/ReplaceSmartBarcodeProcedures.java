package obvatia.bl.scan;

import obvatia.dal.scan.PDUniqueItem;
import obvatia.dal.scan.PDUniqueItemFlag;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Date;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.time.LocalDate;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Replacing a smart barcode label at the plant: the scanned smart barcode is looked up (the item
 * with the lowest sequence number of the ID code) or, when it is new, linked to the wearer
 * inventory line the user picks among the inventory of the customer the barcode was printed for;
 * the item is then made and returned so that its label can be printed. No route is involved.
 */
@Service
@Scope("prototype")
public class ReplaceSmartBarcodeProcedures extends SmartBarcodesProcedures {

	private PDUniqueItem pdUniqueItem;
	private PDUniqueItemFlag pdUniqueItemFlag;

	public ReplaceSmartBarcodeProcedures() throws ServerArchipelException {
		super();
	}

	/**
	 * The scanned smart barcode: its item when it exists (flag 0), else a new item to build
	 * (flag 1) for the customer the barcode names.
	 */
	public RouteReturnsPO getAndValidateSmartBarcodeForScan(String idCode) throws ServerArchipelException {
		// The ID code configuration is checked before any lookup.
		checkUniqueIdConfiguration(idCode);
		// Of several items with this ID code, the one with the lowest sequence number is used;
		// null means there is none.
		UniqueItem ui = loadUniqueItemForScan(pdUniqueItem.getUniqueItemIdWithMinimumSequence(idCode));
		RouteReturnsPO routeReturnsPO;
		if (ui == null) {
			long customerID = getCustomerForSmartBarcodeCharSeq(idCode);
			// A new smart barcode must name a customer; without one no item can be built.
			if (customerID <= 0) {
				throw new ServerArchipelException(getSmartBarcodeRes().getString("msgCustomerNotFound"));
			}
			UniqueItemNonPool newItem = new UniqueItemNonPool();
			newItem.setPrimaryID(idCode);
			routeReturnsPO = new RouteReturnsPO(newItem);
			// Flag 1 marks an item that is not stored yet. Later steps tell the two cases apart by
			// an ID above zero.
			routeReturnsPO.setFlag(1);
			routeReturnsPO.setCustomerIdForSmartBarcode(customerID);
		} else {
			// Only non-pool garments can be replaced, and customer-owned ones are refused.
			if (!(ui instanceof UniqueItemNonPool)) {
				throw new ServerArchipelException(getSmartBarcodeRes().getString("msgNotAGarment"));
			}
			if (ui.isCustomerOwned()) {
				throw new ServerArchipelException(getSmartBarcodeRes().getString("msgItemCustomerOwned"));
			}
			routeReturnsPO = new RouteReturnsPO(ui);
			// The customer ID is -1 when the item has no customer.
			routeReturnsPO.setCustomerIdForSmartBarcode(ui.getCustomer() == null ? -1 : ui.getCustomer().getID());
			checkForMBYO(routeReturnsPO);
		}
		// The scanned code is kept on both branches.
		routeReturnsPO.setSmartBarcode(idCode);
		return routeReturnsPO;
	}

	/**
	 * An existing item needs nothing more; for a new smart barcode the wearer, product and size
	 * are chosen (among the wearers active on the date, today when none is given).
	 */
	public RouteReturnsPO validateAndBuildUI(RouteReturnsPO routeReturnsPO, long routeControlId, Date routeDate) throws ServerArchipelException {
		// The selection state is cleared so that every validation starts a fresh selection.
		routeReturnsPO.setSelectionList(null);
		routeReturnsPO.setCurrentSelectionStep(null);
		if (routeReturnsPO.getUniqueItemNonPool().getID() > 0) {
			return routeReturnsPO;
		}
		// The customer found at scan time is used first. Otherwise it is derived again from the ID
		// code.
		long customerID = routeReturnsPO.getCustomerIdForSmartBarcode() > 0 ? routeReturnsPO.getCustomerIdForSmartBarcode()
				: getCustomerForSmartBarcodeCharSeq(routeReturnsPO.getUniqueItemNonPool().getPrimaryID());
		if (customerID <= 0) {
			throw new ServerArchipelException(getSmartBarcodeRes().getString("msgCustomerNotFound"));
		}
		// With no route date, the wearers active today are offered.
		return selectWearerEmployment(routeReturnsPO, customerID, routeControlId, routeDate == null ? Date.valueOf(LocalDate.now()) : routeDate);
	}

	/**
	 * Makes the item of a new smart barcode for the chosen wearer inventory line; one non-unique
	 * garment of that line becomes this item (its flag moves to the item from today). An existing
	 * item is reloaded. The item is returned for its label.
	 */
	public RouteReturnsPO processUniqueItemForScan(RouteReturnsPO routeReturnsPO) throws ServerArchipelException {
		// A missing object or item is returned as it came in.
		if (routeReturnsPO == null || routeReturnsPO.getUniqueItemNonPool() == null) {
			return routeReturnsPO;
		}
		UniqueItemNonPool ui = routeReturnsPO.getUniqueItemNonPool();
		checkForMBYO(routeReturnsPO);
		if (ui.getID() > 0) {
			routeReturnsPO.setUniqueItemNonPool((UniqueItemNonPool) loadUniqueItemForScan(ui.getID()));
			return routeReturnsPO;
		}
		// A new smart barcode needs the wearer inventory line the user picked.
		if (ui.getWearerInventory() == null) {
			throw new ServerArchipelException(getSmartBarcodeRes().getString("msgNoInventoryFound"));
		}
		// This runs before the non-unique garment is deleted and its flag moved; both steps use
		// ui.getID() afterwards.
		processNewSmartBarcodeForScan(routeReturnsPO, -1);
		// The result is the flag of the deleted non-unique garment; zero or less means it had
		// none.
		long flagID = getBean(RouteReturnsProcedures.class).deleteOneNonUniqueItemForWearerInventory(ui.getWearerInventory().getID(), ui.getID());
		if (flagID > 0) {
			UniqueItemFlag uif = new UniqueItemFlag(flagID);
			// The moved flag starts today, not on its old start date.
			uif.setStartDate(Date.valueOf(LocalDate.now()));
			try {
				pdUniqueItemFlag.createUniqueItemFlag(ui.getID(), uif);
			} catch (SQLException e) {
				// The ID code is added so the failure can be traced to the label.
				throw new ServerArchipelException(MessageFormat.format("Flag of {0} not moved: {1}", ui.getPrimaryID(), e.getMessage()), e);
			}
		}
		// The item is reloaded so the returned object includes the moved flag.
		routeReturnsPO.setUniqueItemNonPool((UniqueItemNonPool) loadUniqueItemForScan(ui.getID()));
		return routeReturnsPO;
	}
}
