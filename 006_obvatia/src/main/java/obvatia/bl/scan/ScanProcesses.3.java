package obvatia.bl.scan;

import obvatia.bl.ABSModules;
import obvatia.bl.applicationaccess.PrintQueue;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.delivery.PackingNoteLine;
import obvatia.bl.delivery.Route;
import obvatia.bl.delivery.Status;
import obvatia.bl.ors.CleanroomBatch;
import obvatia.bl.ors.CleanroomBatchContent;
import obvatia.bl.ors.CleanroomBatchCustomer;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.session.AppServerCache;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.SelectionCriteria;
import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope("prototype")
public class ScanProcesses extends ScanProceduresHelper {

	private AppServerCache appServerCache;

	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

	/**
	 * Both conditions must match, so the list holds content rows for this item in this batch only.
	 * It is empty when none exist.
	 */
	public List<CleanroomBatchContent> getCleanroomBatchContentRecords(UniqueItem uniqueItem, long cleanroomBatchId) throws ServerArchipelException {
		SelectionCriteria sc = new SelectionCriteria();
		sc.addCondition("CLEANROOMBATCH", 1, Long.valueOf(cleanroomBatchId), 9);
		sc.addCondition("UNIQUEITEM", 1, Long.valueOf(uniqueItem.getID()), 9);
		return pdCleanroomBatchContent.getCollection(sc);
	}

	/**
	 * Two separate column updates record the outscan record and the scanning workstation of the
	 * current session.
	 */
	public void updateCleanroomBatchContentOutscanColumn(Scan scan, CleanroomBatchContent cleanroomBatchContent) throws ServerArchipelException{
		pdCleanroomBatchContent.updateColumn("CleanroomBatchContent","OUTSCANRECORD_ID",cleanroomBatchContent.getID(),Long.valueOf(scan.getID()));
		pdCleanroomBatchContent.updateColumn("CleanroomBatchContent","SCANNINGWORKSTATION_ID",cleanroomBatchContent.getID(),Long.valueOf(getSession().getWorkstation().getID()));
	}

	public CleanroomBatchCustomer createCleanroomBatchCustomerRecord(UniqueItem uniqueItem, long cleanroomBatchId, java.sql.Date deliveryDate, long delRouteId, java.sql.Date sterilizationDate) throws ServerArchipelException {
		CleanroomBatchCustomer crbcust = new CleanroomBatchCustomer();
		crbcust.setDistributionPoint(new DistributionPoint(uniqueItem.getDistributionPointID()));
		crbcust.setDeliveryDate(deliveryDate);
		crbcust.setCleanroomBatch(new CleanroomBatch(cleanroomBatchId));
		// The -1 sentinel leaves the delivery route unset.
		if(delRouteId != -1) {
			crbcust.setDeliveryRoute(new Route(delRouteId));
		}
		crbcust.setRequiredSterilizationDate(sterilizationDate);
		pdCleanroomBatchCust.create(crbcust);
		return crbcust;
	}
	
	/**
	 * A stop is looked up only when the item has a last out route. In every other case an existing
	 * route's last out stop is cleared, so a stale stop never stays.
	 */
	private void setStopForUniqueItemRoute(UniqueItem uniqueItem) throws ServerArchipelException {
		Stop stop = null;
		long deliveryPointID = pdDistributionPoint.getDeliveryPointForDistributionPoint(uniqueItem.getDistributionPointID());
		if (uniqueItem.getUniqueItemRoute() != null && uniqueItem.getUniqueItemRoute().getLastOutRoute() != null) {
			stop = pdStop.getStopForCustomerForRoute(uniqueItem.getCustomer().getID(), uniqueItem.getUniqueItemRoute().getLastOutRoute().getID(), uniqueItem.getUniqueItemRoute().getLastOutDate(), deliveryPointID);	
		}
		if (stop != null) {
			uniqueItem.getUniqueItemRoute().setLastOutStop(stop);	
		} else if (uniqueItem.getUniqueItemRoute() != null) {
			uniqueItem.getUniqueItemRoute().setLastOutStop(null);
		}
	}
	
	/**
	 * The last non-null route wins and is also stored as the item's last out route. With no
	 * non-null route the result is -1, which createCleanroomBatchCustomerRecord treats as "no
	 * delivery route".
	 */
	private long getDeliveryRouteForCleanroomBatch(UniqueItem uniqueItem, Map<Date,Long> routeAndDate) {
		long routeDeliveryID = -1;
		for(Long routeID : routeAndDate.values()) {
			if(routeID != null ) {
				routeDeliveryID = routeID;
				if (uniqueItem.getUniqueItemRoute() != null) {
					uniqueItem.getUniqueItemRoute().setLastOutRoute(new Route(routeID));
				}
			}
		}
		return routeDeliveryID;
	}
	
	/**
	 * This takes the first key in the map's iteration order, or null for an empty map. The item's
	 * last out date is set even when the date is null.
	 */
	private Date getDeliveryDateForCleanroomBatch(UniqueItem uniqueItem, Map<Date,Long> routeAndDate) {
		Date date = null;
		Optional<Date> dateOptional = routeAndDate.keySet().stream().findFirst();
		if(dateOptional.isPresent()) date = dateOptional.get();
		if (uniqueItem.getUniqueItemRoute() != null) {
			uniqueItem.getUniqueItemRoute().setLastOutDate(date);
		}
		return date;
	}
	

	// Cache of delivery point codes by delivery point link id
	private HashMap<Long,String> htDelPointCodes = new HashMap<Long,String>();
	/**
	 * An empty code is cached for a missing row, so a missing link is queried only once per
	 * instance. Because the bean has prototype scope, each instance has its own cache.
	 */
	private String retrieveDeliveryPointCode(long deliveryPointLinkId) throws ServerArchipelException {
		Long key = Long.valueOf(deliveryPointLinkId);
		String code = htDelPointCodes.get(key);
		if(code == null) {
			String sqlString = "select D.CODE from DELIVERYPOINT_LINK D WHERE 0 = 0";
			SelectionCriteria sc = new SelectionCriteria();
			sc.addCondition("D.DELIVERYPOINT_LINK_ID", 1, Long.valueOf(deliveryPointLinkId), 9);
			code = (String) pdDeliveryPoint.selectOneColumnGeneric(sqlString, sc);
			if ( code == null ) { code = ""; }
			htDelPointCodes.put(key, code);
		}
		return code;
	}

	// Cache of distribution point numbers by distribution point link id (-1 when none)
	private HashMap<Long,Long> htDistribPointNumbers = new HashMap<Long,Long>();
	private long retrieveDistribPointNumber(long distributionPointId) throws ServerArchipelException {
		Long key = Long.valueOf(distributionPointId);
		Long number = htDistribPointNumbers.get(key);
		if(number == null) {
			// The ID is concatenated straight into the SQL text. This is a long, so only digits
			// and a sign can appear.
			BigDecimal bigNr = (BigDecimal) pdDistributionPoint.selectOneColumnGeneric( " "
					+ " SELECT d.distributionpointnumber "
					+ " FROM distributionpoint_link d "
					+ " WHERE d.distributionpoint_link_id = " + distributionPointId + " ");
			// The number column is read as a BigDecimal. A missing row becomes -1 and is cached
			// like any other value.
			number = (bigNr == null) ? null : Long.valueOf( bigNr.longValue() );

			if (number == null) {
				number = Long.valueOf(-1);
			}
			htDistribPointNumbers.put(key, number);
		}
		return number;
	}

	/**
	 * The shorter overloads default to transaction type 2, updating the packing note line, no
	 * timestamp, date or import overrides, pnID -1, no put-up type and creating the delivery scan.
	 */
	public HashMap<Long, ArrayList<PrintQueue>> processOutScanOnDeliveryNote(long uiID, ArrayList scanFlags, boolean accept,
									long customerID, PackingNoteLine pnl, boolean statusChanged, long pnID)
									throws ServerArchipelException, ScanException {
		return processOutScanOnDeliveryNote(uiID, scanFlags, accept,
				customerID, pnl, statusChanged, 2L, true, null, null, null, null, pnID);
	}

	public HashMap<Long, ArrayList<PrintQueue>> processOutScanOnDeliveryNote(long uiID, ArrayList scanFlags, boolean accept,
			long customerID, PackingNoteLine pnl, boolean statusChanged)
			throws ServerArchipelException, ScanException {
		return processOutScanOnDeliveryNote(uiID, scanFlags, accept,
				customerID, pnl, statusChanged, 2L, true, null, null, null, null, -1);
	}

	public HashMap<Long, ArrayList<PrintQueue>> processOutScanOnDeliveryNote(long uiID, ArrayList scanFlags, boolean accept,
			long customerID, PackingNoteLine pnl, boolean statusChanged,
			long transactionTypeID, boolean updatePackingNoteLine)
					throws ServerArchipelException, ScanException {
		return processOutScanOnDeliveryNote(uiID, scanFlags, accept,
				customerID, pnl, statusChanged, transactionTypeID, updatePackingNoteLine, null, null, null, null, -1);
	}

	public HashMap<Long, ArrayList<PrintQueue>> processOutScanOnDeliveryNote(long uiID, ArrayList scanFlags, boolean accept,
										 long customerID, PackingNoteLine pnl, boolean statusChanged,
										 long transactionTypeID, boolean updatePackingNoteLine, Timestamp timestamp, Date currentDate,
										 DistributionPoint importDP, FinishingMethod importFM, long pnID)
										 throws ServerArchipelException, ScanException {
		return processOutScanOnDeliveryNote(uiID, scanFlags, accept,
				customerID, pnl, statusChanged, transactionTypeID, updatePackingNoteLine, timestamp, currentDate, importDP, importFM, pnID, false);
	}

	public HashMap<Long, ArrayList<PrintQueue>> processOutScanOnDeliveryNote(long uiID, ArrayList scanFlags, boolean accept,
										 long customerID, PackingNoteLine pnl, boolean statusChanged,
										 long transactionTypeID, boolean updatePackingNoteLine, Timestamp timestamp, Date currentDate,
										 DistributionPoint importDP, FinishingMethod importFM, long pnID, boolean setPutUpType)
										 throws ServerArchipelException, ScanException {
		return processOutScanOnDeliveryNote(uiID, scanFlags, accept,
				customerID, pnl, statusChanged, transactionTypeID, updatePackingNoteLine, timestamp, currentDate, importDP, importFM, pnID, setPutUpType, true);
	}


	public HashMap<Long, ArrayList<PrintQueue>> processOutScanOnDeliveryNote(long uiID, ArrayList scanFlags, boolean accept,
			long customerID, PackingNoteLine pnl, boolean statusChanged,
			long transactionTypeID, boolean updatePackingNoteLine, Timestamp timestamp, Date currentDate,
			DistributionPoint importDP, FinishingMethod importFM, long pnID, boolean setPutUpType, boolean shouldCreateDeliveryScan)
					throws ServerArchipelException, ScanException {
		HashMap<Long, ArrayList<PrintQueue>> result;
		PackingNote pn;
		boolean parentStatusChanged=false;
		long parentPackingNoteID=-1;
		long parentPackingNoteLineID=-1;
		// A pnID of -1 means none was given, and the ID comes from the note already attached to
		// pnl.
		long id = pnID != -1 ? pnID : pnl.getPackingNote().getID();
		pn = loadPackingNoteOrAddToCache( id ); 
		pnl.setPackingNote(pn);
		// A status change always sets the note to the "PN" status with code "20". It is applied
		// both to the resolved note and to the note held by pnl, which may be a different object.
		updatePackingNoteStatus(pnl, statusChanged, pn); 
		// Origin 16: the outscan is booked on the linked child customer packing note
		if (pn.getOrigin() == 16) {
			parentStatusChanged = statusChanged;
			parentPackingNoteID = pn.getID();
			parentPackingNoteLineID = pnl.getID();
			// This repoints pnl at the child customer line and reloads it, so from here
			// pnl.getPackingNote() is the child note, not the parent.
			calculateChildCustomerPackingNoteToAddOutscan(pnl);
			Status parentPNStatus = pn.getStatus();
			pn = loadPackingNoteOrAddToCache( pnl.getPackingNote().getID() );
			// The child's status is compared with the parent's status from before the switch, so
			// statusChanged says whether the child needs the parent's status copied onto it.
			statusChanged = (parentPNStatus.getID() != pn.getStatus().getID());
			pn.setStatus(parentPNStatus); 
			pnl.setPackingNote(pn);
		}
		result = processOutScanOnDeliveryNote(uiID, scanFlags, accept,
				customerID, pnl, statusChanged, transactionTypeID, updatePackingNoteLine, timestamp, currentDate, importDP, importFM, pn, setPutUpType, shouldCreateDeliveryScan);
		// This runs after the scan itself is processed, with one delivered item and bundle number
		// 0. When a parent was recorded, the parent is updated rather than pn.
		updateDeliveredQtyAndAvailableForOutscanOnPN(pn, pnl, parentStatusChanged, parentPackingNoteID, parentPackingNoteLineID, 1, 0); 
		return result;
	}

	private void updatePackingNoteStatus(PackingNoteLine pnl, boolean statusChanged, PackingNote pn) throws ServerArchipelException {
		if (statusChanged) { 
			Status st = new Status(
					appServerCache.getStatusID("PN", "20", getSession().getLocale()));
			pn.setStatus(st);
			pnl.getPackingNote().setStatus(st);
		}
	}

	private void calculateChildCustomerPackingNoteToAddOutscan(PackingNoteLine pnl) throws ServerArchipelException {
		long packingNoteLineID = pdPackingNoteLine.getLinkedCustomerPackingNoteLineForPoolItem(
				pnl.getPackingNote().getID(),
				pnl.getProduct().getID(),
				pnl.getSizeDefinition().getID(),
				pnl.getFinishingMethod().getID()
		);
		pnl.setID( packingNoteLineID );
		pdPackingNoteLine.loadInfo(pnl); 
		// The delivered amount is raised by one in memory before the scan is booked, so the child
		// line already shows this item.
		pnl.setDeliveredAmount( pnl.getDeliveredAmount() + 1 );
	}

	/**
	 * The current packing note from the scan procedures is reused when there is one. Otherwise the
	 * note is loaded from the database and registered with addPN, so later scans in the same run
	 * find it.
	 */
	private PackingNote loadPackingNoteOrAddToCache(long id) throws ServerArchipelException {
		PackingNote pn;
		pn = scanService.getScanProcedures()
				.getCurrentPackingNote(id); 
		if (pn == null) {
			pn = new PackingNote(id);
			pdPackingNote.load(pn);
			addPN(pn);
		}
		return pn;
	}

	private void updateDeliveredQtyAndAvailableForOutscanOnPN(PackingNote pn, PackingNoteLine pnl, boolean parentStatusChanged,
			long parentPackingNoteID, long parentPackingNoteLineID, int deliveredQty, int bundleNo) throws ServerArchipelException {

		if (systemSettingsAndModulesMgr.hasModule(ABSModules.CUSTOMERPACKINGNOTE)) { 
			// A positive parent ID means the origin 16 switch took place. The -1 default sends
			// plain notes to the else branch.
			if (parentPackingNoteID > 0) {
				if (parentStatusChanged) {
					pdPackingNote.updatePackingNoteStatus(parentPackingNoteID, pn.getStatus().getID());
				}
				pdPackingNote.blockOutscanForAllLinkedToCustomerPackingNote( parentPackingNoteID );
				pdPackingNoteLine.updatePackingNoteLineForScannedUniqueBundle(parentPackingNoteLineID, deliveredQty, bundleNo);
			} else {
				pdPackingNote.blockOutscanForCustomerPackingNote( pn.getID() );
				pdPackingNoteLine.updateQtyOnCustomerPackingNoteLine(
						pn.getID(),
						pnl.getProduct().getID(),
						pnl.getSizeDefinition().getID(),
						pnl.getFinishingMethod().getID(),
						deliveredQty, bundleNo);
				// The parent status is refreshed last, after the block and the quantity update on
				// the customer packing note line, so it sees the new quantities.
				pdPackingNote.updateParentPNStatus( pn.getID() );
			}
		}
	}


	/**
	 * This overload takes an already resolved note and skips the origin 16 switch and the customer
	 * packing note updates.
	 */
	@SuppressWarnings("unchecked")
	public HashMap<Long, ArrayList<PrintQueue>> processOutScanOnDeliveryNote(
			long uiID, List scanFlags,
			boolean accept, long customerID,
			PackingNoteLine pnl, boolean statusChanged,
			long transactionTypeID, boolean updatePackingNoteLine, Timestamp timestamp, Date currentDate,
			DistributionPoint importDP, FinishingMethod importFM, PackingNote pn, boolean setPutUpType)
					throws ServerArchipelException, ScanException {
		return processOutScanOnDeliveryNote(uiID, scanFlags, accept, customerID, pnl, statusChanged, transactionTypeID, updatePackingNoteLine, timestamp, currentDate, importDP, importFM, pn, setPutUpType, true);
	}


}
