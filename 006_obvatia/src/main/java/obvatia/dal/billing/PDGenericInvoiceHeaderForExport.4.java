package obvatia.dal.billing;

import obvatia.bl.DescriptionObject;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.InvoiceLine;
import obvatia.bl.billing.InvoiceLineProduct;
import obvatia.bl.billing.InvoiceLineType;
import obvatia.bl.billing.InvoiceLineVarious;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.Address;
import obvatia.bl.customer.Chain;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Debtor;
import obvatia.bl.customer.Language;
import obvatia.bl.delivery.Route;
import obvatia.bl.delivery.RouteStop;
import obvatia.bl.delivery.Status;
import obvatia.bl.garment.Locker;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.Wearer;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.FormLayout;
import obvatia.bl.plant.Plant;
import obvatia.bl.product.SizeDefinition;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

@Repository
public class PDGenericInvoiceHeaderForExport extends PersistenceDelegate {

    public ArrayList getInvoiceHeadersForUnitexPrinting(ArrayList invoices, boolean passIDs) throws ServerArchipelException {

        // A null or empty list returns null rather than an empty list, so callers must check for
        // null before iterating.
        if (invoices == null || invoices.isEmpty()) {
            return null;
        } else {
            Connection con = Transaction.getConnection();
            PreparedStatement stmt = null;
            ResultSet rs = null;
            ArrayList data = null;
            String sqlStatement = null;

            try {
                // Builds the IN list by concatenating the values, e.g. [12, 15, 20] gives " ( 12,
                // 15, 20)". Each element must be a Long; any other type throws ClassCastException,
                // which the catch block hands to the exception handler.
                StringBuffer sqlIn = new StringBuffer(" ( ");
                for (int i = 0; i < invoices.size(); i++) {
                    sqlIn.append(((Long)invoices.get(i)).longValue()).append(i==invoices.size()-1? "" : ", ");
                }
                sqlIn.append( ")" );
                // The select list order is the read order below: every column added or moved here
                // must be matched by an idx++ in the row loop. passIDs chooses whether the list is
                // matched against invoiceheader_id or invoicenumber. Only rows with documenttype 1
                // are returned, and the inner joins to business unit, plant, status and currency
                // drop any header that lacks one of them. The first scalar subquery yields the
                // largest percentage among type 18 various lines, or SQL NULL when the header has
                // none. The invoice copies subquery is coalesced to 0.
                sqlStatement =
                            "select ih.invoiceheader_id, ih.invoicedate, ih.invoicenumber, ih.realcollectiontype, ih.invoicecomments, \n"+
                            "        ih.totalamountexclvat, ih.paythisamount, ih.prebillamount, ih.paidamount, \n" +
                            "        ih.totalminusadjustment, ih.totalplusadjustment, \n" +
                            "        ih.billtocustomer_link_id, ih.billtocustomernumber, ih.billtocustomername, \n" +
                            "        ih.street, ih.street2, ih.state, ih.city, ih.zipcode, ih.county, \n"+
                            "        ih.deltocustomer_link_id, ih.deltocustomernumber, ih.deltocustomername, \n" +
                            "        ih.deltostreet, ih.deltostreet2, ih.deltostate, ih.deltocity, ih.deltozipcode, ih.deltocounty, \n"+
                            "        deltoCust.minimuminvoiceamount, deltoCust.Customermarkinggarment, \n"+
                            "        rs.routestop_id, rs.routelistinstructions, rs.soiltickets, rs.stopnumber, \n"+
                            "        ih.routecontrol_id, rc.drivingdate, ih.route_id, ih.routenumber, ih.stop_id, ih.stopnumber, \n" +
                            "        ih.invoicebusinessunit_id, bu.code, bu.description, \n" +
                            "        bu.plant_id, p.code, p.name, p.phoneno, p.address_id, \n" +
                            "        ih.status_id, st.statustype, st.code, \n" +
                            "        ih.currency_id, cy.code, cy.description, cy.decimals, cy.invoiceamountdecimals \n" +
                            "        , (select MAX(ilv.percentage) from invoiceline il, invoicelinevarious ilv, invoicelinetype ilt \n"+
                            "           where il.invoiceline_id = ilv.invoiceline_id and \n" +
                            "                 il.invoicelinetype_id = ilt.invoicelinetype_id and \n" +
                            "                 ilt.type = 18 and il.invoiceheader_id = ih.invoiceheader_id ) \n" +
                            "        , coalesce( (select c1.invoicecopies from customer c1 where c1.customer_id = ih.deltocustomer_link_id), 0) \n" +
                            "        , (select c.code from chain c where c.chain_id = deltoCust.Chain_Id) \n" +
                            "        , (select fl.code from formlayout fl, customer billto where fl.formlayout_id = billto.invoicelayout_id \n"+
                            "                            and ih.billtocustomer_link_id = billto.customer_id) from invoiceheader ih \n"+
                            "          left outer join customer deltoCust on \n"+
                            "               ih.deltocustomer_link_id = deltoCust.Customer_Id \n" +
                            "          left outer join routecontrol rc on \n"+
                            "               ih.routecontrol_id = rc.routecontrol_id \n" +
                            "          left outer join routestop rs on \n"+
                            "               rs.route_id = ih.route_id \n" +
                            "               and rs.customer_id = ih.deltocustomer_link_id \n"+
                            "               and rs.stopnumber = ih.stopnumber \n"+
                            "      , businessunit bu, plant p \n"+
                            "      , status st, currency cy \n"+
                            " where " + (passIDs ? " ih.invoiceheader_id " : " ih.invoicenumber ") + " IN " + sqlIn.toString() + " \n" +
                            "       and ih.documenttype = 1 \n" +
                            "       and ih.invoicebusinessunit_id = bu.businessunit_id \n" +
                            "       and bu.plant_id = p.plant_id \n" +
                            "       and ih.status_id = st.status_id \n" +
                            "       and ih.currency_id = cy.currency_id ";

                stmt = con.prepareStatement(sqlStatement);
                int idx = 1;
                InvoiceHeader ih = null;
                Route route = null;
                Stop stop = null;
                long id = -1;

                data = new ArrayList();
                rs = stmt.executeQuery();

                while (rs.next()) {
                    // idx is reset for every row because each column is read by its position.
                    idx = 1;
                    ih = new InvoiceHeader(rs.getLong(idx++));
                    ih.setInvoiceDate(rs.getDate(idx++));
                    ih.setInvoiceNumber(rs.getLong(idx++));
                    ih.setRealCollectionType(rs.getInt(idx++));
                    ih.setInvoiceComments(rs.getString(idx++));
                    ih.setTotalAmountExclVAT(rs.getDouble(idx++));
                    ih.setPayThisAmount(rs.getDouble(idx++));
                    ih.setPreBilledAmount(rs.getDouble(idx++));
                    // The paid amount is set only when the column is not NULL, so a NULL keeps the
                    // header's own default instead of 0.0.
                    double d = rs.getDouble(idx++);
                    if (!rs.wasNull()) ih.setPaidAmount(d);
                    ih.setTotalMinusAdjustment(rs.getDouble(idx++));
                    ih.setTotalPlusAdjustment(rs.getDouble(idx++));

                    ih.setDebtor(new Debtor(rs.getLong(idx++)));
                    ih.getDebtor().setNumber(rs.getLong(idx++));
                    ih.getDebtor().setName(rs.getString(idx++));

                    ih.setAddress(new Address());
                    ih.getAddress().setStreet(rs.getString(idx++));
                    ih.getAddress().setStreet2(rs.getString(idx++));
                    ih.getAddress().setState(rs.getString(idx++));
                    ih.getAddress().setCity(rs.getString(idx++));
                    // A NULL zip code is stored as an empty string, while the other address parts
                    // keep NULL.
                    String zipCode = rs.getString(idx++);
                    if( rs.wasNull() ){
                        ih.getAddress().setZipCode("");
                    } else {
                        ih.getAddress().setZipCode( zipCode );
                    }
                    ih.getAddress().setCounty(rs.getString(idx++));

                    // The customer ID is set only when the delivery link is present. Number and
                    // name are still read, so getLong yields 0 and getString yields null for a
                    // missing link.
                    ih.setCustomer(new Customer());
                    id = rs.getLong(idx++);
                    if (!rs.wasNull()) ih.getCustomer().setID(id);
                    ih.getCustomer().setNumber(rs.getLong(idx++));
                    ih.getCustomer().setName(rs.getString(idx++));

                    ih.getCustomer().setInvoiceAddress(new Address());
                    ih.getCustomer().getInvoiceAddress().setStreet(rs.getString(idx++));
                    ih.getCustomer().getInvoiceAddress().setStreet2(rs.getString(idx++));
                    ih.getCustomer().getInvoiceAddress().setState(rs.getString(idx++));
                    ih.getCustomer().getInvoiceAddress().setCity(rs.getString(idx++));
                    zipCode = rs.getString(idx++);
                    if( rs.wasNull() ){
                        ih.getCustomer().getInvoiceAddress().setZipCode("");
                    } else {
                        ih.getCustomer().getInvoiceAddress().setZipCode( zipCode );
                    }
                    ih.getCustomer().getInvoiceAddress().setCounty(rs.getString(idx++));
                    ih.getCustomer().setMinimumInvoiceAmount(rs.getDouble(idx++));
                    ih.setCustomerMarkingGarment(rs.getString(idx++));

                    // The route stop always starts as a placeholder with ID -1, so it is never
                    // null, even when the outer join found no matching stop.
                    ih.setRouteStop(new RouteStop(-1));
                    id = rs.getLong(idx++);
                    // The instructions column is read as a character stream, which suits a large
                    // text column.
                    if (!rs.wasNull()) {
                        ih.getRouteStop().setID(id);
                        ih.getRouteStop().setRoutListInstructions(getStrFromReader(rs.getCharacterStream(idx++)));
                        ih.getRouteStop().setSoilTickets(rs.getInt(idx++));
                        ih.getRouteStop().setStopNumber(rs.getInt(idx++));
                    } else { idx++; idx++; idx++; }

                    // Same placeholder pattern: a missing route control keeps ID -1 and its
                    // driving date column is skipped.
                    ih.setRouteControl(new RouteControl(-1));
                    id = rs.getLong(idx++);
                    if( !rs.wasNull() ){
                        ih.getRouteControl().setID( id );
                        ih.getRouteControl().setDrivingDate( rs.getDate(idx++) );
                    } else {
                        idx++;
                    }

                    // Route and stop are built only when their IDs are present; otherwise they
                    // stay null and the number column is skipped.
                    id = rs.getLong(idx++);
                    if( !rs.wasNull() ){
                        route = new Route(id);
                        route.setRouteNumber( rs.getInt(idx++) );
                    } else {
                        route = null;
                        idx++;
                    }

                    id = rs.getLong(idx++);
                    if( !rs.wasNull() ){
                        stop = new Stop(id);
                        stop.setStopNumber( rs.getInt(idx++) );
                    } else {
                        stop = null;
                        idx++;
                    }
                    ih.setStop(stop);

                    // The route, which may be null, is attached to the route stop. A present
                    // invoice stop number overrides the number read from the route stop columns.
                    if( ih.getRouteStop() != null ){
                        ih.getRouteStop().setRoute(route);
                        if( stop != null ){
                            ih.getRouteStop().setStopNumber( stop.getStopNumber() );
                        }
                    }
                    if( ih.getRouteControl() != null ){
                        ih.getRouteControl().setRoute(route);
                    }

                    // Business unit, plant, status and currency come from inner joins, so their
                    // IDs are always present and are read without NULL checks.
                    ih.setInvoiceBusinessUnit(new BusinessUnit(rs.getLong(idx++)));
                    ih.getInvoiceBusinessUnit().setCode(rs.getString(idx++));
                    ih.getInvoiceBusinessUnit().setDescription(rs.getString(idx++));
                    ih.getInvoiceBusinessUnit().setPlant(new Plant(rs.getLong(idx++)));
                    ih.getInvoiceBusinessUnit().getPlant().setCode(rs.getString(idx++));
                    ih.getInvoiceBusinessUnit().getPlant().setName(rs.getString(idx++));
                    ih.getInvoiceBusinessUnit().getPlant().setPhoneNo(rs.getString(idx++));
                    ih.getInvoiceBusinessUnit().getPlant().setAddress(new Address(rs.getLong(idx++)));
                    // The plant address is created from its ID alone and then passed to
                    // genericLoadInfo.
                    genericLoadInfo( ih.getInvoiceBusinessUnit().getPlant().getAddress() );

                    ih.setStatus(new Status(rs.getLong(idx++)));
                    ih.getStatus().setStatusType(rs.getString(idx++));
                    ih.getStatus().setCode(rs.getString(idx++));

                    ih.setCurrency(new Currency(rs.getLong(idx++)));
                    ih.getCurrency().setCode(rs.getString(idx++));
                    ih.getCurrency().setDescription(rs.getString(idx++));
                    ih.getCurrency().setDecimals(rs.getInt(idx++));
                    ih.getCurrency().setInvoiceAmountDecimals(rs.getInt(idx++));
                    // Holds the largest type 18 line percentage. When no such line exists, SQL
                    // NULL reads as 0.0.
                    ih.setDummyDouble( rs.getDouble(idx++) );

                    // This is 0 when the delivery customer has no value, because of the coalesce.
                    ih.getCustomer().setInvoiceCopies( rs.getInt(idx++) );
                    ih.getCustomer().setChain( new Chain() );
                    ih.getCustomer().getChain().setCode( rs.getString(idx++) );

                    // The layout code comes from the bill-to customer. It is null when that
                    // customer has no layout.
                    ih.getDebtor().setInvoiceLayout( new FormLayout() );
                    ih.getDebtor().getInvoiceLayout().setCode( rs.getString(idx++) );

                    data.add(ih);
                }
                return data;
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
                return data;
            } finally {
                // Only the result set and statement are closed here. The connection belongs to the
                // current Transaction.
                DbUtils.close(rs, stmt);
            }
        }
    }

    public ArrayList getInvoiceLinesForUnitexPrinting(long invoiceHeaderID, int invoiceLineType, long languageID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList data = null;
        String sqlStatement = null;

        try {
            // The first two columns decide the line class: ilp.invoiceline_id is non-null only for
            // product lines. The order of this list must match the idx reads below.
            sqlStatement = "select ilp.invoiceline_id, il.invoiceline_id, \n" +
                    "        il.linenumber, il.invoicelinesubtype, \n" +
                    "        il.code, il.description, \n" +
                    "        il.price, il.amount, il.extend, \n" +
                    "        il.adjustmentbilledqty, il.adjustedamount, il.adjustedprice, \n" +
                    "        il.adjustmentreason_id, rc.code, \n" +
                    "        il.invoicelinetype_id, ilt.type, \n" +
                    "        ilp.deliveredqty, ilp.inventoryqty, ilp.minimumquantity, ilp.minimumpercentage, ilp.invoiceqtycolumn, \n" +
                    "        ilp.billingmethod, ilp.deliveryschemecode, \n" +
                    "        ilp.weareremployment_link_id, ilp.wearernumber, ilp.wearername, ilp.wearerlocker, ilp.wearerbank, \n" +
                    "        ilp.sizedefinition_link_id, ilp.sizecode, ilp.sizedescription \n" +
                    "        , il.billedqty \n"+
                    " from invoiceline il \n" +
                    "         left outer join invoicelineproduct ilp on \n" +
                    "              il.invoiceline_id = ilp.invoiceline_id \n" +
                    "         left outer join invoicelinevarious ilv on \n" +
                    "              il.invoiceline_id = ilv.invoiceline_id \n" +
                    "         left outer join reasoncode rc on \n" +
                    "              il.adjustmentreason_id = rc.reasoncode_id \n" +
                    "      , invoicelinetype ilt \n" +
                    " where il.invoiceheader_id = ? \n" +
                    "       and il.invoicelinetype_id = ilt.invoicelinetype_id \n ";

            // invoiceLineType works by its sign. A negative value excludes that type (-16 adds
            // "type <> 16"), a positive value keeps only that type, and 0 adds no filter.
            if (invoiceLineType < 0) {
                sqlStatement += " and ilt.type <> " + (-1 * invoiceLineType) + " \n ";
            }
            if (invoiceLineType > 0) {
                sqlStatement += " and ilt.type = " + invoiceLineType + " \n ";
            }
            // Type 16 lines with a negative various percentage are always left out. The sort puts
            // wearer product lines first, then product lines without a wearer, then other lines,
            // then types 16, 18 and 17. Within each group the order is wearer number, then code.
            sqlStatement += "" +
                    "  and not (ilt.type = 16 \n" +
                    "            and ilv.invoiceline_id is not null \n" +
                    "            and ilv.percentage < 0) \n" +
                    "  order by  (case when ilp.WearerEmployment_Link_ID is not null and ilp.Product_Link_ID is not null then 1 \n" +
                    "       when ilp.WearerEmployment_Link_ID is null and ilp.Product_Link_ID is not null then 2 \n" +
                    "       when ilt.type = 16 then 4 \n" +
                    "       when ilt.type = 18 then 5 \n" +
                    "       when ilt.type = 17 then 6 \n" +
                    "       else 3 end), \n" +
                    "    ilp.wearernumber,\n" +
                    "    il.code ";

            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            // Only the header ID is bound as a parameter.
            stmt.setLong(idx++, invoiceHeaderID);
            InvoiceLine il = null;
            InvoiceLineProduct ilp = null;
            Language language = new Language(languageID);
            long id = -1;
            String hlp = null;

            data = new ArrayList();
            rs = stmt.executeQuery();
            while (rs.next()) {
                idx = 1;
                il = null;
                ilp = null;

                // When the product ID is present, the line is a product line and the duplicate
                // il.invoiceline_id column is skipped. Otherwise that second column supplies the
                // ID of a various line.
                id = rs.getLong(idx++);
                if (!rs.wasNull()) {
                    il = new InvoiceLineProduct(id);
                    ilp = (InvoiceLineProduct) il;
                    idx++;
                } else {
                    il = new InvoiceLineVarious(rs.getLong(idx++));
                    ilp = null;
                }

                il.setLineNumber(rs.getInt(idx++));
                il.setInvoiceLineSubType(rs.getLong(idx++));
                il.setCode(rs.getString(idx++));
                il.setDescription(rs.getString(idx++));
                il.setPrice(rs.getDouble(idx++));
                il.setAmount(rs.getDouble(idx++));
                // Only the exact value "Y" counts as true. NULL or any other value gives false.
                il.setExtend( "Y".equals( rs.getString(idx++) ) );
                il.setAdjustmentBilledQty(rs.getDouble(idx++));
                il.setAdjustmentAmount(rs.getDouble(idx++));
                il.setAdjustmentPrice(rs.getDouble(idx++));
                // When the adjustment reason is missing, the reason is cleared and its code column
                // is skipped.
                id = rs.getLong(idx++);
                if (!rs.wasNull()) {
                    il.setAdjustmentReason(new ReasonCode(id));
                    il.getAdjustmentReason().setCode(rs.getString(idx++));
                } else {
                    il.setAdjustmentReason(null);
                    idx++;
                }

                il.setInvoiceLineType(new InvoiceLineType(rs.getLong(idx++)));
                il.getInvoiceLineType().setType(rs.getInt(idx++));

                // Various lines have no product columns, so these blocks skip five, two, five and
                // three columns to reach billedqty at its fixed position.
                if (ilp != null) {
                    ilp.setDeliveredQty(rs.getDouble(idx++));
                    ilp.setInventoryQty(rs.getDouble(idx++));
                    ilp.setMinQuantity(rs.getLong(idx++));
                    ilp.setMinPercentage(rs.getDouble(idx++));
                    ilp.setInvoiceQtyColumn(rs.getLong(idx++));
                } else {
                    idx++; idx++; idx++; idx++; idx++;
                }
                if (ilp != null) {
                    ilp.setBillingMethod(rs.getInt(idx++));
                    ilp.setDeliverySchemeCode(rs.getString(idx++));
                } else {
                    idx++; idx++;
                }

                if (ilp != null) {
                    // Without a wearer employment, the four wearer columns after the ID are
                    // skipped. The else branch further down skips five because it also skips the
                    // ID.
                    id = rs.getLong(idx++);
                    if (!rs.wasNull()) {
                        ilp.setWearerEmployment(new WearerEmployment(id));
                        ilp.getWearerEmployment().setWearer(new Wearer());
                        ilp.getWearerEmployment().getWearer().setWearerNumber(rs.getLong(idx++));
                        ilp.getWearerEmployment().getWearer().setFullName(rs.getString(idx++));
                        ilp.getWearerEmployment().setLocker(new Locker());
                        ilp.getWearerEmployment().getLocker().setLocker(rs.getString(idx++));
                        ilp.getWearerEmployment().getLocker().setBank(rs.getString(idx++));
                    } else {
                        idx++; idx++; idx++; idx++;
                    }
                } else {
                    idx++; idx++; idx++; idx++; idx++;
                }
                if (ilp != null) {
                    // Product lines always get a size definition, even when the link is NULL. A
                    // NULL code becomes an empty string, and the description is added under the
                    // language passed in, even when it is NULL.
                    ilp.setSizeDefinition(new SizeDefinition());
                    id = rs.getLong(idx++);
                    if (!rs.wasNull()) {
                        ilp.getSizeDefinition().setID(id);
                    }
                    hlp = rs.getString(idx++);
                    ilp.getSizeDefinition().setCode((hlp == null) ? "" : hlp);
                    hlp = rs.getString(idx++);
                    ilp.getSizeDefinition().addDescription(new DescriptionObject('X', language, hlp));
                } else {
                    idx++; idx++; idx++;
                }

                // billedqty is the last column and is read for every line type.
                il.setBilledQty( rs.getDouble(idx++) );

                data.add(il);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return data;
        } finally {
            DbUtils.close(rs, stmt);
        }
        // data is null only if the failure came before the list was created.
        return data;
    }

}
