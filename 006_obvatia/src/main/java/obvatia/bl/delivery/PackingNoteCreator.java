/*
 * Builds the header of a delivery note from the generation data. After loading the distribution
 * point, it either returns an open stored note found by query (tried only for batch delivery notes
 * with a status) or fills a new note with defaults from the session and settings. For a new note
 * it then finds the route, either given directly or taken from the customer's route stop. It gets
 * or creates the route control for the delivery date and asks the billing service for the stop.
 * initialize must be called first, since its flag decides whether reuse is tried.
 */
package obvatia.bl.delivery;

import obvatia.bl.Main;
import obvatia.bl.MethodObject;
import obvatia.bl.plant.Employee;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.billing.BillingService;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.bl.session.Session;
import obvatia.dal.billing.BillingSql;
import obvatia.dal.billing.PDRouteControl;
import obvatia.dal.customer.PDDistributionPoint;
import obvatia.dal.delivery.PDPackingNote;
import obvatia.dal.customer.PDTransportArticle;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ProxyCallbackProgressListener;

import java.sql.Date;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Employee;
import obvatia.dal.customer.PDTransportArticle;

/**
 * Makes the header of a delivery (packing) note for the data of the generation: an open note of
 * the distribution point, delivery point, date and status is reused when batch delivery notes
 * are added to; otherwise a new, not yet stored note is made, with the route control and stop of
 * the customer's route stop for the delivery date (created when there is none, unless the
 * generation skips that).
 */
@Service
@Scope("prototype")
public class PackingNoteCreator implements MethodObject {

	private boolean fromBatchDeliveryNote;
	private String dialogCode;

	private PDPackingNote pdPackingNote;
	private PDDistributionPoint pdDistributionPoint;
	private PDRouteControl pdRouteControl;
	private PDTransportArticle pdTransportArticle;
	private DeliveryService deliveryService;
	private BillingService billingService;

	public void initialize(boolean fromBatchDeliveryNote, String dialogCode) {
		this.fromBatchDeliveryNote = fromBatchDeliveryNote;
		this.dialogCode = dialogCode;
	}

	public PackingNote create(ProxyCallbackProgressListener progress, DeliveryNoteForDeliveryNoteGeneration po) throws ServerArchipelException {
		Session session = ServerSessionMgr.getCurrentSession();
		Date deliveryDate = po.getDeliveryDate();
		DistributionPoint distributionPoint = new DistributionPoint(po.getDipID());
		pdDistributionPoint.load(distributionPoint);
		if (distributionPoint.getDepartment().getCustomer() == null) {
			distributionPoint.getDepartment().setCustomer(new Customer(po.getCustomerID()));
		}

		// Reuse needs both the batch flag and a status, because the status is part of the match.
		if (fromBatchDeliveryNote && po.getStatus() != null) {
			// nvl maps a note without a delivery point to -1, so such a note matches generation
			// data with delivery point ID -1. Notes with any invoiced line are left out, and the
			// newest matching note wins.
			Long openNoteID = BillingSql.first("select PACKINGNOTE_ID from PACKINGNOTE where DISTRIBUTIONPOINT_ID = ? and DELIVERYDATE = ? and STATUS_ID = ?"
					+ " and nvl(DELIVERYPOINT_ID, -1) = ? and not exists (select 1 from PACKINGNOTELINE L where L.PACKINGNOTE_ID = PACKINGNOTE.PACKINGNOTE_ID and L.INVOICEHEADER_ID is not null) order by PACKINGNOTE_ID desc", rs -> rs.getLong(1), po.getDipID(),
					deliveryDate, po.getStatus().getID(), po.getDelPointID());
			if (openNoteID != null) {
				PackingNote open = new PackingNote(openNoteID);
				pdPackingNote.load(open);
				// The loaded note gets the distribution point loaded above, with its customer
				// filled in; nothing else is set on a reused note.
				open.setDistributionPoint(distributionPoint);
				return open;
			}
		}

		PackingNote pn = new PackingNote();
		pn.setNoteNumber(0L);
		pn.setSequenceNumber((byte) 1);
		pn.setStatus(po.getStatus());
		pn.setDeliveryDate(deliveryDate);
		pn.setProductionDate(po.getProductionDate() != null ? po.getProductionDate() : new Date(System.currentTimeMillis()));
		pn.setDistributionPoint(distributionPoint);
		// A positive delivery point ID wins; 0 or -1 falls back to the distribution point's own
		// delivery point.
		pn.setDeliveryPoint(po.getDelPointID() > 0 ? new DeliveryPoint(po.getDelPointID()) : distributionPoint.getDeliveryPoint());
		pn.setPlantDepartment(po.getPlantDepartment() != null ? po.getPlantDepartment() : session.getDefaultPlantDepartmentForSession(false, null));
		pn.setTransportArticle(po.getTa() != null ? po.getTa() : pdTransportArticle.getDefaultTransportArticle());
		if (po.getEmployeeID() > 0) {
			pn.setEmployee(new Employee(po.getEmployeeID()));
		}
		pn.setRemark(po.getDipDescr());
		pn.setPnRemark(po.getPnRemark());
		pn.setOrigin(po.getPackingNoteOrigin());
		// With processing business unit ID 0 in the data, the session's current business unit
		// processes the note, and that ID is also used for the route stop lookup. The invoice
		// business unit is always the session's.
		long processingBU = po.getBuDto().getProcessingBusinessUnitID() > 0 ? po.getBuDto().getProcessingBusinessUnitID()
				: session.getCurrentBusinessUnit().getID();
		pn.setProcessBU(new BusinessUnit(processingBU));
		pn.setInvoiceBU(session.getCurrentBusinessUnit());
		if (po.getBuDto().getInternalBusinessUnitId() > 0) {
			pn.setInternalProcessingBU(new BusinessUnit(po.getBuDto().getInternalBusinessUnitId()));
		}
		pn.setConsignmentNoteID(-1L);
		pn.setBulkPackingNoteID(-1L);

		RouteControl routeControl = null;
		RouteStop routeStop = null;
		Route route = null;
		// A route given in the data is used as is and leaves routeStop null, so the stop lookup
		// below gets no route stop.
		if (po.getRouteId() > 0) {
			route = new Route(po.getRouteId());
		} else {
			routeStop = deliveryService.getRouteStopForCustomerForDate(po.getCustomerID(), deliveryDate, po.getDelPointID(), processingBU);
			if (routeStop == null) {
				// When there is no route stop for the note's delivery point, the lookup is tried
				// again with -1 in place of the delivery point ID.
				routeStop = deliveryService.getRouteStopForCustomerForDate(po.getCustomerID(), deliveryDate, -1L, processingBU);
			}
			route = routeStop == null ? null : routeStop.getRoute();
		}
		if (route != null) {
			pn.setRoute(route);
			// Skipping creation also skips finding an existing route control, so the note then has
			// a route but no route control or stop.
			if (!po.isSkipRouteControlCreation()) {
				routeControl = pdRouteControl.getRouteControlForRouteAndDate(route.getID(), deliveryDate, true, po.isExcludeInvoicedRouteControls());
				if (routeControl == null) {
					routeControl = Main.getBean(PackingNoteGenerator.class).createNewRouteControl(route, deliveryDate);
				}
			}
		}
		if (routeControl != null) {
			pn.setRouteControl(routeControl);
			Stop stop = billingService.getStopForRouteControlAndCustomer(new Customer(po.getCustomerID()), routeControl, routeStop);
			pn.setStop(stop);
		}
		// The progress message is cleared only for dialog runs that have a progress listener.
		if (progress != null && dialogCode != null) {
			progress.setMessage("");
		}
		return pn;
	}
}
