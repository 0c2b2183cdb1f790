/*
 * Creates and stores consignment notes and reloads each one after writing, lists the delivery
 * notes linked to a note, and builds a delivery note for a consignment note. Building one finds
 * the customer of the distribution point, lets the packing note creator make the note and the line
 * creator add a line per product found on the customer's product list. It then persists or relinks
 * the note and attaches the container once. The bean is prototype scoped, and both creators are
 * fetched through getBean on each call.
 */
package obvatia.bl.delivery;

import obvatia.bl.MethodObject;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.session.AppServerCache;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.dal.billing.BillingSql;
import obvatia.dal.delivery.PDConsignmentNote;
import obvatia.dal.delivery.PDPackingNote;
import obvatia.dal.delivery.PDPackingNoteContainer;
import obvatia.dto.product.DTOProductForConsNote;
import obvatia.exceptions.ServerArchipelException;

import java.util.ArrayList;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Consignment notes: storing them and the delivery notes shipped with them.
 */
@Service
@Scope("prototype")
public class ConsignmentNoteProcessing implements MethodObject {

	private PDConsignmentNote pdConsignmentNote;
	private PDPackingNote pdPackingNote;
	private PDPackingNoteContainer pdPackingNoteContainer;
	private AppServerCache appServerCache;

	/**
	 * The ID returned by create is set before load, because load reads the row by that ID and
	 * fills in the stored values.
	 */
	public ConsignmentNote createAndGetConsignmentNote(ConsignmentNote consignmentNote) throws ServerArchipelException {
		consignmentNote.setID(pdConsignmentNote.create(consignmentNote));
		pdConsignmentNote.load(consignmentNote);
		return consignmentNote;
	}

	/**
	 * Reloading after store returns the values as they were stored, not just as they were sent.
	 */
	public ConsignmentNote storeAndGetConsignmentNote(ConsignmentNote consignmentNote) throws ServerArchipelException {
		pdConsignmentNote.store(consignmentNote);
		pdConsignmentNote.load(consignmentNote);
		return consignmentNote;
	}

	public List<PackingNote> getPackingNotesLinkedToConsignmentNote(long consignmentNoteID) throws ServerArchipelException {
		// Notes come back in note number order, and each is loaded with its own call, so N linked
		// notes cost N+1 queries.
		List<Long> ids = BillingSql.list("select PACKINGNOTE_ID from PACKINGNOTE where CONSIGNMENTNOTE_ID = ? order by NOTENUMBER", rs -> rs.getLong(1),
				consignmentNoteID);
		List<PackingNote> notes = new ArrayList<>();
		for (Long id : ids) {
			PackingNote note = new PackingNote(id);
			pdPackingNote.load(note);
			notes.add(note);
		}
		return notes;
	}

	/**
	 * A delivery note (in progress) for the distribution point and delivery point on the delivery
	 * date of the consignment note, linked to it, with an empty line per product (in the size and
	 * finishing method of the customer's product list) and the container on it.
	 */
	public void addPackingNoteForConsignmentNote(ConsignmentNote consignmentNote, Container container, DistributionPoint distributionPoint,
			long deliveryPointID, List<DTOProductForConsNote> products) throws ServerArchipelException {
		// The customer is found through the department that owns the distribution point.
		long customerID = BillingSql.longValue("select D.CUSTOMER_ID from DISTRIBUTIONPOINT DP, DEPARTMENT D where D.DEPARTMENT_ID = DP.DEPARTMENT_ID"
				+ " and DP.DISTRIBUTIONPOINT_ID = ?", distributionPoint.getID());
		DeliveryNoteForDeliveryNoteGeneration po = new DeliveryNoteForDeliveryNoteGeneration();
		po.setDipID(distributionPoint.getID()).setDelPointID(deliveryPointID).setDeliveryDate(consignmentNote.getDeliveryDate()).setCustomerID(customerID)
				.setStatus(new Status(appServerCache.getStatusID("PN", "20", ServerSessionMgr.getCurrentSession().getLocale())));
		// The note from the creator is persisted further down only when it has no ID yet;
		// otherwise it is relinked there.
		PackingNote packingNote = getBean(PackingNoteCreator.class).create(null, po);
		packingNote.setConsignmentNoteID(consignmentNote.getID());
		PackingNoteLineCreator lineCreator = getBean(PackingNoteLineCreator.class);
		for (DTOProductForConsNote product : products) {
			// The newest product list entry that is still active on the delivery date wins, and a
			// null finishing method comes back as -1. Products that are not on the customer's list
			// get no line.
			long[] article = BillingSql.first("select SIZEDEFINITION_ID, nvl(FINISHINGMETHOD_ID, -1) from PRODUCTLISTPERCUSTOMER where CUSTOMER_ID = ?"
					+ " and PRODUCT_ID = ? and (DATEINACTIVE is null or DATEINACTIVE > ?) order by DATEACTIVE desc", rs -> new long[] { rs.getLong(1), rs.getLong(2) },
					customerID, product.getProductID(), consignmentNote.getDeliveryDate());
			if (article != null) {
				PackingNoteLineForDeliveryNoteGeneration line = new PackingNoteLineForDeliveryNoteGeneration();
				line.setProdID(product.getProductID()).setSizeID(article[0]).setFmID(article[1]);
				PackingNoteLine created = lineCreator.createLine(packingNote, line);
				// Only lines the creator flags 'I' are added to the note's own line list.
				if (created.getDbFlag() == 'I') {
					packingNote.addPackingNoteLine(created);
				}
			}
		}
		if (packingNote.getID() <= 0) {
			packingNote.setID(pdPackingNote.create(packingNote));
		} else {
			// A note that is already stored is linked by a direct update, because the consignment
			// note ID set above is only on the object.
			BillingSql.update("update PACKINGNOTE set CONSIGNMENTNOTE_ID = ? where PACKINGNOTE_ID = ?", consignmentNote.getID(), packingNote.getID());
		}
		// The container is optional and is attached only once per note, at the next free sequence
		// number.
		if (container != null && !pdPackingNoteContainer.existsPackingNoteContainerForPN(packingNote.getID(), container.getID())) {
			PackingNoteContainer noteContainer = new PackingNoteContainer();
			noteContainer.setPackingNoteID(packingNote.getID());
			noteContainer.setContainer(container);
			noteContainer.setContainerType(container.getContainerType());
			noteContainer.setSequenceNumber(pdPackingNoteContainer.getNextAvailableSequenceNrForPackingNote(packingNote.getID()));
			pdPackingNoteContainer.onlyCreate(noteContainer);
		}
	}
}
