package obvatia.dal.delivery;
import obvatia.bl.HelperService;
import obvatia.bl.delivery.DeliveryService;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.scan.UniqueItemService;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.customer.PDCustomer;
import obvatia.dal.customer.PDDistributionPoint;
import obvatia.dal.customer.PDProductListPerCustomer;
import obvatia.dal.customer.PDWEBUserCustomer;
import obvatia.dal.customer.PDWeighingCategoryPerCustomer;
import obvatia.dal.garment.PDWorkOrder;
import obvatia.dal.plant.PDBusinessUnit;
import obvatia.dal.plant.PDEmployee;
import obvatia.dal.plant.PDPlant;
import obvatia.dal.product.PDSizeDefinition;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.DatabaseSettingsCache;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSCalendar;
import obvatia.util.ABSDateUtils;
import obvatia.util.SelectionCriteria;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDateTime;
import java.util.ArrayList;
import org.springframework.stereotype.Repository;

@Repository
@SuppressWarnings({"unchecked", "rawtypes"})
public class PDPackingNote extends PersistenceDelegate<PackingNote> {

	// Not referenced anywhere in this class.
	private static final int DAY_TO_SHOW_DELIVERY = 0;

	
	private DeliveryService deliveryService;
	private HelperService helperService;
	private UniqueItemService uniqueItemService;
	private PDDistributionPoint pdDistributionPoint;
	private PDCustomer pdCustomer;
	private PDPackingNoteLine pdPackingNoteLine;
	private PDPackingNoteContainer pdPackingNoteContainer;
	private PDSizeDefinition pdSizeDefinition;
	private PDWorkOrder pdWorkOrder;
	private PDEmployee pdEmployee;
	protected PDProductListPerCustomer pdProductListPerCustomer;
	protected PDWeighingCategoryPerCustomer pdWeighingCategoryPerCustomer;
	private PDPlant pdPlant;
	private PDBusinessUnit pdBusinessUnit;
	
	private DatabaseSettingsCache databaseSettingsCache;
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

	private PDWEBUserCustomer pdWebUserCustomer;
	
	
	// Uses the false variant of the base collection query, while getCollection below passes true.
	public ArrayList getCollectionForCombo(SelectionCriteria sc) throws ServerArchipelException {
		return getCollection(sc, false);
	}

	
	public PDPackingNote() {
		
// Columns read by LOAD and the collection queries. Year and week are written by CREATE and STORE
// but never selected here, and combinedtransportationnr and standarddeliveryincluded are written
// but not loaded either.
TABLE_FIELDS = "packingnote_id, employee_id, notenumber, productiondate, deliverydate, status_id " +
			   "  , remark, distributionpoint_id, deliverypoint_id, plantdepartment_id, transportarticle_id, systemuser_id " +
			   "  , processbusinessunit_id, route_id, timestamp, cleanreturn, sequencenumber, deadline " +
			   "  , occupancy, invoicebusinessunit_id, consignmentnote_id, origin, routecontrol_id, originaldeliverydate " +
			   "  , invoicestatus, enddateforuse, stopnumber, daynumber, correctednotenumber, creationtimestamp " +
			   "  , referencenumber, returndateloan, stop_id, straightevenreturn, numberofgarmentsinlocker, numberoflockers " +
			   "  , bulkpackingnote_id, freeofchargereason_id, weighingticket_id, totalamount, totalamountexcludingvat, pricescalculated " +
			   "  , SHOWONINVOICEAPPENDIX, deliveryRemark " +
			   ", exported" +
			   ", finishedPacking" +
			   ", pickListPrinted" +
			   ", numberOfColli" +
			   ", emailstatus, emailmaybesent " +
			   " , signed" +
			   ", internalprocessingbu_id" +
			   ", processedTimestamp" +
			   ", processedsystemuser_id, creationsystemuser_id" +
			   ", salesnote_id " +
			   " , parceltracecode" +
			   ", calculatetransportcosts" +
			   ", correctionfornote_id" +
			   ", correctconsignmentnote" +
			   ", pnremark" +
			   ", loadsequencenr " +
			   " , inprocessatworkstation_id" +
			   ", correctionreasoncode_id "+
			   ", reducefactor"+
			   ", deliverynoteremark_id"+
			   ", cleanroombatch "+
				" , availableForOutscan"+
				", parkedbyemployee_id"+
				", truckloadtimestamp"+
				", truckloadedby"+
				", externalpackingstatus, followupforrejectnote_id "+
				"  , containerscantimestamp ";
			   
// The placeholder count must equal the column list. That is 48 in the first four rows, 5, 12 and
// 10, for 75 in all. Keep both in step when adding a column.
CREATE = "insert into PACKINGNOTE (packingnote_id, employee_id, notenumber, productiondate, deliverydate, status_id " +
		"\t, remark, distributionpoint_id, deliverypoint_id, plantdepartment_id, transportarticle_id, systemuser_id " +
		"\t, processbusinessunit_id, route_id, timestamp, cleanreturn, sequencenumber, deadline " +
		"\t, occupancy, invoicebusinessunit_id, consignmentnote_id, origin, routecontrol_id, originaldeliverydate " +
		"\t, invoicestatus, enddateforuse, stopnumber, daynumber, correctednotenumber, creationtimestamp " +
		"\t, referencenumber, returndateloan, stop_id, straightevenreturn, numberofgarmentsinlocker, numberoflockers " +
		"\t, bulkpackingnote_id, freeofchargereason_id, year, week, weighingticket_id, totalamount, totalamountexcludingvat, pricescalculated, SHOWONINVOICEAPPENDIX " +
		", deliveryRemark" +
		  ", exported" +
		  ", finishedPacking" +
		  ", pickListPrinted" +
		  ", numberofcolli" +
		  ", emailstatus, emailmaybesent" +
		  ", signed"+
		  ", internalprocessingbu_id"+
		  ", creationsystemuser_id "+
		  ", salesnote_id"+
		  ", parceltracecode"+
		  ", calculatetransportcosts"+
		  ", correctionfornote_id" +
		  ", correctconsignmentnote" +
		  ", pnremark" +
		  ", loadsequencenr "+
		  ", correctionreasoncode_id"+
		  ", combinedtransportationnr"+
		  ", reducefactor"+
		  ", deliverynoteremark_id"+
		  ", cleanroombatch"+
			", availableForOutscan "+
			", parkedbyemployee_id"+
			", standardDeliveryIncluded"+
			", truckloadtimestamp"+
			", truckloadedby"+
			", externalpackingstatus, followupforrejectnote_id "+
			", containerscantimestamp) values " +
		"(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?  " +
		", ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?  " +
		", ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?  " +
		", ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?  " +
		",?, ?, ?, ?, ? " +
		",?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?  " +
		",?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
							
REMOVE = "delete from PACKINGNOTE where packingnote_id = ?";

// processedtimestamp, processedsystemuser_id, creationsystemuser_id, inprocessatworkstation_id and
// standarddeliveryincluded are left out, so an update never overwrites them.
STORE = "update PACKINGNOTE set employee_id = ?, notenumber = ?, productiondate = ?, deliverydate = ?,  " +
		"\tstatus_id = ?, remark = ?, distributionpoint_id = ?, deliverypoint_id = ?, plantdepartment_id = ?, transportarticle_id = ?,  " +
		"\tsystemuser_id = ?, processbusinessunit_id = ?, route_id = ?, timestamp = ?, cleanreturn = ?, sequencenumber = ?,  " +
		"\tdeadline = ?, occupancy = ?, invoicebusinessunit_id = ?, consignmentnote_id = ?, origin = ?, routecontrol_id = ?,  " + 
		"\toriginaldeliverydate = ?, invoicestatus = ?, enddateforuse = ?, stopnumber = ?, daynumber = ?, correctednotenumber = ?,  " +
		"\tcreationtimestamp = ?, referencenumber = ?, returndateloan = ?, stop_id = ?, straightevenreturn = ?, numberofgarmentsinlocker = ?,  " +
		"\tnumberoflockers = ?, bulkpackingnote_id = ?, freeofchargereason_id = ?, year = ?, week = ?, weighingticket_id = ?," +
		"totalamount = ?, totalamountexcludingvat = ?, pricescalculated = ?  " +
		", SHOWONINVOICEAPPENDIX = ?, deliveryRemark = ? , exported = ? , finishedPacking= ? , pickListPrinted = ?, numberofcolli = ?, emailstatus = ?, emailmaybesent = ? " +
		", signed = ?, internalprocessingbu_id = ?, " +
		" salesnote_id = ?, parceltracecode = ?, calculatetransportcosts = ?, correctionfornote_id = ?, correctconsignmentnote = ?, " +
		" pnremark = ?, loadsequencenr = ?, correctionreasoncode_id = ?, combinedtransportationnr = ?, reducefactor = ?, deliverynoteremark_id = ?, cleanroombatch = ?, availableForOutscan = ?, parkedbyemployee_id = ?"
	+ ", truckloadtimestamp = ? "
	+ ", truckloadedby = ? "
	+ ", externalpackingstatus = ?, followupforrejectnote_id = ? "
	+ ", containerscantimestamp = ? "
	+ "  where packingnote_id = ?";

LOAD = "select " +  TABLE_FIELDS +  " from PACKINGNOTE where packingnote_id = ? ";

LOCK_AND_GET_UPD_INFO = getLockAndGetUpdateInfo();

TABLENAME = "PACKINGNOTE";

// Row-number pairs used by the base class for selection columns. The numbers refer to that class's
// numbering scheme, not to positions in TABLE_FIELDS.
duplicateColumnsByRowNum = new int[][] {{5,43}};

// Each row lists selection row numbers followed by the SQL expression they filter on, with the
// expression always last. Row 24 filters on how many distinct invoice headers the note's lines
// belong to.
additionalColumnsByRowNum = new Object[][] {{8, "A.EMPLOYEE_ID"},
											{7, 6, 41, 5, 40, 43, "A.DISTRIBUTIONPOINT_ID"}, 
											{6, 41, 5, 40, 43, "D.DEPARTMENT_ID"}, 
											{5, 40, 43, "C.CUSTOMER_ID"}, 
											{11, "A.DELIVERYPOINT_ID"},
											{12, "A.PLANTDEPARTMENT_ID"},
											{13, 45, "A.TRANSPORTARTICLE_ID"},
											{21, 14, "A.PROCESSBUSINESSUNIT_ID"}, {20, "A.INVOICEBUSINESSUNIT_ID"}, 
											{15, "A.ROUTE_ID"}, {37, "A.CONSIGNMENTNOTE_ID"},{39, "A.FREEOFCHARGEREASON_ID"}, 
											{47, "WT.WEIGHINGTICKET_ID"}, {24, " (SELECT COUNT(DISTINCT PNL.INVOICEHEADER_ID) FROM PACKINGNOTELINE PNL WHERE PNL.PACKINGNOTE_ID = A.PACKINGNOTE_ID) "}, {54,55,"A.INTERNALPROCESSINGBU_ID"}
											};

	}

	
	
	// Binds every STORE placeholder in SQL column order, so each bind must stay in the same
	// position as its column in STORE, ending with packingnote_id for the where clause. Adding or
	// moving a column means changing STORE and this method together, or every later value shifts
	// into the wrong column.
	@Override
	public void store(PreparedStatement stmt, PackingNote po, long sysUserID) throws Exception {
		PackingNote pn = (PackingNote)po;
		int index = 1;

		if (pn.getEmployee() == null) {
			stmt.setNull(index++, Types.NUMERIC);
		} else {
			stmt.setLong(index++, pn.getEmployee().getID());
		}

		stmt.setLong(index++, pn.getNoteNumber());

		stmt.setDate(index++, pn.getProductionDate(), ABSCalendar.getInstance());
		stmt.setDate(index++, pn.getDeliveryDate(), ABSCalendar.getInstance());
		
		// Status, distribution point, delivery point, plant department, transport article, process
		// BU and invoice BU are dereferenced without a null check. A note missing any of them
		// fails here with a NullPointerException before the update runs.
		stmt.setLong(index++, pn.getStatus().getID());
		
		stmt.setString(index++, pn.getRemark());
		stmt.setLong(index++, pn.getDistributionPoint().getID());
		stmt.setLong(index++, pn.getDeliveryPoint().getID());
		stmt.setLong(index++, pn.getPlantDepartment().getID());
		stmt.setLong(index++, pn.getTransportArticle().getID());
		// The system user comes from the caller, not from the note, so it records who performed
		// this store.
		stmt.setLong(index++, sysUserID);
		stmt.setLong(index++, pn.getProcessBU().getID());
		
		if (pn.getRoute() == null) {
			stmt.setNull(index++, Types.NUMERIC);
		} else {
			stmt.setLong(index++, pn.getRoute().getID());
		}
		
		// The row timestamp is refreshed on every store, with milliseconds dropped, and the same
		// value is written back onto the object so it matches what was persisted.
		pn.setTimestamp(getTimestampNoMilliSeconds(Timestamp.valueOf(LocalDateTime.now())));
		stmt.setTimestamp(index++, pn.getTimestamp());
		
		stmt.setString(index++, pn.isCleanReturn() ? "Y" : "N");
		stmt.setByte(index++, pn.getSequenceNumber());
		
		if (pn.getDeadline() == null) {
			stmt.setNull(index++, Types.TIME);
		} else {
			stmt.setTime(index++, pn.getDeadline());
		}
		
		stmt.setShort(index++, pn.getOccupancy());
		stmt.setLong(index++, pn.getInvoiceBU().getID());
		
		// -999 marks "no consignment note" and is stored as NULL. Any other value, including 0 or
		// -1, is written as an id.
		if (pn.getConsignmentNoteID() == -999) {
			stmt.setNull(index++, Types.NUMERIC);
		} else {
			stmt.setLong(index++, pn.getConsignmentNoteID());
		}
		
		stmt.setInt(index++, pn.getOrigin());
		
		if (pn.getRouteControl() == null) {
			stmt.setNull(index++, Types.NUMERIC);
		} else {
			stmt.setLong(index++, pn.getRouteControl().getID());
		}
		
		stmt.setDate(index++, pn.getOriginalDate(), ABSCalendar.getInstance());
		stmt.setInt(index++, pn.getInvoiceStatus());
		stmt.setDate(index++, pn.getEndDateForUse());
		
		// The null test uses the route, not the stop number, so a note without a route always
		// stores a NULL stop number, whatever getStopNumber returns.
		if (pn.getRoute() == null) {
			stmt.setNull(index++, Types.NUMERIC);
		} else {
			stmt.setInt(index++, pn.getStopNumber());
		}
		
		stmt.setInt(index++, pn.getDayNumber());
		stmt.setLong(index++, pn.getCorrectedNoteNumber());
		stmt.setTimestamp(index++, pn.getCreationTimestamp());
		stmt.setString(index++, pn.getReferenceNumber());
		stmt.setDate(index++, pn.getReturnDateLoan());
		
		if (pn.getStop() == null) {
			stmt.setNull(index++, Types.NUMERIC);
		} else {
			stmt.setLong(index++, pn.getStop().getID());
		}
		
		stmt.setString(index++, pn.isStraightEvenReturn() ? "Y" : "N");
		stmt.setInt(index++, pn.getNoOfGarmentsInLocker());
		stmt.setInt(index++, pn.getNoOfLockers());
		
		// Here -1 is the "no bulk note" marker, unlike the -999 used for consignment and combined
		// transportation numbers.
		if (pn.getBulkPackingNoteID() == -1) {
			stmt.setNull(index++, Types.NUMERIC);
		} else {
			stmt.setLong(index++, pn.getBulkPackingNoteID());
		}
		
		if (pn.getFreeOfChargeReason() == null) {
			stmt.setNull(index++, Types.NUMERIC);
		} else {
			stmt.setLong(index++, pn.getFreeOfChargeReason().getID());
		}
		
		// Year and week are not read from the object. They are recomputed from the delivery date
		// on every store. The year is the year that owns the week, so a date in the first days of
		// January can carry the previous year's week.
		stmt.setInt(index++, ABSDateUtils.getYearNumberOfWeek(pn.getDeliveryDate()));
		stmt.setInt(index++, ABSDateUtils.getWeekNumber(pn.getDeliveryDate()));

		if (pn.getWeighingTicket() == null) {
			stmt.setNull(index++, Types.NUMERIC);
		} else {
			stmt.setLong(index++, pn.getWeighingTicket().getID());
		}
		
		stmt.setDouble(index++, pn.getTotalAmount());
		stmt.setDouble(index++, pn.getTotalAmountExcludingVat());
		stmt.setString(index++, pn.isPricesCalculated() ? "Y" : "N");
		stmt.setString(index++, pn.isShowOnInvoiceAppendix() ? "Y" : "N");
		stmt.setString(index++, pn.isDeliveryRemark() ? "Y" : "N");
		stmt.setString(index++, pn.isExported() ? "Y" : "N");
		stmt.setInt(index++, pn.getFinishedPacking());
		
		stmt.setString(index++, pn.isPickListPrinted() ? "Y" : "N");
		stmt.setLong(index++, pn.getNumberOfColli());
		
		stmt.setInt(index++, pn.getEmailStatus());
		stmt.setString(index++, pn.isEmailMayBeSent() ? "Y" : "N");
		
		stmt.setString(index++, pn.isSigned() ? "Y" : "N");
		
		if (pn.getInternalProcessingBU() != null) {
			stmt.setLong(index++, pn.getInternalProcessingBU().getID());
		}
		else {
			stmt.setNull(index++, Types.NUMERIC);
		}
		
		if (pn.getSalesNote() != null) {
			stmt.setLong(index++, pn.getSalesNote().getID());
		}
		else {
			stmt.setNull(index++, Types.NUMERIC);
		}
		
		stmt.setString(index++, pn.getParcelTraceCode());
		stmt.setString(index++, pn.isCalculateTransportCosts() ? "Y" : "N");
		
		// Any value of zero or below means "not a correction" and is stored as NULL.
		if (pn.getCorrectionForNoteID() <= 0) {
			stmt.setNull(index++, Types.NUMERIC);
		}
		else{
			stmt.setLong(index++, pn.getCorrectionForNoteID());
		}
		
		// The flag is stored as 1 or 0 here, while the other boolean columns use "Y" or "N".
		stmt.setLong(index++, pn.isCorrectConsignmentNote() ? 1 : 0);
		
		stmt.setString(index++, pn.getPnRemark());

		stmt.setInt(index++, pn.getLoadSequenceNr());
		if (pn.getCorrectionReasonCode() != null) {
			stmt.setLong(index++, pn.getCorrectionReasonCode().getID());
		}
		else {
			stmt.setNull(index++, Types.NUMERIC);
		}
		
		if (pn.getCombinedTransportationNr() != -999) {
			stmt.setLong(index++, pn.getCombinedTransportationNr());
		}
		else {
			stmt.setNull(index++, Types.NUMERIC);
		}
		
		stmt.setInt(index++, pn.getReduceFactor());
		if (pn.getDeliveryNoteRemark() != null) {
			stmt.setLong(index++, pn.getDeliveryNoteRemark().getID());
		}
		else {
			stmt.setNull(index++, Types.NUMERIC);
		}

		stmt.setString(index++, pn.isCleanroomBatch() ? "Y" : "N");
		stmt.setInt(index++, pn.getAvailableForOutscan());
		if (pn.getParkedByEmployee() != null) {
			stmt.setLong(index++, pn.getParkedByEmployee().getID());
		} else {
			stmt.setNull(index++, Types.NUMERIC);
		}
		
		stmt.setTimestamp(index++, pn.getTruckLoadTimestamp());

		// Zero or negative means nobody loaded the truck, and that becomes NULL.
		if (pn.getTruckLoadedBy() > 0) {
			stmt.setLong(index++, pn.getTruckLoadedBy());
		}
		else {
			stmt.setNull(index++, Types.NUMERIC);
		}
		
		stmt.setInt(index++, pn.getExternalPackingStatus());
		// Unlike the other optional references, this one has no null check, so a missing follow-up
		// reject note is written as whatever number the getter returns.
		stmt.setLong(index++, pn.getFollowUpForRejectNoteID());
		stmt.setTimestamp(index++, pn.getContainerScanTimestamp());
		
		// where clause
		stmt.setLong(index, po.getID());

		int rows = stmt.executeUpdate();

		// No row matched the id, so the note was deleted or never inserted. The 1403 vendor code
		// is raised so callers treat it as "no data found" rather than as a silent no-op.
		if (rows == 0) {
			throw new SQLException("", "", 1403);
		}
	}



	public ArrayList getCollection(SelectionCriteria sc) throws ServerArchipelException {
		return getCollection(sc, true);
	}

}
