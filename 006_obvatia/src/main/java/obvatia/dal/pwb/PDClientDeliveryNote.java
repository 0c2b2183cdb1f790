package obvatia.dal.pwb;

import obvatia.bl.pwb.Batch;
import obvatia.bl.pwb.ClientDeliveryNote;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.applicationaccess.PDWorkstation;
import obvatia.dal.delivery.PDPackingNote;
import obvatia.dal.plant.PDBusinessUnit;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;
import obvatia.bl.ABSModules;
import obvatia.bl.PersistentObject;
import obvatia.bl.billing.InvoiceLineProduct;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.Customer;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.delivery.Route;
import obvatia.bl.delivery.Status;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.WeighingCategory;
import obvatia.bl.pwb.BatchColor;
import obvatia.bl.pwb.Client;
import obvatia.bl.pwb.ClientLink;
import obvatia.bl.pwb.CustomerResidentialSettings;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import obvatia.bl.customer.DistributionPoint;
import obvatia.exceptions.WarningException;
import obvatia.util.ABSStringUtils;
import obvatia.util.ProcessCancelledException;
import java.util.List;
import obvatia.bl.HelperService;
import obvatia.util.ExceptionHandler;
import java.util.HashMap;
import java.util.Iterator;
import obvatia.bl.customer.Day;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.pwb.ClientBillingInfo;
import obvatia.bl.pwb.ClientDeliveryNoteLine;
import obvatia.bl.pwb.ClientInvoiceCategory;
import java.sql.Types;
import java.util.LinkedHashSet;
import obvatia.dto.applicationaccess.abswebportal.WebLanguagesDTO;
import obvatia.dto.pwb.DTOClientDeliveryNoteForWeb;
import obvatia.util.ABSDateUtils;
import java.time.LocalDate;
import obvatia.bl.applicationaccess.ProcessSaperionPDFArchiving;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.Department;
import obvatia.bl.plant.Plant;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.pwb.ResidentialDeliveryNoteLine;
import obvatia.bl.pwb.ResidentialDeliveryNoteLineWeight;
import obvatia.dto.pwb.DTOClientDeliveryNote;
import obvatia.util.SendReportsFromServer;

/**
 * Persistence delegate for ClientDeliveryNote: it overrides the base-class hooks for loading,
 * details, create, store, search and the pre-create and pre-store checks, and adds many SQL
 * helpers that callers use directly for batch, invoicing and route work.
 */
@Repository
public class PDClientDeliveryNote extends PersistenceDelegate<ClientDeliveryNote> {

	/* PERSISTENCE DELEGATE INFORMATION */

	public PDClientDeliveryNote() {
		// The base constructor runs first, so the statement and table fields assigned below are
		// set on an already initialised delegate.
		super();
		
			// CREATE and STORE are the texts createOrStore binds against: the insert lists the id
			// as its first column and the update puts the id last in its WHERE clause, which is
			// why createOrStore binds the id either first or last.
			CREATE = getSQLInsert();
			STORE = getSQLUpdate();
			REMOVE = getSQLDelete();
			// LOAD selects only the 49 own table columns without any join, so loadInfo reads it
			// with justForLoadInfo set and stops before the joined columns that only the
			// collection queries provide.
			LOAD = getSQLSelectOneRecord();
			// The lock query selects the last-change user and timestamp with FOR UPDATE, locking
			// the note row; createOrStore writes both columns on each create and store.
			LOCK_AND_GET_UPD_INFO = getLockAndGetUpdateInfo();
			// Table name and id column name for this entity; createOrStore and
			// duplicateClientDeliveryNote also pass the same table name to getTableNextID when
			// they need a new id.
			TABLENAME = "CLIENTDELIVERYNOTE";
			TABLENAME_ID = "CLIENTDELIVERYNOTE_ID";
		}

	/**
	 * Used by actionsBeforeCreatePO to look up the processing business unit code when the note
	 * carries only the unit's id, because the numbering sequence name is built from that code.
	 */
	private PDBusinessUnit pdBusinessUnit;

	/**
	 * Used by actionsBeforeCreatePO to refuse a new note in a batch that pdBatch reports as
	 * closed.
	 */
	private PDBatch pdBatch;

	/**
	 * Used by getClientDelNotesInBatch to load the lines of each note returned.
	 */
	private PDClientDeliveryNoteLine pdClientDeliveryNoteLine;
	
	/**
	 * Used by loadDetails to replace the id-only client with a fully loaded client and to load the
	 * moved-from client link.
	 */
	private PDClient pdClient;
	
	/**
	 * Used by setNotesToInvoiced to update the invoice status of the packing notes whose
	 * containers were linked to an invoice header.
	 */
	private PDPackingNote pdPackingNote;

	/**
	 * Used by paterNosterCheckOk to count paternoster workstations and by the pre-create and
	 * pre-store checks to fetch the box positions of the current workstation.
	 */
	private PDWorkstation pdWorkstation;

	/**
	 * Source of module flags (RESIDENTDELNOTE, INTERNALCALC, PWBSORT) and settings such as
	 * EMPTYBOXALLOWED and CLIENTDELNOTEHISTORY; these change both the SQL text and the bind order
	 * in many methods, so a flag read once must be used for both.
	 */
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;
	
	/**
	 * Returns the ids, as Long, of the notes matching the report filters: one processing business
	 * unit and customer, inclusive ranges for department, client, batch and note numbers, a batch
	 * year and week, and optionally a delivery date range. Both dates must be given together,
	 * because only minDate decides whether the date condition and its two parameters are added.
	 */
	public ArrayList getCollectionForClientDeliveryNoteReport(long buID, long customerID, long minDepartment, long maxDepartment, long minClient, long maxClient, int year, int week, long minBatchnr, long maxBatchnr, long minNote, long maxNote, Date minDate, Date maxDate) throws ServerArchipelException{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList al = null;
		try {

			// Clients without a resident room still match, because the department tables are outer
			// joined and a missing department number passes through nvl as 0. The systemsetting
			// join keeps only notes whose processing unit's plant has a BATCHCODEUSAGE setting
			// row, so a plant without that row yields no ids.
			String sqlStatement =
				"select cdn.clientdeliverynote_id " +
				"from " +
				"clientdeliverynote cdn, " +
				"customerresidentialsettings crs, " +
				"client left outer join " +
					"(clientresident cr join " +
						"(departmentroom dr join " +
							"department de on dr.department_id = de.department_id " +
						") on cr.departmentroom_id = dr.departmentroom_id " +
					") on client.client_id = cr.client_id, " +
				"batch, " +
				"systemsetting ss, " +
				"businessunit bu " +
				"where cdn.customer_link_id = crs.customer_id " +
					"and cdn.client_link_id = client.client_id " +
					"and cdn.batch_id = batch.batch_id " +
					"and cdn.processbusinessunit_id = bu.businessunit_id " +
					"and bu.plant_id = ss.plant_id " +
					"and ss.name = 'BATCHCODEUSAGE' " +
					"and cdn.processbusinessunit_id = ?" +
					"and cdn.customer_link_id = ? " +
					"and ((de.departmentnumber between ? and ?) or nvl(de.departmentnumber, 0) = 0 ) " +
					"and client.clientnumber between ? and ? " +
					"and batch.year = ? " +
					"and batch.week = ? " +
					"and batch.batchnumber between ? and ? " +
					"and cdn.clientdeliverynotenumber between ? and ? ";
					// Appended last so that its two placeholders become parameters 13 and 14,
					// after the twelve fixed ones bound below.
					if (minDate != null)
						sqlStatement += "and cdn.deliverydate between ? and ? ";
					
			stmt = con.prepareStatement(sqlStatement);
			// Bind order follows the placeholders in the text: unit, customer, department min and
			// max, client min and max, year, week, batch min and max, note min and max.
			stmt.setLong(1, buID);
			stmt.setLong(2, customerID);
			stmt.setLong(3, minDepartment);
			stmt.setLong(4, maxDepartment);
			stmt.setLong(5, minClient);
			stmt.setLong(6, maxClient);
			stmt.setInt(7, year);
			stmt.setInt(8, week);
			stmt.setLong(9, minBatchnr);
			stmt.setLong(10, maxBatchnr);
			stmt.setLong(11, minNote);
			stmt.setLong(12, maxNote);
			// The dates are bound under the same test as the text was extended, so a null minDate
			// leaves the statement with exactly twelve parameters.
			if (minDate != null){
				stmt.setDate(13, minDate);
				stmt.setDate(14, maxDate);
			}
			rs = stmt.executeQuery();
			// The fetch size only sets the initial list capacity; the list grows as rows are
			// added.
			al = new ArrayList(rs.getFetchSize());
			while (rs.next()) {
				Long clDelNoteId = rs.getLong(1);
				al.add(clDelNoteId);
			}
			return al;
		}
		catch (Exception e) {
			// On any failure the exception goes to the server handler; if handling returns, the
			// caller receives null rather than an empty list.
			ExceptionHandlerServer.handle(e);
			return null;
		}
		finally {
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * Finds the batch of the client's earliest note delivered on or after the given date whose
	 * batch status is neither 3 nor 4, and returns it with its details loaded, or null when no
	 * such note exists.
	 */
	public Batch getBatchForPresort(long clientID, Date date)
			throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// Ordering by delivery date ascending makes the first row the earliest qualifying
			// note; any later rows are ignored.
			String sqlStatement = "select b.batch_id from clientdeliverynote cdn, batch b " +
					"where cdn.client_link_id = ? and cdn.deliverydate >= ? "+
					"and cdn.batch_id = b.batch_id and b.status != 3 and b.status != 4 order by cdn.deliverydate ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, clientID);
			stmt.setDate(2, date);
			rs = stmt.executeQuery();
			if (!rs.next())
				return null;
			Batch b = new Batch(rs.getLong(1));
			// The batch is created with its id only, so genericLoadInfo fills the rest of its
			// fields with a separate read.
			this.genericLoadInfo(b);
			return b;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return null;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}
	/**
	 * Loads complete notes, table columns plus joined columns, for the selection criteria. A few
	 * special condition fields are taken out of sc and turned into hand-written SQL; the rest
	 * become the generic WHERE part. The bind order below must follow the order in which these SQL
	 * fragments are appended.
	 */
	@Override
	public ArrayList<ClientDeliveryNote> getCollection(SelectionCriteria sc)
			throws ServerArchipelException

	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<ClientDeliveryNote> al = null;
		// Set only when a route condition is present; together with route_id it selects notes
		// linked to the route control of that route and driving date.
		java.sql.Date deliveryDate = null;
		
		long route_id = -1;
		try {
			SelectionCriteria.ConditionObject co = null;
			// A value of -1 means no filter; each filter below is applied only for a positive
			// value.
			long filterForProcessingOrInternalBusinessUnitId = -1;
			ArrayList<Long> residentialDeliveryNoteIds = null;
			boolean checkPresortBatchNotClosed = false;
			long filterForServicedPlant = -1;
			// With sc null no special condition is extracted and the query keeps only its fixed
			// joins and the generic part.
			if (sc != null) {
				// Each special condition is removed from sc after its value is read, so that the
				// generic where clause built from sc later does not contain it again.
				co = sc.getConditionForField("processBuorInternalBu");
				if (co != null) {
					filterForProcessingOrInternalBusinessUnitId = (Long) co
							.getValue();
					sc.removeCondition(co);
				}
				
				co = sc.getConditionForField("servicedPlantID");
				if (co != null) {
					filterForServicedPlant = (Long) co.getValue();
					sc.removeCondition(co);
				}

				// The ids in this list are matched against cdn.packingnote_id, not against note
				// ids.
				co = sc.getConditionForField("RESIDENTIAL_DELIVERY_NOTE_IDS");
				if (co != null) {
					residentialDeliveryNoteIds = (ArrayList<Long>) co .getValue();
					sc.removeCondition(co);
				}
				// Only the presence of a closed condition matters; its value is never read.
				co = sc.getConditionForField("closed");
				if (co != null) {
					checkPresortBatchNotClosed = true;
					sc.removeCondition(co);
				}
				
				co = sc.getConditionForField("route_id");
				if (co != null) {
					route_id = (Long) co.getValue();
					sc.removeCondition(co);
				}
				
				// The delivery date condition is pulled out only when a positive route is given;
				// otherwise it stays in sc and is handled by the generic where clause as
				// cdn.DELIVERYDATE.
				if(route_id > 0) {
					co = sc.getConditionForField("deliveryDate");
					if (co != null) {
						// The condition value arrives as java.util.Date and is converted to
						// java.sql.Date with the same millisecond time.
						java.util.Date date = (java.util.Date) co.getValue();
						java.sql.Date sqlDate = new java.sql.Date(date.getTime());
						deliveryDate = sqlDate;
						sc.removeCondition(co);
					}
				}
			}
			// Base query: all columns read by setFieldsFromRS, with the joins of
			// getSQLSelectAllTables and the fixed join conditions of getSQLSelectAllWhere.
			String sqlStatement = " select " + getSQLSelectAllColumns()
					+ " from " + getSQLSelectAllTables() + " where "
					+ getSQLSelectAllWhere();
			// The unit may be the processing unit, the internal processing unit, the invoicing
			// unit of the note, or the invoicing unit of any of its lines; the same id is bound to
			// all four placeholders.
			if (filterForProcessingOrInternalBusinessUnitId > 0) {
				sqlStatement += " AND (cdn.PROCESSBUSINESSUNIT_ID = ? "
						+ "or cdn.INTERNALPROCESSINGBU_ID = ? "
						+ " or cdn.invoicebusinessunit_id = ?\n"
						+ " or exists ( select 1 from clientdeliverynoteline cdl where cdl.clientdeliverinote_id = cdn.clientdeliverynote_id\n    and cdl.invoicebusinessunit_id = ?)) ";
			}
			// Keeps notes processed by any unit of the given plant and internally processed by the
			// session's current business unit.
			if (filterForServicedPlant > 0) {
				sqlStatement += " and CDN.PROCESSBUSINESSUNIT_ID in \n       (select BU.BUSINESSUNIT_ID \n          from BUSINESSUNIT BU where BU.PLANT_ID = ?) \n   and CDN.INTERNALPROCESSINGBU_ID = ? ";
			}
			// An empty list adds no condition at all, so it does not filter everything away.
			if (residentialDeliveryNoteIds != null
					&& !residentialDeliveryNoteIds.isEmpty()) {
				sqlStatement += " AND "
						+ prepareConditionsForSqlInSplitted("cdn.packingnote_id", residentialDeliveryNoteIds.size());
			}
			// Keeps notes whose presort batch is open and notes with no matching presort batch
			// row, since nvl turns the missing value into 'N'.
			if (checkPresortBatchNotClosed) {
				sqlStatement += " AND nvl((select pb.closed "
						+ "        from presortbatch pb "
						+ "       where pb.batch_id = cdn.batch_id "
						+ "         and pb.presortnumber = cdn.presortnumber), 'N') = 'N' ";
			}
			
			// Matches the route control of the route for the driving date; as a scalar subquery it
			// must yield at most one row for the statement to run.
			if(deliveryDate != null && route_id > -1) {
				sqlStatement += " AND cdn.routecontrol_id =\n"
						+ "    (SELECT rc.routecontrol_id\n       FROM routecontrol rc\n"
						+ "      WHERE rc.route_id = ?\n        AND rc.drivingdate = ?\n"
						+ ") AND cdn.routecontrol_id IS NOT null ";
			}
			// The remaining conditions of sc are appended last, so their variables are bound after
			// all hand-written placeholders.
			String sqlWhere = getSQLWhere(sc);
			if (sqlWhere != null)
				sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
			stmt = con.prepareStatement(sqlStatement);
			// The parameter index advances in exactly the append order above: unit filter, plant
			// filter, packing note ids, route and date, then generic criteria.
			int idx = 1;
			if (filterForProcessingOrInternalBusinessUnitId > 0) {
				stmt.setLong(idx++, filterForProcessingOrInternalBusinessUnitId);
				stmt.setLong(idx++, filterForProcessingOrInternalBusinessUnitId);
				stmt.setLong(idx++, filterForProcessingOrInternalBusinessUnitId);
				stmt.setLong(idx++, filterForProcessingOrInternalBusinessUnitId);
			}
			if (filterForServicedPlant > 0) {
				stmt.setLong(idx++, filterForServicedPlant);
				// Second parameter of the plant filter is the session's current business unit,
				// compared with the internal processing unit.
				stmt.setLong(idx++, this.getSession().getCurrentBusinessUnit().getID());
			}
			if (residentialDeliveryNoteIds != null
					&& !residentialDeliveryNoteIds.isEmpty()) {
				for (Long pnId : residentialDeliveryNoteIds) {
					stmt.setLong(idx++, pnId);
				}
			}
			if(deliveryDate != null && route_id > -1) {
				stmt.setLong(idx++, route_id);
				stmt.setDate(idx++, deliveryDate);
			}
			if (sqlWhere != null)
				doBindVariables(idx, stmt, sc);
			rs = stmt.executeQuery();
			al = new ArrayList<ClientDeliveryNote>(rs.getFetchSize());
			while (rs.next()) 
			{
				ClientDeliveryNote clientdeliverynote = new ClientDeliveryNote();
					// The full reader is used, so every joined column of getSQLSelectAllColumns is
					// consumed for each row.
					idx  = setFieldsFromRS(1, clientdeliverynote, rs, false);
					al.add(clientdeliverynote);
			}
		} catch (SQLException e) {
			// Only SQLException is caught here; after a failure al may still be null when
			// returned.
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	}
	
	/**
	 * Loads the related objects that were read as ids: the processing unit always, the invoicing
	 * unit and weighing category when set, and with loadBatchInfo the batch and the tax total.
	 */
	private void loadAdditionalInfo( ClientDeliveryNote clientdeliverynote, boolean loadBatchInfo) throws ServerArchipelException
	{
		//get PROCESS BU
		genericLoadInfo(clientdeliverynote.getProcessBU());
		if(clientdeliverynote.getInvoiceBU() != null) {
			genericLoadInfo(clientdeliverynote.getInvoiceBU());
		}
		if(clientdeliverynote.getWeighingCategory() != null) {
			genericLoadInfo(clientdeliverynote.getWeighingCategory());
		}

		//get BATCH
		if(loadBatchInfo) {
			genericLoadInfo(clientdeliverynote.getBatch());	
		
			// Replaces the tax amount read by the select with a fresh sum from the tax table.
			clientdeliverynote.setTaxAmount(getTaxAmount(clientdeliverynote.getID()));
		}
	}	
	
	/**
	 * Sum of base and tax amounts over all tax rows of the note, or null when the note has no tax
	 * rows or the query fails.
	 */
	public Double getTaxAmount(long cdnID) throws ServerArchipelException{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		Double ret = null;
		try {
			// An aggregate without GROUP BY returns one row; with no tax rows its sum is NULL,
			// which wasNull detects so null is kept instead of 0.
			String sqlStatement = " select SUM(cdnt.overamount + cdnt.taxamount)  "
					+ "from clientdeliverynotetax cdnt where cdnt.clientdeliverinote_id = ? ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, cdnID);
			rs = stmt.executeQuery();
			if(rs.next()){
				double d = rs.getDouble(1);
				if(!rs.wasNull()) {
					ret = d;
				}
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return null;
		} finally {
			DbUtils.close(rs, stmt);
		}
		return ret;
	}

    /**
     * Fills the client delivery note from the result set, starting at column firstIndex.
     * When justForLoadInfo is false, the joined columns of the related objects are read as well.
     * @return the index of the first column after the ones read
     */
    public static int setFieldsFromRS(int firstIndex, ClientDeliveryNote clientdeliverynote, ResultSet rs, 
            boolean justForLoadInfo)
            throws SQLException
    {
        // Column cursor: each read advances it by one, and every branch that skips an absent
        // object must still advance it so that later columns stay aligned.
        int i = firstIndex;

        // The reads below follow the 49 table columns in the order of getSQLSelectAllColumns and
        // getSQLSelectOneRecord; inserting a column means changing both lists and this sequence.
        clientdeliverynote.setID(rs.getLong(i++));
        // Related objects are created with only their id; loadDetails or loadAdditionalInfo fill
        // them later.
        clientdeliverynote.setProcessBU(new BusinessUnit(rs.getLong(i++)));
        // Nullable foreign key: getLong returns 0 for SQL NULL, so wasNull decides between null
        // and a new object.
        long id = rs.getLong(i++);
        if (rs.wasNull())
            clientdeliverynote.setInvoiceBU(null);
        else
            clientdeliverynote.setInvoiceBU(new BusinessUnit(id));
        clientdeliverynote.setNoteNumber(rs.getLong(i++));
        clientdeliverynote.setBatch(new Batch(rs.getLong(i++)));
        clientdeliverynote.setSequenceNumber(rs.getInt(i++));
        clientdeliverynote.setCustomer(new Customer(rs.getLong(i++)));
        clientdeliverynote.setClient(new Client(rs.getLong(i++)));
        clientdeliverynote.setName(rs.getString(i++));
        clientdeliverynote.setStreet(rs.getString(i++));
        clientdeliverynote.setZipCodeNotNull(rs.getString(i++)); // empty string instead of null
        clientdeliverynote.setCity(rs.getString(i++));
        clientdeliverynote.setState(rs.getString(i++));
        clientdeliverynote.setRoomNumber(rs.getString(i++));
        id = rs.getLong(i++);
        if (rs.wasNull())
            clientdeliverynote.setRoute(null);
        else
            clientdeliverynote.setRoute(new Route(id));
        // The stop number is kept as Integer so that a NULL column stays null instead of becoming
        // 0.
        int stopNumber = rs.getInt(i++);
        if (rs.wasNull())
            clientdeliverynote.setStopNumber(null);
        else
            clientdeliverynote.setStopNumber(stopNumber);
        clientdeliverynote.setOrigin(rs.getInt(i++));
        
        id = rs.getLong(i++);
        if (rs.wasNull())
            clientdeliverynote.setWeighingCategory(null);
        else
            clientdeliverynote.setWeighingCategory(new WeighingCategory(id));
        
        // Weights are read with getDouble, so NULL weights become 0.0.
        clientdeliverynote.setTareWeight(rs.getDouble(i++));
        clientdeliverynote.setGrossWeight(rs.getDouble(i++));
        clientdeliverynote.setWeightDecimals(rs.getInt(i++));
        clientdeliverynote.setWeightSequenceNumber(rs.getString(i++));
        clientdeliverynote.setWeighingTimestamp(rs.getTimestamp(i++));
        clientdeliverynote.setStartInscan(rs.getTimestamp(i++));
        clientdeliverynote.setStartOutscan(rs.getTimestamp(i++));
        clientdeliverynote.setDeliveryDate(rs.getDate(i++));
        clientdeliverynote.setCreationDate(rs.getTimestamp(i++));
        clientdeliverynote.setCreationUserID(rs.getLong(i++));
        clientdeliverynote.setClosingDate(rs.getTimestamp(i++));
        // The closing user is nullable and kept as null; the creation user is read without a check
        // and becomes 0 when NULL.
        id = rs.getLong(i++);
        if (rs.wasNull())
            clientdeliverynote.setClosingUserID(null);
        else
            clientdeliverynote.setClosingUserID(id);
        clientdeliverynote.setBoxNumber(rs.getInt(i++));
        clientdeliverynote.setSystemUserID(rs.getLong(i++));
        clientdeliverynote.setTimestamp(rs.getTimestamp(i++));
        clientdeliverynote.setRemark(rs.getString(i++));
        long id2 = rs.getLong(i++); // Invoice line ID
        if(!rs.wasNull())
            clientdeliverynote.setInvoiceLine(new InvoiceLineProduct(id2));
        else
            clientdeliverynote.setInvoiceLine(null);    
        
        clientdeliverynote.setInvoiceWeight(rs.getDouble(i++));
        clientdeliverynote.setWeightPrice(rs.getDouble(i++));
        // Set only when present; otherwise the object keeps whatever additional-note reference it
        // already had.
        long additionalNoteID = rs.getLong(i++);
        if (!rs.wasNull())
            clientdeliverynote.setAdditionalToNote(new ClientDeliveryNote(additionalNoteID));
        // The correction note is set here from the table column with its id only; in the full read
        // it is replaced further down by an object that also carries the note number.
        long correctionDelNoteID = rs.getLong(i++);
        if (!rs.wasNull())
            clientdeliverynote.setCorrectionClientDelNote(new ClientDeliveryNote(correctionDelNoteID));
        // Status, emptied and origin are plain ints and are read without null checks.
        clientdeliverynote.setStatus(rs.getInt(i++));
        clientdeliverynote.setEmptied(rs.getInt(i++));
        int presortNumber = rs.getInt(i++);
        if (rs.wasNull())
            clientdeliverynote.setPresortNumber(null);
        else
            clientdeliverynote.setPresortNumber(presortNumber);
        long internalProcessingBUID = rs.getLong(i++);
        if (rs.wasNull())
            clientdeliverynote.setInternalProcessingBU(null);
        else
           clientdeliverynote.setInternalProcessingBU(new BusinessUnit(internalProcessingBUID));
        long packingNoteID = rs.getLong(i++);
        if (rs.wasNull())
            clientdeliverynote.setPackingNote(null);
        else
           clientdeliverynote.setPackingNote(new PackingNote(packingNoteID));
        long movedFromClientID = rs.getLong(i++);
        if (rs.wasNull())
            clientdeliverynote.setMovedFromClient(null);
        else
            clientdeliverynote.setMovedFromClient(new ClientLink(movedFromClientID));
        clientdeliverynote.setMovedDate(rs.getDate(i++));
        id = rs.getLong(i++);
        if(!rs.wasNull())
            clientdeliverynote.setStop(new Stop(id));
        id = rs.getLong(i++);
        if(!rs.wasNull())
            clientdeliverynote.setRouteControl(new RouteControl(id));
        // Last of the 49 table columns; starting at firstIndex 1 the cursor is now 50.
        clientdeliverynote.setOriginalDeliveryDate(rs.getDate(i++));
                
        
        // For loadInfo the LOAD statement returns only the table columns, so reading further would
        // fail; the caller gets the next index, 50 when starting at 1.
        if (justForLoadInfo) {
            return i;
        }
        
        // Moved-from client number and name come from the client_link outer join; when the note
        // has no moved-from client both columns are skipped.
        if (clientdeliverynote.getMovedFromClient() != null) {
            clientdeliverynote.getMovedFromClient().setClientNumber(rs.getLong(i++));
            clientdeliverynote.getMovedFromClient().setClientName(rs.getString(i++));
        } else {
            i++; i++; 
        }
        // Batch columns from the batch join fill the batch object created from BATCH_ID above.
        clientdeliverynote.getBatch().setBusinessUnit(new BusinessUnit(rs.getLong(i++)));
        clientdeliverynote.getBatch().setYear(rs.getInt(i++));
        clientdeliverynote.getBatch().setWeek(rs.getInt(i++));
        clientdeliverynote.getBatch().setBatchNumber(rs.getLong(i++));
        clientdeliverynote.getBatch().setBatchCode(rs.getString(i++));
        clientdeliverynote.getBatch().setOrigin(rs.getInt(i++));
        // Customer number and name come from the cu join on CUSTOMER_LINK_ID.
        clientdeliverynote.getCustomer().setNumber(rs.getLong(i++));
        clientdeliverynote.getCustomer().setName(rs.getString(i++));
        clientdeliverynote.getClient().setClientNumber(rs.getLong(i++));
        clientdeliverynote.getClient().setName(rs.getString(i++));
        clientdeliverynote.getClient().setClientType(rs.getInt(i++));
        // Customer linked to the batch itself, from an outer join; when it is absent its number
        // and name columns are skipped as well.
        long customer_id = rs.getLong(i++);
        if (rs.wasNull()) {
            clientdeliverynote.getBatch().setCustomer(null);
            i++; i++;
        } else {
            clientdeliverynote.getBatch().setCustomer(new Customer(customer_id));
            clientdeliverynote.getBatch().getCustomer().setNumber(rs.getLong(i++));
            clientdeliverynote.getBatch().getCustomer().setName(rs.getString(i++));            
        }
        // The batch colour comes from an outer join; a missing colour still yields a BatchColor
        // with id 0 because no null check is made here.
        clientdeliverynote.getBatch().setBatchColor(new BatchColor(rs.getLong(i++)));
        clientdeliverynote.getBatch().getBatchColor().setBatchColorNumber(rs.getInt(i++));
        clientdeliverynote.getBatch().getBatchColor().setDescription(rs.getString(i++));
        clientdeliverynote.getBatch().getBatchColor().setScreenColor(rs.getString(i++));  
        // Currency of the note's customer, which getSQLSelectAllWhere joins through
        // cu.currency_id.
        clientdeliverynote.getCustomer().setCurrency(new Currency(rs.getLong(i++)));
        clientdeliverynote.getCustomer().getCurrency().setCode(rs.getString(i++));
        clientdeliverynote.getCustomer().getCurrency().setDescription(rs.getString(i++));
        clientdeliverynote.getCustomer().getCurrency().setDecimals(rs.getInt(i++));
        clientdeliverynote.getCustomer().getCurrency().setInvoiceAmountDecimals(rs.getInt(i++));
        // The taxable flag is stored as text; only Y, in either case, means true.
        clientdeliverynote.getCustomer().setTaxable("Y".equalsIgnoreCase(rs.getString(i++)));
        
        clientdeliverynote.getClient().setSearchName(rs.getString(i++));
        
        // Processing unit code and description come from the pbu inner join, so they are read
        // unconditionally.
        clientdeliverynote.getProcessBU().setCode(rs.getString(i++));
        clientdeliverynote.getProcessBU().setDescription(rs.getString(i++));
        
        // Internal processing and invoicing units come from outer joins; each contributes two
        // columns that must be skipped when the unit is absent.
        if(clientdeliverynote.getInternalProcessingBU() != null) {
            clientdeliverynote.getInternalProcessingBU().setCode(rs.getString(i++));
            clientdeliverynote.getInternalProcessingBU().setDescription(rs.getString(i++));
        } else {
            i++; i++;
        }
        if (clientdeliverynote.getInvoiceBU() != null) {
            clientdeliverynote.getInvoiceBU().setCode(rs.getString(i++));
            clientdeliverynote.getInvoiceBU().setDescription(rs.getString(i++));
        } else {
            i++; i++;
        }
        // Packing note number and status id are read in two separate checks, each consuming
        // exactly one column.
        if(clientdeliverynote.getPackingNote() != null) {
            clientdeliverynote.getPackingNote().setNoteNumber(rs.getLong(i++));
        } else {
            i++;
        }
        if(clientdeliverynote.getPackingNote() != null) {
            clientdeliverynote.getPackingNote().setStatus(new Status(rs.getLong(i++)));
        } else {
            i++;
        }
        long correctionClientDelNoteID = rs.getLong(i++); // Correction table id 
        if (rs.wasNull()) {
            clientdeliverynote.setCorrectionClientDelNote(null);
        } else {
            ClientDeliveryNote correctionClientDelNote = new ClientDeliveryNote(correctionClientDelNoteID); 
            // The note number is read at the current index without advancing; the cursor moves
            // past it afterwards for both branches.
            correctionClientDelNote.setNoteNumber(rs.getLong(i));            
            clientdeliverynote.setCorrectionClientDelNote(correctionClientDelNote);
        }        
        i++; // column skipped
        
        // The residential settings subquery yields NULL when the customer has no settings row;
        // only then is no settings object created.
        String printStickerAtPackingStation = rs.getString(i++);
        if(!rs.wasNull()) {
            clientdeliverynote.getCustomer().setCustomerResidentialSettings(
                    new CustomerResidentialSettings());
            clientdeliverynote.getCustomer().getCustomerResidentialSettings()
                    .setPrintStickerAtPackingStation("Y".equalsIgnoreCase(printStickerAtPackingStation));
        }
        // Tax total of the note from the subquery; NULL when there are no tax rows, and then
        // stored as null.
        double taxAmount = rs.getDouble(i++);
        if (rs.wasNull()) {
            clientdeliverynote.setTaxAmount(null);
        } else {
            clientdeliverynote.setTaxAmount(taxAmount);
        }
        // Route number and weighing category code come from scalar subqueries; each column is
        // skipped when its object is absent.
        if (clientdeliverynote.getRoute() != null) {
            clientdeliverynote.getRoute().setRouteNumber(rs.getInt(i++));
        } else {
            i++;
        }
        if (clientdeliverynote.getWeighingCategory() != null) {
            clientdeliverynote.getWeighingCategory().setCode(rs.getString(i++));
        } else {
            i++;
        }
        // With firstIndex 1 and the full read this returns 91, one past the last selected column.
        return i;
    }
    
    /**
     * Loads one note by id with the prepared LOAD statement that the caller passes in.
     */
    @Override
    public void loadInfo(PreparedStatement stmt, ClientDeliveryNote po) throws Exception {
        ClientDeliveryNote clientdeliverynote = po;
        ResultSet rs = null;
        try {
            // The only placeholder of LOAD is the note id.
            stmt.setLong(1, clientdeliverynote.getID());
            
            rs = stmt.executeQuery();
            if (!rs.next()) {
                // No row for the id raises an SQLException with vendor code 1403 and empty message
                // and state, the same error createOrStore raises when an update changes no row.
                throw new SQLException("", "", 1403);
            }
            // Table columns only; the related objects stay id-only placeholders for loadDetails.
            setFieldsFromRS(1, clientdeliverynote, rs, true);
        } finally {
            // Only the result set is closed here; the statement was passed in and is left open for
            // its owner.
            DbUtils.close(rs);
        }
    }
    
    /**
     * Fills a loaded note with its related objects: customer, a fully loaded client, moved-from
     * client link, route, units, weighing category, batch, tax total, label count, invoice numbers
     * and packing note. Each step is a separate query, so this is considerably heavier than
     * loadInfo.
     */
    @Override
    public void loadDetails(ClientDeliveryNote po) throws ServerArchipelException
    {
        ClientDeliveryNote clientdeliverynote = po;

        genericLoadInfo(clientdeliverynote.getCustomer());
        // Replaces the id-only client with the object pdClient returns for that id.
        clientdeliverynote.setClient(pdClient.getClientByID(clientdeliverynote.getClient().getID()));

        if (clientdeliverynote.getMovedFromClient() != null) {
            pdClient.loadInfoLink(clientdeliverynote.getMovedFromClient());
        }
        if (clientdeliverynote.getRoute() != null) {
            genericLoadInfo(clientdeliverynote.getRoute());
        }

        // true also loads the batch and recomputes the tax sum.
        loadAdditionalInfo(clientdeliverynote, true);
        // The label count is the number of print queue residential items recorded for this note.
        clientdeliverynote.setNumberOfLabels(getNumberOfLabels(clientdeliverynote.getID()));
        
        // Comma-separated invoice numbers reached through lines, the note itself and print queue
        // items.
        clientdeliverynote.setInvoiceNumbers(getInvoiceNumber(clientdeliverynote.getID()));
        if (clientdeliverynote.getInternalProcessingBU() != null) {
            genericLoadInfo(clientdeliverynote.getInternalProcessingBU());
        }
        
        if (clientdeliverynote.getPackingNote() != null) {
            genericLoadInfo(clientdeliverynote.getPackingNote());
        }
    }
    
    /**
     * Get next client delivery note number from the sequence of the given business unit
     * @return Next client delivery note number
     * @throws ServerArchipelException
     */
    public long getNoteNumber(String buCode) throws ServerArchipelException
    {
        // The sequence name is the fixed prefix plus the business unit code, e.g. code AB gives
        // SEQ_CLIENTDELNOTE_AB, so each unit keeps its own numbering.
        return super.getSequenceNextVal("SEQ_CLIENTDELNOTE_" + buCode);
    }

    /**
     * True only when the note has a box number, the PWBSORT module is present and the session's
     * plant has at least one paternoster workstation for the current workstation; the checks run
     * left to right and stop at the first false, so no workstation query runs for box number 0.
     */
    private boolean paterNosterCheckOk(ClientDeliveryNote cdn) throws ServerArchipelException {
        return (
                (cdn.getBoxNumber() != 0)
                &&
                systemSettingsAndModulesMgr.hasModule(ABSModules.PWBSORT)
                &&
                pdWorkstation.getNoOfWorkstationsWithPaterNoster(
                        getSession().getCurrentBusinessUnit().getPlant().getID(), 
                        getSession().getWorkstation().getID()
                ) > 0
        );
    }
    
    /**
     * Shared binder for insert and update. On create a new id is fetched and bound first; on store
     * the same values follow and the id is bound last for the WHERE clause. The values must follow
     * the column order of getSQLInsert and getSQLUpdate exactly, 49 parameters in both cases.
     */
    public long createOrStore(PreparedStatement stmt, PersistentObject po, long sysUserID, boolean createOperation) throws Exception {
        long id = 0;
        int index = 1;
        ClientDeliveryNote clientdeliverynote = (ClientDeliveryNote) po;
        if(createOperation) {
            
            try {
                // The new id comes from the table's id source; a failure there is wrapped in an
                // SQLException with a localised message.
                id = getTableNextID(Transaction.getConnection(), "CLIENTDELIVERYNOTE");
            } catch (Exception ex) {
                throw new SQLException(getResourceBundle().getString("msgFail_to_get_nextID"), ex);
            }
            // The id is set on the object before the insert runs, so the object carries it even if
            // executeUpdate then fails.
            clientdeliverynote.setID(id);
            stmt.setLong(index, clientdeliverynote.getID());
            index++;
        } 
            // Processing unit, batch, customer and client are dereferenced without a check, so a
            // null object here ends in an exception rather than a NULL column.
            stmt.setLong(index++, clientdeliverynote.getProcessBU().getID());
        if (clientdeliverynote.getInvoiceBU() == null) {
            stmt.setNull(index++, java.sql.Types.NUMERIC);
        } else {
            stmt.setLong(index++, clientdeliverynote.getInvoiceBU().getID());
        }
        stmt.setLong(index++, clientdeliverynote.getNoteNumber());
        stmt.setLong(index++, clientdeliverynote.getBatch().getID());
        stmt.setInt(index++, clientdeliverynote.getSequenceNumber());
        stmt.setLong(index++, clientdeliverynote.getCustomer().getID());
        stmt.setLong(index++, clientdeliverynote.getClient().getID());
        stmt.setString(index++, clientdeliverynote.getName());
        stmt.setString(index++, clientdeliverynote.getStreet());
        // A missing zip code is written as a typed VARCHAR NULL.
        if (clientdeliverynote.getZipCode() != null) {
            stmt.setString(index++, clientdeliverynote.getZipCode());
        } else {
            stmt.setNull(index++, java.sql.Types.VARCHAR);
        }
        stmt.setString(index++, clientdeliverynote.getCity());
        stmt.setString(index++, clientdeliverynote.getState());
        stmt.setString(index++, clientdeliverynote.getRoomNumber());
        if (clientdeliverynote.getRoute() == null) {
            stmt.setNull(index++, java.sql.Types.NUMERIC);
        } else {
            stmt.setLong(index++, clientdeliverynote.getRoute().getID());
        }
        if (clientdeliverynote.getStopNumber() == null) {
            stmt.setNull(index++, java.sql.Types.INTEGER);
        } else {
            stmt.setInt(index++, clientdeliverynote.getStopNumber());
        }
        stmt.setInt(index++, clientdeliverynote.getOrigin());
        if (clientdeliverynote.getWeighingCategory() == null) {
            stmt.setNull(index++, java.sql.Types.NUMERIC);
        } else {
            stmt.setLong(index++, clientdeliverynote.getWeighingCategory().getID());
        }
        stmt.setDouble(index++, clientdeliverynote.getTareWeight());
        stmt.setDouble(index++, clientdeliverynote.getGrossWeight());
        stmt.setInt(index++, clientdeliverynote.getWeightDecimals());
        stmt.setString(index++, clientdeliverynote.getWeightSequenceNumber());
        if (clientdeliverynote.getWeighingTimestamp() == null) {
            stmt.setNull(index++, java.sql.Types.TIMESTAMP);
        } else {
            stmt.setTimestamp(index++, clientdeliverynote.getWeighingTimestamp());
        }
        if (clientdeliverynote.getStartInscan() == null) {
            stmt.setNull(index++, java.sql.Types.TIMESTAMP);
        } else {
            stmt.setTimestamp(index++, clientdeliverynote.getStartInscan());
        }
        if (clientdeliverynote.getStartOutscan() == null) {
            stmt.setNull(index++, java.sql.Types.TIMESTAMP);
        } else {
            stmt.setTimestamp(index++, clientdeliverynote.getStartOutscan());
        }
        stmt.setDate(index++, clientdeliverynote.getDeliveryDate());
        stmt.setTimestamp(index++, clientdeliverynote.getCreationDate());
        stmt.setLong(index++, clientdeliverynote.getCreationUserID());
        if (clientdeliverynote.getClosingDate() == null) {
            stmt.setNull(index++, java.sql.Types.TIMESTAMP);
        } else {
            stmt.setTimestamp(index++, clientdeliverynote.getClosingDate());
        }
        if (clientdeliverynote.getClosingUserID() == null) {
            stmt.setNull(index++, java.sql.Types.NUMERIC);
        } else {
            stmt.setLong(index++, clientdeliverynote.getClosingUserID());
        }
        stmt.setInt(index++, clientdeliverynote.getBoxNumber());
        // SYSTEMUSER_ID comes from the sysUserID argument, not from the object's own system user
        // field.
        stmt.setLong(index++, sysUserID);
        // The row timestamp is the current server time, not the timestamp held in the object.
        stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
        stmt.setString(index++, clientdeliverynote.getRemark());
        if(clientdeliverynote.getInvoiceLine()!= null) {
             stmt.setLong(index++, clientdeliverynote.getInvoiceLine().getID());  
        } else {
             stmt.setNull(index++, java.sql.Types.NUMERIC);  
        }
        stmt.setDouble(index++, clientdeliverynote.getInvoiceWeight());
        stmt.setDouble(index++, clientdeliverynote.getWeightPrice());
        if (clientdeliverynote.getAdditionalToNote() != null) {
            stmt.setLong(index++, clientdeliverynote.getAdditionalToNote().getID());
        } else {
            stmt.setNull(index++, java.sql.Types.NUMERIC);
        }
        if (clientdeliverynote.getCorrectionClientDelNote() != null) {
            stmt.setLong(index++, clientdeliverynote.getCorrectionClientDelNote().getID());
        } else {
            stmt.setNull(index++, java.sql.Types.NUMERIC);
        }
        stmt.setInt(index++, clientdeliverynote.getStatus());
        stmt.setInt(index++, clientdeliverynote.getEmptied());
        if (clientdeliverynote.getPresortNumber() != null) {
            stmt.setInt(index++, clientdeliverynote.getPresortNumber());
        } else {
            stmt.setNull(index++, java.sql.Types.INTEGER);
        }
        if (clientdeliverynote.getInternalProcessingBU() != null) {
            stmt.setLong(index++, clientdeliverynote.getInternalProcessingBU().getID());
        } else {
            stmt.setNull(index++, java.sql.Types.NUMERIC);
        }
        
        if (clientdeliverynote.getPackingNote() != null) {
            stmt.setLong(index++, clientdeliverynote.getPackingNote().getID());
        } else {
            stmt.setNull(index++,  java.sql.Types.NUMERIC);
        }
        if (clientdeliverynote.getMovedFromClient() != null) {
            stmt.setLong(index++, clientdeliverynote.getMovedFromClient().getID());
        } else {
            stmt.setNull(index++, java.sql.Types.NUMERIC);
        }
        
        stmt.setDate(index++, clientdeliverynote.getMovedDate());
        // A stop object whose id is 0 or less is stored as NULL, not as a reference.
        if (clientdeliverynote.getStop() != null && clientdeliverynote.getStop().getID() > 0) {
            stmt.setLong(index++, clientdeliverynote.getStop().getID());
        } else {
           stmt.setNull(index++, java.sql.Types.NUMERIC);
        }
        if (clientdeliverynote.getRouteControl() != null) {
            stmt.setLong(index++, clientdeliverynote.getRouteControl().getID());
        } else {
           stmt.setNull(index++, java.sql.Types.NUMERIC);
        }
        // ORIGINALDELIVERYDATE falls back to the delivery date, so storing a note that has no
        // original date records its current delivery date as the original one.
        stmt.setDate(index++, clientdeliverynote.getOriginalDeliveryDate()==null ? clientdeliverynote.getDeliveryDate() : clientdeliverynote.getOriginalDeliveryDate());
       
        
        // Update only: the note id fills the WHERE placeholder, parameter 49.
        if (!createOperation) {
            stmt.setLong(index++, po.getID());
        }

        int rows = stmt.executeUpdate();
        // An update that changes no row means the note no longer exists, and it raises the same
        // 1403-coded SQLException as loadInfo; inserts are not checked this way.
        if (!createOperation && rows == 0) {
            throw new SQLException("", "", 1403);
        }
        // Returns the new id on create and 0 on store.
        return id;
    }

    @Override
    public long create(PreparedStatement stmt, ClientDeliveryNote po, long sysUserID) throws Exception {
        // Create delegates to the shared binder with the id-first insert order.
        return createOrStore(stmt, po, sysUserID, true);
    }

    @Override
    public void store(PreparedStatement stmt, ClientDeliveryNote po, long sysUserID) throws Exception {
        // Store delegates to the shared binder; its 0 result is discarded.
        createOrStore(stmt, po, sysUserID, false);
    }

    /**
     * Lists a client's notes delivered on or after fromDate with batch, route, packing note and
     * correction details, and with isInvoicingSituation only notes that still have something to
     * invoice. Each note's invoice numbers are loaded with one extra query per note.
     */
    public ArrayList getCollectionForClient(long r_clientID, Date fromDate, boolean isInvoicingSituation)
            throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList al = null;
        // This flag decides both whether the packing note columns are selected and whether the
        // reader consumes them, so both uses must read the same value.
        boolean hasRESIDENTDELNOTE = systemSettingsAndModulesMgr
                .hasModule(ABSModules.RESIDENTDELNOTE);

        try {
            final String sql;
            {
                // Route and correction note are outer joined, so notes without a route or
                // correction still appear, with NULL in those columns.
                String sqlStatement =
                        "select cdn.clientdeliverynote_id, " +
                        "cdn.clientdeliverynotenumber, cdn.batch_id, b.year, b.week, b.batchnumber, cdn.creationdate, cdn.closingdate, " +
                        "cdn.deliverydate, cdn.roomnumber, cdn.route_id, r.routenumber, cdn.stopnumber, " +
                        "cdn.origin, cdn.grossweight, cdn.tareweight, cdn.startinscan, cdn.startoutscan, cdn.sequencenumber, " +
                        "cdn.systemuser_id, cdn.timestamp "
                        + (hasRESIDENTDELNOTE ?
                        " ,cdn.packingnote_id " +
                        " ,(select pn.notenumber from packingnote pn where pn.packingnote_id = cdn.packingnote_id) packingnotenumber "
                        :
                        ""
                ) +
                        ", cdn.correctionclientdelnote_id, cdn1.clientdeliverynotenumber " +
                        "from clientdeliverynote cdn " +
                        "left outer join route r on cdn.route_id = r.route_id " +
                        "left outer join clientdeliverynote cdn1 on cdn1.clientdeliverynote_id = cdn.correctionclientdelnote_id, " +
                        "batch b, customer c " +
                        "where cdn.batch_id = b.batch_id and " +
                        "cdn.customer_link_id = c.customer_id and " +
                        "cdn.client_link_id = ? and cdn.deliverydate >= ? ";
                // A note qualifies when it has no invoice line, a weighing category, a positive
                // net weight and a customer weighing-category row with invoice method above 1, or
                // when any of its lines has no invoice line. Example: gross 12.5 and tare 2.5 give
                // net 10, which is above 0.
                if (isInvoicingSituation) {
                    sqlStatement += " and (" +
                            "(nvl(cdn.invoiceline_id, 0) = 0 and cdn.weighingcategory_link_id is not NULL and nvl(cdn.grossweight, 0) - nvl(cdn.tareweight, 0) > 0 and " +
                            " exists (select wcpc.weighingcategpercustomer_id from Weighingcategpercustomer wcpc where wcpc.weighingcategory_id = cdn.weighingcategory_link_id and wcpc.customer_id = c.customer_id\n"
                            +
                            "and nvl(wcpc.invoicemethod, 0) > 1)\n" +
                            " ) or " +
                            "exists (select cdnl.clientdeliverynoteline_id from clientdeliverynoteline cdnl " +
                            "where cdnl.clientdeliverinote_id = cdn.clientdeliverynote_id and nvl(cdnl.invoiceline_id, 0) = 0)" +
                            ") ";
                }
                sql = sqlStatement;
            }
            stmt = con.prepareStatement(sql);

            stmt.setLong(1, r_clientID);
            stmt.setDate(2, fromDate);

            rs = stmt.executeQuery();

            // The fetch size only sets the initial capacity.
            al = new ArrayList(rs.getFetchSize());

            while (rs.next()) {
                int i = 1;
                ClientDeliveryNote clientdeliverynote = new ClientDeliveryNote(rs.getLong(i++));
                clientdeliverynote.setNoteNumber(rs.getLong(i++));
                clientdeliverynote.setBatch(new Batch(rs.getLong(i++)));
                clientdeliverynote.getBatch().setYear(rs.getInt(i++));
                clientdeliverynote.getBatch().setWeek(rs.getInt(i++));
                clientdeliverynote.getBatch().setBatchNumber(rs.getLong(i++));
                clientdeliverynote.setCreationDate(rs.getTimestamp(i++));
                clientdeliverynote.setClosingDate(rs.getTimestamp(i++));
                clientdeliverynote.setDeliveryDate(rs.getDate(i++));
                clientdeliverynote.setRoomNumber(rs.getString(i++));
                // The route number sits right after the route id; when the route is NULL its
                // column is skipped.
                long route_id = rs.getLong(i++);
                if (rs.wasNull()) {
                    clientdeliverynote.setRoute(null);
                    i++;
                } else {
                    clientdeliverynote.setRoute(new Route(route_id));
                    clientdeliverynote.getRoute().setRouteNumber(rs.getInt(i++));
                }
                // getInt gives 0 for NULL, so wasNull keeps a missing stop number as null.
                int stopNumber = rs.getInt(i++);
                if (rs.wasNull()) {
                    clientdeliverynote.setStopNumber(null);
                } else {
                    clientdeliverynote.setStopNumber(stopNumber);
                }
                clientdeliverynote.setOrigin(rs.getInt(i++));
                clientdeliverynote.setGrossWeight(rs.getDouble(i++));
                clientdeliverynote.setTareWeight(rs.getDouble(i++));
                clientdeliverynote.setStartInscan(rs.getTimestamp(i++));
                clientdeliverynote.setStartOutscan(rs.getTimestamp(i++));
                clientdeliverynote.setSequenceNumber(rs.getInt(i++));
                clientdeliverynote.setSystemUserID(rs.getLong(i++));
                clientdeliverynote.setTimestamp(rs.getTimestamp(i++));
                // These two columns exist only when RESIDENTDELNOTE is present, as the select was
                // built under the same flag.
                if (hasRESIDENTDELNOTE) {
                    long packingnote_id = rs.getLong(i++);
                    if (!rs.wasNull()) {
                        clientdeliverynote.setPackingNote(new PackingNote(packingnote_id));
                        clientdeliverynote.getPackingNote().setNoteNumber(rs.getLong(i++));
                    } else {
                        clientdeliverynote.setPackingNote(null);
                        // skip the packing note number column
                        i++;
                    }
                }

                // Correction id and number are the last two columns; the number is read without
                // advancing, and the index moves past it in both cases.
                long correctionClientDelNoteID = rs.getLong(i++);
                if (rs.wasNull()) {
                    clientdeliverynote.setCorrectionClientDelNote(null);
                } else {
                    ClientDeliveryNote correctionClientDelNote = new ClientDeliveryNote(correctionClientDelNoteID);
                    correctionClientDelNote.setNoteNumber(rs.getLong(i));
                    clientdeliverynote.setCorrectionClientDelNote(correctionClientDelNote);
                }
                i++;
                 // One query per note for its invoice numbers, so long result lists cost one round
                 // trip each.
                 clientdeliverynote.setInvoiceNumbers(getInvoiceNumber(clientdeliverynote.getID()));

                al.add(clientdeliverynote);
            }

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            // On failure the caller receives null if handling returns.
            return null;
        } finally {

            DbUtils.close(rs, stmt);
        }

        return al;

    }

    /**
     * Column list shared by getCollection and setFieldsFromRS: the 49 note columns first, then
     * joined and subquery columns. Adding or moving a column here requires the same change in
     * setFieldsFromRS, or every later value is read from the wrong position.
     */
    public static String getSQLSelectAllColumns() {
        return
                " cdn.CLIENTDELIVERYNOTE_ID, cdn.PROCESSBUSINESSUNIT_ID, cdn.INVOICEBUSINESSUNIT_ID, \n" +
                        " cdn.CLIENTDELIVERYNOTENUMBER, cdn.BATCH_ID, cdn.SEQUENCENUMBER, cdn.CUSTOMER_LINK_ID, \n" +
                        " cdn.CLIENT_LINK_ID, cdn.NAME, cdn.STREET, cdn.ZIPCODE, cdn.CITY, cdn.STATE, cdn.ROOMNUMBER, \n" +
                        " cdn.ROUTE_ID, cdn.STOPNUMBER, cdn.ORIGIN, cdn.WEIGHINGCATEGORY_LINK_ID, cdn.TAREWEIGHT, \n" +
                        " cdn.GROSSWEIGHT, cdn.WEIGHTDECIMALS, cdn.WEIGHINGSEQUENCENUMBER, cdn.WEIGHINGTIMESTAMP, \n" +
                        " cdn.STARTINSCAN, cdn.STARTOUTSCAN, cdn.DELIVERYDATE, cdn.CREATIONDATE, cdn.CREATIONUSER_ID, \n" +
                        " cdn.CLOSINGDATE, cdn.CLOSINGUSER_ID, cdn.BOXNUMBER, cdn.SYSTEMUSER_ID, cdn.TIMESTAMP " +
                        ", cdn.remark \n" +
                        ", cdn.INVOICELINE_ID, cdn.INVOICEWEIGHT, cdn.WEIGHTPRICE, cdn.additionaltonote_id, cdn.CORRECTIONCLIENTDELNOTE_ID \n" +
                        " , cdn.STATUS, cdn.emptied, cdn.presortnumber, cdn.internalprocessingbu_id, cdn.packingnote_id \n" +
                        " , cdn.MOVEDFROMCLIENT_LINK_ID, cdn.MOVEDDATE, cdn.STOP_ID, cdn.ROUTECONTROL_ID, cdn.ORIGINALDELIVERYDATE" +
                        ", c.clientnumber movedfromclient_number, c.name movedfromclient_name  " +
                        ", b.businessunit_id, b.year, b.week, b.batchnumber, b.batchcode, b.origin \n" +
                        " , cu.customernumber, cu.name cust_name \n" +
                        " , cl.clientnumber, cl.name client_name, cl.clienttype \n" +
                        " , cust.customer_id, cust.customernumber, cust.name \n" +
                        " , b.batchcolor_id, BC.BATCHCOLORNUMBER, BC.DESCRIPTION, BC.SCREENCOLOR \n" +
                        " , cy.currency_id, cy.code, cy.description, cy.decimals, cy.invoiceamountdecimals, cu.taxable, cl.searchname \n" +
                        " , pbu.code, pbu.description, ibu.code, ibu.description, invoicebu.code, invoicebu.description, pn.notenumber, pn.status_id, cdn.correctionclientdelnote_id, cdn1.clientdeliverynotenumber \n"
                        +
                        " , (select CRS.PRINTSTICKERATPACKINGSTATION from CUSTOMERRESIDENTIALSETTINGS CRS where CRS.CUSTOMER_ID = CDN.CUSTOMER_LINK_ID) " +
                        " , (select sum(CDNT.OVERAMOUNT + CDNT.TAXAMOUNT) from CLIENTDELIVERYNOTETAX CDNT where CDNT.CLIENTDELIVERINOTE_ID = cdn.CLIENTDELIVERYNOTE_ID) " +
                        " , (select R.ROUTENUMBER from ROUTE R where R.ROUTE_ID = CDN.ROUTE_ID) " +
                        " , (select W.CODE from WEIGHINGCATEGORY W where W.WEIGHINGCATEGORY_ID = CDN.WEIGHINGCATEGORY_LINK_ID)"
                ;
    }

    /**
     * Outer joins for internal and invoicing units, packing note, moved-from client link and
     * correction note keep notes without those references; the batch's customer and colour are
     * outer joined to batch. Customer, currency, client and processing unit are joined by the
     * conditions of getSQLSelectAllWhere.
     */
    public static String getSQLSelectAllTables() {
        return
                " CLIENTDELIVERYNOTE cdn \n" +
                        "     LEFT OUTER JOIN businessunit ibu ON ibu.businessunit_id = cdn.internalprocessingbu_id \n" +
                        "     LEFT OUTER JOIN businessunit invoicebu ON invoicebu.businessunit_id = cdn.invoicebusinessunit_id \n" +
                        "     LEFT OUTER JOIN packingnote pn ON pn.packingnote_id = cdn.packingnote_id \n" +
                        "     LEFT OUTER JOIN client_link c ON c.client_link_id = cdn.movedfromclient_link_id \n" +
                        "     LEFT OUTER JOIN clientdeliverynote cdn1 ON cdn1.clientdeliverynote_id = cdn.correctionclientdelnote_id \n"
                        +
                        " , batch b left outer join customer cust on b.customer_link_id = cust.customer_id left outer join BATCHCOLOR BC on B.BATCHCOLOR_ID = BC.BATCHCOLOR_ID, \n" +
                        " customer cu, currency cy, client cl, businessunit pbu \n";
    }

    /**
     * Join conditions for the comma-joined tables of getSQLSelectAllTables; a note without a
     * matching batch, customer, currency, client or processing unit is not returned.
     */
    public static String getSQLSelectAllWhere() {
        return
                " cdn.batch_id = b.batch_id \n" +
                        "      and cdn.customer_link_id = cu.customer_id \n" +
                        "      and cu.currency_id = cy.currency_id \n" +
                        "      and cdn.client_link_id = cl.client_id \n" +
                        "      and pbu.businessunit_id = cdn.processbusinessunit_id \n";
    }

    /**
     * Single-row load of the 49 table columns in the same order as the first part of
     * getSQLSelectAllColumns, so setFieldsFromRS can read both kinds of result.
     */
    private static String getSQLSelectOneRecord() {
        return "select CLIENTDELIVERYNOTE_ID, PROCESSBUSINESSUNIT_ID, INVOICEBUSINESSUNIT_ID, CLIENTDELIVERYNOTENUMBER, BATCH_ID, SEQUENCENUMBER, CUSTOMER_LINK_ID, CLIENT_LINK_ID, NAME, STREET, ZIPCODE, CITY, STATE, ROOMNUMBER, ROUTE_ID, STOPNUMBER, ORIGIN, WEIGHINGCATEGORY_LINK_ID, TAREWEIGHT, GROSSWEIGHT, WEIGHTDECIMALS, WEIGHINGSEQUENCENUMBER, WEIGHINGTIMESTAMP, STARTINSCAN, STARTOUTSCAN, DELIVERYDATE, CREATIONDATE, CREATIONUSER_ID, CLOSINGDATE, CLOSINGUSER_ID, BOXNUMBER, SYSTEMUSER_ID, TIMESTAMP, remark,  INVOICELINE_ID, INVOICEWEIGHT, WEIGHTPRICE, ADDITIONALTONOTE_ID, CORRECTIONCLIENTDELNOTE_ID, STATUS, EMPTIED,  PRESORTNUMBER, INTERNALPROCESSINGBU_ID, PACKINGNOTE_ID, MOVEDFROMCLIENT_LINK_ID, MOVEDDATE, STOP_ID, ROUTECONTROL_ID, ORIGINALDELIVERYDATE from CLIENTDELIVERYNOTE where CLIENTDELIVERYNOTE_ID = ?";
    }

    /**
     * 49 columns with 49 placeholders from getParams; createOrStore binds them in this order with
     * the id first.
     */
    private static String getSQLInsert() {
        return "insert into CLIENTDELIVERYNOTE (CLIENTDELIVERYNOTE_ID, PROCESSBUSINESSUNIT_ID, INVOICEBUSINESSUNIT_ID, CLIENTDELIVERYNOTENUMBER, BATCH_ID, SEQUENCENUMBER, CUSTOMER_LINK_ID, CLIENT_LINK_ID, NAME, STREET, ZIPCODE, CITY, STATE, ROOMNUMBER, ROUTE_ID, STOPNUMBER, ORIGIN, WEIGHINGCATEGORY_LINK_ID, TAREWEIGHT, GROSSWEIGHT, WEIGHTDECIMALS, WEIGHINGSEQUENCENUMBER, WEIGHINGTIMESTAMP, STARTINSCAN, STARTOUTSCAN, DELIVERYDATE, CREATIONDATE, CREATIONUSER_ID, CLOSINGDATE, CLOSINGUSER_ID, BOXNUMBER, SYSTEMUSER_ID, TIMESTAMP, REMARK , INVOICELINE_ID, INVOICEWEIGHT, WEIGHTPRICE, ADDITIONALTONOTE_ID, CORRECTIONCLIENTDELNOTE_ID, STATUS, EMPTIED, PRESORTNUMBER, INTERNALPROCESSINGBU_ID, PACKINGNOTE_ID, MOVEDFROMCLIENT_LINK_ID, MOVEDDATE, STOP_ID, ROUTECONTROL_ID, ORIGINALDELIVERYDATE) values ( " + getParams(49) + " )";
    }

    /**
     * 48 SET placeholders followed by the id in the WHERE clause, 49 in all, matching
     * createOrStore with createOperation false.
     */
    private static String getSQLUpdate() {
        return "update CLIENTDELIVERYNOTE set PROCESSBUSINESSUNIT_ID = ?, INVOICEBUSINESSUNIT_ID = ?, CLIENTDELIVERYNOTENUMBER = ?, BATCH_ID = ?, SEQUENCENUMBER = ?, CUSTOMER_LINK_ID = ?, CLIENT_LINK_ID = ?, NAME = ?, STREET = ?, ZIPCODE = ?, CITY = ?, STATE = ?, ROOMNUMBER = ?, ROUTE_ID = ?, STOPNUMBER = ?, ORIGIN = ?, WEIGHINGCATEGORY_LINK_ID = ?, TAREWEIGHT = ?, GROSSWEIGHT = ?, WEIGHTDECIMALS = ?, WEIGHINGSEQUENCENUMBER = ?, WEIGHINGTIMESTAMP = ?, STARTINSCAN = ?, STARTOUTSCAN = ?, DELIVERYDATE = ?, CREATIONDATE = ?, CREATIONUSER_ID = ?, CLOSINGDATE = ?, CLOSINGUSER_ID = ?, BOXNUMBER = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ?, REMARK = ?,   INVOICELINE_ID = ?, INVOICEWEIGHT = ?, WEIGHTPRICE = ?, ADDITIONALTONOTE_ID = ?, CORRECTIONCLIENTDELNOTE_ID = ?, STATUS = ?, EMPTIED = ?,  PRESORTNUMBER = ?, INTERNALPROCESSINGBU_ID = ?, PACKINGNOTE_ID = ?, MOVEDFROMCLIENT_LINK_ID = ?, MOVEDDATE = ?, STOP_ID = ?, ROUTECONTROL_ID = ?, ORIGINALDELIVERYDATE = ? where CLIENTDELIVERYNOTE_ID = ? ";
    }

    private static String getSQLDelete() {
        return "delete from CLIENTDELIVERYNOTE where CLIENTDELIVERYNOTE_ID = ? ";
    }

    /**
     * Locks the note row and returns its last-change user and timestamp.
     */
    private static String getLockAndGetUpdateInfo() {
        return "select SYSTEMUSER_ID, TIMESTAMP from CLIENTDELIVERYNOTE where CLIENTDELIVERYNOTE_ID = ? for update ";
    }

    /**
     * Maps search and criteria property names to SQL column expressions using the aliases of the
     * collection queries (cdn, CU, CL, B). An unknown name throws IllegalArgumentException.
     */
    @Override
    public String getDBColumnByProperty(String property) {
        if (property.equals("batch")) {
            return "cdn.BATCH_ID";
        }
        if (property.equals("boxNumber")) {
            return "cdn.BOXNUMBER";
        }
        if (property.equals("city")) {
            return "cdn.CITY";
        }
        if (property.equals("client")) {
            return "cdn.CLIENT_LINK_ID";
        }
        if (property.equals("closingDate")) {
            return "cdn.CLOSINGDATE";
        }
        // The Trunc variants compare on the date part only, dropping the time of day.
        if (property.equals("closingDateTrunc")) {
            return "trunc(cdn.CLOSINGDATE)";
        }
        if (property.equals("closingUserID")) {
            return "cdn.CLOSINGUSER_ID";
        }
        if (property.equals("creationDate")) {
            return "cdn.CREATIONDATE";
        }
        if (property.equals("creationDateTrunc")) {
            return "trunc(cdn.CREATIONDATE)";
        }
        if (property.equals("creationUserID")) {
            return "cdn.CREATIONUSER_ID";
        }
        if (property.equals("customerID")) {
            return "cdn.CUSTOMER_LINK_ID";
        }
        if (property.equals("deliveryDate")) {
            return "cdn.DELIVERYDATE";
        }
        if (property.equals("grossWeight")) {
            return "cdn.GROSSWEIGHT";
        }
        if (property.equals("invoiceBU")) {
            return "cdn.INVOICEBUSINESSUNIT_ID";
        }
        if (property.equals("name")) {
            return "cdn.NAME";
        }
        if (property.equals("noteNumber")) {
            return "cdn.CLIENTDELIVERYNOTENUMBER";
        }
        if (property.equals("origin")) {
            return "cdn.ORIGIN";
        }
        if (property.equals("processBU")) {
            return "cdn.PROCESSBUSINESSUNIT_ID";
        }
        if (property.equals("roomNumber")) {
            return "cdn.ROOMNUMBER";
        }
        if (property.equals("route")) {
            return "cdn.ROUTE_ID";
        }
        // route and route_id map to the same column.
        if (property.equals("route_id")) {
            return "cdn.ROUTE_ID";
        }
        if (property.equals("sequenceNumber")) {
            return "cdn.SEQUENCENUMBER";
        }
        if (property.equals("startInscan")) {
            return "cdn.STARTINSCAN";
        }
        if (property.equals("startOutscan")) {
            return "cdn.STARTOUTSCAN";
        }
        if (property.equals("state")) {
            return "cdn.STATE";
        }
        if (property.equals("stopNumber")) {
            return "cdn.STOPNUMBER";
        }
        if (property.equals("street")) {
            return "cdn.STREET";
        }
        if (property.equals("tareWeight")) {
            return "cdn.TAREWEIGHT";
        }
        if (property.equals("weighingCategory")) {
            return "cdn.WEIGHINGCATEGORY_LINK_ID";
        }
        if (property.equals("weightDecimals")) {
            return "cdn.WEIGHTDECIMALS";
        }
        if (property.equals("weightSequenceNumber")) {
            return "cdn.WEIGHINGSEQUENCENUMBER";
        }
        if (property.equals("zipCode")) {
            return "cdn.ZIPCODE";
        }
        // Customer, client and batch properties use the aliases CU, CL and B, which getCollection
        // and dynamicGetCollection both define; other queries of this class use different aliases.
        if (property.equals("customerNr")) {
            return "CU.CUSTOMERNUMBER";
        }
        if (property.equals("customerName")) {
            return "CU.NAME";
        }
        if (property.equals("customer_id")) {
            return "CU.CUSTOMER_ID";
        }
        if (property.equals("client_id")) {
            return "CL.CLIENT_ID";
        }
        if (property.equals("clientNr")) {
            return "CL.CLIENTNUMBER";
        }
        if (property.equals("clientName")) {
            return "CL.NAME";
        }
        if (property.equals("batchNr")) {
            return "B.BATCHNUMBER";
        }
        if (property.equals("batchYear")) {
            return "B.YEAR";
        }
        if (property.equals("batchWeek")) {
            return "B.WEEK";
        }
        if (property.equals("presortNumber")) {
            return "cdn.PRESORTNUMBER";
        }
        if (property.equals("packingNote")) {
            return "cdn.PACKINGNOTE_ID";
        } else {
            // Any property not listed ends here, including the special condition fields that
            // getCollection and dynamicGetCollection remove from the criteria first.
            throw new IllegalArgumentException("Wrong property : " + property);
        }
    } 
    
    /*
     * Beginning of Extra SQL Methods
     **/
  
    public DistributionPoint getDistributionPoint(long clientDeliveryNoteID) throws ServerArchipelException
    {
        // Returns the distribution point of the note's client with its details loaded, or null
        // when the note does not exist or an error occurs.
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try
        {
            // Column 1 is the private person's distribution point and column 2 the one of the
            // resident's department room; both come from outer joins and may be NULL.
            String sqlStatement = "select c.distributionpoint_id,d.distributionpoint_id " +
                  "from clientdeliverynote a " +
                  "left outer join (clientresident b left outer join departmentroom d on b.departmentroom_id = d.departmentroom_id) on a.client_link_id = b.client_id " +
                  "left outer join clientprivateperson c on a.client_link_id = c.client_id " +
                  "where a.clientdeliverynote_id = ? ";
            
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, clientDeliveryNoteID);
            rs = stmt.executeQuery();
            if (!rs.next())
                return null;

            DistributionPoint dp = null; 
            
            long id1 = rs.getLong(1);
            if (!rs.wasNull())
                dp = new DistributionPoint(id1); 
            
            // Read second so that, when both are set, the department room's distribution point
            // wins.
            long id2 = rs.getLong(2);
            if (!rs.wasNull())
                dp = new DistributionPoint(id2); 
            
            // Called even when neither column was set and dp is still null.
            genericLoadInfo(dp);
            
            return dp;
            
        }
        catch(Exception e)
        {
            ExceptionHandlerServer.handle(e);    
        }
        finally
        {
            DbUtils.close(rs,stmt);
        }
        return null;
    }
    
    /**
     * Search fields use the same dynamic query as dynamicGetCollection.
     */
    @Override
    public List getCollectionForSearchField(SelectionCriteria sc) throws ServerArchipelException
    {
        return dynamicGetCollection(sc);
    }

    /**
     * Dynamic load the objects from the database depending on the selection criteria
     * parameters.
     */
    @Override
    @SuppressWarnings("unchecked")
    public List dynamicGetCollection(SelectionCriteria sc) throws ServerArchipelException
    {
        // Paged or counted search over notes restricted to business units, followed by a
        // diagnostic second query when nothing is found. Its two special filter conditions are
        // removed from sc before the generic clause is built.
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList al = null;
        // Both flags add columns and outer-joined tables to the query, and the row reader checks
        // them again to stay aligned.
        boolean hasINTERNALCALC = systemSettingsAndModulesMgr.hasModule(ABSModules.INTERNALCALC);
        boolean hasRESIDENTDELNOTE = systemSettingsAndModulesMgr.hasModule(ABSModules.RESIDENTDELNOTE);
        
        try
        {
            SelectionCriteria.ConditionObject co = null;

                long filterForProcessingOrInvoiceingBU = -1;
                co =  sc.getConditionForField("FILTERFORPROCESSINGORINVOICEINGBU");
                if (co!=null)
                {
                    // Only a positive value becomes a filter, but the condition is removed from sc
                    // in any case.
                    if((Long)(co.getValue())>0)
                            filterForProcessingOrInvoiceingBU= (Long)(co.getValue());
                    sc.removeCondition(co);
                }
                
                long filterForProcessingOrInvoiceingOrInternalBU = -1;
                co =  sc.getConditionForField("FILTERFORPROCESSINGORINVOICEINGORINTERNALBU");
                if (co!=null)
                {
                    // A null value leaves the filter off; a zero or negative value is ignored
                    // later too, because only positive values are applied.
                    if(co.getValue()!=null)
                        filterForProcessingOrInvoiceingOrInternalBU= (Long) co.getValue();
                    sc.removeCondition(co);
                }
                
                // columns to select
                String sqlcolumns = " CDN.CLIENTDELIVERYNOTE_ID,\r\n"
                    + "                       CDN.CLIENTDELIVERYNOTENUMBER,\r\n"
                    + "                       B.BATCH_ID,\r\n"
                    + "                       B.YEAR,\r\n"
                    + "                       B.WEEK,\r\n"
                    + "                       B.BATCHNUMBER,\r\n"
                    + "                       CU.CUSTOMER_ID,\r\n"
                    + "                       CU.NAME,\r\n"
                    + "                       CL.CLIENT_ID,\r\n"
                    + "                       CL.NAME clName,\r\n"
                    + "                       CDN.NAME cdnName,\r\n"
                    + "                       CDN.CREATIONDATE,\r\n"
                    + "                       CDN.CLOSINGDATE,\r\n"
                    + "                       CDN.DELIVERYDATE,\r\n"
                    + "                       CL.CLIENTNUMBER,\r\n"
                    + "                       CDN.PRESORTNUMBER,\r\n" 
                    + "                       PROC_BU.BUSINESSUNIT_ID,\r\n" 
                    + "                       PROC_BU.CODE,\r\n" 
                    + "                       PROC_BU.DESCRIPTION \r\n" 
                    + (hasINTERNALCALC ? ", INTERNAL_PROC_BU.BUSINESSUNIT_ID ipbu, INTERNAL_PROC_BU.CODE ipbuCode, INTERNAL_PROC_BU.DESCRIPTION ipbudesc " : "")
                    + (hasRESIDENTDELNOTE ? ", RESIDENTIAL_DN.PACKINGNOTE_ID resId, RESIDENTIAL_DN.NOTENUMBER  resNo" : "")
                    + ", CDN.INVOICEBUSINESSUNIT_ID ";
                // from and join conditions
                String sqlFromWhere = 
                    "from CLIENTDELIVERYNOTE CDN, BATCH B, CUSTOMER_LINK CU, CLIENT_LINK CL, BUSINESSUNIT PROC_BU "
                    + (hasINTERNALCALC ? ", BUSINESSUNIT INTERNAL_PROC_BU " : "")
                    + (hasRESIDENTDELNOTE ? ", PACKINGNOTE RESIDENTIAL_DN " : "")
                    + " where CDN.BATCH_ID = B.BATCH_ID "
                    + "and CDN.CLIENT_LINK_ID = CL.CLIENT_LINK_ID "
                    + "and  CDN.CUSTOMER_LINK_ID = CU.CUSTOMER_LINK_ID "
                    + " and CDN.PROCESSBUSINESSUNIT_ID = PROC_BU.BUSINESSUNIT_ID "
                    + (hasINTERNALCALC ? " and CDN.INTERNALPROCESSINGBU_ID = INTERNAL_PROC_BU.BUSINESSUNIT_ID (+) " : "")
                    + (hasRESIDENTDELNOTE ? " and CDN.PACKINGNOTE_ID = RESIDENTIAL_DN.PACKINGNOTE_ID (+) " : "");

                // add the filtering conditions
                boolean addProcBuFilter=true;
                // Either explicit filter replaces the default restriction to the session's current
                // business unit.
                if(filterForProcessingOrInvoiceingBU>0)
                {
                    sqlFromWhere+=" AND (CDN.PROCESSBUSINESSUNIT_ID = ? OR \n" +
                                   "      CDN.INVOICEBUSINESSUNIT_ID = ? OR \n" +
                                   "      EXISTS (SELECT 1 FROM clientdeliverynoteline cdnl WHERE cdnl.clientdeliverinote_id = cdn.clientdeliverynote_id AND cdnl.invoicebusinessunit_id = ?)) \n"; 
                    addProcBuFilter=false;
                }
                
                if(filterForProcessingOrInvoiceingOrInternalBU>0)
                {
                    sqlFromWhere+=" AND (CDN.PROCESSBUSINESSUNIT_ID = ? OR \n" +
                                    "      CDN.INVOICEBUSINESSUNIT_ID = ? OR \n" +
                                    "      CDN.INTERNALPROCESSINGBU_ID = ? OR \n" +
                                    "      EXISTS (SELECT 1 FROM clientdeliverynoteline cdnl WHERE cdnl.clientdeliverinote_id = cdn.clientdeliverynote_id AND cdnl.invoicebusinessunit_id = ?) \n" +
                                    "     ) \n";
                    addProcBuFilter=false;                    
                }
                
                // Default restriction: the note belongs to the session's current unit as
                // processing unit or, with INTERNALCALC, also as internal processing unit.
                if (addProcBuFilter)
                    sqlFromWhere+=   (hasINTERNALCALC ? " and (CDN.PROCESSBUSINESSUNIT_ID = ? or CDN.INTERNALPROCESSINGBU_ID = ?) " : " and CDN.PROCESSBUSINESSUNIT_ID = ? ");
                
                // adding the dynamic query criteria
                String sqlWhere = getSQLWhere(sc);
                // Generic criteria follow the unit filters, so their variables are bound after the
                // unit placeholders.
                if (sqlWhere != null)
                    sqlFromWhere = sqlFromWhere.concat(" AND "+sqlWhere);

                /****************************  construct query ******************************/
                String sqlStatement = "select " + sqlcolumns + sqlFromWhere;

                /*****************************************************************************/
                // prepare the statement for the dynamic query
                String sqlToEx = persistenceDelegateHelper.prepareDynamicSql(sc, sqlFromWhere, "", "CDN.CLIENTDELIVERYNOTE_ID", this, sqlStatement);
                
                // Opened scrollable and read-only on the SQL returned by the dynamic-query helper.
                stmt = con.prepareStatement(sqlToEx, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);

                // set business unit ids to filter
                int index = 1;

                // Binds follow the order the filters were appended: three for the
                // processing-or-invoicing filter, four for the variant including the internal
                // unit, otherwise one or two for the default.
                if(filterForProcessingOrInvoiceingBU>0 )
                {
                        stmt.setLong(index++, filterForProcessingOrInvoiceingBU);
                        stmt.setLong(index++, filterForProcessingOrInvoiceingBU);
                        stmt.setLong(index++, filterForProcessingOrInvoiceingBU);
                }
                
                if (filterForProcessingOrInvoiceingOrInternalBU>0)
                {
                        stmt.setLong(index++, filterForProcessingOrInvoiceingOrInternalBU);
                        stmt.setLong(index++, filterForProcessingOrInvoiceingOrInternalBU);
                        stmt.setLong(index++, filterForProcessingOrInvoiceingOrInternalBU);
                        stmt.setLong(index++, filterForProcessingOrInvoiceingOrInternalBU);
                }
                
                if (addProcBuFilter)                    
                {
                    stmt.setLong(index++, getSession().getCurrentBusinessUnit().getID());
                    if (hasINTERNALCALC)
                       stmt.setLong(index++, getSession().getCurrentBusinessUnit().getID());
                }
                
                // set binding vars for criteria
                if (sqlWhere != null) doBindVariables(index, stmt, sc);
                
                // set binding var for row loading
                doBindRowLoadVariables(stmt, sc);

                rs = stmt.executeQuery();

                al = new ArrayList(rs.getFetchSize());

                // For a count query the single value is returned as a Long in a one-element list;
                // if that query yields no row the row loop below reads nothing.
                if (isCountSelect(sc))
                    if (rs.next())
                    {
                        al.add(Long.valueOf(rs.getLong(1)));
                        return al;
                    }

                // Columns follow sqlcolumns; optional objects skip their extra columns when their
                // id is NULL.
                while (rs.next())
                {
                    index = 1;

                    long id = rs.getLong(index++);
                    ClientDeliveryNote cdn = new ClientDeliveryNote(id);
                    cdn.setNoteNumber(rs.getLong(index++));
                    // The batch id comes from the inner-joined batch; a NULL would still skip
                    // year, week and number.
                    id = rs.getLong(index++);

                    if (!rs.wasNull())
                    {
                            cdn.setBatch(new Batch(id));
                            cdn.getBatch().setYear(rs.getInt(index++));
                            cdn.getBatch().setWeek(rs.getInt(index++));
                            cdn.getBatch().setBatchNumber(rs.getLong(index++));
                    }
                    else
                    {
                            cdn.setBatch(null);
                            index++;
                            index++;
                            index++;
                    }

                    id = rs.getLong(index++);

                    if (!rs.wasNull())
                    {
                            cdn.setCustomer(new Customer(id));
                            cdn.getCustomer().setName(rs.getString(index++));
                    }
                    else
                    {
                            cdn.setCustomer(null);
                            index++;
                    }

                    id = rs.getLong(index++);
                    if (!rs.wasNull())
                    {
                            cdn.setClient(new Client(id));
                            cdn.getClient().setName(rs.getString(index++));
                    }
                    else
                    {
                            cdn.setClient(null);
                            index++;
                    }

                    cdn.setName(rs.getString(index++));
                    cdn.setCreationDate(rs.getTimestamp(index++));
                    cdn.setClosingDate(rs.getTimestamp(index++));
                    cdn.setDeliveryDate(rs.getDate(index++));

                    // The client number sits after the dates in the column list, so it is read
                    // separately from the client name.
                    if (cdn.getClient() != null)
                        cdn.getClient().setClientNumber(rs.getLong(index++));
                    else
                        index++;
                    // getInt turns a NULL presort number into 0 here, unlike setFieldsFromRS which
                    // keeps null.
                    cdn.setPresortNumber(rs.getInt(index++));

                    // Processing unit id with its code and description from the PROC_BU join.
                    id = rs.getLong(index++);
                    if (!rs.wasNull())
                    {
                            cdn.setProcessBU(new BusinessUnit(id));
                            cdn.getProcessBU().setCode(rs.getString(index++));
                            cdn.getProcessBU().setDescription(rs.getString(index++));
                    }
                    else
                    {
                            index++;
                            index++;
                            index++;
                    }
                    
                    // The internal unit columns exist only with INTERNALCALC; its outer join
                    // leaves id, code and description NULL when the note has no internal unit.
                    if (hasINTERNALCALC)
                    {
                        id = rs.getLong(index++);
                        if (!rs.wasNull())
                        {
                                cdn.setInternalProcessingBU(new BusinessUnit(id));
                                cdn.getInternalProcessingBU().setCode(rs.getString(index++));
                                cdn.getInternalProcessingBU().setDescription(rs.getString(index++));
                        }
                        else
                        {
                                index++;
                                index++;
                        }
                    }

                    // Packing note id and number exist only with RESIDENTDELNOTE.
                    if (hasRESIDENTDELNOTE)
                    {
                    
                        id = rs.getLong(index++);
                        if (!rs.wasNull())
                        {
                            cdn.setPackingNote(new PackingNote(id));
                            cdn.getPackingNote().setNoteNumber(rs.getLong(index++));
                        }
                        else
                        {
                            index++;
                        }
                    }
                    
                    // Last column: the invoicing unit id, kept as an id-only object when present.
                    id = rs.getLong(index++);
                    if (!rs.wasNull())
                        cdn.setInvoiceBU(new BusinessUnit(id));
                    
                    al.add(cdn);
                }
                // In case no results were returned from the above, we query again by the note number only. If this returned a result, compare the search criteria
                boolean noRecordsFound=false;
                // With no rows, instead of returning an empty list the note is looked up by number
                // alone, to report which criteria did not match.
                if (al==null || al.isEmpty())
                    noRecordsFound = true;
                if (noRecordsFound)
                {
                    String errorMsg="";
                    // The diagnostic query selects the id plus one column per condition other than
                    // noteNumber, in condition order.
                    String newSqlStatement = "select distinct CDN.CLIENTDELIVERYNOTE_ID";
                    int noOfCond = sc.getNoConditions();
                    // Index of the noteNumber condition; stays 0 when no condition is on
                    // noteNumber.
                    int saveIndexCdnNumber = 0;
                    StringBuilder builder = new StringBuilder(newSqlStatement);
                    // The column list is built through getDBColumnByProperty, so each remaining
                    // condition field must be mappable there.
                    for (int i = 0; i<noOfCond; i++)
                    {
                        // take cdn number from conditions and do not take the condition in search string
                        if (sc.getField(i).equals("noteNumber"))
                            saveIndexCdnNumber=i;
                        else
                        ABSStringUtils.concatenateStringsToStringBuilder(builder, new String[] {", ", getDBColumnByProperty(sc.getField(i))});
                    }
                    newSqlStatement=builder.toString();

                    String newSqlTable = " from CLIENTDELIVERYNOTE CDN, BATCH B, CUSTOMER_LINK CU, CLIENT_LINK CL  ";

                    // Restricted to the session's current processing unit and the note number; the
                    // other conditions are only compared in Java afterwards.
                    newSqlTable+=" where CDN.BATCH_ID = B.BATCH_ID " +
                                "and CDN.CLIENT_LINK_ID = CL.CLIENT_LINK_ID and  CDN.CUSTOMER_LINK_ID = CU.CUSTOMER_LINK_ID " +
                                "and CDN.PROCESSBUSINESSUNIT_ID = ? AND ";
                    newSqlTable+= getDBColumnByProperty("noteNumber") + " = ? ";

                    newSqlStatement = newSqlStatement + newSqlTable;

                    // The first statement is closed before the variable is reused for the
                    // diagnostic query.
                    DbUtils.close(stmt);
                    stmt = con.prepareStatement(newSqlStatement, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
                    stmt.setLong(1, getSession().getCurrentBusinessUnit().getID());
                    // setObject passes the note number condition value with its own Java type.
                    stmt.setObject(2, sc.getValue(saveIndexCdnNumber));
                    rs = stmt.executeQuery();
                    if (rs.next())
                    {
                        // Column 1 is the id, so condition values start at column 2 and advance
                        // once per non-noteNumber condition, matching the select list built above.
                        int posToTakeObject = 2;
                        for (int i = 0; i<noOfCond; i++)
                        {
                            if (i!=saveIndexCdnNumber)
                            {
                                // Origin check: relational operator 1 reports a mismatch when the
                                // values differ, operator 2 when they are equal. Example: wanted
                                // 2, stored 2, operator 2 adds the origin message.
                                if (sc.getField(i).equals("origin"))
                                {
                                    // the origin is numeric
                                    int wanted_origin = (Integer) sc.getValue(i);
                                    long real_origin = rs.getInt(posToTakeObject);
                                    // the origin must match:
                                    if (wanted_origin!=real_origin && sc.getRelOperator(i)==1 ||
                                        wanted_origin==real_origin && sc.getRelOperator(i)==2)
                                        errorMsg += "\n -  "+getResourceBundle().getString("msgCDNOrigin");
                                }
                                else
                                // now check the closing date and delivery date
                                if (sc.getField(i).equals("closingDate"))
                                {
                                    // Closing and delivery dates are compared through
                                    // realValueMatchWantedValue with the condition's operator; a
                                    // failed comparison adds the matching localised message.
                                    java.sql.Date wantedDate = (java.sql.Date) sc.getValue(i);
                                    java.sql.Date realDate = rs.getDate(posToTakeObject);
                                    // the date must match the condition:
                                    if (!(realValueMatchWantedValue(sc.getRelOperator(i), wantedDate, realDate)))
                                        errorMsg += "\n -  "+getResourceBundle().getString("msgCDNClosingDate");
                                }
                                else
                                if (sc.getField(i).equals("deliveryDate"))
                                {
                                    java.sql.Date wantedDate = (java.sql.Date) sc.getValue(i);
                                    java.sql.Date realDate = rs.getDate(posToTakeObject);
                                    // the date must match the condition:
                                    if (!(realValueMatchWantedValue(sc.getRelOperator(i), wantedDate, realDate)))
                                        errorMsg += "\n -  "+getResourceBundle().getString("msgCDNDeliveryDate");
                                }
                                // Advanced for every non-noteNumber condition, including fields
                                // that are not checked, so the following columns stay aligned.
                                posToTakeObject++;
                            }
                        }
                    }
                    else
                        // delivery note number doesn't exists; no result
                        errorMsg = "\n - "+getResourceBundle().getString("msgCDNnotxists");
                    
                    // Thrown in both cases, with the mismatch list, the not-exists message, or an
                    // empty text when every compared criterion matched; the generic catch below
                    // passes it to the server handler, after which null is returned if handling
                    // returns.
                    throw new WarningException(errorMsg,"");
                }
                
        }
        catch (ProcessCancelledException pce)
        {}
        catch (Exception e)
        {
            ExceptionHandlerServer.handle(e);
            return null;
        }

        finally
        {
            // Closing errors are handled separately so they cannot replace the outcome of the try
            // block.
            try
            {
                DbUtils.close(rs, stmt);
            }
            catch(Exception e)
            {
                ExceptionHandlerServer.handle(e);
            }
        }
        // Reached on success and after a cancelled process, which is caught and ignored; then
        // whatever was collected is returned.
        return al;
    }
	
	/**
	 * @param batchID
	 * @return The number of ClientDeliveryNotes in the referenced batch
	 * @throws ServerArchipelException
	 */
	public int getNumberOfClientDelNotesInBatch(long batchID, int cdnOrigin) throws ServerArchipelException
    {
        // Counts the notes of a batch, optionally for one origin; COUNT yields a row, so -1 comes
        // back only after a failure.
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        
        try
        {
        	String sqlStatement = " SELECT COUNT(CDN.CLIENTDELIVERYNOTE_ID) \n" +
						" FROM CLIENTDELIVERYNOTE CDN \n" +
						" WHERE CDN.BATCH_ID = ? ";
        	
        	// -1 means all origins
        	if (cdnOrigin != -1)
    				sqlStatement += " AND CDN.ORIGIN = ? ";
    			
            stmt = con.prepareStatement(sqlStatement);
            
            int idx = 1;
            stmt.setLong(idx++, batchID);
            if (cdnOrigin != -1)
            	stmt.setInt(idx++, cdnOrigin);
            
            rs = stmt.executeQuery();
            if (!rs.next())
                return -1;

            
            return rs.getInt(1);
            
        }
        catch(Exception e)
        {
            ExceptionHandlerServer.handle(e);    
        }
        finally
        {
            DbUtils.close(rs,stmt);
        }
        return -1;
    }
	
	/**
	 * Convenience overload that also considers closed notes.
	 */
	public long getClientDelNoteIDInBatch(long clientID, long batchID, int origin) throws ServerArchipelException
	{
		return getClientDelNoteIDInBatch(clientID, batchID, origin, false);
	}
	
    /**
     * Returns the id of one note of the client in the batch, optionally for one origin and only
     * open notes, or -1 when none is found or after a failure.
     */
    public long getClientDelNoteIDInBatch(long clientID, long batchID, int origin, boolean onlyOpenCDNs) throws ServerArchipelException
    {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        // With EMPTYBOXALLOWED false only main notes, without ADDITIONALTONOTE_ID, qualify; with
        // true additional notes qualify too and the highest box number comes first.
        boolean emptyBoxAllowed = systemSettingsAndModulesMgr.getBooleanSettingValue("EMPTYBOXALLOWED");        
        
        try
        {
            String sqlStatement = " select CDN.CLIENTDELIVERYNOTE_ID "+  
                    		"\t\tfrom CLIENTDELIVERYNOTE CDN"+
                            "   where CDN.CLIENT_LINK_ID = ? "+
                    		" \t and CDN.BATCH_ID = ? " + (!emptyBoxAllowed?
                    		"    and CDN.ADDITIONALTONOTE_ID is null ":"");
                                
            // -1 means all origins
            if (origin != -1)
            	sqlStatement = sqlStatement.concat(" and CDN.ORIGIN = ? ");

            // Placeholder 3 exists only with an origin filter; the open-notes and ordering
            // fragments add no placeholder, so the fixed indexes stay valid.
            if (onlyOpenCDNs)
            	sqlStatement = sqlStatement.concat(" and CDN.CLOSINGDATE is null ");
            
            // Without this ordering the database decides which matching note comes first.
            if (emptyBoxAllowed)
            	sqlStatement = sqlStatement.concat(" order by CDN.BOXNUMBER desc");
            
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, clientID);
            stmt.setLong(2, batchID);
            if (origin != -1)
            	stmt.setInt(3, origin);
            
            rs = stmt.executeQuery();
            if (!rs.next())
                return -1;

            
            return rs.getLong(1);
            
        }
        catch(Exception e)
        {
            ExceptionHandlerServer.handle(e);    
        }
        finally
        {
            DbUtils.close(rs,stmt);
        }
        return -1;
    }

  /**
   * Finds the open note in the batch that has a line on which the unique residential item was
   * scanned out, or -1.
   */
  public long getClientDelNoteIDInBatchFromOutscan(long batchID, long uriID) throws ServerArchipelException
  {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    try
    {
      // Joined through the scan's outscan line id to the note line and its note; only notes
      // without a closing date qualify.
      String sqlStatement = " select cdn.clientdeliverynote_id " +
        " from clientdeliverynote cdn, clientdeliverynoteline cdnl, clientdelnotelinescan cds " +
        " where cdn.clientdeliverynote_id = cdnl.clientdeliverinote_id " +
        " and cdnl.clientdeliverynoteline_id = cds.outscanclientdelnoteline_id " +
        " and cdn.batch_id = ? " +
        " and cds.uniqueresidentialitem_link_id = ? " +
        " and cdn.closingdate is null ";
      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, batchID);
      stmt.setLong(2, uriID);
      rs = stmt.executeQuery();
      if (rs.next()) return rs.getLong(1);
    }
    catch (Exception e)
    {
      ExceptionHandlerServer.handle(e);
    }
    finally
    {
      DbUtils.close(rs, stmt);
    }
    return -1;
  }

  //###################################################################################
  /**
   * Returns the first delivery note for the given batch_id with given customer, if any
   * customer is given. If a department is given as well, only notes of clients in that
   * department are considered. Returns -1 if no note is found.
   *
   * @param customerID
   * @param batchID
   * @param departmentID
   * @return long
   * @throws ServerArchipelException
   */
  public long getAnyClientDelNoteIDInBatch(long customerID, long batchID, long departmentID) throws ServerArchipelException
  {
    // The first row the database returns is used; no ordering is requested.
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    try
    {
      String sqlStatement = " select CDN.CLIENTDELIVERYNOTE_ID from CLIENTDELIVERYNOTE CDN " +
        "  where CDN.Batch_Id = ? ";

      if (customerID > 0) sqlStatement += " and CDN.Customer_Link_Id = ? ";

      // The department filter needs a customer as well: with customerID 0 the department is
      // ignored. A client counts when its resident room or its private-person distribution point
      // belongs to the department.
      if (customerID > 0 && departmentID > 0) sqlStatement += " and CDN.client_link_id in\r\n" +
        "       (select cr.client_id\r\n" +
        "          from clientresident cr, departmentroom de\r\n" +
        "         where cr.departmentroom_id = de.departmentroom_id\r\n" +
        "           and de.department_id = ?\r\n" +
        "        union\r\n" +
        "        select cp.client_id\r\n" +
        "          from clientprivateperson cp, distributionpoint dp\r\n" +
        "         where cp.distributionpoint_id = dp.distributionpoint_id\r\n" +
        "           and dp.department_id = ?) ";

      stmt = con.prepareStatement(sqlStatement);
      int idx = 1;
      stmt.setLong(idx++, batchID);
      if (customerID > 0) stmt.setLong(idx++, customerID);
      // The department id fills both halves of the union.
      if (customerID > 0 && departmentID > 0)
      {
        stmt.setLong(idx++, departmentID);
        stmt.setLong(idx++, departmentID);
      }
      rs = stmt.executeQuery();
      if (rs.next()) return rs.getLong(1);
    }
    catch (Exception e)
    {
      ExceptionHandlerServer.handle(e);
    }
    finally
    {
      DbUtils.close(rs, stmt);
    }
    return -1;
  }


  //########################################################################

  /**
   * Returns a clientdeliverynote_id that can be used for given client_link_id
   * in the bulk master batch.
   *
   * @param clientID
   * @param masterBatchID
   * @return long
   * @throws ServerArchipelException
   */
  public long getClientDelNoteIDInBulkBatch(long clientID, long masterBatchID) throws ServerArchipelException
  {
    // Searches all batches whose bulk master batch is masterBatchID for a main note of the client
    // and returns the first id found, or -1.
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    try
    {
      String sqlStatement = "select CDN.CLIENTDELIVERYNOTE_ID from CLIENTDELIVERYNOTE CDN, BATCH B where CDN.Client_Link_Id = ? and CDN.Batch_Id = B.BATCH_ID and B.Bulkmasterbatch_Id = ? and" +
        "       CDN.AdditionalToNote_ID is null";
      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, clientID);
      stmt.setLong(2, masterBatchID);
      rs = stmt.executeQuery();
      if (rs.next()) return rs.getLong(1);
    }
    catch (Exception e)
    {
      ExceptionHandlerServer.handle(e);
    }
    finally
    {
      DbUtils.close(rs, stmt);
    }
    return -1;
  }

  /**
   * Before storing, checks that the note's box number is set up on the current paternoster
   * workstation.
   */
  @Override
  protected void actionsBeforeStorePO(ClientDeliveryNote obj) throws ServerArchipelException
  {
    ClientDeliveryNote clientdeliverynote = obj;
    try
    {
      if (paterNosterCheckOk(clientdeliverynote))
      {
        HashMap wbpHm = new HashMap();
        try
        {
          // A failure to read the box positions is only logged, leaving the map empty so that the
          // check below does not reject the box.
          wbpHm = pdWorkstation.getWorkstationBoxPosition(getSession().getWorkstation().getID(), clientdeliverynote.getBoxNumber());
        } catch (Exception e)
        {
          ExceptionHandler.handleWithLogOnly(e, "");
        }

        // Rejects the box only when the workstation has box positions and none is keyed by this
        // box number; an empty or null map accepts any box.
        if ((wbpHm != null) && !wbpHm.isEmpty() && !wbpHm.containsKey(clientdeliverynote.getBoxNumber()))
        {
          String errM = "Box number " + clientdeliverynote.getBoxNumber() + " not set up for this workstation.";
          throw new ServerArchipelException(errM);
        }
      }
    } catch (Exception ex)
    {
      // The rejection thrown above is caught here as well and passed to the server handler.
      ExceptionHandlerServer.handle(ex);
    }
  }

  /**
   * Before inserting, assigns a note number when none is set, checks the box against the
   * paternoster workstation, and refuses insertion into a closed batch.
   */
  @Override
  protected void actionsBeforeCreatePO(ClientDeliveryNote obj) throws ServerArchipelException
  {
    ClientDeliveryNote cdn = obj;
    try
    {
      // A note number of 0 means not yet assigned; a preset number is kept, and then the box check
      // is skipped too.
      if (cdn.getNoteNumber() == 0)
      {
        String buCode = "";
        if (cdn.getProcessBU() != null)
        {
          // A processing unit without a code is looked up through pdBusinessUnit, because the
          // sequence name is built from the code.
          if (ABSStringUtils.isEmpty(cdn.getProcessBU().getCode()))
          {
            buCode = pdBusinessUnit.getBusinessUnitCodeAndDesc(cdn.getProcessBU().getID()).getCode();
          } else
          {
            buCode = cdn.getProcessBU().getCode();
          }
        } else
        {
          // Without a processing unit the session's current business unit decides the numbering
          // sequence.
          buCode = getSession().getCurrentBusinessUnit().getCode();
        }
        // Same sequence naming as getNoteNumber, e.g. unit code AB draws from
        // SEQ_CLIENTDELNOTE_AB.
        long noteNumber = getSequenceNextVal("SEQ_CLIENTDELNOTE_" + buCode);
        cdn.setNoteNumber(noteNumber);

        if (paterNosterCheckOk(cdn))
        {
          HashMap wbpHm = new HashMap();
          try
          {
            wbpHm = pdWorkstation.getWorkstationBoxPosition(getSession().getWorkstation().getID(), cdn.getBoxNumber());
          } catch (Exception e)
          {
            ExceptionHandler.handleWithLogOnly(e, "");
          }

          if ((wbpHm != null) && !wbpHm.isEmpty() && !wbpHm.containsKey(cdn.getBoxNumber()))
          {
            String errM = "Box number " + cdn.getBoxNumber() + " not set up for this workstation.";
            throw new ServerArchipelException(errM);
          }
        }
      }

      // Notes with origin 8 are exempt from the closed-batch check; any other note with a batch is
      // refused when pdBatch reports the batch closed.
      if (cdn.getBatch() != null && cdn.getOrigin() != 8)
        if (pdBatch.isBatchClosed(cdn.getBatch().getID()))
          throw new ServerArchipelException("Cannot insert client delivery note nr = " + cdn.getNoteNumber() + " in an already closed batch with id = " + cdn.getBatch().getID() + " ! (ABS-39118)");
    } catch (Exception ex)
    {
      ExceptionHandlerServer.handle(ex);
    }
  }


  //================================ E N D  S T O R E  ========================

  /**
   * Returns all Client Delivery Notes in the given batch. If a not -1 customer is passed
   * the CDNs are limited to this one customer. A -1 customer value with a not -1 route will
   * return all CDNs from customers in this route. If routeID is -1 all cdns will be returned.
   * If presortNumber is greater than 0, only CDNs with this presort number are returned.
   * The CDNs of each customer are sorted by the sort order in the customer's residential
   * settings: 0 = ClientDeliveryNote number, 1 = Client Number, 2 = Searchname,
   * 3 = Department number, room number, 4 = department number, sequence number of the
   * departmentroom, room number and finally client delivery note number.
   * Returns null if no customers were found.
   *
   * @param batchID
   * @param customerID
   * @param routeID
   * @param presortNumber
   * @param sortOrderArgument
   * @return ArrayList
   * @throws ServerArchipelException
   */
  public ArrayList getCollectionForSort(long batchID, long customerID, long routeID, int presortNumber, int sortOrderArgument) throws ServerArchipelException
  {
    // Two phases: collect the customers, either the given one or every customer with notes in the
    // batch, optionally on one route, ordered by route number, route stop and customer number;
    // then query each customer's notes in that customer's sort order and append them. The result
    // keeps customer order first and sort order within each customer.
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    ArrayList al = new ArrayList();
    try
    {
      String sqlStatement = "";

      //Create an arraylist with all customers that should be returned from the query.
      ArrayList customers = new ArrayList();
      if (customerID > 0)
      {
        customers.add(customerID);
      } else
      {
        // Route stops and routes are outer joined, so customers without a route stop still appear;
        // the customer number breaks ties.
        sqlStatement = "select b.routenumber, c.routestop_id, a.customer_link_id " +
          "from clientdeliverynote a left outer join (routestop c left outer join route b on c.route_id = b.route_id)" +
          "on a.route_id = c.route_id and a.customer_link_id = c.customer_id ,customer d where a.batch_id = ? and a.customer_link_id = d.customer_id " + (routeID > 0 ? "and a.route_id = ? " : "") +
          "order by b.routenumber, c.routestop_id, d.customernumber";
        stmt = con.prepareStatement(sqlStatement);
        int i = 1;
        stmt.setLong(i++, batchID);
        if (routeID > 0) stmt.setLong(i++, routeID);
        rs = stmt.executeQuery();
        while (rs.next())
        {
          long id = rs.getLong(3);
          // Customer ids repeat once per note; contains keeps only the first occurrence and
          // therefore the first position.
          if (!customers.contains(id)) customers.add(id);
        }
        rs.close();
        stmt.close();
      }

      //return null if no customers were found.
      if (customers.isEmpty())
      {
        return null;
      }


      //Fetch all CDN's for each of the cutomers.
      for (Iterator it = customers.iterator(); it.hasNext(); )
      {
        customerID = (Long) it.next();
        // Sort order code read from the customer's residential settings row.
        int sortOrder = (int) HelperService.getIDByCode("CUSTOMERRESIDENTIALSETTINGS", "CUSTOMER_ID", "SORTORDER", Long.valueOf(customerID));
        // With a presort number, a note counts when its own positive presort number matches, or
        // when it has none and its client's presort number matches.
        sqlStatement = "select a.clientdeliverynote_id, a.client_link_id, a.sequencenumber " +
          "from clientdeliverynote a, client b " +
          "left outer join (clientresident c " +
          "left outer join      (departmentroom d " +
          "     left outer join department dt on " +
          "       d.department_id = dt.department_id) " +
          "  on c.departmentroom_id = d.departmentroom_id) on b.client_id = c.client_id " +
          "where a.batch_id = ? and a.customer_link_id = ? " + (routeID > 0 ? "and a.route_id = ? " : "") +
          "and a.client_link_id = b.client_id " + (presortNumber > 0 ? "and ? = case when nvl(a.presortnumber, 0) > 0 then a.presortnumber   " +
          "       else b.presortnumber end " : "");

        String orderBy = "";
        // Codes 0 to 4 select the orderings described in the javadoc.
        switch (sortOrder)
        {
          case 0:
            orderBy = "a.clientdeliverynotenumber";
            break;
          case 1:
            orderBy = "b.clientnumber";
            break;
          case 2:
            orderBy = "b.searchname";
            break;
          case 3:
            orderBy = "dt.departmentnumber, d.roomnumber, a.clientdeliverynotenumber";
            break;
          case 4:
            orderBy = "dt.departmentnumber, d.sequencenumber, d.roomnumber, a.clientdeliverynotenumber";
            break;
        }

        sqlStatement += " order by " + orderBy;
        stmt = con.prepareStatement(sqlStatement);
        int i = 1;
        stmt.setLong(i++, batchID);
        stmt.setLong(i++, customerID);
        if (routeID > 0) stmt.setLong(i++, routeID);
        // Placeholder order: batch, customer, then route and presort only when they were appended.
        if (presortNumber > 0) stmt.setInt(i++, presortNumber);
        rs = stmt.executeQuery();
        while (rs.next())
        {
          ClientDeliveryNote cdn = new ClientDeliveryNote(rs.getLong(1));
          cdn.setClient(new Client(rs.getLong(2)));
          cdn.setSequenceNumber(rs.getInt(3));
          al.add(cdn);
        }
        rs.close();
        stmt.close();
      }
    }
    catch (SQLException e)
    {
      // Only SQLException is caught; the notes collected so far are returned.
      ExceptionHandlerServer.handle(e);
    }
    finally
    {
      DbUtils.close(rs, stmt);
    }
    return al;
  }



  //######################################################################################

  /**
   * Returns the highest SqeuenceNumber of all client delivery notes for the given batchID.
   *
   * @param batchID
   * @return int
   * @throws ServerArchipelException
   */
  public int getHighestSequenceNumberInBatch(long batchID) throws ServerArchipelException
  {
    // Highest sequence number in the batch; getInt returns 0 for the NULL maximum of an empty
    // batch, so a caller adding 1 starts at 1.
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    try
    {
      String sqlStatement = "select max(sequencenumber) from clientdeliverynote where batch_id = ?";
      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, batchID);
      rs = stmt.executeQuery();
      if (rs.next()) return rs.getInt(1);
    }
    catch (Exception e)
    {
      ExceptionHandlerServer.handle(e);
    }
    finally
    {
      DbUtils.close(rs, stmt);
    }
    return 0;
  }


  public int getHighestBoxNumberInBatch(long batchID, int presortnr) throws ServerArchipelException
  {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    try
    {
      String sqlStatement = "select max(boxnumber) from clientdeliverynote where batch_id = ?";
      // With a positive presort number the maximum is taken over notes of that presort number,
      // using the note's own positive presort number or else its client's.
      if (presortnr > 0)
        sqlStatement = "select max(a.boxnumber) from clientdeliverynote a, client b where a.client_link_id = b.client_id and a.batch_id = ? and ? = case when nvl(a.presortnumber, 0) > 0 then a.presortnumber   " +
          "       else b.presortnumber end ";
      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, batchID);
      // The presort number is the second placeholder only in the presort variant.
      if (presortnr > 0) stmt.setInt(2, presortnr);
      rs = stmt.executeQuery();
      if (rs.next()) return rs.getInt(1);
    }
    catch (Exception e)
    {
      ExceptionHandlerServer.handle(e);
    }
    finally
    {
      DbUtils.close(rs, stmt);
    }
    return 0;
  }

  //#################################################################################################

  /**
   * Returns the number of label(s) for the {@link ClientDeliveryNote} with the given id.
   *
   * @return long representing the number of label(s), which were/will be printed.
   */
  public long getNumberOfLabels(long clientDeliveryNoteID) throws ServerArchipelException
  {
    // Number of print queue residential items recorded for the note; 0 when there are none or
    // after a failure.
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    long result = 0;
    try
    {
      String sqlStatement = "select count(*) from printqueueresidentialitem pq" +
        "  where pq.clientdeliverynote_id = ? ";

      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, clientDeliveryNoteID);
      rs = stmt.executeQuery();
      if (rs.next())
      {
        result = rs.getLong(1);
      }
    }
    catch (Exception e)
    {
      ExceptionHandlerServer.handle(e);
    }
    finally
    {
      DbUtils.close(rs, stmt);
    }

    return result;
  }

  /**
   * Returns true if given {@link obvatia.bl.pwb.ClientDeliveryNote} is present in any invoice
   *
   * @param clientDeliveryNoteId The id of the {@link obvatia.bl.pwb.ClientDeliveryNote} to verify
   * @return true if a line of the note is linked to an invoice line
   * @throws obvatia.exceptions.ServerArchipelException
   */
  public boolean isNoteInvoiced(long clientDeliveryNoteId) throws ServerArchipelException
  {
    // A note counts as invoiced when any of its lines has an invoice line; the note's own invoice
    // line column is not checked here.
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    boolean isInvoiced = false;
    try
    {
      String sqlStatement =
        "SELECT MAX(cdl.invoiceline_id) \n" +
          "FROM clientdeliverynoteline cdl \n" +
          "WHERE cdl.clientdeliverinote_id = ? \n" +
          "      AND cdl.invoiceline_id IS NOT NULL ";

      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, clientDeliveryNoteId);
      rs = stmt.executeQuery();
      long invoiceLineId = -1L;
      if (rs.next())
      {
        invoiceLineId = rs.getLong(1);
        // MAX over no rows is NULL; getLong would give 0, and the explicit -1 makes the result
        // false either way.
        if (rs.wasNull())
          invoiceLineId = -1L;
      }
      isInvoiced = invoiceLineId > 0;
    }
    catch (Exception e)
    {
      ExceptionHandlerServer.handle(e);
    }
    finally
    {
      DbUtils.close(rs, stmt);
    }
    return isInvoiced;
  }

  /**
   * Returns true if given {@link obvatia.bl.pwb.ClientDeliveryNote} is corrected by another note already
   *
   * @param correctedNoteId  The id of the {@link obvatia.bl.pwb.ClientDeliveryNote} to verify
   * @param correctionNoteId The id of the {@link obvatia.bl.pwb.ClientDeliveryNote} correcting the original note
   * @return true if a note other than the correction note already corrects the original note
   * @throws obvatia.exceptions.ServerArchipelException
   */
  public boolean isNoteAlreadyCorrected(long correctedNoteId, long correctionNoteId) throws ServerArchipelException
  {
    // True when a note other than correctionNoteId already names correctedNoteId as the note it
    // corrects.
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    boolean isAlreadyCorrectedByAnotherNote = false;
    try
    {
      String sqlStatement =
        "SELECT MAX(cdn.clientdeliverynote_id) \n" +
          "FROM clientdeliverynote cdn \n" +
          "WHERE cdn.clientdeliverynote_id <> ? \n" +
          "      AND cdn.correctionclientdelnote_id = ? ";
      stmt = con.prepareStatement(sqlStatement);
      int idx = 1;
      // The first placeholder excludes the correcting note itself, the second is the corrected
      // note.
      stmt.setLong(idx++, correctionNoteId);
      stmt.setLong(idx++, correctedNoteId);
      rs = stmt.executeQuery();
      long anotherCorrectionNoteId = -1L;
      if (rs.next())
      {
        anotherCorrectionNoteId = rs.getLong(1);
        if (rs.wasNull())
          anotherCorrectionNoteId = -1L;
      }
      isAlreadyCorrectedByAnotherNote = anotherCorrectionNoteId > 0;
    }
    catch (Exception e)
    {
      ExceptionHandlerServer.handle(e);
    }
    finally
    {
      DbUtils.close(rs, stmt);
    }
    return isAlreadyCorrectedByAnotherNote;
  }

  /**
   * Returns all {@link obvatia.bl.pwb.ClientDeliveryNote}s that are part of the passed in batch.
   * The returned ArrayList holds the ClientDeliveryNotes in the correct order for usage in the Paternoster software.
   *
   * @param batchID
   * @return An arraylist containing a client delivery notes in correct paternoster order.
   * @throws obvatia.exceptions.ServerArchipelException
   */
  public ArrayList<ClientDeliveryNote> getClientDelNotesInBatchForPaterNoster(long batchID) throws ServerArchipelException
  {
    // Notes of the batch with id and box number only, sorted by box number ascending.
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    ArrayList<ClientDeliveryNote> al = new ArrayList<ClientDeliveryNote>();
    try
    {

      String sqlStatement =
        "SELECT a.clientdeliverynote_id, a.boxnumber \n" +
          "FROM clientdeliverynote a \n" +
          "WHERE a.batch_id = ? \n" +
          "ORDER BY a.boxnumber ASC \n" +
          "";

      stmt = con.prepareStatement(sqlStatement);
      int idx = 1;
      stmt.setLong(idx++, batchID);
      ClientDeliveryNote cdn = null;
      rs = stmt.executeQuery();
      while (rs.next())
      {
        idx = 1;
        cdn = new ClientDeliveryNote(rs.getLong(idx++));
        cdn.setBoxNumber(rs.getInt(idx++));
        al.add(cdn);
      }

    }
    catch (Exception e)
    {
      ExceptionHandlerServer.handle(e);
    }
    finally
    {
      DbUtils.close(rs, stmt);
    }
    return al;
  }   


	/**
	 * Loads the client delivery notes of a batch, with their lines, for printing.
	 * 
	 * @param batchID
	 * @param printClientDeliveryNoteFilter -1 for no filter, otherwise the customer's print client delivery note setting
	 * @param presortNumber only used when greater than 0
	 * @param clientDelNotes optional list of note ids to restrict to
	 * @param bInscan orders by box number when true, by sequence number otherwise
	 * @return
	 * @throws ServerArchipelException
	 */
	public List<ClientDeliveryNote> getClientDelNotesInBatchForPrint(long batchID, int printClientDeliveryNoteFilter, int presortNumber, ArrayList clientDelNotes, boolean bInscan) throws ServerArchipelException
	{
		// Reads one row per note line and folds the rows into notes with their lines; the set
		// keeps the notes in first-seen order, which follows the ORDER BY.
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
	    LinkedHashSet<ClientDeliveryNote> al = new LinkedHashSet<ClientDeliveryNote>();
	  
		try
		{
			// Inner joins: only notes whose customer has residential settings, and only lines that
			// have a finishing method, are returned.
			String sqlStatement = " select a.clientdeliverynote_id, a.customer_link_id, c.printstickeratpackingstation, b.clientdeliverynoteline_id, b.finishingmethod_id, f.printstickeratoutscan,b.qtyscannedout, b.qtycountedout, a.boxnumber from clientdeliverynote a, clientdeliverynoteline b, customerresidentialsettings c, finishingmethod f where a.batch_id = ? and a.clientdeliverynote_id = b.clientdeliverinote_id and a.customer_link_id = c.customer_id and b.finishingmethod_id = f.finishingmethod_id "+(presortNumber > 0 ? "and a.presortnumber = ? ":"");
			
			// Filter by the customer's print client delivery note setting.
			if(printClientDeliveryNoteFilter != -1)
			{
				// Only 1 and 2 add a filter; any other value leaves the query unfiltered, just
				// like -1.
				if(printClientDeliveryNoteFilter == 1)
				{
					sqlStatement += " and c.printclientdeliverynote = 1 ";
				}
				else if(printClientDeliveryNoteFilter == 2)
				{
					sqlStatement += " and c.printclientdeliverynote = 2 ";
				}
			}
			
			// One placeholder per note id, bound after batch and presort.
			if(clientDelNotes != null && !clientDelNotes.isEmpty())
			{
				sqlStatement +=" and a.clientdeliverynote_id in "+ addMarksInSQLStatement(clientDelNotes.size());
			}
			// Box order for inscan, sequence order otherwise; first-seen order in the set keeps
			// that ordering.
			if (bInscan )
				sqlStatement +=" order by a.boxnumber";
			else
				sqlStatement +=" order by a.SEQUENCENUMBER";	
			
			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			stmt.setLong(idx++, batchID);
			if(presortNumber > 0)
				stmt.setInt(idx++, presortNumber);			
			
			if(clientDelNotes != null && !clientDelNotes.isEmpty())				
			     for(Object noteID : clientDelNotes)
			     {	     
			     stmt.setLong(idx++,(Long)noteID);			 
			     }
				
			rs = stmt.executeQuery();
			ClientDeliveryNote cdn = null;
			boolean existsCDN = false;
			long id = 0;
			while (rs.next())
			{
				// One row per line: reuse the note already read for this id.
				id = rs.getLong(1);
				// A linear search finds the note already built for this id, so each note is
				// created once however many line rows it has.
				existsCDN = false;
				for(ClientDeliveryNote cldeln : al)
				{
					if(cldeln.getID() == id)
					{
						existsCDN = true;
						cdn = cldeln;
						break;
					}
				}
				
				if(!existsCDN)
				{
					cdn = new ClientDeliveryNote(id);
				}
				// Adding a note that is already present leaves the set unchanged, because a set
				// holds an object once.
				al.add(cdn);
				// Customer and settings are rebuilt on each row of the note from the same row
				// values.
				cdn.setCustomer(new Customer(rs.getLong(2)));
				cdn.getCustomer().setCustomerResidentialSettings(new CustomerResidentialSettings(rs.getLong(2)));
				cdn.getCustomer().getCustomerResidentialSettings().setPrintStickerAtPackingStation("Y".equals(rs.getString(3)));
				cdn.setBoxNumber(rs.getInt(9));
				
				// Each row adds one line with its finishing method, outscan sticker flag and out
				// quantities.
				ClientDeliveryNoteLine cdnl = new ClientDeliveryNoteLine(rs.getLong(4));
				cdnl.setFinishingMethod(new FinishingMethod(rs.getLong(5)));
				cdnl.getFinishingMethod().setPrintStickerAtOutscan("Y".equals(rs.getString(6)));
				cdnl.setQtyScannedOut(rs.getInt(7));
				cdnl.setQtyCountedOut(rs.getInt(8));
				cdn.addClientDeliveryNoteLine(cdnl);
			}
		}
		catch(Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		
		// Copied into a list in set order; after a failure the notes built so far are returned.
		List<ClientDeliveryNote> list = new ArrayList<ClientDeliveryNote>();
		for (ClientDeliveryNote cdn : al) {
			list.add(cdn);
		}
		
		return list;
	}

	/**
	 * get client deliveries not yet invoiced
	 * 
	 * @param businessUnitID
	 * @param customerID
	 * @param clientID
	 * @param startDate
	 * @param endDate
	 * @param invoiceWeigth
	 * @param tgForecastGen
	 * @return
	 * @throws ServerArchipelException
	 */
	public ArrayList getNotInvoicedClientDelNotes(long businessUnitID, long customerID, long clientID, Date startDate, Date endDate, int invoiceWeigth, boolean tgForecastGen) throws ServerArchipelException
	{
		// Keeps the defaults: no print queue label mode and selection on the delivery date.
		return getNotInvoicedClientDelNotes(businessUnitID, customerID, clientID, startDate, endDate, invoiceWeigth, tgForecastGen, false, 0);
	}
	/**
	 * get client deliveries not yet invoiced
	 * 
	 * @param businessUnitID
	 * @param customerID
	 * @param clientID
	 * @param startDate
	 * @param endDate
	 * @param invoiceWeigth
	 * @param tgForecastGen
	 * @param printQueResidentialLabel
	 * @param clientInvoicedBasedOn 1 to select on the batch date instead of the delivery date
	 * @return
	 * @throws ServerArchipelException
	 */
	public ArrayList getNotInvoicedClientDelNotes(long businessUnitID, long customerID, long clientID, Date startDate, Date endDate, int invoiceWeigth, boolean tgForecastGen, boolean printQueResidentialLabel, int clientInvoicedBasedOn) throws ServerArchipelException
	{
		// Collects closed notes of a customer in a date range that still need invoicing, in two
		// passes: weighed notes with a weighing category, then notes without one.
		// clientInvoicedBasedOn 1 selects and filters on the batch date instead of the delivery
		// date.
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList al = new ArrayList();
		try
		{
			try{
				// Columns 1 to 12 are always present; with clientInvoicedBasedOn 1 batch date,
				// year and week follow as 13 to 15.
				String sqlStatement = " select cdn.clientdeliverynote_id, cdn.client_link_id, cdn.weighingcategory_link_id, cdn.grossweight, cdn.tareweight, cdn.deliverydate, cdn.clientdeliverynotenumber, cic.clientinvoicecategory_id, cic.invoiceto, cic.invoicelabels, cdn.processbusinessunit_id, cdn.packingnote_id  "+(clientInvoicedBasedOn == 1 ? ", b.batchdate, b.year, b.week ":"")+"from clientdeliverynote cdn ";
				
				String value = (clientInvoicedBasedOn == 1 ?", batch b ":"");
				// Notes must be closed, have a status other than the bound value and a weighing
				// category; the date window runs from start to end, except that notes with the
				// bound origin pass the lower bound regardless of date. The invoice weight of the
				// client's invoice category must match unless printQueResidentialLabel is set, and
				// both flags drop the no-invoice-line condition.
				sqlStatement += ", clientbillinginfo cbi, clientinvoicecategory cic "+ value +"where "+(businessUnitID > 0 ? "(cdn.invoicebusinessunit_id = ? or nvl(cdn.invoicebusinessunit_id, 0) = 0) and ":"") + "cdn.customer_link_id = ? and " +(!tgForecastGen && !printQueResidentialLabel?"nvl(cdn.invoiceline_id, 0) = 0 and ":"") + "cdn.closingdate is not null and cdn.status <> ? and cdn.weighingcategory_link_id is not null and (cdn.origin = ? or "+(clientInvoicedBasedOn == 1 ?"b.batchdate >= ?) and ":"cdn.deliverydate >= ?) and ")+(clientInvoicedBasedOn == 1 ?"cdn.batch_id=b.batch_id and b.batchdate <= ?  ":"cdn.deliverydate <= ? ") + (printQueResidentialLabel?"":" and cic.invoiceweight = ? ")+ "and cdn.client_link_id = cbi.client_id and cbi.clientinvoicecategory_id = cic.clientinvoicecategory_id ";
				if (clientID != -1)
					sqlStatement += " and cdn.client_link_id = ? ";
				// For a single client the rows are ordered by a column position descending: 6, the
				// delivery date, or 12 in batch-date mode.
				if (clientID != -1)
					sqlStatement += (clientInvoicedBasedOn == 1 ? "order by 12 desc ":" order by 6 desc ");	
				// Row locks are taken unless both flags are set.
				if (!tgForecastGen || !printQueResidentialLabel)			
					sqlStatement += " for update of cdn.clientdeliverynote_id ";
				stmt = con.prepareStatement(sqlStatement);
				int index = 1;			
				
				if (businessUnitID > 0)
				   stmt.setLong(index++, businessUnitID);
				stmt.setLong(index++, customerID);
				// Bound values: excluded status 1, origin 8 exempt from the lower date bound, then
				// the date window.
				stmt.setInt(index++, 1);
				stmt.setInt(index++, 8);
				stmt.setDate(index++, startDate);
				stmt.setDate(index++, endDate);
				// The invoice weight placeholder exists only without printQueResidentialLabel, so
				// this bind must follow the same flag.
				if(!printQueResidentialLabel) {
					stmt.setInt(index++, invoiceWeigth);
					}		
				if (clientID != -1)
					stmt.setLong(index++, clientID);
				
				rs = stmt.executeQuery();
	
				ClientDeliveryNote cdn = null;
				while (rs.next())
				{
					cdn = new ClientDeliveryNote(rs.getLong(1));
					cdn.setClient(new Client(rs.getLong(2)));				
					// The weighing category is created first and discarded when the column was
					// NULL.
					cdn.setWeighingCategory(new WeighingCategory(rs.getLong(3)));
					if(rs.wasNull()) cdn.setWeighingCategory(null);
					cdn.setGrossWeight(rs.getDouble(4));
					cdn.setTareWeight(rs.getDouble(5));
					cdn.setDeliveryDate(rs.getDate(6));
					cdn.setNoteNumber(rs.getLong(7));
					
					// Billing info reuses the client id; its invoice category carries the
					// invoice-to and label settings.
					cdn.getClient().setBillingInfo(new ClientBillingInfo(rs.getLong(2)));
					cdn.getClient().getBillingInfo().setInvoiceCategory(new ClientInvoiceCategory(rs.getLong(8)));
					cdn.getClient().getBillingInfo().getInvoiceCategory().setInvoiceTo(rs.getInt(9));
					cdn.getClient().getBillingInfo().getInvoiceCategory().setInvoiceLabels(rs.getInt(10));
					cdn.setProcessBU(new BusinessUnit(rs.getLong(11)));
					// The packing note id is column 12; the optional batch columns follow it.
					int idx = 12;
					long id = rs.getLong(idx++);
					if(rs.wasNull()) {
						cdn.setPackingNote(null);						
					}else {
						cdn.setPackingNote(new PackingNote(id));
					}
					// The batch object carries only date, year and week, without an id.
					if(clientInvoicedBasedOn == 1) {
						Batch b = new Batch();
						cdn.setBatch(b);
						cdn.getBatch().setBatchDate(rs.getDate(idx++));
						cdn.getBatch().setYear(rs.getInt(idx++));
						cdn.getBatch().setWeek(rs.getInt(idx++));
					}else {
						idx++;
						idx++;
						idx++;
					}
					al.add(cdn);
				}
				
				// Closed before the variables are reused for the second query.
				rs.close();
				stmt.close();
				
				// Add not weighted customer delivery notes
				sqlStatement= " select cdn.clientdeliverynote_id, cdn.client_link_id, cdn.weighingcategory_link_id, cdn.grossweight, cdn.tareweight, cdn.deliverydate, cdn.clientdeliverynotenumber, cic.clientinvoicecategory_id, cic.invoiceto, cic.invoicelabels, cdn.processbusinessunit_id, cdn.packingnote_id "+(clientInvoicedBasedOn == 1 ? ", b.batchdate, b.year, b.week ":"");
				// Second pass for notes without weighing category and without invoicing unit; it
				// binds no unit or invoice weight and additionally requires the invoice category
				// to belong to the customer. Only tgForecastGen drops the no-invoice-line
				// condition here.
				sqlStatement += "from clientdeliverynote cdn, clientbillinginfo cbi, clientinvoicecategory cic "+(clientInvoicedBasedOn == 1 ?", batch b ":"")+"where nvl(cdn.invoicebusinessunit_id, 0) = 0 and cdn.customer_link_id = ? and "+(tgForecastGen?"":"nvl(cdn.invoiceline_id, 0) = 0 and ")+
				 "cdn.closingdate is not null and cdn.status <> ? and nvl(cdn.weighingcategory_link_id, 0) = 0 and (cdn.origin = ? or "+(clientInvoicedBasedOn == 1 ?"b.batchdate >= ?) and ":"cdn.deliverydate >= ?) and ")+(clientInvoicedBasedOn == 1 ? "cdn.batch_id=b.batch_id and b.batchdate <= ?  ":"cdn.deliverydate <= ? ") + 
				 "and cic.customer_id = cdn.customer_link_id and cdn.client_link_id = cbi.client_id and cbi.clientinvoicecategory_id = cic.clientinvoicecategory_id ";
				if (clientID != -1)
					sqlStatement += " and cdn.client_link_id = ? ";
				
				stmt = con.prepareStatement(sqlStatement);
				index = 1;
				// Same bind order as the first pass, without the unit and invoice weight.
				stmt.setLong(index++, customerID);
				stmt.setInt(index++, 1);
				stmt.setInt(index++, 8);
				stmt.setDate(index++, startDate);
				stmt.setDate(index++, endDate);				
				if (clientID != -1)
					stmt.setLong(index++, clientID);
					
				rs = stmt.executeQuery();
				while (rs.next()){
					cdn = new ClientDeliveryNote(rs.getLong(1));
					cdn.setClient(new Client(rs.getLong(2)));
					// The weighing category is null by selection.
					cdn.setWeighingCategory(null);
					
					cdn.setGrossWeight(rs.getDouble(4));
					cdn.setTareWeight(rs.getDouble(5));
					cdn.setDeliveryDate(rs.getDate(6));
					cdn.setNoteNumber(rs.getLong(7));
					
					cdn.getClient().setBillingInfo(new ClientBillingInfo(rs.getLong(2)));
					cdn.getClient().getBillingInfo().setInvoiceCategory(new ClientInvoiceCategory(rs.getLong(8)));
					cdn.getClient().getBillingInfo().getInvoiceCategory().setInvoiceTo(rs.getInt(9));
					cdn.getClient().getBillingInfo().getInvoiceCategory().setInvoiceLabels(rs.getInt(10));
					cdn.setProcessBU(new BusinessUnit(rs.getLong(11)));
					int idx = 12;
					long id = rs.getLong(idx++);
					if(rs.wasNull()) {
						cdn.setPackingNote(null);						
					}else {
						cdn.setPackingNote(new PackingNote(id));
					}
					if(clientInvoicedBasedOn == 1) {
						Batch b = new Batch();
						cdn.setBatch(b);
						cdn.getBatch().setBatchDate(rs.getDate(idx++));
						cdn.getBatch().setYear(rs.getInt(idx++));
						cdn.getBatch().setWeek(rs.getInt(idx++));
					}else {
						idx++;
						idx++;
						idx++;
					}					
					al.add(cdn);
				}
				// Weighed notes come first, then the ones without weighing category.
				return al;
			}
			catch (Exception e)
			{
				ExceptionHandlerServer.handle(e);
				return null;
			}
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
	}
	
	/**
	 * Stores the invoice line and weight price of the given notes and, with the resident delivery note module,
	 * links the packing note containers to the invoice header.
	 */
	public void setNotesToInvoiced(List cdns) throws ServerArchipelException
	{
		// Writes invoice line and weight price for each note that carries an invoice line object,
		// then, with RESIDENTDELNOTE, links the packing note containers of those notes to the
		// invoice header and updates the packing notes' invoice status. Notes without an invoice
		// line object are skipped.
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;

		// One timestamp for all note updates of this call.
		Timestamp timestamp = Timestamp.valueOf(LocalDateTime.now());
		ArrayList pnListToUpdate = new ArrayList();
		long invoiceHeaderID = -1;
		try
		{
			if(cdns == null || cdns.isEmpty())
			{
				return;
			}
			
			// One prepared statement is reused for every note with new bind values.
			String sqlStatement = "update clientdeliverynote set invoiceline_id = ?, weightprice = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where clientdeliverynote_id = ? ";
			stmt = con.prepareStatement(sqlStatement);
			ClientDeliveryNote cdn;

			boolean hasResidentDelNote = systemSettingsAndModulesMgr.hasModule(ABSModules.RESIDENTDELNOTE);
			
			for (Iterator it = cdns.iterator(); it.hasNext();)
			{
				cdn = (ClientDeliveryNote) it.next();
				if(cdn.getInvoiceLine() != null)
				{
					// An invoice line with id -1 writes NULL, removing the note's link to an
					// invoice line.
					if(cdn.getInvoiceLine().getID() == -1)
					{
						stmt.setNull(1, Types.NUMERIC); 
					}
					else
					{
						stmt.setLong(1, cdn.getInvoiceLine().getID());
					}
					
					stmt.setDouble(2, cdn.getWeightPrice());
					stmt.setLong(3, getSysUserID());
					stmt.setTimestamp(4, timestamp);
					stmt.setLong(5, cdn.getID());
					stmt.executeUpdate();
				
					// Packing notes are collected only for real invoice lines.
					if(hasResidentDelNote && cdn.getInvoiceLine().getID() != -1 && cdn.getPackingNote() != null)
					{
						// The header of the first collected note is used for all collected packing
						// notes.
						if(invoiceHeaderID == -1)
						invoiceHeaderID = cdn.getInvoiceLine().getInvoiceHeader().getID();
						pnListToUpdate.add(cdn.getPackingNote().getID());
					}
				}
			}
			
			// Runs only when at least one packing note was collected; the first statement is
			// closed before the variable is reused.
			if(invoiceHeaderID != -1)
			{
				stmt.close();
				// Only containers without an invoice header yet are updated; the packing note ids
				// fill the placeholders from index 4.
				String inClause = prepareConditionsForSqlInSplitted("PACKINGNOTE_ID", pnListToUpdate.size());
				sqlStatement = "UPDATE PACKINGNOTECONTAINER SET INVOICEHEADER_ID = ?," +
						 "SYSTEMUSER_ID = ?," +
						 "TIMESTAMP = ? WHERE INVOICEHEADER_ID IS NULL AND " + inClause;
				
				stmt = con.prepareStatement(sqlStatement);
				stmt.setLong(1, invoiceHeaderID);
				// The user id here comes from the session's system user profile, not from
				// getSysUserID as in the note updates.
				stmt.setLong(2, getSession().getSysUserProfile().getID());
				stmt.setTimestamp(3, Timestamp.valueOf(LocalDateTime.now()));
				int i = 4;
				for (Iterator itVar = pnListToUpdate.iterator(); itVar.hasNext();)
				{
					stmt.setLong(i++, (Long)itVar.next());
				}
				stmt.executeUpdate();
				// After the containers are linked, the packing notes' invoice status is updated
				// through pdPackingNote.
				pdPackingNote.updateInvoiceStatus(pnListToUpdate);
			}
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(stmt);
		}
	}


	/**
	 * Tells whether a client delivery note or one of its lines refers to the given invoice line.
	 * 
	 * @param invoiceLineID
	 * @return
	 * @throws ServerArchipelException
	 */
	public boolean existsDeliveryHistory(long invoiceLineID) throws ServerArchipelException
	{
		// True when the invoice line is referenced by a note or by a note line; false when it is
		// not or after a failure.
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try{
			try
			{
				// The second part uses a left join, but its WHERE on the line's invoice line makes
				// it behave like an inner join.
				String sqlStatement = "select 1\r\n" + 
										"  from CLIENTDELIVERYNOTE CDN\r\n" + 
										" where CDN.INVOICELINE_ID = ?\r\n" + 
										"union\r\n" + 
										"select 1\r\n" + 
										"  from CLIENTDELIVERYNOTE CDN\r\n" + 
										"  left outer join CLIENTDELIVERYNOTELINE CDNL\r\n" + 
										"    on CDN.CLIENTDELIVERYNOTE_ID = CDNL.CLIENTDELIVERINOTE_ID\r\n" + 
										" where CDNL.INVOICELINE_ID = ?";
				stmt = con.prepareStatement(sqlStatement);
				stmt.setLong(1,invoiceLineID);
				stmt.setLong(2,invoiceLineID);
				rs = stmt.executeQuery();
				if(rs.next())
				{
					return true;
				}
			}
			catch(Exception e)
			{
				ExceptionHandlerServer.handle(e);
			}
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return false;
	}

	/**
	 * Returns the unclosed client delivery notes of a customer in the date range, with their batch.
	 * 
	 * @param customerID
	 * @param startDate
	 * @param toDate
	 * @return
	 * @throws ServerArchipelException
	 */
	public ArrayList getNotesInfo(long customerID, Date startDate, Date toDate) throws ServerArchipelException
	{
		// Open notes of a customer delivered in the inclusive date range, each with a batch
		// holding number, unit code, year, week and day, ordered by batch number and batch id.
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try{
			try{
				// A NULL closing date becomes the fixed date through nvl and then equals it, which
				// selects the notes without a closing date.
				String sqlStatement = "select CDN.BATCH_ID, B.BATCHNUMBER, B.BUSINESSUNIT_ID, (SELECT " +
						" BU.CODE FROM BUSINESSUNIT BU WHERE BU.BUSINESSUNIT_ID = B.BUSINESSUNIT_ID)," +
						"  B.YEAR, B.WEEK, B.DAY_ID, CDN.CLIENTDELIVERYNOTE_ID, CDN.CLIENTDELIVERYNOTENUMBER," +
						" CDN.DELIVERYDATE, CDN.ORIGIN" +
						" from CLIENTDELIVERYNOTE CDN , BATCH B  " +
						" where CDN.customer_link_id = ?" +
						" and CDN.DELIVERYDATE >= ?" +
						" and CDN.DELIVERYDATE <= ?" +
						" and nvl(CDN.CLOSINGDATE, to_date('01/01/0001','dd/mm/yyyy')) = to_date('01/01/0001','dd/mm/yyyy') " +
						" AND B.BATCH_ID = CDN.BATCH_ID\n ORDER BY B.BATCHNUMBER, B.BATCH_ID";
				stmt = con.prepareStatement(sqlStatement);
				int index = 1;
				stmt.setLong(index++, customerID);
				stmt.setDate(index++, startDate);
				stmt.setDate(index++, toDate);
				
				ArrayList al = new ArrayList();
				rs = stmt.executeQuery();
				int idx = 1;
				while(rs.next()){
					idx = 1;
					Batch batch = new Batch(rs.getLong(idx++));
					batch.setBatchNumber(rs.getLong(idx++));
					BusinessUnit bu = new BusinessUnit(rs.getLong(idx++));
					bu.setCode(rs.getString(idx++));
					batch.setBusinessUnit(bu);
					batch.setYear(rs.getInt(idx++));
					batch.setWeek(rs.getInt(idx++));
					batch.setDay(new Day(rs.getLong(idx++)));

					ClientDeliveryNote cdn = new ClientDeliveryNote(rs.getLong(idx++));
					cdn.setNoteNumber(rs.getLong(idx++));
					cdn.setDeliveryDate(rs.getDate(idx++));
					cdn.setOrigin(rs.getInt(idx++));
					cdn.setBatch(batch);
					al.add(cdn);
				}
				return al;
			}
			catch (Exception e)
			{
				ExceptionHandlerServer.handle(e);
				return null;
			}
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		
	}

	/**
	 * Check if none of the delivery notes in batch has an invoiced line or special charge
	 * 
	 * @param long batchID: the batch ID
	 * @return true if delivery date can be modified (nothing is invoiced yet)
	 */
	public boolean getChangeDelDateInBatch(long batchID) throws ServerArchipelException {
		// True when no note in the batch has an invoiced line or invoiced special charge, so its
		// delivery date may still change; also false after a failure.
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement;

		try {
			// One row is enough: any returned note means something in the batch is already
			// invoiced.
			sqlStatement = ""
					+ " select CDN.CLIENTDELIVERYNOTE_ID "
					+ "from CLIENTDELIVERYNOTE CDN   "
					+ "where CDN.Batch_Id = ?   "
					+ "and (exists (select CDNSC.ClientDeliveriNote_Id "
					+ "from CLIENTDELIVERYNOTESPECCHARGE CDNSC "
					+ "where     \tCDNSC.ClientDeliveriNote_Id = CDN.ClientDeliveryNote_Id "
					+ "and CDNSC.InvoiceLine_Id is not null )  "
					+ "\t\t or exists (select CDNL.ClientDeliveriNote_Id "
					+ "from CLIENTDELIVERYNOTELINE CDNL "
					+ "where \t\t\t\tCDNL.ClientDeliveriNote_Id = CDN.ClientDeliveryNote_Id "
					+ "and CDNL.InvoiceLine_Id is not null ))";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, batchID);

			rs = stmt.executeQuery();

			if (rs.next()) {
				return false;
			} else {
				return true;
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return false;
	}

	/**
	 * Modify delivery date for each delivery note in a batch
	 * 
	 * @param long batchID: the batch ID
	 * @param Date newDate: delivery date
	 */
	public void updateDelDateInBatch(long batchID, Date newDate) throws ServerArchipelException {
		// Sets the delivery date of every note in the batch and, with RESIDENTDELNOTE, of every
		// packing note referenced by those notes.
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		String sqlStatement;

		try {
			sqlStatement = ""
					+ " update CLIENTDELIVERYNOTE "
					+ "    set DELIVERYDATE  = ?, "
					+ "        SYSTEMUSER_ID = ?, "
					+ "        TIMESTAMP     = ? "
					+ "  where BATCH_ID = ? ";

			stmt = con.prepareStatement(sqlStatement);

			stmt.setDate(1, newDate);
			stmt.setLong(2, getSysUserID());
			stmt.setTimestamp(3, Timestamp.valueOf(LocalDateTime.now()));
			stmt.setLong(4, batchID);

			stmt.executeUpdate();
			
			// A failure reading the module flag is handled and treated as no module, so the
			// packing notes are then left unchanged.
			boolean hasRESIDENTDELNOTE = false;
			try {
				hasRESIDENTDELNOTE = systemSettingsAndModulesMgr.hasModule(ABSModules.RESIDENTDELNOTE);
			} catch (Exception e) {
				ExceptionHandler.handle(e);
			}
			
			if(hasRESIDENTDELNOTE) {
				stmt.close();
				
				// Targets the packing notes referenced by notes of the batch, with the same date,
				// user and time.
				sqlStatement = ""
						+ " update PACKINGNOTE PN"
						+ "    set PN.DELIVERYDATE = ?,"
						+ "        PN.SYSTEMUSER_ID = ?,"
						+ "        PN.TIMESTAMP = ?"
						+ "  where PN.PACKINGNOTE_ID in " 
						+ "       (SELECT CDN.PACKINGNOTE_ID "
						+ "          FROM CLIENTDELIVERYNOTE CDN "
						+ "         WHERE CDN.BATCH_ID = ?) ";
				stmt = con.prepareStatement(sqlStatement);

				stmt.setDate(1, newDate);
				stmt.setLong(2, getSysUserID());
				stmt.setTimestamp(3, Timestamp.valueOf(LocalDateTime.now()));
				stmt.setLong(4, batchID);

				stmt.executeUpdate();
			}
			
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			try {
				DbUtils.close(stmt);
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}
		}
	}

	/**
	 * Earliest delivery date in the batch; MIN returns one row, so an empty batch gives null
	 * through getDate.
	 */
	public Date getMinDeliveryDateInBatch(long batchID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement;

		try {
			sqlStatement = ""
					+ " select min(DELIVERYDATE) "
					+ "from CLIENTDELIVERYNOTE   "
					+ "where Batch_Id = ? ";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, batchID);

			rs = stmt.executeQuery();

			if (!rs.next()) {
				return null;
			} else {
				return rs.getDate(1);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return null;
	}

	/**
	 * Notes of a client for the web portal, delivered after the start of the history window,
	 * newest note number first.
	 */
	public ArrayList<DTOClientDeliveryNoteForWeb> getClientDeliveryNotes(long clientID, WebLanguagesDTO webLanguages) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<DTOClientDeliveryNoteForWeb> al = null;
		String sqlStatement;
		
		// Default history of 13 weeks, also used when reading the setting fails.
		int clientDelNoteHistory = 13;
		try {
			clientDelNoteHistory = systemSettingsAndModulesMgr.getIntSettingValue("CLIENTDELNOTEHISTORY");
		} catch (Exception ex) {
			clientDelNoteHistory = 13;
		}

		try {
			// The binds put the two language ids before the client id, matching the placeholders
			// of the description subselect that precedes the client filter in the text.
			sqlStatement = "select cdl.clientdeliverynote_id," + "\n"
					+ "       cdl.clientdeliverynotenumber," + "\n"
					+ "       cdl.deliverydate," + "\n"
					+ "       cdl.remark," + "\n"
					+ getCFsDescriptionSubSelectForWeb("cdl.weighingcategory_link_id", "weighingcategory") + "," + "\n"
					+ "       cdl.grossweight," + "\n"
					+ "       cdl.tareweight," + "\n"
					+ "\t\t\t\t(select sum(cdnl.qtyscannedout + cdnl.qtycountedout) from clientdeliverynoteline cdnl where cdnl.clientdeliverinote_id = cdl.clientdeliverynote_id)" + "\n"
					+ "  from clientdeliverynote cdl" + "\n"
					+ " where cdl.client_link_id = ?" + "\n"
					+ "  and cdl.deliverydate > ? " + " order by cdl.clientdeliverynotenumber desc";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, webLanguages.getWebUserLanguageID());
			stmt.setLong(2, webLanguages.getWebUserPlantLanguageID());
			stmt.setLong(3, clientID);

			// only notes delivered within the configured number of weeks
			Date deliveryDate = ABSDateUtils.getDatePlusDays(ABSDateUtils.getDateFirstDayOfWeek(Date.valueOf(LocalDate.now())), (clientDelNoteHistory * -7));
			// First day of the current week minus history times 7 days; with 13 weeks the window
			// starts 91 days before that day, and only later deliveries count.
			stmt.setDate(4, deliveryDate);

			rs = stmt.executeQuery();

			int index;

			DTOClientDeliveryNoteForWeb cdl = null;
			al = new ArrayList<DTOClientDeliveryNoteForWeb>(rs.getFetchSize());

			index = -1;

			while (rs.next()) {
				index = 1;

				cdl = new DTOClientDeliveryNoteForWeb(rs.getLong(index++));

				cdl.setNoteNumber(rs.getLong(index++));
				cdl.setDeliveryDate(rs.getDate(index++));
				cdl.setRemark(rs.getString(index++));
				// Column 5 is the weighing category description from the subselect, stored in the
				// weight sequence number field.
				cdl.setWeightSequenceNumber(rs.getString(index++));
				cdl.setGrossWeight(rs.getDouble(index++));
				cdl.setTareWeight(rs.getDouble(index++));
				// Total scanned plus counted out quantity over all lines; getInt gives 0 when the
				// note has no lines.
				cdl.setQuantityOut(rs.getInt(index++));

				al.add(cdl);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	}

	/**
	 * Finds notes of the given batches that have at least one uninvoiced line and a client invoice
	 * category of type 1, for the given invoicing unit or without one. Batch ids are bound in IN
	 * lists of at most 1000 per query.
	 */
	@SuppressWarnings({ "unchecked", "null" })
	public ArrayList getClientDelNotesForDirectInvoice(long businessUnitID, ArrayList batches) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList al = new ArrayList();
		String sqlStatement = null;

		try {
			if (batches != null && !batches.isEmpty()) {
				int nrBatches = batches.size();
				int j = 0;

				// the batch ids are bound in chunks of at most 1000 per query
				Iterator itVar = batches.iterator();
				Iterator itValue;

				itValue = batches.iterator();

				// j counts placeholders in the current statement; a new statement starts whenever
				// j is a multiple of 1000, including 0.
				while (itVar.hasNext() && nrBatches > 0) {
					if (j % 1000 == 0) {
						DbUtils.close(rs, stmt);

						// The statement opens its IN list with the first placeholder, so j becomes
						// 1.
						sqlStatement = "select distinct cdn.clientdeliverynote_id, b.batch_id, cdn.customer_link_id, cdn.client_link_id, cdn.processbusinessunit_id, cdn.packingnote_id "
								+ " from batch b, clientdeliverynote cdn, clientbillinginfo cbi, clientinvoicecategory cic, clientdeliverynoteline cdnl "
								+ "where (cdn.invoicebusinessunit_id = ? or nvl(cdn.invoicebusinessunit_id, 0) = 0) and"
								+ "         cic.clientinvoicetype = 1 and"
								+ "        cbi.clientinvoicecategory_id = cic.clientinvoicecategory_id and"
								+ "        cdn.client_link_id = cbi.client_id and"
								+ "         b.batch_id = cdn.batch_id and"
								+ "        cdn.clientdeliverynote_id = cdnl.clientdeliverinote_id and"
								+ "        nvl(cdnl.invoiceline_id, 0) = 0 and"
								+ "         b.batch_id in (? ";
						j++;
					}

					itVar.next();

					// Further placeholders are appended as the iterator moves; with a single batch
					// no extra one is added.
					if (nrBatches != 1) {
						sqlStatement = sqlStatement + ", ? ";
						j++;
					}

					if (j == 0) {
						continue;
					}

					// Example with 3 batches: the first pass adds the opening placeholder and one
					// more, j 2; the second adds another, j 3; since 3 equals the remaining count
					// the list is closed and run with 3 bound ids.
					if ((nrBatches < 1000 && j == nrBatches) || (j % 1000 == 0)) {
						sqlStatement = sqlStatement + ") "
								+ " order by 3";
						logger.debug("sqlStatement = " + sqlStatement);

						stmt = con.prepareStatement(sqlStatement);
						int index = 1;
						stmt.setLong(index++, businessUnitID);
						long batchID;

						// A second iterator over the same list hands out the batch ids in order;
						// the first parameter is the business unit.
						for (int i = 0; i < j; i++) {
							batchID = ((Batch) itValue.next()).getID();
							stmt.setLong(index++, batchID);
						}

						rs = stmt.executeQuery();

						while (rs.next()) {
							ClientDeliveryNote cdn = new ClientDeliveryNote(rs.getLong(1));
							cdn.setBatch(new Batch(rs.getLong(2)));
							cdn.setCustomer(new Customer(rs.getLong(3)));
							cdn.setClient(new Client(rs.getLong(4)));
							cdn.setProcessBU(new BusinessUnit(rs.getLong(5)));

							al.add(cdn);
						}

						// The remaining count shrinks by the ids just bound, and j restarts at 0
						// for the next chunk.
						nrBatches -= j;
						j = 0;
					}
				}
			}
			DbUtils.close(rs, stmt);
			return al;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return null;
	}

	/**
	 * Loads closed, weighed notes for the given note objects with their invoice category, in
	 * chunks of at most 1000 ids, ordered by delivery date descending within each chunk; rows are
	 * locked unless tgForecastGen.
	 */
	@SuppressWarnings({ "unchecked", "null" })
	public ArrayList getNotInvoicedClientDelNotesDirect(ArrayList cdnIDs, boolean tgForecastGen) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList al = new ArrayList();
		String sqlStatement = null;

		try {
			if (cdnIDs != null && !cdnIDs.isEmpty()) {
				int nrCdn = cdnIDs.size();
				int j = 0;

				// the delivery note ids are bound in chunks of at most 1000 per query
				Iterator itVar = cdnIDs.iterator();
				Iterator itValue;

				itValue = cdnIDs.iterator();

				while (itVar.hasNext() && nrCdn > 0) {
					if (j % 1000 == 0) {
						DbUtils.close(rs, stmt);

						sqlStatement = " select cdn.clientdeliverynote_id, cdn.client_link_id, cdn.weighingcategory_link_id, "
								+ " cdn.grossweight, cdn.tareweight, cdn.deliverydate, cdn.clientdeliverynotenumber, cic.clientinvoicecategory_id, "
								+ "cic.invoiceto, cic.invoicelabels, cdn.processbusinessunit_id "
								+ "from clientdeliverynote cdn ";

						// No business unit placeholder here, so binding starts with the note ids
						// at index 1.
						sqlStatement = sqlStatement
								+ ", clientbillinginfo cbi, clientinvoicecategory cic "
								+ "where cdn.closingdate is not null and cdn.weighingcategory_link_id is not null and cdn.client_link_id = cbi.client_id and cbi.clientinvoicecategory_id = cic.clientinvoicecategory_id and "
								+ "cdn.clientdeliverynote_id in (? ";
						j++;
					}

					itVar.next();

					if (nrCdn != 1) {
						sqlStatement = sqlStatement + ", ? ";
						j++;
					}

					if (j == 0) {
						continue;
					}

					if ((nrCdn < 1000 && j == nrCdn) || (j % 1000 == 0)) {

						sqlStatement = sqlStatement + ")";
						sqlStatement = sqlStatement + " order by 6 desc ";
						if (!tgForecastGen) {
							sqlStatement = sqlStatement + " for update of cdn.clientdeliverynote_id ";
						}

						logger.debug("sqlStatement = " + sqlStatement);

						stmt = con.prepareStatement(sqlStatement);
						int index = 1;
						long cdnID;

						for (int i = 0; i < j; i++) {
							// The list holds ClientDeliveryNote objects; only their ids are bound.
							cdnID = ((ClientDeliveryNote) itValue.next()).getID();
							stmt.setLong(index++, cdnID);
						}

						rs = stmt.executeQuery();

						ClientDeliveryNote cdn = null;
						while (rs.next()) {
							cdn = new ClientDeliveryNote(rs.getLong(1));

							cdn.setClient(new Client(rs.getLong(2)));
							cdn.setWeighingCategory(new WeighingCategory(rs.getLong(3)));
							if (rs.wasNull()) {
								cdn.setWeighingCategory(null);
							}

							cdn.setGrossWeight(rs.getDouble(4));
							cdn.setTareWeight(rs.getDouble(5));
							cdn.setDeliveryDate(rs.getDate(6));
							cdn.setNoteNumber(rs.getLong(7));

							cdn.getClient().setBillingInfo(new ClientBillingInfo(rs.getLong(2)));
							cdn.getClient().getBillingInfo().setInvoiceCategory(new ClientInvoiceCategory(rs.getLong(8)));
							cdn.getClient().getBillingInfo().getInvoiceCategory().setInvoiceTo(rs.getInt(9));
							cdn.getClient().getBillingInfo().getInvoiceCategory().setInvoiceLabels(rs.getInt(10));

							cdn.setProcessBU(new BusinessUnit(rs.getLong(11)));

							al.add(cdn);
						}

						nrCdn -= j;
						j = 0;
					}
				}
			}
			DbUtils.close(rs, stmt);
			return al;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return null;
	}

	/**
	 * Assigns box numbers from a sort session: each note gets row times 10 plus position from its
	 * lowest row and position codes, written one note at a time, and the notes are returned in
	 * that order.
	 */
	@SuppressWarnings({ "unchecked", "null" })
	public ArrayList updateCDNForSortDeviceScan(long batchID, long ltxSortSessionID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList al = null;
		String sqlStatement = null;

		try {
			// Grouped per note, so a note found in several locations uses its smallest row code
			// and smallest position code.
			sqlStatement = " SELECT DISTINCT LSS.LTXSORTSESSION_ID, "
					+ "CDN.CLIENTDELIVERYNOTE_ID, "
					+ "MIN( LSSL.ROWCODE ), "
					+ "MIN (LSSL.POSITIONCODE) "
					+ " FROM CLIENTDELIVERYNOTE CDN, LTXSORTSESSIONLOCATION LSSL, LTXSORTSESSIONLOCCONTENTS LSSLC , LTXSORTSESSION LSS "
					+ " WHERE LSSL.LTXSORTSESSION_ID = LSS.LTXSORTSESSION_ID  "
					+ " AND LSSLC.LTXSORTSESSIONLOCATION_ID = LSSL.LTXSORTSESSIONLOCATION_ID  "
					+ " AND CDN.CLIENTDELIVERYNOTE_ID = LSSLC.CLIENTDELIVERYNOTE_ID "
					+ " and lss.ltxsortsession_id = ? "
					+ " GROUP BY LSS.LTXSORTSESSION_ID, CDN.CLIENTDELIVERYNOTE_ID "
					+ "ORDER BY MIN( LSSL.ROWCODE ), MIN (LSSL.POSITIONCODE) ";

			stmt = con.prepareStatement(sqlStatement);

			stmt.setLong(1, ltxSortSessionID);

			rs = stmt.executeQuery();

			int index;
			ClientDeliveryNote cdn = null;
			al = new ArrayList(rs.getFetchSize());
			index = -1;

			while (rs.next()) {
				index = 1;
				// Skips the session id in column 1.
				index++;
				cdn = new ClientDeliveryNote(rs.getLong(index++));

				int row = rs.getInt(index++);
				int pos = rs.getInt(index++);
				// Example: row code 3 and position code 4 give box number 34.
				int boxnumber = row * 10 + pos;
				updateColumn("CLIENTDELIVERYNOTE", "CLIENTDELIVERYNOTE_ID", cdn.getID(),
						"BOXNUMBER", boxnumber, Types.NUMERIC);

				al.add(cdn);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	}

	/**
	 * Sums the quantities of the note's lines that carry the special charge through their product
	 * group or through their product and finishing method. clientInvoicedBasedOn 0 counts out
	 * quantities, other values the in quantities.
	 */
	public int getSpecialChargeQty(long specialChargeID, long deliveryNoteID, int clientInvoicedBasedOn) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = null;
		int count = 0;
		
		try {
			// UNION removes duplicate rows; as the line id is part of each row, a line matched
			// both ways is counted once.
			sqlStatement = "" +
				 "select " + (clientInvoicedBasedOn == 0 ? "cdnl.qtyscannedout + cdnl.qtycountedout\n" : "cdnl.qtyscannedin + cdnl.qtycountedin\n") +
				 ", cdnl.clientdeliverynoteline_id\n" +
				 "from clientdeliverynoteline cdnl, clientdeliverynote dn, productgroupcharge pgc, \n" +
				 "product p\n" +
				 "where cdnl.product_link_id = p.product_id\n" +
				 "and p.productgroup_id = pgc.productgroup_id  \n" +
				 "and dn.clientdeliverynote_id = cdnl.clientdeliverinote_id\n" +
				 "and dn.clientdeliverynote_id = ? \n" +
				 "and pgc.specialcharge_id = ? \n" +
				 "union \n" +
				 "select " + (clientInvoicedBasedOn == 0 ? "cdnl.qtyscannedout + cdnl.qtycountedout\n" : "cdnl.qtyscannedin + cdnl.qtycountedin\n") +
				 ", cdnl.clientdeliverynoteline_id\n" +
				 "from clientdeliverynoteline cdnl, clientdeliverynote dn,productfinishingmethodcharge pfc\n" +
				 "where dn.clientdeliverynote_id = cdnl.clientdeliverinote_id\n" +
				 "and  pfc.product_id = cdnl.product_link_id\n" +
				 "and pfc.finishingmethod_id = cdnl.finishingmethod_id\n" +
				 "and dn.clientdeliverynote_id = ? \n" +
				 "and pfc.specialcharge_id = ? \n";

			stmt = con.prepareStatement(sqlStatement);

			int idx = 1;
			stmt.setLong(idx++, deliveryNoteID);
			stmt.setLong(idx++, specialChargeID);
			stmt.setLong(idx++, deliveryNoteID);
			stmt.setLong(idx++, specialChargeID);
					
			rs = stmt.executeQuery();
						
			// Quantities are added in Java over all union rows.
			while (rs.next()) {
				count += rs.getInt(1);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return count;
	}

	/**
	 * Collects distinct invoice numbers linked through the note's lines, the note itself and its
	 * print queue items into one comma-separated string; empty when none are found.
	 */
	public String getInvoiceNumber(long clientDeliveryNoteID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String invoiceNumbers = "";

		try {
			// The three parts bind the same note id; UNION removes repeated numbers across parts.
			stmt = con.prepareStatement("select distinct ih.invoicenumber from clientdeliverynoteline cdnl, invoiceline il, invoiceheader ih where cdnl.clientdeliverinote_id = ? and cdnl.invoiceline_id = il.invoiceline_id and il.invoiceheader_id = ih.invoiceheader_id " + "union " + "select ih.invoicenumber from clientdeliverynote cdn, invoiceline il, invoiceheader ih where cdn.clientdeliverynote_id = ? and cdn.invoiceline_id = il.invoiceline_id and il.invoiceheader_id = ih.invoiceheader_id " + "union        \n" + "select ih.invoicenumber  \n" + "from clientdeliverynote cdn, printqueueresidentialitem pri, invoiceheader ih, invoiceline il \n" + "where cdn.clientdeliverynote_id = ? and  \n" + "pri.clientdeliverynote_id = cdn.clientdeliverynote_id and\n" + "il.invoiceline_id = pri.invoiceline_id and  \n" + "il.invoiceheader_id = ih.invoiceheader_id");

			stmt.setLong(1, clientDeliveryNoteID);
			stmt.setLong(2, clientDeliveryNoteID);
			stmt.setLong(3, clientDeliveryNoteID);
			rs = stmt.executeQuery();
			StringBuilder builder = new StringBuilder(invoiceNumbers);
			while (rs.next()) {
				ABSStringUtils.concatenateStringsToStringBuilder(builder, new String[] { ", ", "" + rs.getLong(1) });
			}
			invoiceNumbers = builder.toString();
			rs.close();

			// Each number was added behind a separator, so the first two characters are dropped:
			// ", 101, 102" becomes "101, 102".
			if (invoiceNumbers.length() > 2) {
				invoiceNumbers = invoiceNumbers.substring(2);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return invoiceNumbers;
		} finally {
			DbUtils.close(rs, stmt);
		}

		return invoiceNumbers;
	}

	/**
	 * Variant of the not-invoiced search for resident clients whose invoicing depends on the
	 * invoice-to settings of their invoice category and client category inventory; joined through
	 * clientresident, so only residents are returned.
	 */
	public ArrayList getNotInvoicedClientDelNotesForCappedClient(long businessUnitID, long customerID, long clientID, Date startDate, Date endDate, boolean tgForecastGen, boolean printQueResidentialLabel) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList al = new ArrayList();

		try {
			// Without a client, clientID -1, the first branch selects categories with invoice-to
			// 0, or 2 with a matching category inventory entry or charge; with a client the other
			// branch selects invoice-to 1, or 2 with a different inventory entry or no client
			// category. Each branch carries one useforinvoicing placeholder.
			String sqlStatement = " select " + "cdn.clientdeliverynote_id," + "       cdn.client_link_id," + "       cdn.weighingcategory_link_id," + "       cdn.grossweight," + "       cdn.tareweight," + "       cdn.deliverydate," + "       cdn.clientdeliverynotenumber, " + "       cic.clientinvoicecategory_id, " + "cdn.processbusinessunit_id, " + "cdn.packingnote_id " + " from clientdeliverynote cdn, " + "       clientresident cr, clientbillinginfo cbi, clientinvoicecategory cic " + " where " + (businessUnitID > 0 ? "(cdn.invoicebusinessunit_id = ? or nvl(cdn.invoicebusinessunit_id, 0) = 0) and " : "") +
					"   cdn.customer_link_id = ? and " +
					"   cdn.client_link_id = cbi.client_id and " +
					"   cbi.clientinvoicecategory_id = cic.clientinvoicecategory_id " +
					(tgForecastGen || printQueResidentialLabel ? "" : " and nvl(cdn.invoiceline_id, 0) = 0 ") +
					"   and cdn.closingdate is not null and cdn.status <> ?" + (printQueResidentialLabel ? "" : " and cdn.weighingcategory_link_id is not null") +
					"   and (cdn.origin = ? or cdn.deliverydate >= ?)" +
					"   and cdn.deliverydate <= ?" +
					"   and cr.client_id = cdn.client_link_id" +
					(clientID == -1 ? " and ((cic.invoiceto = 0) or " +
							"    (cic.invoiceto = 2 and " +
							"         (cr.clientcategory_id = (select cci.clientcategory_id " +
							"                   from clientcategoryinventory cci, inventorycategory ic " +
							"                   where cci.clientcategory_id = cr.clientcategory_id " +
							"                  and (cci.invoiceto = 1 ) " +
							"                  and ic.customer_id = cdn.customer_link_id and ic.useforinvoicing = ? " +
							"                  and cci.inventorycategory_id = ic.inventorycategory_id)        " +
							(printQueResidentialLabel ? "" : " or exists (select 1 from CLIENTINVOICECATEGORYCHARGE CICC where CICC.INVOICETO = 0 and CICC.CLIENTINVOICECATEGORY_ID = CBI.CLIENTINVOICECATEGORY_ID)") +
							"  ) ) )"
							: " and ((cic.invoiceto = 1) or " +
									"    (cic.invoiceto = 2 " +
									"     and (cr.clientcategory_id = (select cci.clientcategory_id " +
									"                   from clientcategoryinventory cci, inventorycategory ic " +
									"                   where cci.clientcategory_id = cr.clientcategory_id " +
									"                  and (cci.invoiceto = 0 or  cci.invoiceto = 2) " +
									"                    and ic.customer_id = cdn.customer_link_id and ic.useforinvoicing = ? " +
									"                  and cci.inventorycategory_id = ic.inventorycategory_id) or cr.clientcategory_id is null " +
									" )))");
			// The client filter and ordering are appended only for a single client; its
			// placeholder is bound last.
			if (clientID != -1) {
				sqlStatement += " and cdn.client_link_id = ? ";
				sqlStatement += " order by 6 desc ";
			}

			// Rows are locked unless both flags are set.
			if (!(tgForecastGen && printQueResidentialLabel)) {
				sqlStatement += " for update of cdn.clientdeliverynote_id ";
			}

			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			if (businessUnitID > 0) {
				stmt.setLong(index++, businessUnitID);
			}
			stmt.setLong(index++, customerID);
			stmt.setInt(index++, 1);
			stmt.setInt(index++, 8);
			stmt.setDate(index++, startDate);
			stmt.setDate(index++, endDate);
			// Value for the branch's useforinvoicing placeholder: 2 in print queue label mode, 4
			// otherwise.
			stmt.setInt(index++, printQueResidentialLabel ? 2 : 4);
			if (clientID != -1) {
				stmt.setLong(index++, clientID);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				ClientDeliveryNote cdn = new ClientDeliveryNote(rs.getLong(1));
				cdn.setClient(new Client(rs.getLong(2)));
				cdn.setWeighingCategory(new WeighingCategory(rs.getLong(3)));
				if (rs.wasNull()) {
					cdn.setWeighingCategory(null);
				}
				cdn.setGrossWeight(rs.getDouble(4));
				cdn.setTareWeight(rs.getDouble(5));
				cdn.setDeliveryDate(rs.getDate(6));
				cdn.setNoteNumber(rs.getLong(7));
				cdn.getClient().setBillingInfo(new ClientBillingInfo(rs.getLong(2)));
				cdn.getClient().getBillingInfo().setInvoiceCategory(new ClientInvoiceCategory(rs.getLong(8)));
				// Column 9 is the processing unit and 10 the packing note; unlike the general
				// version, the invoice-to and label settings are not selected.
				cdn.setProcessBU(new BusinessUnit(rs.getLong(9)));
				long id = rs.getLong(10);
				if (rs.wasNull()) {
					cdn.setPackingNote(null);
				} else {
					cdn.setPackingNote(new PackingNote(id));
				}
				al.add(cdn);
			}
			rs.close();
			stmt.close();

			// Notes without weighing category are added only outside print queue label mode.
			if (!printQueResidentialLabel) {
				sqlStatement = " select " +
						"cdn.clientdeliverynote_id, " +
						"cdn.client_link_id, " +
						"cdn.weighingcategory_link_id, " +
						"cdn.grossweight, " +
						"cdn.tareweight, " +
						"cdn.deliverydate, " +
						"cdn.clientdeliverynotenumber, " +
						"cic.clientinvoicecategory_id, " +
						"cdn.processbusinessunit_id, " +
						"cdn.packingnote_id " +
						"from clientdeliverynote cdn, clientbillinginfo cbi, clientinvoicecategory cic, clientresident cr " +
						"where nvl(cdn.invoicebusinessunit_id, 0) = 0 and " +
						"cdn.client_link_id = cbi.client_id and " +
						"cbi.clientinvoicecategory_id = cic.clientinvoicecategory_id and " +
						"cdn.customer_link_id = ? and " +
						(tgForecastGen ? "" : "nvl(cdn.invoiceline_id, 0) = 0 and ") +
						"cdn.closingdate is not null and cdn.status <> ? and nvl(cdn.weighingcategory_link_id, 0) = 0 and " +
						"(cdn.origin = ? or cdn.deliverydate >= ?) and " +
						"cdn.deliverydate <= ? " +
						"   and cr.client_id = cdn.client_link_id" +
						(clientID == -1 ? " and ((cic.invoiceto = 0) or " +
								"    (cic.invoiceto = 2 and " +
								"         (cr.clientcategory_id = (select cci.clientcategory_id " +
								"                   from clientcategoryinventory cci, inventorycategory ic " +
								"                   where cci.clientcategory_id = cr.clientcategory_id " +
								"                  and cci.invoiceto = 1 " +
								"                   and ic.customer_id = cdn.customer_link_id and ic.useforinvoicing = ? " +
								"                  and cci.inventorycategory_id = ic.inventorycategory_id) or exists (select 1 from CLIENTINVOICECATEGORYCHARGE CICC where CICC.INVOICETO = 0 and CICC.CLIENTINVOICECATEGORY_ID = CBI.CLIENTINVOICECATEGORY_ID))" +
								"   ) )"
								: " and ((cic.invoiceto = 1) or " +
										"    (cic.invoiceto = 2 " +
										"     and (cr.clientcategory_id = (select cci.clientcategory_id " +
										"                   from clientcategoryinventory cci, inventorycategory ic " +
										"                   where cci.clientcategory_id = cr.clientcategory_id " +
										"                  and cci.invoiceto = 0 " +
										"                    and ic.customer_id = cdn.customer_link_id and ic.useforinvoicing = ? " +
										"                  and cci.inventorycategory_id = ic.inventorycategory_id) or  cr.clientcategory_id is null )))");
				if (clientID != -1) {
					sqlStatement += " and cdn.client_link_id = ? ";
				}

				stmt = con.prepareStatement(sqlStatement);
				index = 1;
				stmt.setLong(index++, customerID);
				stmt.setInt(index++, 1);
				stmt.setInt(index++, 8);
				stmt.setDate(index++, startDate);
				stmt.setDate(index++, endDate);
				// The second query binds useforinvoicing as 4 in either branch.
				stmt.setInt(index++, 4);
				if (clientID != -1) {
					stmt.setLong(index++, clientID);
				}
				rs = stmt.executeQuery();
				while (rs.next()) {
					ClientDeliveryNote cdn = new ClientDeliveryNote(rs.getLong(1));
					cdn.setClient(new Client(rs.getLong(2)));
					cdn.setWeighingCategory(null);
					cdn.setGrossWeight(rs.getDouble(4));
					cdn.setTareWeight(rs.getDouble(5));
					cdn.setDeliveryDate(rs.getDate(6));
					cdn.setNoteNumber(rs.getLong(7));
					cdn.getClient().setBillingInfo(new ClientBillingInfo(rs.getLong(2)));
					cdn.getClient().getBillingInfo().setInvoiceCategory(new ClientInvoiceCategory(rs.getLong(8)));
					cdn.setProcessBU(new BusinessUnit(rs.getLong(9)));
					long id = rs.getLong(10);
					if (rs.wasNull()) {
						cdn.setPackingNote(null);
					} else {
						cdn.setPackingNote(new PackingNote(id));
					}
					al.add(cdn);
				}
			}

			return al;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return null;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * True when the sum of scanned and counted in quantities of the note's lines with the
	 * finishing method reaches maxSort. Example: maxSort 50 with a sum of 50 gives true, with 49
	 * false.
	 */
	public boolean exceedsMaxSort(long clientDeliveryNoteID, long finishingMethodID, long maxSort) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		String sqlStatement = null;
		int index = 1;

		try {
			// The dual row is returned only when the condition holds; with no matching lines the
			// sum is NULL, the comparison is not true and the result is false.
			sqlStatement = "select 1\n" +
					"  from dual\n" +
					" where ? <= (select sum(cdnl.qtyscannedin + cdnl.qtycountedin)\n" +
					"               from clientdeliverynoteline cdnl\n" +
					"              where cdnl.clientdeliverinote_id = ?\n" +
					"                and cdnl.finishingmethod_id = ?)";

			stmt = con.prepareStatement(sqlStatement);
			index = 1;
			stmt.setLong(index++, maxSort);
			stmt.setLong(index++, clientDeliveryNoteID);
			stmt.setLong(index++, finishingMethodID);

			rs = stmt.executeQuery();

			if (rs.next()) {
				return true;
			}
			return false;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return false;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * Looks among the additional notes of the note for one whose in quantity for the finishing
	 * method is below maxSort.
	 */
	public ClientDeliveryNote determineAdditionalClientDeliveryNote(long clientDeliveryNoteID, long finishingMethodID, long maxSort) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		String sqlStatement = null;
		int index = 1;

		try {
			// Grouped per additional note; no ORDER BY, so the rows come in the database's order.
			sqlStatement = "select sum(cdnl.qtyscannedin + cdnl.qtycountedin),\n" +
					"       cdnl.clientdeliverinote_id\n" +
					"  from clientdeliverynote cdn, clientdeliverynoteline cdnl\n" +
					" where cdn.clientdeliverynote_id = cdnl.clientdeliverinote_id\n" +
					"   and cdn.additionaltonote_id = ?\n" +
					"   and cdnl.finishingmethod_id = ?\n" +
					" group by cdnl.clientdeliverinote_id\n";

			stmt = con.prepareStatement(sqlStatement);
			index = 1;
			stmt.setLong(index++, clientDeliveryNoteID);
			stmt.setLong(index++, finishingMethodID);

			rs = stmt.executeQuery();
			long sum = -1;
			long cdnID = -1;
			while (rs.next()) {
				sum = rs.getLong(1);
				cdnID = rs.getLong(2);

				// Stops at the first note below maxSort; when none is below, the loop ends on the
				// last row and that note is returned.
				if (sum < maxSort) {
					break;
				}
			}

			// -1 remains only when no additional note has lines with the finishing method.
			if (cdnID > 0) {
				return new ClientDeliveryNote(cdnID);
			}
			return null;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return null;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * Returns the first note, main note before its additional notes, whose in quantity for the
	 * finishing method is below maxSort, as a single map entry of note to quantity, or null when
	 * none is below.
	 */
	public HashMap<ClientDeliveryNote, Long> getNotFullCDN(long clientDeliveryNoteID, long finishingMethodID, long maxSort) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		String sqlStatement = null;
		int index = 1;

		HashMap<ClientDeliveryNote, Long> deliveryNotes = null;
		try {
			// The main note row has priority 1 and counts 0 when it has no matching lines;
			// additional notes have priority 2. Example: main note 60, additional note 20, maxSort
			// 50 leaves only the additional note with 20.
			sqlStatement = "select note_and_count.sumcount, note_and_count.note_id\n" +
					"  from (select nvl((select sum(cdnl.qtyscannedin + cdnl.qtycountedin)\n" +
					"                     from clientdeliverynoteline cdnl\n" +
					"                    where cdnl.clientdeliverinote_id = ?\n" +
					"                      and cdnl.finishingmethod_id = ?\n" +
					"                    group by cdnl.clientdeliverinote_id),\n" +
					"                   0) sumcount,\n" +
					"               ? note_id,\n" +
					"               1 prio\n" +
					"          from dual\n" +
					"        union\n" +
					"        select sum(cdnl.qtyscannedin + cdnl.qtycountedin) sumcount,\n" +
					"               cdnl.clientdeliverinote_id note_id,\n" +
					"               2 prio\n" +
					"          from clientdeliverynote cdn, clientdeliverynoteline cdnl\n" +
					"         where cdn.clientdeliverynote_id = cdnl.clientdeliverinote_id\n" +
					"           and cdn.additionaltonote_id = ?\n" +
					"           and cdnl.finishingmethod_id = ?\n" +
					"         group by cdnl.clientdeliverinote_id) note_and_count\n" +
					" where note_and_count.sumcount < ?\n" +
					" order by prio";

			stmt = con.prepareStatement(sqlStatement);
			index = 1;
			// The note id is bound three times: for the main sum, as the main row's id, and as the
			// parent of the additional notes.
			stmt.setLong(index++, clientDeliveryNoteID);
			stmt.setLong(index++, finishingMethodID);
			stmt.setLong(index++, clientDeliveryNoteID);
			stmt.setLong(index++, clientDeliveryNoteID);
			stmt.setLong(index++, finishingMethodID);
			stmt.setLong(index++, maxSort);

			rs = stmt.executeQuery();
			long sum = -1;
			long cdnID = -1;
			if (rs.next()) {
				sum = rs.getLong(1);
				cdnID = rs.getLong(2);

			} else {
				return null;

			}
			// A fresh map with one entry, the note holding only its id.
			deliveryNotes = new HashMap<ClientDeliveryNote, Long>();
			deliveryNotes.put(new ClientDeliveryNote(cdnID), sum);
			return deliveryNotes;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return null;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * Duplicates all data of the specified client delivery note to a new client delivery note.
	 * 
	 * @param clientDeliveryNoteID
	 *            the id of the client delivery note to be duplicated.
	 * @param batchID
	 *            the batch the new client delivery note should be added to.
	 * @return the id of the new client delivery note.
	 * @throws ServerArchipelException
	 */
	public long duplicateClientDeliveryNote(long clientDeliveryNoteID, long batchID) throws ServerArchipelException {
		// Inserts a copy of a note as an additional note of it: new id, new number from the
		// session unit's sequence, next sequence number in batchID, and ADDITIONALTONOTE_ID
		// pointing to the original. The other listed columns, including BATCH_ID, are copied from
		// the original row, and columns not listed get no value from this statement.
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		long newCDNID = -1;

		try {
			String sqlStatement = "insert into clientdeliverynote\n" +
					"  (CLIENTDELIVERYNOTE_ID,\n" +
					"   CLIENTDELIVERYNOTENUMBER,\n" +
					"   SEQUENCENUMBER,\n" +
					"   ADDITIONALTONOTE_ID,\n" +
					"   PROCESSBUSINESSUNIT_ID,\n" +
					"   INVOICEBUSINESSUNIT_ID,\n" +
					"   BATCH_ID,\n" +
					"   CUSTOMER_LINK_ID,\n" +
					"   CLIENT_LINK_ID,\n" +
					"   NAME,\n" +
					"   STREET,\n" +
					"   ZIPCODE,\n" +
					"   CITY,\n" +
					"   STATE,\n" +
					"   ROOMNUMBER,\n" +
					"   ROUTE_ID,\n" +
					"   STOPNUMBER,\n" +
					"   ORIGIN,\n" +
					"   WEIGHINGCATEGORY_LINK_ID,\n" +
					"   TAREWEIGHT,\n" +
					"   GROSSWEIGHT,\n" +
					"   WEIGHTDECIMALS,\n" +
					"   WEIGHINGSEQUENCENUMBER,\n" +
					"   WEIGHINGTIMESTAMP,\n" +
					"   STARTINSCAN,\n" +
					"   STARTOUTSCAN,\n" +
					"   DELIVERYDATE,\n" +
					"   CREATIONDATE,\n" +
					"   CREATIONUSER_ID,\n" +
					"   CLOSINGDATE,\n" +
					"   CLOSINGUSER_ID,\n" +
					"   BOXNUMBER,\n" +
					"   SYSTEMUSER_ID,\n" +
					"   TIMESTAMP,\n" +
					"   REMARK,\n" +
					"   INVOICELINE_ID,\n" +
					"   WEIGHTPRICE,\n" +
					"   INVOICEWEIGHT)\n" +
					"  select ?,\n" +
					"         ?,\n" +
					"         ?,\n" +
					"         ?,\n" +
					"         cdn.PROCESSBUSINESSUNIT_ID,\n" +
					"         cdn.INVOICEBUSINESSUNIT_ID,\n" +
					"         cdn.BATCH_ID,\n" +
					"         cdn.CUSTOMER_LINK_ID,\n" +
					"         cdn.CLIENT_LINK_ID,\n" +
					"         cdn.NAME,\n" +
					"         cdn.STREET,\n" +
					"         cdn.ZIPCODE,\n" +
					"         cdn.CITY,\n" +
					"         cdn.STATE,\n" +
					"         cdn.ROOMNUMBER,\n" +
					"         cdn.ROUTE_ID,\n" +
					"         cdn.STOPNUMBER,\n" +
					"         cdn.ORIGIN,\n" +
					"         cdn.WEIGHINGCATEGORY_LINK_ID,\n" +
					"         cdn.TAREWEIGHT,\n" +
					"         cdn.GROSSWEIGHT,\n" +
					"         cdn.WEIGHTDECIMALS,\n" +
					"         cdn.WEIGHINGSEQUENCENUMBER,\n" +
					"         cdn.WEIGHINGTIMESTAMP,\n" +
					"         cdn.STARTINSCAN,\n" +
					"         cdn.STARTOUTSCAN,\n" +
					"         cdn.DELIVERYDATE,\n" +
					"         cdn.CREATIONDATE,\n" +
					"         cdn.CREATIONUSER_ID,\n" +
					"         cdn.CLOSINGDATE,\n" +
					"         cdn.CLOSINGUSER_ID,\n" +
					"         cdn.BOXNUMBER,\n" +
					"         cdn.SYSTEMUSER_ID,\n" +
					"         cdn.TIMESTAMP,\n" +
					"         cdn.REMARK,\n" +
					"         cdn.INVOICELINE_ID,\n" +
					"         cdn.WEIGHTPRICE,\n" +
					"         cdn.INVOICEWEIGHT\n" +
					"    from clientdeliverynote cdn\n" +
					"   where cdn.clientdeliverynote_id = ?\n";
			stmt = con.prepareStatement(sqlStatement);
			// The new id is fetched here and is what the method returns.
			newCDNID = getTableNextID(Transaction.getConnection(), "CLIENTDELIVERYNOTE");
			stmt.setLong(1, newCDNID);
			// Numbered by the session's current business unit, not by the original's processing
			// unit.
			stmt.setLong(2, getNoteNumber(getSession().getCurrentBusinessUnit().getCode()));
			// Highest sequence number of batchID plus 1; an empty batch gives 1.
			stmt.setLong(3, getHighestSequenceNumberInBatch(batchID) + 1);
			stmt.setLong(4, clientDeliveryNoteID);
			// Parameter 4 makes the copy additional to the original; parameter 5 selects the
			// original row.
			stmt.setLong(5, clientDeliveryNoteID);
			stmt.executeUpdate();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}

		return newCDNID;
	}	
	
	/**
	 * Niet Completeren van klantenbon 
	 * 
	 * @param cdnID
	 * @throws ServerArchipelException 
	 */
	public void cancelClientDeliveryNote (long cdnID) throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		Timestamp timestamp = Timestamp.valueOf(LocalDateTime.now()); 
		String sqlStatement;
		
		try
		{
			if (cdnID == -1) //Voor zekerheid extra validatie
			{
				return;
			}
			
			// Sets status 1 and records the user and time of the request; other columns stay
			// unchanged.
			sqlStatement = "update clientdeliverynote set status = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? " 
						+ "where clientdeliverynote_id = ? ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setInt(1, 1);// Status naar -> In Behandeling Zetten
			stmt.setLong(2, getSysUserID());// User die een opdracht geeft tot cancel
			stmt.setTimestamp(3, timestamp);// Timestamp van het moment waarop de opdracht wordt gegeven tot cancel
			stmt.setLong(4, cdnID);
			stmt.executeUpdate();
			
			return;
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
			return;
		}
		finally
		{
			DbUtils.close(stmt);
		}
	}
	
	/**
	 * Ophalen van klantenbonnen gebruikt bij het exporteren naar Saperion PDF Archiving
	 * 
	 * @param plantID
	 * @throws ServerArchipelException 
	 */
	public void exportToSaperionPDFArchiving(SendReportsFromServer sendReportsFromServer, long plantID, ProcessSaperionPDFArchiving process) throws ServerArchipelException
	{
		// Exports each closed note of the plant that is not yet archived through the given
		// process, one call per note while the rows are read.
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement;
		int index;
		
		// The invoicing unit is outer joined; pdfarchived is compared with the bound value N.
		sqlStatement = "select cdn.clientdeliverynote_id, cdn.clientdeliverynotenumber,\n" + 
				"       bu.businessunit_id,\n" + 
				"       bu.code,\n" + 
				"       ibu.code,\n" + 
				"       c.customer_id,\n" + 
				"       c.customernumber,\n" + 
				"       cl.clientnumber,\n" + 
				"       cdn.deliverydate,\t\t\t\tc.name, c.legacycustomernumber\n" + 
				"  from clientdeliverynote cdn left outer join businessunit ibu on cdn.invoicebusinessunit_id = ibu.businessunit_id,\n" + 
				"       businessunit       bu,\n" + 
				"       customer           c,\n" + 
				"       client             cl\n" + 
				" where cdn.processbusinessunit_id = bu.businessunit_id\n" + 
				"   and cdn.customer_link_id = c.customer_id\n" + 
				"   and cdn.client_link_id = cl.client_id\n" + 
				"   and bu.plant_id = ?\n" + 
				"   and cdn.closingdate is not null\n" + 
				"   and cdn.pdfarchived = ?\n";
				
		try
		{
			stmt = con.prepareStatement(sqlStatement);
			
			index = 1;
			stmt.setLong(index++, plantID);
			stmt.setString(index++, "N");
			
			rs = stmt.executeQuery();
			ClientDeliveryNote note = null;
			while (rs.next())
			{
				index = 1;
				note = new ClientDeliveryNote(rs.getLong(index++));
				note.setNoteNumber(rs.getLong(index++));
				
				BusinessUnit businessUnit = new BusinessUnit(rs.getLong(index++));
				businessUnit.setCode(rs.getString(index++));
				note.setProcessBU(businessUnit);
				
				// The invoicing unit carries only its code, no id.
				String code = rs.getString(index++);
				if(!rs.wasNull())
				{
					BusinessUnit invoicingBusinessUnit = new BusinessUnit();
					invoicingBusinessUnit.setCode(code);
					note.setInvoiceBU(invoicingBusinessUnit);
				}
				
				Customer customer = new Customer(rs.getLong(index++));
				customer.setNumber(rs.getLong(index++));
				note.setCustomer(customer);
				
				// The client carries only its number, not its id.
				Client client = new Client();
				client.setClientNumber(rs.getLong(index++));
				note.setClient(client);
				
				note.setDeliveryDate(rs.getDate(index++));
				
				customer.setName(rs.getString(index++));
				customer.setLegacyCustomerNumber(rs.getString(index++));
				
				// Each note is handed over while the result set is still open.
				process.exportClientDeliveryNote(sendReportsFromServer,  note);
			}

			return;
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
			return;
		}
		finally
		{
			DbUtils.close(stmt);
		}
	}
	
	/**
	 * Get list of clientDeliverynote, including lines using Batch_ID
	 * 
	 * @param batchID
	 * @return
	 * @throws ServerArchipelException
	 */
	public ArrayList<DTOClientDeliveryNote> getClientDelNotesInBatch (long batchID) throws ServerArchipelException
	{
		// Notes of a batch as DTOs with their lines loaded; null rather than an empty list when
		// the batch has no notes.
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement;
		ArrayList<DTOClientDeliveryNote> list = null;
		int i;
		
		// The batch date comes from a scalar subquery on the same batch id, so the batch id is
		// bound twice.
		sqlStatement = 
				"select cdn.clientdeliverynote_id,\n" +
				"       cdn.customer_link_id,\n" +
				"       cdn.client_link_id,\n" +
				"       cdn.deliverydate,\n" +
				"       cdn.closingdate,\n" +
				"       cdn.weighingcategory_link_id,\n" +
				"       cdn.grossweight,\n" +
				"       cdn.tareweight,\n" +
				"       cdn.processbusinessunit_id,\n" +
				"       cdn.invoicebusinessunit_id,\n" +
				"       (select b.batchdate from batch b where b.batch_id=?),\n" +
				"       cdn.packingnote_id\n" +
				"  from clientdeliverynote cdn\n" +
				" where cdn.batch_id = ?\n";

		try
		{
			stmt = con.prepareStatement(sqlStatement);
			
			i = 1;
			stmt.setLong(i++, batchID);
			stmt.setLong(i++, batchID);

			rs = stmt.executeQuery();
			DTOClientDeliveryNote note;
			while (rs.next())
			{
				if (list == null)
				{
					list = new ArrayList<DTOClientDeliveryNote>();
				}
				
				note = new DTOClientDeliveryNote(rs.getLong(1));
				note.setCustomerID(rs.getLong(2));
				note.setClientID(rs.getLong(3));
				note.setDeliveryDate(rs.getDate(4));
				note.setClosingDate(rs.getDate(5));
				// getLong makes missing weighing category, invoicing unit and packing note ids 0.
				note.setWeighingCategoryID(rs.getLong(6));
				note.setGrossWeight(rs.getDouble(7));
				note.setTareWeight(rs.getDouble(8));
				note.setProcessBussinesUnitID(rs.getLong(9));
				note.setInvoiceBussinesUnitID(rs.getLong(10));
				note.setBatchDate(rs.getDate(11));
				note.setPackingNoteID(rs.getLong(12));
				
				// One extra line query per note.
				note.setNoteLines(pdClientDeliveryNoteLine.loadAll(note.getID(), false));
				list.add(note);
			}
			
			return list;
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
			return null;
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * Zoekt en haalt een Lege Doos op door Client id en Batch id mee te geven
	 *
	 * @param clientID
	 * @param batchID
	 * @return
	 * @throws ServerArchipelException 
	 */
	public ClientDeliveryNote getClientDelNoteForEmptyBox(long clientID, long batchID) throws ServerArchipelException
	{
		// First note found for the client and batch with its emptied flag, or null.
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement;
		
		try
		{
			// No ordering or closing filter, so with several notes the database decides which one
			// is returned.
			sqlStatement = " select CDN.CLIENTDELIVERYNOTE_ID, CDN.EMPTIED from CLIENTDELIVERYNOTE CDN "
						+ "  where CDN.Client_Link_Id = ? and CDN.Batch_Id = ?";
			
			stmt = con.prepareStatement(sqlStatement);  
			
			stmt.setLong(1, clientID); 
			stmt.setLong(2, batchID); 
			
			rs = stmt.executeQuery();
				
			if (!rs.next())
			{
				return null;
			}
			
			ClientDeliveryNote cdn = new ClientDeliveryNote(rs.getLong(1));
			cdn.setEmptied(rs.getInt(2));
	
			return cdn; 
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
			return null;
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * Get list of lines of the ClientDeliverynotes of supplied batch, where the packingnote is not completed yet<br>
	 * including lines that do not have a packingnote yet
	 * 
	 * NOTE: return null if there are no lines
	 * 
	 * @param batchID
	 * @return
	 * @throws ServerArchipelException 
	 */
	public ArrayList<ResidentialDeliveryNoteLine> getClientDelNoteLinesNotCompletedPN(long batchID, int presortNumber) throws ServerArchipelException
	{
		// Aggregates the out quantities of the batch's note lines for residential delivery notes
		// whose packing note is not yet processed, grouped per customer, department, distribution
		// and delivery point, units, product, size and finishing method. Returns null when nothing
		// qualifies.
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement;
		ArrayList<ResidentialDeliveryNoteLine> list = null;
		int i;
		ResidentialDeliveryNoteLine rdn;
		long id;
		// Status id of packing note status code 30 from the cache; notes whose packing note has
		// this status are excluded.
		long statusPNProcessed = appServerCache.getStatusID("PN", "30", getSession().getLocale());
		
		//TODO -> Alle magic stings moeten naar constante variabelen
		
		sqlStatement = "select cdn.customer_link_id, " +
				"       nvl(d1.department_id, d2.department_id), " +
				"       nvl(d1.occupancy, d2.occupancy), " +
				"       nvl(dr.distributionpoint_id, cpp.distributionpoint_id), " +
				"       nvl(dp1.remarkonpackingnote, dp2.remarkonpackingnote), " +
				"       nvl(dp1.remarkondeliverynote, dp2.remarkondeliverynote), " +
				"       nvl(dp1.deliverypoint_id, dp2.deliverypoint_id), " +
				"       cdn.processbusinessunit_id, " +
				"       (select bu.code from businessunit bu where bu.businessunit_id = cdn.processbusinessunit_id) processBuCode, " +
				"       (select bu.plant_id from businessunit bu where bu.businessunit_id = cdn.processbusinessunit_id) plantID, " +
				"       cdn.internalprocessingbu_id, " +
				"       coalesce(max(cdn.invoicebusinessunit_id), max(cdnl.invoicebusinessunit_id), cdn.processbusinessunit_id) invoicebusinessunit_id, " +
				"       max(cdn.packingnote_id), " +
				"       min(cdn.deliverydate), " +
				"       min(cdn.route_id), " +
				"       min(cdn.stopnumber), " +
				"       min(cdn.routecontrol_id), " +
				"       min(cdn.stop_id), " +
				"       cdnl.product_link_id, " +
				"       (select p.packingsequence from product p where p.product_id = cdnl.product_link_id) packingsequence, " +
				"       (select p.typeofmerchandise from product p where p.product_id = cdnl.product_link_id) tom, " +
				"       cdnl.sizedefinition_link_id, " +
				"       cdnl.finishingmethod_id, " +
				"       sum(cdnl.qtyscannedout + cdnl.qtycountedout) " +
				"  from clientdeliverynote cdn " +
				"  left outer join packingnote pn " +
				"    on cdn.packingnote_id = pn.packingnote_id, clientdeliverynoteline cdnl, " +
				" client c " +
				"  left outer join(clientresident cr " +
				"  join(departmentroom dr " +
				"  join(distributionpoint dp1 " +
				"  join department d1 " +
				"    on dp1.department_id = d1.department_id) on dr.distributionpoint_id = dp1.distributionpoint_id) on cr.departmentroom_id = dr.departmentroom_id) on c.client_id = cr.client_id " +
				"  left outer join(clientprivateperson cpp " +
				"  join(distributionpoint dp2 " +
				"  join department d2 " +
				"    on dp2.department_id = d2.department_id) on cpp.distributionpoint_id = dp2.distributionpoint_id) on c.client_id = cpp.client_id " +
				" where cdn.clientdeliverynote_id = cdnl.clientdeliverinote_id " +
				"   and cdn.client_link_id = c.client_id " +
				"   and cdn.batch_id = ? " +
				"   and (cdn.packingnote_id is null or " +
				"       (cdn.packingnote_id is not null and pn.status_id <> ?)) " +
				"   and (nvl((select pb.closed " +
				"          from presortbatch pb " +
				"         where pb.batch_id = cdn.batch_id " +
				"           and pb.presortnumber = cdn.presortnumber), 'Y') = 'Y' " +
				"        or nvl((select pb.rdncreated " +
				"          from presortbatch pb " +
				"         where pb.batch_id = cdn.batch_id " +
				"           and pb.presortnumber = cdn.presortnumber), 1) = 1 " +
				"        or cdn.presortnumber = ?) " +
				" group by cdn.customer_link_id, " +
				"          nvl(d1.department_id, d2.department_id), " +
				"          nvl(d1.occupancy, d2.occupancy), " +
				"          nvl(dr.distributionpoint_id, cpp.distributionpoint_id), " +
				"          nvl(dp1.remarkonpackingnote, dp2.remarkonpackingnote), " +
				"          nvl(dp1.remarkondeliverynote, dp2.remarkondeliverynote), " +
				"          nvl(dp1.deliverypoint_id, dp2.deliverypoint_id), " +
				"          cdn.processbusinessunit_id, " +
				"          cdn.internalprocessingbu_id, " +
				"          cdnl.product_link_id, " +
				"          cdnl.sizedefinition_link_id, " +
				"          cdnl.finishingmethod_id " +
				" having sum(cdnl.qtyscannedout + cdnl.qtycountedout) <> 0 " +
				" order by cdn.customer_link_id, " +
				"          nvl(dr.distributionpoint_id, cpp.distributionpoint_id), " +
				"          nvl(dp1.deliverypoint_id, dp2.deliverypoint_id), " +
				"          cdn.processbusinessunit_id, " +
				"          cdn.internalprocessingbu_id, " +
				"          max(cdn.packingnote_id), " +
				"          min(cdn.deliverydate) ";

		try
		{
			// Residents reach their department through room and distribution point, private
			// persons through their own distribution point; nvl takes whichever side exists. A
			// note counts when its presort batch is closed or missing, or its rdncreated value is
			// 1 or missing, or its presort number equals the given one.
			stmt = con.prepareStatement(sqlStatement);
			
			i = 1;
			// Binds the batch, the excluded packing note status and the presort number that is
			// always accepted.
			stmt.setLong(i++, batchID);
			stmt.setLong(i++, statusPNProcessed);
			stmt.setInt(i++, presortNumber);

			rs = stmt.executeQuery();
			while (rs.next())
			{
				// The list is created on the first row, so an empty result returns null.
				if (list == null)
				{
					list = new ArrayList<ResidentialDeliveryNoteLine>();
				}
				
				i = 1;
				rdn = new ResidentialDeliveryNoteLine();
				rdn.setCustomer(new Customer(rs.getLong(i++)));
				rdn.setDepartment(new Department(rs.getLong(i++)));
				// Occupancy is read as short.
				rdn.getDepartment().setOccupancy(rs.getShort(i++));
				rdn.setDistributionPoint(new DistributionPoint(rs.getLong(i++)));
				rdn.getDistributionPoint().setRemarkOnPackingNote(rs.getString(i++));
				rdn.getDistributionPoint().setRemarkOnDeliveryNote(rs.getString(i++));
				rdn.setDeliveryPoint(new DeliveryPoint(rs.getLong(i++)));
				rdn.setProcessBU(new BusinessUnit(rs.getLong(i++)));
				rdn.getProcessBU().setCode(rs.getString(i++));
				rdn.getProcessBU().setPlant(new Plant(rs.getLong(i++)));
				// Internal, invoicing and packing note ids become null objects when NULL; the
				// invoicing unit is the note's, else a line's, else the processing unit, as
				// coalesced in the query.
				id = rs.getLong(i++);
				if (rs.wasNull())
				{
					rdn.setInternalBU(null);
				}
				else
				{
					rdn.setInternalBU(new BusinessUnit(id));
				}
				id = rs.getLong(i++);
				if (rs.wasNull())
				{
					rdn.setInvoiceBU(null);
				}
				else
				{
					rdn.setInvoiceBU(new BusinessUnit(id));
				}
				id = rs.getLong(i++);
				if (rs.wasNull())
				{
					rdn.setPackingNote(null);
				}
				else
				{
					rdn.setPackingNote(new PackingNote(id));
				}
				rdn.setDeliveryDate(rs.getDate(i++));
				id = rs.getLong(i++);
				if (rs.wasNull())
				{
					rdn.setRoute(null);
				}
				else
				{
					rdn.setRoute(new Route(id));
				}
				// getInt gives 0 for a missing stop number.
				rdn.setStopNumber(rs.getInt(i++));
				id = rs.getLong(i++);
				if (!rs.wasNull())
				{
					rdn.setRouteControl(new RouteControl(id));
				}
				id = rs.getLong(i++);
				if (!rs.wasNull())
				{
					rdn.setStop(new Stop(id));
				}
				// Product packing sequence and type of merchandise come from scalar subqueries on
				// the product.
				rdn.setProduct(new Product(rs.getLong(i++)));
				rdn.getProduct().setPackingSequence(rs.getInt(i++));
				rdn.getProduct().setTypeOfMerchandise(rs.getInt(i++));
				rdn.setSizeDefinition(new SizeDefinition(rs.getLong(i++)));
				rdn.setFinishingMethod(new FinishingMethod(rs.getLong(i++)));
				// Sum of out quantities for the group; zero sums were already excluded by HAVING.
				rdn.setQtyOut(rs.getInt(i++));
			
				list.add(rdn);
			}
			
			return list;
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
			return null;
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
	}
	
	/**
	 * Get list of weight lines of the ClientDeliverynotes of supplied batch, where the packingnote is not completed yet<br>
	 * 
	 * NOTE: return null, if nothing
	 * 
	 * @param batchID
	 * @return list or null
	 * @throws ServerArchipelException 
	 */
	public ArrayList<ResidentialDeliveryNoteLineWeight> getClientDelNoteWeightLinesNotCompletedPN(long batchID, int presortNumber) throws ServerArchipelException
	{
		// Sums gross and tare weights of the batch's weighed notes for residential delivery notes
		// not yet processed, per customer, distribution and delivery point, units and weighing
		// category. Returns null when nothing qualifies.
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement;
		ArrayList<ResidentialDeliveryNoteLineWeight> list = null;
		int i;
		ResidentialDeliveryNoteLineWeight rdnw;
		long statusPNProcessed = appServerCache.getStatusID("PN", "30", getSession().getLocale());
		
		// Same packing-note and presort filters as the line query; the grouping also uses
		// department, remark and occupancy columns that are not selected, so one selected
		// combination may appear in several rows.
		sqlStatement = "select cdn.customer_link_id, " +
				"       nvl(dr.distributionpoint_id, cpp.distributionpoint_id), " +
				"       nvl(dp1.deliverypoint_id, dp2.deliverypoint_id), " +
				"       cdn.processbusinessunit_id, " +
				"       cdn.internalprocessingbu_id, " +
				"       max(cdn.invoicebusinessunit_id), " +
				"       cdn.weighingcategory_link_id, " +
				"       sum(cdn.grossweight), " +
				"       sum(cdn.tareweight), " +
				"       max(cdn.weightdecimals), " +
				"       max(cdn.weighingtimestamp) " +
				"  from clientdeliverynote cdn " +
				"  left outer join packingnote pn " +
				"    on cdn.packingnote_id = pn.packingnote_id, " +
				" client c " +
				"  left outer join(clientresident cr " +
				"  join(departmentroom dr " +
				"  join(distributionpoint dp1 " +
				"  join department d1 " +
				"    on dp1.department_id = d1.department_id) on dr.distributionpoint_id = dp1.distributionpoint_id) on cr.departmentroom_id = dr.departmentroom_id) on c.client_id = cr.client_id " +
				"  left outer join(clientprivateperson cpp " +
				"  join(distributionpoint dp2 " +
				"  join department d2 " +
				"    on dp2.department_id = d2.department_id) on cpp.distributionpoint_id = dp2.distributionpoint_id) on c.client_id = cpp.client_id " +
				" where cdn.client_link_id = c.client_id " +
				"   and cdn.batch_id = ? " +
				"   and (cdn.packingnote_id is null or " +
				"       (cdn.packingnote_id is not null and pn.status_id <> ?)) " +
				"   and cdn.weighingcategory_link_id is not null " +
				"   and (nvl((select pb.closed " +
				"          from presortbatch pb " +
				"         where pb.batch_id = cdn.batch_id " +
				"           and pb.presortnumber = cdn.presortnumber), 'Y') = 'Y' " +
				"        or nvl((select pb.rdncreated " +
				"          from presortbatch pb " +
				"         where pb.batch_id = cdn.batch_id " +
				"           and pb.presortnumber = cdn.presortnumber), 1) = 1 " +
				"        or cdn.presortnumber = ?) " +
				" group by cdn.customer_link_id, " +
				"          nvl(d1.department_id, d2.department_id), " +
				"          nvl(dr.distributionpoint_id, cpp.distributionpoint_id), " +
				"          nvl(dp1.deliverypoint_id, dp2.deliverypoint_id), " +
				"          nvl(dp1.remarkonpackingnote, dp2.remarkonpackingnote), " +
				"          nvl(dp2.remarkondeliverynote, dp2.remarkondeliverynote), " +
				"          nvl(d1.occupancy, d2.occupancy), " +
				"          cdn.processbusinessunit_id, " +
				"          cdn.internalprocessingbu_id, " +
				"          cdn.weighingcategory_link_id " +
				" order by cdn.customer_link_id, " +
				"          nvl(d1.department_id, d2.department_id), " +
				"          nvl(dr.distributionpoint_id, cpp.distributionpoint_id), " +
				"          nvl(dp1.deliverypoint_id, dp2.deliverypoint_id), " +
				"          cdn.processbusinessunit_id, " +
				"          cdn.internalprocessingbu_id, " +
				"          cdn.weighingcategory_link_id";

		
		try
		{
			stmt = con.prepareStatement(sqlStatement);
			
			i = 1;
			// Binds the batch, the excluded packing note status and the always-accepted presort
			// number.
			stmt.setLong(i++, batchID);
			stmt.setLong(i++, statusPNProcessed);
			stmt.setInt(i++, presortNumber);

			rs = stmt.executeQuery();
			while (rs.next())
			{
				if (list == null)
				{
					list = new ArrayList<ResidentialDeliveryNoteLineWeight>();
				}
				
				i = 1;
				rdnw = new ResidentialDeliveryNoteLineWeight();
				rdnw.setCustomer(new Customer(rs.getLong(i++)));
				rdnw.setDistributionPoint(new DistributionPoint(rs.getLong(i++)));
				rdnw.setDeliveryPoint(new DeliveryPoint(rs.getLong(i++)));
				rdnw.setProcessBU(new BusinessUnit(rs.getLong(i++)));
				// Internal and invoicing units are created even when NULL, then with id 0.
				rdnw.setInternalBU(new BusinessUnit(rs.getLong(i++)));
				rdnw.setInvoiceBU(new BusinessUnit(rs.getLong(i++)));
				rdnw.setWeighingCategory(new WeighingCategory(rs.getLong(i++)));
				rdnw.setGrossWeight(rs.getDouble(i++));
				rdnw.setTareWeight(rs.getDouble(i++));
				rdnw.setWeightDecimals(rs.getInt(i++));
				// Latest weighing time of the group.
				rdnw.setWeighingtimestamp(rs.getTimestamp(i++));
				
				list.add(rdnw);
			}
			
			return list;
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
			return null;
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * Links the packing note to the batch's notes that belong to the given customer, distribution
	 * point, delivery point, processing unit and internal unit and are not yet on a processed
	 * packing note, using the same presort filter as the line queries.
	 */
	public void setPackingNoteForClientDeliveryNotes(long packingnoteID,long batchID,long customerID,long distributionpointID,long deliverypointID,long processbusinessunitID,long internalprocessingbuID,int presortnumber) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        //RDN in status processed (30)
        java.sql.Timestamp timestamp = java.sql.Timestamp.valueOf(LocalDateTime.now());
        long statusPNProcessed = appServerCache.getStatusID("PN","30", getSession().getLocale());
        try {
            //processing of client delivery note records not asigned yet and resp. in status not processed
        	String sqlStatement = "update clientdeliverynote" +
        			"    set packingnote_id = ?," +
        			"        systemuser_id = ?," +
        			"        timestamp = ?" +
        			"  where clientdeliverynote_id in" +
        			"        (select cdn.clientdeliverynote_id" +
        			"           from clientdeliverynote cdn" +
					"          left outer join packingnote pn\n" + 
					"             on cdn.packingnote_id = pn.packingnote_id," +
        			"           client c" +
        			"           left outer join(clientresident cr" +
        			"           join(departmentroom dr" +
        			"           join distributionpoint dp1" +
        			"             on dr.distributionpoint_id = dp1.distributionpoint_id) on cr.departmentroom_id = dr.departmentroom_id) on c.client_id = cr.client_id" +
        			"           left outer join(clientprivateperson cpp" +
        			"           join distributionpoint dp2" +
        			"             on cpp.distributionpoint_id = dp2.distributionpoint_id) on c.client_id = cpp.client_id" +
        			"          where cdn.client_link_id = c.client_id" +
        			"            and cdn.batch_id = ?" +
        			"            and cdn.customer_link_id = ?" +
        			"            and nvl(dp1.distributionpoint_id, dp2.distributionpoint_id) = ?" +
        			"            and nvl(dp1.deliverypoint_id, dp2.deliverypoint_id) = ?" +
        			"            and cdn.processbusinessunit_id = ? " +
        			((internalprocessingbuID > 0)?
        			"           and cdn.internalprocessingbu_id = ? ":
        			"           and cdn.internalprocessingbu_id is null ") +
        			"           and (cdn.packingnote_id is null or\n" +
					"                (cdn.packingnote_id is not null and pn.status_id <> ?))" +
					"           and (nvl((select pb.closed\n" + 
					"                      from presortbatch pb\n" + 
					"                     where pb.batch_id = cdn.batch_id\n" + 
					"                       and pb.presortnumber = cdn.presortnumber), 'Y') = 'Y'" + 
					"                  or nvl((select pb.rdncreated" +  
        			"                           from presortbatch pb" +  
        			"                          where pb.batch_id = cdn.batch_id" +  
        			"                           and pb.presortnumber = cdn.presortnumber), 1) = 1" +  
        			"                  or cdn.presortnumber = ?)) ";
        	// Internal unit: a positive id must match, otherwise the notes must have none; the
        	// matching placeholder exists only for a positive id.
        	stmt = con.prepareStatement(sqlStatement);
        	int idx = 1;
            stmt.setLong(idx++, packingnoteID);
            stmt.setLong(idx++, getSysUserID());
            stmt.setTimestamp(idx++, timestamp);
            stmt.setLong(idx++, batchID);            
            stmt.setLong(idx++, customerID);
            stmt.setLong(idx++, distributionpointID);
            stmt.setLong(idx++, deliverypointID);
            stmt.setLong(idx++, processbusinessunitID);
            if (internalprocessingbuID > 0)
            	stmt.setLong(idx++, internalprocessingbuID);
            // The excluded status and the always-accepted presort number close the binding.
            stmt.setLong(idx++,statusPNProcessed);
            stmt.setInt(idx++,presortnumber);
            stmt.executeUpdate();
        } catch (Exception e) {
        	ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }
    }// end setPackingNoteForClientDeliveryNotes

	/**
	 * Same selection as setPackingNoteForClientDeliveryNotes, but writes delivery date, route,
	 * stop number, route control and stop instead of the packing note.
	 */
	public void setDeliveryDateAndRouteInfoForClientDeliveryNotes(java.sql.Date deliveryDate,long routeID,int stopNumber,long routecontrolID,long stopID,long batchID,long customerID,long distributionpointID,long deliverypointID,long processbusinessunitID,long internalprocessingbuID,int presortnumber) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        //RDN in status processed (30)
        java.sql.Timestamp timestamp = java.sql.Timestamp.valueOf(LocalDateTime.now());
        long statusPNProcessed = appServerCache.getStatusID("PN","30", getSession().getLocale());
        try {
            //processing of client delivery note records not asigned yet and resp. in status not processed
        	String sqlStatement = "update clientdeliverynote" +
        			"    set deliverydate  \t= ?," +
					"        route_id      \t= ?," +
					"        stopnumber    \t= ?," +
					"        routecontrol_id = ?," +
					"        stop_id    \t\t\t= ?," +
					"        systemuser_id \t= ?," +
					"        timestamp     \t= ?" +
        			"  where clientdeliverynote_id in" +
        			"        (select cdn.clientdeliverynote_id" +
        			"           from clientdeliverynote cdn" +
					"          left outer join packingnote pn\n" + 
					"             on cdn.packingnote_id = pn.packingnote_id," +
        			"           client c" +
        			"           left outer join(clientresident cr" +
        			"           join(departmentroom dr" +
        			"           join distributionpoint dp1" +
        			"             on dr.distributionpoint_id = dp1.distributionpoint_id) on cr.departmentroom_id = dr.departmentroom_id) on c.client_id = cr.client_id" +
        			"           left outer join(clientprivateperson cpp" +
        			"           join distributionpoint dp2" +
        			"             on cpp.distributionpoint_id = dp2.distributionpoint_id) on c.client_id = cpp.client_id" +
        			"          where cdn.client_link_id = c.client_id" +
        			"            and cdn.batch_id = ?" +
        			"            and cdn.customer_link_id = ?" +
        			"            and nvl(dp1.distributionpoint_id, dp2.distributionpoint_id) = ?" +
        			"            and nvl(dp1.deliverypoint_id, dp2.deliverypoint_id) = ?" +
        			"            and cdn.processbusinessunit_id = ? " +
        			((internalprocessingbuID > 0)?
        			"           and cdn.internalprocessingbu_id = ? ":
        			"           and cdn.internalprocessingbu_id is null ") +
        			"           and (cdn.packingnote_id is null or\n" +
					"                (cdn.packingnote_id is not null and pn.status_id <> ?))" +
					"           and (nvl((select pb.closed" + 
					"                   from presortbatch pb" + 
					"                  where pb.batch_id = cdn.batch_id" + 
					"                    and pb.presortnumber = cdn.presortnumber), 'Y') = 'Y'" +
					"                 or nvl((select pb.rdncreated" +  
        			"                   from presortbatch pb" +  
        			"                  where pb.batch_id = cdn.batch_id" +  
        			"                    and pb.presortnumber = cdn.presortnumber), 1) = 1" +
        			"                 or cdn.presortnumber = ?)) ";
        	stmt = con.prepareStatement(sqlStatement);
        	int idx = 1;
            stmt.setDate(idx++, deliveryDate);
            // Route, stop number, route control and stop values of 0 or less are written as NULL.
            if (routeID > 0){
            	stmt.setLong(idx++, routeID);
            }else{
            	stmt.setNull(idx++,Types.NUMERIC);
            }
            if (stopNumber > 0){
            	stmt.setInt(idx++, stopNumber);
            }else{
            	stmt.setNull(idx++,Types.NUMERIC);
            }
            if (routecontrolID > 0){
            	stmt.setLong(idx++, routecontrolID);
            }else{
            	stmt.setNull(idx++,Types.NUMERIC);
            }            
            if (stopID > 0){
            	stmt.setLong(idx++, stopID);
            }else{
            	stmt.setNull(idx++,Types.NUMERIC);
            }            
            stmt.setLong(idx++, getSysUserID());
            stmt.setTimestamp(idx++, timestamp);
            stmt.setLong(idx++, batchID);            
            stmt.setLong(idx++, customerID);
            stmt.setLong(idx++, distributionpointID);
            stmt.setLong(idx++, deliverypointID);
            stmt.setLong(idx++, processbusinessunitID);
            if (internalprocessingbuID > 0)
            	stmt.setLong(idx++, internalprocessingbuID);
            stmt.setLong(idx++,statusPNProcessed);
            stmt.setInt(idx++,presortnumber);
            stmt.executeUpdate();
        } catch (Exception e) {
        	ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }
    }// end setDeliveryDateAndRouteInfoForClientDeliveryNotes	

    /**
     * Copies a note's new delivery date to its packing note; a note without packing note updates
     * no row.
     */
    public void syncDeliveryDateWithResidentialDeliveryNote(long  clientdeliverynoteID, java.sql.Date newDeliveryDate) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        try {
            //sync of delivery date with associated Residential Delivery Note (RDN) 
        	String sqlStatement = "UPDATE packingnote n \n" +
        			"SET n.deliverydate = ?, n.systemuser_id = ?, n.timestamp = ? \n" +
        			"WHERE n.packingnote_id = (SELECT cdn.packingnote_id FROM clientdeliverynote cdn \n" +
        			"                          WHERE cdn.clientdeliverynote_id = ?) ";
        	stmt = con.prepareStatement(sqlStatement);
        	int idx = 1;
        	stmt.setDate(idx++, newDeliveryDate);
        	stmt.setLong(idx++, getSysUserID());
        	stmt.setTimestamp(idx++, java.sql.Timestamp.valueOf(LocalDateTime.now()));
        	stmt.setLong(idx++, clientdeliverynoteID);
        	stmt.executeUpdate();
        } catch (Exception e) {
        	ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }
    }// end syncDeliveryDateWithResidentialDeliveryNote	

    /**
     * Packing notes referenced by the batch's notes, optionally for one presort number, with the
     * customer carried in an otherwise empty distribution point and department.
     */
    public ArrayList<PackingNote> getResidentialDeliveryNotesForBatch(long batchID,int presortnumber) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        ArrayList<PackingNote> rdns = new ArrayList<PackingNote>();
        String sqlStatement = null;
        try {
            // DISTINCT runs over packing note, number and customer, so a packing note shared by
            // notes of two customers is returned twice.
            sqlStatement = "select distinct pn.packingnote_id, pn.notenumber, cdn.customer_link_id" +
            "\n  from clientdeliverynote cdn, " +
            "\n       packingnote pn" +
            "\n where cdn.batch_id = ?\n" + 
            (presortnumber > 0? "   and cdn.presortnumber = ?\n" : "")  +
            "   and cdn.packingnote_id = pn.packingnote_id";
            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            stmt.setLong(index++, batchID);
            if (presortnumber > 0) stmt.setInt(index++,presortnumber);            
            rs = stmt.executeQuery();
            PackingNote pn = null;
            while (rs.next()) {
                pn = new PackingNote(rs.getLong(1));
                pn.setNoteNumber(rs.getLong(2));
                // Empty distribution point and department objects only carry the customer.
                pn.setDistributionPoint(new DistributionPoint());
                pn.getDistributionPoint().setDepartment(new Department());
                pn.getDistributionPoint().getDepartment().setCustomer(new Customer(rs.getLong(3)));
                rdns.add(pn);
            }
            return rdns;                       	 
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return null;
        } finally {
            DbUtils.close(rs,stmt);
        }
    }

    /**
     * Writes the delivery date and route data of one note; route, stop number, route control and
     * stop values of 0 or less become NULL.
     */
    public void updateDelDateAndRouteInfo(long cdnID,java.sql.Date newDate,long routeID,int stopnr,long routecontrolID,long stopID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        try {
            String sqlStatement = "update CLIENTDELIVERYNOTE" +
                "    set DELIVERYDATE  \t= ?," +
				"       ROUTE_ID      \t= ?," +
				"       STOPNUMBER    \t= ?," +
				"       ROUTECONTROL_ID = ?," +
				"       STOP_ID    \t\t\t= ?," +
				"       SYSTEMUSER_ID \t= ?," +
				"       TIMESTAMP     \t= ?" +
    			"  where CLIENTDELIVERYNOTE_ID = ?";
        	stmt = con.prepareStatement(sqlStatement);
        	int idx = 1;
            stmt.setDate(idx++, newDate);
            if (routeID > 0){
            	stmt.setLong(idx++,routeID);
            } else{
            	stmt.setNull(idx++, Types.NUMERIC);
            }
            if (stopnr > 0){
            	stmt.setInt(idx++,stopnr);
            }else{
            	stmt.setNull(idx++, Types.NUMERIC);
            }
            if (routecontrolID > 0){
            	stmt.setLong(idx++,routecontrolID);
            }else{
            	stmt.setNull(idx++, Types.NUMERIC);
            }
            if (stopID > 0){
            	stmt.setLong(idx++,stopID);
            }else{
            	stmt.setNull(idx++, Types.NUMERIC);
            }
            stmt.setLong(idx++,getSysUserID());
            stmt.setTimestamp(idx++,java.sql.Timestamp.valueOf(LocalDateTime.now()));
            stmt.setLong(idx++,cdnID);
            stmt.executeUpdate();
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }
    } //end updateDelDateAndRouteInfo
    
    /**
     * -1 closes notes of all presort numbers.
     */
    public void updateClosingDate(long batchID) throws ServerArchipelException {
    	updateClosingDate(batchID,-1);
    }    
    
    /**
     * Sets the current time as closing date on the batch's open notes, optionally only for one
     * positive presort number; notes already closed keep their date. The number of newly closed
     * notes is logged.
     */
    public void updateClosingDate(long batchID, long presortnumber) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        try {
            String sqlStatement = "update clientdeliverynote cdn" +
                                "\n   set cdn.closingdate = ?" +
                                "\n where cdn.batch_id = ?" +
                                "\n   and cdn.closingdate is null";
            if(presortnumber > 0) {
            	sqlStatement += " and cdn.presortnumber = ?";
            }        	
        	stmt = con.prepareStatement(sqlStatement);
        	int idx = 1;
        	stmt.setTimestamp(idx++, java.sql.Timestamp.valueOf(LocalDateTime.now()));
        	stmt.setLong(idx++, batchID); 
        	if(presortnumber > 0) {
        		stmt.setLong(idx++, presortnumber);
        	}
            int numberOfUpdates = stmt.executeUpdate();
    		if (numberOfUpdates >0){
    			ExceptionHandlerServer.addToLogOnly("A number of " + numberOfUpdates + " client delivery notes have been updated for closing date!");
    		}
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }
    } //end updateClosingDate
    
    
    /**
     * Moves every note on the current stop to the new stop, route control, position and the route
     * control's route, and to newDate when it is not null.
     */
    public void updateClientDeliveryNotesForMoveStop(long current_stop_id, long new_stop_id, RouteControl rc, int pos, java.sql.Date newDate) throws ServerArchipelException {
    	Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        String sqlStatement  = null;
        try {
        	sqlStatement = "update clientdeliverynote set stop_id = ?, routecontrol_id = ?, stopnumber = ?, " +
        					"route_id = ?, systemuser_id = ?, timestamp = ? ";
        	if (newDate != null){
        		sqlStatement += ", deliverydate = ? ";
        	}
        	// The old stop id is the last placeholder, after the optional date.
        	sqlStatement += "where stop_id = ? ";
        	stmt = con.prepareStatement(sqlStatement);
        	int idx = 1;
        	stmt.setLong(idx++, new_stop_id);
        	stmt.setLong(idx++, rc.getID());
        	stmt.setLong(idx++, pos);
        	stmt.setLong(idx++, rc.getRoute().getID());
        	stmt.setLong(idx++, getSession().getSysUserProfile().getID());
        	stmt.setTimestamp(idx++, java.sql.Timestamp.valueOf(LocalDateTime.now()));
        	if (newDate != null){
        		stmt.setDate(idx++, newDate);
        	}
        	stmt.setLong(idx++,current_stop_id);
        	stmt.executeUpdate();
        } catch (SQLException e) {
        	ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }
    }        
    
    public void updateClientDeliveryNotesForCancelStop(long stop_id) throws ServerArchipelException {
    	ArrayList stopList = new ArrayList();
    	stopList.add(new Stop(stop_id));
    	updateClientDeliveryNotesForCancelStop(stopList);
    }
    
    /**
     * Detaches notes from the listed stops: stop, route control and route become NULL and the stop
     * number 0.
     */
    public void updateClientDeliveryNotesForCancelStop(ArrayList stopList) throws ServerArchipelException {
    	if (stopList == null || stopList.isEmpty()){
    		return;
    	}
    	Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;	        
        String sqlStatement  = null;
        try {
        	// One IN placeholder per stop from getParams, bound from index 3 after user and
        	// timestamp.
        	sqlStatement = "update clientdeliverynote set stop_id = null, routecontrol_id = null, stopnumber = 0, route_id = null, " +
        					"systemuser_id = ?, timestamp = ? " +
        					"where stop_id in (" + getParams(stopList.size()) + ")";
        	stmt = con.prepareStatement(sqlStatement);
        	stmt.setLong(1, getSession().getSysUserProfile().getID());
        	stmt.setTimestamp(2, java.sql.Timestamp.valueOf(LocalDateTime.now()));
        	for (int i = 0;i<stopList.size();i++){
        		stmt.setLong(i + 3, ((Stop)stopList.get(i)).getID());
        	}
        	stmt.executeUpdate();
        } catch (SQLException e) {
        	ExceptionHandlerServer.handle(e);
        } finally {
        	try {
        		DbUtils.close(stmt);
        	} catch (Exception e) {
        		ExceptionHandlerServer.handle(e);
        	}
        }    	
    }

    /**
     * updates clientdeliverynote record for stop position
     * @param stop_id
     * @param pos
     * @throws ServerArchipelException
     */
    public void updateClientDeliveryNotesForStopNumber(long stop_id,int pos) throws ServerArchipelException {
    	// Sets the stop number of all notes on the stop.
    	Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;	        
        String sqlStatement  = null;
        try {
        	sqlStatement = "update clientdeliverynote set stopnumber = ?," +
        					"systemuser_id = ?," +
        					"timestamp = ? " +
        					"where stop_id = ? ";
        	stmt = con.prepareStatement(sqlStatement);
        	stmt.setInt(1,pos);
        	stmt.setLong(2, getSession().getSysUserProfile().getID());
        	stmt.setTimestamp(3, java.sql.Timestamp.valueOf(LocalDateTime.now()));
        	stmt.setLong(4,stop_id);
        	stmt.executeUpdate();
        } catch (SQLException e) {
        	ExceptionHandlerServer.handle(e);
        } finally {
        	try {
        		DbUtils.close(stmt);
        	} catch (Exception e) {
        		ExceptionHandlerServer.handle(e);
        	}
        }    	
    }
    
    /**
     * updates customerspecific clientdeliverynote records of a route and delivery date without stop for the stop information as specified
     * @param customer_link_id identifier of customer
     * @param route_id identifier of route
     * @param deliverydate delivery date of the records to update
     * @param stopnumber actual stopnumber for new stop
     * @param routecontrol_id id of actual routecontrol record
     * @throws ServerArchipelException
     */
    public int updateClientDeliveryNotesForCustomerRouteDate(long customer_link_id,long route_id,java.sql.Date deliverydate,long stop_id, long routecontrol_id, int stopnumber,long deliverypoint_id) throws ServerArchipelException {
    	// Assigns a new stop to the customer's notes on the route and date that have no stop yet
    	// and whose client's delivery point, as resident or private person, matches; with
    	// deliverypoint_id -1 any delivery point matches. Returns the number of updated notes.
    	Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;	        
        String sqlStatement  = null;
        int result = 0;
        try {
			// The customer id appears in both halves of the delivery point subquery and is bound
			// twice.
			sqlStatement = "update clientdeliverynote\r\n"
					+ "   set stop_id         = ?,\r\n"
					+ "       routecontrol_id = ?,\r\n"
					+ "       stopnumber      = ?,\r\n"
					+ "       systemuser_id   = ?,\r\n"
					+ "       timestamp       = ?\r\n"
					+ " where clientdeliverynote_id in      \r\n"
					+ "       (select cdn.clientdeliverynote_id\r\n"
					+ "          from clientdeliverynote cdn, deliverypoint delp\r\n"
					+ "         where cdn.deliverydate = ?\r\n"
					+ "           and cdn.route_id = ?\r\n"
					+ "           and nvl(cdn.stop_id, 0) = 0\r\n"
					+ "           and delp.deliverypoint_id =\r\n"
					+ "               (select dp.deliverypoint_id\r\n"
					+ "                  from clientresident    cr,\r\n"
					+ "                       departmentroom    de,\r\n"
					+ "                       department        d,\r\n"
					+ "                       distributionpoint dp\r\n"
					+ "                 where cdn.client_link_id = cr.client_id\r\n"
					+ "                   and cr.departmentroom_id = de.departmentroom_id\r\n"
					+ "                   and de.department_id = d.department_id\r\n"
					+ "                   and de.distributionpoint_id = dp.distributionpoint_id\r\n"
					+ "\t\t\t\t\t\t\t\t\t\tand cdn.customer_link_id = ?\r\n"
					+ "                union \r\n"
					+ "                select cp.deliverypoint_id\r\n"
					+ "                  from clientprivateperson cp\r\n"
					+ "                 where cdn.client_link_id = cp.client_id\r\n"
					+ "\t\t\t\t\t\t\t\t\t\tand cdn.customer_link_id = ?)\r\n"
					+ (deliverypoint_id != -1 ? "and delp.deliverypoint_id = ?)":")");              
        	stmt = con.prepareStatement(sqlStatement);
        	int idx = 1;
        	stmt.setLong(idx++,stop_id);
        	stmt.setLong(idx++,routecontrol_id);
        	stmt.setInt(idx++,stopnumber);
        	stmt.setLong(idx++,getSession().getSysUserProfile().getID());
        	stmt.setTimestamp(idx++,java.sql.Timestamp.valueOf(LocalDateTime.now()));
        	stmt.setDate(idx++,deliverydate);
        	stmt.setLong(idx++,route_id);
        	stmt.setLong(idx++,customer_link_id);
        	stmt.setLong(idx++,customer_link_id);
        	if (deliverypoint_id != -1){
        		stmt.setLong(idx++,deliverypoint_id);
        	}
        	// The result stays 0 when the update fails.
        	result = stmt.executeUpdate();
        } catch (SQLException e) {
        	ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }
        return result;
    }

	/**
	 * Selects all client delivery notes that are not yet assigned to a route control.
	 * If ABSModules.RESIDENTDELNOTE is available, notes whose packing note has a given status are
	 * not considered.
	 *
	 * @param rc the route control
	 * @return the unassigned client delivery notes
	 * @throws ServerArchipelException
	 */
	public ArrayList<ClientDeliveryNote> getNotAssignedCDNs(RouteControl rc)
			throws ServerArchipelException {
		// Notes not yet on a route control whose customer has a stop of status 0 or 3 on the route
		// control at a matching or unset delivery point, processed in the current plant and not
		// invoiced on the note or any line.
		ArrayList<ClientDeliveryNote> allCDNs = new ArrayList<ClientDeliveryNote>();
		// Holds the plant id of the session's current business unit, compared with BU.PLANT_ID.
		long currentBU = getSession().getCurrentBusinessUnit().getPlant().getID();
		long rcID = rc.getID();
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = null;
		// With RESIDENTDELNOTE each union part gains packing note columns and a status-code
		// placeholder, so both the select and the binding depend on it.
		boolean hasRESIDENTDELNOTE = systemSettingsAndModulesMgr.hasModule(ABSModules.RESIDENTDELNOTE);
		try {
			// Only notes without an invoice line, neither on the note itself nor on one of its
			// lines, are selected. Residents and private persons are selected in two unioned parts.
			sqlStatement = "select DISTINCT "
											+ "CDN.CLIENTDELIVERYNOTE_ID,\n                "
											+ "CDN.CLIENTDELIVERYNOTENUMBER,\n                "
											+ "CDN.DELIVERYDATE,\n                "
											+ "c.CUSTOMER_ID,\n                "
											+ "c.CUSTOMERNUMBER,\n                "
											+ "cl.client_id,\n                "
											+ "cl.clientnumber,\n                "
											+ "dp.deliverypoint_id "
											+ (hasRESIDENTDELNOTE ? ",cdn.packingnote_id, pn.notenumber" : "")
											+ "  from Clientdeliverynote CDN \n"
											+ (hasRESIDENTDELNOTE ? " left OUTER JOIN packingnote pn ON cdn.packingnote_id = pn.packingnote_id " : "")
											+ "       ,STOP,\n       Client             cl,\n       clientresident     cr,\n       departmentroom     de,\n       department         d,\n       distributionpoint  dp,\n       CUSTOMER           c,\n       BUSINESSUNIT       BU\n "
											+ "where cdn.customer_link_id = c.customer_id\n   "
											+ "and cdn.client_link_id = cl.client_id\n   "
											+ "and cl.client_id = cr.client_id\n   "
											+ "and cr.departmentroom_id = de.departmentroom_id\n   "
											+ "and de.department_id = d.department_id\n   "
											+ "and de.distributionpoint_id = dp.distributionpoint_id\n   "
											+ "and d.customer_id = c.customer_id\n   "
											+ "AND STOP.ROUTECONTROL_ID = ?\n   "
											+ "AND STOP.CUSTOMER_LINK_ID = c.CUSTOMER_ID\n   "
											+ "AND nvl(CDN.ROUTECONTROL_ID, 0) = 0\n   "
											+ "and ((STOP.STATUS - 0) * (STOP.STATUS - 3) = 0)\n   "
											+ "AND (DP.DELIVERYPOINT_ID = STOP.DELIVERYPOINT_ID OR\n       "
											+ "nvl(STOP.DELIVERYPOINT_ID, 0) = 0)\n   "
											+ "AND CDN.PROCESSBUSINESSUNIT_ID = BU.BUSINESSUNIT_ID\n   "
											+ "AND BU.PLANT_ID = ?\n"
											+ "   AND cdn.invoiceline_id IS null" + "    AND NOT EXISTS (SELECT 1 FROM clientdeliverynoteline cdl WHERE cdl.clientdeliverinote_id=cdn.clientdeliverynote_id AND cdl.invoiceline_id IS NOT null)"
											+ (hasRESIDENTDELNOTE ? " AND (pn.packingnote_id IS null OR pn.status_id NOT IN (SELECT s.status_id FROM status s WHERE s.statustype = 'PN' AND s.code = ?)) " : "")
											+ "union all\n"
											+ "select DISTINCT CDN.CLIENTDELIVERYNOTE_ID,\n                "
											+ "CDN.CLIENTDELIVERYNOTENUMBER,\n                "
											+ "CDN.DELIVERYDATE,\n                "
											+ "c.CUSTOMER_ID,\n                "
											+ "c.CUSTOMERNUMBER,\n                cl.client_id\n,                "
											+ "cl.clientnumber,\n                "
											+ "dp.deliverypoint_id "
											+ (hasRESIDENTDELNOTE ? ",cdn.packingnote_id, pn.notenumber" : "")
											+ "  from Clientdeliverynote  CDN \n"
											+ (hasRESIDENTDELNOTE ? " LEFT OUTER JOIN packingnote pn ON cdn.packingnote_id = pn.packingnote_id " : "")
											+ "       ,STOP,\n       client              cl,\n       clientprivateperson cp,\n       CUSTOMER            c,\n       deliverypoint       dp,\n       BUSINESSUNIT        BU\n "
											+ "where cdn.customer_link_id = c.customer_id\n   "
											+ "and cdn.client_link_id = cl.client_id\n   "
											+ "and cl.client_id = cp.client_id\n   "
											+ "and cp.deliverypoint_id = dp.deliverypoint_id\n   "
											+ "AND STOP.ROUTECONTROL_ID = ?\n   "
											+ "AND STOP.CUSTOMER_LINK_ID = c.CUSTOMER_ID\n   "
											+ "AND nvl(CDN.ROUTECONTROL_ID, 0) = 0\n   "
											+ "and ((STOP.STATUS - 0) * (STOP.STATUS - 3) = 0)\n   "
											+ "AND (DP.DELIVERYPOINT_ID = STOP.DELIVERYPOINT_ID OR\n       "
											+ "nvl(STOP.DELIVERYPOINT_ID, 0) = 0)\n   "
											+ "AND CDN.PROCESSBUSINESSUNIT_ID = BU.BUSINESSUNIT_ID\n   "
											+ "AND BU.PLANT_ID = ? "
											+ "   AND cdn.invoiceline_id IS null" + "    AND NOT EXISTS (SELECT 1 FROM clientdeliverynoteline cdl WHERE cdl.clientdeliverinote_id=cdn.clientdeliverynote_id AND cdl.invoiceline_id IS NOT null)"
											+ (hasRESIDENTDELNOTE ? " AND (pn.packingnote_id IS null OR pn.status_id NOT IN (SELECT s.status_id FROM status s WHERE s.statustype = 'PN' AND s.code = ?))" : "");

			// In the query, (STOP.STATUS - 0) * (STOP.STATUS - 3) is 0 only for status 0 or 3:
			// status 3 gives 3 * 0 = 0, status 1 gives 1 * -2 = -2.
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setLong(index++, rcID);
			stmt.setLong(index++, currentBU);
			// Each union part binds route control, plant and, with the module, the packing note
			// status code 30 to exclude.
			if (hasRESIDENTDELNOTE) {
				stmt.setString(index++, "30");
			}
			stmt.setLong(index++, rcID);
			stmt.setLong(index++, currentBU);
			if (hasRESIDENTDELNOTE) {
				stmt.setString(index++, "30");
			}

			rs = stmt.executeQuery();

			ClientDeliveryNote cdn = null;
			while (rs.next()) {
				int idx = 1;
				cdn = new ClientDeliveryNote(rs.getLong(idx++));
				cdn.setNoteNumber(rs.getLong(idx++));
				cdn.setDeliveryDate(rs.getDate(idx++));
				Customer cust = new Customer(rs.getLong(idx++));
				cust.setNumber(rs.getLong(idx++));
				cdn.setCustomer(cust);
				Client client = new Client(rs.getLong(idx++));
				client.setClientNumber(rs.getLong(idx++));
				cdn.setClient(client);
				DeliveryPoint dp = new DeliveryPoint(rs.getLong(idx++));
				cdn.setDeliveryPoint(dp);
				if (hasRESIDENTDELNOTE) {
					PackingNote pn = new PackingNote(rs.getLong(idx++));
					pn.setNoteNumber(rs.getLong(idx++));
					// The packing note is outer joined; a missing one reads as number 0 and is not
					// attached.
					if (pn.getNoteNumber() > 0) {
						cdn.setPackingNote(pn);
					}
				}
				allCDNs.add(cdn);
			}

			return allCDNs;

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return null;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * Save (update) a CND: associate the CDN with the given route control and stop.
	 */
	public void linkCNDToRC(RouteControl rc, ClientDeliveryNote cdn, Stop stop)
			throws ServerArchipelException {
		// Links one note to a route control and stop, copying stop number, route and driving date
		// as delivery date; user and timestamp are not updated.
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		String sqlStatement = null;
		try {
			// this query also sets the delivery date to the driving date
			sqlStatement = "UPDATE clientdeliverynote cdn "
											+ "SET cdn.routecontrol_id = ?, cdn.stop_id = ?, cdn.stopnumber = ?, cdn.route_id = ?, cdn.deliverydate = ? "
											+ "WHERE cdn.clientdeliverynote_id = ?";
			stmt = con.prepareStatement(sqlStatement);

			int idx = 1;
			stmt.setLong(idx++, rc.getID());
			stmt.setLong(idx++, stop.getID());
			stmt.setLong(idx++, stop.getStopNumber());
			stmt.setLong(idx++, rc.getRoute().getID());
			stmt.setDate(idx++, rc.getDrivingDate());
			stmt.setLong(idx++, cdn.getID());
			stmt.executeUpdate();
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			try {
				DbUtils.close(stmt);
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}
		}

	}

	/**
	 * Links all client delivery notes of the given packing note to the stop, its route control
	 * and route.
	 */
	public void updateAllCDNsBelongingToPN(Stop stop, long pn_id) throws ServerArchipelException {
		// Same assignment for all notes of a packing note, taking route control, route and driving
		// date from the stop.
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		String sqlStatement = null;
		try {
			// this query also sets the delivery date to the driving date
			sqlStatement = "UPDATE clientdeliverynote cdn "
											+ "SET cdn.routecontrol_id = ?, cdn.stop_id = ?, cdn.stopnumber = ?, cdn.route_id = ?, cdn.deliverydate = ? "
											+ "WHERE cdn.packingnote_id = ?";
			stmt = con.prepareStatement(sqlStatement);

			int idx = 1;
			stmt.setLong(idx++, stop.getRouteControl().getID());
			stmt.setLong(idx++, stop.getID());
			stmt.setLong(idx++, stop.getStopNumber());
			stmt.setLong(idx++, stop.getRouteControl().getRoute().getID());
			stmt.setDate(idx++, stop.getRouteControl().getDrivingDate());
			stmt.setLong(idx++, pn_id);
			stmt.executeUpdate();
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			try {
				DbUtils.close(stmt);
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}
		}

	}

	/**
	 * True when the batch's notes have more than one distinct delivery date; COUNT DISTINCT
	 * ignores NULL dates.
	 */
	public boolean existMultipleDeliveryDatesInBatch(long batchID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			String sqlStatement = "select count(distinct DELIVERYDATE) "
											+ "  from CLIENTDELIVERYNOTE "
											+ " where BATCH_ID = ?";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, batchID);

			rs = stmt.executeQuery();

			if (!rs.next()) {
				return false;
			}

			return rs.getInt(1) > 1;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return false;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * Return a list with the status codes for the packing notes of client delivery notes on a
	 * given batch.
	 * 
	 * @param batchID the batch id
	 * @return the status codes
	 * @throws ServerArchipelException
	 */
	public List<String> getPackingNoteStatusForClientDelNotesInBatch(long batchID)
			throws ServerArchipelException {
		// One status code per note with a packing note, repeated for notes sharing a packing note;
		// empty when none or after a failure.
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<String> result = new ArrayList<String>();
		try {
			String sqlStatement = "select S.CODE "
											+ "  from CLIENTDELIVERYNOTE CDN, PACKINGNOTE PN, STATUS S "
											+ " where CDN.BATCH_ID = ? "
											+ "   and CDN.PACKINGNOTE_ID = PN.PACKINGNOTE_ID "
											+ "   and PN.STATUS_ID = S.STATUS_ID ";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, batchID);

			rs = stmt.executeQuery();

			while (rs.next()) {
				result.add(rs.getString(1));
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return result;
	}

	/**
	 * Batch update client delivery notes between a given customer, route and date . The new
	 * RouteControl, Stop and stopnumber will be set.
	 */
	public void batchUpdateClientDeliveryNotesForCustomerRouteDate(ArrayList<Stop> stops)
			throws ServerArchipelException {
		// Batch form of updateClientDeliveryNotesForCustomerRouteDate: one parameter set per stop,
		// sent in groups of 100.
		if (stops == null || stops.isEmpty()) {
			return;
		}

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		int count = 0;
		// Example: 250 stops are sent after 100 and 200, and the final executeBatch sends the last
		// 50.
		int batchSize = 100;

		String sql = "update clientdeliverynote\r\n   "
								 + "set stop_id         = ?,\r\n       "
								 + "routecontrol_id = ?,\r\n       "
								 + "stopnumber      = ?,\r\n       "
								 + "systemuser_id   = ?,\r\n       "
								 + "timestamp       = ?\r\n "
								 + "where clientdeliverynote_id in      \r\n       "
								 + "(select cdn.clientdeliverynote_id\r\n          "
								 + "from clientdeliverynote cdn, deliverypoint delp\r\n         "
								 + "where cdn.deliverydate = ?\r\n           "
								 + "and cdn.route_id = ?\r\n           "
								 + "and nvl(cdn.stop_id, 0) = 0\r\n           "
								 + "and delp.deliverypoint_id =\r\n               "
								 + "(select dp.deliverypoint_id\r\n                  "
								 + "from clientresident    cr,\r\n                       "
								 + "departmentroom    de,\r\n                       "
								 + "department        d,\r\n                       "
								 + "distributionpoint dp\r\n                 "
								 + "where cdn.client_link_id = cr.client_id\r\n                   "
								 + "and cr.departmentroom_id = de.departmentroom_id\r\n                   "
								 + "and de.department_id = d.department_id\r\n                   "
								 + "and de.distributionpoint_id = dp.distributionpoint_id\r\n\t\t\t\t\t\t\t\t\t\t"
								 + "and cdn.customer_link_id = ?\r\n                "
								 + "union \r\n                "
								 + "select cp.deliverypoint_id\r\n                  "
								 + "from clientprivateperson cp\r\n                 "
								 + "where cdn.client_link_id = cp.client_id\r\n\t\t\t\t\t\t\t\t\t\t"
								 + "and cdn.customer_link_id = ?)\r\n "
								 + "and (delp.deliverypoint_id = ? OR 1 = ?) )";

		try {
			stmt = con.prepareStatement(sql);
			for (Stop stop : stops) {
				// -1 when the stop has no route stop or no delivery point on it.
				long deliveryPointID = (stop.getRouteStop() != null && stop.getRouteStop()
																																	 .getDeliveryPoint() != null) ? stop.getRouteStop()
																																																			.getDeliveryPoint()
																																																			.getID()
																											: -1;
				int idx = 1;
				stmt.setLong(idx++, stop.getID());
				stmt.setLong(idx++, stop.getRouteControl().getID());
				stmt.setInt(idx++, stop.getStopNumber());
				stmt.setLong(idx++, getSession().getSysUserProfile().getID());
				stmt.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));
				stmt.setDate(idx++, stop.getRouteControl().getDrivingDate());
				// The route comes from the stop's route stop, so each stop must have one here.
				stmt.setLong(idx++, stop.getRouteStop().getRoute().getID());
				stmt.setLong(idx++, stop.getCustomer().getID());
				stmt.setLong(idx++, stop.getCustomer().getID());
				stmt.setLong(idx++, deliveryPointID);
				// "1 = ?" is only true (matching every delivery point) when the stop has none
				if (deliveryPointID > 0) {
					stmt.setLong(idx++, 2);
				} else {
					stmt.setLong(idx++, 1);
				}

				stmt.addBatch();
				count++;
				if (count % batchSize == 0) {
					stmt.executeBatch();
				}
			}
			// Sends any remainder; with an exact multiple of 100 the batch is empty.
			stmt.executeBatch();
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}

	/**
	 * Creates a link between a main client delivery note and a not main clientdeliverynote
	 * 
	 * @param mainClientDeliveryNoteID the id of the main client delivery note
	 * @param clientDeliveryNoteID the id of the secondary client delivery note
	 * @throws ServerArchipelException
	 */
	public void createLinkBetweenMainClientDeliveryNoteAndSecondary(
	                                                                long mainClientDeliveryNoteID,
	                                                                long clientDeliveryNoteID
	)
			throws ServerArchipelException {
		// Inserts a link row between main and secondary note with user and time.
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		try {
			String sqlStatement =
					"insert into CLIENTDELIVERYNOTELINK CDNL\r\n  "
							+ "(CDNL.MAINCLIENTDELIVERYNOTE_ID,\r\n   "
							+ "CDNL.CLIENTDELIVERYNOTE_ID,\r\n   "
							+ "CDNL.SYSTEMUSER_ID,\r\n   "
							+ "CDNL.TIMESTAMP)\r\n"
							+ "values\r\n  (?, ?, ?, ?)";

			stmt = con.prepareStatement(sqlStatement);

			stmt.setLong(1, mainClientDeliveryNoteID);
			stmt.setLong(2, clientDeliveryNoteID);
			stmt.setLong(3, getSysUserID());
			stmt.setTimestamp(4, Timestamp.valueOf(LocalDateTime.now()));

			stmt.execute();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}

	/**
	 * Retrieve the client delivery note that has the uniqueResidentialItemID scanned in the
	 * residentialitemscan table.
	 * 
	 * @param clientID the client id
	 * @param batchID the batch id
	 * @param uniqueResidentialItemID the id of the scanned unique residential item
	 * @return the client delivery note, or null if none is found
	 * @throws ServerArchipelException
	 */
	public ClientDeliveryNote getClientDelNoteForExtraBox(
	                                                      long clientID,
	                                                      long batchID,
	                                                      long uniqueResidentialItemID
	)
			throws ServerArchipelException {
		// Finds the client's note in the batch whose note number appears on a scan of the unique
		// item with transaction type 2, or null.
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			String sqlStatement = "select CDN.CLIENTDELIVERYNOTE_ID\r\n  "
											+ "from CLIENTDELIVERYNOTE CDN\r\n"
											+ "join RESIDENTIALITEMSCAN RSI\r\n    "
											+ "on RSI.CLIENTDELIVERYNOTENUMBER = CDN.CLIENTDELIVERYNOTENUMBER\r\n "
											+ "where CDN.CLIENT_LINK_ID = ?\r\n   "
											+ "and CDN.BATCH_ID = ?\t\t"
											+ "and RSI.TRANSACTIONTYPE_ID = ?\r\n   "
											+ "and RSI.UNIQUERESIDENTIALITEM_LINK_ID = ?";

			stmt = con.prepareStatement(sqlStatement);

			stmt.setLong(1, clientID);
			stmt.setLong(2, batchID);
			stmt.setLong(3, 2L);
			stmt.setLong(4, uniqueResidentialItemID);

			rs = stmt.executeQuery();

			if (!rs.next()) {
				return null;
			}

			return new ClientDeliveryNote(rs.getLong(1));
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return null;
	}

	/**
	 * Returns whether a CDN exists for the given batch id or not
	 * 
	 * @param batchID the batch id
	 * @return true if at least one CDN exists for the batch
	 * @throws ServerArchipelException
	 */
	public boolean existsCDNForBatch(long batchID) throws ServerArchipelException {
		// True when the batch has at least one note; false also after a failure.
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		long result = 0L;
		try {
			String sqlStatement = "select count(*)\r\n"
											+ "          from CLIENTDELIVERYNOTE CDN1\r\n"
											+ "         where CDN1.BATCH_ID = ? ";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, batchID);

			rs = stmt.executeQuery();

			if (rs.next()) {
				result = rs.getLong(1);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result > 0;
	}	
			
}
