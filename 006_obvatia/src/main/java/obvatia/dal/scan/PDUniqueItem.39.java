package obvatia.dal.scan;

import obvatia.bl.ABSModules;
import obvatia.bl.PersistentObject;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.scan.UniqueItem;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dto.DTOCode;
import obvatia.dto.DTONumber;
import obvatia.dto.ra.GarmentIDDTO;
import obvatia.dto.scan.DTOUniqueItemForUndoOutScan;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSCollectionsUtils;
import obvatia.util.SelectionCriteria;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.springframework.stereotype.Repository;

@Repository
public class PDUniqueItem extends PersistenceDelegate<UniqueItem> {
    private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

    /**
     * Collects, for every route control in the list, one GarmentIDDTO per wearer inventory, each
     * holding the joined ID codes of its items. An empty or null list returns an empty list
     * without touching the connection.
     */
    public ArrayList <GarmentIDDTO> getAllGarmentIDsPerWearerInvetoryForRA(List<RouteControl> routeControlList,
                                                                           Date minRouteDate,
                                                                           int maxWearersPDA) throws ServerArchipelException{
		if(ABSCollectionsUtils.isEmpty(routeControlList))
			return new ArrayList<GarmentIDDTO>();

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatement = null;

        boolean hasSmartBarcodesModule = systemSettingsAndModulesMgr.hasModule(ABSModules.SMARTBARCODES);

        // A flag that getAutoFlag does not return is bound as -1 instead of failing, so the query
        // still runs with that placeholder.
        long replaceFlagID = Optional.ofNullable(getAutoFlag(4)).map(PersistentObject::getID).orElse(-1L);
        long returnFlagID = Optional.ofNullable(getAutoFlag(17)).map(PersistentObject::getID).orElse(-1L);
        long quitWearerFlagID = Optional.ofNullable(getAutoFlag(8)).map(PersistentObject::getID).orElse(-1L);
        long decreaseWearerFlagID = Optional.ofNullable(getAutoFlag(7)).map(PersistentObject::getID).orElse(-1L);
        long quitWearerInventoryFlagID = Optional.ofNullable(getAutoFlag(24)).map(PersistentObject::getID).orElse(-1L);

        int index = 1;
        ArrayList <GarmentIDDTO> idListForAllRc = new ArrayList <GarmentIDDTO> ();

        // One query per route control, with results appended in list order. An exception for one
        // route goes to the handler and the loop moves on to the next route.
        for (RouteControl currentRc : routeControlList){
            try {
                // The statement text depends only on the module flag, so every iteration builds
                // the same SQL.
                sqlStatement = getAllGarmentIDsPerWearerInvStatement(hasSmartBarcodesModule);

                stmt = con.prepareStatement(sqlStatement);

                // When this loop ends, index is 7, and the setters below keep counting from there.
                // The numbers must stay in step with the placeholder list in
                // getAllGarmentIDsPerWearerInvStatement.
                for(index = 1 ; index <= 6; index++) //1-6
                    stmt.setDate(index, minRouteDate);
                stmt.setLong(index++, currentRc.getID()); // 7
                stmt.setDate(index++, currentRc.getDrivingDate()); // 8
                stmt.setDate(index++, currentRc.getDrivingDate()); // 9
                stmt.setDate(index++, currentRc.getDrivingDate()); // 10
                stmt.setInt(index++, maxWearersPDA); // 11

                stmt.setLong(index++, replaceFlagID); // 12
                stmt.setLong(index++, returnFlagID); // 13
                stmt.setLong(index++, decreaseWearerFlagID); // 14
                stmt.setDate(index++, currentRc.getDrivingDate()); // 15

                stmt.setLong(index++, quitWearerFlagID); // 16
                stmt.setLong(index++, quitWearerInventoryFlagID); // 17
                stmt.setDate(index++, currentRc.getDrivingDate()); // 18

                stmt.setString(index++, "70"); // 19
                stmt.setString(index++, "80"); // 20
                // Placeholder 21 exists only when the statement was built with the same
                // hasSmartBarcodesModule value. Binding it without the module would exceed the
                // parameter count.
                if(hasSmartBarcodesModule){
                	stmt.setInt(index++, 10); // 21
                }

                rs = stmt.executeQuery();
                idListForAllRc.addAll(getIDCodesPerWearerInventoryForRA(rs));
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            } finally{
                // The statement and result set are closed on every iteration because both
                // variables are reassigned on the next pass.
                DbUtils.close(rs, stmt);
            }
        }
        return idListForAllRc;
    }

	/**
	 * Folds rows into one DTO per wearer inventory. This relies on the query's order by customer
	 * and wearer inventory, so all rows of one inventory arrive next to each other. The code is a
	 * comma-separated list of entries of the form primary[-secondary][Y]. For example, rows (A, S,
	 * flag 5) and (B, null, null) give "A-SY,B".
	 */
	private ArrayList<GarmentIDDTO> getIDCodesPerWearerInventoryForRA(
			ResultSet rs) throws SQLException {
		long prevWearerInvID = -1;
		long currentWearerInvID = -1;
		GarmentIDDTO gIDDTOPerWearerInv = null;

		StringBuilder dtoIDCode = new StringBuilder("");
		ArrayList<GarmentIDDTO> idListForAllRc = new ArrayList<GarmentIDDTO>();

		while(rs.next()){
		    currentWearerInvID = rs.getLong(2);

		    // A change of wearer inventory closes the previous group. The -1 start value marks
		    // that no group is open yet.
		    if(currentWearerInvID != prevWearerInvID){
		        if(prevWearerInvID != -1){
		            // Drops the trailing comma added after the group's last entry, so "A-SY,B,"
		            // becomes "A-SY,B".
		            dtoIDCode.setLength(dtoIDCode.length() -1);
		            if(gIDDTOPerWearerInv != null){
		                gIDDTOPerWearerInv.setIdCode(dtoIDCode.toString());
		                idListForAllRc.add(gIDDTOPerWearerInv);
		            }
		        }
		        gIDDTOPerWearerInv = new GarmentIDDTO();
		        gIDDTOPerWearerInv.setCustomerID(rs.getLong(1));
		        gIDDTOPerWearerInv.setWearerInventoryID(currentWearerInvID);
		        dtoIDCode = new StringBuilder("");
		    }

		    String primaryID = rs.getString(3);
		    dtoIDCode.append(primaryID);

		    String secondIDCode = rs.getString(4);
		    // wasNull refers to the column just read, so it must come straight after getString(4).
		    // Both SQL null and an empty secondary ID are left out.
		    if (!rs.wasNull() && !"".equals(secondIDCode)){
		        dtoIDCode.append("-").append(secondIDCode);
		    }

		    long replacementOrProductContractEndForCustFlagID = rs.getLong(5);
		    // getLong returns 0 for SQL null, so wasNull is what separates "no flag" from a real
		    // value. Only a positive flag id adds the "Y".
		    if(!rs.wasNull() && replacementOrProductContractEndForCustFlagID > 0){
		        dtoIDCode.append("Y");
		    }
		    dtoIDCode.append(",");

		    prevWearerInvID = currentWearerInvID;
		}

		// The last group is never closed inside the loop, so its trailing comma is trimmed and its
		// code is set here.
		if(dtoIDCode.length() > 0 && gIDDTOPerWearerInv != null){
		    dtoIDCode.setLength(dtoIDCode.length() -1);
		    gIDDTOPerWearerInv.setIdCode(dtoIDCode.toString());
		}

		// Adds the final group. If there were no rows, gIDDTOPerWearerInv is still null and the
		// list stays empty.
		if(gIDDTOPerWearerInv != null)
		    idListForAllRc.add(gIDDTOPerWearerInv);
		return idListForAllRc;
	}


	/**
	 * Builds the SQL for getAllGarmentIDsPerWearerInvStatement's caller. The placeholder order
	 * listed below is the binding order used there, and the last placeholder is appended only when
	 * hasSmartBarcodes is true.
	 */
	private String getAllGarmentIDsPerWearerInvStatement(boolean hasSmartBarcodes) {
		//input parameters
		//[1] minRouteDate - minRouteDate
		//[2] minRouteDate - minRouteDate
		//[3] minRouteDate - minRouteDate
		//[4] minRouteDate - minRouteDate
		//[5] minRouteDate - minRouteDate
		//[6] minRouteDate - minRouteDate
		//[7] rc_id routecontrol
		//[8] routecontrol drivingdate
		//[9] routecontrol drivingdate
		//[10] routecontrol drivingdate
		//[11] max number of wearers in a customer
		//[12] flagID replaceFlagID
		//[13] flagID returnFlagID
		//[14] flagID decreaseWearerFlagID
		//[15] routecontrol drivingdate
		//[16] flagID quitWearerFlagID
		//[17] flagID quitWearerInventoryFlagID
		//[18] routecontrol drivingdate
		//[19] excluded status code
		//[20] excluded status code
		//[21] excluded primary id length - only when the smart barcodes module is present

		//X: wearer inventories with circulating inventory of the customers on the route,
		//limited to customers with at most the given number of active or recently (90 days) inactive wearers
		String sqlStatement = "select X.CUSTOMER_ID,\r\n" +
				"       X.WEARERINVENTORY_ID,\r\n" +
				"       Y.ID,\r\n" +
				"       Y.SECONDARYID Y,\r\n" +
				"       Y.REPLACEFLAGID\r\n" +
				"  from (select W.CUSTOMER_ID, UN.WEARERINVENTORY_ID, UN.UNIQUEITEM_ID\r\n" +
				"          from UNIQUEITEMNONPOOL UN\r\n" +
				"          join WEAREREMPLOYMENT WE\r\n" +
				"            on WE.WEAREREMPLOYMENT_ID = UN.WEAREREMPLOYMENT_ID\r\n" +
				"           and WE.SEQUENCENUMBER = 1\r\n" +
				"          join WEARER W\r\n" +
				"            on W.WEARER_ID = WE.WEARER_ID\r\n" +
				"           and ((W.DATEINACTIVE > ?) or\r\n" +
				"               (W.DATEINACTIVE <= ? and\r\n" +
				"               W.DATEINACTIVE >= (? - 90)))\r\n" +
				"           and (select sum(WI.CIRCINVENTORY)\r\n" +
				"                  from WEARERINVENTORY WI\r\n" +
				"                 where WI.WEAREREMPLOYMENT_ID = WE.WEAREREMPLOYMENT_ID\r\n" +
				"                   and WI.WEARERINVENTORY_ID = UN.WEARERINVENTORY_ID\r\n" +
				"                   and (WI.DATEINACTIVE > ? or\r\n" +
				"                       (WI.DATEINACTIVE <= ? and\r\n" +
				"                       WI.DATEINACTIVE >= (? - 90)))) > 0 " +
				"        where exists (select S.CUSTOMER_LINK_ID\r\n" +
				"                  from STOP S\r\n" +
				"                 where S.ROUTECONTROL_ID = ?\r\n" +
				"                   and S.CUSTOMER_LINK_ID = W.CUSTOMER_ID)" +
				"\t\t\t\t\t\tand (select count(1)\r\n" +
				"                  from WEARER WEARER2\r\n" +
				"                 where WEARER2.CUSTOMER_ID = W.CUSTOMER_ID\r\n" +
				"                   and ((WEARER2.DATEINACTIVE > ?) or\r\n" +
				"                       (WEARER2.DATEINACTIVE <= ? and\r\n" +
				"                       WEARER2.DATEINACTIVE >= (? -90)))) <= ?" +
				") X  " +
				"join (" +
				//Y: unique items not in the excluded statuses, with their active replace, return or decrease flag if any
				"select U.UNIQUEITEM_ID,\r\n" +
				"               U.PRIMARYID ID,\r\n" +
				"               SU.SECONDARYID SECONDARYID,\r\n" +
				"               (select UIF.FLAG_ID\r\n" +
				"                  from UNIQUEITEMFLAG UIF\r\n" +
				"                 where UIF.UNIQUEITEM_ID = U.UNIQUEITEM_ID\r\n" +
				"                   and UIF.FLAG_ID in (?, ?, ?)\r\n" +
				"                   and UIF.STARTDATE <= ?\r\n" +
				"                   and not exists\r\n" +
				"                 (select 1\r\n" +
				"                          from UNIQUEITEMFLAG UIF\r\n" +
				"                         where UIF.UNIQUEITEM_ID = U.UNIQUEITEM_ID\r\n" +
				"                           and UIF.FLAG_ID in (?, ?)\r\n" +
				"                           and UIF.STARTDATE <= ?)\r\n" +
				"\t\t\t\t\t\t\t\t\t\tand ROWNUM = 1) REPLACEFLAGID\r\n" +
				"          from UNIQUEITEM U\r\n" +
				"          left outer join SECONDARYUNIQUEITEM SU\r\n" +
				"            on U.UNIQUEITEM_ID = SU.UNIQUEITEM_ID\r\n" +
				"          left outer join STATUS ST " +
				"\t\t\t\t\t\t on ST.STATUS_ID = U.STATUS_ID\r\n" +
				"         where ST.CODE not in (?, ?)" +
				(hasSmartBarcodes ?
				" and LENGTH(U.PRIMARYID) <> ?"
				: "") +
				") Y\r\n" +
				"    on Y.UNIQUEITEM_ID = X.UNIQUEITEM_ID\r\n" +
				" order by X.CUSTOMER_ID, X.WEARERINVENTORY_ID\r\n";
		return sqlStatement;
	}

    /**
     * Returns the number of unique items with exactly this primary ID. It returns -1 when no row
     * comes back or when the handler does not rethrow an exception.
     */
    public int getNumberOfUniqueItemsWithPrimaryID(String primaryID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        String sqlStatement = "select count(1) from uniqueitem ui where ui.primaryid = ?";

        try {
            stmt = con.prepareStatement(sqlStatement);
            stmt.setString(1, primaryID);

            rs = stmt.executeQuery();
            if(rs.next())
                return rs.getInt(1);
            else
                return -1;

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally{
            DbUtils.close(rs, stmt);
        }
        return -1;
    }

    /**
     * Lists the unique items on a packing note for undoing an out scan. It takes the
     * "packingnote_id" and "customerPackingNote" conditions out of the passed criteria, which
     * changes the caller's SelectionCriteria object. Returns null if an exception is handled
     * before the list is created.
     */
    public ArrayList<DTOUniqueItemForUndoOutScan> getCollectionUniqueItemPoolOrNonPool(SelectionCriteria sc)
            throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList<DTOUniqueItemForUndoOutScan> al = null;
        long languageID = this.getSession().getCurrentLanguage().getID();
        long packingNoteId = -1;

        // The condition value must be a Long. This runs outside the try, so any other type throws
        // straight to the caller. Without the condition, packingNoteId stays -1.
        SelectionCriteria.ConditionObject co = sc.getConditionForField("packingnote_id");
        if (co != null) {
        	packingNoteId = (Long)co.getValue();
            sc.removeCondition(co);
        }
        boolean isCustomerPackingNote = false;
        co = sc.getConditionForField("customerPackingNote");
        if (co != null) {
        	// The value must be a non-null Boolean, because it is unboxed here.
        	isCustomerPackingNote = (Boolean)co.getValue();
            sc.removeCondition(co);
        }

        // For a customer packing note the parent packing note line is looked up separately,
        // otherwise the child packing note line is also the parent one.
        try {
        	// In below query the first three parameters are the languageID, which is used by getCFsDescriptionSubSelect
            String sqlStatement = "select ui.uniqueitem_id, " +
            		"       ui.primaryid, " +
            		"       ui.product_id, " +
            		"       p.code, " +
            		getCFsDescriptionSubSelect("p.product_id", "product", String.valueOf("?")) + ", " +
            		"       ui.sizedefinition_id, " +
            		"       s.code, " +
            		getCFsDescriptionSubSelect("s.sizedefinition_id", "sizedefinition", String.valueOf("?")) + ", " +
            		"       ui.finishingmethod_id, " +
            		"       fm.code, " +
            		getCFsDescriptionSubSelect("fm.finishingmethod_id", "finishingmethod", String.valueOf("?")) + ", " +
                    "       (select min(pnl.packingnoteline_id) " +
					"\t\t\t\t\t from packingnoteline pnl " +
                    "         where pnl.packingnote_id = pn.packingnote_id " +
                    "           and pnl.product_id = ui.product_id " +
                    "           and pnl.sizedefinition_id = ui.sizedefinition_id " +
                    "           and pnl.finishingmethod_id = ui.finishingmethod_id) childPNL, ";
            	// The parent line subselect, with its extra placeholder, is added only for
            	// customer packing notes. That shifts every later parameter and result column by
            	// one.
            	if (isCustomerPackingNote)
                	sqlStatement +=
                	"       (select min(pnl.packingnoteline_id) " +
					"\t\t\t\t\t from packingnoteline pnl " +
			        "         where pnl.packingnote_id = ? " +
			        "           and pnl.product_id = ui.product_id " +
			        "           and pnl.sizedefinition_id = ui.sizedefinition_id " +
			        "           and pnl.finishingmethod_id = ui.finishingmethod_id) parentPNL, ";
            sqlStatement +=
            		 "       pn.notenumber " +
            		 "  from uniqueitem ui " +
            		 "  left outer join finishingmethod fm " +
            		 "    on fm.finishingmethod_id = ui.finishingmethod_id, " +
					 " \t\t\tproduct p, " +
					 "\t\t\t\tsizedefinition s, " +
					 "\t\t\t\tpackingnote pn " +
		             " where p.product_id = ui.product_id " +
		             "   and s.sizedefinition_id = ui.sizedefinition_id " +
		             "   and (ui.poolitem = ? or ui.poolitem = ?) " +
		             "   and (p.packtype = ? or p.packtype = ?) " +
		             "   and exists " +
		             "       (select 1 " +
		             "          from packingnoteline pnl " +
		             "         where pnl.packingnote_id = pn.packingnote_id " +
		             "           and pnl.product_id = p.product_id" +
		             "           and pnl.sizedefinition_id= s.sizedefinition_id) " +
		             "  and ((exists " +
		             "        (select 1 " +
		             "            from deliveryscan ds " +
		             "           where ds.uniqueitem_link_id = ui.uniqueitem_id " +
		             "             and ds.packingnote_id = pn.packingnote_id)) " +
		             "\t\t\t\t\tor exists " +
		             "        (select 1 " +
		             "           from scan s " +
		             "          where s.uniqueitem_link_id = ui.uniqueitem_id " +
		             "            and s.transactiontype_id = ? " +
		             "            and s.deliverynotenumber = pn.notenumber " +
		             "            and ui.distributionpoint_id = pn.distributionpoint_id " +
		             "            and s.distributionpoint_link_id = pn.distributionpoint_id)) " +
		             "\t\tand (p.orpackcontentsallowed = 0 or " +
		             "      not exists " +
		             "        (select 1 " +
		             "            from deliveryscan dsa " +
		             "            join uniqueitem uia " +
		             "              on dsa.uniqueitem_link_id = uia.uniqueitem_id " +
		             "            join uniqueorpackcontents uop " +
		             "              on uop.uniqueitem_id = uia.uniqueitem_id " +
		             "            join uniqueorpackuniquecontents c " +
		             "              on c.uniqueorpackcontents_id = uop.uniqueorpackcontents_id " +
		             "           where dsa.packingnote_id = pn.packingnote_id " +
		             "             and c.uniqueitem_id = ui.uniqueitem_id " +
		             "             and uia.poolitem = ?) " +
		             "        )";
            // For a customer packing note, the id is matched against child notes whose
            // bulkpackingnote_id is this id. Otherwise it is matched directly. In both cases the
            // same packingNoteId is bound last.
            if (isCustomerPackingNote)
                sqlStatement += "and pn.packingnote_id in (select childpn.packingnote_id from packingnote childpn where childpn.bulkpackingnote_id = ?)";
            else
                sqlStatement += "and pn.packingnote_id = ?";

            stmt = con.prepareStatement(sqlStatement);

            // The binding order follows the placeholders: three language ids for the description
            // subselects, then the optional parent packing note, then the pool item values, pack
            // types, scan transaction type, contents pool item value, and finally the packing note
            // id.
            int idx = 1;
            stmt.setLong(idx++, languageID);
            stmt.setLong(idx++, languageID);
            stmt.setLong(idx++, languageID);
            if (isCustomerPackingNote)
            	stmt.setLong(idx++, packingNoteId);
            stmt.setLong(idx++, 1L);
            stmt.setLong(idx++, 2L);
            stmt.setLong(idx++, 0L);
            stmt.setLong(idx++, 3L);
            stmt.setLong(idx++, 2L);
            stmt.setLong(idx++, 3L);
            stmt.setLong(idx++, packingNoteId);

            rs = stmt.executeQuery();
            DTOUniqueItemForUndoOutScan dto = null;
            al = new ArrayList<DTOUniqueItemForUndoOutScan>();

            while (rs.next()) {
            	idx = 1;
            	dto = new DTOUniqueItemForUndoOutScan(rs.getLong(idx++));
            	dto.setUiPrimaryID(rs.getString(idx++));
            	dto.setProduct(new DTOCode(rs.getLong(idx++), rs.getString(idx++), rs.getString(idx++)));
            	dto.setSize(new DTOCode(rs.getLong(idx++), rs.getString(idx++), rs.getString(idx++)));
            	// The finishing method comes from a left outer join, so a null id means its code
            	// and description columns must be skipped to keep idx aligned.
            	long id = rs.getLong(idx++);
            	if (!rs.wasNull())
            		dto.setFinishingMethod(new DTOCode(id, rs.getString(idx++), rs.getString(idx++)));
            	else
            		idx += 2; // to skip getting code and description from result set since no id was returned
            	long childPNLId =rs.getLong(idx++);
                // The packing note line is paired with the packing note id taken from the
                // criteria, not with the id of the child note the row came from.
                DTONumber packingNoteLine = new DTONumber(childPNLId, packingNoteId);
            	dto.setPackingNoteLine(packingNoteLine);
            	if (isCustomerPackingNote) {
            		dto.setParentPackingNoteLineId(rs.getLong(idx++));
            		// pn.notenumber is selected in both cases but read only for customer packing
            		// notes. Otherwise the linked number is 0 and the parent line equals the child
            		// line.
            		dto.setLinkedPackingNoteNumber(rs.getLong(idx++));
            	}
            	else {
            		dto.setParentPackingNoteLineId(childPNLId);
            		dto.setLinkedPackingNoteNumber(0);
            	}
                al.add(dto);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return al;
    }

	/**
	 * Counts the items on a packing note that were either delivery scanned or scanned against its
	 * note number and distribution point. Returns 0 when nothing matches or when an exception is
	 * handled.
	 */
	public int getCountUniqueItemPoolOrNonPool(long packingNoteID)
	throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		int numberOfUniqueItemPoolOrNonPool = 0;
		try {
			// both selects return a count; the result is their sum
			String sqlStatement = 	"select count(UI.UNIQUEITEM_ID)\n" +
			"  from UNIQUEITEM UI, PRODUCT P, DELIVERYSCAN DS\n" +
			" where P.PRODUCT_ID = UI.PRODUCT_ID\n" +
			"   and (UI.POOLITEM = ? or UI.POOLITEM = ?)\n" +
			"   and (P.PACKTYPE = ? or P.PACKTYPE = ?)\n" +
			"   and DS.UNIQUEITEM_LINK_ID = UI.UNIQUEITEM_ID\n" +
			"   and DS.PACKINGNOTE_ID = ?\n" +
			"   and (p.orpackcontentsallowed = 0 or \n" +
			"       not exists\n " +
			"\t\t\t(select 1\n" +
			"          from DELIVERYSCAN DSA\n" +
			"          join UNIQUEITEM UIA\n" +
			"            on DSA.UNIQUEITEM_LINK_ID = UIA.UNIQUEITEM_ID\n" +
			"          join UNIQUEORPACKCONTENTS UOP\n" +
			"            on UOP.UNIQUEITEM_ID = UIA.UNIQUEITEM_ID\n" +
			"          join UNIQUEORPACKUNIQUECONTENTS C\n" +
			"            on C.UNIQUEORPACKCONTENTS_ID = UOP.UNIQUEORPACKCONTENTS_ID\n" +
			"         where DSA.PACKINGNOTE_ID = DS.PACKINGNOTE_ID\n" +
			"           and C.UNIQUEITEM_ID = UI.UNIQUEITEM_ID\n" +
			"           and UIA.POOLITEM = ?) \n" +
			"        ) \n" +
			"union all\n" +
			"select /*+index(S XIE25SCAN)*/ count(UI.UNIQUEITEM_ID)\n" +
			"  from UNIQUEITEM UI, PRODUCT P, SCAN S, PACKINGNOTE PN\n" +
			" where P.PRODUCT_ID = UI.PRODUCT_ID\n" +
			"   and (UI.POOLITEM = ? or UI.POOLITEM = ?)\n" +
			"   and (P.PACKTYPE = ? or P.PACKTYPE = ?)\n" +
			"   and S.UNIQUEITEM_LINK_ID = UI.UNIQUEITEM_ID\n" +
			"   and S.TRANSACTIONTYPE_ID = ?\n" +
			"   and S.DELIVERYNOTENUMBER = PN.NOTENUMBER\n" +
			"   and S.DISTRIBUTIONPOINT_LINK_ID = PN.DISTRIBUTIONPOINT_ID\n" +
			"   and UI.DISTRIBUTIONPOINT_ID = PN.DISTRIBUTIONPOINT_ID\n" +
			"   and PN.PACKINGNOTE_ID = ?" +
			"   and (p.orpackcontentsallowed = 0  or \n" +
			"       not exists\n " +
			"\t\t\t(select 1\n" +
			"          from DELIVERYSCAN DSA\n" +
			"          join UNIQUEITEM UIA\n" +
			"            on DSA.UNIQUEITEM_LINK_ID = UIA.UNIQUEITEM_ID\n" +
			"          join UNIQUEORPACKCONTENTS UOP\n" +
			"            on UOP.UNIQUEITEM_ID = UIA.UNIQUEITEM_ID\n" +
			"          join UNIQUEORPACKUNIQUECONTENTS C\n" +
			"            on C.UNIQUEORPACKCONTENTS_ID = UOP.UNIQUEORPACKCONTENTS_ID\n" +
			"         where DSA.PACKINGNOTE_ID = PN.PACKINGNOTE_ID\n" +
			"           and C.UNIQUEITEM_ID = UI.UNIQUEITEM_ID\n" +
			"           and UIA.POOLITEM = ?) \n" +
			"       ) \n"
			;
			stmt = con.prepareStatement(sqlStatement);

			int index = 1;

			// The first select takes seven parameters, ending with the packing note id and the
			// contents pool item value. The second select takes the next seven. The order differs
			// between the two because of where the transaction type placeholder sits.
			stmt.setLong(index++, 1L);
			stmt.setLong(index++, 2L);
			stmt.setLong(index++, 0L);
			stmt.setLong(index++, 3L);
			stmt.setLong(index++, packingNoteID);
			stmt.setLong(index++, 3L);

			stmt.setLong(index++, 1L);
			stmt.setLong(index++, 2L);
			stmt.setLong(index++, 0L);
			stmt.setLong(index++, 3L);
			stmt.setLong(index++, 2L);
			stmt.setLong(index++, packingNoteID);
			stmt.setLong(index++, 3L);

			rs = stmt.executeQuery();

			// The union all returns one count row per select, and these are added together. An
			// item matched by both branches is counted twice.
			while(rs.next()){
				numberOfUniqueItemPoolOrNonPool += rs.getInt(1);
			}

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally{
			DbUtils.close(rs, stmt);
		}
		return numberOfUniqueItemPoolOrNonPool;
	}

	public void updateUniqueItemLastDistributionPoint(UniqueItem uniqueItem) throws ServerArchipelException {
		Connection con = null;
		PreparedStatement stmt = null;
		String sqlStatement = null;
		// The time is taken once, before the connection is obtained, and is stored as the row's
		// timestamp.
		long currentTime = System.currentTimeMillis();

		try {
			con = Transaction.getConnection();

			// Puts the item back at its recorded last distribution point and stamps the current
			// system user and time. Only the item's id is read from the passed object.
			sqlStatement = "update uniqueitem ui " +
						   "   set ui.distributionpoint_id = ui.lastdistributionpoint_link_id, " +
						   "\t\t\t\tui.systemuser_id = ?, " +
						   "\t\t\t\tui.timestamp = ? " +
						   " where ui.uniqueitem_id = ? ";
			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			stmt.setLong(idx++, this.getSession().getSysUserProfile().getID());
			stmt.setTimestamp(idx++, new Timestamp(currentTime));
			stmt.setLong(idx++, uniqueItem.getID());
			stmt.executeUpdate();

		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(stmt);
		}
	}

}
