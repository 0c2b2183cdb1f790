/*
 * Maps RagReason objects to the RAGREASON table and its linked tables, with Y/N strings for most
 * flags and ints for the charge-residual-insurance value and the bypass flag. The constructor
 * supplies the CREATE, STORE, LOAD and REMOVE SQL, and create, store and loadInfo bind and read
 * columns by position in exactly that order. getCollection builds a filtered list from
 * SelectionCriteria plus three pseudo-conditions for dialog, customer and business unit. The
 * before and after hooks keep at most one default undo-receive-PO reason and, after a save, at
 * most one lost-items reason. After each save they also run a stored procedure, store business
 * units and recompute FILTERBYBU from those links.
 */
package obvatia.dal.scan;

import obvatia.bl.ABSModules;
import obvatia.bl.PersistentObject;
import obvatia.bl.garment.RagReasonIlSubType;
import obvatia.bl.scan.BusinessUnitPerRagReason;
import obvatia.bl.scan.RagReason;
import obvatia.dal.DbUtils;
import obvatia.dal.DescriptionObjectPDHelper;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.garment.PDRagReasonIlSubType;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSNumberUtils;
import obvatia.util.SelectionCriteria;

import jakarta.annotation.PostConstruct;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

/**
 * Persistence delegate class for ragreason.
 */
@Repository
public class PDRagReason extends PersistenceDelegate<RagReason> {

	/**
	 * Loads and stores the per-language descriptions; it must be told its table in postConstruct
	 * before any description call.
	 */
	private final DescriptionObjectPDHelper pdDescriptionObject;
        
        /**
         * Used only when the AUSCUSTOM module is present, to load and write the invoice line
         * subtype linked to a reason.
         */
        private PDRagReasonIlSubType pdRagReasonIlSubType;
        
        /**
         * Consulted for the AUSCUSTOM module check in loadDetails and actionsAfterStorePO.
         */
        private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

	/**
	 * Constructor for PDRagReason.
	 */
	@Autowired
	public PDRagReason(DescriptionObjectPDHelper pdDescriptionObject) {
		super();
		this.pdDescriptionObject = pdDescriptionObject;
		
		// Thirteen placeholders: the id first, then the twelve values createOrStore binds in this
		// same order, ending with filterbybu.
		CREATE =  "insert into RAGREASON (ragreason_id, code, active, chargeresidualvalue, systemuser_id, timestamp, allowreissue, "
            		+ "processlostitems, defaultreasonundoreceivepo, chargeresidualinsurance, orcontentsitems, bypasscustomerinsurance,filterbybu) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
		// Same twelve values as CREATE but without the leading id; the id fills the last
		// placeholder, which is why createOrStore binds it at the end when not creating.
		STORE =   "update RAGREASON set code = ?, active = ?, chargeresidualvalue = ?, systemuser_id = ?,  timestamp = ?, "
            		+ "allowreissue = ?, processlostitems = ?, defaultreasonundoreceivepo = ?, chargeresidualinsurance = ?, orcontentsitems = ?, bypasscustomerinsurance= ?, filterbybu = ? where ragreason_id = ?";
		// loadInfo reads these columns by position starting at column 2, since column 1 is the id
		// it already holds.
		LOAD =    "select ragreason_id, code, active, chargeresidualvalue, systemuser_id, timestamp, allowreissue, "
            		+ "processlostitems, defaultreasonundoreceivepo, chargeresidualinsurance, orcontentsitems, bypasscustomerinsurance, filterbybu from RAGREASON where ragreason_id = ? ";
		REMOVE =  "delete from RAGREASON where ragreason_id = ?";
	}

	@PostConstruct
	public void postConstruct() {
		// Runs after injection and before any description load or store, which need the
		// RAGREASON_DESC table set here.
		pdDescriptionObject.initialize("RAGREASON_DESC");
	}
        
	@Override
	public ArrayList<RagReason> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs  = null;
		ArrayList<RagReason> al = null;
		// Three pseudo-conditions, found by field name, add joins or filters; their values are
		// kept in these locals because the conditions are removed from sc before the generic WHERE
		// is built.
		boolean filterForDialog = false;
		boolean filterForCustomerRagReason = false;
                boolean filterForCurrentBU = false;
		String dialogCode = null;
		long customerIDRagReason = -1;
		long currentBUID = -1;
		boolean loadDescriptions = true;
		if(sc  != null) {
			// The doNotLoadDescriptions flag is removed so getSQLWhere does not turn it into a
			// column condition; only a Boolean true value switches descriptions off.
			SelectionCriteria.ConditionObject co = sc.getConditionForField("doNotLoadDescriptions");
			if(co != null && co.getValue() instanceof Boolean && (Boolean)co.getValue()) {
				loadDescriptions = false;	
			}
			sc.removeCondition(co);		
		}
		
		try {
			if(sc != null && sc.getConditionForField("filterForDialog") !=  null) {
				filterForDialog = true;
				SelectionCriteria.ConditionObject co = sc.getConditionForField("filterForDialog");
				// The dialog code is a string, bound after the generic conditions.
				dialogCode = (String)co.getValue();
				sc.removeCondition(sc.getConditionForField("filterForDialog"));
			}
			if(sc != null && sc.getConditionForField("filterForCustomerRagReason") !=  null) {
				filterForCustomerRagReason = true;
				SelectionCriteria.ConditionObject co = sc.getConditionForField("filterForCustomerRagReason");
				// The value is cast to Long; any other type throws ClassCastException, which the
				// catch below passes to the handler.
				customerIDRagReason = (Long)co.getValue();
				sc.removeCondition(sc.getConditionForField("filterForCustomerRagReason"));
			}
                        if(sc != null && sc.getConditionForField("FILTERFORBU") !=  null) {
				filterForCurrentBU = true;
				SelectionCriteria.ConditionObject co = sc.getConditionForField("FILTERFORBU");
				currentBUID = (Long)co.getValue();
				sc.removeCondition(sc.getConditionForField("FILTERFORBU"));
			}
			String sqlStatement = "SELECT RR.RAGREASON_ID,RR.CODE,RR.ACTIVE,RR.CHARGERESIDUALVALUE, RR.SYSTEMUSER_ID, RR.TIMESTAMP, RR.ALLOWREISSUE, "
	                    		+ "RR.PROCESSLOSTITEMS, RR.DEFAULTREASONUNDORECEIVEPO, RR.CHARGERESIDUALINSURANCE, RR.orcontentsitems, RR.bypasscustomerinsurance "
					+ (!loadDescriptions ? " , " + getCFsDescriptionSubSelect("RR.RAGREASON_ID", "RAGREASON", String.valueOf(getSession().getCurrentLanguage().getID()) ) : " ");
			sqlStatement += "FROM RAGREASON RR ";
			if(filterForDialog) {
				sqlStatement += ", RAGREASONDIALOGS RRD, DIALOGS D ";
			}
			if(filterForCustomerRagReason) {
				sqlStatement += ", CUSTOMERRAGREASON CRR ";
			}
			// WHERE 0=0 lets every later fragment start with AND whichever filters are present.
			sqlStatement += "WHERE 0=0 ";
			// customer/product/size/finishing conditions are not columns of RAGREASON, drop them
			SelectionCriteria.ConditionObject co;	
			if(sc != null){
				// All four are dropped only when all four are present; if any is missing, the ones
				// present go on to getSQLWhere.
				if(sc.getConditionForField("customer_id") != null && sc.getConditionForField("product_id") != null && 
							sc.getConditionForField("sizedefinition_id") != null && sc.getConditionForField("finishingmethod_id") != null ){
					co = sc.getConditionForField("customer_id");
					sc.removeCondition(co);	
                    co = sc.getConditionForField("product_id");
                    sc.removeCondition(co);
					co = sc.getConditionForField("sizedefinition_id");
					sc.removeCondition(co);
					co = sc.getConditionForField("finishingmethod_id");
					sc.removeCondition(co);
				}
			}
			// A null result means no generic conditions remain, and then doBindVariables is
			// skipped.
			String sqlWhere = getSQLWhere(sc);
			if(sqlWhere != null) {
				sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
			}
			// The fixed filters go after the generic WHERE so their placeholders follow those of
			// sc; the binding below relies on this order.
			if(filterForDialog) {
				sqlStatement = sqlStatement.concat(" AND RRD.RAGREASON_ID = RR.RAGREASON_ID AND D.DIALOG_ID = RRD.DIALOG_ID AND RRD.SELECTABLE = 'Y' AND D.CODE = ? ");
			}
			if(filterForCustomerRagReason) {
				sqlStatement = sqlStatement.concat("AND RR.RAGREASON_ID = CRR.RAGREASON_ID  AND CRR.CUSTOMER_ID = ? ");
			}
                        if(filterForCurrentBU) {
				// A reason with FILTERBYBU = 'N' is shown to every business unit; otherwise it is
				// shown only if a BUSINESSUNITPERRAGREASON row links it to the given unit.
				sqlStatement = sqlStatement.concat("and (RR.FILTERBYBU = 'N' or exists (select 1 from BUSINESSUNITPERRAGREASON A  where A.BUSINESSUNIT_ID = ? and A.RAGREASON_ID = RR.RAGREASON_ID)) \r\n");
			}
			stmt = con.prepareStatement(sqlStatement);
			if (sqlWhere != null) {	
				doBindVariables(stmt, sc);
			}
			// The index starts at the number of remaining conditions plus one; with two conditions
			// and both dialog and customer filters, the dialog code goes to 3 and the customer id
			// to 4.
			int idx = (sc != null ? sc.getNoConditions() : 0) + 1;
			if(filterForDialog) {
				stmt.setString(idx++, dialogCode);
			}
			if(filterForCustomerRagReason) {
				stmt.setLong(idx++, customerIDRagReason);
			}
                        if(filterForCurrentBU) {
				stmt.setLong(idx++, currentBUID);
			}
			rs = stmt.executeQuery();
			// The fetch size is only the initial capacity; the list grows as rows are added.
			al = new ArrayList<>(rs.getFetchSize());

			while(rs.next()) {
				// Columns are read by position in SELECT order, so idx restarts at 1 for each row.
				idx = 1;
				long id = rs.getLong(idx++);				
				RagReason ragreason = new RagReason(id);
				ragreason.setCode(rs.getString(idx++));
				ragreason.setActive("Y".equals(rs.getString(idx++)));
				ragreason.setChargeResidualValue(("Y".equals(rs.getString(idx++))));			
				ragreason.setSystemUserID(rs.getLong(idx++));
				ragreason.setTimestamp(rs.getTimestamp(idx++));
				ragreason.setAllowReIssue("Y".equals(rs.getString(idx++)));
				// Descriptions come from the helper by id, one call per row; this reads no column,
				// so idx is not advanced.
				ragreason.setAllDescriptions(pdDescriptionObject.loadDescriptions(ragreason.getID()));
				ragreason.setProcessLostItems("Y".equals(rs.getString(idx++)));
	                        ragreason.setDefaultReasonUndoReceivePO("Y".equals(rs.getString(idx++)));
				// CHARGERESIDUALINSURANCE is an int, not a Y/N flag, and BYPASSCUSTOMERINSURANCE
				// counts as true only when it is 1.
				ragreason.setChargeResidualInsurance(rs.getInt(idx++));
	                        ragreason.setOrContentsItems("Y".equals(rs.getString(idx++)));
				ragreason.setBypassCustomerInsurance(rs.getInt(idx++) == 1);
				al.add(ragreason);
			}
		} 
		catch(Exception e) {
			// If the handler returns instead of throwing, al is returned as it stands, null when
			// the failure came before the query ran.
			ExceptionHandlerServer.handle(e);
		}
		finally {
			// The connection belongs to Transaction and stays open; only the result set and
			// statement are closed.
			DbUtils.close(rs, stmt);
		}
		
		return al;
	}

	/**
	 * Method loadInfo.
	 * @param stmt
	 * @param po
	 * @throws Exception
	 */
	@Override
	public void loadInfo(PreparedStatement stmt, RagReason po) throws Exception {
		ResultSet rs = null;
		
		try {
			RagReason ragreason = po;
			int idx = 1;
			// stmt is prepared from LOAD, whose only placeholder is the id.
			stmt.setLong(idx++, ragreason.getID());
			rs = stmt.executeQuery();
		
			if (!rs.next()) {
				// A missing row raises an SQLException with error code 1403, the same code
				// createOrStore uses when an update touches no row.
				throw new SQLException("", "", 1403);
			}
			
			// idx is already 2 after binding the parameter, which lines up with column 2, the
			// code.
			ragreason.setCode(rs.getString(idx++));
			ragreason.setActive("Y".equals(rs.getString(idx++)));
			ragreason.setChargeResidualValue("Y".equals(rs.getString(idx++)));
			ragreason.setSystemUserID(rs.getLong(idx++));
			ragreason.setTimestamp(rs.getTimestamp(idx++));
			ragreason.setAllowReIssue("Y".equals(rs.getString(idx++)));
			ragreason.setProcessLostItems("Y".equals(rs.getString(idx++)));          
                        ragreason.setDefaultReasonUndoReceivePO("Y".equals(rs.getString(idx++)));
                        ragreason.setChargeResidualInsurance(rs.getInt(idx++));
			// The description load reads no column, so the positional reads around it stay
			// aligned.
			ragreason.setAllDescriptions(pdDescriptionObject.loadDescriptions(ragreason.getID()));
                        ragreason.setOrContentsItems("Y".equals(rs.getString(idx++)));
                        ragreason.setBypassCustomerInsurance(rs.getInt(idx++) == 1);
                        // Only this single-row load fills filterByBU, since getCollection does not
                        // select that column.
                        ragreason.setFilterByBU("Y".equals(rs.getString(idx++)));
		}
		finally {
			DbUtils.close(rs);
		}
	}
        
        @Override
        public void loadDetails(RagReason ragReason) throws ServerArchipelException {
            
            // The subtype is loaded only with the AUSCUSTOM module and for a saved reason; it is
            // attached only when the load found a subtype id above zero, otherwise the reason
            // keeps its current value.
            if (systemSettingsAndModulesMgr.hasModule(ABSModules.AUSCUSTOM) && ragReason.getID() > 0) {
                RagReasonIlSubType ragReasonIlSubType = new RagReasonIlSubType(ragReason.getID());
                pdRagReasonIlSubType.loadInfo(ragReasonIlSubType);
                if (ragReasonIlSubType.getInvoiceLineSubtypeID() > 0) {
                    ragReason.setRagReasonIlSubType(ragReasonIlSubType);
                }
            }
            // Business units are loaded for every reason, keyed by its id.
            ragReason.setBusinessUnits(genericLoadAll(ragReason.getID(), BusinessUnitPerRagReason.class));
        }

	//The same behaviour for create and store operation. We store the descriptions from the form
	//on the secondary table in both cases
	/**
	 * Method createOrStore.
	 * @param stmt
	 * @param po PersistentObject
	 * @param sysUserID long
	 * @param createOperation boolean
	 * @return long
	 * @throws Exception
	 */
	public long createOrStore(PreparedStatement stmt, PersistentObject po, long sysUserID, boolean createOperation) throws Exception {
		// id stays 0 on the store path, so store returns 0 and only create returns the new id.
		long id = 0;
		int idx = 1;
		RagReason ragreason = (RagReason)po;
		
		if (createOperation) {
			// The new id is drawn before the insert and bound as the first CREATE placeholder.
			id = getTableNextID(Transaction.getConnection(), "RAGREASON");
			stmt.setLong(idx++, id);
		}
		stmt.setString(idx++, ragreason.getCode());
		stmt.setString(idx++, ragreason.isActive() ? "Y" : "N");	
		stmt.setString(idx++, ragreason.isChargeResidualValue() ? "Y" : "N");
		stmt.setLong(idx++, sysUserID);
		// The server's current time is written, not the timestamp held by the object.
		stmt.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));
		stmt.setString(idx++, ragreason.isAllowReIssue() ? "Y" : "N");
		stmt.setString(idx++, ragreason.isProcessLostItems() ? "Y" : "N");
                stmt.setString(idx++, ragreason.isDefaultReasonUndoReceivePO() ? "Y" : "N");
                stmt.setInt(idx++, ragreason.getChargeResidualInsurance());
                stmt.setString(idx++, ragreason.isOrContentsItems() ? "Y" : "N"); 	
                stmt.setInt(idx++, ragreason.isBypassCustomerInsurance() ? 1 : 0);
                stmt.setString(idx++, ragreason.isFilterByBU() ? "Y" : "N"); 	
		if (!createOperation) {
			// On update the id fills the thirteenth placeholder, the WHERE clause of STORE.
			stmt.setLong(idx++, po.getID());
		}
		int rows = stmt.executeUpdate();
		// An update that matches no row fails with the 1403 error; an insert is not checked this
		// way.
		if (!createOperation && rows == 0) {
			throw new SQLException("", "", 1403);
		}
		
		// Descriptions are written after the main row, under the new id on create or the object's
		// id on store.
		if(createOperation) {
			pdDescriptionObject.storeDescriptions(id, sysUserID, ragreason.getAllDescriptions());
		}
		else {
			pdDescriptionObject.storeDescriptions(ragreason.getID(), sysUserID, ragreason.getAllDescriptions());	
		}
		
		return id;
	}

	@Override
	public long create(PreparedStatement stmt, RagReason po, long sysUserID) throws Exception {
		return createOrStore(stmt, po, sysUserID, true);
	}

	@Override
	public void store(PreparedStatement stmt, RagReason po, long sysUserID) throws Exception {
		createOrStore(stmt, po, sysUserID, false);	
	}
	
	@Override
	public String getDBColumnByProperty(String property) {
		// Maps property names to columns of getCollection's RR alias; names must match exactly as
		// spelled, with their mixed case, any other name throws IllegalArgumentException and a
		// null name fails on the first equals.
		if (property.equals("active")) {
			return "RR.ACTIVE";
		}
		else if (property.equals("CHARGERESIDUALVALUE")) {
			return "RR.CHARGERESIDUALVALUE";
		}
		else if (property.equals("PROCESSLOSTITEMS")) {
			return "RR.PROCESSLOSTITEMS";
		}
                else if ("id".equals(property)) {
			return  "RR.RAGREASON_ID";
		}else if (property.equals( "ORCONTENTSITEMS")) {
			return "RR.ORCONTENTSITEMS";
		}
		else {
			throw new IllegalArgumentException("Wrong property : " + property);
		}
	}
         
        /**
         * Keeps at most one reason flagged for lost items: when the saved reason has the flag, it
         * is cleared on every other row, and when it lacks it no SQL runs.
         */
        private void updateProcessLostItems(PersistentObject obj) throws ServerArchipelException {
            RagReason rag = (RagReason)obj;
            if (!rag.isProcessLostItems()) {
                return;
            }
            Connection con = Transaction.getConnection();
            PreparedStatement stmt = null;
            try {
                String sqlStatement  = "update RAGREASON set PROCESSLOSTITEMS = 'N' "
                                             + "where RAGREASON_ID <> ? and PROCESSLOSTITEMS = 'Y' ";
                stmt = con.prepareStatement(sqlStatement);
                stmt.setLong(1, rag.getID());
                stmt.executeUpdate();
            }
            catch(Exception e) {
                ExceptionHandlerServer.handle(e);
            }
            finally {
                DbUtils.close(stmt);
            }
        }

	/**
	 * Calls the database procedure with the reason id and the session's system user profile id.
	 */
	private void insertRagReasonCodeDialogs(RagReason obj) throws ServerArchipelException {
		Connection conn = null;
		CallableStatement stmt = null;
		try {
			String sqlStr = "{call PACK_UTILITIES.InsertRagReasonCodeDialogs(?, ?)} ";
			conn = Transaction.getConnection();
            stmt = conn.prepareCall(sqlStr);
			stmt.setLong(1, obj.getID());
			stmt.setLong(2, getSession().getSysUserProfile().getID());
			stmt.execute();
		}
        catch(SQLException ex) {
                    // SQL errors are logged and rethrown as ServerArchipelException; other
                    // exceptions go to the general handler.
                    ExceptionHandlerServer.handleWithLogOnly(ex, ex.getMessage());
                    throw new ServerArchipelException("", ex.getMessage(), ex);
        }
        catch(Exception ex) {
                    ExceptionHandlerServer.handle(ex);
        }
        finally {
			DbUtils.close(stmt);		
		}
	}
	
	@Override
	protected void actionsAfterStorePO(RagReason obj) throws ServerArchipelException {
		// The exclusive flags are fixed first; FILTERBYBU is recomputed last because it counts the
		// business-unit links that genericStoreAll has just written.
		super.actionsAfterStorePO(obj);
		updateProcessLostItems(obj);
                updateDefaultReasonUndoReceivePO(obj);
		insertRagReasonCodeDialogs(obj);
                if (systemSettingsAndModulesMgr.hasModule(ABSModules.AUSCUSTOM)) {
                    pdRagReasonIlSubType.createUpdateDelete(obj.getID(), obj.getRagReasonIlSubType());
                }
                
                genericStoreAll(obj.getID(), obj.getBusinessUnits());
                
                updateFilterByBUFlag(obj.getID());
	}
	
	@Override
	protected void actionsAfterCreatePO(RagReason obj) throws ServerArchipelException {
		// A new reason gets the same follow-up work as a stored one.
		actionsAfterStorePO(obj);
	}
        
        //code added for importshuttle process
    public RagReason getRagReasonForImportShuttleProcess() throws ServerArchipelException {
		// Returns the reason coded '-', else the one with the lowest id, else null; only id and
		// code are filled.
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		RagReason rr = null;
		try {
			String sqlStatement  = "SELECT RR.RAGREASON_ID, RR.CODE \n"
						+ "FROM RAGREASON RR \n" 
						+ "WHERE RR.CODE = '-' ";

			stmt = con.prepareStatement(sqlStatement);
			rs = stmt.executeQuery();
			
			if(rs.next()) {
				int idx = 1;	
				rr = new RagReason(rs.getLong(idx++));
				rr.setCode(rs.getString(idx++));				
			}
            else {
                // The first result set and statement are closed before the variables are reused,
                // so the finally block closes the second pair.
                DbUtils.close(rs, stmt);
                sqlStatement  = "SELECT RR.RAGREASON_ID, RR.CODE \n"
						+ "FROM RAGREASON RR \n"
                        + "ORDER BY RR.RAGREASON_ID ";
				stmt = con.prepareStatement(sqlStatement);
				rs = stmt.executeQuery();
				if(rs.next()) {
					int idx = 1;
					rr = new RagReason(rs.getLong(idx++));
					rr.setCode(rs.getString(idx++));
			}
            }
        }
		catch(Exception e) {
			ExceptionHandlerServer.handle(e);
		}
		finally {
			DbUtils.close(rs, stmt);
		}
		
		return rr;
	}
	//end code added for importshuttle process 
        
        
        @Override
	protected void actionsBeforeCreatePO(RagReason obj) throws ServerArchipelException {
		RagReason rag = obj;
                // Counts every row; when the table is still empty, the first reason created
                // becomes the default for undo receive PO.
                String sql = "SELECT COUNT(*) FROM RAGREASON C WHERE 1 = 1 ";
                // The count falls back to 0 if the result cannot be read as a number.
                int count = ABSNumberUtils.toInt(selectOneColumnGeneric(sql), 0);
                if (count == 0) {
                    rag.setDefaultReasonUndoReceivePO(true);
                }
	}
         
        /**
         * When the saved reason is the default, the flag is cleared on every other row, leaving it
         * the only default.
         */
        protected void updateDefaultReasonUndoReceivePO(PersistentObject obj) throws ServerArchipelException {
            RagReason rag = (RagReason)obj;
            if (!rag.isDefaultReasonUndoReceivePO()) {
                return;
            }
            Connection con = Transaction.getConnection();
            PreparedStatement stmt = null;

            int rows = 0;
            try {
                String sqlStatement = " UPDATE RAGREASON RR SET RR.DEFAULTREASONUNDORECEIVEPO='N' WHERE RR.RAGREASON_ID <> ? ";
                stmt = con.prepareStatement(sqlStatement);
                int index = 1;
                stmt.setLong(index++, rag.getID());
                rows = stmt.executeUpdate();
            }
            catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            } 
            finally {
                DbUtils.close(stmt);
            }
        }
        
        @Override
	protected void actionsBeforeRemovePO(long id) throws ServerArchipelException {
            // The reason being removed is loaded first; only if it is the default is another
            // reason promoted, so a default remains.
            RagReason rag = new RagReason(id);
            loadInfo(rag);
            if (!rag.isDefaultReasonUndoReceivePO()) {
                return;
            }
            // All reasons without filters and without ORDER BY, so which one is promoted depends
            // on the order the database returns.
            ArrayList rest = getCollection(null);
            if (rest == null || rest.isEmpty()) {
                return;
            }
            Iterator it = rest.iterator();
            // Only the first element other than the removed reason is promoted. Later elements are ignored.
            while (it.hasNext()) {
                RagReason r = (RagReason)it.next();
                if (r.getID() == id) {
                    continue;
                }
                // The row is reloaded in full so storeInfo writes back every column, including
                // FILTERBYBU, which getCollection does not read.
                loadInfo(r);
                r.setDefaultReasonUndoReceivePO(true);
                storeInfo(r);
                break;
            }
        }
        
        /**
         * Returns a RagReason holding only the id of the first row with that code, or null when
         * none matches.
         */
        public RagReason getRagReasonForCode(String code) throws ServerArchipelException {
            Connection con = Transaction.getConnection();
            PreparedStatement stmt = null;
            ResultSet rs = null;
		try {
			String sqlStatement  = "SELECT RAGREASON_ID FROM RAGREASON WHERE CODE = ? ";
			stmt = con.prepareStatement(sqlStatement);
                        stmt.setString(1, code);
			rs = stmt.executeQuery();
			if(rs.next()) {
				return new RagReason(rs.getLong(1));
                        }
		}
		catch(Exception e) {
			ExceptionHandlerServer.handle(e);
		}
                finally {
                    DbUtils.close(rs, stmt);
		}
        return null;
	}
        
        /**
         * The reason is reached through REASONLINKTORAGREASON, and the join with REASONCODE
         * requires that reason code row to exist; only the id of the first match is filled.
         */
        public RagReason getRagReasonForReasonCode(long reasonCodeId) throws ServerArchipelException {
            Connection con = Transaction.getConnection();
            PreparedStatement stmt = null;
            ResultSet rs = null;
            try {
                String sqlStatement  = "select RR.RAGREASON_ID \r\n"
                        + "  from REASONLINKTORAGREASON RLINK, REASONCODE RC, RAGREASON RR\r\n"
                        + " where RLINK.REASONCODE_ID = RC.REASONCODE_ID\r\n"
                        + "   and RLINK.RAGREASON_ID = RR.RAGREASON_ID\r\n"
                        + "   and RLINK.REASONCODE_ID = ? ";
                stmt = con.prepareStatement(sqlStatement);
                stmt.setLong(1, reasonCodeId);
                rs = stmt.executeQuery();
		if(rs.next()) {
                    return  new RagReason(rs.getLong(1));
                }
            }
            catch(Exception e) {
                ExceptionHandlerServer.handle(e);
            }
            finally {
                DbUtils.close(rs, stmt);
            }
            return null;
        }
        
        /**
         * Maps reason id to invoice line subtype for reasons in both the given history rows and
         * ragReasonsIds; the ids are written into the SQL text, not bound, and a later row for the
         * same reason replaces an earlier one.
         */
        public HashMap<Long, Long> getRagReasonIlSubtype(List<Long> ochIds, List<Long> ragReasonsIds) throws ServerArchipelException {
            Connection con = Transaction.getConnection();
            PreparedStatement stmt = null;
            ResultSet rs = null;
            HashMap<Long, Long> ragReasonIlSubTypes = new HashMap<>();
            try {
                String sqlStatement  = "select RAGILSUBTYPE.RAGREASON_ID, ILS.SUBTYPE \r\n" +
                        "  from OUTOFCIRCULATIONHISTORY OOCH, RAGREASONILSUBTYPE RAGILSUBTYPE, INVOICELINESUBTYPE ILS\r\n" +
                        " where OOCH.RAGREASON_ID = RAGILSUBTYPE.RAGREASON_ID \r\n" +
                        " and RAGILSUBTYPE.INVOICELINESUBTYPE_ID = ILS.INVOICELINESUBTYPE_ID \r\n" +
                        " and " + prepareConditionsForSqlInSplitted("OOCH.OUTOFCIRCULATIONHISTORY_ID", ochIds, ochIds.size()) +
                        " and " + prepareConditionsForSqlInSplitted("RAGILSUBTYPE.RAGREASON_ID", ragReasonsIds, ragReasonsIds.size());
                stmt = con.prepareStatement(sqlStatement);
                rs = stmt.executeQuery();
                while (rs.next()) {
                    ragReasonIlSubTypes.put(rs.getLong(1), rs.getLong(2));
                }
            }
            catch(Exception e) {
                ExceptionHandlerServer.handle(e);
            }
            finally {
                DbUtils.close(rs, stmt);
            }
            return ragReasonIlSubTypes;
        }
        
        /**
         * Sets 'Y' when the reason has at least one business-unit link, else 'N', so a reason
         * saved with filterByBU true but no units ends up 'N'.
         */
        private void updateFilterByBUFlag(long ragReasonID) throws ServerArchipelException {
            Connection con = Transaction.getConnection();
            PreparedStatement stmt = null;
            try {
                String sqlStatement  = "update RAGREASON RR set RR.FILTERBYBU = \r\n" +
                        "case \r\n" +
                        "  when (select count(1) from BUSINESSUNITPERRAGREASON A where A.RAGREASON_ID = RR.RAGREASON_ID) >= 1\r\n" +
                        "    then 'Y'\r\n" +
                        "  else\r\n" +
                        "    'N'\r\n" +
                        "    end \r\n" +
                        "   where RR.RAGREASON_ID = ? ";
                stmt = con.prepareStatement(sqlStatement);
                stmt.setLong(1, ragReasonID);
                stmt.executeUpdate();
            }
            catch(Exception e) {
                ExceptionHandlerServer.handle(e);
            }
            finally {
                DbUtils.close(stmt);
            }
        }

}
