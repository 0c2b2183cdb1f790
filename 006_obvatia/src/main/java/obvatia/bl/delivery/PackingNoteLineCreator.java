package obvatia.bl.delivery;

import obvatia.bl.MethodObject;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.garment.WorkOrderLine;
import obvatia.bl.garment.WorkOrderLineEmblem;
import obvatia.bl.plant.PlantDepartment;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.scan.BatchJobContent;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.dal.billing.BillingSql;
import obvatia.dal.delivery.PDDeliveryVariations;
import obvatia.dal.delivery.PDPackingNoteLine;
import obvatia.dal.plant.PDPlantDepartment;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ProxyCallbackProgressListener;

import java.sql.Date;
import java.util.ArrayList;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Makes the lines of a delivery note being generated: a line per product, size and finishing
 * method (counts of a further scan of the same article are added to its line), emblem lines of
 * sales orders and lines for clean counts. The clean counts and the outscan sort batch delivery
 * variations used on the note are kept to be marked when the note is processed.
 */
@Service
@Scope("prototype")
public class PackingNoteLineCreator implements MethodObject {

	private String dialogCode;
	private int origin;
	private final List<DeliveryVariations> sCounts = new ArrayList<>();
	private final List<CleanCountDelivery> cCounts = new ArrayList<>();
	private final List<DeliveryVariations> deliveryVariationsFromOSB = new ArrayList<>();

	private PDPackingNoteLine pdPackingNoteLine;
	private PDDeliveryVariations pdDeliveryVariations;
	private PDPlantDepartment pdPlantDepartment;

	public void setDialogCode(String dialogCode) {
		this.dialogCode = dialogCode;
	}

	public void setOrigin(int origin) {
		this.origin = origin;
	}

	/** Starts a new note: no soil counts, clean counts or outscan sort batch variations yet. */
	public void initCounts() {
		sCounts.clear();
		cCounts.clear();
		deliveryVariationsFromOSB.clear();
	}

	public List<DeliveryVariations> getsCounts() {
		return sCounts;
	}

	/** The clean counts put on the note, each linked to the note of its line. */
	public List<CleanCountDelivery> getcCounts() {
		return cCounts;
	}

	public List<DeliveryVariations> getDeliveryVariationsFromOSB() {
		return deliveryVariationsFromOSB;
	}

	/** The plant department of the session's workstation (the one the last notes were made for). */
	public PlantDepartment getLastPlantDepartment(ProxyCallbackProgressListener progress) throws ServerArchipelException {
		long plantDepartmentID = ServerSessionMgr.getCurrentSession().getCurrentPlantDepartmentID();
		if (plantDepartmentID <= 0) {
			if (progress != null) {
				progress.setErrorMessage("No plant department is set for the workstation" + (dialogCode == null ? "" : " (" + dialogCode + ")"));
			}
			return null;
		}
		PlantDepartment plantDepartment = new PlantDepartment(plantDepartmentID);
		pdPlantDepartment.load(plantDepartment);
		return plantDepartment;
	}

	/**
	 * The line of the note for the article of the generation data: the counts are added to the
	 * note's line of the same product, size and finishing method (flagged 'U' when stored
	 * already), else a new line (flagged 'I'), which the caller adds to the note.
	 */
	public PackingNoteLine createLine(PackingNote pn, PackingNoteLineForDeliveryNoteGeneration po) throws ServerArchipelException {
		PackingNoteLine line = findLine(pn.getAllPackingNoteLines(), po.getProdID(), po.getSizeID(), po.getFmID());
		if (line == null) {
			line = new PackingNoteLine();
			line.setProduct(new Product(po.getProdID()));
			line.setSizeDefinition(new SizeDefinition(po.getSizeID()));
			line.setFinishingMethod(po.getFmID() > 0 ? new FinishingMethod(po.getFmID()) : null);
			line.setPackingSequence(po.getPackSeq());
			line.setOrigin(origin);
			line.setPackingNote(pn);
			line.setDbFlag('I');
		} else if (line.getID() > 0) {
			line.setDbFlag('U');
		}
		line.setDeliveredAmount(line.getDeliveredAmount() + po.getCounter());
		if (po.isFillStandardAndToDeliverAmt()) {
			line.setToBeDeliveredAmount(line.getToBeDeliveredAmount() + po.getCounter());
			line.setStandardAmount(line.getStandardAmount() + po.getCounter());
		}
		line.setDeliveredCogQty(line.getDeliveredCogQty() + po.getCounterCog());
		line.setNoDeliveryAmount(line.getNoDeliveryAmount() + po.getCounterNoDelivery());
		line.setNoDeliveryAmountCOG(line.getNoDeliveryAmountCOG() + po.getCounterNoDeliveryCOG());
		line.setChargeReturnFromCirc(line.getChargeReturnFromCirc() + po.getChargeReturnFromCirc());
		line.setChargeReturnFromCircCOG(line.getChargeReturnFromCircCOG() + po.getChargeReturnFromCircCOG());
		line.setQtyFreeCleanChange(line.getQtyFreeCleanChange() + po.getCounterFreeCleanChange());
		if (po.isShowallOutscanSort() && pn.getDistributionPoint() != null) {
			deliveryVariationsFromOSB.addAll(openVariations(pn.getDistributionPoint().getID(), pn.getDeliveryDate(), po.getProdID(), po.getSizeID()));
		}
		return line;
	}

	/** The emblems of the sales order line become lines of the note (quantity issued, else requested). */
	public void createEmblemLine(ProxyCallbackProgressListener progress, Date deliveryDate, WorkOrder workOrder, List<WorkOrderLineEmblem> emblems,
			int pnOrigin, PackingNote pn, WorkOrderLine workOrderLine) throws ServerArchipelException {
		if (emblems == null) {
			return;
		}
		for (WorkOrderLineEmblem emblem : emblems) {
			if (emblem.getProduct() == null || emblem.getWorkOrderLine() != null && emblem.getWorkOrderLine().getID() != workOrderLine.getID()) {
				continue;
			}
			long sizeID = emblem.getSizeDefinition() == null ? -1 : emblem.getSizeDefinition().getID();
			PackingNoteLine line = findLine(pn.getAllPackingNoteLines(), emblem.getProduct().getID(), sizeID, -1);
			int quantity = emblem.getQtyIssued() > 0 ? emblem.getQtyIssued() : emblem.getQtyRequested();
			if (line == null) {
				line = new PackingNoteLine();
				line.setProduct(emblem.getProduct());
				line.setSizeDefinition(emblem.getSizeDefinition());
				line.setOrigin(pnOrigin);
				line.setPackingNote(pn);
				line.setDbFlag('I');
				pn.addPackingNoteLine(line);
			} else if (line.getID() > 0) {
				line.setDbFlag('U');
			}
			line.setDeliveredAmount(line.getDeliveredAmount() + quantity);
			line.setToBeDeliveredAmount(line.getToBeDeliveredAmount() + quantity);
		}
		if (progress != null) {
			progress.setMessage("Emblem lines of order " + workOrder.getWorkOrderNumber() + " for " + deliveryDate);
		}
	}

	/**
	 * The clean counts go on the note: their quantities (normal and COG) are added to the line of
	 * their article, or to a new line; each count is linked to the note, as are the delivery
	 * variations of the count. Returns the lines made or changed.
	 */
	public List<PackingNoteLine> createOrUpdateLinesForCCD(PackingNote pn, List<CleanCountDelivery> cleanCounts, BatchJobContent bjc)
			throws ServerArchipelException {
		List<PackingNoteLine> lines = new ArrayList<>();
		for (CleanCountDelivery count : cleanCounts) {
			long fmID = count.getFinishingMethod() == null ? -1 : count.getFinishingMethod().getID();
			PackingNoteLine line = findLine(pn.getAllPackingNoteLines(), count.getProduct().getID(), count.getSizeDefinition().getID(), fmID);
			if (line == null) {
				// a line made for an earlier count is not on the note yet (the caller adds the new lines)
				line = findLine(lines, count.getProduct().getID(), count.getSizeDefinition().getID(), fmID);
			}
			if (line == null) {
				line = new PackingNoteLine();
				line.setProduct(count.getProduct());
				line.setSizeDefinition(count.getSizeDefinition());
				line.setFinishingMethod(count.getFinishingMethod());
				line.setOrigin(origin);
				line.setPackingNote(pn);
				line.setDbFlag('I');
				// new lines are all equal to each other (no ID yet), so the check below cannot tell them apart
				lines.add(line);
			} else if (line.getID() > 0) {
				line.setDbFlag('U');
			}
			line.setDeliveredAmount(line.getDeliveredAmount() + count.getQuantity() + count.getQuantityCOG());
			line.setToBeDeliveredAmount(line.getToBeDeliveredAmount() + count.getQuantity() + count.getQuantityCOG());
			line.setDeliveredCogQty(line.getDeliveredCogQty() + count.getQuantityCOG());
			count.setPackingNote(pn);
			cCounts.add(count);
			if (pn.getID() > 0) {
				pdDeliveryVariations.updateDVForCleanCountDeliveries(count, pn.getID());
			}
			if (!lines.contains(line)) {
				lines.add(line);
			}
		}
		return lines;
	}

	/** Stores the changed line of the note. */
	public void updateLine(PackingNote pn, PackingNoteLine line) throws ServerArchipelException {
		line.setPackingNote(pn);
		pdPackingNoteLine.store(line);
	}

	private static PackingNoteLine findLine(List<PackingNoteLine> lines, long productID, long sizeID, long fmID) {
		if (lines == null) {
			return null;
		}
		for (PackingNoteLine line : lines) {
			long lineFm = line.getFinishingMethod() == null ? -1 : line.getFinishingMethod().getID();
			if (line.getProduct() != null && line.getProduct().getID() == productID && line.getSizeDefinition() != null
					&& line.getSizeDefinition().getID() == sizeID && (fmID <= 0 || lineFm == fmID)) {
				return line;
			}
		}
		return null;
	}

	private static List<DeliveryVariations> openVariations(long distributionPointID, Date deliveryDate, long productID, long sizeID)
			throws ServerArchipelException {
		return BillingSql.list("select DELIVERYVARIATIONS_ID, AMOUNT from DELIVERYVARIATIONS where DISTRIBUTIONPOINT_ID = ? and DELIVERYDATE = ? and PRODUCT_ID = ?"
				+ " and SIZEDEFINITION_ID = ? and PROCESSED = 'N' order by DELIVERYVARIATIONS_ID", rs -> {
					DeliveryVariations dv = new DeliveryVariations(rs.getLong(1));
					dv.setAmount(rs.getInt(2));
					return dv;
				}, distributionPointID, deliveryDate, productID, sizeID);
	}
}
