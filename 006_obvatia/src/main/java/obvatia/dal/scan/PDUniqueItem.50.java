package obvatia.dal.scan;
import obvatia.bl.customer.CustomerCode;
import obvatia.bl.scan.UniqueItem;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dto.DTOCode;
import obvatia.dto.customer.DTOUniqueItemClientPool;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.DatabaseSettingsCache;
import obvatia.util.ABSNumberUtils;
import obvatia.util.SelectionCriteria;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public class PDUniqueItem extends PersistenceDelegate<UniqueItem> {
    private DatabaseSettingsCache databaseSettingsCache;

    /**
     * Builds the per-product, size and finishing-method outscan counts for a distribution point;
     * internalCalculation adds the internal-unit alternative and the plant-department restriction.
     */
    private String getScansOutPoolSortBatchSQL(boolean internalCalculation) throws ServerArchipelException {
        // Shared by both parts; it adds one more placeholder each time it is used, so the internal
        // query needs two extra binds.
        String fillCustAcitivities = "and (CA.ALLOWALLINTERNALBU = 'Y'\n"
                + "           and ? in (select IBUA.INTERNALPROCESSINGBU_ID from INTERNALBUACTIVITIES IBUA\n"
                + "                \t\t\twhere IBUA.BUSINESSUNIT_ID = CA.PROCESSBUSINESSUNIT_ID\n"
                + "                 \t\tand IBUA.ACTIVITY_ID = CA.ACTIVITY_ID))\n";
        // Both parts end up joined by union into one IN list of plant departments: the first
        // matches at customer-activity level, the second also requires the department of the
        // distribution point.
        String querySampleUniqueItemPartOne = "and DS.PLANTDEPARTMENT_ID in \n"
                + "(select PLANTDEPARTMENT_ID from PLANTDEPTPERCUSTACT PDCA join PRODUCTGROUP PG on PG.ACTIVITY_ID = PDCA.ACTIVITY_ID\n"
                + "  join PRODUCT P on PG.PRODUCTGROUP_ID = P.PRODUCTGROUP_ID\n"
                + "  join CUSTOMERACTIVITIES CA on CA.ACTIVITY_ID = PDCA.ACTIVITY_ID\n"
                + "   and CA.CUSTOMER_ID = PDCA.CUSTOMER_ID\n"
                + "   and PDCA.PROCESSBUSINESSUNIT_ID = CA.PROCESSBUSINESSUNIT_ID\n"
                + " where PDCA.CUSTOMER_ID = CUSTOMERINFO.CUSTOMER_ID\n"
                + "   and P.PRODUCT_ID = DS.PRODUCT_LINK_ID\n" + fillCustAcitivities + "))\nunion\n";

        String querySampleUniqueItemPartTwo = "select PLANTDEPARTMENT_ID\n" + "  from PLANTDEPTPERCUSTACTDEPT PDCAD join PRODUCTGROUP PG on PG.ACTIVITY_ID = PDCAD.ACTIVITY_ID\n"
                + "  join PRODUCT P on PG.PRODUCTGROUP_ID = P.PRODUCTGROUP_ID\n"
                + "  join CUSTOMERACTIVITIES CA on CA.ACTIVITY_ID = PDCAD.ACTIVITY_ID\n"
                + "   and CA.CUSTOMER_ID = PDCAD.CUSTOMER_ID\n"
                + "   and CA.PROCESSBUSINESSUNIT_ID = PDCAD.PROCESSBUSINESSUNIT_ID\n"
                + " where PDCAD.CUSTOMER_ID = CUSTOMERINFO.CUSTOMER_ID\n"
                + " and P.PRODUCT_ID = DS.PRODUCT_LINK_ID\n"
                + " and ((CA.INTERNALPROCESSINGBU_ID = PDCAD.INTERNALPROCESSINGBU_ID\n" + fillCustAcitivities + "))\n"
                + "and PDCAD.DEPARTMENT_ID = CUSTOMERINFO.DEPARTMENT_ID)\n";

        // Bind order for the returned SQL: distribution point for CUSTOMERINFO, distribution point
        // again, the planned-delivery default, the planned-delivery limit, the business unit, then
        // with internalCalculation the internal processing unit followed by the unit used in each
        // of the two activity sub-selects.
        return "with CUSTOMERINFO as (select DT.CUSTOMER_ID, DT.DEPARTMENT_ID from DISTRIBUTIONPOINT DP join DEPARTMENT DT on DP.DEPARTMENT_ID = DT.DEPARTMENT_ID where DP.DISTRIBUTIONPOINT_ID = ?)\n"
                // product
                + "select DS.PRODUCT_LINK_ID, DS.SIZEDEFINITION_LINK_ID, DS.FINISHINGMETHOD_ID, P.CODE, P.UNIQUEPOOLITEM,\n"
                + getCFsDescriptionSubSelect("DS.PRODUCT_LINK_ID", "PRODUCT",
                String.valueOf(getSession().getCurrentLanguage().getID()))
                // size
                + ", (select SZ.CODE from SIZEDEFINITION SZ where DS.SIZEDEFINITION_LINK_ID = SZ.SIZEDEFINITION_ID),\n"
                + getCFsDescriptionSubSelect("DS.SIZEDEFINITION_LINK_ID", "SIZEDEFINITION",
                String.valueOf(getSession().getCurrentLanguage().getID()))
                // finishing method
                + ", (select FM.CODE from FINISHINGMETHOD FM where DS.FINISHINGMETHOD_ID = FM.FINISHINGMETHOD_ID),\n"
                + getCFsDescriptionSubSelect("DS.FINISHINGMETHOD_ID", "FINISHINGMETHOD",
                String.valueOf(getSession().getCurrentLanguage().getID()))
                + ", count(distinct (case when UI.CUSTOMEROWNED ='N' then DS.UNIQUEITEM_LINK_ID end)) SCANSOUTLOG\n"
                + ", count(distinct (case when UI.CUSTOMEROWNED ='Y' then DS.UNIQUEITEM_LINK_ID end)) SCANSOUTCOG\n"
                + "from DELIVERYSCAN DS join PRODUCT P on DS.PRODUCT_LINK_ID = P.PRODUCT_ID\n"
                + "join UNIQUEITEM UI on DS.UNIQUEITEM_LINK_ID = UI.UNIQUEITEM_ID, CUSTOMERINFO\n"
                + "where nvl(DS.WEAREREMPLOYMENT_LINK_ID, 0) = 0\n"
                + "and DS.OUTSCANNODELIVERY in (0, 2)\n"
                + "and nvl(DS.PACKINGNOTE_ID, 0) in\n         (select 0 from DUAL\n          union all\n          select PN2.PACKINGNOTE_ID from PACKINGNOTE PN2\t\t\t\t\t "
                + "where PN2.STATUS_ID = " + appServerCache.getStatusID("PN", "20", getSession().getLocale()) + "\n"
                + "          and PN2.ORIGIN =  2\n"
                + "          and PN2.DISTRIBUTIONPOINT_ID = DS.DISTRIBUTIONPOINT_LINK_ID\n       )\n"
                + "and DS.DISTRIBUTIONPOINT_LINK_ID = ?\n"
                + "and nvl(DS.PLANNEDDELIVERYDATE, ?) <= ?\n"
                + "and (DS.BUSINESSUNIT_ID = ?\n" + (internalCalculation ? ("or DS.INTERNALPROCESSINGBU_ID = ?\n)")
                : ")\n") + (internalCalculation ? querySampleUniqueItemPartOne + querySampleUniqueItemPartTwo : "\n")
                + "group by DS.PRODUCT_LINK_ID, DS.SIZEDEFINITION_LINK_ID, DS.FINISHINGMETHOD_ID, P.CODE, P.UNIQUEPOOLITEM";

    }

    /**
     * Resets the loss charge on both unique non-pool and non-unique items, but only for
     * inventories that became inactive on the same date as the wearer, for the given wearer.
     */
    public void updateNoChargeLossForReactivateInventories(long wearerID) throws ServerArchipelException {

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;

        try {
            String sqlStatementUINP;

            sqlStatementUINP = "         update UNIQUEITEMNONPOOL UINP\n" + "            set UINP.CHARGEDFORLOSS = 'N'\n" + "          where UINP.WEARERINVENTORY_ID in\n"
                + "                (select WI.WEARERINVENTORY_ID\n" + "                   from WEARERINVENTORY WI\n"
                + "                   join WEAREREMPLOYMENT WEMP\n" + "                     on WI.WEAREREMPLOYMENT_ID = WEMP.WEAREREMPLOYMENT_ID\n"
                + "                   join WEARER W\n" + "                     on WEMP.WEARER_ID = W.WEARER_ID\n" + "                  where WI.DATEINACTIVE = W.DATEINACTIVE\n"
                + "                    and W.WEARER_ID = ?)\n";

            String sqlStatementNUI = "      update NONUNIQUEITEM NUI\n" + "         set NUI.CHARGEDFORLOSS = 'N'\n" + "       where NUI.WEARERINVENTORY_ID in\n"
                + "             (select WI.WEARERINVENTORY_ID\n" + "                from WEARERINVENTORY WI\n" + "                join WEAREREMPLOYMENT WEMP\n"
                + "                  on WI.WEAREREMPLOYMENT_ID = WEMP.WEAREREMPLOYMENT_ID\n" + "                join WEARER W\n"
                + "                  on WEMP.WEARER_ID = W.WEARER_ID\n" + "               where WI.DATEINACTIVE = W.DATEINACTIVE\n"
                + "                 and W.WEARER_ID = ?)\n";

            stmt = con.prepareStatement(sqlStatementUINP);
            stmt.setLong(1, wearerID);
            stmt.executeUpdate();
            // Closed before reuse because the variable is reassigned next and finally closes only
            // the last statement.
            stmt.close();

            stmt = con.prepareStatement(sqlStatementNUI);
            stmt.setLong(1, wearerID);
            stmt.executeUpdate();

        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(stmt);
        }
    }

    /**
     * Returns an empty list when the client has no pooled items; on failure the handler is called
     * and whatever rows were read so far are returned.
     */
    public List<DTOUniqueItemClientPool> gePoolItemsPerClient(long clientID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        List<DTOUniqueItemClientPool> uniqueItemsList = new ArrayList<>();
        long languageID = getSession().getCurrentLanguage().getID();
        DTOUniqueItemClientPool dto = null;

        String sqlStatement = "select UI.UNIQUEITEM_ID, UI.PRIMARYID,\n" + "  P.PRODUCT_ID, P.CODE, \n"
            + getCFsDescriptionSubSelect("P.PRODUCT_ID", "PRODUCT", String.valueOf("?")) + ",   SD.SIZEDEFINITION_ID, SD.CODE,\n"
            + getCFsDescriptionSubSelect("SD.SIZEDEFINITION_ID", "SIZEDEFINITION", String.valueOf("?")) + ",   FM.FINISHINGMETHOD_ID, FM.CODE, "
            + getCFsDescriptionSubSelect("FM.FINISHINGMETHOD_ID", "FINISHINGMETHOD", String.valueOf("?")) + ",   STS.STATUS_ID, STS.CODE, "
            + getCFsDescriptionSubSelect("STS.STATUS_ID", "STATUS", String.valueOf("?")) + ",   ST.STAY_ID, ST.STAYNR, "
            + getCFsDescriptionSubSelect("ST.STAY_ID", "STAY", String.valueOf("?")) + ",   CDN.DELIVERYDATE, CDN.CLIENTDELIVERYNOTENUMBER, "
            + " UICP.SYSTEMUSER_ID, UICP.TIMESTAMP from UNIQUEITEMCLIENTPOOL UICP join UNIQUEITEM UI on UI.UNIQUEITEM_ID=UICP.UNIQUEITEM_ID "
            + "join PRODUCT P on P.PRODUCT_ID=UI.PRODUCT_ID "
            + "join SIZEDEFINITION SD on SD.SIZEDEFINITION_ID=UI.SIZEDEFINITION_ID "
            + "join FINISHINGMETHOD FM on FM.FINISHINGMETHOD_ID=UI.FINISHINGMETHOD_ID "
            + "join STATUS STS on STS.STATUS_ID=UI.STATUS_ID "
            + "join STAY ST on ST.STAY_ID=UI.STAY_ID "
            + "left outer join CLIENTDELIVERYNOTE CDN on CDN.CLIENTDELIVERYNOTE_ID = UICP.CLIENTDELIVERYNOTE_ID "
            + "where UICP.CLIENT_ID = ? ";

        try {
            stmt = con.prepareStatement(sqlStatement);

            int index = 1;

            // The description sub-selects each carry one language placeholder, so five language
            // binds must come before the client ID; adding or removing a sub-select shifts every
            // later index.
            stmt.setLong(index++, languageID);
            stmt.setLong(index++, languageID);
            stmt.setLong(index++, languageID);
            stmt.setLong(index++, languageID);
            stmt.setLong(index++, languageID);
            stmt.setLong(index++, clientID);

            rs = stmt.executeQuery();

            while (rs.next()) {
                int idx = 1;
                // Read order must follow the select list: item, primary ID, then ID, code and
                // description for product, size, finishing method, status and stay, then delivery
                // data, user and timestamp.
                dto = new DTOUniqueItemClientPool(rs.getLong(idx++));
                dto.setUiPrimaryID(rs.getString(idx++));
                dto.setProduct(new DTOCode(rs.getLong(idx++), rs.getString(idx++), rs.getString(idx++)));
                dto.setSize(new DTOCode(rs.getLong(idx++), rs.getString(idx++), rs.getString(idx++)));
                dto.setFinishingMethod(new DTOCode(rs.getLong(idx++), rs.getString(idx++), rs.getString(idx++)));
                dto.setStatus(new DTOCode(rs.getLong(idx++), rs.getString(idx++), rs.getString(idx++)));
                dto.setStay(new DTOCode(rs.getLong(idx++), rs.getString(idx++), rs.getString(idx++)));
                dto.setLastDeliveryDate(rs.getDate(idx++));
                // The delivery note is left-joined, so a missing note reads as 0 here and the date
                // as null.
                dto.setLastDeliveryNoteNumber(rs.getLong(idx++));
                dto.setSystemUserID(rs.getLong(idx++));
                dto.setTimestamp(rs.getTimestamp(idx++));
                uniqueItemsList.add(dto);
            }
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return uniqueItemsList;
    }

    public void removeUniqueItemClientPool(long id) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        try {
            String sqlStatement = "delete from UNIQUEITEMCLIENTPOOL where UNIQUEITEM_ID = ?";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, id);
            stmt.executeUpdate();
            stmt.close();
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            try {
                DbUtils.close(stmt);
            } catch (Exception ex) {
                ExceptionHandlerServer.handle(ex);
            }
        }
    }

    private boolean isCustomer(CustomerCode code) {
        return code.getCode().equalsIgnoreCase(databaseSettingsCache.getCompanyShortName());
    }

    /**
     * True as soon as one row exists; stays false if the query fails and the handler does not
     * throw.
     */
    public boolean existUniqueItemClientPool(long id) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        boolean result = false;
        try {
            String sqlStatement = " select * \n from UNIQUEITEMCLIENTPOOL UICP \n where UICP.UNIQUEITEM_ID = ? ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, id);

            rs = stmt.executeQuery();
            if (rs.next()) {
                result = true;
            }
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return result;
    }

    /**
     * Returns -1 when no pool row or customer is found.
     */
    public long getCustomerForUniqueItemClientPool(long uniqueItemID) throws ServerArchipelException {
        long customerID = -1;

        String sqlString = " select CLI.CUSTOMER_ID\n"
            + " from UNIQUEITEMCLIENTPOOL UICP\n"
            + " join CLIENT CLI\n"
            + "   on CLI.CLIENT_ID = UICP.CLIENT_ID\n"
            + "where\n"
            + "1 = 1";

        SelectionCriteria sc = new SelectionCriteria();
        // The fixed 1 = 1 lets the selection criteria append their condition with and.
        sc.addCondition("UICP.UNIQUEITEM_ID", 1, uniqueItemID, 9);

        // The customer ID goes through an int conversion, so it is only kept exact within the int
        // range.
        customerID = ABSNumberUtils.toInt(selectOneColumnGeneric(Transaction.getConnection(), sqlString, sc), -1);

        return customerID;
    }

    public List<Long> getUniqueItemIDsLinkedToPackingNote(long noteNumber) throws ServerArchipelException {
        PreparedStatement stmt = null;
        ResultSet rs = null;

        List<Long> uniqueItems = new ArrayList<>();

        try {
            // Matches on the note number stored on the item, not on a packing-note ID.
            String sqlStatement = "       select UI.UNIQUEITEM_ID\n" + "         from UNIQUEITEM UI\n" + "        where UI.LASTDELIVERYNOTENUMBER = ?\n";
            stmt = Transaction.getConnection().prepareStatement(sqlStatement);

            stmt.setLong(1, noteNumber);

            rs = stmt.executeQuery();

            while (rs.next()) {
                uniqueItems.add(rs.getLong(1));
            }
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return uniqueItems;
    }

    /**
     * Moves the item back to its previous distribution point and stay and clears the delivery note
     * number.
     */
    public void updateUniqueItemForUndoOutscan(long uniqueItemID) throws ServerArchipelException {
        LocalDateTime time = LocalDateTime.now();
        // One timestamp is used for both the stay change date and the row timestamp so they agree.
        Timestamp now = Timestamp.valueOf(time);
        String sqlStatement = "update UNIQUEITEM UI\r\n" + "   set UI.DISTRIBUTIONPOINT_ID   = UI.LASTDISTRIBUTIONPOINT_LINK_ID,\r\n"
            + "       UI.STAY_ID                = UI.PREVSTAY_ID,\r\n"
            + "       UI.LASTDELIVERYNOTENUMBER = null,\r\n" + "       UI.STAYCHANGEDATE         = ?,\r\n"
            + "       UI.SYSTEMUSER_ID          = ?,\r\n" + "       UI.TIMESTAMP              = ?\r\n"
            + " where UI.UNIQUEITEM_ID = ?";
        try (PreparedStatement stmt = Transaction.getConnection().prepareStatement(sqlStatement)) {

            int index = 1;
            stmt.setTimestamp(index++, now);
            stmt.setLong(index++, getSysUserID());
            stmt.setTimestamp(index++, now);
            stmt.setLong(index, uniqueItemID);

            stmt.executeUpdate();
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        }
    }
}
