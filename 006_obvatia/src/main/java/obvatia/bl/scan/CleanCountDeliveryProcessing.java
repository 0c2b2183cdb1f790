package obvatia.bl.scan;

import obvatia.bl.MethodObject;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.delivery.CleanCountDelivery;
import obvatia.bl.delivery.DeliveryService;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.product.SortingColor;
import obvatia.dal.billing.BillingSql;
import obvatia.dal.delivery.PDCleanCountDelivery;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSDateUtils;
import obvatia.util.SelectionCriteria;

import java.sql.Date;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Clean counts of deliveries: the counts entered per distribution point and delivery date, with
 * the delivery variations of that date that have no count yet, and the batch job contents they
 * lead to.
 */
@Service
@Scope("prototype")
public class CleanCountDeliveryProcessing implements MethodObject {

	private PDCleanCountDelivery pdCleanCountDelivery;
	private DeliveryService deliveryService;
	private ScanService scanService;

	public long addCleanCountDelivery(PersistentObject obj) throws ServerArchipelException {
		return pdCleanCountDelivery.create((CleanCountDelivery) obj);
	}

	/** The department of the outscan pool gets its batch job content and process list for the delivery date. */
	public void createBatchJobContentAndCPLFromMultiReadOutScanPool(PoolOutScanInfoForOutscanSortBatch poolOutScanInfo) throws ServerArchipelException {
		// The delivery date arrives as a long and is turned into a date.
		scanService.createBatchJobContentAndCpl(new Department(poolOutScanInfo.getDepartmentID()), ABSDateUtils.fromLongToDate(poolOutScanInfo.getDeliveryDate()));
	}

	/**
	 * The clean counts of the distribution point and date, plus one new count (quantity of the
	 * variations) per product, size and finishing method of the open delivery variations of that
	 * date without a count; the business units and plant departments (when &gt; 0) narrow the
	 * variations.
	 */
	public List<CleanCountDelivery> getAllDeliveryVariationsAndCleanCounts(long distributionPointID, long deliveryDateL, long processingBusinessUnitID,
			long internalBusinessUnitID, long processingPlantDepartmentID, long internalPlantDepartmentID) throws ServerArchipelException {
		Date deliveryDate = ABSDateUtils.fromLongToDate(deliveryDateL);
		SelectionCriteria sc = new SelectionCriteria();
		sc.addCondition("distributionPoint.id", 1, Long.valueOf(distributionPointID), 9);
		sc.addCondition("deliveryDate", 1, deliveryDate, 9);
		// The counts are copied into a new list so the uncounted variations can be appended to it.
		List<CleanCountDelivery> counts = new ArrayList<>(pdCleanCountDelivery.getCollection(sc));
		Set<String> counted = new HashSet<>();
		for (CleanCountDelivery count : counts) {
			// A missing finishing method keys as -1, matching nvl(FINISHINGMETHOD_ID, -1) in the
			// query below.
			counted.add(key(count.getProduct().getID(), count.getSizeDefinition().getID(),
					count.getFinishingMethod() == null ? -1 : count.getFinishingMethod().getID()));
		}
		// Each "? <= 0 or" filter passes every row when its parameter is 0 or below. For plant
		// departments the larger of the two IDs decides: processing 5 and internal 0 gives max 5,
		// so PLANTDEPARTMENT_ID in (5, 0). Only unprocessed variations with a positive total are
		// returned.
		List<CleanCountDelivery> variations = BillingSql.list("select PRODUCT_ID, SIZEDEFINITION_ID, nvl(FINISHINGMETHOD_ID, -1), sum(AMOUNT) from DELIVERYVARIATIONS"
				+ " where DISTRIBUTIONPOINT_ID = ? and DELIVERYDATE = ? and PROCESSED = 'N' and (? <= 0 or PROCESSBUSINESSUNIT_ID = ?)"
				+ " and (? <= 0 or INTERNALPROCESSINGBU_ID = ?) and (? <= 0 or PLANTDEPARTMENT_ID in (?, ?))"
				+ " group by PRODUCT_ID, SIZEDEFINITION_ID, nvl(FINISHINGMETHOD_ID, -1) having sum(AMOUNT) > 0", rs -> {
					CleanCountDelivery count = new CleanCountDelivery();
					count.setProduct(new Product(rs.getLong(1)));
					count.setSizeDefinition(new SizeDefinition(rs.getLong(2)));
					long finishingMethodID = rs.getLong(3);
					count.setFinishingMethod(finishingMethodID > 0 ? new FinishingMethod(finishingMethodID) : null);
					// The quantity is the summed amount of the variations with the same product,
					// size and finishing method.
					count.setQuantity(rs.getInt(4));
					count.setDeliveryDate(deliveryDate);
					count.setDistributionPoint(new DistributionPoint(distributionPointID));
					return count;
				}, distributionPointID, deliveryDate, processingBusinessUnitID, processingBusinessUnitID, internalBusinessUnitID, internalBusinessUnitID,
				Math.max(processingPlantDepartmentID, internalPlantDepartmentID), processingPlantDepartmentID, internalPlantDepartmentID);
		// A variation is added only when no stored count has the same key, so stored counts take
		// precedence.
		for (CleanCountDelivery variation : variations) {
			if (!counted.contains(key(variation.getProduct().getID(), variation.getSizeDefinition().getID(),
					variation.getFinishingMethod() == null ? -1 : variation.getFinishingMethod().getID()))) {
				counts.add(variation);
			}
		}
		return counts;
	}

	/** As above; from the completeness check only the counts that are not on a delivery note yet. */
	public List<CleanCountDelivery> getAllRecordsForCleanCountTable(boolean fromCompletenessCheck, long distributionPointID, long deliveryDateL,
			long processingBusinessUnitID, long internalBusinessUnitID, long processingPlantDepartmentID, long internalPlantDepartmentID)
			throws ServerArchipelException {
		List<CleanCountDelivery> counts = getAllDeliveryVariationsAndCleanCounts(distributionPointID, deliveryDateL, processingBusinessUnitID,
				internalBusinessUnitID, processingPlantDepartmentID, internalPlantDepartmentID);
		if (fromCompletenessCheck) {
			// Variations that are not stored have no packing note, so they always stay in the
			// list.
			counts.removeIf(count -> count.getPackingNote() != null && count.getPackingNote().getID() > 0);
		}
		return counts;
	}

	/**
	 * Stores the counts for the delivery date (new ones are created, a count set to 0 is removed)
	 * and makes the batch job content of the first count's department; returns its sorting color.
	 */
	public SortingColor updateCleanCountDeliveries(long deliveryDateL, List<CleanCountDelivery> cleanCounts, boolean manualDeliveryDate)
			throws ServerArchipelException {
		Date deliveryDate = ABSDateUtils.fromLongToDate(deliveryDateL);
		CleanCountDelivery first = null;
		for (CleanCountDelivery count : cleanCounts) {
			count.setDeliveryDate(deliveryDate);
			// An ID of 0 or below marks a new count. A new count is created only when quantity
			// plus COG quantity is above 0; a new zero count is dropped without being stored.
			if (count.getID() <= 0) {
				if (count.getQuantity() + count.getQuantityCOG() > 0) {
					count.setID(pdCleanCountDelivery.create(count));
				}
			} else if (count.getQuantity() + count.getQuantityCOG() == 0) {
				pdCleanCountDelivery.remove(count.getID());
			} else {
				pdCleanCountDelivery.store(count);
			}
			// The first count in list order with a positive total decides the batch job content.
			// When there is none, null is returned and nothing is made.
			if (first == null && count.getQuantity() + count.getQuantityCOG() > 0) {
				first = count;
			}
		}
		return first == null ? null : deliveryService.createBatchJobContentAndCpl(first, manualDeliveryDate);
	}

	/**
	 * The key has the form productID/sizeID/finishingMethodID, for example "12/3/-1".
	 */
	private static String key(long productID, long sizeID, long finishingMethodID) {
		return productID + "/" + sizeID + "/" + finishingMethodID;
	}
}
