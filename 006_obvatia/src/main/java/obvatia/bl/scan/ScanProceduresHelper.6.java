package obvatia.bl.scan;
import obvatia.bl.DescriptionObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;
import obvatia.exceptions.ServerArchipelException;
import java.util.ArrayList;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope("prototype")
public class ScanProceduresHelper extends GenericScanProcedures {

	protected void fromUniqueItemToDepositStockScanInfo(UniqueItem ui, UniqueItemScanInfo uisi) {
		//set the uisi fields
		uisi.setId(ui.getID());
		// Every ID field starts at -1 so that an absent customer, department, related customer or
		// finishing method reads as -1, never as a value left over in a reused scan info.
		uisi.setCustomerID(-1L);
		uisi.setDepartmentID(-1L);
		uisi.setRelatedCustomerID(-1L);
		uisi.setFinishingMethodID(-1L);
		if (ui.getRelatedCustomer() != null) {
			uisi.setRelatedCustomerID(ui.getRelatedCustomer().getID());
		}
		if (ui instanceof UniqueItemNonPool) {
			if (ui.getCustomer() != null) {
				uisi.setCustomerID(ui.getCustomer().getID());
				// Customer and department fields are filled only for non-pool items here; a pool
				// item takes them from its distribution point, or failing that from its last
				// distribution point.
				uisi.setCustomerNumber(ui.getCustomer().getNumber());
				uisi.setCustomerName(ui.getCustomer().getName());
			}
			if (ui.getDepartment() != null) {
				uisi.setDepartmentID(ui.getDepartment().getID());
				uisi.setDepartmentNumber(ui.getDepartment().getNumber());
				uisi.setDepartmentDescription(ui.getDepartment().getDescription());
			}
			uisi.setPoolItem(false);
			// This assumes every non-pool item carries a wearer employment with a wearer; a
			// missing one throws a NullPointerException instead of leaving the wearer fields
			// blank.
			uisi.setWearerConsNumber(((UniqueItemNonPool) ui).getWearerEmployment().getWearer().getWearerNumber());
			uisi.setWearerConsDescription(((UniqueItemNonPool) ui).getWearerEmployment().getWearer().getFullName());
			if (((UniqueItemNonPool) ui).getReplacementWorkOrderLine() != null) {
				uisi.setReplacementWorkOrderID(((UniqueItemNonPool) ui).getReplacementWorkOrderLine().getID());
			}
			uisi.setDepositStockLocation(((UniqueItemNonPool) ui).getDepositStockLocation());
		} else if (ui instanceof UniqueItemPool) {
			Customer cust = null;
			if (((UniqueItemPool) ui).getDistributionPoint() != null) {
				uisi.setDepartmentID(((UniqueItemPool) ui).getDistributionPoint().getDepartment().getID());
				uisi.setDepartmentNumber(((UniqueItemPool) ui).getDistributionPoint().getDepartment().getNumber());
				uisi.setDepartmentDescription(((UniqueItemPool) ui).getDistributionPoint().getDepartment().getDescription());
				uisi.setWearerConsNumber(((UniqueItemPool) ui).getDistributionPoint().getDistributionPointNumber());
				uisi.setWearerConsDescription(((UniqueItemPool) ui).getDistributionPoint().getDescription());
				// A failed department or customer load is swallowed, so the department and wearer
				// fields set above stay filled and the customer fields stay empty when cust was
				// never assigned.
				try {
					pdDepartment.loadInfo(((UniqueItemPool) ui).getDistributionPoint().getDepartment());
					cust = ((UniqueItemPool) ui).getDistributionPoint().getDepartment().getCustomer();
					pdCustomer.loadInfo(cust);
				} catch (Exception e) {
				}
			} else if (((UniqueItemPool) ui).getLastDistributionPoint() != null) {
				// Only the ID of the last distribution point is used; a fresh object is built and
				// loaded, so the data shown is the current stored record.
				DistributionPoint dip = new DistributionPoint(((UniqueItemPool) ui).getLastDistributionPoint().getID());
				// A newly constructed object is never null, so this branch always runs.
				if (dip != null) {
					//load the data for the dip
					Department dep = null;
					// If any load in this chain fails, the later steps are skipped; dep may stay
					// null and the department fields then keep -1 and no number or description.
					try {
						pdDistributionPoint.loadInfo(dip);
						pdDistributionPoint.loadDepartmentInfo(dip);
						dep = dip.getDepartment();
						pdDepartment.load(dep);
						cust = dep.getCustomer();
						pdCustomer.loadInfo(cust);
					} catch (Exception e) {
					}
					//set the dip data
					uisi.setWearerConsNumber(dip.getDistributionPointNumber());
					uisi.setWearerConsDescription(dip.getDescription());
					//set department and customer infos
					if (dep != null) {
						//department data
						uisi.setDepartmentID(dep.getID());
						uisi.setDepartmentNumber(dep.getNumber());
						uisi.setDepartmentDescription(dep.getDescription());
					}
				}
			}
			uisi.setPoolItem(true);
			// cust is set only on the loading paths above; a pool item with neither a current nor
			// a last distribution point keeps customer ID -1.
			if (cust != null) {
				uisi.setCustomerName(cust.getName());
				uisi.setCustomerNumber(cust.getNumber());
				uisi.setCustomerID(cust.getID());
			}
			try {
				// Pool items take the deposit stock location of the session's business unit
				// instead of one stored on the item; a lookup failure leaves it null.
				uisi.setDepositStockLocation(pdBusinessUnit.getDepositStockLocationForBU(getSession().getCurrentBusinessUnit().getID()));
			} catch (Exception ex) {
				uisi.setDepositStockLocation(null);
			}
		}
		// Product, size, status and stay are read without null checks, so callers must pass an
		// item whose product, size definition, status, stay and fixed info are loaded.
		uisi.setProductID(ui.getProduct().getID());
		uisi.setProductCode(ui.getProduct().getCode());
		DescriptionObject dObj = ui.getProduct().getDescription(getSession().getCurrentLanguage());
		uisi.setProductDescription((dObj == null) ? "" : dObj.getDescription());
		uisi.setSizeID(ui.getSizeDefinition().getID());
		if (ui.getFinishingMethod() != null) {
			uisi.setFinishingMethodID(ui.getFinishingMethod().getID());
		}
		dObj = ui.getStatus().getDescription(getSession().getCurrentLanguage());
		uisi.setStatusDescription((dObj == null) ? "" : dObj.getDescription());
		uisi.setStayNr(ui.getStay().getStayNr());
		dObj = ui.getStay().getDescription(getSession().getCurrentLanguage());
		uisi.setStayDescription((dObj == null) ? "" : dObj.getDescription());
		uisi.setStayChangeDate(ui.getStayChangeDate());
		uisi.setFlags(ui.getAllUniqueItemFlags());
		uisi.setWashes(ui.getWashesTotal());
		uisi.setRepairs(ui.getRepairsTotal());
		uisi.setEndDateFullRent(ui.getUniqueItemFixedInfo().getEndDateFullRent());
	}

	/**
	 * Returns the UniqueItemNonPool object found by the given params using the 
	 * getUniqueItemByIDCode() method, after checking that it may be sold. 
	 * Also loads its fixed info, qualityGrade, StockRoomLocation, product, size and modifications.
	 */
	public UniqueItemNonPool getUniqueItemToSale(String IDCode, long customerID, long billToCustomerID, long masterAccountID) throws ServerArchipelException, ScanException {
		UniqueItem ui = getUniqueItemByIDCode(getSession().getCurrentBusinessUnit().getID(), IDCode, true);
		// The status must be loaded before the comparison, because the check compares it with the
		// status cached under code "10".
		pdStatus.loadInfo(ui.getStatus());
		if (!ui.getStatus().equals(this.getStatus("10"))) {
			throw new ScanException(res.getString("msgSaleNotOnStock"));
		}
		UniqueItemNonPool uniqueItem = new UniqueItemNonPool(ui);
		if (uniqueItem.isCustomerOwned()) {
			throw new ScanException(res.getString("msgSaleCustomerOwned"));
		}
		// An item with no lease weeks is refused for sale.
		if (uniqueItem.getLeaseWeeks() == null) {
			throw new ScanException(res.getString("msgSaleLease"));
		}
		// A related customer blocks the sale only when it matches none of the customer, bill-to
		// customer or master account; with no related customer the check passes.
		if ((uniqueItem.getRelatedCustomer() != null) && (uniqueItem.getRelatedCustomer().getID() != customerID) && (uniqueItem.getRelatedCustomer().getID() != billToCustomerID) && (uniqueItem.getRelatedCustomer().getID() != masterAccountID)) {
			throw new ScanException(res.getString("msgSaleRelated"));
		}
		// fill this uniqueitem with info
		uniqueItem.setUniqueItemFixedInfo(new UniqueItemFixedInfo(uniqueItem.getID()));
		pdUniqueItemFixedInfo.loadInfo(uniqueItem.getUniqueItemFixedInfo());
		if (uniqueItem.getUniqueItemFixedInfo().getQualityGrade() != null) {
			pdQualityGrade.loadInfo(uniqueItem.getUniqueItemFixedInfo().getQualityGrade());
		}
		if (uniqueItem.getUniqueItemFixedInfo().getStockRoomLocation() != null) {
			pdStockRoomLocation.loadInfo(uniqueItem.getUniqueItemFixedInfo().getStockRoomLocation());
		}
		pdProduct.loadInfo(uniqueItem.getProduct());
		pdSizeDefinition.loadInfo(uniqueItem.getSizeDefinition());
		uniqueItem.setAllUniqueItemModifications(pdUniqueItem.loadAllModifications(uniqueItem.getID()));
		// The item is registered with this helper only after every check has passed, so a refused
		// scan is never added.
		this.addUI(uniqueItem);
		return uniqueItem;
	}

	/**
	 * This method calls the getUniqueItemByIDCode() with the right params,
	 * makes some checks and if every thing ok it returns the UniqueItem object
	 * otherwise it throws the correspondent exception.
	 */
	public UniqueItem getUniqueItemForReturnCreditItems(String IDCode, long productID, long sizeID, long workorderID) throws ServerArchipelException, ScanException {
		UniqueItem uniqueItem = getUniqueItemByIDCode(getSession().getCurrentBusinessUnit().getID(), IDCode, true);
		UniqueItemFixedInfo uif = new UniqueItemFixedInfo(uniqueItem.getID());
		// Fixed info is fully loaded here, not only its info, because the issuing work order is
		// read below.
		pdUniqueItemFixedInfo.load(uif);
		uniqueItem.setUniqueItemFixedInfo(uif);
		pdStatus.loadInfo(uniqueItem.getStatus());

		// Only an item in the status with code "50" can be credited back.
		if (!uniqueItem.getStatus().equals(this.getStatus("50"))) {
			throw new ScanException(res.getString("msgItem_is_not_sold"));
		}
		if (uniqueItem.getProduct().getID() != productID) {
			throw new ScanException(res.getString("msgDifferentProduct"));
		}
		if (uniqueItem.getSizeDefinition().getID() != sizeID) {
			throw new ScanException(res.getString("msgDifferentSize"));
		}
		// An item with no issuing work order passes this check whatever workorderID is given.
		if (uniqueItem.getUniqueItemFixedInfo().getIssuedByWorkOrder() != null && uniqueItem.getUniqueItemFixedInfo().getIssuedByWorkOrder().getID() != workorderID) {
			throw new ScanException(res.getString("msgDifferentSalesNote"));
		}

		return uniqueItem;
	}

	/**
	 * Returns a loaded UniqueItem object if this item is a valid one for moving (from one department to another) a garment,
	 * i.e. a customer owned non-pool item, and sets also 
	 *        the UniqueItemFixedInfo;
	 *        the Product, Status and Stay;
	 *        the Wearer Employment for relate a wearer number with this unique item.
	 * 
	 * @throws ScanException if the item is a pool item or not customer owned
	 */
	protected UniqueItem getUniqueItemForMoveGarment(long businessUnitID, String IDCode) throws ServerArchipelException, ScanException {
		UniqueItem uniqueItem = getUniqueItemByIDCode(businessUnitID, IDCode, true);
		UniqueItemFixedInfo uif = new UniqueItemFixedInfo(uniqueItem.getID());
		pdUniqueItemFixedInfo.loadInfo(uif);
		uniqueItem.setUniqueItemFixedInfo(uif);
		// Both the pool flag and the runtime type are checked, so an item refused by either test
		// gives the same non-pool message.
		if (uniqueItem.getPoolItem() == 1 || !(uniqueItem instanceof UniqueItemNonPool)) {
			throw new ScanException(res.getString("msgScan_not_accepted0") + "\n" + res.getString("msgItemShoulBeNonPool"));
		}
		if (!uniqueItem.isCustomerOwned()) {
			throw new ScanException(res.getString("msgScan_not_accepted0") + "\n" + res.getString("msgItemNotCustomerOwned"));
		}
		// Related info is loaded only after the type check, which makes the cast to
		// UniqueItemNonPool valid.
		pdWearerEmployment.loadRelatedInfo(((UniqueItemNonPool) uniqueItem).getWearerEmployment());
		pdProduct.loadInfo(uniqueItem.getProduct());
		pdStatus.loadInfo(uniqueItem.getStatus());
		pdStay.loadInfo(uniqueItem.getStay());
		return uniqueItem;
	}

	protected void fromUniqueItemToPickingScanInfo(String IDCode, UniqueItem ui, UniqueItemScanInfo uisi) {
		//set the uisi fields
		uisi.setId(ui.getID());
		uisi.setPrimaryID(IDCode);
		uisi.setProductCode(ui.getProduct().getCode());
		DescriptionObject dObj = ui.getProduct().getDescription(getSession().getCurrentLanguage());
		uisi.setProductDescription((dObj == null) ? "" : dObj.getDescription());
		uisi.setSizeID(ui.getSizeDefinition().getID());
		uisi.setSizeCodeCrSticker(ui.getSizeDefinition().getCode());
		dObj = ui.getSizeDefinition().getDescription(getSession().getCurrentLanguage());
		uisi.setSizeDescription((dObj == null) ? "" : dObj.getDescription());
		dObj = ui.getStatus().getDescription(getSession().getCurrentLanguage());
		uisi.setStatusDescription((dObj == null) ? "" : dObj.getDescription());
		// Sorting info 1 holds the quality grade description here; in the assign-chip scan the
		// same field holds the issuing work order number.
		if (ui.getUniqueItemFixedInfo().getQualityGrade() != null) {
			dObj = ui.getUniqueItemFixedInfo().getQualityGrade().getDescription(getSession().getCurrentLanguage());
			uisi.setSortingInfo1((dObj == null) ? "" : dObj.getDescription());
		} else {
			// Null rather than "" marks an item with no quality grade, while "" means the grade
			// has no description in the session's language.
			uisi.setSortingInfo1(null);
		}
		dObj = ui.getStay().getDescription(getSession().getCurrentLanguage());
		uisi.setStayDescription((dObj == null) ? "" : dObj.getDescription());
		uisi.setStayChangeDate(ui.getStayChangeDate());
		uisi.setFlags(ui.getAllUniqueItemFlags());
	}

	protected void fromUnqiueItemToAssignChipScanInfo(String IDCode, UniqueItem ui, UniqueItemScanInfo uisi) {
		//set the uisi fields
		uisi.setId(ui.getID());
		uisi.setPrimaryID(IDCode);
		uisi.setCustomerID(-1L);
		uisi.setDepartmentID(-1L);
		uisi.setRelatedCustomerID(-1L);
		uisi.setFinishingMethodID(-1L);
		if (ui.getRelatedCustomer() != null) {
			uisi.setRelatedCustomerID(ui.getRelatedCustomer().getID());
		}
		if (ui instanceof UniqueItemNonPool) {
			if (ui.getCustomer() != null) {
				uisi.setCustomerID(ui.getCustomer().getID());
				uisi.setCustomerNumber(ui.getCustomer().getNumber());
				uisi.setCustomerName(ui.getCustomer().getName());
			}
			if (ui.getDepartment() != null) {
				uisi.setDepartmentID(ui.getDepartment().getID());
				uisi.setDepartmentNumber(ui.getDepartment().getNumber());
				uisi.setDepartmentDescription(ui.getDepartment().getDescription());
			}
			uisi.setPoolItem(false);
			uisi.setWearerConsNumber(((UniqueItemNonPool) ui).getWearerEmployment().getWearer().getWearerNumber());
			uisi.setWearerConsDescription(((UniqueItemNonPool) ui).getWearerEmployment().getWearer().getFullName());
		} else {
			// Any item that is not non-pool is cast to UniqueItemPool, so a third subtype would
			// fail here with a ClassCastException.
			if (((UniqueItemPool) ui).getDistributionPoint() != null) {
				if (ui.getCustomer() != null) {
					uisi.setCustomerID(ui.getCustomer().getID());
					uisi.setCustomerNumber(ui.getCustomer().getNumber());
					uisi.setCustomerName(ui.getCustomer().getName());
				}
				if (ui.getDepartment() != null) {
					uisi.setDepartmentID(ui.getDepartment().getID());
					uisi.setDepartmentNumber(ui.getDepartment().getNumber());
					uisi.setDepartmentDescription(ui.getDepartment().getDescription());
				}
				uisi.setWearerConsNumber(((UniqueItemPool) ui).getDistributionPoint().getDistributionPointNumber());
				uisi.setWearerConsDescription(((UniqueItemPool) ui).getDistributionPoint().getDescription());
			} else {
				// With no current distribution point, the last known customer, department and
				// distribution point stand in.
				if (ui.getLastCustomer() != null) {
					uisi.setCustomerID(ui.getLastCustomer().getID());
					uisi.setCustomerNumber(ui.getLastCustomer().getNumber());
					uisi.setCustomerName(ui.getLastCustomer().getName());
				}
				if (ui.getLastDepartment() != null) {
					uisi.setDepartmentID(ui.getLastDepartment().getID());
					uisi.setDepartmentNumber(ui.getLastDepartment().getNumber());
					uisi.setDepartmentDescription(ui.getLastDepartment().getDescription());
				}
				if (((UniqueItemPool) ui).getLastDistributionPoint() != null) {
					uisi.setWearerConsNumber(((UniqueItemPool) ui).getLastDistributionPoint().getDistributionPointNumber());
					uisi.setWearerConsDescription(((UniqueItemPool) ui).getLastDistributionPoint().getDescription());
				} else {
					// -1 marks that no distribution point at all is known; the description is left
					// unchanged.
					uisi.setWearerConsNumber(-1L);
				}
			}
			uisi.setPoolItem(true);
		}
		uisi.setProductID(ui.getProduct().getID());
		uisi.setProductCode(ui.getProduct().getCode());
		DescriptionObject dObj = ui.getProduct().getDescription(getSession().getCurrentLanguage());
		uisi.setProductDescription((dObj == null) ? "" : dObj.getDescription());
		uisi.setSizeID(ui.getSizeDefinition().getID());
		uisi.setSizeCodeCrSticker(ui.getSizeDefinition().getCode());
		dObj = ui.getSizeDefinition().getDescription(getSession().getCurrentLanguage());
		uisi.setSizeDescription((dObj == null) ? "" : dObj.getDescription());
		dObj = ui.getStatus().getDescription(getSession().getCurrentLanguage());
		uisi.setStatusDescription((dObj == null) ? "" : dObj.getDescription());
		dObj = ui.getStay().getDescription(getSession().getCurrentLanguage());
		uisi.setStayDescription((dObj == null) ? "" : dObj.getDescription());
		uisi.setStayNr(ui.getStay().getStayNr());
		uisi.setStayChangeDate(ui.getStayChangeDate());
		//set replacementWorkorderID
		if ((ui.getUniqueItemFixedInfo() != null) && (ui.getUniqueItemFixedInfo().getIssuedByWorkOrder() != null)) {
			uisi.setReplacementWorkOrderID(ui.getUniqueItemFixedInfo().getIssuedByWorkOrder().getID());
			// The work order number is turned into a string by concatenation with "".
			uisi.setSortingInfo1("" + ui.getUniqueItemFixedInfo().getIssuedByWorkOrder().getWorkOrderNumber());
		} else {
			uisi.setReplacementWorkOrderID(-1L);
			uisi.setSortingInfo1(null);
		}
		uisi.setBusinessUnitID(ui.getBusinessUnit().getID()); 
	}

	protected void fromUniqueItemToAssembleORPackScanInfo(String IDCode, UniqueItem ui, UniqueItemScanInfo uisi, int scanType) throws ServerArchipelException {
		//set the uisi fields
		uisi.setId(ui.getID());
		uisi.setPrimaryID(IDCode);
		uisi.setProductID(ui.getProduct().getID());
		uisi.setProductCode(ui.getProduct().getCode());
		DescriptionObject dObj = ui.getProduct().getDescription(getSession().getCurrentLanguage());
		uisi.setProductDescription((dObj == null) ? "" : dObj.getDescription());
		uisi.setStatusID(ui.getStatus().getID());
		dObj = ui.getStatus().getDescription(getSession().getCurrentLanguage());
		uisi.setStatusDescription((dObj == null) ? "" : dObj.getDescription());

		// The query result is read by position: 0 is the stock expiration date, 1 to 3 are the
		// treatment type code, color and description, and 4 is the treatment type ID.
		ArrayList additionalInfo = pdUniqueItem.getUniqueItemInfoORSForScan(IDCode, scanType);
		if (additionalInfo != null && !additionalInfo.isEmpty()) {
			uisi.setStockExpirationDate((java.sql.Date) additionalInfo.get(0));
			// The treatment fields are copied only when the ID at index 4 is present, so a partial
			// treatment type is never shown; the list must hold at least five entries whenever it
			// is not empty.
			if (additionalInfo.get(4) != null) {
				uisi.setTreatmentTypeCode((String) additionalInfo.get(1));
				uisi.setTreatmentTypeColor((String) additionalInfo.get(2));
				uisi.setTreatmentTypeDescription((String) additionalInfo.get(3));
				uisi.setTreatmentTypeID((Long) additionalInfo.get(4));
			}
		}
		// The raw pool flag is passed through unchanged, unlike the boolean set by the other
		// conversions.
		uisi.setPoolItemValue(ui.getPoolItem());
		uisi.setProductVolumeUnits(ui.getProduct().getVolumeUnits());
		uisi.setStayID(ui.getStay().getID());
		if (ui.getPrevStay() != null) {
			uisi.setPrevStayID(ui.getPrevStay().getID());
		}
		// Size is optional here, while the other conversions read it without a null check.
		if (ui.getSizeDefinition() != null) {
			uisi.setSizeID(ui.getSizeDefinition().getID());
		}
		if (ui.getFinishingMethod() != null) {
			uisi.setFinishingMethodID(ui.getFinishingMethod().getID());
		}
		uisi.setExpirationDate(ui.getExpirationDate());
	}
}
