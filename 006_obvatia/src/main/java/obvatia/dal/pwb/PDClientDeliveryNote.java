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

@Repository
public class PDClientDeliveryNote extends PersistenceDelegate<ClientDeliveryNote> {

	/* PERSISTENCE DELEGATE INFORMATION */

	public PDClientDeliveryNote() {
		super();
		
			CREATE = getSQLInsert();
			STORE = getSQLUpdate();
			REMOVE = getSQLDelete();
			LOAD = getSQLSelectOneRecord();
			LOCK_AND_GET_UPD_INFO = getLockAndGetUpdateInfo();
			TABLENAME = "CLIENTDELIVERYNOTE";
			TABLENAME_ID = "CLIENTDELIVERYNOTE_ID";
		}

	private PDBusinessUnit pdBusinessUnit;

	private PDBatch pdBatch;

	private PDClientDeliveryNoteLine pdClientDeliveryNoteLine;
	
	private PDClient pdClient;
	
	private PDPackingNote pdPackingNote;

	private PDWorkstation pdWorkstation;

	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;
	
	/**
	 * Returns the ids of matching delivery notes as Long values, or null when an exception was
	 * handled.
	 */
	public ArrayList getCollectionForClientDeliveryNoteReport(long buID, long customerID, long minDepartment, long maxDepartment, long minClient, long maxClient, int year, int week, long minBatchnr, long maxBatchnr, long minNote, long maxNote, Date minDate, Date maxDate) throws ServerArchipelException{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList al = null;
		try {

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
					// The date range is added only when minDate is set; maxDate is then bound as
					// well and is expected to be non-null.
					if (minDate != null)
						sqlStatement += "and cdn.deliverydate between ? and ? ";
					
			stmt = con.prepareStatement(sqlStatement);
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
			// Parameters 13 and 14 exist only when the date clause was appended above, so this
			// test must match the earlier one.
			if (minDate != null){
				stmt.setDate(13, minDate);
				stmt.setDate(14, maxDate);
			}
			rs = stmt.executeQuery();
			al = new ArrayList(rs.getFetchSize());
			while (rs.next()) {
				Long clDelNoteId = rs.getLong(1);
				al.add(clDelNoteId);
			}
			return al;
		}
		catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return null;
		}
		finally {
			DbUtils.close(rs, stmt);
		}
	}

	public Batch getBatchForPresort(long clientID, Date date)
			throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// Batches with status 3 or 4 are left out; the rows are ordered by delivery date so
			// the earliest upcoming note's batch is returned.
			String sqlStatement = "select b.batch_id from clientdeliverynote cdn, batch b " +
					"where cdn.client_link_id = ? and cdn.deliverydate >= ? "+
					"and cdn.batch_id = b.batch_id and b.status != 3 and b.status != 4 order by cdn.deliverydate ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, clientID);
			stmt.setDate(2, date);
			rs = stmt.executeQuery();
			// With no note on or after the given date, the result is null.
			if (!rs.next())
				return null;
			Batch b = new Batch(rs.getLong(1));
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
	 * Returns null when a SQLException was handled, and an empty list when nothing matched.
	 */
	@Override
	public ArrayList<ClientDeliveryNote> getCollection(SelectionCriteria sc)
			throws ServerArchipelException

	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<ClientDeliveryNote> al = null;
		java.sql.Date deliveryDate = null;
		
		long route_id = -1;
		try {
			SelectionCriteria.ConditionObject co = null;
			long filterForProcessingOrInternalBusinessUnitId = -1;
			ArrayList<Long> residentialDeliveryNoteIds = null;
			boolean checkPresortBatchNotClosed = false;
			long filterForServicedPlant = -1;
			if (sc != null) {
				// Special conditions are taken out of the criteria before getSQLWhere runs, so the
				// generic builder never sees field names it cannot map to columns.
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

				co = sc.getConditionForField("RESIDENTIAL_DELIVERY_NOTE_IDS");
				if (co != null) {
					// The ids in this condition are matched against cdn.packingnote_id, not
					// against the delivery note id, and each id takes one placeholder in the IN
					// list.
					residentialDeliveryNoteIds = (ArrayList<Long>) co .getValue();
					sc.removeCondition(co);
				}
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
				
				// A delivery date condition is only consumed when a route is given; without a
				// route it stays in the criteria and is handled by the generic where clause.
				if(route_id > 0) {
					co = sc.getConditionForField("deliveryDate");
					if (co != null) {
						java.util.Date date = (java.util.Date) co.getValue();
						java.sql.Date sqlDate = new java.sql.Date(date.getTime());
						deliveryDate = sqlDate;
						sc.removeCondition(co);
					}
				}
			}
			String sqlStatement = " select " + getSQLSelectAllColumns()
					+ " from " + getSQLSelectAllTables() + " where "
					+ getSQLSelectAllWhere();
			if (filterForProcessingOrInternalBusinessUnitId > 0) {
				// The same business unit id is bound four times, once for each place it can match:
				// process, internal processing, invoice unit on the note, or invoice unit on any
				// of its lines.
				sqlStatement += " AND (cdn.PROCESSBUSINESSUNIT_ID = ? "
						+ "or cdn.INTERNALPROCESSINGBU_ID = ? "
						+ " or cdn.invoicebusinessunit_id = ?\n"
						+ " or exists ( select 1 from clientdeliverynoteline cdl where cdl.clientdeliverinote_id = cdn.clientdeliverynote_id\n    and cdl.invoicebusinessunit_id = ?)) ";
			}
			if (filterForServicedPlant > 0) {
				sqlStatement += " and CDN.PROCESSBUSINESSUNIT_ID in \n       (select BU.BUSINESSUNIT_ID \n          from BUSINESSUNIT BU where BU.PLANT_ID = ?) \n   and CDN.INTERNALPROCESSINGBU_ID = ? ";
			}
			if (residentialDeliveryNoteIds != null
					&& !residentialDeliveryNoteIds.isEmpty()) {
				sqlStatement += " AND "
						+ prepareConditionsForSqlInSplitted("cdn.packingnote_id", residentialDeliveryNoteIds.size());
			}
			if (checkPresortBatchNotClosed) {
				// A note with no matching presort batch row counts as not closed, because nvl
				// turns the missing value into 'N'.
				sqlStatement += " AND nvl((select pb.closed "
						+ "        from presortbatch pb "
						+ "       where pb.batch_id = cdn.batch_id "
						+ "         and pb.presortnumber = cdn.presortnumber), 'N') = 'N' ";
			}
			
			// Only the route condition tests route_id > -1, so a route_id of 0 would still pass
			// here; in practice deliveryDate is only read when route_id > 0, which makes this
			// block run only for positive route ids.
			if(deliveryDate != null && route_id > -1) {
				sqlStatement += " AND cdn.routecontrol_id =\n"
						+ "    (SELECT rc.routecontrol_id\n       FROM routecontrol rc\n"
						+ "      WHERE rc.route_id = ?\n        AND rc.drivingdate = ?\n"
						+ ") AND cdn.routecontrol_id IS NOT null ";
			}
			String sqlWhere = getSQLWhere(sc);
			if (sqlWhere != null)
				sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
			// Placeholders are bound in the same order the fragments were appended: business unit
			// (4), serviced plant (2), packing note ids (one per id), route and date (2), then the
			// generic criteria. Adding a fragment means adding its binds at the matching position.
			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			if (filterForProcessingOrInternalBusinessUnitId > 0) {
				stmt.setLong(idx++, filterForProcessingOrInternalBusinessUnitId);
				stmt.setLong(idx++, filterForProcessingOrInternalBusinessUnitId);
				stmt.setLong(idx++, filterForProcessingOrInternalBusinessUnitId);
				stmt.setLong(idx++, filterForProcessingOrInternalBusinessUnitId);
			}
			if (filterForServicedPlant > 0) {
				stmt.setLong(idx++, filterForServicedPlant);
				// The second plant parameter is the session's current business unit, not a value
				// from the criteria, so results depend on who is logged in.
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
					idx  = setFieldsFromRS(1, clientdeliverynote, rs, false);
					al.add(clientdeliverynote);
			}
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	}
	
	/**
	 * The process business unit is always loaded, while invoice unit and weighing category are
	 * loaded only when present. The batch and the tax total are loaded only on request.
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
		
			clientdeliverynote.setTaxAmount(getTaxAmount(clientdeliverynote.getID()));
		}
	}	
	
	/**
	 * Returns the sum of over amount plus tax amount over all tax rows of the note. It returns
	 * null when there are no rows, since SUM then yields SQL NULL, and also when an error was
	 * handled.
	 */
	public Double getTaxAmount(long cdnID) throws ServerArchipelException{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		Double ret = null;
		try {
			String sqlStatement = " select SUM(cdnt.overamount + cdnt.taxamount)  "
					+ "from clientdeliverynotetax cdnt where cdnt.clientdeliverinote_id = ? ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, cdnID);
			rs = stmt.executeQuery();
			if(rs.next()){
				double d = rs.getDouble(1);
				// This check keeps "no tax rows" distinct from a real total of 0.0.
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
			
}
