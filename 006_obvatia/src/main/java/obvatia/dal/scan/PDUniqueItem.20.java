package obvatia.dal.scan;
import obvatia.bl.DescriptionObject;
import obvatia.bl.garment.Flag;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.scan.UniqueItem;
import obvatia.bl.scan.UniqueItemFixedInfo;
import obvatia.bl.scan.UniqueItemPool;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.product.PDSizeDefinition;
import obvatia.dto.garment.DTOMarkedForReplacement;
import obvatia.dto.scan.DTOUniqueItemInfoForCorrection;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSDateUtils;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import org.springframework.stereotype.Repository;

@Repository
public class PDUniqueItem extends PersistenceDelegate<UniqueItem> {

    private PDSizeDefinition pdSizeDefinition;

    private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

    /**
     * Returns the primary or secondary ids of the given customer's unique items in the source BU that also occur in the target BU.
     */
    public Set<String> getIdenticalUniqueItems(long customerID, long fromBUID, long toBUID, boolean forPrimary) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        Set<String> al = new HashSet<String>();
        try {
            // The query is built from two branches joined by UNION ALL, one for pool items
            // (POOLITEM 1) and one for non-pool items (POOLITEM 2). The eight placeholders are
            // bound by position, so changing the order of the filters in either branch means
            // rebinding lines 64 to 71.
            String sqlStatement = "Select " + ((forPrimary) ? "A.PRIMARYID " : "S.SECONDARYID")
                    + " from UNIQUEITEM A, UNIQUEITEM B " + ((forPrimary) ? "" : ", SECONDARYUNIQUEITEM s, SECONDARYUNIQUEITEM s2 ") + "WHERE "
                    + ((forPrimary) ? "A.PRIMARYID = B.PRIMARYID AND "
                            : " s.secondaryid = s2.secondaryid and s2.uniqueitem_id = b.uniqueitem_id and ")
                    + "A.BUSINESSUNIT_ID = ? AND B.BUSINESSUNIT_ID = ? and A.RELATEDCUSTOMER_ID = ? AND A.POOLITEM = ? "
                    + ((forPrimary) ? "" : " and A.UNIQUEITEM_ID = S.UNIQUEITEM_ID ") + "UNION ALL select "
                    + ((forPrimary) ? "A.PRIMARYID " : "S.SECONDARYID ")
                    + "from UNIQUEITEM A, UNIQUEITEMNONPOOL C, UNIQUEITEM B, WEAREREMPLOYMENT D, WEARER E "
                    + ((forPrimary) ? "" : ", SECONDARYUNIQUEITEM s, SECONDARYUNIQUEITEM s2 ") + "WHERE "
                    + ((forPrimary) ? " A.PRIMARYID = B.PRIMARYID AND "
                            : " s.secondaryid = s2.secondaryid and s2.uniqueitem_id = b.uniqueitem_id and ")
                    + "A.BUSINESSUNIT_ID = ? AND B.BUSINESSUNIT_ID = ? and A.UNIQUEITEM_ID = C.UNIQUEITEM_ID AND C.WEAREREMPLOYMENT_ID = D.WEAREREMPLOYMENT_ID AND D.WEARER_ID = E.WEARER_ID AND E.CUSTOMER_ID = ? AND A.POOLITEM  = ? "
                    + ((forPrimary) ? "" : " and A.UNIQUEITEM_ID = S.UNIQUEITEM_ID ");
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, fromBUID);
            stmt.setLong(2, toBUID);
            stmt.setLong(3, customerID);
            // Placeholders 4 and 8 select the two halves of the UNION ALL: POOLITEM 1 rows are
            // matched by RELATEDCUSTOMER_ID, POOLITEM 2 rows are matched through the wearer's
            // customer.
            stmt.setInt(4, 1);
            stmt.setLong(5, fromBUID);
            stmt.setLong(6, toBUID);
            stmt.setLong(7, customerID);
            stmt.setInt(8, 2);
            rs = stmt.executeQuery();
            while (rs.next()) {
                // A HashSet is used because UNION ALL and the self-joins can return the same id
                // several times; only distinct ids are kept.
                al.add(rs.getString(1));
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return al;
    }

    /**
     * Method returns the minimum or maximum id of item of given customer present in given BU
     */
    public String getMinMaxID(long customerID, long fromBUID, boolean forPrimary, boolean min) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            // The unqualified POOLITEM in the second branch resolves to A.POOLITEM, since no other
            // joined table is read here under that name. Placeholders 3 and 6 separate pool (1)
            // from non-pool (2) items.
            String sqlStatement = "Select "
                    + (min ? "MIN" : "MAX")
                    + "("+(forPrimary ? "A.PRIMARYID " : "S.SECONDARYID")+")  from UNIQUEITEM A "
                    + (forPrimary ? "" : ", SECONDARYUNIQUEITEM s ")
                    + "WHERE A.BUSINESSUNIT_ID = ? and A.RELATEDCUSTOMER_ID = ? AND A.POOLITEM = ? "
                    + (forPrimary ? "" : " and A.UNIQUEITEM_ID = S.UNIQUEITEM_ID ")
                    + "UNION ALL Select "
                    + (min ? "MIN" : "MAX")
                    + "("+(forPrimary ? "A.PRIMARYID " : "S.SECONDARYID")+")"
                    + " from UNIQUEITEM A, UNIQUEITEMNONPOOL C,WEAREREMPLOYMENT D, WEARER E "
                    + (forPrimary ? "" : ", SECONDARYUNIQUEITEM s ")
                    + "WHERE A.BUSINESSUNIT_ID = ? and A.UNIQUEITEM_ID = C.UNIQUEITEM_ID AND C.WEAREREMPLOYMENT_ID = D.WEAREREMPLOYMENT_ID AND D.WEARER_ID = E.WEARER_ID AND E.CUSTOMER_ID = ? AND POOLITEM  = ? "
                    + (forPrimary ? "" : " and A.UNIQUEITEM_ID = S.UNIQUEITEM_ID ");
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, fromBUID);
            stmt.setLong(2, customerID);
            stmt.setInt(3, 1);
            stmt.setLong(4, fromBUID);
            stmt.setLong(5, customerID);
            stmt.setInt(6, 2);
            rs = stmt.executeQuery();
            String minOrMax1 = "";
            String minOrMax2 = "";
            // Each branch of the UNION ALL returns exactly one aggregate row, so the first row is
            // the pool result and the second is the non-pool result. Either value is null when its
            // branch finds no rows.
            if (rs.next())
                minOrMax1 = rs.getString(1);
            if (rs.next())
                minOrMax2 = rs.getString(1);
            // Null values are skipped, and the comparison is lexicographic on strings, not
            // numeric. For example, "9" sorts after "10", so MIN("9","10") returns "10". When both
            // values are null, null is returned.
            if (min){
            	if (minOrMax1!=null&&(minOrMax2==null||minOrMax1.compareTo(minOrMax2)<0))
            		return minOrMax1;
            	else 
            		return minOrMax2;
            } else {
            	// For the maximum, a null first value gives way to the second. When both are
            	// present and equal, the second value is returned, which is the same string
            	// anyway.
            	if (minOrMax1==null||(minOrMax2!=null&&minOrMax1.compareTo(minOrMax2)<=0))
            		return minOrMax2;
            	else 
            		return minOrMax1;
            }        
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            // On failure the result is null, the same value as when nothing matches, so callers
            // cannot tell the two cases apart.
            return null;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    /**
     * Transfers all secondary unique items that link to pool unique items from one BU of a given customer to another this is only for
     * secondary id
     * 
     * @throws ServerArchipelException
     */
    public void updatePoolSecondaryUniqueItemForTransferCustomer(long customerID, long fromBUID, long toBUID)
            throws ServerArchipelException {

        // Only secondary rows linked to pool items (POOLITEM 1) of the customer in the source BU
        // are moved. The UNIQUEITEM rows themselves are left unchanged here, so this has to run
        // while UNIQUEITEM.BUSINESSUNIT_ID still holds fromBUID, or the subselect matches nothing.
        String sqlStatement = "UPDATE SECONDARYUNIQUEITEM SUI SET BUSINESSUNIT_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? "
                + "WHERE SUI.UNIQUEITEM_ID IN (" + "       SELECT UI.UNIQUEITEM_ID" + "      FROM UNIQUEITEM UI "
                + "      WHERE BUSINESSUNIT_ID = ? " + "      AND RELATEDCUSTOMER_ID = ? " + "      AND POOLITEM = ? ) ";

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        try {
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, toBUID);
            stmt.setLong(2, getSysUserID());
            stmt.setTimestamp(3, Timestamp.valueOf(LocalDateTime.now()));
            stmt.setLong(4, fromBUID);
            stmt.setLong(5, customerID);
            stmt.setInt(6, 1);
            stmt.executeUpdate();

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }

    }

    /**
     * Transfers all secondary unique items that link to non pool unique items of a given customer from one BU to another this is only for
     * secondary id
     * 
     * @throws ServerArchipelException
     */
    public void updateNonPoolSecondaryUniqueItemForTransferCustomer(long customerID, long fromBUID, long toBUID)
            throws ServerArchipelException {

        // Non-pool items (POOLITEM 2) are matched to the customer through UNIQUEITEMNONPOOL,
        // WEAREREMPLOYMENT and WEARER. As with the pool variant, this must run before the unique
        // items themselves leave fromBUID.
        String sqlStatement = "UPDATE SECONDARYUNIQUEITEM SUI   "
                + " SET SUI.BUSINESSUNIT_ID = ?, SUI.SYSTEMUSER_ID = ?, SUI.TIMESTAMP = ? "
                + " WHERE SUI.UNIQUEITEM_ID IN       " + " (SELECT UI.UNIQUEITEM_ID         " + " FROM UNIQUEITEM UI "
                + " WHERE UI.BUSINESSUNIT_ID = ? " + "   and UI.POOLITEM = ? " + "   and UI.UNIQUEITEM_ID IN "
                + "       (SELECT UINP.UNIQUEITEM_ID                 " + "  FROM UNIQUEITEMNONPOOL UINP, WEAREREMPLOYMENT WE, WEARER W"
                + " WHERE UINP.WEAREREMPLOYMENT_ID = WE.WEAREREMPLOYMENT_ID " + "   AND WE.WEARER_ID = W.WEARER_ID "
                + "   AND W.CUSTOMER_ID = ? " + "  ) " + "        )";

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        try {
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, toBUID);
            stmt.setLong(2, getSysUserID());
            stmt.setTimestamp(3, Timestamp.valueOf(LocalDateTime.now()));
            stmt.setLong(4, fromBUID);
            // The binding order follows the SQL text: POOLITEM comes before the customer id in the
            // nested subselect.
            stmt.setInt(5, 2);
            stmt.setLong(6, customerID);
            stmt.executeUpdate();

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }

    }

    /**
     * Returns the unique items of a stockroom location for scan correction, either as DTOs or as UniqueItemPool objects.
     */
    public ArrayList getUniqueItemsForCorrection(long productID, long sizeID, long customerID, Boolean customerOwned,
            long qualityGradeID, long stockRoomLocationID, boolean hideScanned, boolean excludeStockInventoryScan, boolean useDTO,
            long stockRoomId) throws ServerArchipelException {
        Connection con = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        long languageID = getSession().getCurrentLanguage().getID();
        int settingCHECKSCANITEMSDAYS = 0;
        try {
            // A missing or unreadable setting falls back to 0 days, so only scans from today count
            // as "recently scanned".
            settingCHECKSCANITEMSDAYS = systemSettingsAndModulesMgr.getIntSettingValue("CHECKSCANITEMSDAYS");
        } catch (Exception e) {
            ExceptionHandlerServer.handleWithLogOnly(e, "Error reading system setting CHECKSCANITEMSDAYS");
            settingCHECKSCANITEMSDAYS = 0;
        }

        try {
            con = Transaction.getConnection();
            // Column 7 is the count of recent scans, or a constant 0 when hideScanned is set; in
            // that case the same test moves into a NOT EXISTS filter at the end. The scan window
            // starts at the bound date minus CHECKSCANITEMSDAYS, so with a setting of 7, scans
            // from the last 7 days and today count. The setting is concatenated into the SQL and
            // is always an int. Transaction type 84 scans are limited to the current user, while
            // type 65 scans are not.
            String sqlStatement = "select a.uniqueitem_id,"
                    + "a.primaryid "
                    + ",b.lastonstockdate, b.daysinstockprevious, b.daysincircprevissue, a.washestotal "
                    + (hideScanned ? ", 0 " : (",(select count(*) from scan c where trunc(c.scantimestamp) >= ? - " + settingCHECKSCANITEMSDAYS
                            + " and " + (!excludeStockInventoryScan ? " c.systemuser_id = ? and c.transactiontype_id = 84 and "
                                    : " c.transactiontype_id =  65 and ")
                            + " c.uniqueitem_link_id = a.uniqueitem_id ) "))
                    + ", d.secondaryid "
                    + "  , a.product_id"
                    + ", p.CODE "
                    + " , "
                    + getCFsDescriptionSubSelect("p.PRODUCT_ID", "PRODUCT", String.valueOf(languageID))
                    + " ,  a.sizedefinition_id, sd.CODE "
                    + " , b.qualitygrade_id,  q.CODE "
                    + ",(select max(c.scantimestamp) from scan c where    c.transactiontype_id =  65"
                    + " and  c.uniqueitem_link_id = a.uniqueitem_id )  "
                    + ",(select oosp.status\n"
                    + "   from outofserviceproduct oosp\n"
                    + "  where oosp.stockreservationpergrade_id = (select srpg.stockreservationpergrade_id\n"
                    + "           from stockreservationpergrade srpg\n"
                    + "          where srpg.stockdefinitionperitem_id =\n"
                    + "                (select sdi.stockdefinitionperitem_id\n"
                    + "                   from stockdefinitionperitem sdi\n"
                    + "                  where sdi.product_id = a.product_id\n"
                    + "                    and sdi.sizedefinition_id = a.sizedefinition_id\n"
                    + "                    and sdi.stockroom_id = ?"
                    + "\t\t\t\t\t\t\t\t\t\t and sdi.customerowned = a.customerowned\n"
                    + "                    and nvl(sdi.customer_id,0) = nvl(a.relatedcustomer_id,0))\n"
                    + "            and srpg.qualitygrade_id = b.qualitygrade_id)\n"
                    + "    and oosp.sequencenumber =\n"
                    + "        (select max(oosp.sequencenumber)\n"
                    + "           from outofserviceproduct oosp\n"
                    + "          where oosp.stockreservationpergrade_id = (select srpg.stockreservationpergrade_id\n"
                    + "           from stockreservationpergrade srpg\n"
                    + "          where srpg.stockdefinitionperitem_id =\n"
                    + "                (select sdi.stockdefinitionperitem_id\n"
                    + "                   from stockdefinitionperitem sdi\n"
                    + "                  where sdi.product_id = a.product_id\n"
                    + "                    and sdi.sizedefinition_id = a.sizedefinition_id\n"
                    + "                    and sdi.stockroom_id = ?"
                    + "\t\t\t\t\t\t\t\t\t\t and sdi.customerowned = a.customerowned\n"
                    + "                    and nvl(sdi.customer_id,0) = nvl(a.relatedcustomer_id,0))\n"
                    + "            and srpg.qualitygrade_id = b.qualitygrade_id)))" + " from uniqueitem a"
                    + " left outer join SECONDARYUNIQUEITEM D on A.UNIQUEITEM_ID = D.UNIQUEITEM_ID" 
                    + " ,uniqueitemfixedinfo b, product p, sizedefinition sd, qualitygrade q" + " where a.uniqueitem_id = b.uniqueitem_id  "
                    + "and   a.product_id=p.product_id   and a."
                    + "sizedefinition_id=sd.sizedefinition_id   and b."
                    + "qualitygrade_id=q.qualitygrade_id "
                    + ((productID != -1) ? ("and a.product_id = ? ") : " ")
                    + ((sizeID != -1) ? ("and a.sizedefinition_id = ? ") : " ")
                    + ((qualityGradeID != -1) ? ("and b.qualitygrade_id = ? ") : " ")
                    + ((customerOwned != null) ? ("and a.customerowned = ? ") : " ") + "and b.stockroomlocation_id = ? ";
            // A customerID of 0 or below selects items with no related customer, because NVL maps
            // NULL to 0.
            if (customerID > 0)
                sqlStatement = sqlStatement + " and a.relatedcustomer_id = ? ";
            else
                sqlStatement = sqlStatement + " and nvl(a.relatedcustomer_id, 0) = 0 ";
            if (hideScanned)
                sqlStatement = sqlStatement + "and not exists (select * from scan c where trunc(c.scantimestamp) >= ? - "
                        + settingCHECKSCANITEMSDAYS + " and " + (!excludeStockInventoryScan
                                ? " c.systemuser_id = ? and c.transactiontype_id = 84 and "
                                : " c.transactiontype_id =  65 and ") + " c.uniqueitem_link_id = a.uniqueitem_id ) ";
            stmt = con.prepareStatement(sqlStatement);
            // Placeholders are bound in the order they appear in the SQL text. The scan-count date
            // and user come first when not hiding scanned items, then the stockroom id used twice
            // inside the out-of-service subselect, then the optional filters, then the location
            // and customer, and last the NOT EXISTS date and user when hiding scanned items. Any
            // change to the SQL order must be mirrored here.
            int index = 1;
            if (!hideScanned) {
                stmt.setDate(index++, Date.valueOf((LocalDate.now())));
                if (!excludeStockInventoryScan)
                    stmt.setLong(index++, getSession().getSysUserProfile().getID());
            }
            stmt.setLong(index++, stockRoomId);
            stmt.setLong(index++, stockRoomId);
            if (productID != -1) {
                stmt.setLong(index++, productID);
            }
            if (sizeID != -1) {
                stmt.setLong(index++, sizeID);
            }
            if (qualityGradeID != -1) {
                stmt.setLong(index++, qualityGradeID);
            }
            if (customerOwned != null) {
                // customerowned is stored as a "Y"/"N" string.
                stmt.setString(index++, customerOwned.booleanValue() ? "Y" : "N");
            }
            stmt.setLong(index++, stockRoomLocationID);
            if (customerID > 0)
                stmt.setLong(index++, customerID);
            if (hideScanned) {
                stmt.setDate(index++, Date.valueOf((LocalDate.now())));
                if (!excludeStockInventoryScan)
                    stmt.setLong(index++, getSession().getSysUserProfile().getID());
            }
            rs = stmt.executeQuery();
            // The fetch size is only a capacity hint; the list grows as rows are read.
            ArrayList al = new ArrayList(rs.getFetchSize());
            while (rs.next()) {
                if (useDTO) {
                    DTOUniqueItemInfoForCorrection dto = new DTOUniqueItemInfoForCorrection(rs.getLong(1),
                            rs.getString(2),
                            rs.getDate(3),
                            rs.getInt(4),
                            rs.getInt(5),
                            rs.getInt(6),
                            hideScanned ? false : rs.getInt(7) > 0,
                            rs.getString(8),
                            rs.getLong(9),
                            rs.getString(10),
                            rs.getString(11),
                            rs.getLong(12),
                            rs.getString(13),
                            rs.getLong(14),
                            rs.getString(15),
                            rs.getTimestamp(16),
                            rs.getInt(17) == 1
                    );
                    al.add(dto);
                } else {
                    UniqueItemPool ui = new UniqueItemPool(rs.getLong(1));
                    ui.setPrimaryID(rs.getString(2));
                    ui.setUniqueItemFixedInfo(new UniqueItemFixedInfo(ui.getID()));
                    ui.getUniqueItemFixedInfo().setLastOnStockDate(rs.getDate(3));
                    ui.getUniqueItemFixedInfo().setDaysInStockPrevious(rs.getInt(4));
                    ui.getUniqueItemFixedInfo().setDaysInCircPrevIssue(rs.getInt(5));
                    ui.setWashesTotal(rs.getInt(6));
                    if (!hideScanned)
                        ui.setScannedCorrection(rs.getInt(7) > 0);
                    else
                        ui.setScannedCorrection(false);
                    ui.setSecondaryID(rs.getString(8));
                    ui.setProduct(new Product(rs.getLong(9)));
                    ui.getProduct().setCode(rs.getString(10));
                    // Only the product description for the session language is loaded, so the
                    // product carries a single description.
                    DescriptionObject dob = new DescriptionObject('U', getSession().getCurrentLanguage(), rs.getString(11));
                    ArrayList descr = new ArrayList();
                    descr.add(dob);
                    ui.getProduct().setAllDescriptions(descr);
                    ui.setSizeDefinition(new SizeDefinition(rs.getLong(12)));
                    ui.getSizeDefinition().setCode(rs.getString(13));
                    ui.getUniqueItemFixedInfo().setQualityGrade(new QualityGrade(rs.getLong(14)));
                    ui.getUniqueItemFixedInfo().getQualityGrade().setCode(rs.getString(15));
                    ui.setLastScanDate(rs.getTimestamp(16));
                    ui.setOOS(rs.getInt(17) == 1);
                    al.add(ui);
                }
            }
            // if no objects are created return an empty ArrayList else return the array of created objects
            return al;
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
            // On failure null is returned, while a query with no matching rows returns an empty
            // list.
            return null;
        } finally {
            DbUtils.close(rs, stmt);
        }

    }

    /**
     * Counts the unique and non-unique items of a wearer inventory that are marked for replacement, and how many of them have a
     * flag start date set.
     */
    public DTOMarkedForReplacement countGarmentsMarkedForReplacement(long wearerInventoryID) throws ServerArchipelException {
        // When flag 4 cannot be resolved, null is returned instead of a zero count.
        Flag flag = getAutoFlag(4);
        if (flag == null) {
            return null;
        }
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        int marked = 0;
        // The SUM column is NULL when no rows match, and getInt then reads it as 0.
        long flagged = 0;
        try {
            // a start date other than the ABS max date counts as flagged:
            // startdate in UNIQUEITEMFLAG, flagstartdate in NONUNIQUEITEM
            stmt = con.prepareStatement("select count(1),\n" +
                    "       sum(case\n" +
                    "             when B.STARTDATE <> ? then 1\n" +
                    "             else 0 end)\n" +
                    "  from UNIQUEITEMNONPOOL A, UNIQUEITEMFLAG B\n" +
                    " where A.WEARERINVENTORY_ID = ?\n" +
                    "   and A.UNIQUEITEM_ID = B.UNIQUEITEM_ID\n" +
                    "   and B.FLAG_ID = ?");
            int idx = 1;
            stmt.setDate(idx++, ABSDateUtils.getABSMaxDate());
            stmt.setLong(idx++, wearerInventoryID);
            stmt.setLong(idx++, flag.getID());
            rs = stmt.executeQuery();
            if (rs.next()) {
                idx = 1;
                marked = rs.getInt(idx++);
                flagged = rs.getInt(idx);
            }
            // The first statement and result set are closed before the variables are reused. The
            // finally block only closes the last pair, so without this close the first pair would
            // not be closed.
            DbUtils.close(rs, stmt);

            stmt = con.prepareStatement("select count(1),\n" +
                    "      sum(case when A.FLAGSTARTDATE <> ? then 1\n" +
                    "             else 0 end)\n" +
                    "  from NONUNIQUEITEM A\n" +
                    " where A.WEARERINVENTORY_ID = ?\n" +
                    "   and A.FLAG_ID = ?");
            idx = 1;
            stmt.setDate(idx++, ABSDateUtils.getABSMaxDate());
            stmt.setLong(idx++, wearerInventoryID);
            stmt.setLong(idx++, flag.getID());
            rs = stmt.executeQuery();
            if (rs.next()) {
                idx = 1;
                marked += rs.getInt(idx++);
                // Unique and non-unique items add into the same totals, so marked counts both
                // kinds of items.
                flagged += rs.getInt(idx);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        // On a database error the partial counts gathered so far are returned rather than an error
        // value.
        return new DTOMarkedForReplacement(marked, flagged);
    }

	/**
	 * Counts the non pool unique items of the given customer, product, size and finishing method that are in deposit stock.
	 *
	 * @throws ServerArchipelException
	 */
	public long countUniqueItemsInDepositStock(long customerID, long productID, long sizeID, long finMethID)
			throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		long count = 0L;
		try {
			// the size star stands for all sizes, so no size filter is applied then
			long sizeStarID = pdSizeDefinition.getSizeStarID();

			String sqlStatement = "select count(*) " +
					"	from uniqueitem ui, uniqueitemnonpool uinp, weareremployment we, wearer w " +
					"	where ui.uniqueitem_id = uinp.uniqueitem_id and " +
					"				uinp.weareremployment_id = we.weareremployment_id and " +
					"				we.wearer_id = w.wearer_id and " +
					"				w.customer_id = ? and " +
					"				ui.product_id = ? and " +
					(sizeID != sizeStarID ? " ui.sizedefinition_id = ? and " : "") +
					"				(ui.finishingmethod_id = ? or nvl(ui.finishingmethod_id, 0) = 0) and " +
					"				ui.stay_id = ?";

			stmt = con.prepareStatement(sqlStatement);
			int i = 1;
			stmt.setLong(i++, customerID);
			stmt.setLong(i++, productID);
			if (sizeID != sizeStarID) {
				stmt.setLong(i++, sizeID);
			}
			stmt.setLong(i++, finMethID);
			// The stay id is looked up from the application cache for the session locale each time
			// this runs.
			stmt.setLong(i++, appServerCache.getStayID(1, 37, getSession().getLocale()));

			rs = stmt.executeQuery();
			// A COUNT(*) query always returns exactly one row, so the result of next() is not
			// checked.
			rs.next();
			count = rs.getLong(1);
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return count;
	}
}
