/*
 * Reads and writes stock room locations as StockRoomLocation objects and answers location
 * questions such as which locations can take a product, how much volume is in use and whether a
 * location may be deleted. Create, store and load use the constructor's statements, which
 * createOrStore binds and loadInfo reads in one column order. The availability searches take their
 * filter values out of the caller's SelectionCriteria, build a standard or overflow query and bind
 * it in placeholder order. Per row they check volume and set a display code, then add stock
 * figures through PDStockRoom and sort. Saving a location first clears its set standard flags on
 * the stock room's other locations, then writes its product list.
 */
package obvatia.dal.garment;

import obvatia.bl.ABSModules;
import obvatia.bl.DescriptionObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.garment.LocationType;
import obvatia.bl.garment.ProductPerLocation;
import obvatia.bl.garment.StandardLocationPerProduct;
import obvatia.bl.garment.StockDefinitionPerItem;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.garment.StockRoomLocation;
import obvatia.bl.product.Product;
import obvatia.bl.scan.UniqueItem;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dto.DTONumber;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSCollectionsUtils;
import obvatia.util.ABSNumberUtils;
import obvatia.util.ABSStringUtils;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Repository;

/**
 * Spring repository for StockRoomLocation. The constructor fills the inherited CREATE, STORE,
 * LOAD, REMOVE and LOCK_AND_GET_UPD_INFO statements, and the create, store and loadInfo overrides
 * bind and read them by position.
 */
@Repository
public class PDStockRoomLocation extends PersistenceDelegate<StockRoomLocation> {

    /**
     * Used by loadStockRoomLocation to fill the location's product list.
     */
    private PDStandardLocationPerProduct pdStandardLocationPerProduct;

    /**
     * Adds the stock held at each location to the results of both availability searches.
     */
    private PDStockRoom pdStockRoom;

    /**
     * Asked in getStockRoomLocationTruck whether the FACILITYSERVICE module is present, which
     * decides whether locations holding stock are excluded.
     */
    private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

    /**
     * The column and placeholder order of these statements is a contract, because createOrStore
     * binds and loadInfo reads by position. A new column must go into the statement and into both
     * methods at the same position.
     */
    public PDStockRoomLocation() {
        // Twenty columns and twenty placeholders. createOrStore binds the new ID at position 1 and
        // the four flags STANDARDCHECKINLOCATION to STANDARDEMBLEMLOCATION at positions 17 to 20.
        CREATE = "insert into STOCKROOMLOCATION (STOCKROOMLOCATION_ID, "
                + "STOCKROOM_ID, ROWCODE, LOCATIONCODE, UNIQUEID, PICKINGSEQUENCE ,"
                + " VOLUME, MAKEEMPTY, DATELASTINVCHECK, CYCLECOUNTGROUP, "
                + "SYSTEMUSER_ID, TIMESTAMP , OVERFLOWLOCATION,"
                + "LOCATIONTYPE_ID, AREACODE, EXPORTTOSTORAGESYSTEM,"
                + " STANDARDCHECKINLOCATION, STANDARDPREWASHLOCATION, "
                + "STANDARDWMSOVERFLOWLOCATION, STANDARDEMBLEMLOCATION) "
                + "values (" + getParams(20) + ")";
        // Nineteen set clauses followed by the key. In update mode createOrStore binds the same
        // values starting at position 1 and the location ID at position 20.
        STORE = "update STOCKROOMLOCATION set STOCKROOM_ID = ?, ROWCODE = ?, "
                + "LOCATIONCODE = ?, UNIQUEID = ?,  "
                + "\tPICKINGSEQUENCE = ?, VOLUME = ?, MAKEEMPTY = ?, "
                + "DATELASTINVCHECK = ?, CYCLECOUNTGROUP = ?, SYSTEMUSER_ID = ?,  "
                + "\tTIMESTAMP = ?, OVERFLOWLOCATION = ?, LOCATIONTYPE_ID = ?, AREACODE = ?,"
                + " EXPORTTOSTORAGESYSTEM = ?, STANDARDCHECKINLOCATION = ?, "
                + "STANDARDPREWASHLOCATION = ?, STANDARDWMSOVERFLOWLOCATION = ?,"
                + " STANDARDEMBLEMLOCATION = ? "
                + "  where STOCKROOMLOCATION_ID = ?";
        // Here LOCATIONTYPE_ID comes before AREACODE, unlike in the getCollection query, and
        // loadInfo reads in this order. The table name is split across two literals but joins back
        // to STOCKROOMLOCATION.
        LOAD = "select STOCKROOMLOCATION_ID, STOCKROOM_ID, ROWCODE, "
                + "LOCATIONCODE, UNIQUEID, PICKINGSEQUENCE " +
                "\t, VOLUME, MAKEEMPTY, DATELASTINVCHECK, CYCLECOUNTGROUP, "
                + "SYSTEMUSER_ID, TIMESTAMP " +
                "\t, OVERFLOWLOCATION, LOCATIONTYPE_ID, AREACODE, "
                + "EXPORTTOSTORAGESYSTEM, STANDARDCHECKINLOCATION, STANDARDPREWASHLOCATION, "
                + "STANDARDWMSOVERFLOWLOCATION, STANDARDEMBLEMLOCATION from S"
                + "TOCKROOMLOCATION where STOCKROOMLOCATION_ID = ? ";
        REMOVE = "delete from STOCKROOMLOCATION where STOCKROOMLOCATION_ID = ?";
        // Locks the row and returns its last user and timestamp, the two columns that
        // createOrStore rewrites on every save.
        LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from STOCKROOMLOCATION where " +
                "STOCKROOMLOCATION_ID = ? for update";
    }

    // doubles single quotes so that a value can be embedded in a quoted SQL literal
    private static String escapeSqlLiteral(String value) {
        // A null value stays null. Otherwise it's becomes it''s, which the database reads back as
        // it's inside a quoted literal.
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * Lists the locations matching the criteria. Each comes with its location type code, factory
     * description and description in the session language, plus a marker telling whether any
     * STANDARDLOCATIONPERPRODUCT row points at it. The criteria become the where clause through
     * getSQLWhere, so properties must resolve to the A and SLT aliases of this query.
     */
    @Override
    public ArrayList getCollection(SelectionCriteria sc) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList al = null;

        // the condition for field 'empty' is not used by this query
        if (sc != null) {
            // Removed from the caller's criteria before getSQLWhere builds the where clause, so it
            // is not turned into a column condition. The caller's criteria object is changed by
            // this call.
            SelectionCriteria.ConditionObject co = sc.getConditionForField("empty");
            if (co != null) {
                sc.removeCondition(co);
            }
        }
        try {
            // Result positions: 1 is the ID, 2 the stock room, 3 to 19 the plain columns, 20
            // LOCATIONTYPE_ID, 21 the type code, 22 the factory description, 23 the description
            // and 24 the marker. The marker is max(SLPP.STOCKROOMLOCATION_ID): the location's own
            // ID when a product row references it, NULL otherwise.
            String sqlStatement = "select A.STOCKROOMLOCATION_ID,A.STOCKROOM_ID,A.ROWCODE,"
                    + "A.LOCATIONCODE,A.UNIQUEID,A.PICKINGSEQUENCE,A.VOLUME,A.MAKEEMPTY,"
                    + "A.DATELASTINVCHECK,A.CYCLECOUNTGROUP,A.SYSTEMUSER_ID,A.TIMESTAMP,"
                    + "A.OVERFLOWLOCATION, A.AREACODE, A.EXPORTTOSTORAGESYSTEM, "
                    + "A.STANDARDCHECKINLOCATION, A.STANDARDPREWASHLOCATION, A.STANDARDWMSOVERFLOWLOCATION, A.STANDARDEMBLEMLOCATION, A.LOCATIONTYPE_ID  ";
            // just add the needed columns from table LocationType and LocationType_Desc
            sqlStatement += " , SLT.CODE, SLT.FACTORYDESCRIPTION " +
                    " , (select LTD.DESCRIPTION " +
                    "from LOCATIONTYPE_DESC LTD " +
                    "where LTD.LOCATIONTYPE_ID = SLT.LOCATIONTYPE_ID " +
                    "and LTD.LANGUAGE_ID = ?), " +
                    "(select max(SLPP.STOCKROOMLOCATION_ID)" +
                    "\n         from STANDARDLOCATIONPERPRODUCT SLPP" +
                    "\n        where SLPP.STOCKROOMLOCATION_ID = A.STOCKROOMLOCATION_ID)" +
                    "\n";

            // The left outer join keeps locations without a location type; their SLT columns come
            // back NULL. 'where 0=0' lets every later condition be appended with ' and '.
            sqlStatement += "from STOCKROOMLOCATION A left outer join LOCATIONTYPE SLT on "
                    + "SLT.LOCATIONTYPE_ID = A.LOCATIONTYPE_ID where 0=0 ";
            String sqlWhere = getSQLWhere(sc);
            if (sqlWhere != null)
                sqlStatement = sqlStatement.concat(" and " + sqlWhere);
            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;

            // Placeholder 1 is the language of the description subquery, which sits in the select
            // list before the where clause. For that reason doBindVariables starts the criteria
            // values at position 2.
            stmt.setLong(idx++, getSession().getCurrentLanguage().getID());

            if (sqlWhere != null)
                doBindVariables(idx, stmt, sc);
            rs = stmt.executeQuery();
            al = new ArrayList();
            while (rs.next()) {
                // The ID is read from column 1 directly, and index is moved to 2, where the stock
                // room column starts.
                long id = rs.getLong(1);
                int index = 1;
                index++;
                StockRoomLocation stockroomlocation = new StockRoomLocation(id);
                // getLong returns 0 for SQL NULL, so wasNull is what tells a missing stock room
                // apart from ID 0. A missing one is stored as null.
                long stockRoomId = rs.getLong(index++);
                if (rs.wasNull())
                    stockroomlocation.setStockRoom(null);
                else
                    stockroomlocation.setStockRoom(new StockRoom(stockRoomId));
                stockroomlocation.setRowCode(rs.getString(index++));
                stockroomlocation.setLocationCode(rs.getString(index++));
                stockroomlocation.setUniqueID(rs.getString(index++));
                stockroomlocation.setPickingSequence(rs.getInt(index++));
                stockroomlocation.setVolume(rs.getInt(index++));
                // Only the exact text Y gives true; N, NULL and any other value give false. The
                // other Y/N columns below follow the same rule.
                stockroomlocation.setMakeEmpty("Y".equals(rs.getString(index++)) ? true : false);
                stockroomlocation.setDateLastInvCheck(rs.getDate(index++));
                stockroomlocation.setCycleCountGroup(rs.getString(index++));
                stockroomlocation.setSystemUserID(rs.getLong(index++));
                stockroomlocation.setTimestamp(rs.getTimestamp(index++));
                stockroomlocation.setOverflowLocation("Y".equals(rs.getString(index++)) ? true :
                        false);
                stockroomlocation.setAreaCode(rs.getString(index++));
                stockroomlocation.setExportToStorageSystem(rs.getByte(index++));
                stockroomlocation.setStandardCheckinLocation("Y".equals(rs.getString(index++)) ? true : false);
                stockroomlocation.setStandardPrewashLocation("Y".equals(rs.getString(index++)) ? true : false);
                stockroomlocation.setStandardWMSOverflowLocation("Y".equals(rs.getString(index++)) ? true : false);
                stockroomlocation.setStandardEmblemLocation("Y".equals(rs.getString(index++)) ? true : false);

                // When the location has a type, columns 21 to 23 fill the LocationType. When it
                // has none, the three index++ steps skip them so column 24 is still read as the
                // marker. Dropping one skip would move the marker read onto the description
                // column.
                long idLoc = rs.getLong(index++);
                if (!rs.wasNull()) {
                    stockroomlocation.setLocationType(new LocationType(idLoc));
                    stockroomlocation.getLocationType().setCode(rs.getString(index++));
                    stockroomlocation.getLocationType().setFactoryDescription(rs.getString(index++));
                    stockroomlocation.getLocationType().addDescription(new DescriptionObject('X',
                            getSession().getCurrentLanguage(), rs.getString(index++)));
                } else {
                    index++; // To skip Code
                    index++; // To skip Factory Description
                    index++; // To skip Description
                }
                // The marker is NULL when there are no product rows, and getLong turns NULL into
                // 0. So the flag is true only when some STANDARDLOCATIONPERPRODUCT row points at
                // this location.
                stockroomlocation.setStandardLocation(rs.getLong(index++) > 0);
                al.add(stockroomlocation);
            }
        } catch (Exception e) {
            // al is created only after the query has run. If the failure comes earlier and handle
            // returns, null is returned instead of a list.
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return al;
    }

    /**
     * Returns the available locations ordered by priority; with selectJustNeeded
     * only the first one.
     */
    public ArrayList<StockRoomLocation> getAvailableLocations(
            SelectionCriteria sc, boolean selectJustNeeded) throws ServerArchipelException {
        // Passing null as the ID list means no restriction to earlier picks: the additional
        // condition is blank and no extra values are bound.
        return getAvailableLocations(sc, selectJustNeeded, null);
    }

    /**
     * Re-runs the full availability search restricted to the given location IDs and compares the
     * counts. If IDs 5 and 7 both still qualify, 2 == 2 gives true; if 7 no longer does, 1 != 2
     * gives false. The list must not be null, since its size is read. An empty list adds no ID
     * condition, so it compares every available location against 0.
     */
    public boolean areLocationsStillValid(SelectionCriteria sc, ArrayList<Long>
            alreadySelectedSRL) throws ServerArchipelException {
        ArrayList locationsThatMatch = getAvailableLocations(sc, false, alreadySelectedSRL);
        if ((locationsThatMatch.size()) == alreadySelectedSRL.size())
            return true;
        return false;
    }

    /**
     * Packs both customer IDs under the keys that getStandardLocationStatement reads; -1 in either
     * slot means not given.
     */
    private Map<String, Long> getCustRelatedIDs(long customerRelatedID, long customerDebtorID) {
        Map<String, Long> customerRelatedIDs = new HashMap<String, Long>();
        customerRelatedIDs.put("customerRelatedID", customerRelatedID);
        customerRelatedIDs.put("customerDebtorID", customerDebtorID);
        return customerRelatedIDs;
    }

    /**
     * Returns the available standard or overflow locations ordered by priority;
     * with selectJustNeeded only the first one. When alreadySelectedSRL is given,
     * only those locations are considered.
     */
    public ArrayList<StockRoomLocation> getAvailableLocations(
            SelectionCriteria sc, boolean selectJustNeeded, ArrayList<Long> alreadySelectedSRL)
            throws ServerArchipelException {
        // Reads the filter values out of sc and builds the standard or overflow query, then binds
        // it. Each row then goes through the priority cut-off, the volume check and the display
        // code before it is collected. Finally stock data is added, the list is sorted and, with
        // selectJustNeeded, trimmed to one element.
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        PreparedStatement stmtProduct = null;
        ResultSet rs = null;
        ResultSet rsProduct = null;
        ArrayList<StockRoomLocation> al = new ArrayList<StockRoomLocation>();

        // Each -1, null or empty default stands for a filter that was not given. The SQL builders
        // test these values (for example locationTypeID > 0 or area != null) to decide whether to
        // add a condition.
        boolean volumeCheck = false;
        long stockRoomID = -1;
        String area = null;
        long productID = -1;
        String productCode = null;
        float productVolumeUnits = -1;
        long sizeDefinitionID = -1;
        int priority = -1;
        boolean standardVSOverflow = true;
        long customerRelatedID = -1;
        long customerDebtorID = -1;
        String customerOwned = "N";
        String gradeAllowed = "";
        long locationTypeID = -1;
        boolean withoutQtyAndActualItemsOnStock = false;

        SelectionCriteria.ConditionObject co = null;

        if (sc != null) {
            // Only the presence of volumeCheck matters; its value is ignored. Each recognised
            // condition is removed from the caller's criteria after its value is copied, so sc
            // comes back without them.
            co = sc.getConditionForField("volumeCheck");
            if (co != null) {
                volumeCheck = true;
                sc.removeCondition(co);
            }

            co = sc.getConditionForField("stockRoomID");
            if (co != null) {
                // The casts expect boxed Long, String, Float and Boolean values. A value of
                // another type throws ClassCastException here, before the try block, so it does
                // not reach ExceptionHandlerServer.
                stockRoomID = (Long) co.getValue();
                sc.removeCondition(co);
            }

            co = sc.getConditionForField("areaCode");
            if (co != null) {
                area = (String) co.getValue();
                sc.removeCondition(co);
            }

            co = sc.getConditionForField("productID");
            if (co != null) {
                productID = (Long) co.getValue();
                sc.removeCondition(co);
            }

            co = sc.getConditionForField("productCode");
            if (co != null) {
                productCode = (String) co.getValue();
                sc.removeCondition(co);
            }

            co = sc.getConditionForField("productVolumeUnits");
            if (co != null) {
                productVolumeUnits = (Float) co.getValue();
                sc.removeCondition(co);
            }

            co = sc.getConditionForField("sizeDefinitionID");
            if (co != null) {
                sizeDefinitionID = (Long) co.getValue();
                sc.removeCondition(co);
            }

            // true, the default, searches standard locations through STANDARDLOCATIONPERPRODUCT;
            // false searches overflow locations by their stock. Because the default is true, a
            // null sc always takes the standard path.
            co = sc.getConditionForField("standardVSOverflow");
            if (co != null) {
                standardVSOverflow = (Boolean) co.getValue();
                sc.removeCondition(co);
            }

            co = sc.getConditionForField("customerRelatedID");
            if (co != null) {
                customerRelatedID = (Long) co.getValue();
                sc.removeCondition(co);
            }

            co = sc.getConditionForField("customerDebtorID");
            if (co != null) {
                customerDebtorID = (Long) co.getValue();
                sc.removeCondition(co);
            }

            co = sc.getConditionForField("customerOwned");
            if (co != null) {
                // Turned into the Y/N text that the SQL compares against CUSTOMEROWNED.
                customerOwned = ((Boolean) co.getValue()) ? "Y" : "N";
                sc.removeCondition(co);
            }

            co = sc.getConditionForField("gradeAllowed");
            if (co != null) {
                gradeAllowed = (String) co.getValue();
                sc.removeCondition(co);
                // Turned into a quoted list for an IN clause: N becomes 'N','B', U becomes
                // 'U','B', and any other code X becomes 'X'. When the condition is absent the
                // value stays empty and getStandardLocationStatement adds no grade filter.
                gradeAllowed = "'" + escapeSqlLiteral(gradeAllowed) + "'";
                if ("'N'".equals(gradeAllowed) || "'U'".equals(gradeAllowed))
                    gradeAllowed = gradeAllowed + ",'B'";
            }

            co = sc.getConditionForField("locationTypeID");
            if (co != null) {
                locationTypeID = (Long) co.getValue();
                sc.removeCondition(co);
            }

            // Only its presence matters. When given, the PDStockRoom step at the end is skipped
            // and the locations come back without stock figures.
            co = sc.getConditionForField("WithoutQtyAndActualItemsOnStock");
            if (co != null) {
                withoutQtyAndActualItemsOnStock = true;
                sc.removeCondition(co);
            }
        }

        try {
            // With earlier picks this is an ID condition on SRL.STOCKROOMLOCATION_ID with one
            // placeholder per ID; without them it is a single space. Its values are bound last,
            // after the query's own placeholders.
            String sqlAdditional = getSqlAdditionalForAvailableStockRoomLocations(alreadySelectedSRL);
            String sqlStatement = "";
            if (standardVSOverflow) {
                // Counts the other products assigned to a location as standard. It runs once per
                // result row, with the location ID and the searched product.
                String sqlToGetOtherProduct = " select count(*) from STANDARDLOCATIONPERPRODUCT where  " +
                        "STOCKROOMLOCATION_ID = ? and PRODUCT_ID <> ? ";

                stmtProduct = con.prepareStatement(sqlToGetOtherProduct);
                // The standard query writes area, grade, ownership, customers and location type
                // into the text. Only stock room, product and size stay placeholders.
                sqlStatement = getStandardLocationStatement(sc, area, getCustRelatedIDs(customerRelatedID, customerDebtorID), customerOwned, gradeAllowed,
                        locationTypeID, sqlAdditional);
            } else { // overflow tables...
                stmtProduct = con.prepareStatement(getSqlStatementOverflowOtherProductForLocation());

                // This path is reached only with a non-null sc, since a null sc keeps
                // standardVSOverflow true. A block condition forces location type 11, which gives
                // a value to the type placeholder that the overflow where clause adds for block.
                SelectionCriteria.ConditionObject coBlock = sc.getConditionForField("block");
                if (coBlock != null) {
                    locationTypeID = 11;
                }
                // The overflow query is the priority CASE select of getSqlStatementForReceiveItems
                // plus the receive-items where clause, ordered by PRIORITY.
                sqlStatement = getSqlStatementForReceiveItems()
                        + getSqlFromWhereForReceiveItems(sc, area, locationTypeID, sqlAdditional);
            }
            stmt = con.prepareStatement(sqlStatement);

            // Binding must follow the order of the ? marks in the final text: select-list
            // placeholders first, then the where clause, then the IDs from sqlAdditional.
            int i = 1;
            if (standardVSOverflow) { // standard locations
                // Standard query order is stock room, product, size, matching the three
                // placeholders of getStandardLocationStatement.
                stmt.setLong(i++, stockRoomID);
                stmt.setLong(i++, productID);
                stmt.setLong(i++, sizeDefinitionID);
            } else { // overflow locations
                // first exists branch of the priority
                stmt.setLong(i++, productID);
                stmt.setLong(i++, sizeDefinitionID);
                // The CASE holds six placeholders: product, size and N for the same-size branch,
                // then the same three for the other-size branch. Both branches count only stock
                // with CUSTOMEROWNED = N and no customer.
                stmt.setString(i++, "N");
                // second exists branch of the priority
                stmt.setLong(i++, productID);
                stmt.setLong(i++, sizeDefinitionID);
                stmt.setString(i++, "N");

                // Then the receive-items where clause: the stock room, the type when
                // locationTypeID is positive (also forced to 11 by block), and the area when
                // given. This is the order in which getSqlFromWhereForReceiveItems appended them.
                stmt.setLong(i++, stockRoomID);
                if (locationTypeID > 0)
                    stmt.setLong(i++, locationTypeID);
                if (area != null)
                    stmt.setString(i++, area);
            }

            // if any
            if (alreadySelectedSRL != null) {
                // The earlier-pick IDs come last, in list order, one per placeholder created by
                // getSqlAdditionalForAvailableStockRoomLocations.
                for (int j = 0; j < alreadySelectedSRL.size(); j++)
                    stmt.setLong(i++, alreadySelectedSRL.get(j));
            }


            rs = stmt.executeQuery();
            // Starts above any real priority so the first row never stops the loop. With
            // selectJustNeeded, reading stops at the first row whose priority is higher than that
            // of the last row reached. For priorities 1, 1, 2 only the two rows of priority 1 are
            // examined.
            int previousPriority = 999;
            while (rs.next()) {
                i = 1;
                StockRoomLocation stockroomlocation = new StockRoomLocation(rs.getLong(i++));
                // The standard query is DISTINCT over columns that include SLPP.PRIORITY, so a
                // location can come back once per priority. Only its first row is kept, which is
                // its lowest priority given the ORDER BY. The match is decided by
                // StockRoomLocation.equals.
                if (standardVSOverflow && al.contains(stockroomlocation)) {
                    continue;
                }

                // The stock room comes from the criterion, not from the row. With no stockRoomID
                // condition it is StockRoom(-1).
                stockroomlocation.setStockRoom(new StockRoom(stockRoomID));
                stockroomlocation.setRowCode(rs.getString(i++));
                stockroomlocation.setLocationCode(rs.getString(i++));
                stockroomlocation.setAreaCode(rs.getString(i++));
                stockroomlocation.setVolume(rs.getInt(i++));

                // the overflow statement has no empty column
                stockroomlocation.setEmpty(standardVSOverflow && "Y".equals(rs.getString(i++)));

                // For the standard query, column 6 is the constant 'N', read through the && above.
                // For overflow the && short-circuits, getString is not called and i stays at 6,
                // where the overflow query puts PRIORITY. Reordering that expression would
                // misalign every later read.
                priority = rs.getInt(i++);
                if (selectJustNeeded && previousPriority < priority)
                    break;

                stockroomlocation.setOverflowLocation(!standardVSOverflow);
                // Set before the volume check. A priority-1 row that lacks volume therefore still
                // makes the loop stop at the first priority-2 row, even if no row was collected.
                previousPriority = priority;
                // In overflow mode, empty is derived from the CASE: priority 3 means the location
                // has no STOCKQUANTITY row at all.
                stockroomlocation.setPriority(priority);
                //if overflow location set empty with priority taken..
                if (!standardVSOverflow)
                    stockroomlocation.setEmpty((stockroomlocation.getPriority() == 3));

                // check volume
                if (! hasStockRoomLocationEnoughVolume(volumeCheck, productVolumeUnits, stockroomlocation))
                    continue;

                // Reached only for rows that passed the volume check or when no check was asked.
                // The display code starts empty and stays empty for overflow rows of priority 3.
                stockroomlocation.setProductCodeToDisplay("");

                if (standardVSOverflow) { // standard locations
                    // The count query reuses one statement for all rows. Its result set is closed
                    // before the next row executes it again.
                    stmtProduct.setLong(1, stockroomlocation.getID());
                    stmtProduct.setLong(2, productID);
                    rsProduct = stmtProduct.executeQuery();

                    setProductCodeToDisplayAvailableStandardLocation(rsProduct, productCode, stockroomlocation);

                    DbUtils.close(rsProduct);
                    // overflow locations
                } else if (priority != 3) { // only if not totally empty
                    // Overflow rows of priority 1, 2 or 4 look up the codes of other products
                    // stocked there. The stock room is bound twice because the query's row-limit
                    // subquery needs it as well.
                    stmtProduct.setLong(1, stockroomlocation.getID());
                    stmtProduct.setLong(2, productID);
                    stmtProduct.setLong(3, stockRoomID);
                    stmtProduct.setLong(4, stockRoomID);

                    rsProduct = stmtProduct.executeQuery();

                    setProductCodeToDisplayAvailableOverflowLocation(rs, rsProduct, productCode, priority, stockroomlocation);
                    DbUtils.close(rsProduct);
                }

                al.add(stockroomlocation);
            }
            // Adds the stock held at each location, with -1 as the product filter. The list
            // returned by PDStockRoom replaces al and is what gets sorted.
            if (!withoutQtyAndActualItemsOnStock) {
                al = (ArrayList<StockRoomLocation>) pdStockRoom.
                        getActualStockPerStandardLocation(al, -1, customerOwned,
                                customerRelatedID, stockRoomID);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            // Both statements are closed whatever happened, and the last display-lookup result set
            // is closed with its statement.
            DbUtils.close(rs, stmt);
            DbUtils.close(rsProduct, stmtProduct);
        }
        // Sorting runs only for two or more entries: lower priority first, then fewer items
        // stocked. With selectJustNeeded only the first sorted entry is returned; of a priority-2
        // location with 3 items and a priority-1 location with 9 items, it is the priority-1 one.
        // A list of zero or one entry is returned as it is.
        if (al.size() > 1) {
            Collections.sort(al, new MyLocationComparator());

            // only the first of the available locations is returned
            if (selectJustNeeded) {
                ArrayList<StockRoomLocation> alJustNeeded = new ArrayList<StockRoomLocation>(1);
                alJustNeeded.add(al.get(0));
                return alJustNeeded;
            }
        }
        return al;
    }


    /**
     * Expects the result of the other-product count. When the first row counts one or more other
     * products, the location shows the msgProduct1 resource text. Otherwise it shows the searched
     * product code, which is null if no productCode condition was given.
     */
    private void setProductCodeToDisplayAvailableStandardLocation(ResultSet rsProduct, String productCode,
                                                                  StockRoomLocation stockroomlocation) throws SQLException {
        if (rsProduct.next() && rsProduct.getInt(1) > 0) {
            stockroomlocation.setProductCodeToDisplay(getResourceBundle().getString("msgProduct1"));
        } else {
            stockroomlocation.setProductCodeToDisplay(productCode);
        }
    }


    /**
     * Returns true without touching the location when volumeCheck is off. Otherwise it measures
     * the free volume and either records it with the number of items that fit or returns false, so
     * the caller drops the row.
     */
    private boolean hasStockRoomLocationEnoughVolume(boolean volumeCheck,
                                                     float productVolumeUnits, StockRoomLocation stockroomlocation)
            throws ServerArchipelException {
        // check volume
        if (volumeCheck) {
            // Used volume counts unique and non-unique stock alike (alsoNonUnique = true).
            long usedVolume = getUsedVolume(stockroomlocation.getID(), true);
            // Example: volume 100, used 40 and product volume 25 give 60 / 25 = 2.4, cast to 2, so
            // 60 and 2 are stored. With 90 used, 10 / 25 = 0.4 becomes 0 and the row is rejected;
            // a negative free volume is clamped to 0 and also rejected. Without a
            // productVolumeUnits condition the divisor is -1, so any positive free volume gives a
            // negative count and a rejection.
            long availableVolume = stockroomlocation.getVolume() -
                    usedVolume;
            // note that we come back to an integer
            long howManyItemsWouldFit = Math.max((long) (availableVolume /
                    productVolumeUnits), 0);
            if (howManyItemsWouldFit > 0) {
                stockroomlocation.setEmptyVolumeAvailable(availableVolume);
                stockroomlocation.setHowManyItemsWouldFit(howManyItemsWouldFit);
            } else
                return false;
        }
        return true;
    }

    /**
     * An empty or null list gives a single space, meaning no restriction. Otherwise, for three
     * IDs, it gives ' and ' plus a condition on SRL.STOCKROOMLOCATION_ID from
     * prepareConditionsForSqlInSplitted with three placeholders, bound later one per ID.
     */
    private String getSqlAdditionalForAvailableStockRoomLocations(
            ArrayList<Long> alreadySelectedSRL) {
        if (!ABSCollectionsUtils.isEmpty(alreadySelectedSRL)) {
            return " and " + prepareConditionsForSqlInSplitted("SRL.STOCKROOMLOCATION_ID", alreadySelectedSRL.size());
        }
        return " ";
    }

    /**
     * rs is the main location result set; rsProduct holds the codes of other products at this
     * location.
     */
    private void setProductCodeToDisplayAvailableOverflowLocation(ResultSet rs, ResultSet rsProduct, String productCode,
                                                                  int priority, StockRoomLocation stockroomlocation) throws SQLException {
        // Priority 1 or 2 means the searched product is already stocked there. msgProduct1 is
        // shown when another product's code also comes back; otherwise the searched code is shown.
        if (priority == 1 || priority == 2) {
            if (rsProduct.next() && rsProduct.getString(1) != null && !rs.wasNull())
                stockroomlocation.setProductCodeToDisplay(getResourceBundle().getString("msgProduct1"));
            else
                stockroomlocation.setProductCodeToDisplay(productCode);
        } else if (rsProduct.next()) {
            // Priority 4: the first other product's code is shown, and if a second distinct code
            // follows, msgProduct2 replaces it. Codes A and B give msgProduct2, only A gives A,
            // and none leaves the empty string.
            stockroomlocation.setProductCodeToDisplay(rsProduct.getString(1));
            if (rsProduct.next())
                stockroomlocation.setProductCodeToDisplay(getResourceBundle().getString("msgProduct2"));
        }
    }

    /**
     * Availability search for dynamic lists, which can also return a count. It reads the same
     * criteria as getAvailableLocations plus receiveItems, which for overflow chooses between the
     * receive-items priority query and the issue/emblem query. It has no earlier-pick ID list and
     * no selectJustNeeded cut-off. The text actually run comes from
     * persistenceDelegateHelper.prepareDynamicSql.
     */
    @Override
    public List dynamicGetCollection(SelectionCriteria sc) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        PreparedStatement stmtProduct = null;
        ResultSet rs = null;
        ResultSet rsProduct = null;
        ArrayList al = null;

        boolean volumeCheck = false;
        long stockRoomID = -1;
        String area = null;
        long productID = -1;
        String productCode = null;
        float productVolumeUnits = -1;
        long sizeDefinitionID = -1;
        int priority = -1;
        boolean standardVSOverflow = true;
        long customerRelatedID = -1;
        long customerDebtorID = -1;
        String customerOwned = "N";
        String gradeAllowed = "";
        long locationTypeID = -1;
        boolean withoutQtyAndActualItemsOnStock = false;
        boolean receiveItems = false;

        SelectionCriteria.ConditionObject co = null;

        if (sc != null) {
            co = sc.getConditionForField("volumeCheck");
            if (co != null) {
                volumeCheck = true;
                sc.removeCondition(co);
            }

            co = sc.getConditionForField("stockRoomID");
            if (co != null) {
                stockRoomID = (Long) co.getValue();
                sc.removeCondition(co);
            }

            co = sc.getConditionForField("areaCode");
            if (co != null) {
                area = (String) co.getValue();
                sc.removeCondition(co);
            }

            co = sc.getConditionForField("productID");
            if (co != null) {
                productID = (Long) co.getValue();
                sc.removeCondition(co);
            }

            co = sc.getConditionForField("productCode");
            if (co != null) {
                productCode = (String) co.getValue();
                sc.removeCondition(co);
            }

            co = sc.getConditionForField("productVolumeUnits");
            if (co != null) {
                productVolumeUnits = (Float) co.getValue();
                sc.removeCondition(co);
            }

            co = sc.getConditionForField("sizeDefinitionID");
            if (co != null) {
                sizeDefinitionID = (Long) co.getValue();
                sc.removeCondition(co);
            }

            co = sc.getConditionForField("standardVSOverflow");
            if (co != null) {
                standardVSOverflow = (Boolean) co.getValue();
                sc.removeCondition(co);
            }

            co = sc.getConditionForField("customerRelatedID");
            if (co != null) {
                customerRelatedID = (Long) co.getValue();
                sc.removeCondition(co);
            }

            co = sc.getConditionForField("customerDebtorID");
            if (co != null) {
                customerDebtorID = (Long) co.getValue();
                sc.removeCondition(co);
            }

            co = sc.getConditionForField("customerOwned");
            if (co != null) {
                customerOwned = ((Boolean) co.getValue()) ? "Y" : "N";
                sc.removeCondition(co);
            }

            co = sc.getConditionForField("gradeAllowed");
            if (co != null) {
                gradeAllowed = (String) co.getValue();
                sc.removeCondition(co);
                gradeAllowed = "'" + escapeSqlLiteral(gradeAllowed) + "'";
                if ("'N'".equals(gradeAllowed) || "'U'".equals(gradeAllowed))
                    gradeAllowed = gradeAllowed + ",'B'";
            }

            co = sc.getConditionForField("locationTypeID");
            if (co != null) {
                locationTypeID = (Long) co.getValue();
                sc.removeCondition(co);
            }

            co = sc.getConditionForField("WithoutQtyAndActualItemsOnStock");
            if (co != null) {
                withoutQtyAndActualItemsOnStock = true;
                sc.removeCondition(co);
            }
            // getAndRemoveCondition reads and removes in one call, like the get-then-remove pairs
            // above.
            co = sc.getAndRemoveCondition("receiveItems");
            if (co != null) {
                receiveItems = (Boolean) co.getValue();
            }
        }

        try {
            // No ID restriction in this variant; the blank keeps the builders' string
            // concatenation valid.
            String sqlAdditional = "  ";
            String sqlFromWhere = "";
            String sqlToGetOtherProduct = "";
            String sqlStatement = "";
            if (standardVSOverflow) {
                sqlToGetOtherProduct = " SELECT count(*) from STANDARDLOCATIONPERPRODUCT WHERE  " +
                        "STOCKROOMLOCATION_ID = ? AND PRODUCT_ID <> ? ";

                stmtProduct = con.prepareStatement(sqlToGetOtherProduct);
                sqlStatement = getStandardLocationStatement(sc, area, getCustRelatedIDs(customerRelatedID, customerDebtorID), customerOwned, gradeAllowed,
                        locationTypeID, sqlAdditional);
                // The from/where tail starts at the first lower-case 'from '. That is the main
                // FROM of the standard query, since its subquery's from comes later.
                // prepareDynamicSql receives the tail separately from the full statement.
                sqlFromWhere = sqlStatement.substring(sqlStatement.indexOf("from "));
            } else { // overflow tables...
                sqlToGetOtherProduct = getSqlStatementOverflowOtherProductForLocation();

                stmtProduct = con.prepareStatement(sqlToGetOtherProduct);
                // The block condition is removed here, so getSqlFromWhereForReceiveItems no longer
                // sees it. Its type placeholder is then added only because locationTypeID is now
                // 11, a positive value.
                co = sc.getAndRemoveCondition("block");
                if (co != null)
                    locationTypeID = 11;
                if (receiveItems) {
                    sqlFromWhere = getSqlFromWhereForReceiveItems(sc, area, locationTypeID, sqlAdditional);
                    sqlStatement = getSqlStatementForReceiveItems() + sqlFromWhere;
                } else {
                    // The issue/emblem query selects a constant 'N' for empty and a fixed priority
                    // 1, so all its rows are equal on priority when sorted.
                    sqlStatement = "select distinct SRL.STOCKROOMLOCATION_ID, "
                            + "SRL.ROWCODE, SRL.LOCATIONCODE, SRL.AREACODE, "
                            + "SRL.VOLUME, 'N', 1 PRIORITY\n";
                    // Its placeholders, in order: stock room, product, size, customer owned, the
                    // customer when customerRelatedID is positive, the type when positive, and the
                    // area when given.
                    sqlFromWhere = getSelectStatementForIssueEmblemLocation(sc, area,
                            customerRelatedID, locationTypeID);
                    sqlFromWhere += sqlAdditional;
                    sqlStatement += sqlFromWhere;
                }
            }
            // prepareDynamicSql builds the SQL that is run from the full statement, its from/where
            // tail and the key column SRL.STOCKROOMLOCATION_ID. The binds below fill the
            // statement's own placeholders in order, and doBindRowLoadVariables then binds
            // whatever sc still adds.
            String sqlToEx = persistenceDelegateHelper.prepareDynamicSql(sc, sqlFromWhere, "",
                    "SRL.STOCKROOMLOCATION_ID", this, sqlStatement);

            int i = 1;
            stmt = con.prepareStatement(sqlToEx);
            if (standardVSOverflow) { // standard locations
                stmt.setLong(i++, stockRoomID);
                stmt.setLong(i++, productID);
                stmt.setLong(i++, sizeDefinitionID);
            } else {// overflow locations
                // This binding mirrors getSelectStatementForIssueEmblemLocation. Here
                // customerOwned is the Y/N value from the criteria, while the receive-items CASE
                // always binds N.
                if (!receiveItems) {
                    stmt.setLong(i++, stockRoomID);
                    stmt.setLong(i++, productID);
                    stmt.setLong(i++, sizeDefinitionID);
                    stmt.setString(i++, customerOwned);
                    if (customerRelatedID > 0) {
                        stmt.setLong(i++, customerRelatedID);
                    }
                    if (locationTypeID > 0) {
                        stmt.setLong(i++, locationTypeID);
                    }
                    if (area != null) {
                        stmt.setString(i++, area);
                    }
                } else {
                    // For a count, the six CASE placeholders of the select list are not bound. The
                    // count text is therefore expected to carry only the from/where placeholders.
                    if (!isCountSelect(sc)) { // check for count
                        // first exists branch of the priority
                        stmt.setLong(i++, productID);
                        stmt.setLong(i++, sizeDefinitionID);
                        stmt.setString(i++, "N");
                        // second exists branch of the priority
                        stmt.setLong(i++, productID);
                        stmt.setLong(i++, sizeDefinitionID);
                        stmt.setString(i++, "N");
                    }
                    stmt.setLong(i++, stockRoomID);
                    if (locationTypeID > 0) {
                        stmt.setLong(i++, locationTypeID);
                    }
                    if (area != null) {
                        stmt.setString(i++, area);
                    }
                }
            }

            // bind of additionals...
            doBindRowLoadVariables(stmt, sc);


            rs = stmt.executeQuery();
            // Only a capacity hint; the list grows beyond the fetch size as needed.
            al = new ArrayList<StockRoomLocation>(rs.getFetchSize());

            // A count answer is a single Long in the list and is returned at once, without display
            // codes, stock data or sorting. The finally block still closes the statements.
            if (isCountSelect(sc) && rs.next()) {
                al.add(Long.valueOf(rs.getLong(1)));
                return al;
            }

            while (rs.next()) {
                i = 1;
                boolean addToArrayList = true;
                StockRoomLocation stockroomlocation = new StockRoomLocation(rs.getLong(i++));
                // Receive-items overflow rows come from STOCKROOMLOCATION alone, one row per
                // location, so the duplicate check is skipped for them. The other queries can
                // repeat a location and keep only its first row.
                if ((receiveItems && !standardVSOverflow) ||
                        !al.contains(stockroomlocation)) {

                stockroomlocation.setStockRoom(new StockRoom(stockRoomID));
                stockroomlocation.setRowCode(rs.getString(i++));
                stockroomlocation.setLocationCode(rs.getString(i++));
                stockroomlocation.setAreaCode(rs.getString(i++));
                stockroomlocation.setVolume(rs.getInt(i++));

                // the overflow statement for receiving items has no empty column
                if (!receiveItems || standardVSOverflow)
                    stockroomlocation.setEmpty("Y".equals(rs.getString(i++)));
                // Column 6 is the constant 'N' in every query except the receive-items overflow
                // query, where it is absent and PRIORITY sits at 6. The if above reads or skips it
                // so that i points at PRIORITY next.
                stockroomlocation.setOverflowLocation(!standardVSOverflow);
                priority = rs.getInt(i++);
                // For receive-items overflow rows, priority 3 (no stock row at the location) also
                // means empty.
                stockroomlocation.setPriority(priority);
                //overflow location....
                if (receiveItems && !standardVSOverflow)
                    stockroomlocation.setEmpty((stockroomlocation.getPriority() == 3));

                // check volume if receiveItems
                if (volumeCheck && receiveItems) {
                    // Volume is checked only in receive-items mode, with the same arithmetic as
                    // hasStockRoomLocationEnoughVolume. For example, 100 - 40 = 60 free at 25 per
                    // item gives 2.
                    long usedVolume = getUsedVolume(stockroomlocation.getID(), true);
                    long availableVolume = stockroomlocation.getVolume() -
                            usedVolume;
                    // note that we come back to an integer
                    long howManyItemsWouldFit = (long) (availableVolume /
                            productVolumeUnits);
                    if (howManyItemsWouldFit < 0)
                        howManyItemsWouldFit = 0;
                    if (howManyItemsWouldFit > 0) {
                        stockroomlocation.setEmptyVolumeAvailable(availableVolume);
                        stockroomlocation.setHowManyItemsWouldFit(howManyItemsWouldFit);
                    } else {
                        addToArrayList = false;
                    }
                }

                // Rows that failed the volume check are left out entirely, without a display-code
                // lookup.
                if (addToArrayList) {
                    stockroomlocation.setProductCodeToDisplay("");

                    if (standardVSOverflow) { // standard locations
                        stmtProduct.setLong(1, stockroomlocation.getID());
                        stmtProduct.setLong(2, productID);
                        rsProduct = stmtProduct.executeQuery();


                        setProductCodeToDisplayAvailableStandardLocation(rsProduct, productCode, stockroomlocation);

                        // overflow locations
                    } else if (priority != 3) { // only if not totally empty
                        // The same four binds as in getAvailableLocations: location, product, and
                        // the stock room twice.
                        stmtProduct.setLong(1, stockroomlocation.getID());
                        stmtProduct.setLong(2, productID);
                        stmtProduct.setLong(3, stockRoomID);
                        stmtProduct.setLong(4, stockRoomID);

                        rsProduct = stmtProduct.executeQuery();

                        setProductCodeToDisplayAvailableOverflowLocation(rs, rsProduct, productCode, priority,
                                stockroomlocation);

                    }
                    al.add(stockroomlocation);
                }
                } // arraylist condition
            }

            // Stock is added with product -1 first. Outside receive-items mode and with a positive
            // product, a second call receives the first call's result and the searched product ID.
            if (!withoutQtyAndActualItemsOnStock) {
                al = new ArrayList<>(pdStockRoom.
                        getActualStockPerStandardLocation(al, -1, customerOwned,
                                customerRelatedID, stockRoomID));
                if (! receiveItems && productID > 0 )
                    al = new ArrayList<>(pdStockRoom.
                            getActualStockPerStandardLocation(al, productID, customerOwned,
                                    customerRelatedID, stockRoomID));
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
            DbUtils.close(rsProduct, stmtProduct);
        }

        // al is null only if a failure came before the query ran; otherwise it is sorted by
        // priority, then by items stocked.
        if (al != null)
            Collections.sort(al, new MyLocationComparator());
        return al;
    }

    /**
     * Distinct codes of products other than the searched one that have stock at the location
     * within the stock room. Binds: location, product, stock room, stock room. rownum < max + 1
     * caps the rows at the largest number of STOCKDEFINITIONPERITEM rows any one product has in
     * the stock room.
     */
    private String getSqlStatementOverflowOtherProductForLocation() {
        return
                "select distinct PRODUCT.CODE from STOCKDEFINITIONPERITEM SDPI, STOCKRESERVATIONPERGRADE SRPG, "
                        + "STOCKQUANTITY SQ, PRODUCT\n"
                        + "where SDPI.STOCKDEFINITIONPERITEM_ID = SRPG.STOCKDEFINITIONPERITEM_ID\n"
                        + "and SRPG.STOCKRESERVATIONPERGRADE_ID = SQ.STOCKRESERVATIONPERGRADE_ID\n"
                        + "and SQ.STOCKROOMLOCATION_ID = ?\n"
                        + "and SDPI.PRODUCT_ID <> ?\n"
                        + "and PRODUCT.PRODUCT_ID = SDPI.PRODUCT_ID\n"
                        + "and SDPI.STOCKROOM_ID = ?\n"
                        + "and rownum < (select max(count(1))+1 from STOCKDEFINITIONPERITEM SDPI1 "
                        + "where SDPI1.STOCKROOM_ID = ? group by SDPI1.PRODUCT_ID)";
    }

    /**
     * Overflow locations of the stock room that are not marked make-empty and hold stock of the
     * exact product, size and ownership. A positive customerRelatedID adds a customer placeholder;
     * otherwise only stock without a customer matches.
     */
    private String getSelectStatementForIssueEmblemLocation(SelectionCriteria sc,
                                                            String area, long customerRelatedID, long locationTypeID) {
        String sqlFromWhere = " from STOCKROOMLOCATION SRL, STOCKDEFINITIONPERITEM SDPI, STOCKRESERVATIONPERGRADE SRPG, STOCKQUANTITY SQ\n"
                + "where SRL.STOCKROOM_ID = ? and SRL.MAKEEMPTY = 'N' and SRL.OVERFLOWLOCATION = 'Y'\n"
                + "and SRL.STOCKROOMLOCATION_ID = SQ.STOCKROOMLOCATION_ID\n"
                + "and SQ.STOCKRESERVATIONPERGRADE_ID = SRPG.STOCKRESERVATIONPERGRADE_ID\n"
                + "and SRPG.STOCKDEFINITIONPERITEM_ID = SDPI.STOCKDEFINITIONPERITEM_ID\n"
                + "and SDPI.STOCKROOM_ID = SRL.STOCKROOM_ID AND SDPI.PRODUCT_ID = ?\n"
                + "and SDPI.SIZEDEFINITION_ID = ?\n"
                + "and SDPI.CUSTOMEROWNED = ?\n"
                + (customerRelatedID > 0 ?
                "and SDPI.CUSTOMER_ID = ?\n" : "and SDPI.CUSTOMER_ID is null\n");
        // Optional filters add a placeholder only when set, so the caller's binds must test the
        // same conditions in the same order.
        if (locationTypeID > 0)
            sqlFromWhere = sqlFromWhere + "and\tSRL.LOCATIONTYPE_ID = ?\n";
        if (area != null)
            sqlFromWhere = sqlFromWhere + "and SRL.AREACODE = ?\n";
        // noBlock and noService are consumed here through getAndRemoveCondition, unlike in the
        // receive-items builder, which only reads them.
        SelectionCriteria.ConditionObject co = sc.getAndRemoveCondition("noBlock");
        if (co != null)
            sqlFromWhere = sqlFromWhere + "and SRL.LOCATIONTYPE_ID <> 11\n";
        co = sc.getAndRemoveCondition("noService");
        if (co != null)
            sqlFromWhere = sqlFromWhere + "and SRL.LOCATIONTYPE_ID <> 8\n";
        return sqlFromWhere;
    }

    /**
     * All overflow, not-make-empty locations of the stock room, whatever they hold. The priority
     * CASE does the ranking, and the text ends with sqlAdditional and ORDER BY PRIORITY.
     */
    private String getSqlFromWhereForReceiveItems(SelectionCriteria sc,
                                                  String area, long locationTypeID, String sqlAdditional) {
        String sqlFromWhere = " from STOCKROOMLOCATION SRL\n"
                + "where SRL.STOCKROOM_ID = ?\n"
                + "and SRL.MAKEEMPTY = 'N'\n"
                + "and SRL.OVERFLOWLOCATION = 'Y'\n";
        // A block condition also adds the type placeholder, so a caller with block must bind a
        // type value even when locationTypeID was not given. Both callers set it to 11 in that
        // case.
        if (locationTypeID > 0 || sc.getConditionForField("block") != null)
            sqlFromWhere = sqlFromWhere + "and SRL.LOCATIONTYPE_ID = ?\n";
        if (area != null)
            sqlFromWhere = sqlFromWhere + "and SRL.AREACODE = ?\n";
        // Read but not removed, so these conditions stay in sc.
        SelectionCriteria.ConditionObject co = sc.getConditionForField("noBlock");
        if (co != null)
            sqlFromWhere = sqlFromWhere + "and SRL.LOCATIONTYPE_ID <> 11\n";
        co = sc.getConditionForField("noService");
        if (co != null)
            sqlFromWhere = sqlFromWhere + "and SRL.LOCATIONTYPE_ID <> 8\n";
        // sqlAdditional has to come before the ORDER BY, which is why this builder appends it
        // rather than the caller.
        return sqlFromWhere + sqlAdditional + " order by PRIORITY ";
    }

    /**
     * Select list with a priority CASE per overflow location. It is 1 when the location holds
     * non-customer stock of the searched product and size with the bound ownership, 2 when it
     * holds such stock of the product in another size, 3 when it has no STOCKQUANTITY row at all,
     * and 4 otherwise, for example only other products. Placeholders: product, size, ownership,
     * then product, size, ownership. PRIORITY is column 6; there is no empty column.
     */
    private String getSqlStatementForReceiveItems() {
        return "select SRL.STOCKROOMLOCATION_ID,\n"  +
                "                SRL.ROWCODE,\n" +
                "                SRL.LOCATIONCODE,\n" +
                "                SRL.AREACODE,\n" +
                "                SRL.VOLUME,\n" +
                "                case when exists (select 1\n" +
                "                                    from STOCKDEFINITIONPERITEM   SDPI1,\n" +
                "                                         STOCKRESERVATIONPERGRADE SRPG,\n" +
                "                                         STOCKQUANTITY            SQ\n" +
                "                                   where SDPI1.PRODUCT_ID = ?\n" +
                "                                     and SDPI1.SIZEDEFINITION_ID = ?\n" +
                "\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\tand SDPI1.STOCKROOM_ID = SRL.STOCKROOM_ID\n" +
                "                                     and SDPI1.STOCKDEFINITIONPERITEM_ID = SRPG.STOCKDEFINITIONPERITEM_ID\n" +
                "                                     and SQ.STOCKRESERVATIONPERGRADE_ID = SRPG.STOCKRESERVATIONPERGRADE_ID\n" +
                "                                     and SRL.STOCKROOMLOCATION_ID = SQ.STOCKROOMLOCATION_ID\n" +
                "                                     and SDPI1.CUSTOMEROWNED = ?\n" +
                "                                     and SDPI1.CUSTOMER_ID is null) then 1\n" +
                "                     when exists (select 1\n" +
                "                                       from STOCKDEFINITIONPERITEM   SDPI1,\n" +
                "                                            STOCKRESERVATIONPERGRADE SRPG,\n" +
                "                                            STOCKQUANTITY            SQ\n" +
                "                                      where SDPI1.STOCKDEFINITIONPERITEM_ID = SDPI1.STOCKDEFINITIONPERITEM_ID\n" +
                "                                        and SDPI1.PRODUCT_ID = ?\n" +
                "                                        and SDPI1.SIZEDEFINITION_ID <> ?\n" +
                "\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t and SDPI1.STOCKROOM_ID = SRL.STOCKROOM_ID\n" +
                "                                        and SDPI1.STOCKDEFINITIONPERITEM_ID = SRPG.STOCKDEFINITIONPERITEM_ID\n" +
                "                                        and SQ.STOCKRESERVATIONPERGRADE_ID = SRPG.STOCKRESERVATIONPERGRADE_ID\n" +
                "                                        and SRL.STOCKROOMLOCATION_ID = SQ.STOCKROOMLOCATION_ID\n" +
                "                                        and SDPI1.CUSTOMEROWNED = ?\n" +
                "                                        and SDPI1.CUSTOMER_ID is null) then 2\n" +
                "                       when not exists (select 1\n" +
                "                                               from STOCKQUANTITY\n" +
                "                                             where STOCKROOMLOCATION_ID = SRL.STOCKROOMLOCATION_ID) then 3\n" +
                "                        else 4 \r\n" +
                "                end PRIORITY\n";
    }

    /**
     * Standard locations of the stock room assigned to the product through active
     * STANDARDLOCATIONPERPRODUCT rows. An assignment covers all sizes (DEFINEPERSIZE = N) or has a
     * size row for the searched size. Only stock room, product and size are placeholders; the rest
     * is written into the text. sc may be null.
     */
    private String getStandardLocationStatement(SelectionCriteria sc,
                                                String area, Map<String, Long> customerRelatedIDs,
                                                String customerOwned, String gradeAllowed, long locationTypeID,
                                                String sqlAdditional) {
        String sqlStatement = "";
        // Customer filter examples: customerRelatedID 15 with debtor 20 gives CUSTOMER_ID IN
        // (15,20), and with debtor -1 it gives IN (15,-1). A customerRelatedID of 0 or less gives
        // nvl(CUSTOMER_ID, 0) = 0, that is, rows without a customer.
        sqlStatement = "select distinct SRL.STOCKROOMLOCATION_ID, SRL.ROWCODE, SRL.LOCATIONCODE, "
                + "SRL.AREACODE, SRL.VOLUME, 'N', SLPP.PRIORITY "
                + "from STOCKROOMLOCATION SRL, STANDARDLOCATIONPERPRODUCT SLPP "
                + "where SRL.STOCKROOM_ID = ? and  "
                + "SRL.MAKEEMPTY = 'N' and  "
                + "SRL.OVERFLOWLOCATION = 'N' and  "
                + "SLPP.ACTIVE = 'Y' and  "
                + " SLPP.PRODUCT_ID = ? and  "
                + "SRL.STOCKROOMLOCATION_ID = SLPP.STOCKROOMLOCATION_ID and  "
                + "(SLPP.DEFINEPERSIZE = 'N' or  "
                + " exists (select 1 from "
                + "STANDARDLOCATIONPERSIZE SLPS where   "
                + "\t\t\t\t\tSLPP.STANDARDLOCATIONPERPRODUCT_ID = SLPS.STANDARDLOCATIONPERPRODUCT_ID "
                + "and            SLPS.SIZEDEFINITION_ID = ? )) "
                + (!"".equals(gradeAllowed) ?
                " and SLPP.ALLOWEDGRADE IN (" + gradeAllowed + ") " : "")
                + " and SLPP.CUSTOMEROWNED = '" + customerOwned + "' and "
                + (customerRelatedIDs.get("customerRelatedID") > 0 ?
                " SLPP.CUSTOMER_ID IN (" + customerRelatedIDs.get("customerRelatedID") + ","
                        + customerRelatedIDs.get("customerDebtorID") + ") " : " nvl(SLPP.CUSTOMER_ID, 0) = 0 ");
        // Written in as a number, so no bind is needed; callers of this builder always bind
        // exactly three values.
        if (locationTypeID > 0)
            sqlStatement = sqlStatement + "\tand\tSRL.LOCATIONTYPE_ID = " + locationTypeID;
        // The area is quoted after escapeSqlLiteral doubles its quotes, so A'1 becomes 'A''1'.
        if (area != null)
            sqlStatement += " and SRL.AREACODE = '" + escapeSqlLiteral(area) + "'";
        // sc is null when called from getStandardStockRoomLocationForProduct. block, noBlock and
        // noService are read but left in sc: block keeps only type 11, noBlock excludes type 11,
        // and noService excludes type 8.
        if (sc != null) {
            SelectionCriteria.ConditionObject co = sc.getConditionForField("noBlock");
            if (co != null)
                sqlStatement = sqlStatement + " and SRL.LOCATIONTYPE_ID <> 11";
            co = sc.getConditionForField("block");
            if (co != null)
                sqlStatement = sqlStatement + " and SRL.LOCATIONTYPE_ID = 11";
            co = sc.getConditionForField("noService");
            if (co != null)
                sqlStatement = sqlStatement + " and SRL.LOCATIONTYPE_ID <> 8";
        }
        // sqlAdditional goes before ORDER BY SLPP.PRIORITY, so results come out lowest priority
        // value first.
        sqlStatement = sqlStatement + sqlAdditional + " order by SLPP.PRIORITY ";
        return sqlStatement;
    }

    // from DB to PO
    @Override
    public void loadInfo(PreparedStatement stmt, StockRoomLocation po) throws Exception {
        // Binds the ID into LOAD and fills the given object. Unlike the query helpers, it lets
        // exceptions reach the caller.
        int index = 1;
        StockRoomLocation stockroomlocation = po;
        stmt.setLong(1, stockroomlocation.getID());
        index++;
        ResultSet rs = null;
        try {
            rs = stmt.executeQuery();
            // No row raises an SQLException with vendor code 1403 and an empty message and state.
            if (!rs.next()) {
                throw new SQLException("", "", 1403);
            }
            index = 2;

            long stockRoomId = rs.getLong(index++);
            if (rs.wasNull())
                stockroomlocation.setStockRoom(null);
            else
                stockroomlocation.setStockRoom(new StockRoom(stockRoomId));
            stockroomlocation.setRowCode(rs.getString(index++));
            stockroomlocation.setLocationCode(rs.getString(index++));
            stockroomlocation.setUniqueID(rs.getString(index++));
            stockroomlocation.setPickingSequence(rs.getInt(index++));
            stockroomlocation.setVolume(rs.getInt(index++));
            stockroomlocation.setMakeEmpty("Y".equals(rs.getString(index++)) ? true : false);
            stockroomlocation.setDateLastInvCheck(rs.getDate(index++));
            stockroomlocation.setCycleCountGroup(rs.getString(index++));
            stockroomlocation.setSystemUserID(rs.getLong(index++));
            stockroomlocation.setTimestamp(rs.getTimestamp(index++));
            stockroomlocation.setOverflowLocation("Y".equals(rs.getString(index++)) ? true : false);
            // A NULL type leaves the object's current location type unchanged; it is not cleared.
            long idLoc = rs.getLong(index++);
            if (!rs.wasNull())
                stockroomlocation.setLocationType(new LocationType(idLoc));
            stockroomlocation.setAreaCode(rs.getString(index++));
            stockroomlocation.setExportToStorageSystem(rs.getByte(index++));
            stockroomlocation.setStandardCheckinLocation("Y".equals(rs.getString(index++)) ? true : false);
            stockroomlocation.setStandardPrewashLocation("Y".equals(rs.getString(index++)) ? true : false);
            stockroomlocation.setStandardWMSOverflowLocation("Y".equals(rs.getString(index++)) ? true : false);
            // Column 20 is the last one, so index is not advanced.
            stockroomlocation.setStandardEmblemLocation("Y".equals(rs.getString(index)) ? true : false);
        } finally {
            DbUtils.close(rs);
        }
    }

    /**
     * Loads the row, then the product list from pdStandardLocationPerProduct using the caller's
     * criteria unchanged, since no location ID is added here. Last it loads the location type's
     * details.
     */
    public void loadStockRoomLocation(StockRoomLocation po, SelectionCriteria sc)
            throws ServerArchipelException {
        StockRoomLocation stockroomlocation = po;
        loadInfo(stockroomlocation);
        stockroomlocation.setAllProducts(pdStandardLocationPerProduct.getCollection(sc, false,
                -1, false));
        if (stockroomlocation.getLocationType() != null)
            genericLoadInfo(stockroomlocation.getLocationType());
    }


    @Override
    public void loadDetails(StockRoomLocation po) throws ServerArchipelException {
        // Loads the product list through genericLoadAll keyed by this location's ID, then the type
        // details when a type is set.
        StockRoomLocation stockroomlocation = po;
        stockroomlocation.setAllProducts(
                genericLoadAll(stockroomlocation.getID(), StandardLocationPerProduct.class));
        if (stockroomlocation.getLocationType() != null)
            genericLoadInfo(stockroomlocation.getLocationType());
    }

    /**
     * Shared binder for CREATE and STORE. In create mode a new ID from getTableNextID goes into
     * position 1 and onto the object, and the values start at 2. In store mode they start at 1 and
     * the ID is bound last, at 20. Returns the new ID, or 0 when storing.
     */
    public long createOrStore(PreparedStatement stmt, StockRoomLocation po, long sysUserID,
                              boolean createOperation) throws Exception {
        long id = 0;
        int index = 1;
        StockRoomLocation stockroomlocation = po;

        if (createOperation) {
            // The key is taken from the transaction's connection before any value is bound.
            id = getTableNextID(Transaction.getConnection(), "STOCKROOMLOCATION");
            stmt.setLong(index++, id);
            po.setID(id);
        }
        // A missing stock room is written as NUMERIC NULL. index is advanced after either branch,
        // so both keep the count.
        if (stockroomlocation.getStockRoom() == null)
            stmt.setNull(index, Types.NUMERIC);
        else
            stmt.setLong(index, stockroomlocation.getStockRoom().getID());
        index++;
        stmt.setString(index++, stockroomlocation.getRowCode());

        stmt.setString(index++, stockroomlocation.getLocationCode());
        stmt.setString(index++, stockroomlocation.getUniqueID());
        stmt.setInt(index++, stockroomlocation.getPickingSequence());
        stmt.setInt(index++, stockroomlocation.getVolume());
        stmt.setString(index++, stockroomlocation.isMakeEmpty() ? "Y" : "N");
        stmt.setDate(index++, stockroomlocation.getDateLastInvCheck());
        stmt.setString(index++, stockroomlocation.getCycleCountGroup());
        // The user comes from the argument and the timestamp from the server clock at write time,
        // not from the object.
        stmt.setLong(index++, sysUserID);
        stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
        stmt.setString(index++, stockroomlocation.isOverflowLocation() ? "Y" : "N");
        if (stockroomlocation.getLocationType() == null)
            stmt.setNull(index, Types.NUMERIC);
        else
            stmt.setLong(index, stockroomlocation.getLocationType().getID());
        index++;

        stmt.setString(index++, stockroomlocation.getAreaCode());
        stmt.setByte(index++, stockroomlocation.getExportToStorageSystem());
        stmt.setString(index++, stockroomlocation.isStandardCheckinLocation() ? "Y" : "N");
        stmt.setString(index++, stockroomlocation.isStandardPrewashLocation() ? "Y" : "N");
        stmt.setString(index++, stockroomlocation.isStandardWMSOverflowLocation() ? "Y" : "N");
        stmt.setString(index++, stockroomlocation.isStandardEmblemLocation() ? "Y" : "N");
        // After the 19 values, index is 20 in store mode, the WHERE key. In create mode it is 21
        // and nothing more is bound.
        if (!createOperation)
            stmt.setLong(index, po.getID());

        int rows = stmt.executeUpdate();
        // An update that finds no row with this ID raises the same 1403 SQLException as a failed
        // load.
        if (!createOperation && rows == 0) {
            throw new SQLException("", "", 1403);
        }
        return id;
    }

    @Override
    public long create(PreparedStatement stmt, StockRoomLocation po, long sysUserID)
            throws Exception {
        return createOrStore(stmt, po, sysUserID, true);
    }

    @Override
    public void store(PreparedStatement stmt, StockRoomLocation po, long sysUserID)
            throws Exception {
        createOrStore(stmt, po, sysUserID, false);
    }

    @Override
    public String getDBColumnByProperty(String property) {
        // Translates a criteria property into the SQL expression for where clauses, matching
        // exactly and case-sensitively. Many results carry an alias (A, SLT, slt, sl, slp, srl,
        // sdpi) that exists only in certain queries, so a property works only with a query that
        // defines it. For instance, stockroom_id maps to sl.stockroom_id and sl.areacode to the
        // bare areacode. Any other property throws IllegalArgumentException.
        if (property.equals("stockRoom"))
            return "STOCKROOM_ID";
        else if (property.equals("makeEmpty"))
            return "MAKEEMPTY";
        else if (property.equals("rowCode"))
            return "ROWCODE";
        else if (property.equals("locationCode"))
            return "LOCATIONCODE";
        else if (property.equals("volume"))
            return "VOLUME";
        else if (property.equals("STOCKROOMLOCATION_ID"))
            return "STOCKROOMLOCATION_ID";
        else if (property.equals("overflowlocation"))
            return "OVERFLOWLOCATION";
        else if (property.equals("LOCATIONTYPE_CODE"))
            return "SLT.CODE";
        else if (property.equals("A.LOCATIONTYPE_ID"))
            return "A.LOCATIONTYPE_ID";
        else if (property.equals("a.areacode"))
            return "a.areacode";
        else if (property.equals("locationType"))
            return "STOCKROOMLOCATION.LOCATIONTYPE_ID";
        else if (property.equals("code"))
            return "CODE";
        else if ("slp.active".equals(property))
            return "slp.active";
        else if ("slp.customer_id".equals(property))
            return "slp.customer_id";
        else if ("slp.customerowned".equals(property))
            return "slp.customerowned";
        else if ("slp.product_id".equals(property))
            return "slp.product_id";
        else if ("srl.stockroom_id".equals(property))
            return "srl.stockroom_id";
        else if ("srl.stockroomlocation_id".equals(property))
            return "srl.stockroomlocation_id";
        else if ("sdpi.customer_id".equals(property))
            return "sdpi.customer_id";
        else if ("sdpi.customerowned".equals(property))
            return "sdpi.customerowned";
        else if ("sl.stockroom_id".equals(property))
            return "sl.stockroom_id";
        else if ("stockroom_id".equals(property))
            return "sl.stockroom_id";
        else if ("sl.areacode".equals(property))
            return "areacode";
        else if (property.equals("packinglocation"))
            return "slt.pickinglocation";
        else if ("sl.locationType_id".equals(property))
            return "sl.locationType_id";
        else if (property.equals("STANDARDCHECKINLOCATION"))
            return "STANDARDCHECKINLOCATION";
        else if (property.equals("STANDARDPREWASHLOCATION"))
            return "STANDARDPREWASHLOCATION";
        else if (property.equals("STANDARDWMSOVERFLOWLOCATION"))
            return "STANDARDWMSOVERFLOWLOCATION";
        else if ("sl.STANDARDCHECKINLOCATION".equals(property))
            return "sl.STANDARDCHECKINLOCATION";
        else if ("sl.STANDARDPREWASHLOCATION".equals(property))
            return "sl.STANDARDPREWASHLOCATION";
        else if ("sl.STANDARDWMSOVERFLOWLOCATION".equals(property))
            return "sl.STANDARDWMSOVERFLOWLOCATION";
        else
            throw new IllegalArgumentException("Wrong property : " + property);
    }

    /**
     * Clears the standard flags on the stock room's other locations before the update writes this
     * location's own values.
     */
    @Override
    protected void actionsBeforeStorePO(StockRoomLocation srl) throws ServerArchipelException {
        updateStandardLocation(srl);
    }

    /**
     * The same clearing runs before insert, so after saving, this location is the only one in its
     * stock room carrying each standard flag it sets.
     */
    @Override
    protected void actionsBeforeCreatePO(StockRoomLocation srl) throws ServerArchipelException {
        updateStandardLocation(srl);
    }

    /**
     * Only flags set to true trigger a clear, and getStockRoom() must not be null then.
     */
    public void updateStandardLocation(StockRoomLocation srl)
            throws ServerArchipelException {

        if (srl.isStandardCheckinLocation())
            updateStandardLocation(srl.getStockRoom().getID(), "STANDARDCHECKINLOCATION");
        if (srl.isStandardPrewashLocation())
            updateStandardLocation(srl.getStockRoom().getID(), "STANDARDPREWASHLOCATION");
        if (srl.isStandardWMSOverflowLocation())
            updateStandardLocation(srl.getStockRoom().getID(), "STANDARDWMSOVERFLOWLOCATION");
        if (srl.isStandardEmblemLocation())
            updateStandardLocation(srl.getStockRoom().getID(), "STANDARDEMBLEMLOCATION");
    }

    /**
     * Sets the named flag column to N on every location of the stock room, including the one being
     * saved, which gets its own value back from the write that follows. type must be one of the
     * four flag column names.
     */
    public void updateStandardLocation(long stockRoomID, String type)
            throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        try {
            String sqlStatement = "  update STOCKROOMLOCATION SL set ";
            if (type.equals("STANDARDCHECKINLOCATION"))
                sqlStatement = sqlStatement + " SL.STANDARDCHECKINLOCATION = 'N' ";
            else if (type.equals("STANDARDPREWASHLOCATION"))
                sqlStatement = sqlStatement + " SL.STANDARDPREWASHLOCATION = 'N' ";
            else if (type.equals("STANDARDWMSOVERFLOWLOCATION"))
                sqlStatement = sqlStatement + " SL.STANDARDWMSOVERFLOWLOCATION = 'N' ";
            else if (type.equals("STANDARDEMBLEMLOCATION"))
                sqlStatement = sqlStatement + "SL.STANDARDEMBLEMLOCATION = 'N' ";
            sqlStatement = sqlStatement + "where SL.STOCKROOM_ID = ?";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, stockRoomID);
            stmt.executeUpdate();
        } catch (Exception e) { // catch for handling dal exception
            ExceptionHandlerServer.handle(e);
        } finally {
            // Closing is wrapped separately so that a close failure is also handed to
            // ExceptionHandlerServer.
            try {
                DbUtils.close(stmt);
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            }
        }
    }


    /**
     * Volume in use at a location: unique stock (plain and with modifications) and non-unique
     * stock, each multiplied by the product's VOLUMEUNITS. Example: 3 unique items of volume 10
     * and 5 non-unique items of volume 4 give (30, 20). The pair comes back as a DTONumber with
     * the unique volume as ID and the non-unique volume as number.
     */
    public DTONumber getUsedVolume(long stockRoomLocationID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        long usedVolume = 0L;
        long usedVolumeNonUnique = 0L;
        // returns the volume used by unique items and by non unique items
        String sql = "with SQDET as\n" +
                " (select SQ.STOCKRESERVATIONPERGRADE_ID,\n" +
                "         SQ.QTYUNIQUE + SQ.QTYUNIQUEWITHMODIFICATIONS QTYUNIQUE,\n" +
                "         SQ.QTYNONUNIQUE\n" +
                "    from STOCKQUANTITY SQ\n" +
                "    join STOCKROOMLOCATION SRL on SQ.STOCKROOMLOCATION_ID = SRL.STOCKROOMLOCATION_ID\n" +
                "   where SRL.STOCKROOMLOCATION_ID = ?\n" +
                "     and (SQ.QTYUNIQUE > 0 or SQ.QTYUNIQUEWITHMODIFICATIONS > 0 or SQ.QTYNONUNIQUE > 0))\n" +
                "select sum(SQDET.QTYUNIQUE * P.VOLUMEUNITS),\n" +
                "       sum(SQDET.QTYNONUNIQUE * P.VOLUMEUNITS)\n" +
                "from SQDET\n" +
                "join STOCKRESERVATIONPERGRADE SRG on SQDET.STOCKRESERVATIONPERGRADE_ID = SRG.STOCKRESERVATIONPERGRADE_ID\n" +
                "join STOCKDEFINITIONPERITEM SDI on SRG.STOCKDEFINITIONPERITEM_ID = SDI.STOCKDEFINITIONPERITEM_ID\n" +
                "join PRODUCT P on SDI.PRODUCT_ID = P.PRODUCT_ID";
        try {
            stmt = con.prepareStatement(sql);
            int index = 1;
            stmt.setLong(index, stockRoomLocationID);
            rs = stmt.executeQuery();
            // An aggregate without GROUP BY returns one row. With no stock the sums are NULL, and
            // getLong reads them as 0.
            if (rs.next()) {
                usedVolume = rs.getLong(index++);
                usedVolumeNonUnique = rs.getLong(index);
            }
            return new DTONumber(usedVolume, usedVolumeNonUnique);
        } catch (Exception e) { // catch for handling dal exception
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        // Reached only when handle returns after a failure.
        return new DTONumber(0L, 0L);
    }

    /**
     * With alsoNonUnique the two parts are added, 30 + 20 = 50 in the example above; otherwise
     * only the unique part, 30, is returned.
     */
    public long getUsedVolume(long stockRoomLocationID,boolean alsoNonUnique) throws ServerArchipelException {
        DTONumber usedVolume = getUsedVolume(stockRoomLocationID);

        if (alsoNonUnique)
            return usedVolume.getID() + usedVolume.getNumber();
        else
            return usedVolume.getID();
    }

    /**
     * Returns the distinct row codes.
     */
    public ArrayList getAllStockRoomLocationRows(SelectionCriteria sc) throws ServerArchipelException {

        // Distinct row codes of the locations matching the criteria. The locationtype join,
        // aliased slt, lets type properties such as packinglocation take part.
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        ArrayList al = new ArrayList();

        try {
            String sqlStatement = "SELECT DISTINCT ROWCODE FROM STOCKROOMLOCATION LEFT OUTER JOIN "
                    + "Locationtype slt ON slt.locationtype_id = STOCKROOMLOCATION.locationtype_id WHERE 0=0 ";

            String sqlWhere = getSQLWhere(sc);
            if (sqlWhere != null)
                sqlStatement = sqlStatement.concat(" AND " + sqlWhere);

            // binary ordering of the upper-cased row codes
            sqlStatement = sqlStatement.concat("  ORDER BY NLSSORT( UPPER( ROWCODE ), 'NLS_SORT=BINARY') ");
            stmt = con.prepareStatement(sqlStatement);

            if (sqlWhere != null)
                doBindVariables(stmt, sc);
            rs = stmt.executeQuery();
            while (rs.next()) {
                // Both branches add the value. getString already gives null for a NULL row code,
                // so such rows appear as one null entry.
                String rowCode = rs.getString(1);
                if (!rs.wasNull())
                    al.add(rowCode);
                else
                    al.add(null);
            }

        } catch (Exception e) { // catch for handling dal exception
            ExceptionHandlerServer.handle(e);
            // On a handled failure the caller gets null, not an empty list.
            return null;
        } finally {
            DbUtils.close(rs, stmt);
        }
        return al;

    }

    @Override
    protected void actionsAfterCreatePO(StockRoomLocation obj) throws ServerArchipelException {
        StockRoomLocation stockroomlocation = obj;
        // Runs after insert, when the new ID is set, and writes the product list under it; store
        // reuses the same step.
        genericStoreAll(stockroomlocation.getID(), stockroomlocation.getAllProducts());
    }

    @Override
    protected void actionsAfterStorePO(StockRoomLocation obj) throws ServerArchipelException {
        actionsAfterCreatePO(obj);
    }

    /**
     * Non-overflow, not-make-empty locations of the stock room that can take a new standard
     * assignment. Each is wrapped in a StandardLocationPerProduct with a product code for display.
     */
    public ArrayList getAvailableStandardLocations(long stockRoomID, boolean customerOwned,
                                                   long customerID, boolean onlyEmpty)
            throws ServerArchipelException {

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList al = new ArrayList();

        try {

            String sqlStatement =
                    "select a.stockroomlocation_id,a.rowcode,a.locationcode,a.areacode "
                            + "from stockroomlocation a where a.overflowlocation = 'N' "
                            + "and a.makeempty = 'N' and a.stockroom_id = ? ";
            // onlyEmpty keeps only locations with no product assignment and no stock row at all.
            if (onlyEmpty) {
                sqlStatement +=
                        "and not exists (select * from standardlocationperproduct b "
                                + "where b.stockroomlocation_id = a.stockroomlocation_id) "
                                + "and not exists (select * from stockquantity c where "
                                + "c.stockroomlocation_id = a.stockroomlocation_id) ";
            } else {
                // Otherwise a location is excluded when an assignment or stock on it has the
                // opposite ownership or another customer. co is the ownership that conflicts: N
                // when customer-owned stock is asked, Y otherwise.
                String co = customerOwned ? "'N'" : "'Y'";
                // With a customer (customerID > 0), rows without a customer conflict; without one,
                // rows with a customer conflict. For customerID 0 the test reads customer_id is
                // not null or customer_id <> 0.
                String customer = customerID > 0 ? " is null " : "is not null";

                sqlStatement +=
                        "and not exists (select * from standardlocationperproduct b "
                                + "where b.stockroomlocation_id = a.stockroomlocation_id and "
                                + "(b.customerowned = "
                                + co
                                + " or customer_id "
                                + customer
                                + " or customer_id <> "
                                + customerID
                                + ")"
                                + ")" +
                                "and not exists (select * from stockquantity c,stockreservationpergrade d, "
                                + "stockdefinitionperitem e where "
                                + "c.stockroomlocation_id = a.stockroomlocation_id and "
                                + "c.stockreservationpergrade_id = d.stockreservationpergrade_id and "
                                + "d.stockdefinitionperitem_id = e.stockdefinitionperitem_id and (e.customerowned = "
                                + co + " or customer_id " + customer + " or customer_id <> " + customerID + "))";
            }

            stmt = con.prepareStatement(sqlStatement);
            // Only the stock room is a placeholder; ownership and customer are written into the
            // text.
            stmt.setLong(1, stockRoomID);

            rs = stmt.executeQuery();
            while (rs.next()) {
                StandardLocationPerProduct stdLoc = new StandardLocationPerProduct();
                long id = rs.getLong(1);
                stdLoc.setStockRoomLocation(new StockRoomLocation(id));
                stdLoc.getStockRoomLocation().setRowCode(rs.getString(2));
                stdLoc.getStockRoomLocation().setLocationCode(rs.getString(3));
                stdLoc.getStockRoomLocation().setAreaCode(rs.getString(4));

                Product product = new Product();
                // Up to three stocked products are fetched per location. More than one shows
                // <Multiple>, one shows its code, and none leaves the Product empty. In onlyEmpty
                // mode no lookup is made.
                if (!onlyEmpty) {
                    SelectionCriteria sc = new SelectionCriteria();
                    sc.addCondition("STOCKROOMLOCATION_ID", 1,
                            Long.valueOf(id), 9);
                    ArrayList products = getProductsForAddingStandardStockroomLocation(sc);
                    if (products != null && !products.isEmpty()) {
                        if (products.size() > 1) {
                            product.setCode("<Multiple>");
                        } else {
                            product.setCode(((ProductPerLocation) products.get(0)).getProductCode());
                        }
                    }
                }
                stdLoc.setProduct(product);

                al.add(stdLoc);

            }
        } catch (Exception e) { // catch for handling dal exception
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return al;
    }

    /**
     * Products with stock at a location, or at any location when no STOCKROOMLOCATION_ID condition
     * is given, limited to three rows by rownum. There is no DISTINCT, so one product can come
     * back more than once.
     */
    public ArrayList getProductsForAddingStandardStockroomLocation(SelectionCriteria sc)
            throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList<ProductPerLocation> al = new ArrayList<ProductPerLocation>();
        long stockroomLocationID = -1;

        try {
            String sqlStatement = "select P.PRODUCT_ID,\t\t\t\tP.CODE " +
                    "from STOCKDEFINITIONPERITEM   SDPI, " +
                    "       STOCKRESERVATIONPERGRADE SRPG, " +
                    "       STOCKROOMLOCATION        L, " +
                    "       PRODUCT                  P " +
                    " where SDPI.STOCKROOM_ID = L.STOCKROOM_ID " +
                    "   and SDPI.PRODUCT_ID = P.PRODUCT_ID " +
                    "   and SRPG.STOCKDEFINITIONPERITEM_ID = SDPI.STOCKDEFINITIONPERITEM_ID " +
                    "   and exists (select SQ.STOCKRESERVATIONPERGRADE_ID " +
                    "          from STOCKQUANTITY SQ " +
                    "         where SQ.STOCKROOMLOCATION_ID = L.STOCKROOMLOCATION_ID " +
                    "           and SQ.STOCKRESERVATIONPERGRADE_ID = SRPG.STOCKRESERVATIONPERGRADE_ID) " +
                    "   and rownum <= 3 ";
            // The condition is consumed from sc. Only a positive ID adds the filter and its
            // placeholder.
            if (sc.getConditionForField("STOCKROOMLOCATION_ID") != null) {
                stockroomLocationID = (Long) sc.getConditionForField("STOCKROOMLOCATION_ID").getValue();
                sc.removeCondition(sc.getConditionForField("STOCKROOMLOCATION_ID"));
            }

            if (stockroomLocationID > 0)
                sqlStatement += " and L.STOCKROOMLOCATION_ID = ? ";

            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            if (stockroomLocationID > 0)
                stmt.setLong(idx++, stockroomLocationID);

            rs = stmt.executeQuery();
            while (rs.next()) {
                idx = 1;
                ProductPerLocation pl = new ProductPerLocation(rs.getLong(idx++));
                pl.setProductCode(rs.getString(idx++));
                al.add(pl);

            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return al;
    }

    /**
     * Orders locations by priority, then by the number of items stocked.
     */
    private static class MyLocationComparator implements Comparator {
        MyLocationComparator() {
        }

        /**
         * The same ID compares equal first. Otherwise the lower priority comes first, and at equal
         * priority fewer items stocked come first. Priority 1 with 9 items sorts before priority 2
         * with 0; two priority-1 locations with 5 and 2 items sort as 2, then 5.
         */
        @Override
        public int compare(Object o1, Object o2) {
            StockRoomLocation srl1 = (StockRoomLocation) o1;
            StockRoomLocation srl2 = (StockRoomLocation) o2;
            if (srl1.getID() == srl2.getID())
                return 0;
            if (srl1.getPriority() < srl2.getPriority())
                return -1;
            else if (srl1.getPriority() == srl2.getPriority())
                return compare(srl1.getNoOfItemsStocked(), srl2.getNoOfItemsStocked());
            else
                return 1;
        }

        /**
         * Three-way comparison of two longs giving -1, 0 or 1, like Long.compare.
         */
        public int compare(long v1, long v2) {
            if (v1 == v2)
                return 0;
            else if (v1 < v2)
                return (-1);
            else if (v1 > v2)
                return (1);
            else
                return 0;
        }
    }

    /**
     * Target locations for moving stock inside a stock room: the same stock room, not the source
     * location, not make-empty, of the given type, optionally in an area, and overflow or standard
     * as asked. Results are ordered by row code and location code.
     */
    public ArrayList getAllStockRoomLocationsForMoveStockWithinStockRoom(
            long stockroomID, long locationTypeID, String area, boolean overflowLocations,
            long exceptingStockRoomLocationID, ArrayList productIDs, boolean stockCustomerRelated,
            boolean stockCustomerOwned, long relatedCustomerID, long selectedSizeID)
            throws ServerArchipelException {

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList al = new ArrayList();

        try {

            // Stock room, excluded location and type are written into the text; only the area and
            // the product IDs are placeholders.
            String sqlStatement = "select srl.stockroomlocation_id, srl.stockroom_id, srl.rowcode, srl.locationcode, "
                    + "\n       srl.volume "
                    + "\n  from stockroomlocation srl "
                    + "\n where srl.stockroom_id = " + stockroomID
                    + " \n   and srl.stockroomlocation_id <> " + exceptingStockRoomLocationID
                    + " \n   and srl.makeempty = 'N' "
                    + "\n   and srl.locationtype_id = " + locationTypeID + " \n";

            if (area != null)
                sqlStatement += " and srl.areacode = ? \n";

            sqlStatement += ("      and srl.overflowlocation = '" + (overflowLocations ? "Y" : "N") + "' \n");

            // A standard target needs an active assignment that fits the products, the size and
            // the customer context.
            if (!overflowLocations) { // select only standard locations
                sqlStatement += ("      and exists ( "
                        + "\n          select slp.product_id from standardlocationperproduct slp "
                        + "\n          where slp.stockroomlocation_id = srl.stockroomlocation_id "
                        + "\n                and slp.active = 'Y' \n");


                // One placeholder per product ID. The values must be Long and are bound in
                // iteration order after the area.
                if (productIDs != null && !productIDs.isEmpty()) {
                    sqlStatement += " and " + prepareConditionsForSqlInSplitted("slp.product_id", productIDs.size());
                    // The size filter applies only for exactly one product with a positive size:
                    // an assignment for all sizes, or one with a size row for it. With two or more
                    // products no size filter is added.
                    if (productIDs.size() == 1 && selectedSizeID > 0)
                        sqlStatement +=
                                "  AND ((slp.definepersize = 'Y' and exists\n" +
                                        "                   (select *\n" +
                                        "                       from standardlocationpersize sls\n" +
                                        "                      where slp.standardlocationperproduct_id =\n" +
                                        "                            sls.standardlocationperproduct_id\n" +
                                        "                        and sls.sizedefinition_id = " + selectedSizeID + "             )) or (slp.definepersize = 'N')) ";
                }

                // Customer-specific stock needs an assignment for that customer with matching
                // ownership. General stock needs an assignment without a customer (NULL or 0) that
                // is not customer owned.
                if (stockCustomerRelated) { // CUSTOMER SPECIFIC
                    sqlStatement += " and slp.customer_id = " + relatedCustomerID + " and slp.customerowned = '" +
                            ((stockCustomerOwned) ?
                                    "Y" : "N") + "' \n";
                } else { // GENERAL (not customerrelated) CASE
                    sqlStatement += " and nvl(slp.customer_id, 0) = 0 and slp.customerowned = 'N' \n";
                }
                sqlStatement += " ) \n ";
            }

            sqlStatement += (" order by srl.rowcode, srl.locationcode ");

            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;

            // The area placeholder precedes the product placeholders in the text, so it is bound
            // first.
            if (area != null)
                stmt.setString(idx++, area);

            // the productIDs are bound only for standard locations
            if (!overflowLocations && productIDs != null && !productIDs.isEmpty()) {
                Iterator iterator = productIDs.iterator();
                while (iterator.hasNext())
                    stmt.setLong(idx++, (Long) iterator.next());
            }

            StockRoomLocation srl = null;
            rs = stmt.executeQuery();
            while (rs.next()) {
                idx = 1;
                srl = new StockRoomLocation(rs.getLong(idx++));
                srl.setStockRoom(new StockRoom(rs.getLong(idx++)));
                srl.setRowCode(rs.getString(idx++));
                srl.setLocationCode(rs.getString(idx++));
                srl.setVolume(rs.getInt(idx++));
                al.add(srl);
            }

        } catch (Exception e) { // catch for handling dal exception
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return al;
    }

    /**
     * Returns the distinct row and location codes with their location type.
     */

    public ArrayList getAllStockRoomLocationLocations(SelectionCriteria sc)
            throws ServerArchipelException {

        // Distinct row/location pairs with their type. With a stockRoom condition and no rowCode
        // condition the location ID is selected too, and the sort columns shift by one, so both
        // variants sort by row, then location. The inner join leaves out locations without a type.
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList al = new ArrayList();

        try {
            String sqlStatement = "";
            boolean getID = false;
            if (sc.getConditionForField("stockRoom") != null && sc.getConditionForField("rowCode") == null) {
                sqlStatement = " SELECT DISTINCT STOCKROOMLOCATION_ID, ROWCODE, LOCATIONCODE, " +
                        "locationtype.locationtype_id, code  FROM " +
                        "STOCKROOMLOCATION, locationtype  WHERE " +
                        "STOCKROOMLOCATION.Locationtype_Id = locationtype.locationtype_id ";
                getID = true;
            } else {
                sqlStatement = "SELECT DISTINCT ROWCODE, LOCATIONCODE, locationtype.locationtype_id, " +
                        "code    FROM " +
                        "STOCKROOMLOCATION, locationtype  WHERE " +
                        "STOCKROOMLOCATION.Locationtype_Id = locationtype.locationtype_id ";
            }
            String sqlWhere = getSQLWhere(sc);
            if (sqlWhere != null)
                sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
            sqlStatement += (getID) ? " order by 2, 3 " : "  order by 1, 2 ";

            stmt = con.prepareStatement(sqlStatement);
            if (sqlWhere != null)
                doBindVariables(stmt, sc);
            rs = stmt.executeQuery();
            while (rs.next()) {
                int idx = 1;
                StockRoomLocation srl;
                if (getID) {
                    srl = new StockRoomLocation(rs.getLong(idx++));
                    srl.setRowCode(rs.getString(idx++));
                    srl.setLocationCode(rs.getString(idx++));
                    srl.setLocationType(new LocationType(rs.getLong(idx++)));
                    srl.getLocationType().setCode(rs.getString(idx++));
                } else {
                    srl = new StockRoomLocation();
                    srl.setRowCode(rs.getString(idx++));
                    srl.setLocationCode(rs.getString(idx++));
                    srl.setLocationType(new LocationType(rs.getLong(idx++)));
                    srl.getLocationType().setCode(rs.getString(idx++));
                }
                // wasNull refers to the last column read, the type code. A location whose type has
                // no code is added as a null entry instead.
                if (!rs.wasNull()) {
                    al.add(srl);
                } else
                    al.add(null);
            }
        } catch (Exception e) { // catch for handling dal exception
            ExceptionHandlerServer.handle(e);
            // On a handled failure an empty list is returned.
            return new ArrayList();
        } finally {
            DbUtils.close(rs, stmt);
        }
        return al;

    }

    /**
     * Returns the ID of the location with this stock room, location code and row code, or 0 when
     * there is none or after a handled failure. An empty or null row code matches rows whose
     * ROWCODE is NULL or a single space. With several matches, the first row returned wins.
     */
    public long getStockRoomLocationID(long stockRoomID, String rowCode, String
            locationCode) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            String sqlStatement = "SELECT STOCKROOMLOCATION_ID FROM STOCKROOMLOCATION " +
                    "WHERE STOCKROOM_ID = ? AND LOCATIONCODE = ? ";
            if (rowCode != null && !"".equals(rowCode))
                sqlStatement += " AND ROWCODE = ? ";
            else
                sqlStatement += " AND nvl(ROWCODE, ' ') = ' ' ";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, stockRoomID);
            stmt.setString(2, locationCode);
            if (rowCode != null && !"".equals(rowCode))
                stmt.setString(3, rowCode);

            rs = stmt.executeQuery();
            if (!rs.next()) // avoid error on data not found
                return 0L;

            return rs.getLong(1);
        } catch (Exception e) { // catch for handling dal exception
            ExceptionHandlerServer.handle(e);
            return 0L;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    /**
     * Returns the stock definition of the first stock row found at the location, with its
     * ownership flag. Its customer, with name and number from a left outer join, is attached when
     * it has one. Returns null when the location has no stock row.
     */
    public StockDefinitionPerItem getSDIFromStockRoomLocation(long stockRoomLocationID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            String sqlStatement = " select srq.stockdefinitionperitem_id, sdi.customer_id, "
                    + "sdi.customerowned, c.name, c.customernumber  "
                    + "from stockdefinitionperitem sdi  "
                    + " left outer join customer c on "
                    + "c.customer_id = sdi.customer_id, "
                    + " stockquantity sq, stockroomlocation srl, stockreservationpergrade srq "
                    + " where "
                    + " sq.stockroomlocation_id = srl.stockroomlocation_id "
                    + " and  "
                    + "srq.stockreservationpergrade_id = sq.stockreservationpergrade_id and "
                    + " sdi.stockdefinitionperitem_id = srq.stockdefinitionperitem_id and "
                    + " sq.stockroomlocation_id = ? ";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, stockRoomLocationID);

            rs = stmt.executeQuery();
            if (!rs.next())
                return null;

            StockDefinitionPerItem sdi = new StockDefinitionPerItem(rs.getLong(1));
            long custID = rs.getLong(2);
            // getLong returns 0 for NULL, so wasNull decides whether a customer is attached.
            if (!rs.wasNull()) {
                sdi.setCustomer(new Customer(custID));
                sdi.getCustomer().setName(rs.getString(4));
                sdi.getCustomer().setNumber(rs.getLong(5));
            }
            sdi.setCustomerOwned(("Y".equals(rs.getString(3))));
            return sdi;

        } catch (Exception e) { // catch for handling dal exception
            ExceptionHandlerServer.handle(e);
            return null;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    /**
     * GET ALL stockroomlocations W standard locations per products
     */
    public ArrayList getAllStockRoomLocationWithSPL(SelectionCriteria sc) throws
            ServerArchipelException {
        // Returns locations with stock when overflowlocation is Y, or locations with standard
        // product assignments for any other value. They are filtered by the criteria and ordered
        // by row and location code. The overflowlocation condition must be present with a String
        // value; without it, the null access is handled and an empty list returned.
        ResultSet rs = null;
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ArrayList al = new ArrayList();

        try {
            String sqlStatement = "";
            SelectionCriteria.ConditionObject overflowCo = sc.getConditionForField
                    ("overflowlocation");
            String isOverflow = (String) overflowCo.getValue();
            if ("Y".equals(isOverflow)) {
                sqlStatement = "select distinct srl.stockroomlocation_id, srl.rowcode, "
                        + "srl.locationcode from stockroomlocation srl, "
                        + "stockdefinitionperitem sdpi, stockreservationpergrade srpg, "
                        + "stockquantity sq where sdpi.stockdefinitionperitem_id = "
                        + "srpg.stockdefinitionperitem_id and sq.stockreservationpergrade_id"
                        + " = srpg.stockreservationpergrade_id "
                        + "and srl.stockroomlocation_id = sq.stockroomlocation_id ";
            } else {
                sqlStatement = "select distinct srl.stockroomlocation_id, srl.rowcode, "
                        + "srl.locationcode from  stockroomlocation srl, "
                        + "standardlocationperproduct slp "
                        + "where  srl.stockroomlocation_id = slp.stockroomlocation_id  ";
            }


            SelectionCriteria.ConditionObject co = null;
            String sqlWhere2 = "";
            // For overflow, locations without any stock row are added by a second query. These
            // four conditions are copied into it as text because the bound where clause reaches
            // only the first query. They are read, not removed, so getSQLWhere applies them to the
            // first query as well.
            if ("Y".equals(isOverflow)) {
                // conditions of the second query, which adds the overflow locations
                // without stockquantity records

                co = sc.getConditionForField("srl.stockroom_id");
                if (co != null) {
                    sqlWhere2 += (" AND srl.stockroom_id = " + String.valueOf(
                            co.getValue()));
                }

                co = sc.getConditionForField("srl.stockroomlocation_id");
                if (co != null) {
                    // In the second query the location condition is always a <> exclusion,
                    // whatever operator it carries in sc.
                    sqlWhere2 += (" AND srl.stockroomlocation_id <> " + String.valueOf(co.getValue
                            ()));
                }

                co = sc.getConditionForField("makeEmpty");
                if (co != null) {
                    sqlWhere2 += (" AND makeEmpty = '" + escapeSqlLiteral((String) co.getValue()) + "'");
                }

                sqlWhere2 += (" AND overflowlocation = '" + isOverflow + "'");

            } else {
                // the query is limited to standardlocationsperproduct
                co = sc.getConditionForField("slp.size_id");
                // Consumed here and written into the text as a size filter: assignments for all
                // sizes, or with a size row for this size.
                if (co != null) {
                    sc.removeCondition(co);
                    sqlStatement +=
                            "  AND ((slp.definepersize = 'Y' and exists\n" +
                                    "                   (select *\n" +
                                    "                       from standardlocationpersize sls\n" +
                                    "                      where slp.standardlocationperproduct_id =\n" +
                                    "                            sls.standardlocationperproduct_id\n" +
                                    "                        and sls.sizedefinition_id = " + String.valueOf(co.getValue()) + "             )) or (slp.definepersize = 'N')) ";
                }
            }

            String sqlWhere = getSQLWhere(sc);
            if (sqlWhere != null)
                sqlStatement = sqlStatement.concat(" AND " + sqlWhere);

            if ("Y".equals(isOverflow)) {
                // append the overflow locations without stockquantity records
                String sqlStatement2 = "select distinct srl.stockroomlocation_id, "
                        + "srl.rowcode, srl.locationcode "
                        + "from stockroomlocation srl where not exists "
                        + " (select stockreservationpergrade_id   " +
                        " from stockquantity "
                        + "  where stockroomlocation_id = "
                        + "srl.stockroomlocation_id)";
                if (sqlWhere2.length() > 0)
                    sqlStatement2 = sqlStatement2.concat(sqlWhere2);
                // UNION ALL cannot produce duplicates here, because the first part needs a stock
                // row at the location and the second part requires none.
                sqlStatement = sqlStatement + " UNION ALL " + sqlStatement2;
            }


            // The ORDER BY applies to the whole union, using column names that both parts share.
            sqlStatement += " order by rowcode, locationcode ";
            stmt = con.prepareStatement(sqlStatement);

            // Placeholders exist only in the first part, so binding the criteria values once fits.
            if (sqlWhere != null)
                doBindVariables(stmt, sc);
            rs = stmt.executeQuery();
            while (rs.next()) {
                StockRoomLocation srl = new StockRoomLocation(rs.getLong(1));
                srl.setRowCode(rs.getString(2));
                srl.setLocationCode(rs.getString(3));
                // A NULL location code turns this row into a null entry.
                if (!rs.wasNull()) {
                    al.add(srl);
                } else
                    al.add(null);
            }
        } catch (Exception e) { // catch for handling dal exception
            ExceptionHandlerServer.handle(e);
            return new ArrayList();
        } finally {
            DbUtils.close(rs, stmt);
        }
        return al;
    }


    /**
     * Checks whether the location can be deleted.
     * Returns 2 if stock quantities are still present, 3 if unique items are still
     * on the location, 1 after deleting the stockquantity records of the location,
     * 0 on error.
     */

    public int canDeleteStockRoomLocation(long stockRoomLocationID) throws ServerArchipelException {
        // The first query is a broad pre-check. Only when it finds a non-zero quantity, order or
        // reservation does the second, narrower query decide whether 2 is returned.
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            // CONTROL OF ALL ORDERS QUANTITIES BY STOCKQUANTITY-----------------------------------------------------------
            String sqlStatement = "select 1 " + "  from STOCKQUANTITY SQ, STOCKRESERVATIONPERGRADE SRG "
                    + " where SQ.STOCKROOMLOCATION_ID = ? "
                    + "   and SQ.STOCKRESERVATIONPERGRADE_ID = SRG.STOCKRESERVATIONPERGRADE_ID "
                    + "   and (SQ.QTYUNIQUE <> 0 or SQ.QTYUNIQUEWITHMODIFICATIONS <> 0 or "
                    + "       SQ.QTYNONUNIQUE <> 0 or SRG.QTYUNIQUEORDERED <> 0 or "
                    + "       SRG.QTYNONUNIQUEORDERED <> 0 or SRG.QTYUNIQUERESERVED <> 0 or "
                    + "       SRG.QTYNONUNIQUERESERVED <> 0 or SRG.QTYUNIQUEWIITHMODIFRESERVED <> 0)";
            // Step 1 finds any stock row at the location whose own quantities, or whose grade's
            // ordered or reserved quantities, are non-zero.
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, stockRoomLocationID);
            rs = stmt.executeQuery();
            if (rs.next()) {
                DbUtils.close(rs, stmt);
                // Step 2 blocks deletion when the location itself holds non-zero quantities, or
                // when one of its stock rows is the only row of its grade. Example: quantities 0
                // here, 5 ordered on the grade, and the grade also has a row at another location;
                // no row qualifies and checking goes on.
                sqlStatement = "select 1 " +
                        "  from STOCKQUANTITY SQ " +
                        " where SQ.STOCKROOMLOCATION_ID = ? "
                        + "   and (SQ.QTYUNIQUE <> 0 or SQ.QTYUNIQUEWITHMODIFICATIONS <> 0 or "
                        + "SQ.QTYNONUNIQUE <> 0 " +
                        "    or not exists  " +
                        "(select 1 " +
                        "    from STOCKQUANTITY SQ2 " +
                        "   where SQ2.STOCKRESERVATIONPERGRADE_ID = SQ.STOCKRESERVATIONPERGRADE_ID " +
                        "     and SQ2.STOCKROOMLOCATION_ID != SQ.STOCKROOMLOCATION_ID))";
                stmt = con.prepareStatement(sqlStatement);
                stmt.setLong(1, stockRoomLocationID);
                rs = stmt.executeQuery();
                if (rs.next()) {
                    return 2; // quantities still present
                }
            }
            // Reached when step 1 found nothing or step 2 let the location pass.
            DbUtils.close(rs, stmt);
            //------------------------------------------------------------------------------------------------------------------

            //CONTROL OF UNIQUEIDS
            sqlStatement = "select 1 from UNIQUEITEMFIXEDINFO UIFI where "
                    + "UIFI.STOCKROOMLOCATION_ID = ?";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, stockRoomLocationID);
            rs = stmt.executeQuery();
            // A UNIQUEITEMFIXEDINFO row pointing at the location also blocks deletion.
            if (rs.next()) {
                return 3; // unique items still on the location
            }

            DbUtils.close(stmt);

            // to discard all records
            sqlStatement = "delete from STOCKQUANTITY SQ where SQ.STOCKROOMLOCATION_ID = ? ";
            // All remaining STOCKQUANTITY rows of the location are removed in the current
            // transaction. This includes zero rows whose grade still counts ordered or reserved
            // quantities, as in the step 2 example.
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, stockRoomLocationID);
            stmt.execute();
            return 1;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return 0;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }


    /**
     * Returns locations of type 8 in the stock room that no other truck of that stock room uses.
     * The truck's own location stays listed, because only other truck IDs exclude. Without the
     * FACILITYSERVICE module, locations holding stock (sum of quantities above 0) are left out as
     * well.
     */
    public ArrayList<StockRoomLocation> getStockRoomLocationTruck(long stockroomID, long truckID)
            throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;

        ResultSet rs = null;

        ArrayList<StockRoomLocation> al = new ArrayList<>();
        boolean hasFacilityService = systemSettingsAndModulesMgr.hasModule(ABSModules.FACILITYSERVICE);

        try {


            String sqlStatement = "SELECT DISTINCT SRL.STOCKROOMLOCATION_ID, SRL.ROWCODE, SRL.LOCATIONCODE "
                    + "  FROM STOCKROOMLOCATION SRL "
                    + " WHERE SRL.STOCKROOM_ID = ? "
                    + " AND SRL.LOCATIONTYPE_ID = ? "
                    + (hasFacilityService ? "" :
                    " AND NOT EXISTS (SELECT SQ.STOCKROOMLOCATION_ID ,SUM(SQ.QTYUNIQUE + SQ.QTYUNIQUEWITHMODIFICATIONS + SQ.QTYNONUNIQUE )"
                            + "FROM  STOCKQUANTITY SQ WHERE SQ.STOCKROOMLOCATION_ID = SRL.STOCKROOMLOCATION_ID \n"
                            + "\t\t\t\t\t\t\t\t\t\tGROUP BY SQ.STOCKROOMLOCATION_ID HAVING SUM(SQ.QTYUNIQUE + SQ.QTYUNIQUEWITHMODIFICATIONS + SQ.QTYNONUNIQUE )>0) ")
                    + " AND SRL.STOCKROOMLOCATION_ID NOT IN (SELECT T.STOCKROOMLOCATION_ID FROM TRUCK T WHERE T.STOCKROOM_ID = ? AND T.TRUCK_ID <> ? AND T.STOCKROOMLOCATION_ID IS NOT NULL)";

            sqlStatement += " ORDER BY 1,2 ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, stockroomID);
            // Placeholder order: stock room, type 8, the stock room for the truck subquery, then
            // the truck to skip.
            stmt.setLong(2, 8);
            stmt.setLong(3, stockroomID);
            stmt.setLong(4, truckID);

            rs = stmt.executeQuery();
            while (rs.next()) {

                StockRoomLocation srl = new StockRoomLocation(rs.getLong(1));
                srl.setStockRoom(new StockRoom(stockroomID));
                srl.setRowCode(rs.getString(2));
                srl.setLocationCode(rs.getString(3));

                al.add(srl);
            }
        } catch (Exception e) { // catch for handling dal exception
            ExceptionHandlerServer.handle(e);
            return new ArrayList<>();
        } finally {
            DbUtils.close(rs, stmt);
        }
        return al;
    }

    public StockRoomLocation getStockRoomLocationForRouteControl(long routeControlID)
            throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            // Finds the location of the truck named in a route control, matched by truck code and
            // plant. Returns null when nothing matches or the truck has no location.
            String sqlStatement =
                    " select tr.stockroomlocation_id "
                            + "   from routecontrol rc, truck tr "
                            + "  where tr.code = rc.truckcode "
                            + "    and tr.plant_id = rc.plant_id "
                            + "    and rc.routecontrol_id = ? ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, routeControlID);
            rs = stmt.executeQuery();
            if (!rs.next()) {
                return null;
            }
            long id = rs.getLong(1);
            if (rs.wasNull()) {
                return null;
            }
            return new StockRoomLocation(id);
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return null;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    /**
     * Picking-type locations of the stock room holding stock of the given reservation grade, most
     * non-unique items first. The non-unique quantity goes into noOfItemsStocked, the field
     * MyLocationComparator also sorts by.
     */
    public List<StockRoomLocation> getStockRoomLocationsWithQty(long stockroomID, long srgID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        List<StockRoomLocation> al = new ArrayList<StockRoomLocation>();

        try {
            String sqlStatement = " select SL.STOCKROOMLOCATION_ID, SL.ROWCODE, SL.LOCATIONCODE, SL.PICKINGSEQUENCE, SQ.QTYNONUNIQUE\n" +
                    "from STOCKROOMLOCATION SL, LOCATIONTYPE L, STOCKQUANTITY SQ\n" +
                    "where L.LOCATIONTYPE_ID = SL.LOCATIONTYPE_ID\n" +
                    "and L.PICKINGLOCATION = 'Y'\n" +
                    "and SQ.STOCKROOMLOCATION_ID = SL.STOCKROOMLOCATION_ID\n" +
                    "and SQ.STOCKRESERVATIONPERGRADE_ID = ?\n" +
                    "and SL.STOCKROOM_ID = ?\n" +
                    "order by SQ.QTYNONUNIQUE desc";

            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            stmt.setLong(idx++, srgID);
            stmt.setLong(idx, stockroomID);
            rs = stmt.executeQuery();

            while (rs.next()) {
                idx = 1;
                StockRoomLocation srl = new StockRoomLocation(rs.getLong(idx++));
                srl.setRowCode(rs.getString(idx++));
                srl.setLocationCode(rs.getString(idx++));
                srl.setPickingSequence(rs.getInt(idx++));
                srl.setNoOfItemsStocked(rs.getLong(idx));

                al.add(srl);
            }
        } catch (SQLException sqle) {
            // Only SQLException is caught here; after it is handled an empty list is returned.
            ExceptionHandlerServer.handle(sqle);
            return new ArrayList<>();
        } finally {
            DbUtils.close(rs, stmt);
        }
        return al;
    }

    /**
     * Finds the single location for a product, size and ownership context. It searches standard
     * assignments with the grade list from newCode first, then overflow locations that already
     * hold that stock. More than one hit in either search raises ServerArchipelException, which
     * the catch below hands to ExceptionHandlerServer before returning null. No hit in both also
     * gives null.
     */
    public StockRoomLocation getStockRoomLocationsUI(long productID
            , long stockroomID
            , long sizeID
            , long customerRelatedID
            , boolean customerOwned
            , String newCode) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        StockRoomLocation srl = null;
        String custO = customerOwned ? "Y" : "N";
        // Same grade expansion as in the criteria: N gives 'N','B', U gives 'U','B'.
        String gradeAllowed = "'" + escapeSqlLiteral(newCode) + "'";
        if ("'N'".equals(gradeAllowed) || "'U'".equals(gradeAllowed))
            gradeAllowed = gradeAllowed + ",'B'";

        try {
            String sqlStatement = "";
            sqlStatement = "SELECT DISTINCT SRL.STOCKROOMLOCATION_ID, SRL.ROWCODE, SRL.LOCATIONCODE" +
                    " FROM STOCKROOMLOCATION SRL, STANDARDLOCATIONPERPRODUCT SLPP" +
                    " WHERE SRL.STOCKROOM_ID = ? " +
                    " AND SRL.OVERFLOWLOCATION <> 'Y' AND" +
                    "       SLPP.ACTIVE = 'Y' AND " +
                    " SLPP.PRODUCT_ID = ? AND" +
                    "       SLPP.ALLOWEDGRADE IN (" + gradeAllowed + ") AND" +
                    "       SRL.STOCKROOMLOCATION_ID = SLPP.STOCKROOMLOCATION_ID AND" +
                    "       (SLPP.DEFINEPERSIZE = 'N' OR " +
                    "        EXISTS (SELECT SLPS.STANDARDLOCATIONPERPRODUCT_ID FROM STANDARDLOCATI" +
                    "ONPERSIZE SLPS WHERE" +
                    "                SLPP.STANDARDLOCATIONPERPRODUCT_ID = SLPS" +
                    ".STANDARDLOCATIONPERPRODUCT_ID AND" +
                    "                SLPS.SIZEDEFINITION_ID = ? )) AND" +
                    "        SLPP.CUSTOMEROWNED = ? AND " +
                    ((customerRelatedID > 0) ? " SLPP.CUSTOMER_ID = " +
                            customerRelatedID : " nvl(SLPP.CUSTOMER_ID, 0) = 0 ");

            // A scrollable result set is needed for last() and beforeFirst(), which count the rows
            // before the first is read.
            stmt = con.prepareStatement(sqlStatement, ResultSet.TYPE_SCROLL_INSENSITIVE,
                    ResultSet.CONCUR_READ_ONLY);
            stmt.setLong(1, stockroomID);
            stmt.setLong(2, productID);
            stmt.setLong(3, sizeID);
            stmt.setString(4, custO);
            rs = stmt.executeQuery();
            // After last(), getRow is the row count: 0 when empty, 1 for one hit, and 2 or more
            // raises the exception.
            rs.last();
            int rsSize = rs.getRow();
            if (rsSize > 1)
                throw new ServerArchipelException(" More standard locations per product/size/ecc ...", "");
            else
                rs.beforeFirst();
            if (rs.next()) {
                srl = new StockRoomLocation();
                srl.setID(rs.getLong(1));
                srl.setRowCode(rs.getString(2));
                srl.setLocationCode(rs.getString(3));
            }

            // The first cursor is closed before rs and stmt are reused; the finally block closes
            // only the last pair.
            rs.close();
            stmt.close();
            // try with overflows and no standard locations
            if (srl == null) {
                // Overflow fallback: locations with stock of this product, size and ownership,
                // either for the customer or, without one, with no customer (NULL or 0).
                sqlStatement = "SELECT DISTINCT SRL.STOCKROOMLOCATION_ID, SRL.ROWCODE, SRL" +
                        ".LOCATIONCODE FROM STOCKROOMLOCATION SRL, STOCKDEFINITIONPERITEM SDPI," +
                        " STOCKRESERVATIONPERGRADE SRPG, STOCKQUANTITY SQ WHERE SRL.STOCKROOM_ID" +
                        " = ?  AND SRL.OVERFLOWLOCATION = 'Y' AND       SRL" +
                        ".STOCKROOMLOCATION_ID = SQ.STOCKROOMLOCATION_ID AND       SQ" +
                        ".STOCKRESERVATIONPERGRADE_ID = SRPG.STOCKRESERVATIONPERGRADE_ID AND " +
                        "      SRPG.STOCKDEFINITIONPERITEM_ID = SDPI" +
                        ".STOCKDEFINITIONPERITEM_ID AND       SDPI.PRODUCT_ID = ? AND SDPI.SIZEDEFINITION_ID = ? AND" +
                        "       SDPI.CUSTOMEROWNED = ? AND " +
                        ((customerRelatedID > 0) ?
                                " SDPI.CUSTOMER_ID = " + customerRelatedID :
                                " nvl(SDPI.CUSTOMER_ID, 0) = 0 ");

                stmt = con.prepareStatement(sqlStatement, ResultSet.TYPE_SCROLL_INSENSITIVE,
                        ResultSet.CONCUR_READ_ONLY);
                stmt.setLong(1, stockroomID);
                stmt.setLong(2, productID);
                stmt.setLong(3, sizeID);
                stmt.setString(4, custO);
                rs = stmt.executeQuery();
                rs.last();
                rsSize = rs.getRow();
                if (rsSize > 1)
                    throw new ServerArchipelException(" More standard/" +
                            " overfolw locations per product/size/ecc ...", "");
                else
                    rs.beforeFirst();
                if (rs.next()) {
                    srl = new StockRoomLocation();
                    srl.setID(rs.getLong(1));
                    srl.setRowCode(rs.getString(2));
                    srl.setLocationCode(rs.getString(3));
                }
            }

        } catch (Exception e) { // catch for handling dal exception
            ExceptionHandlerServer.handle(e);
            return srl;
        } finally {
            DbUtils.close(rs, stmt);
        }
        return srl;
    }

    public long getLocationTypeFromStockRoomLocation(long stockRoomLocationID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        // Returns -1 when the location does not exist, and 0 when its type is NULL, since getLong
        // reads NULL as 0.
        long stockRoomLocationTypeId = -1;
        try {
            String sqlStatement =
                    "select SRL.LOCATIONTYPE_ID\n" +
                            "  from STOCKROOMLOCATION SRL\n" +
                            " where SRL.STOCKROOMLOCATION_ID = ?";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, stockRoomLocationID);
            rs = stmt.executeQuery();

            if (rs.next()) {
                stockRoomLocationTypeId = rs.getLong(1);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return stockRoomLocationTypeId;
    }

    /**
     * Disconnect products from the location by deleting its STOCKQUANTITY records
     * that have all quantities at zero.
     */
    public void disconnectProductsFromLocation(long stockRoomLocationID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        try {
            // delete the stockquantities of the location with all the qties at zero
            String sqlStatement = " DELETE FROM STOCKQUANTITY SQ " +
                    " WHERE SQ.STOCKROOMLOCATION_ID = ? "
                    + "   AND SQ.qtyunique =0 "
                    + "AND SQ.qtyuniquewithmodifications = 0 "
                    + "AND SQ.qtynonunique = 0  ";
            // Rows with any non-zero quantity stay; the grade's ordered or reserved quantities are
            // not checked.
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, stockRoomLocationID);
            stmt.executeUpdate();
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }
    }

    public long getBUFromStockRoomLocation(long stockRoomLocationID)
            throws ServerArchipelException {
        // Returns the business unit that manages the location's stock room, read through
        // selectOneColumnGeneric with a location ID condition. It is -1 when ABSNumberUtils.toInt
        // cannot convert the value.
        String sql = "select s.managedbybu_id "
                + "  from stockroomlocation srl, stockroom s "
                + " where s.stockroom_id = srl.stockroom_id ";
        SelectionCriteria sc = new SelectionCriteria();
        sc.addCondition("SRL.STOCKROOMLOCATION_ID", 1, Long.valueOf(stockRoomLocationID),
                9);
        return ABSNumberUtils.toInt(selectOneColumnGeneric(sql, sc), -1);
    }

    /**
     * returns the first stockroomlocation with the corresponding parameters.
     */
    public StockRoomLocation getStockRoomLocation(long stockRoomID, String rowCode, String
            locationCode, String areaCode)
            throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        StockRoomLocation srl = null;

        try {
            // The inner join with LOCATIONTYPE means a location without a type is not found. Row,
            // location and area codes are copied from the arguments, not read back, and the
            // product list is loaded with genericLoadAll.
            String sqlStatement = "SELECT STOCKROOMLOCATION_ID, DATELASTINVCHECK, " +
                    "STOCKROOMLOCATION.OVERFLOWLOCATION, " +
                    " STOCKROOMLOCATION.LOCATIONTYPE_ID, LOCATIONTYPE.CODE FROM STOCKROOMLOCATION" +
                    ", LOCATIONTYPE WHERE STOCKROOMLOCATION.LOCATIONTYPE_ID = " +
                    "LOCATIONTYPE.LOCATIONTYPE_ID AND STOCKROOM_ID = ? AND LOCATIONCODE = ? ";
            // An empty or null row code matches rows with a NULL or single-space ROWCODE; an empty
            // area code adds no area filter.
            if (rowCode != null && !"".equals(rowCode))
                sqlStatement += " AND ROWCODE = ? ";
            else
                sqlStatement += " AND nvl(ROWCODE, ' ') = ' ' ";
            if (!ABSStringUtils.isEmpty(areaCode)) {
                sqlStatement += " AND AREACODE = ? ";
            }

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, stockRoomID);
            stmt.setString(2, locationCode);
            // Optional placeholders follow from position 3: the row code, then the area, each only
            // when its condition was added.
            int idx = 3;
            if (rowCode != null && !"".equals(rowCode))
                stmt.setString(idx++, rowCode);
            if (!ABSStringUtils.isEmpty(areaCode)) {
                stmt.setString(idx, areaCode);
            }

            rs = stmt.executeQuery();
            if (!rs.next()) // avoid error on data not found
                return srl;

            srl = new StockRoomLocation(rs.getLong(1));
            srl.setStockRoom(new StockRoom(stockRoomID));
            srl.setRowCode(rowCode);
            srl.setLocationCode(locationCode);
            srl.setAreaCode(areaCode);
            srl.setDateLastInvCheck(rs.getDate(2));
            srl.setOverflowLocation(("Y".equals(rs.getString(3))) ? true : false);
            srl.setLocationType(new LocationType(rs.getLong(4)));
            srl.getLocationType().setCode(rs.getString(5));


            srl.setAllProducts(genericLoadAll(srl.getID(), StandardLocationPerProduct.class));

            return srl;
        } catch (Exception e) { // catch for handling dal exception
            ExceptionHandlerServer.handle(e);
            return srl;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    /**
     * returns the first stockroomlocation of the stock room with the given unique id.
     */
    public StockRoomLocation getStockRoomLocationFromUniqueID(
            long stockRoomID, String uniqueIDCode)
            throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        StockRoomLocation srl = null;

        try {
            // Returns the first location of the stock room with this UNIQUEID, or null when none
            // matches.
            String sqlStatement = "SELECT STOCKROOMLOCATION_ID, DATELASTINVCHECK, " +
                    "STOCKROOMLOCATION.OVERFLOWLOCATION " +
                    " ,ROWCODE, LOCATIONCODE FROM STOCKROOMLOCATION WHERE STOCKROOM_ID = ?  ";
            sqlStatement += " AND uniqueid = ? ";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, stockRoomID);
            stmt.setString(2, uniqueIDCode);

            rs = stmt.executeQuery();
            if (!rs.next()) // avoid error on data not found
                return srl;

            srl = new StockRoomLocation(rs.getLong(1));
            srl.setStockRoom(new StockRoom(stockRoomID));
            srl.setDateLastInvCheck(rs.getDate(2));
            srl.setOverflowLocation(("Y".equals(rs.getString(3))) ? true : false);
            srl.setRowCode(rs.getString(4));
            srl.setLocationCode(rs.getString(5));

            return srl;
        } catch (Exception e) { // catch for handling dal exception
            ExceptionHandlerServer.handle(e);
            return srl;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    public boolean checkLocationTypeForStockRoomLocation(
            long stockRoomLocationID, String locationType)
            throws ServerArchipelException {
        // True when the location has a type whose code equals locationType. A count of 0, or -1
        // when ABSNumberUtils.toInt cannot convert the value, gives false.
        String sql = "select count(1) from stockroomlocation "
                + " srl , locationtype lt\n"
                + "where srl.locationtype_id=lt.locationtype_id\n";
        SelectionCriteria sc = new SelectionCriteria();
        sc.addCondition("SRL.STOCKROOMLOCATION_ID", 1,
                Long.valueOf(stockRoomLocationID), 9);
        sc.addCondition("LT.CODE", 1, locationType,
                9);
        long id = ABSNumberUtils.toInt(selectOneColumnGeneric(sql, sc), -1);
        return (id > 0);
    }

    public ArrayList getAllAreasForStockRoomLocation(SelectionCriteria sc)
            throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        ArrayList allAreas = new ArrayList();
        try {
            // Returns the distinct non-null area codes of the locations matching the criteria,
            // unsorted; the list is empty after a handled failure.
            String sqlStatement = " SELECT DISTINCT sl.areacode FROM stockroomlocation sl"
                    + " WHERE sl.areacode is not null";

            String sqlWhere = getSQLWhere(sc);
            if (sqlWhere != null) {
                sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
            }
            stmt = con.prepareStatement(sqlStatement);
            if (sqlWhere != null) {
                doBindVariables(stmt, sc);
            }

            rs = stmt.executeQuery();
            while (rs.next()) {
                allAreas.add(rs.getString(1));
            }
            return allAreas;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return allAreas;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    /**
     * Returns the location stored for the unique item.
     */
    public StockRoomLocation getStockRoomLocationForUI(long uniqueItemID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            String sqlStatement = "SELECT UIFI.STOCKROOMLOCATION_ID FROM UNIQUEITEMFIXEDINFO UIFI" +
                    " WHERE UIFI.UNIQUEITEM_ID = ?";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, uniqueItemID);
            rs = stmt.executeQuery();
            StockRoomLocation srl = null;
            // Null when the unique item has no fixed-info row or its location column is NULL.
            if (!rs.next()) {
                return null;
            }
            long srlID = rs.getLong(1);
            if (! rs.wasNull())
                srl = new StockRoomLocation(srlID);
            return srl;
        } catch (Exception e) { // catch for handling dal exception
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return null;
    }

    public StockRoomLocation getStandardStockRoomLocation(long stockroomID, String
            locationTypeColumn) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        StockRoomLocation stockRoomLocation = null;

        try {
            // Returns the first location of the stock room flagged Y in the given column, or null.
            // The column name is written into the SQL, so it must be one of the location's Y/N
            // flag columns, such as STANDARDCHECKINLOCATION; only the value Y is bound.
            String sqlStatement = "select srl.stockroomlocation_id, srl.areacode, "
                    + "srl.rowcode, srl.locationcode "
                    + "  from stockroomlocation srl "
                    + " where srl.stockroom_id = ? "
                    + "   and srl." + locationTypeColumn + " = ? ";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, stockroomID);
            stmt.setString(2, "Y");
            rs = stmt.executeQuery();
            if (rs.next()) {
                int index = 1;
                stockRoomLocation = new StockRoomLocation(rs.getLong(index++));
                stockRoomLocation.setAreaCode(rs.getString(index++));
                stockRoomLocation.setRowCode(rs.getString(index++));
                stockRoomLocation.setLocationCode(rs.getString(index++));
            }

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return stockRoomLocation;
    }

    /**
     * Note that this method returns 5 types of locations: standard check_in, standard prewash,
     * standard wms overflow, standard emblem and finally the overflow locations.
     */
    public ArrayList<StockRoomLocation> getStandardStockLocationsForCheckInPanel(long stockroomID)
            throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList<StockRoomLocation> locations = new ArrayList<>();

        try {
            // One entry per location carrying at least one of these flags. A location can carry
            // several, each read into its own field, and a NULL type is read as LocationType(0).
            String sqlStatement = "select SRL.STOCKROOMLOCATION_ID, SRL.AREACODE, SRL.ROWCODE, SRL.LOCATIONCODE, SRL.STANDARDCHECKINLOCATION, SRL.STANDARDPREWASHLOCATION, SRL.STANDARDWMSOVERFLOWLOCATION " +
                    "\t\t\t\t\t\t\t\t\t\t, SRL.OVERFLOWLOCATION, SRL.STANDARDEMBLEMLOCATION, SRL.LOCATIONTYPE_ID  " +
                    "  from STOCKROOMLOCATION SRL " +
                    " where  (SRL.STANDARDCHECKINLOCATION = 'Y' " +
                    "\t\t\t\t\tor SRL.STANDARDPREWASHLOCATION = 'Y' " +
                    "\t\t\t\t\tor SRL.STANDARDWMSOVERFLOWLOCATION = 'Y' " +
                    "\t\t\t\t\tor SRL.OVERFLOWLOCATION = 'Y' " +
                    "\t\t\t\t\tor SRL.STANDARDEMBLEMLOCATION = 'Y') " +
                    "\t\tand SRL.STOCKROOM_ID = ?";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, stockroomID);
            rs = stmt.executeQuery();
            while (rs.next()) {
                int index = 1;
                StockRoomLocation stockRoomLocation = new StockRoomLocation(rs.getLong(index++));
                stockRoomLocation.setAreaCode(rs.getString(index++));
                stockRoomLocation.setRowCode(rs.getString(index++));
                stockRoomLocation.setLocationCode(rs.getString(index++));
                stockRoomLocation.setStandardCheckinLocation("Y".equals(rs.getString(index++)));
                stockRoomLocation.setStandardPrewashLocation("Y".equals(rs.getString(index++)));
                stockRoomLocation.setStandardWMSOverflowLocation("Y".equals(rs.getString(index++)));
                stockRoomLocation.setOverflowLocation("Y".equals(rs.getString(index++)));
                stockRoomLocation.setStandardEmblemLocation("Y".equals(rs.getString(index++)));
                stockRoomLocation.setLocationType(new LocationType(rs.getLong(index)));
                locations.add(stockRoomLocation);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return locations;
    }

    public long getCheckInStockRoomLocation(long stockroomID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        long stockRoomLocationID = -1L;

        try {
            // Returns the ID of a check-in location of the stock room, the first row if there are
            // several, or -1 when none.
            String sqlStatement = "select SL.STOCKROOMLOCATION_ID \n" +
                    "  from STOCKROOMLOCATION SL \n" +
                    " where SL.STANDARDCHECKINLOCATION = ? \n" +
                    "   and SL.STOCKROOM_ID = ? ";

            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            stmt.setString(index++, "Y");
            stmt.setLong(index++, stockroomID);
            rs = stmt.executeQuery();
            if (rs.next())
                stockRoomLocationID = rs.getLong(1);
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return stockRoomLocationID;
    }

    public StockRoomLocation getStandardStockRoomLocationForProduct(long stockroomID, long productID, long sizeDefinitionID, long customerRelatedID, boolean customerOwned) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        StockRoomLocation stockRoomLocation = null;

        try {
            // Finds the highest-priority standard location for the product, size and ownership. It
            // uses getStandardLocationStatement with no criteria, area, grade, type or ID list,
            // and no debtor (-1), so customer 15 gives CUSTOMER_ID IN (15,-1). A second query
            // fills the location type ID.
            String sqlStatement = getStandardLocationStatement(null, null, getCustRelatedIDs(customerRelatedID, -1), customerOwned ? "Y" : "N", "", -1, "");
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, stockroomID);
            stmt.setLong(2, productID);
            stmt.setLong(3, sizeDefinitionID);
            rs = stmt.executeQuery();
            if (rs.next()) {
                int index = 1;
                stockRoomLocation = new StockRoomLocation(rs.getLong(index++));
                stockRoomLocation.setRowCode(rs.getString(index++));
                stockRoomLocation.setLocationCode(rs.getString(index++));
                stockRoomLocation.setAreaCode(rs.getString(index++));

                stockRoomLocation.setStockRoom(new StockRoom(stockroomID));
                stockRoomLocation.setLocationType(new LocationType(getLocationTypeFromStockRoomLocation(stockRoomLocation.getID())));
            }

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return stockRoomLocation;
    }

    public List<StockRoomLocation> checkStockRoomLocationUniqueID(String stockRoomLocationIDCode, String plantCode) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        List<StockRoomLocation> stockRoomLocationList = new ArrayList<>();
        StockRoomLocation stockRoomLocation = null;
        try {
            // Returns all locations with this UNIQUEID in stock rooms managed by a business unit
            // of the plant with this code; the list is empty when none match.
            String sqlStatement = "select SRL.STOCKROOMLOCATION_ID,\n" +
                    "       SRL.STOCKROOM_ID,\n" +
                    "       SRL.MAKEEMPTY,\n" +
                    "       SRL.ROWCODE,\n" +
                    "       SRL.LOCATIONCODE,\n" +
                    "       SRL.LOCATIONTYPE_ID\n" +
                    "  from STOCKROOMLOCATION SRL, STOCKROOM S, BUSINESSUNIT BU, PLANT P\n" +
                    " where SRL.STOCKROOM_ID = S.STOCKROOM_ID\n" +
                    "   and S.MANAGEDBYBU_ID = BU.BUSINESSUNIT_ID\n" +
                    "   and BU.PLANT_ID = P.PLANT_ID\n" +
                    "   and P.CODE = ?\n" +
                    "   and SRL.UNIQUEID = ?";

            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            stmt.setString(idx++, plantCode);
            stmt.setString(idx, stockRoomLocationIDCode);

            rs = stmt.executeQuery();
            while (rs.next()) {
                idx = 1;
                stockRoomLocation = new StockRoomLocation(rs.getLong(idx++));
                stockRoomLocation.setStockRoom(new StockRoom(rs.getLong(idx++)));
                stockRoomLocation.setMakeEmpty("Y".equals(rs.getString(idx++)));
                stockRoomLocation.setRowCode(rs.getString(idx++));
                stockRoomLocation.setLocationCode(rs.getString(idx++));
                stockRoomLocation.setLocationType(new LocationType(rs.getLong(idx++)));
                stockRoomLocationList.add(stockRoomLocation);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return stockRoomLocationList;
    }

    public boolean existsStandardEmblemLocation(long stockroomID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            // True when the stock room has at least one emblem location; false when it has none or
            // after a handled failure.
            String sqlStatement = "select 1 \n"
                    + "  from STOCKROOMLOCATION SL \n"
                    + " where SL.STANDARDEMBLEMLOCATION = 'Y' \n"
                    + "   and SL.STOCKROOM_ID = ? ";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, stockroomID);
            rs = stmt.executeQuery();

            return rs.next();
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return false;
    }

    public StockRoomLocation getStandardEmblemLocation(long stockroomID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        StockRoomLocation stockRoomLocation = null;

        try {
            // Returns the first emblem location of the stock room, or null when there is none.
            String sqlStatement = "select SRL.STOCKROOMLOCATION_ID, SRL.AREACODE, SRL.ROWCODE," +
                    " SRL.LOCATIONCODE  " +
                    " from STOCKROOMLOCATION SRL  " +
                    "where SRL.STOCKROOM_ID = ? " +
                    "   and SRL.STANDARDEMBLEMLOCATION = 'Y'";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, stockroomID);
            rs = stmt.executeQuery();

            if (rs.next()) {
                int index = 1;
                stockRoomLocation = new StockRoomLocation(rs.getLong(index++));
                stockRoomLocation.setAreaCode(rs.getString(index++));
                stockRoomLocation.setRowCode(rs.getString(index++));
                stockRoomLocation.setLocationCode(rs.getString(index));
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return stockRoomLocation;
    }

    public List<StockRoomLocation> checkStockRoomLocationUniqueIDForBusinessUnitCode(
            String stockRoomLocationIDCode, String businessUnitCode) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        List<StockRoomLocation> stockRoomLocationList = new ArrayList<>();
        StockRoomLocation stockRoomLocation = null;
        try {
            // Returns all locations with this UNIQUEID in stock rooms that the business unit with
            // this code both services, through STOCKROOMSSERVICINGBU, and manages, through
            // MANAGEDBYBU_ID.
            String sqlStatement = "select SRL.STOCKROOMLOCATION_ID,\r\n" + "       SRL.STOCKROOM_ID,\r\n"
                    + "       SRL.MAKEEMPTY,\r\n" + "       SRL.ROWCODE,\r\n" + "       SRL.LOCATIONCODE,\r\n"
                    + "       SRL.LOCATIONTYPE_ID,\r\n" + "       SR.CODE\r\n"
                    + "  from STOCKROOMLOCATION SRL\r\n" + "  join STOCKROOMSSERVICINGBU SRSB\r\n"
                    + "    on SRSB.STOCKROOM_ID = SRL.STOCKROOM_ID\r\n" + "  join BUSINESSUNIT BU\r\n"
                    + "    on (SRSB.BUSINESSUNIT_ID = BU.BUSINESSUNIT_ID and BU.CODE = ?)\r\n"
                    + "  join STOCKROOM SR\r\n"
                    + "    on (SRL.STOCKROOM_ID = SR.STOCKROOM_ID and\r\n"
                    + "       SR.MANAGEDBYBU_ID = BU.BUSINESSUNIT_ID)\r\n" + " where SRL.UNIQUEID = ?";

            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            stmt.setString(index++, businessUnitCode);
            stmt.setString(index, stockRoomLocationIDCode);

            rs = stmt.executeQuery();
            while (rs.next()) {
                index = 1;
                stockRoomLocation = new StockRoomLocation(rs.getLong(index++));
                stockRoomLocation.setStockRoom(new StockRoom(rs.getLong(index++)));
                stockRoomLocation.setMakeEmpty("Y".equals(rs.getString(index++)));
                stockRoomLocation.setRowCode(rs.getString(index++));
                stockRoomLocation.setLocationCode(rs.getString(index++));
                stockRoomLocation.setLocationType(new LocationType(rs.getLong(index)));
                stockRoomLocationList.add(stockRoomLocation);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return stockRoomLocationList;
    }

    public ArrayList<StockRoomLocation> getStandardStockroomLocations(UniqueItem ui,
                                                                      long managingBU, long targetStockroom) throws ServerArchipelException {
        // Builds, from the unique item, the criteria names that getAvailableLocations consumes:
        // target stock room, product ID, code and volume units, size, related customer when any,
        // ownership and grade. No debtor is given, so it stays -1. Without volumeCheck or
        // standardVSOverflow, the standard search runs with no volume check.
        SelectionCriteria sc = new SelectionCriteria();
        sc.addCondition("stockRoomID", 1,
                Long.valueOf(targetStockroom), 9);
        sc.addCondition("productID", 1,
                Long.valueOf(ui.getProduct().getID()), 9);
        sc.addCondition("productCode", 1,
                ui.getProduct().getCode(), 9);
        sc.addCondition("productVolumeUnits", 1,
                Float.valueOf(ui.getProduct().getVolumeUnits()), 9);
        sc.addCondition("sizeDefinitionID", 1,
                Long.valueOf(ui.getSizeDefinition().getID()), 9);
        if (ui.getRelatedCustomer() != null)
            sc.addCondition("customerRelatedID", 1,
                    Long.valueOf(ui.getRelatedCustomer().getID()), 9);
        sc.addCondition("customerOwned", 1,
                Boolean.valueOf(ui.isCustomerOwned()), 9);
        // New garments search grade N, expanded to 'N','B'; all others search U, expanded to
        // 'U','B'.
        String gradeAllowed = ui.getUniqueItemFixedInfo().getQualityGrade().isNewGarment() ? "N" : "U";
        sc.addCondition("gradeAllowed", 1,
                gradeAllowed, 9);
        // noBlock and noService are read by getStandardLocationStatement and exclude location
        // types 11 and 8.
        sc.addCondition("noBlock", 2,
                Long.valueOf(11L), 9);
        sc.addCondition("noService", 2,
                Long.valueOf(8L), 9);
        // selectJustNeeded is true, so the result is the first location after sorting, or an empty
        // list.
        return getAvailableLocations(sc, true);
    }
}
