package obvatia.dal.scan;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerLink;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DepartmentLink;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.DistributionPointLink;
import obvatia.bl.delivery.Status;
import obvatia.bl.garment.Wearer;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.garment.WearerEmploymentLink;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.scan.DTOMissingItemsParameters;
import obvatia.bl.scan.UniqueItem;
import obvatia.bl.scan.UniqueItemFixedInfo;
import obvatia.bl.scan.UniqueItemNonPool;
import obvatia.bl.scan.UniqueItemPool;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dto.id.ItemDispenseUIFlagDTO;
import obvatia.dto.id.ItemDispenseUniqueItemDTO;
import obvatia.dto.id.ItemDispenseWebUserDTO;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSDateUtils;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.springframework.stereotype.Repository;

@Repository
public class PDUniqueItem extends PersistenceDelegate<UniqueItem> {
    /*
     * Restores the previous stay of the unique item, sets the stay change date
     * to today and clears the last delivery note number.
     * It is done by an update statement in the Transaction.
     */
    public void updateUniqueItemPreviousState(UniqueItem uniqueItem) throws ServerArchipelException {
        Connection con = null;
        PreparedStatement stmt = null;
        Date today = Date.valueOf(LocalDate.now());

        try {
            int idx;
            con = Transaction.getConnection();
            // stay_id takes the value of prevstay_id; prevstay_id itself is not changed, so a
            // second call sets the same stay again.
            String sqlStatement = "update uniqueitem ui\r\n" + "   set ui.stay_id                = ui.prevstay_id,\r\n"
                    + "       ui.staychangedate         = ?,\r\n" + "       ui.lastdeliverynotenumber = null\r\n"
                    + " where ui.uniqueitem_id = ? ";
            stmt = con.prepareStatement(sqlStatement);
            idx = 1;
            // The stay change date is today's date on the server, without time of day.
            stmt.setDate(idx++, today);
            stmt.setLong(idx++, uniqueItem.getID());
            stmt.executeUpdate();
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(stmt);
        }
    }

    /*
    This method retrieves all unique items that match the parameters. 
    The list of results ArrayList<UniqueItem> is returned.
    The search query is built dynamically from the given parameters.
    */
    public ArrayList<UniqueItem> getUniqueItemsForReportMissingItems(DTOMissingItemsParameters parameters)
            throws ServerArchipelException {
        // output param
        ArrayList<UniqueItem> itemList = new ArrayList<UniqueItem>();

        // ---- build query
        String sqlStatement = "select UQ.POOLITEM, UQ.UNIQUEITEM_ID ";

        // The CUSTOMERID column follows the joins built below. With a wearer range only CU3 is
        // joined, with a department range CU1 is left out, so each branch names only aliases
        // present in the FROM clause.
        if (parameters.getMinWearerNo() > 0)
            sqlStatement = sqlStatement + ", CU3.CUSTOMER_ID CUSTOMERID ";
        else if (parameters.getMinDepartmentNo() > 0)
            sqlStatement = sqlStatement + ", (case UQ.POOLITEM when 2 then CU3.CUSTOMER_ID "
                    + "\t\t\t\t\t\t\t\t\t when 1\tthen CU2.CUSTOMER_ID "
                    + "\t\t\t\t\t\t\t\t\t else -1 "
                    + "\tend) CUSTOMERID ";
        else
            sqlStatement = sqlStatement
                    + ", (case when UQ.POOLITEM  = 2 then CU3.CUSTOMER_ID "
                    + "\t\t\t\twhen UQ.POOLITEM  = 1 and NVL(UQ.DISTRIBUTIONPOINT_ID, 0) > 0 then CU2.CUSTOMER_ID "
                    + "\t\t\t\telse CU1.CUSTOMER_ID\t\tend) CUSTOMERID ";

        // The correlated subquery returns the customer link of the last recorded wearer
        // employment; it is read only for pool item type 0 when the rows are mapped.
        sqlStatement = sqlStatement
                + ", UQ.PRODUCT_ID, UQ.SIZEDEFINITION_ID, UQ.FINISHINGMETHOD_ID, UQ.RESIDUALVALUE, UQ.RESIDUALVALUEAMOUNT,"
                +

                "        (select CL.CUSTOMER_ID" +
                "           from WEAREREMPLOYMENT_LINK  WEMP," +
                "                DISTRIBUTIONPOINT_LINK DIPL," +
                "                DEPARTMENT_LINK        DEPL," +
                "                CUSTOMER_LINK          CL" +
                "          where WEMP.DISTRIBUTIONPOINT_LINK_ID = DIPL.DISTRIBUTIONPOINT_LINK_ID" +
                "            and DIPL.DEPARTMENT_LINK_ID = DEPL.DEPARTMENT_LINK_ID" +
                "            and DEPL.CUSTOMER_LINK_ID = CL.CUSTOMER_LINK_ID " +
                "\t\t\t\t\t\tand UQ.LASTWEAREREMPLOYMENT_LINK_ID = WEMP.WEAREREMPLOYMENT_LINK_ID) , "
                +

                "UQ.WASHESTOTAL, UF.LASTISSUEDATE, UF.DAYSINCIRCPREVISSUE, UF.FIRSTISSUEDATE "
                +

                "  from UNIQUEITEM UQ join UNIQUEITEMFIXEDINFO UF on UQ.UNIQUEITEM_ID = UF.UNIQUEITEM_ID "
                + (parameters.getMinDepartmentNo() == 0
                        ? "  left outer join CUSTOMER CU1 "
                                + (!" ".equals(parameters.getMinChainCode())
                                        ? " join CHAIN CH1 on CH1.CHAIN_ID = CU1.CHAIN_ID "
                                        : "")
                                + "    on UQ.RELATEDCUSTOMER_ID = CU1.CUSTOMER_ID "
                        : "")
                + (parameters.getMinWearerNo() == 0
                        ? "  left outer join(DISTRIBUTIONPOINT DP1 "
                                + "  join(DEPARTMENT DT1 "
                                + "  join CUSTOMER CU2 "
                                + (!" ".equals(parameters.getMinChainCode())
                                        ? " join CHAIN CH2 on CH2.CHAIN_ID = CU2.CHAIN_ID "
                                        : "")
                                + "    on DT1.CUSTOMER_ID = CU2.CUSTOMER_ID) on DP1.DEPARTMENT_ID = DT1.DEPARTMENT_ID) on UQ.DISTRIBUTIONPOINT_ID = DP1.DISTRIBUTIONPOINT_ID "
                        : "")
                +

                "  left outer join(UNIQUEITEMNONPOOL UQNOO "
                + "  join(WEAREREMPLOYMENT WEMP "
                + "  join WEARER WE "
                + "    on WEMP.WEARER_ID = WE.WEARER_ID "
                + "  join(DISTRIBUTIONPOINT DP2 "
                + "  join(DEPARTMENT DT2 "
                + "  join CUSTOMER CU3 "
                + (!" ".equals(parameters.getMinChainCode())
                        ? " join CHAIN CH3 on CH3.CHAIN_ID = CU3.CHAIN_ID "
                        : "")
                + "    on DT2.CUSTOMER_ID = CU3.CUSTOMER_ID) on DP2.DEPARTMENT_ID = DT2.DEPARTMENT_ID) on WEMP.DISTRIBUTIONPOINT_ID = DP2.DISTRIBUTIONPOINT_ID) "
                + " on UQNOO.WEAREREMPLOYMENT_ID = WEMP.WEAREREMPLOYMENT_ID) on UQ.UNIQUEITEM_ID = UQNOO.UNIQUEITEM_ID "
                + (!" ".equals(parameters.getMinProductCode()) ? "\t join PRODUCT PRD on UQ.PRODUCT_ID = PRD.PRODUCT_ID"
                        : "")
                + (!" ".equals(parameters.getMinSizeCode())
                        ? " join SIZEDEFINITION SIZEDEF on UQ.SIZEDEFINITION_ID = SIZEDEF.SIZEDEFINITION_ID"
                        : "")
                + (!" ".equals(parameters.getMinFinCode())
                        ? " join FINISHINGMETHOD FM on UQ.FINISHINGMETHOD_ID = FM.FINISHINGMETHOD_ID"
                        : "")
                + (!" ".equals(parameters.getMinStayCode())
                        ? " join STAY on UQ.STAY_ID = STAY.STAY_ID "
                        : "")

                + " where  UQ.STATUS_ID = ? ";

        // filter on chain
        if ((parameters.getMinChainCode() != null) && !parameters.getMinChainCode().equals(parameters.getMaxChainCode()))
            sqlStatement = sqlStatement + "\t\tand  UQ.BUSINESSUNIT_ID = ? ";
        // A single blank chain code means no chain filter; the CH1, CH2 and CH3 joins are added
        // under the same condition, so this clause and its joins must stay in step.
        if (!" ".equals(parameters.getMinChainCode())) {
            sqlStatement = sqlStatement + " and ((CH3.CODE between ? and ? ) ";

            // CH1 and CH2 are joined only when no department or wearer range is set respectively,
            // so their alternatives are added under the same conditions.
            if (parameters.getMinDepartmentNo() == 0)
                sqlStatement = sqlStatement + " or (CH1.CODE between ? and ? ) ";
            if (parameters.getMinWearerNo() == 0)
                sqlStatement = sqlStatement + " or (CH2.CODE between ? and  ? )";

            sqlStatement = sqlStatement + ")";
        }

        // filter on customer
        if (parameters.getMinCustomerNo() > 0) {
            // The bind section below fills these placeholders in this exact order; adding or
            // moving a clause here needs the same change there.
            sqlStatement = sqlStatement + " and UQ.POOLITEM <> ? ";
            sqlStatement = sqlStatement + "   and (COALESCE(CU3.CUSTOMERNUMBER,";
            // CU2 is absent from the query when a wearer range is set, so it is then left out of
            // the COALESCE.
            if (parameters.getMinWearerNo() == 0)
                sqlStatement = sqlStatement + "CU2.CUSTOMERNUMBER,";
            sqlStatement = sqlStatement + " 0) between ? and ? ";
            if ((parameters.getMinDepartmentNo() == 0) && (parameters.getMinWearerNo() == 0))
                sqlStatement = sqlStatement + "or CU1.CUSTOMERNUMBER between ? and ? ";
            sqlStatement = sqlStatement + ")";
        }

        // filter on department
        if (parameters.getMinDepartmentNo() > 0) {
            // DT1 is joined only without a wearer range, so it joins the COALESCE only in that
            // case.
            sqlStatement = sqlStatement + " and COALESCE(DT2.DEPARTMENTNUMBER,";
            if (parameters.getMinWearerNo() == 0)
                sqlStatement = sqlStatement + "DT1.DEPARTMENTNUMBER, ";
            sqlStatement = sqlStatement + " 0) between ? and ? ";
        }

        // filter on wearer
        if (parameters.getMinWearerNo() > 0)
            sqlStatement = sqlStatement + " and UQ.POOLITEM = ? and WE.WEARERNUMBER between ? and ? ";

        // filter on product
        if (!" ".equals(parameters.getMinProductCode())) {
            sqlStatement = sqlStatement + " and PRD.CODE between ? and ? ";
        }

        // filter on size
        if (!" ".equals(parameters.getMinSizeCode())) {
            sqlStatement = sqlStatement + " and SIZEDEF.CODE between ? and ? ";
        }

        // filter on finishing
        if (!" ".equals(parameters.getMinFinCode())) {
            sqlStatement = sqlStatement + " and FM.CODE between ? and ? ";
        }

        // filter on stay
        if (!"0".equals(parameters.getMinStayCode())) {
            sqlStatement = sqlStatement + " and STAY.STAYNR between ? and ? ";
        }

        // filter on last scan date
        sqlStatement = sqlStatement + " and UQ.LASTSCANDATE < ? ";

        Connection con = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            con = Transaction.getConnection();

            // ---- execute the statement
            stmt = con.prepareStatement(sqlStatement);

            // The status id is looked up from the cache by status code and is also stored on every
            // returned item.
            long statusID = appServerCache.getStatusID("UI", parameters.getStatusCode(), getSession().getLocale());
            int index = 1;
            stmt.setLong(index++, statusID);
            // This business unit filter is bound under the same condition that added its
            // placeholder.
            if ((parameters.getMinChainCode() != null) && !parameters.getMinChainCode().equals(parameters.getMaxChainCode()))
                stmt.setLong(index++, getSession().getCurrentBusinessUnit().getID());

            // Each chain range is bound as max first, then min, so "between ? and ?" receives the
            // maximum as its lower bound; the other range filters below bind min first.
            if (!" ".equals(parameters.getMinChainCode())) {
                stmt.setString(index++, parameters.getMaxChainCode());
                stmt.setString(index++, parameters.getMinChainCode());

                if (parameters.getMinDepartmentNo() == 0) {
                    stmt.setString(index++, parameters.getMaxChainCode());
                    stmt.setString(index++, parameters.getMinChainCode());
                }
                if (parameters.getMinWearerNo() == 0) {
                    stmt.setString(index++, parameters.getMaxChainCode());
                    stmt.setString(index++, parameters.getMinChainCode());
                }
            }

            if (parameters.getMinCustomerNo() > 0) {
                // The customer filter's first parameter excludes pool item type 0 from the match;
                // the number of range pairs bound below has to equal the placeholders added to the
                // customer clause.
                stmt.setInt(index++, 0); // excluded pool item type
                stmt.setLong(index++, parameters.getMinCustomerNo());
                stmt.setLong(index++, parameters.getMaxCustomerNo());
                // With a department range the customer clause holds only one range pair, so these
                // department bounds fill the next placeholders, which belong to the department
                // clause.
                if (parameters.getMinDepartmentNo() > 0) {
                    stmt.setLong(index++, parameters.getMinDepartmentNo());
                    stmt.setLong(index++, parameters.getMaxDepartmentNo());
                } else if (parameters.getMinWearerNo() == 0) {
                    stmt.setLong(index++, parameters.getMinCustomerNo());
                    stmt.setLong(index++, parameters.getMaxCustomerNo());
                }
            }

            if (parameters.getMinWearerNo() > 0) {
                // The value 2 marks a non-pool item; only wearer-bound items carry a wearer
                // number, so a wearer range restricts the result to them.
                stmt.setInt(index++, 2); // is NONPOOL condition
                stmt.setLong(index++, parameters.getMinWearerNo());
                stmt.setLong(index++, parameters.getMaxWearerNo());
            }

            if (!" ".equals(parameters.getMinProductCode())) {
                stmt.setString(index++, parameters.getMinProductCode());
                stmt.setString(index++, parameters.getMaxProductCode());
            }
            if (!" ".equals(parameters.getMinSizeCode())) {
                stmt.setString(index++, parameters.getMinSizeCode());
                stmt.setString(index++, parameters.getMaxSizeCode());
            }

            if (!" ".equals(parameters.getMinFinCode())) {
                stmt.setString(index++, parameters.getMinFinCode());
                stmt.setString(index++, parameters.getMaxFinCode());
            }

            // Stay codes are parsed as integers; a non-numeric code makes parseInt throw, which
            // goes to the exception handler.
            if (!"0".equals(parameters.getMinStayCode())) {
                stmt.setInt(index++, Integer.parseInt(parameters.getMinStayCode()));
                stmt.setInt(index++, Integer.parseInt(parameters.getMaxStayCode()));
            }

            stmt.setDate(index++, parameters.getNotScannedAfter());

            // get results
            rs = stmt.executeQuery();
            // Columns are read by position, so reading order must match the select list built
            // above.
            while (rs.next()) {
                index = 1;
                int poolItem = rs.getInt(index++);
                long id = rs.getLong(index++);
                long customerID = rs.getLong(index++);

                // create object
                UniqueItem ui = new UniqueItemPool(id);

                // wasNull refers to CUSTOMERID just read; a null customer leaves the item as a
                // bare pool item with no customer.
                if (!rs.wasNull()) {
                    if (poolItem == 2) {
                        ui = new UniqueItemNonPool(id);
                        ((UniqueItemNonPool) ui).setWearerEmployment(new WearerEmployment());
                        ((UniqueItemNonPool) ui).getWearerEmployment().setWearer(new Wearer());
                        ((UniqueItemNonPool) ui).getWearerEmployment().getWearer().setCustomer(new Customer(customerID));
                    } else if (poolItem == 1) {
                        ((UniqueItemPool) ui).setDistributionPoint(new DistributionPoint());
                        ((UniqueItemPool) ui).getDistributionPoint().setDepartment(new Department());
                        ((UniqueItemPool) ui).getDistributionPoint().getDepartment().setCustomer(new Customer(customerID));
                    } else
                        ui.setRelatedCustomer(new Customer(customerID));
                }

                // 0 is a related-customer item, 1 a pool item at a distribution point, 2 a
                // non-pool wearer item.
                ui.setPoolItem(poolItem);

                ui.setProduct(new Product(rs.getLong(index++))); // product
                ui.setSizeDefinition(new SizeDefinition(rs.getLong(index++))); // size
                long fmID = rs.getLong(index++);
                if (!rs.wasNull())
                    ui.setFinishingMethod(new FinishingMethod(fmID));

                ui.setResidualValue(rs.getDouble(index++));
                ui.setResidualValueAmount(rs.getDouble(index++));

                // "Last recorded wearer employment" column
                if (poolItem == 0) {
                    long custLinkID = rs.getLong(index++);
                    if (!rs.wasNull()) {
                        ui.setLastWearerEmpLink(new WearerEmploymentLink());
                        ui.getLastWearerEmpLink().setDistributionPoint(new DistributionPointLink());
                        ui.getLastWearerEmpLink().getDistributionPoint().setDepartmentLink(new DepartmentLink());
                        ui.getLastWearerEmpLink().getDistributionPoint().getDepartmentLink().setCustomerLink(new CustomerLink(custLinkID));
                    }
                } else
                    index++; // do not read the CustomerLink_ID

                ui.setWashesTotal(rs.getInt(index++)); // total washes

                // get last issue date
                ui.setUniqueItemFixedInfo(new UniqueItemFixedInfo());
                ui.getUniqueItemFixedInfo().setLastIssueDate(rs.getDate(index++));
                ui.getUniqueItemFixedInfo().setDaysInCircPrevIssue(rs.getInt(index++));
                ui.getUniqueItemFixedInfo().setFirstIssueDate(rs.getDate(index++));

                // status
                ui.setStatus(new Status(statusID));
                ui.getStatus().setCode(parameters.getStatusCode());

                // add the unique item in the output list
                itemList.add(ui);
            } // rs.next()

        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(rs, stmt);
        }

        return itemList;
    }

    public void updateBatchNumber(long uniqueItemId, long cleanroomBatchNo) throws ServerArchipelException {
        Connection con = null;
        PreparedStatement stmt = null;
        try {
            con = Transaction.getConnection();
            String sqlStatement = "UPDATE UNIQUEITEM UI SET UI.BATCHNUMBER = ? WHERE UI.UNIQUEITEM_ID = ?";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, cleanroomBatchNo);
            stmt.setLong(2, uniqueItemId);
            stmt.execute();
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(stmt);
        }

    }

    /**
     * Fills the web user DTO with the unique items of the web user's customers
     * for the given products (active products only) and with their flags.
     * 
     * Returns the size definition ids of the found unique items.
     * */

    public Set<Long> fillAllUniqueItemsAndFlagsAndRetrieveSizeIds(ItemDispenseWebUserDTO webUserDTO, List<Long> productIds)
            throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        List<ItemDispenseUniqueItemDTO> uniqueItemList = new ArrayList<ItemDispenseUniqueItemDTO>();
        List<ItemDispenseUIFlagDTO> uniqueItemFlagList = new ArrayList<ItemDispenseUIFlagDTO>();
        Set<Long> hsSizeDefIds = new HashSet<Long>();

        // helper items
        ItemDispenseUniqueItemDTO prevUI = new ItemDispenseUniqueItemDTO();
        prevUI.setId(-1L); // no previous unique item yet

        try {
            // ---- select
            String sqlStatement =
                    "select UI.UNIQUEITEM_ID, "
                            + "        UI.PRIMARYID, "
                            + "        SI.SECONDARYID, "
                            + "        UI.PRODUCT_ID, "
                            + "        UI.SIZEDEFINITION_ID, "
                            + "        UI.WASHESTOTAL, "
                            + "        UI.RELATEDCUSTOMER_ID, "
                            + "        UIF.FLAG_ID, "
                            + "        UIF.STARTDATE "
                            + "   from UNIQUEITEM UI "
                            + "   left outer join SECONDARYUNIQUEITEM SI "
                            + "     on UI.UNIQUEITEM_ID = SI.UNIQUEITEM_ID "
                            + "   left outer join UNIQUEITEMFLAG UIF "
                            + "     on UI.UNIQUEITEM_ID = UIF.UNIQUEITEM_ID, PRODUCT P "
                            + "  where UI.RELATEDCUSTOMER_ID in "
                            + "        (select WC.CUSTOMER_ID "
                            + "           from WEBUSERCUSTOMER WC "
                            + "          where WC.WEBUSER_ID = ?) "
                            + "    and " + prepareConditionsForSqlInSplitted("UI.PRODUCT_ID", productIds, productIds.size())
                            + "\t\tand UI.PRODUCT_ID = P.PRODUCT_ID "
                            + "   and P.ACTIVE = ? ";
            // Ordering by id is required: flag rows of one unique item have to arrive next to each
            // other for the prevUI grouping below.
            sqlStatement = sqlStatement + " order by UI.UNIQUEITEM_ID";

            stmt = con.prepareStatement(sqlStatement);

            stmt.setLong(1, webUserDTO.getWebUserID());

            stmt.setString(2, "Y"); // ACTIVE product

            // process result!
            rs = stmt.executeQuery();
            while (rs.next()) {
                // get rs data!
                int index = 1;

                // An item with several flags comes back as one row per flag; the item fields are
                // taken only from its first row.
                long uiId = rs.getLong(index++);

                // fill lists         
                if (prevUI.getId() != uiId) {
                    // new UI                    
                    ItemDispenseUniqueItemDTO uniqueItem = new ItemDispenseUniqueItemDTO();

                    uniqueItem.setId(uiId);
                    uniqueItem.setPrimaryId(rs.getString(index++));
                    uniqueItem.setSecondaryId(rs.getString(index++));
                    uniqueItem.setProductId(rs.getLong(index++));
                    uniqueItem.setSizeDefinitionId(rs.getLong(index++));
                    uniqueItem.setWashes(rs.getInt(index++));
                    uniqueItem.setRelatedCustomerId(rs.getLong(index++));

                    // collect size definition ids
                    hsSizeDefIds.add(uniqueItem.getSizeDefinitionId());

                    // fill uis
                    uniqueItemList.add(uniqueItem);

                    prevUI = uniqueItem;
                } else {  // same UI - skip all fields but UIFlag
                    // Skips the six item columns from PRIMARYID to RELATEDCUSTOMER_ID so that
                    // index points at FLAG_ID.
                    index = index + 6;
                }
                // flag columns are null for unique items without flags (outer join)
                long flagID = rs.getLong(index++);
                if (!rs.wasNull()) {
                    ItemDispenseUIFlagDTO uiFlag = new ItemDispenseUIFlagDTO();
                    uiFlag.setUniqueItemId(prevUI.getId());
                    uiFlag.setFlagId(flagID);

                    // STARTDATE is read only when a flag exists; for items without flags both flag
                    // columns are null.
                    uiFlag.setRaisedDate(ABSDateUtils.fromDateToLong(rs.getDate(index++)));

                    uniqueItemFlagList.add(uiFlag);
                }
            }
            // inject
            webUserDTO.setUniqueItemList(uniqueItemList);
            webUserDTO.setUniqueItemFlagList(uniqueItemFlagList);
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        // On an exception handled without rethrow, the DTO lists may be left unset and the set can
        // be partial.
        return hsSizeDefIds;
    }

    public boolean isUniqueItemCOG(long uniqueItemID) throws ServerArchipelException { // RETURNS if the unique item is COG
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        boolean result = false;
        try {
            String sql = "select UI.CUSTOMEROWNED from UNIQUEITEM UI where UI.UNIQUEITEM_ID = ?";
            stmt = con.prepareStatement(sql);
            stmt.setLong(1, uniqueItemID);
            rs = stmt.executeQuery();
            // A missing row or any value other than "Y" yields false.
            if (rs.next())
                result = "Y".equals(rs.getString(1));
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return result;
    }

    /*
     *  returns a list of unique items for a given primary Id
     */
    public ArrayList getAllUniqueItemsForReceiveInStock(String IDCode) throws ServerArchipelException {
        // output param
        ArrayList<UniqueItem> itemList = new ArrayList<UniqueItem>();

        UniqueItem ui = null;
        BusinessUnit bu = null;
        Connection con = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            con = Transaction.getConnection();
            // ---- build query    
            String sqlStatement =
                    "select ui.uniqueitem_id, "
                            + "ui.businessunit_id\n"
                            + "  from uniqueitem ui\n"
                            + " where ui.primaryID = ?\n";

            // ---- execute the statement
            stmt = con.prepareStatement(sqlStatement);
            stmt.setString(1, IDCode);

            rs = stmt.executeQuery();

            while (rs.next()) {
                ui = null;
                // unique item
                long uiId = rs.getLong(1);
                // An item with a non-pool row becomes UniqueItemNonPool; this runs one extra
                // lookup per row.
                if (uniqueItemNonPoolExists(uiId)) {
                    ui = new UniqueItemNonPool(uiId);
                } else {
                    ui = new UniqueItemPool(uiId);
                }

                // business unit
                long buId = rs.getLong(2);
                bu = new BusinessUnit(buId);
                // Each row loads its business unit separately, so several items in one unit
                // trigger repeated loads.
                genericLoadInfo(bu);

                ui.setBusinessUnit(bu);

                // add the unique item in the output list
                itemList.add(ui);

            } //while (rs.next()) 

        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(rs, stmt);
        }

        return itemList;
    }

}
