/*
 * Reads wearer, garment, repair, lost-item and setting data with hand-written Oracle SQL and turns
 * the rows into wearer objects and response DTOs. Each querying method borrows the shared
 * connection from Transaction, binds its parameters in the order the placeholders appear in the
 * built SQL, maps the rows, and closes only its own result set and statement in a finally block.
 * Two row folders, one for unique-item details and one for per-location counts, rely on their
 * query placing rows for the same code or inventory line next to each other. Status ids are
 * resolved by type and code through the cache or pdStatus. Lost-item flags selected here are
 * removed one by one through pdUniqueItemFlag.
 */
package obvatia.dal.garment.mua;

import obvatia.bl.customer.Customer;
import obvatia.bl.delivery.Status;
import obvatia.bl.garment.DTOWearerForUI;
import obvatia.bl.garment.MUAWearerProfile;
import obvatia.bl.garment.Wearer;
import obvatia.bl.scan.UniqueItemFlag;
import obvatia.bl.session.AppServerCache;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.dal.DbUtils;
import obvatia.dal.IPersistenceDelegateBasic;
import obvatia.dal.Transaction;
import obvatia.dal.delivery.PDStatus;
import obvatia.dal.scan.PDUniqueItemFlag;
import obvatia.dto.DTONumber;
import obvatia.dto.mua.request.LoginWithGarmentRequestDTO;
import obvatia.dto.mua.response.GarmentPerWearerDTO;
import obvatia.dto.mua.response.RepairTypeDTO;
import obvatia.dto.mua.response.UniqueItemRepairDTO;
import obvatia.dto.mua.response.UniqueItemsPerWearerInventoryDTO;
import obvatia.dto.mua.response.WearerInventoryDTO;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSStringUtils;
import obvatia.util.ExceptionHandler;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Repository;

/**
 * Errors in each query go to ExceptionHandlerServer, or to ExceptionHandler in
 * getAllWearerRepairs. If the handler returns, the method falls through to its default result,
 * such as an empty list, zero, null or -1.
 */
@Repository
public class PDMyUniformAssistant implements IPersistenceDelegateBasic {

	/**
	 * Resolves a Status by its type and code. getWearerByUniqueItemCode reads the resolved id for
	 * each result row.
	 */
	private PDStatus pdStatus;
	/**
	 * Removes one flag from one unique item. deleteWearerLostItemFlags calls it for each item its
	 * query finds.
	 */
	private PDUniqueItemFlag pdUniqueItemFlag;
	/**
	 * Maps a status type, code and session locale to a status id. Several queries bind the id for
	 * type UI, code 20 (or work-order codes) instead of joining a status table.
	 */
	private AppServerCache appServerCache;

	/**
	 * Get list of wearers that have garment in their inventory with corresponding
	 * idCode
	 * 
	 * @param useSecondaryId - flag indicating whether secondaryIDs should be searched
	 * @param request - request parameters
	 * @return a list of wearers
	 * @throws ServerArchipelException
	 */
	public List<DTOWearerForUI> getWearerByUniqueItemCode(boolean useSecondaryId, LoginWithGarmentRequestDTO request) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<DTOWearerForUI> wearers = new ArrayList<DTOWearerForUI>();
		Wearer wearer = null;

		try {

			// Second branch of the CTE, appended only when useSecondaryId is true. It adds one
			// more placeholder, so the binding below sends the id code a second time. Union, not
			// union all, keeps a single row for an item found by both its primary and its
			// secondary id.
			String sqlStmtForSecondaryID = 
					"union " + 
					"select UI.UNIQUEITEM_ID as UNIQUEITEM_ID, " + 
					"        UI.STATUS_ID     as STATUS_ID " + 
					"   from SECONDARYUNIQUEITEM SUI, " + 
					"        UNIQUEITEM UI " + 
					"  where UI.UNIQUEITEM_ID = SUI.UNIQUEITEM_ID" +
					" and "+ (request.isFullIDCode() ?  " SUI.SECONDARYID = ?" : " SUBSTR(SUI.SECONDARYID, LENGTH(SUI.SECONDARYID) - 4, 5) = ?");		
			
			// When the request has no full id code, only the last five characters of the stored id
			// are compared. For a 10-character id, SUBSTR starts at 10 - 4 = 6 and takes
			// characters 6 to 10. The CTE gathers matching items with their status. The outer
			// query keeps owners whose inventory line has DATEINACTIVE after today and who belong
			// to the requested customer.
			String sqlStatement = 
					"with UNIQUEITEMSFORIDCODE as " + 
							"(select UI.UNIQUEITEM_ID as UNIQUEITEM_ID, " + 
							"        UI.STATUS_ID     as STATUS_ID " + 
							"   from UNIQUEITEM UI" +
							" where " + (request.isFullIDCode() ?  " UI.PRIMARYID = ? " : " SUBSTR(UI.PRIMARYID, LENGTH(UI.PRIMARYID) - 4, 5) = ?") + (useSecondaryId ? sqlStmtForSecondaryID : "") + ")" +
					
							"select W.WEARER_ID, W.DATEINACTIVE, UNIQUEITEMSFORIDCODE.STATUS_ID " + 
							"  from UNIQUEITEMSFORIDCODE, " + 
							"       UNIQUEITEMNONPOOL UINP, " + 
							"       WEAREREMPLOYMENT WE, " + 
							"       WEARER W, " + 
							"       WEARERINVENTORY WI " + 
							" where UNIQUEITEMSFORIDCODE.UNIQUEITEM_ID = UINP.UNIQUEITEM_ID" +
							"   and UINP.WEAREREMPLOYMENT_ID = WE.WEAREREMPLOYMENT_ID" + 
							"		and WI.WEARERINVENTORY_ID = UINP.WEARERINVENTORY_ID" +
							"   and WE.WEARER_ID = W.WEARER_ID" + 
							"		and WI.DATEINACTIVE > ? " + 
							" 	and W.CUSTOMER_ID = ? ";

			stmt = con.prepareStatement(sqlStatement);

			// Placeholders in order are: primary code, secondary code (only with useSecondaryId),
			// today's date, customer id. The index has to advance exactly as the SQL was
			// assembled.
			int index = 1;
			stmt.setString(index++, request.getIdCode());
			if (useSecondaryId) {
				stmt.setString(index++, request.getIdCode());
			}
			stmt.setDate(index++, Date.valueOf(LocalDate.now()));
			stmt.setLong(index, request.getCustomerID());
			
			rs = stmt.executeQuery();

			// One entry is added per joined row, so a wearer matched through two items or
			// inventory lines appears more than once.
			while (rs.next()) {
				wearer = new Wearer(rs.getLong(1));
				wearer.setDateInactive(rs.getDate(2));
				long statusID = rs.getLong(3);
				// Looks up the status with type UI and code 20 through pdStatus. The row is marked
				// only when the item's status id equals that status's id.
				Status statusInCirc = new Status();
				statusInCirc.setStatusType("UI");
				statusInCirc.setCode("20");
				pdStatus.loadByUniqueIndex(statusInCirc);
				DTOWearerForUI dtoWearerForUI = new DTOWearerForUI();
				dtoWearerForUI.setWearer(wearer);
				dtoWearerForUI.setStatusInCircForUI(statusID == statusInCirc.getID());
				wearers.add(dtoWearerForUI);
			}

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return wearers;
	}
	
	/**
	 * Get details for unique items for wearerInventory
	 * 
	 * @param wearerID - id of wearer that have garment
	 * @param wearerInventoryID - id for wearerInventory
	 * @param wearerLanguageID - languageID for wearer
	 * @param customerLanguageID - languageID for customer
	 * @return uniqueItemsPerGarment - a list of uniqueItems
	 * @throws ServerArchipelException
	 */
	public List<UniqueItemsPerWearerInventoryDTO> getAllUniqueItemDetailsForWearerInventory(long wearerID, long wearerInventoryID, long wearerLanguageID, long customerLanguageID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<UniqueItemsPerWearerInventoryDTO> uniqueItemsPerGarment = new ArrayList<UniqueItemsPerWearerInventoryDTO>();

		try {
			// Items are limited to the status with type UI and code 20, resolved for the current
			// session's locale.
			long statusID = appServerCache.getStatusID("UI", "20", ServerSessionMgr.getCurrentSession().getLocale());
			// Taken once, so the three date placeholders all compare against the same day.
			Date sysdate = Date.valueOf(LocalDate.now());
			// Gives one row per item and matching flag, because of the left join on flags started
			// on or before today. An item with two flags therefore yields two rows with the same
			// code. The shown code is the secondary id when it is shorter than the primary id;
			// otherwise, including when there is no secondary id, it is the primary id. Flag text
			// comes in the wearer's language, falling back to the customer's. The language ids are
			// longs concatenated into the SQL, while the other values are bound.
			String sqlStatement = 
					"select (case " + 
					"        when LENGTH(SUI.SECONDARYID) < LENGTH(UI.PRIMARYID) then " + 
					"         SUI.SECONDARYID " + 
					"        else " + 
					"         UI.PRIMARYID " + 
					"       end) as UNIQUEITEMCODE, " + 
					"		coalesce ((select FD.DESCRIPTION from FLAG_DESC FD where FD.FLAG_ID = UIF.FLAG_ID and FD.LANGUAGE_ID = " + wearerLanguageID + ")," + 
					"                       (select FD.DESCRIPTION from FLAG_DESC FD where FD.FLAG_ID = UIF.FLAG_ID and FD.LANGUAGE_ID = " + customerLanguageID + ")) as FUTUREACTION, " +
					"       UI.STAYCHANGEDATE, " + 
					"       S.LOCATION, " + getDeliveryDate() +  
					"  from UNIQUEITEMNONPOOL UINP, " + 
					"       WEAREREMPLOYMENT  WE, " + 
					"       WEARERINVENTORY   WI, " + 
					"       UNIQUEITEM        UI " +
					"  left outer join SECONDARYUNIQUEITEM SUI " + 
					"    on SUI.UNIQUEITEM_ID = UI.UNIQUEITEM_ID " + 
					"  left outer join UNIQUEITEMFLAG UIF " + 
					"    on (UIF.UNIQUEITEM_ID = UI.UNIQUEITEM_ID and UIF.STARTDATE <= ? ), STAY S, WEARER W" + 
					" where UINP.WEARERINVENTORY_ID = WI.WEARERINVENTORY_ID " + 
					"   and UINP.WEAREREMPLOYMENT_ID = WE.WEAREREMPLOYMENT_ID " + 
					"   and WE.WEAREREMPLOYMENT_ID = WI.WEAREREMPLOYMENT_ID " + 
					"   and UI.UNIQUEITEM_ID = UINP.UNIQUEITEM_ID " + 
					"   and S.STAY_ID = UI.STAY_ID " + 
					"   and W.WEARER_ID = WE.WEARER_ID" +
					"   and UI.STATUS_ID = ? " + 
					"   and WI.DATEACTIVE <= ? " + 
					"   and WI.DATEINACTIVE >= ? " + 
					"   and WE.WEARER_ID = ? " + 
					"   and WI.WEARERINVENTORY_ID = ? " +
					" order by WI.WEARERINVENTORY_ID";

			stmt = con.prepareStatement(sqlStatement);
			
			// Binding follows the placeholders in order: flag start date, status id, inventory
			// active-from, inventory active-to, wearer id, inventory id.
			int index = 1;
			stmt.setDate(index++, sysdate);
			stmt.setLong(index++, statusID);
			stmt.setDate(index++, sysdate);
			stmt.setDate(index++, sysdate);
			stmt.setLong(index++, wearerID);
			stmt.setLong(index, wearerInventoryID);
			
			rs = stmt.executeQuery();
			// Folds rows that share a code into one DTO per item.
			getResultSetAndSetUniqueItemsPerGarment(rs, uniqueItemsPerGarment);
			
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return uniqueItemsPerGarment;
	}

	/**
	 * Loads and sets the result set into uniqueItemsPerGarment list
	 * @param rs - result set with uniqueItems from database
	 * @param uniqueItemsPerGarment
	 * @throws SQLException
	 */
	private void getResultSetAndSetUniqueItemsPerGarment(ResultSet rs, List<UniqueItemsPerWearerInventoryDTO> uniqueItemsPerGarment) throws SQLException {
		UniqueItemsPerWearerInventoryDTO currentUniqueItem;
		// Holds no code from the query yet, so the first row always opens a new entry. Only a row
		// directly after one with the same code is merged, so rows for one code must arrive next
		// to each other.
		UniqueItemsPerWearerInventoryDTO previousUniqueItem = new UniqueItemsPerWearerInventoryDTO();
		while (rs.next()) {
			int index = 1;
			String currentUniqueItemCode = rs.getString(index++);
			// A repeated code only adds its flag text. For rows (A, Repair) then (A, Wash), the
			// DTO ends with "Repair; Wash". If the first row had no flag, the stored text is empty
			// and a later text replaces it. A null text on a repeat row changes nothing.
			if (currentUniqueItemCode.equals(previousUniqueItem.getIdCode())) {
				String futureAction = rs.getString(index);
				if("".equals(previousUniqueItem.getFutureAction())) {
					previousUniqueItem.setFutureAction(futureAction == null ? "" : futureAction);
				} else if(futureAction != null) {
					previousUniqueItem.setFutureAction(previousUniqueItem.getFutureAction() + "; " + futureAction);
				}	
			} else {
				currentUniqueItem = new UniqueItemsPerWearerInventoryDTO();
				currentUniqueItem.setIdCode(currentUniqueItemCode);
				// A null flag text is stored as an empty string, which the merge branch tests for.
				String futureAction = rs.getString(index++);
				currentUniqueItem.setFutureAction(futureAction == null ? "" : futureAction);
				currentUniqueItem.setStayChangeDate(rs.getDate(index++));
				// Location 2 is kept only when the latest delivery date is today or earlier. With
				// no date or a future date, the item is reported as location 1. Other location
				// values pass through unchanged.
				int location = rs.getInt(index++);
				if(location == 2) {
					LocalDate deliveryDate = null;
					Date packingNoteDelDate = rs.getDate(index);
					if (packingNoteDelDate != null) {
						deliveryDate = packingNoteDelDate.toLocalDate();
					}
					if (deliveryDate != null && (deliveryDate.isEqual(LocalDate.now()) || deliveryDate.isBefore(LocalDate.now()))) {
						currentUniqueItem.setLocation(2);
					} else {
						currentUniqueItem.setLocation(1);
					}
				} else {
					currentUniqueItem.setLocation(location);
				}  
				// Kept so the following row can be merged into it when its code matches.
				previousUniqueItem = currentUniqueItem;
				uniqueItemsPerGarment.add(currentUniqueItem);
			}	
		}
	}

	/**
	 * Returns the subquery selecting the latest delivery date for a unique item
	 * @return
	 */
	private String getDeliveryDate() {
		// Correlated on the outer alias UI, so it can only be spliced into queries that name
		// UNIQUEITEM as UI. The inner query sorts the item's delivery scans newest first, and
		// ROWNUM = 1 on the outer level then keeps the newest. The left join yields a null date
		// when that scan has no packing note, and an item without scans also yields null.
		return " (select X.DELIVERYDATE" + 
		"          from (select PN.DELIVERYDATE" + 
		"                  from DELIVERYSCAN DS" + 
		"                  left outer join PACKINGNOTE PN" + 
		"                    on PN.PACKINGNOTE_ID = DS.PACKINGNOTE_ID" + 
		"                 where DS.UNIQUEITEM_LINK_ID = UI.UNIQUEITEM_ID" + 
		"                 order by DS.SCANTIMESTAMP desc) X" + 
		"         where ROWNUM = 1) as DELIVERYDATE ";
	}

	/**
	 * Returns product description and product ID for wearerInventory
	 * @param wearerID
	 * @param wearerLanguageID - languageID for wearer
	 * @param customerLanguageID - languageID for customer
	 * @return
	 * @throws ServerArchipelException
	 */
	public List<GarmentPerWearerDTO> getProductsAndImagesForWearerInventory(long wearerID, long wearerLanguageID, long customerLanguageID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<GarmentPerWearerDTO> products = new ArrayList<GarmentPerWearerDTO>();

		try {
			// Only unique items with status type UI, code 20 count toward the products.
			long statusID = appServerCache.getStatusID("UI", "20", ServerSessionMgr.getCurrentSession().getLocale());
			// Distinct collapses the per-item rows, so several items or inventory lines of one
			// product give a single description/id pair. The description is in the wearer's
			// language or else the customer's. Only inventory lines inactive after today are
			// included.
			String sqlStatement = 
					"select distinct coalesce ((select PD.DESCRIPTION from PRODUCT_DESC PD where PD.PRODUCT_ID = P.PRODUCT_ID AND PD.LANGUAGE_ID = "
					+ wearerLanguageID + "), " + 
					"                       (select PD.DESCRIPTION from PRODUCT_DESC PD where PD.PRODUCT_ID = P.PRODUCT_ID AND PD.LANGUAGE_ID = "
					+ customerLanguageID + ")), " + 
					" 		P.PRODUCT_ID " +
					" from WEARERINVENTORY WI, " + 
					"	WEAREREMPLOYMENT WE, " + 
					"	WEARER W, " + 
					"	PRODUCT P, " + 
					" UNIQUEITEMNONPOOL UINP, " + 
					" UNIQUEITEM UI " + 
					" where WI.WEAREREMPLOYMENT_ID = WE.WEAREREMPLOYMENT_ID " + 
					"	and W.WEARER_ID = WE.WEARER_ID " + 
					"	and WI.PRODUCT_ID = P.PRODUCT_ID" + 
					" and UINP.WEARERINVENTORY_ID = WI.WEARERINVENTORY_ID" +
					" and UI.UNIQUEITEM_ID = UINP.UNIQUEITEM_ID" +
					" and WI.DATEINACTIVE > ? " + 
					"	and W.WEARER_ID = ? " + 
					" and UI.STATUS_ID = ?";

			stmt = con.prepareStatement(sqlStatement);

			stmt.setDate(1, Date.valueOf(LocalDate.now()));
			stmt.setLong(2, wearerID);
			stmt.setLong(3, statusID);
			rs = stmt.executeQuery();
			while (rs.next()) {
				GarmentPerWearerDTO productForWearerInv = new GarmentPerWearerDTO();
				productForWearerInv.setProductDescription(rs.getString(1));
				productForWearerInv.setProductID(rs.getLong(2));
				products.add(productForWearerInv);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return products;
	}

	/**
	 * Returns the number of active garments for a wearer 
	 * 
	 * @param wearerID - id of wearer that have garment
	 * @return result - number of active garments
	 * @throws ServerArchipelException
	 */
	public int getNrOfActiveGarments(long wearerID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		int result = 0;

		try {
			long statusID = appServerCache.getStatusID("UI", "20", ServerSessionMgr.getCurrentSession().getLocale());
			
			// Counts items with status UI/20 on inventory lines whose active window contains today
			// (DATEACTIVE <= today <= DATEINACTIVE), reached through the given wearer's
			// employments.
			String sqlStatement = " select count(UINP.UNIQUEITEM_ID) " + 
					"  from UNIQUEITEMNONPOOL UINP, " + 
					"       WEAREREMPLOYMENT  WE, " + 
					"       WEARERINVENTORY   WI, " + 
					"       UNIQUEITEM        UI " +
					" where UINP.WEARERINVENTORY_ID = WI.WEARERINVENTORY_ID " + 
					"   and UINP.WEAREREMPLOYMENT_ID = WE.WEAREREMPLOYMENT_ID " + 
					"   and WE.WEAREREMPLOYMENT_ID = WI.WEAREREMPLOYMENT_ID " + 
					"   and UI.UNIQUEITEM_ID = UINP.UNIQUEITEM_ID" +
					"   and UI.STATUS_ID = ? " + 
					"   and WI.DATEACTIVE <= ? " + 
					"   and WI.DATEINACTIVE >= ? " + 
					"   and WE.WEARER_ID = ? ";
			
			stmt = con.prepareStatement(sqlStatement);
			
			int idx = 1;
			stmt.setLong(idx++, statusID);
			stmt.setDate(idx++, Date.valueOf(LocalDate.now()));
			stmt.setDate(idx++, Date.valueOf(LocalDate.now()));
			stmt.setLong(idx++, wearerID);
			
			rs = stmt.executeQuery();
			if (rs.next()) {
				result = rs.getInt(1);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}

	/**
	 * Returns the number of uniqe garments for a wearer that have flag repair 
	 * 
	 * @param wearerID - wearerID
	 * @return result - number of garments with repair = Y
	 * @throws ServerArchipelException
	 */
	public int getNrOfRepairs(long wearerID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		int result = 0;

		try {
			// Counts one per UNIQUEITEMFLAG row whose flag has REPAIR = 'Y', for items on the
			// wearer's employments. No date or status filter applies, so an item carrying two
			// repair flags adds 2.
			String sqlStatement = " select count(UIF.UNIQUEITEM_ID) " + 
					"  from UNIQUEITEMNONPOOL UINP, " + 
					"       WEAREREMPLOYMENT  WE, " + 
					"       UNIQUEITEM        UI, " +
					"       UNIQUEITEMFLAG    UIF, " +
					"       FLAG              F " +
					" where UINP.WEAREREMPLOYMENT_ID = WE.WEAREREMPLOYMENT_ID " + 
					"   and UI.UNIQUEITEM_ID = UINP.UNIQUEITEM_ID " + 
					"   and UI.UNIQUEITEM_ID = UIF.UNIQUEITEM_ID " +
					"   and F.FLAG_ID = UIF.FLAG_ID " +
					"   and F.REPAIR = 'Y' " +
					"   and WE.WEARER_ID = ? ";
			
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, wearerID);
			rs = stmt.executeQuery();
			if (rs.next()) {
				result = rs.getInt(1);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}


	/**
	 * Returns the number of garments for a wearer that are lost
	 * (LostItemsHistory entries with status 0) 
	 * 
	 * @param wearerID - wearerID
	 * @return result - number of lost items
	 * @throws ServerArchipelException
	 */
	public int getNrOfLostAndFound(long wearerID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		int result = 0;

		try {
			// Status 0 is bound as the second parameter. An ungrouped count always returns exactly
			// one row, so next() is called below without checking its result.
			String sqlStatement = "select count(LIH.LOSTITEMSHISTORY_ID) from LOSTITEMSHISTORY LIH where LIH.WEARER_ID = ? and LIH.STATUS = ?";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, wearerID);
			stmt.setLong(2, 0);
			rs = stmt.executeQuery();
			rs.next();
			result = rs.getInt(1);
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}

	/**
	 * Get basic details for a wearer
	 * 
	 * @param wearerID
	 * @return wearer
	 * @throws ServerArchipelException
	 */
	public Wearer getWearerDetails(long wearerID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		Wearer wearer = new Wearer();

		try {
			// Inner join with MUAWEARERPROFILE. A wearer without a profile row returns nothing,
			// and the method then returns the blank Wearer created above rather than null.
			String sqlStatement = "select W.FIRSTNAME, " + 
					"       W.FULLNAME, " + 
					"       W.EMBLEMNAME, " + 
					"       W.EMAILADDRESS,\t\tW.LANGUAGE_ID, \t\tMWP.PIN, " + 
					"       MWP.PHONENUMBER " + 
					" from WEARER W, " + 
					"      MUAWEARERPROFILE MWP " + 
					" where W.WEARER_ID = ? " + 
					" and W.WEARER_ID = MWP.WEARER_ID";

			stmt = con.prepareStatement(sqlStatement);

			stmt.setLong(1, wearerID);
			rs = stmt.executeQuery();

			if (rs.next()) {
				int index = 1;
				wearer = new Wearer(wearerID);
				wearer.setFirstName(rs.getString(index++));
				wearer.setFullName(rs.getString(index++));
				wearer.setEmblemName(rs.getString(index++));
				wearer.setEmailAddress(rs.getString(index++));
				wearer.setLanguageID(rs.getLong(index++));
				// The profile object is created here and filled from the last two columns, PIN and
				// phone number.
				wearer.setMuaWearerProfile(new MUAWearerProfile(wearerID));
				wearer.getMuaWearerProfile().setPin(rs.getString(index++));
				wearer.getMuaWearerProfile().setPhoneNumber(rs.getString(index++));
			}

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return wearer;
	}

	/**
	 * Get all repairs for a wearer (from REPAIRHISTORY and UNIQUEITEMFLAG tables)
	 * Set status for repairs from REPAIRHISTORY as completed and repairs found in UNIQUEITEMFLAG as pending
	 * @param wearerID
	 * @param wearerLanguageID - languageID for wearer
	 * @param customerLanguageID - languageID for customer
	 * @return allGarmentRepairs 
	 * @throws ServerArchipelException
	 */
	public List<UniqueItemRepairDTO> getAllWearerRepairs(long wearerID, long wearerLanguageID, long customerLanguageID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<UniqueItemRepairDTO> allGarmentRepairs = new ArrayList<UniqueItemRepairDTO>();

		try {
			// The first column marks the source of the row. It is 1 for repair flags from
			// UNIQUEITEMFLAG started on or before today, and 2 for REPAIRHISTORY rows of category
			// 1 on items with status UI/20. Both halves return six matching columns, so union all
			// stacks them without removing repeats. A flag's repair type is its FREETEXTITEM text
			// before the first ';': for "Zip;sleeve", instr gives 4 and substr(…, 0, 3) gives
			// "Zip". With no ';', the length is -1, substr returns null, and nvl falls back to the
			// whole text. The status id is concatenated into the SQL, so only three placeholders
			// remain.
			String sqlStatement = "select 1, UIF.STARTDATE, " + 
					"		coalesce ((select PD.DESCRIPTION from PRODUCT_DESC PD where PD.PRODUCT_ID = UI.PRODUCT_ID AND PD.LANGUAGE_ID = " + wearerLanguageID +"), " + 
					"                       (select PD.DESCRIPTION from PRODUCT_DESC PD where PD.PRODUCT_ID = UI.PRODUCT_ID AND PD.LANGUAGE_ID = " + customerLanguageID +")), " + 
					"		(case when length(SUI.SECONDARYID) < length(UI.PRIMARYID) " + 
					"			then SUI.SECONDARYID else UI.PRIMARYID end) as UNIQUEITEMID, " + 
					"		nvl(substr(UIF.FREETEXTITEM, 0, instr(UIF.FREETEXTITEM, ';')-1), UIF.FREETEXTITEM) as Repair_Type, UIF.FREETEXTITEM " + 
					" from UNIQUEITEMNONPOOL UINP " + 
					" join UNIQUEITEM UI " + 
					" on UI.UNIQUEITEM_ID = UINP.UNIQUEITEM_ID " + 
					" left outer join SECONDARYUNIQUEITEM SUI " + 
					" on SUI.UNIQUEITEM_ID = UI.UNIQUEITEM_ID " + 
					" join UNIQUEITEMFLAG UIF " + 
					" on UIF.UNIQUEITEM_ID = UINP.UNIQUEITEM_ID " + 
					" join FLAG F " + 
					" on F.FLAG_ID = UIF.FLAG_ID " + 
					" join WEAREREMPLOYMENT WE " +
					" on WE.WEAREREMPLOYMENT_ID = UINP.WEAREREMPLOYMENT_ID " +
					" join WEARER W " +
					" on W.WEARER_ID = WE.WEARER_ID " + 
					" where W.WEARER_ID = ? " + 
					" and F.REPAIR = 'Y'" + 
					" and UIF.STARTDATE <= ?" + 
					" union all " + 
					"select 2, RH.REPAIRDATE, " + 
					"		coalesce ((select PD.DESCRIPTION from PRODUCT_DESC PD where PD.PRODUCT_ID = UI.PRODUCT_ID AND PD.LANGUAGE_ID = " + wearerLanguageID +"), " + 
					"                       (select PD.DESCRIPTION from PRODUCT_DESC PD where PD.PRODUCT_ID = UI.PRODUCT_ID AND PD.LANGUAGE_ID = " + customerLanguageID + ")), " +
					"		(case when length(SUI.SECONDARYID) < length(UI.PRIMARYID) " + 
					"			then SUI.SECONDARYID else UI.PRIMARYID end) as UNIQUEITEMID, " + 
					"		'', coalesce ((select DESCRIPTION from REPAIRTYPE_DESC where REPAIRTYPE_DESC.REPAIRTYPE_ID = RH.REPAIRTYPE_ID and REPAIRTYPE_DESC.LANGUAGE_ID = " + wearerLanguageID + "), " + 
					"                    (select DESCRIPTION from REPAIRTYPE_DESC where REPAIRTYPE_DESC.REPAIRTYPE_ID = RH.REPAIRTYPE_ID and REPAIRTYPE_DESC.LANGUAGE_ID = " + customerLanguageID + ")) " + 
					"from REPAIRHISTORY RH " + 
					"join REPAIRTYPE RT " + 
					"on RH.REPAIRTYPE_ID = RT.REPAIRTYPE_ID " + 
					"join UNIQUEITEM UI " + 
					"on RH.UNIQUEITEM_LINK_ID = UI.UNIQUEITEM_ID " + 
					"join UNIQUEITEMNONPOOL UINP " + 
					"on UINP.UNIQUEITEM_ID = UI.UNIQUEITEM_ID " + 
					"join WEAREREMPLOYMENT WE " + 
					"on UINP.WEAREREMPLOYMENT_ID = WE.WEAREREMPLOYMENT_ID " + 
					"join WEARER W " + 
					"on WE.WEARER_ID = W.WEARER_ID " + 
					"left outer join SECONDARYUNIQUEITEM SUI " + 
					"on SUI.UNIQUEITEM_ID = UI.UNIQUEITEM_ID " + 
					"where UI.STATUS_ID = " + appServerCache.getStatusID("UI", "20", ServerSessionMgr.getCurrentSession().getLocale()) + " and RT.CATEGORY = 1" +
					"and W.WEARER_ID = ?";

			stmt = con.prepareStatement(sqlStatement);

			// Placeholders are the wearer id and today's date for the flag half, then the wearer
			// id again for the history half.
			stmt.setLong(1, wearerID);
			stmt.setDate(2, Date.valueOf(LocalDate.now()));
			stmt.setLong(3, wearerID);

			rs = stmt.executeQuery();

			while (rs.next()) {
				// Column 1 holds the source marker, so mapping starts at column 2 and the marker
				// is read last to pick the status text. History rows carry '' in column 5, which
				// Oracle treats as null, so their repair type is null and their description comes
				// from column 6.
				int index = 2;
				UniqueItemRepairDTO currentGarmentRepair = new UniqueItemRepairDTO();
				currentGarmentRepair.setRepairDate(rs.getDate(index++));
				currentGarmentRepair.setProductDesc(rs.getString(index++));
				currentGarmentRepair.setIdCode(rs.getString(index++));
				currentGarmentRepair.setRepairType(rs.getString(index++));
				currentGarmentRepair.setRepairDesc(rs.getString(index++));
				if (rs.getInt(1) == 1) {
					currentGarmentRepair.setStatus("Pending");
				} else {
					currentGarmentRepair.setStatus("Completed");
				}
				allGarmentRepairs.add(currentGarmentRepair);
			}
		} catch (Exception e) {
			ExceptionHandler.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return allGarmentRepairs;
	}

	/**
	 * Get details for the wearerInventories
	 * @param wearerID
	 * @return garmentsPerWearer - a list of wearerInventories
	 * @throws ServerArchipelException
	 */
	public List<WearerInventoryDTO> getGarmentsPerWearer(long wearerID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<WearerInventoryDTO> garmentsPerWearer = new ArrayList<WearerInventoryDTO>();

		try {
			// Items are limited to status type UI, code 20 for the current session's locale.
			long statusID = appServerCache.getStatusID("UI", "20", ServerSessionMgr.getCurrentSession().getLocale());
			// Gives one row per unique item on an inventory line active today, ordered by
			// inventory id so the rows of one line are adjacent. Column 7 is a window count giving
			// every row the item total of its line. Column 8 counts the item's flags that have
			// REPAIR = 'Y' or that match an automatic flag with id 3 or 29; AND binds tighter than
			// OR in that test.
			String sqlStatement = "select WI.WEARERINVENTORY_ID," + getDeliveryDate() +
					",        S.LOCATION, " + 
					"       WI.CHANGESPERWEEK, " + 
					"       WI.PRODUCT_ID, " + 
					"       WI.SIZEDEFINITION_ID, " + 
					"       count(UINP.UNIQUEITEM_ID) OVER(partition by WI.WEARERINVENTORY_ID) as \"activegarments\"," +
					"				(select count(UIF.FLAG_ID) from UNIQUEITEMFLAG UIF,   " + 
					"                            FLAG F, AUTOMATICFLAG AF where UIF.UNIQUEITEM_ID = UI.UNIQUEITEM_ID  " + 
					"                            and UIF.FLAG_ID = F.FLAG_ID and (F.REPAIR = 'Y' or F.FLAG_ID = AF.FLAG_ID  " + 
					"                            and AF.AUTOMATICFLAG_ID in (3, 29)))" +
					"  from UNIQUEITEMNONPOOL UINP, " + 
					"       WEAREREMPLOYMENT  WE, " + 
					"       WEARERINVENTORY   WI, " + 
					"       UNIQUEITEM        UI, " + 
					"       STAY              S " +
					" where UINP.WEARERINVENTORY_ID = WI.WEARERINVENTORY_ID " + 
					"   and UINP.WEAREREMPLOYMENT_ID = WE.WEAREREMPLOYMENT_ID " + 
					"   and WE.WEAREREMPLOYMENT_ID = WI.WEAREREMPLOYMENT_ID " + 
					"   and UI.UNIQUEITEM_ID = UINP.UNIQUEITEM_ID " + 
					"   and S.STAY_ID = UI.STAY_ID " + 
					"   and UI.STATUS_ID = ? " + 
					"   and WI.DATEACTIVE <= ? " + 
					"   and WI.DATEINACTIVE >= ? " + 
					"   and WE.WEARER_ID = ? " +
					" order by WI.WEARERINVENTORY_ID";

			stmt = con.prepareStatement(sqlStatement);

			int idx = 1;
			// column of the repair flag count subquery
			int IDX_REPAIR_FLAGS = 8;
			stmt.setLong(idx++, statusID);
			stmt.setDate(idx++, Date.valueOf(LocalDate.now()));
			stmt.setDate(idx++, Date.valueOf(LocalDate.now()));
			stmt.setLong(idx++, wearerID);

			rs = stmt.executeQuery();
			
			WearerInventoryDTO wi;
			// Starts blank so the first row opens a new entry. Later rows with the same inventory
			// id only add to the counters of the entry before them.
			WearerInventoryDTO previousWI = new WearerInventoryDTO();
			while (rs.next()) {
				idx = 1;
				long currentWearerInventoryID = rs.getLong(idx++);
				LocalDate deliveryDate = null;
				Date packingNoteDelDate = rs.getDate(idx++);
				if (packingNoteDelDate != null) {
					deliveryDate = packingNoteDelDate.toLocalDate();
				}
				
				// Example: rows for inventory 7 with locations 2 (delivered yesterday), 3, and 2
				// (delivery due tomorrow) give one DTO with 1 available item and 1 waiting for
				// repair. Columns 4 to 7 are read only from the first row of each line.
				if(previousWI.getWearerInventoryID() == currentWearerInventoryID) {
					idx = setCountOfUniqueItemsPerLocation(rs, idx, IDX_REPAIR_FLAGS, previousWI, deliveryDate);
				} else {
					wi = new WearerInventoryDTO();
					wi.setWearerInventoryID(currentWearerInventoryID);
					// Returns the index just past the location column, so the line-level columns
					// are read from column 4 onward.
					idx = setCountOfUniqueItemsPerLocation(rs, idx, IDX_REPAIR_FLAGS, wi, deliveryDate);
					wi.setChangesPerWeek(rs.getInt(idx++));
					wi.setProductID(rs.getLong(idx++));
					wi.setSizeID(rs.getLong(idx++));
					wi.setActiveGarmentsPerWearerInv(rs.getInt(idx++));
					previousWI = wi;
					garmentsPerWearer.add(wi);
				}
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return garmentsPerWearer;
	}

	/**
	 * Counts the number of unique items on each location and number of unique items requested for repair
	 * @param rs - resultSet from database
	 * @param idx - index in resultSet
	 * @param IDX_REPAIR_FLAGS - column index of the repair flag count
	 * @param wi - wearerInventoryDTO
	 * @param deliveryDate
	 * @return
	 * @throws SQLException
	 */
	private int setCountOfUniqueItemsPerLocation(ResultSet rs, int idx, final int IDX_REPAIR_FLAGS,
			WearerInventoryDTO wi, LocalDate deliveryDate) throws SQLException {
		// A null location skips every counter for the row, the repair-flag count included, while
		// the index still moves past the location column. Location 2 counts as available only when
		// delivered today or earlier. Location 3 counts as waiting for repair. Any other value
		// adds nothing here.
		int location = rs.getInt(idx++);
		if (!rs.wasNull()) {
			if (location == 2 && deliveryDate != null 
					&& (deliveryDate.isEqual(LocalDate.now()) || deliveryDate.isBefore(LocalDate.now()))) {
				wi.setNrOfAvailableItems(wi.getNrOfAvailableItems() + 1);
			} else if (location == 3) {
				wi.setItemsWaitingForRepair(wi.getItemsWaitingForRepair() + 1);
			}
			// Read by fixed column number, independent of idx. Any nonzero count adds exactly one,
			// so an item with three such flags is counted once.
			int numberOfFlagRepairs = rs.getInt(IDX_REPAIR_FLAGS);
			if (numberOfFlagRepairs != 0) {
				wi.setItemsRequestedForRepair(wi.getItemsRequestedForRepair() + 1);
			}
		}
		return idx;
	}
	
	
	/**
	 * Get the mua customer setting or default value if not found
	 * @param customerID
	 * @param muaSettingName
	 * @return
	 * @throws ServerArchipelException
	 */
	public String getMUASettingValue(long customerID, String muaSettingName) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		ResultSet rs = null;
		PreparedStatement stmt = null;
		try {
			// The customer filter sits in the join condition. A setting with no value for this
			// customer still returns its row, and nvl then falls back to DEFAULTVALUE. Null is
			// returned when no setting has the name, or after an error.
			String sqlStatement = "select nvl(MCS.SETTINGVALUE, MS.DEFAULTVALUE) from MUASETTINGS MS " + 
					"left outer join MUACUSTOMERSETTINGS MCS on MCS.MUASETTINGS_ID = MS.MUASETTINGS_ID" +
					"	and MCS.CUSTOMER_ID = ?" +
					"	where MS.NAME = ?";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, customerID);
			stmt.setString(2, muaSettingName);
			rs = stmt.executeQuery();
			if (rs.next()) {
				return rs.getString(1);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return null;
	}

	/**
	 * Sets the quantity on order for all wearerInventories
	 * @param wearerInventories
	 * @return
	 * @throws ServerArchipelException
	 */
	public List<WearerInventoryDTO> setWearerInventoriesQtyOnOrder(List<WearerInventoryDTO> wearerInventories) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		// Work orders in the statuses with codes 40 and 30 are left out of the sum below.
		long cancelledStatusId = appServerCache.getStatusID("WO", "40", ServerSessionMgr.getCurrentSession().getLocale());
		long completedStatusId = appServerCache.getStatusID("WO", "30", ServerSessionMgr.getCurrentSession().getLocale());
		try {

			// Sums the ordered quantity per inventory line over work-order lines that match its
			// product, size and finishing method on the same employment. The IN list gets one
			// placeholder per DTO. With three inventories, getParams gives ?,?,? and the two
			// status ids become parameters 4 and 5.
			String sqlStatement = 
					"select WI.WEARERINVENTORY_ID, sum(WOL.QUANTITYORDERED) " + 
					"  from WORKORDER        WO, " + 
					"       WORKORDERLINE    WOL, " + 
					"       WEAREREMPLOYMENT WE, " + 
					"       WEARERINVENTORY  WI" +
					" where WI.WEAREREMPLOYMENT_ID = WE.WEAREREMPLOYMENT_ID " + 
					"   and WE.WEAREREMPLOYMENT_ID = WO.WEAREREMPLOYMENT_LINK_ID " + 
					"   and WO.WORKORDER_ID = WOL.WORKORDER_ID " + 
					"   and WOL.PRODUCT_LINK_ID = WI.PRODUCT_ID " + 
					"   and WOL.SIZEDEFINITION_LINK_ID = WI.SIZEDEFINITION_ID " + 
					"   and WOL.FINISHINGMETHOD_ID = WI.FINISHINGMETHOD_ID " +
					"   and WI.WEARERINVENTORY_ID in (" + getParams(wearerInventories.size()) + ") " + 
					"   and WO.STATUS_ID not in (?, ?) " +
					" group by WI.WEARERINVENTORY_ID ";

			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			for(WearerInventoryDTO wi : wearerInventories) {
				stmt.setLong(index++, wi.getWearerInventoryID());
			}
			stmt.setLong(index++, cancelledStatusId);
			stmt.setLong(index, completedStatusId);
			rs = stmt.executeQuery();

			// Results are matched back to the DTOs by id. An inventory with no matching work-order
			// lines returns no row and keeps its current value. The list passed in is updated in
			// place and returned.
			while (rs.next()) {
				for(WearerInventoryDTO wi : wearerInventories) {
					if(wi.getWearerInventoryID() == rs.getLong(1)) {
						wi.setItemsOnOrder(rs.getInt(2));
						break;
					}
				}
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return wearerInventories;
	}
	
	/**
	 * Returns a string of parameters
	 * @param noParams - number of parameters to add
	 * @return
	 */
	public static String getParams(int noParams){
		// Zero gives an empty string. Otherwise the result is n placeholders separated by commas,
		// for example 3 gives ?,?,?.
		if(noParams == 0) {
			return "";
		}
		StringBuilder result = new StringBuilder("?");
		for(int i = 1; i < noParams; i++) {
			ABSStringUtils.concatenateStringsToStringBuilder(result, ",?");
		}

		return result.toString();
	}
	
	/**
	 * Removes the wearer flags selected by user from database
	 * @param flagID - id for the flag to remove
	 * @param wearerID - wearerID 
	 * @param lostDate - the date the flag was applied
	 * @return false if an error occurred, true otherwise
	 * @throws ServerArchipelException
	 */
	public boolean deleteWearerLostItemFlags(long flagID, long wearerID, Date lostDate) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		ResultSet rs = null;
		PreparedStatement stmt = null;
		try {
			long statusID = appServerCache.getStatusID("UI", "20", ServerSessionMgr.getCurrentSession().getLocale());
			// Finds the wearer's items with status UI/20 on inventory lines with CIRCINVENTORY
			// above zero that carry this flag with a start date exactly equal to lostDate.
			String sqlStatement =
					"select UIF.UNIQUEITEM_ID from UNIQUEITEM UI" + 
					" join UNIQUEITEMNONPOOL UINP on UINP.UNIQUEITEM_ID = UI.UNIQUEITEM_ID" +
					" join UNIQUEITEMFLAG UIF on UIF.UNIQUEITEM_ID = UI.UNIQUEITEM_ID" +
					" join WEARERINVENTORY WI on WI.WEARERINVENTORY_ID = UINP.WEARERINVENTORY_ID" +
					" join WEAREREMPLOYMENT WE on WE.WEAREREMPLOYMENT_ID = WI.WEAREREMPLOYMENT_ID" +
					" where WI.CIRCINVENTORY > 0" +
					" and UIF.STARTDATE = ?" +
					" and UIF.FLAG_ID = ?" +
					" and WE.WEARER_ID = ?" +
					" and UI.STATUS_ID = ?";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setDate(1, lostDate);
			stmt.setLong(2, flagID);
			stmt.setLong(3, wearerID);
			stmt.setLong(4, statusID);
			rs = stmt.executeQuery();	
			// Each found item loses this flag through pdUniqueItemFlag while the result set is
			// still open. An exception, once the handler returns, gives false. Otherwise the
			// result is true, even when nothing matched.
			while (rs.next()) {
				pdUniqueItemFlag.removeUniqueItemFlagForFlag(rs.getLong(1), flagID);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return false;
		} finally {
			DbUtils.close(rs, stmt);
		}
		return true;
	}
	
	/**
	 * Get the list of repairTypes for wearer
	 * @param customerID
	 * @param wearerID
	 * @param wearerLanguageID - wearer languageID
	 * @param customerLanguageID - customer languageID
	 * @return
	 * @throws ServerArchipelException
	 */
	public List<RepairTypeDTO> getRepairTypes(long customerID, long wearerID, long wearerLanguageID, long customerLanguageID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<RepairTypeDTO> repairTypes = new ArrayList<RepairTypeDTO>();
		try {
			// Selects repair types of category 1 that are active and assigned to the customer's
			// default business unit, described in the wearer's language or else the customer's.
			// The wearer must belong to the given customer, otherwise no rows come back.
			String sqlStatement = 
					"select coalesce ((select DESCRIPTION from REPAIRTYPE_DESC where REPAIRTYPE_DESC.REPAIRTYPE_ID = RT.REPAIRTYPE_ID and REPAIRTYPE_DESC.LANGUAGE_ID ="  + wearerLanguageID + ")," + 
					" 	       (select DESCRIPTION from REPAIRTYPE_DESC where REPAIRTYPE_DESC.REPAIRTYPE_ID = RT.REPAIRTYPE_ID and REPAIRTYPE_DESC.LANGUAGE_ID ="  + customerLanguageID + ")) as REPAIRTYPE_DESC, " +
					"       RT.CODE " + 
					"  from REPAIRTYPE RT, REPAIRTYPESPERBU RTPB, CUSTOMER C, WEARER W " +
					" where RT.REPAIRTYPE_ID = RTPB.REPAIRTYPE_ID " + 
					"   and RTPB.BUSINESSUNIT_ID = C.DEFAULTBUSINESSUNIT_ID " + 
					"   and W.CUSTOMER_ID = C.CUSTOMER_ID " + 
					"   and RT.CATEGORY = ? " + 
					"   and RT.ACTIVE = 'Y' "+ 
					"   and C.CUSTOMER_ID = ? " + 
					"   and W.WEARER_ID = ? " + 
					" order by RT.CODE ";
			
			stmt = con.prepareStatement(sqlStatement);
			stmt.setInt(1, 1);
			stmt.setLong(2, customerID);
			stmt.setLong(3, wearerID);
			
			rs = stmt.executeQuery();	
			while(rs.next()) {
				RepairTypeDTO repairTypeDTO = new RepairTypeDTO();
				// A description missing in both languages becomes an empty name.
				repairTypeDTO.setName(rs.getString(1) == null ? "" : rs.getString(1));
				repairTypeDTO.setCode(rs.getString(2));
				repairTypes.add(repairTypeDTO);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return repairTypes;
	}
	
	/**
	 * Get the lost item flags that should be removed, keyed by the primary id of the unique item
	 * @return
	 */
	public Map<String, UniqueItemFlag> getUniqueItemFlagsToRemoveForLostItems() throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		Map<String, UniqueItemFlag> uniqueItems = new HashMap<String, UniqueItemFlag>();
		try {
			// Selects flags listed as LOSTITEMFLAG_ID in LOSTITEMSHISTORY that are due for
			// removal. A flag qualifies when the item was scanned on a later day than the flag's
			// start date, or when the flag started more than N days before today. N is the
			// customer's REMOVELOSTITEMFLAGDAYS value, or else the setting default. With N = 30, a
			// flag started 40 days ago qualifies even without a scan. The join on
			// MUACUSTOMERSETTINGS needs the customer to have at least one customer setting row.
			// Group by removes the repeats that this join creates.
			String sqlStatement = 
					"select UIF.FLAG_ID, UI.UNIQUEITEM_ID, UI.PRIMARYID\r\n" + 
					"  from UNIQUEITEM          UI,\r\n" + 
					"       UNIQUEITEMFLAG      UIF,\r\n" + 
					"       LOSTITEMSHISTORY    LIH,\r\n" + 
					"       UNIQUEITEMNONPOOL   UINP,\r\n" + 
					"       WEARERINVENTORY     WI,\r\n" + 
					"       WEAREREMPLOYMENT    WE,\r\n" + 
					"       WEARER              W,\r\n" + 
					"       MUACUSTOMERSETTINGS MCS,\r\n" + 
					"       MUASETTINGS         MS\r\n" + 
					" where UIF.UNIQUEITEM_ID = UI.UNIQUEITEM_ID\r\n" + 
					"   and LIH.LOSTITEMFLAG_ID = UIF.FLAG_ID\r\n" + 
					"   and UINP.UNIQUEITEM_ID = UI.UNIQUEITEM_ID\r\n" + 
					"   and WI.WEARERINVENTORY_ID = UINP.WEARERINVENTORY_ID\r\n" + 
					"   and WE.WEAREREMPLOYMENT_ID = WI.WEAREREMPLOYMENT_ID\r\n" + 
					"   and W.WEARER_ID = WE.WEARER_ID\r\n" + 
					"   and MCS.CUSTOMER_ID = W.CUSTOMER_ID\r\n" + 
					"   and MS.NAME = 'REMOVELOSTITEMFLAGDAYS'\r\n" + 
					"   and (TRUNC(UI.LASTSCANDATE) > UIF.STARTDATE or\r\n" + 
					"       UIF.STARTDATE <\r\n" + 
					"       ? - COALESCE((select MCS.SETTINGVALUE\r\n" + 
					"                             from MUACUSTOMERSETTINGS MCS\r\n" + 
					"                            where MCS.CUSTOMER_ID = W.CUSTOMER_ID\r\n" + 
					"                              and MCS.MUASETTINGS_ID = MS.MUASETTINGS_ID),\r\n" + 
					"                           (MS.DEFAULTVALUE)))\r\n" + 
					" group by UIF.FLAG_ID, UI.UNIQUEITEM_ID, UI.PRIMARYID";
			
			stmt = con.prepareStatement(sqlStatement);
			stmt.setDate(1, Date.valueOf(LocalDate.now()));
			
			rs = stmt.executeQuery();	
			// Keyed by PRIMARYID. When one item has several such flags, a later row replaces the
			// earlier one in the map.
			while(rs.next()) {
				UniqueItemFlag uif = new UniqueItemFlag(rs.getLong(1));
				uif.setUniqueItemID(rs.getLong(2));
				uniqueItems.put(rs.getString(3), uif);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return uniqueItems;
	}

	/**
	 * Checks whether a description row exists for the given language, deriving both the table and
	 * the key column from one name. For the table PRODUCT, it queries PRODUCT_DESC on PRODUCT_ID.
	 * Returns false for a rejected name, when no row is found, or after an error.
	 */
	public boolean isLanguageIDAvailableForDescription(String table, long tableID, long languageID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// the table name is put into the statement, so only plain identifiers are accepted
			if (table == null || !table.matches("[A-Za-z0-9_$#]+")) {
				return false;
			}
			String sqlStatement = "SELECT 1 from " + table + "_DESC WHERE " + table + "_ID = ? AND LANGUAGE_ID = ?";
			
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, tableID);
			stmt.setLong(2, languageID);
			rs = stmt.executeQuery();
			return rs.next();

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return false;
	}
	
	/**
	 * Get the wearerID and customerID for a token
	 * @param token 
	 * @return
	 * @throws ServerArchipelException
	 */
	public DTONumber getCustomerIDbyToken(String token) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		DTONumber dto = new DTONumber();
		try {
			// ID receives the customer id, Number the wearer id, and Name the full name. If
			// several profiles share the token, the last row read wins. With none, the DTO stays
			// as created.
			String sqlStatement = 
					"select C.CUSTOMER_ID, MWP.WEARER_ID, W.FULLNAME from MUAWEARERPROFILE MWP " + 
					" join WEARER W on W.WEARER_ID = MWP.WEARER_ID " +
					" join CUSTOMER C on C.CUSTOMER_ID = W.CUSTOMER_ID " + 
					" where MWP.TOKENRESET = ?";
			
			stmt = con.prepareStatement(sqlStatement);
			stmt.setString(1, token);
			
			rs = stmt.executeQuery();
			
			while(rs.next()) {
				dto.setID(rs.getLong(1));
				dto.setNumber(rs.getLong(2));
				dto.setName(rs.getString(3));
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return dto;
	}

	/**
	 * Get the language of the wearer/customer
	 * @param wearerID
	 * @param customerID
	 * @return
	 * @throws ServerArchipelException
	 */
	public String getLanguageCode(long wearerID, long customerID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement;
		try {
			// A positive wearer id selects the wearer's language; zero or a negative id falls back
			// to the customer's language. Null comes back when no language is found.
			if (wearerID > 0) {
				sqlStatement = "select L.CODE from WEARER W\r\n" + 
						"join LANGUAGES L on W.LANGUAGE_ID = L.LANGUAGE_ID\r\n" + 
						"where W.WEARER_ID = ?";
			} else {
				sqlStatement = "select L.CODE from CUSTOMER C\r\n" + 
						"join LANGUAGES L on C.LANGUAGE_ID = L.LANGUAGE_ID\r\n" + 
						"where C.CUSTOMER_ID = ?";
			}
			stmt = con.prepareStatement(sqlStatement);
			// The bound id follows the same test that chose the query, so the placeholder always
			// matches the selected table.
			stmt.setLong(1, wearerID > 0 ? wearerID : customerID);
			rs = stmt.executeQuery();
			if (rs.next()) {
				return rs.getString(1);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return null;
	}

	/**
	 * Get the id of the plant corresponding to the customer
	 * @param customerID
	 * @return
	 * @throws ServerArchipelException
	 */
	public long getPlantIDForCustomer(long customerID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement;
		try {
			// Returns the plant of the customer's default business unit. The result is -1 when the
			// customer or unit is not found, or after an error.
			sqlStatement = "select BU.PLANT_ID\r\n" + 
					"  from CUSTOMER C, BUSINESSUNIT BU\r\n" + 
					" where C.DEFAULTBUSINESSUNIT_ID = BU.BUSINESSUNIT_ID\r\n" + 
					"   and C.CUSTOMER_ID = ?";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, customerID);
			rs = stmt.executeQuery();
			if (rs.next()) {
				return rs.getLong(1);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return -1;
	}

	/**
	 * Get details for the wearerID 
	 * 
	 * @param wearerID
	 * @return wearer object containing fullname and email
	 * @throws ServerArchipelException
	 */
	public Wearer getWearerInfoForResetPin(long wearerID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		Wearer wearer = null;

		try {
			// Returns null, not an empty Wearer, when no row has this id.
			String sqlStatement = "select FULLNAME, EMAILADDRESS from WEARER where WEARER_ID = ?";

			stmt = con.prepareStatement(sqlStatement);

			stmt.setLong(1, wearerID);
			rs = stmt.executeQuery();

			if (rs.next()) {
				int index = 1;
				wearer = new Wearer(wearerID);
				wearer.setFullName(rs.getString(index++));
				wearer.setEmailAddress(rs.getString(index++));
			}

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return wearer;
	}

	/**
	 * Get details for the wearer with the given email address 
	 * 
	 * @param emailAddress
	 * @return wearer object containing wearerId, customerId and fullname
	 * @throws ServerArchipelException
	 */
	public Wearer getWearerInfoForResetPassword(String emailAddress) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		Wearer wearer = null;

		try {
			// Only the first row is used. With no order by, the database decides which wearer
			// comes first when several share the email address. Null when none match.
			String sqlStatement = "select WEARER_ID, CUSTOMER_ID, FULLNAME from WEARER where EMAILADDRESS = ?";

			stmt = con.prepareStatement(sqlStatement);

			stmt.setString(1, emailAddress);
			rs = stmt.executeQuery();

			if (rs.next()) {
				int index = 1;
				wearer = new Wearer(rs.getLong(index++));
				wearer.setCustomer(new Customer(rs.getLong(index++)));
				wearer.setFullName(rs.getString(index++));
			}

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return wearer;
	}


}
