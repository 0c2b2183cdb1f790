package obvatia.dal.delivery;
import obvatia.bl.HelperService;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.delivery.PackingNoteLine;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.ProductSize;
import obvatia.bl.product.SizeDefinition;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.dal.customer.PDCustomerActivities;
import obvatia.dal.customer.PDCustomerWashPrice;
import obvatia.dal.customer.PDProductListPerCustomer;
import obvatia.dal.product.PDProduct;
import obvatia.dto.DTONumber;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSDateUtils;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public class PDPackingNoteLine extends PDPOChild<PackingNoteLine> {
    private PDProduct pdProduct;
    private PDProductListPerCustomer pdProductListPerCustomer;
    private PDCustomerWashPrice pdCustomerWashPrice;

    public List<PackingNoteLine> addDeliveryNoteLinesForCounting(
            long packingNoteID,
            long customerID,
            long distributionPointID,
            int sequenceNumber,
            long invoiceBusinessUnitID,
            boolean fromContract, // boolean define if query must filter on contract or standard delivery
            Date deliveryDate,
            int origin,
            long processBusinessUnitID,
            long internalProcBusinessUnitID,
            boolean checkInvoiceBU,

            boolean addRQA,
            long correctionReasonCodeID ,boolean hasInternalCalcAndOverallUniqueID)
    throws ServerArchipelException {
        final Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        List<PackingNoteLine> pnLines = null;
        BusinessUnit invBU = null;
        // With internal calculation and no invoice business unit given (a negative ID), the query
        // runs twice. The first pass only finds the invoice business unit from the first product
        // returned, and the second pass builds the lines with that unit as a filter. Otherwise a
        // single pass builds the lines.
        final int nn = hasInternalCalc() && (invoiceBusinessUnitID < 0 ) ? 2 : 1;
        try {
            for (int i = 1; i <= nn; i++) {
                String sqlStatement = "";
                if (fromContract) {
                    sqlStatement =
                            "select PRODUCTLISTPERCUSTOMER.PRODUCT_ID, "
                                    + " PRODUCTLISTPERCUSTOMER.SIZEDEFINITION_ID, "
                                    + " PRODUCTLISTPERCUSTOMER.FINISHINGMETHOD_ID, "
                                    + " (CASE WHEN pps.packingsequence is null THEN PRODUCT.PACKINGSEQUENCE ELSE pps.packingsequence END) seq,"
                                    + "PRODUCTLISTPERCUSTOMER.PRODUCTLISTPERCUSTOMER_ID, "
                                    + "PRODUCTLISTPERCUSTOMER.CHARGEWASHESONLYFORCOG , PRODUCTSIZE.SEQUENCENUMBER, PRODUCT.PACK "
                                    + "from PRODUCTLISTPERCUSTOMER, "
                                    + "PRODUCTGROUP,"
                                    + "SIZEDEFINITION, "
                                    + "PRODUCTSIZE, "
                                    + "PRODUCT left outer join plantproductsettings pps on (pps.product_id = PRODUCT.PRODUCT_ID and pps.plant_id = " + '?' + ")"
                                    + "where  "
                                    + "PRODUCTLISTPERCUSTOMER.PRODUCT_ID = PRODUCT.PRODUCT_ID and "
                                    + "PRODUCT.PRODUCTGROUP_ID = PRODUCTGROUP.PRODUCTGROUP_ID and "
                                    + "PRODUCTLISTPERCUSTOMER.SIZEDEFINITION_ID = SIZEDEFINITION.SIZEDEFINITION_ID and "
                                    + "PRODUCT.TYPEOFMERCHANDISE <> 5 and "
                                    + "SIZEDEFINITION.CODE != '*' and ";
                    // For origin 3, lines are not limited to clean-count products.
                    if (origin != 3) {
                        sqlStatement = sqlStatement + "CLEANCOUNT = 'Y' and ";
                    }

                    sqlStatement = sqlStatement
                            + "CUSTOMER_ID = " + '?'
                            + " and " + '?' // delivery date
                            + " between PRODUCTLISTPERCUSTOMER.DATEACTIVE and PRODUCTLISTPERCUSTOMER.DATEINACTIVE and "
                            + "exists (select 1 from CUSTOMERACTIVITIES CA where "
                            + "CA.CUSTOMER_ID = " + '?' + " and ";
                    if (invoiceBusinessUnitID != -1)
                        sqlStatement = sqlStatement + "CA.INVOICEBUSINESSUNIT_ID = " + '?' + " and ";

                    if (hasInternalCalc() && processBusinessUnitID > 0 && internalProcBusinessUnitID > 0)
                        sqlStatement = sqlStatement + " (CA.PROCESSBUSINESSUNIT_ID = " + '?' + "\r\n   and "
                                + PDCustomerActivities.getInternalCalcFilterForAllowedSql();
                    else {
                        sqlStatement = sqlStatement + " ( CA.PROCESSBUSINESSUNIT_ID = " + '?';
                        // The OR on the invoice business unit is only added when no invoice unit
                        // is given and checkInvoiceBU is set. The binding below repeats this exact
                        // condition.
                        if (invoiceBusinessUnitID <= 0 && checkInvoiceBU)
                            sqlStatement = sqlStatement + " OR CA.INVOICEBUSINESSUNIT_ID = " + '?';

                        if (hasInternalCalc())
                            sqlStatement = sqlStatement + " OR CA.INTERNALPROCESSINGBU_ID = " + '?';
                    }
                    sqlStatement = sqlStatement + " ) ";
                    sqlStatement = sqlStatement + " and CA.ACTIVITY_ID = PRODUCTGROUP.ACTIVITY_ID ) and ";
                    sqlStatement = sqlStatement
                            + " PRODUCTLISTPERCUSTOMER.PRODUCT_ID = PRODUCTSIZE.PRODUCT_ID and "
                            + " PRODUCTLISTPERCUSTOMER.SIZEDEFINITION_ID = PRODUCTSIZE.SIZEDEFINITION_ID ";
                    sqlStatement = sqlStatement + " ORDER BY PRODUCT.PACKINGSEQUENCE, PRODUCT.CODE, PRODUCTSIZE.SEQUENCENUMBER ";
                } else {
                    sqlStatement = "select PRODUCTLISTPERDISTRIBPOINT.PRODUCT_ID, PRODUCTLISTPERDISTRIBPOINT.SIZEDEFINITION_ID, PRODUCTLISTPERDISTRIBPOINT.FINISHINGMETHOD_ID, (CASE WHEN pps.packingsequence is null THEN PRODUCT.PACKINGSEQUENCE ELSE pps.packingsequence END) seq , PRODUCTSIZE.SEQUENCENUMBER, PRODUCT.PACK ";
                    if (addRQA)
                        sqlStatement = sqlStatement + ", (SELECT (coalesce(sum(RQA.QUANTITY), 0))\n"
                                + "  FROM RENTALQTYADJUSTMENT RQA, PRODUCTLISTPERDISTRIBPOINT PLPD\n"
                                + " WHERE RQA.PRODUCTLISTPERDISTRIBPOINT_ID = PLPD.PRODUCTLISTPERDISTRIBPOINT_ID\n"
                                + "   and PRODUCTLISTPERDISTRIBPOINT.PRODUCTLISTPERDISTRIBPOINT_ID = PLPD.PRODUCTLISTPERDISTRIBPOINT_ID\n"
                                + "   AND PLPD.DISTRIBUTIONPOINT_ID = STANDARDDELIVERY.DISTRIBUTIONPOINT_ID\n"
                                + "   AND PLPD.PRODUCT_ID = PRODUCT.PRODUCT_ID\n"
                                + "   AND PLPD.SIZEDEFINITION_ID = PRODUCTLISTPERDISTRIBPOINT.SIZEDEFINITION_ID\n"
                                + "   AND PLPD.FINISHINGMETHOD_ID = PRODUCTLISTPERDISTRIBPOINT.FINISHINGMETHOD_ID\n"
                                + "   AND RQA.ADJUSTMENTDATE <= " + '?' + ") CircInventory ";
                    sqlStatement = sqlStatement + "from STANDARDDELIVERYLINE, STANDARDDELIVERY, PRODUCTGROUP, PRODUCTLISTPERDISTRIBPOINT, PRODUCTSIZE, PRODUCT\n"
                            + "       left outer join plantproductsettings pps on (pps.product_id = PRODUCT.PRODUCT_ID and pps.plant_id = " + '?' + " )"
                            + "where  STANDARDDELIVERY.DISTRIBUTIONPOINT_ID = " + '?' + " and  STANDARDDELIVERY.SEQUENCENUMBER = " + '?' + " and "
                            + " STANDARDDELIVERYLINE.STANDARDDELIVERY_ID =  STANDARDDELIVERY.STANDARDDELIVERY_ID and "
                            + "PRODUCTLISTPERDISTRIBPOINT.PRODUCTLISTPERDISTRIBPOINT_ID = STANDARDDELIVERYLINE.PRODUCTLISTPERDISTRIBPOINT_ID and "
                            + '?' + " between STANDARDDELIVERYLINE.DATEACTIVE and STANDARDDELIVERYLINE.DATEINACTIVE and  "
                            + " PRODUCTLISTPERDISTRIBPOINT.PRODUCT_ID = PRODUCT.PRODUCT_ID and  "
                            + "PRODUCT.PRODUCTGROUP_ID = PRODUCTGROUP.PRODUCTGROUP_ID and "
                            + "PRODUCT.TYPEOFMERCHANDISE <> " + '?' + " and "
                            + "exists (select 1 from CUSTOMERACTIVITIES CA where "
                            + "CA.CUSTOMER_ID = " + '?' + " and ";
                    if (invoiceBusinessUnitID != -1)
                        sqlStatement = sqlStatement + "CA.INVOICEBUSINESSUNIT_ID = " + '?' + " and ";
                    if (hasInternalCalc() && processBusinessUnitID > 0 && internalProcBusinessUnitID > 0)
                        sqlStatement = sqlStatement + " (CA.PROCESSBUSINESSUNIT_ID = " + '?' + "\r\n   and "
                                + PDCustomerActivities.getInternalCalcFilterForAllowedSql();
                    else {
                        sqlStatement = sqlStatement + " ( CA.PROCESSBUSINESSUNIT_ID = " + '?';

                        if (hasInternalCalc())
                            sqlStatement = sqlStatement + " OR CA.INTERNALPROCESSINGBU_ID = " + '?';
                    }
                    sqlStatement = sqlStatement + " ) ";
                    sqlStatement = sqlStatement + " and CA.ACTIVITY_ID = PRODUCTGROUP.ACTIVITY_ID ) and "
                            + "not exists (select 1 from temporarydeliverystop ws "
                            + "            where ws.standarddeliveryline_id = STANDARDDELIVERYLINE.standarddeliveryline_id and "
                            + "                  ((ws.temporarystopstartweek <= ws.temporarystopendweek and "
                            + "                   " + '?' + " between ws.temporarystopstartweek and ws.temporarystopendweek) or "
                            + "                  (ws.temporarystopstartweek > ws.temporarystopendweek and "
                            + "                   (" + '?' + " > ws.temporarystopstartweek or " + '?' + " < ws.temporarystopendweek)))"
                            + ") and "
                            + "not exists (select 1 from temporarydeliverystop yws "
                            + "            where yws.standarddeliveryline_id = STANDARDDELIVERYLINE.standarddeliveryline_id and "
                            + "                  ((" + '?' + " = yws.temporarystopstartyear and " + '?' + " >= yws.tempstopstartweekforyear) or "
                            + '?' + " > yws.temporarystopstartyear) and "
                            + "                  ((" + '?' + " = yws.temporarystopendyear and " + '?' + " <= yws.tempstopendweekforyear) or "
                            + '?' + " < yws.temporarystopendyear)" + ") and "
                            + " not exists (select 1 from temporarydeliverystop ws "
                            + "            where ws.standarddeliveryline_id = STANDARDDELIVERYLINE.standarddeliveryline_id "
                            + "              and ws.startdate <= " + '?' + " "
                            + "              and ws.enddate >= " + '?' + ") and ";
                    sqlStatement = sqlStatement + " PRODUCTLISTPERDISTRIBPOINT.PRODUCT_ID = PRODUCTSIZE.PRODUCT_ID and "
                            + "PRODUCTLISTPERDISTRIBPOINT.SIZEDEFINITION_ID = PRODUCTSIZE.SIZEDEFINITION_ID ";
                    sqlStatement = sqlStatement + " ORDER BY PRODUCT.PACKINGSEQUENCE, PRODUCT.CODE, PRODUCTSIZE.SEQUENCENUMBER ";
                }
                // release the statement of the previous pass before preparing a new one
                DbUtils.close(rs, stmt);
                stmt = con.prepareStatement(sqlStatement);

                // Placeholders are bound strictly in the order they were appended to the SQL
                // above, so every condition that adds a '?' must be matched by the same condition
                // here.
                int idx = 1;


                if (fromContract) {
                    // The first placeholder in the contract query is the plant used in the outer
                    // join on plant product settings.
                    stmt.setLong(idx++, getSession().getCurrentBusinessUnit().getPlant().getID());
                    stmt.setLong(idx++, customerID);
                    stmt.setDate(idx++, deliveryDate);
                    stmt.setLong(idx++, customerID);

                    if (invoiceBusinessUnitID != -1)
                        stmt.setLong(idx++, invoiceBusinessUnitID);

                    // This branch fills three placeholders: the process business unit plus two
                    // internal processing unit values, the latter going to the filter from
                    // PDCustomerActivities. That filter is therefore assumed to hold exactly two
                    // placeholders.
                    if (hasInternalCalc() && processBusinessUnitID > 0 && internalProcBusinessUnitID > 0) {
                        stmt.setLong(idx++, processBusinessUnitID);

                        stmt.setLong(idx++, internalProcBusinessUnitID);
                        stmt.setLong(idx++, internalProcBusinessUnitID);
                    }
                    else {
                        stmt.setLong(idx++, getSession().getCurrentBusinessUnit().getID());
                        if (invoiceBusinessUnitID <= 0 && checkInvoiceBU)
                            stmt.setLong(idx++, getSession().getCurrentBusinessUnit().getID());

                        if (hasInternalCalc())
                            stmt.setLong(idx++, getSession().getCurrentBusinessUnit().getID());
                    }


                } else {

                    // The inventory subquery sits in the select list, so its date placeholder
                    // comes before the plant placeholder of the join.
                    if (addRQA)
                        stmt.setDate(idx++, deliveryDate);

                    stmt.setLong(idx++, getSession().getCurrentBusinessUnit().getPlant().getID());

                    stmt.setLong(idx++, distributionPointID);
                    stmt.setInt(idx++, sequenceNumber);
                    stmt.setDate(idx++, deliveryDate);

                    // Merchandise type 5 is excluded here, matching the literal 5 in the contract
                    // query.
                    stmt.setInt(idx++, 5);
                    stmt.setLong(idx++, customerID);
                    if (invoiceBusinessUnitID != -1)
                        stmt.setLong(idx++, invoiceBusinessUnitID);

                    if (hasInternalCalc() && processBusinessUnitID > 0 && internalProcBusinessUnitID > 0) {
                        stmt.setLong(idx++, processBusinessUnitID);

                        stmt.setLong(idx++, internalProcBusinessUnitID);
                        stmt.setLong(idx++, internalProcBusinessUnitID);

                    } else {
                        stmt.setLong(idx++, getSession().getCurrentBusinessUnit().getID());
                        if (hasInternalCalc())
                            stmt.setLong(idx++, getSession().getCurrentBusinessUnit().getID());
                    }

                    // Nine week and year values fill the two week-based temporary-stop subqueries,
                    // in the order their placeholders appear: three weeks for the first, then
                    // year, week, year, year, week, year for the second. Any change to those
                    // subqueries must be mirrored here.
                    stmt.setInt(idx++, ABSDateUtils.getWeekNumber(deliveryDate));
                    stmt.setInt(idx++, ABSDateUtils.getWeekNumber(deliveryDate));
                    stmt.setInt(idx++, ABSDateUtils.getWeekNumber(deliveryDate));
                    stmt.setInt(idx++, ABSDateUtils.getYearNumberOfWeek(deliveryDate));
                    stmt.setInt(idx++, ABSDateUtils.getWeekNumber(deliveryDate));
                    stmt.setInt(idx++, ABSDateUtils.getYearNumberOfWeek(deliveryDate));
                    stmt.setInt(idx++, ABSDateUtils.getYearNumberOfWeek(deliveryDate));
                    stmt.setInt(idx++, ABSDateUtils.getWeekNumber(deliveryDate));
                    stmt.setInt(idx++, ABSDateUtils.getYearNumberOfWeek(deliveryDate));
                    // Both placeholders of the date-range temporary-stop subquery take the
                    // delivery date, so a stop covering that day removes the line.
                    stmt.setDate(idx++, deliveryDate);
                    stmt.setDate(idx++, deliveryDate);
                }

                rs = stmt.executeQuery();
                // getFetchSize is a driver hint, not the row count; it only sets the initial
                // capacity.
                pnLines = new ArrayList<>(rs.getFetchSize());
                PackingNote pn = new PackingNote(packingNoteID);
                // One packing note object is shared by all lines of a pass and holds the origin,
                // free-of-charge reason, distribution point chain and delivery date.
                pn.setOrigin(getOriginPackingNote(packingNoteID));
                pn.setFreeOfChargeReason(getFreeOfChargeReason(packingNoteID));
                pn.setDistributionPoint(new DistributionPoint(distributionPointID));
                long depID = HelperService.getIDByCode("DISTRIBUTIONPOINT", "DISTRIBUTIONPOINT_ID", "DEPARTMENT_ID", distributionPointID);
                pn.getDistributionPoint().setDepartment(new Department(depID));
                pn.getDistributionPoint().getDepartment().setCustomer(new Customer(customerID));
                pn.setDeliveryDate(deliveryDate);
                while (rs.next()) {
                    // On the first of two passes, only the first row is read. It sets
                    // invoiceBusinessUnitID, which changes the SQL and bindings of the second
                    // pass; it becomes -1 when no unit is found, so the second pass then drops the
                    // invoice filter.
                    if (i == 1 && nn == 2) {
                        invBU = pdProduct.getInvoiceBusinessUnit(customerID, rs.getLong(1), false, false, true);
                        invoiceBusinessUnitID = (invBU != null) ? invBU.getID() : -1;
                        pn.setInvoiceBU(invBU);
                        break;
                    }
                    PackingNoteLine pnl = new PackingNoteLine();
                    pnl.setPackingNote(pn);
                    pnl.setProduct(new Product(rs.getLong(1)));
                    pnl.setSizeDefinition(new SizeDefinition(rs.getLong(2)));
                    pnl.setFinishingMethod(new FinishingMethod(rs.getLong(3)));
                    pnl.setPackingSequence(rs.getInt(4));
                    if (fromContract) {
                        pnl.setProductListPerCustomer(new ProductListPerCustomer(rs.getLong(5)));
                        pnl.getProductListPerCustomer().setChargeWashesOnlyForCOG(rs.getInt(6));
                    } else {
                        // For standard delivery the customer product list entry is looked up by
                        // today's date rather than the delivery date, with -1 as the sixth
                        // argument.
                        pnl.setProductListPerCustomer(pdProductListPerCustomer.getProductListPerCustomer(
                                Date.valueOf(LocalDate.now()), customerID, pnl.getProduct().getID(),
                                pnl.getSizeDefinition().getID(), pnl.getFinishingMethod().getID(), -1, false, true));
                    }
                    if (pnl.getProductListPerCustomer() != null) {
                        pnl.setCustomDesc(pnl.getProductListPerCustomer().getCustomDescription());
                        pnl.setCustomCode(pnl.getProductListPerCustomer().getCustomCode());
                    }
                    pnl.setID(0);
                    pnl.setOrigin(origin);
                    pnl.setFreeOfChargeReason(pn.getFreeOfChargeReason());
                    pnl.setPutUpType(pdProductListPerCustomer.getSpecificPutUpTypeByPLPC(pnl.getProductListPerCustomer(), pnl.getProduct().getID()));
                    // The PACK column is at position 8 in the contract query and at position 6 in
                    // the standard delivery query. The RQA column, when present, is position 7,
                    // after PACK.
                    if (fromContract)
                        pnl.getProduct().setPack("Y".equals(rs.getString(8)));
                    else
                        pnl.getProduct().setPack("Y".equals(rs.getString(6)));
                    ArrayList prices = null;
                    if (pnl.getProductListPerCustomer() != null) {
                        prices = pdProductListPerCustomer.getPrices(pnl.getProductListPerCustomer().getID(), pnl.getProduct().getID(), pnl.getSizeDefinition().getID(),
                                pnl.getFinishingMethod().getID(), deliveryDate);
                        if (prices != null && !prices.isEmpty()) {
                            // The price list is taken to hold the cost-of-goods price first and
                            // the wash price second.
                            pnl.setPriceCOG((Double) prices.get(0));
                            pnl.setPrice((Double) prices.get(1));
                        }
                        pnl.setPnlIdForPACK(pdCustomerWashPrice.isWashPriceType(
                                pnl.getProductListPerCustomer().getID(), 1, pnl.getProduct().getID(),
                                pnl.getSizeDefinition().getID(), pnl.getFinishingMethod().getID()) ? 1 : 0);

                    }
                    // Lines failing validation are left out of the result without any error.
                    if (validateObjectPackingNoteLine(pnl, pn, hasInternalCalcAndOverallUniqueID,checkInvoiceBU)) {
                        try {
                            // When the packing note already exists, each line is inserted at once
                            // and its invoice business unit updated. With no stored note yet, the
                            // line is only flagged 'I' and its references loaded, for a later
                            // save.
                            if (packingNoteID > 0) { // the packing note exists, so the line is stored at once
                                create(pnl, false);
                                updateInvBu(pn, pnl, hasInternalCalcAndOverallUniqueID);
                                loadInfo(pnl);
                                // The invoice business unit found on the first pass is put back on
                                // the note after the update, and stays null after a single pass.
                                pn.setInvoiceBU(invBU);
                                pnl.setPackingNote(pn);
                            } else { // only mark the line for insertion
                                pnl.setDbFlag('I');
                                genericLoadInfo(pnl.getProduct());
                                genericLoadInfo(pnl.getSizeDefinition());
                                genericLoadInfo(pnl.getFinishingMethod());
                            }

                            // The circulating inventory column is only read when it was selected,
                            // which is only for standard delivery with addRQA.
                            if (!fromContract && addRQA)
                                pnl.setDtoRQA(new DTONumber(-1, rs.getInt(7)));

                            if (correctionReasonCodeID > 0) {
                                pnl.setCorrectionReasonCode(new ReasonCode(correctionReasonCodeID));
                                genericLoadInfo(pnl.getCorrectionReasonCode());
                            }
                            // A failure in this block is swallowed and the line is skipped, though
                            // its product still gets a size below.
                            pnLines.add(pnl);
                        } catch (Exception ignored) {

                        }
                        ProductSize ps = new ProductSize();
                        ps.setProduct(pnl.getProduct());
                        // Each product is given a single size carrying only the sequence number of
                        // this row: column 7 for contract, column 5 for standard delivery.
                        if(fromContract)
                            ps.setSequenceNumber(rs.getShort(7));
                        else
                            ps.setSequenceNumber(rs.getShort(5));

                        ArrayList psa = new ArrayList<>();
                        psa.add(ps);
                        pnl.getProduct().setAllProductSizes(psa);

                    }
                }
            }
        } catch (SQLException e) {
            // SQL errors go to the server exception handler. If it returns, pnLines may be null
            // when the failure came before the first result was read.
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        // The result holds only the lines of the last pass.
        return pnLines;
    }



    @Override
    protected String getErrorMessage(PersistentObject po) {
        PackingNoteLine packingNoteLine = (PackingNoteLine) po;
        return getResourceBundle("DeliveryNote_Res").getString("Packing_Note_Line") + " " + packingNoteLine.getProduct().getCode();
    }

    @Override
    protected long getParentID(PersistentObject po) {
        PackingNoteLine packingNoteLine = (PackingNoteLine) po;
        // The parent of a line is its packing note, so the line's packing note must be set before
        // this is called.
        return packingNoteLine.getPackingNote().getID();
    }

    @Override
    public String getDBColumnByProperty(String property) {
        // Only the packing note key is matched without regard to case. An unknown property raises
        // IllegalArgumentException.
        if (property.equalsIgnoreCase("PACKINGNOTE_ID"))
            return "A.PACKINGNOTE_ID";
        else if (property.equals("PRODUCT_ID"))
            return "A.PRODUCT_ID";
        else if (property.equals("SIZEDEFINITION_ID"))
            return "A.SIZEDEFINITION_ID";
        else if (property.equals("FINISHINGMETHOD_ID"))
            return "A.FINISHINGMETHOD_ID";
        else if (property.equals("INVOICEHEADER_ID"))
            return "A.INVOICEHEADER_ID";
        throw new IllegalArgumentException
                ("Wrong property : " + property);
    }
}
