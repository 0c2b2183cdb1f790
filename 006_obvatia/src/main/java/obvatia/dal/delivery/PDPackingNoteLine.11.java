package obvatia.dal.delivery;
import obvatia.bl.DescriptionObject;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.Address;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.Language;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.delivery.PackingNoteLine;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Division;
import obvatia.bl.plant.Plant;
import obvatia.bl.product.Activity;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.ProductGroup;
import obvatia.bl.product.SizeDefinition;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.dal.billing.PDInvoiceHeader;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

@Repository
public class PDPackingNoteLine extends PDPOChild<PackingNoteLine> {

    private PDInvoiceHeader pdInvoiceHeader;

    /**
     * This builds the lines for a delivery-note appendix. Plain packing notes give one row per
     * line; notes tied to a consignment note are merged per consignment into aggregated rows. The
     * result is ordered by the numbered select columns. If anything fails, the error is passed to
     * the handler and an empty list is returned instead of throwing.
     */
    public ArrayList<PackingNoteLine> getAllLinesForStralforsDelNoteAppendix(long invoiceHeaderID, long parentInvoiceHeaderID, Language lang) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatement = null;
        try {
            ArrayList<PackingNoteLine> result = new ArrayList<PackingNoteLine>();
            sqlStatement = "select  pnl.packingnoteline_id, pn.packingnote_id, pn.consignmentnote_id, "
                    + "\n       pn.processbusinessunit_id, bu.code, bu.description, "
                    + "\n       bu.division_id, dv.code, "
                    + "\n       (select dvd.description from division_desc dvd where dvd.division_id = bu.division_id and dvd.language_id = ?), "
                    + "\n       bu.plant_id, pl.phoneno, pl.faxno, "
                    + "\n       c.customernumber, "
                    + "\n       (select e.name from customer cust, employee e where cust.customernumber =  "
                    + "\n          (select min(cu.customernumber) from customer cu where cu.defaultbusinessunit_id = c.defaultbusinessunit_id "
                    + "\n          and cu.serviceemployee_id is not null) "
                    + "\n          and cust.serviceemployee_id = e.employee_id) srv_emp_name, "
                    + "\n       ih.invoiceheader_id, ih.parentinvoiceheader_id, ih.invoicenumber, "
                    + "\n       ih.deltocustomer_link_id, ih.deltocustomernumber, ih.deltocustomername, "
                    + "\n       ih.deltostreet, ih.deltostreet2, ih.deltocity, ih.deltocounty, ih.deltostate, ih.deltozipcode, ih.invoicecomments, "
                    + "\n       ih.splitupcode, ih.splitupdescription, "
                    + "\n       ie.PAYBYCUSTOMER_LINK_ID, ie.formlayoutcode,"
                    + "\n       pn.deliverydate, pn.notenumber, pn.origin, pn.totalamount, pn.totalamountexcludingvat, "
                    + "\n       pnl.customcode, pnl.customdescription, "
                    + "\n       p.product_id, p.code, "
                    + "\n       (select pd.description from product_desc pd where pd.product_id = pnl.product_id and pd.language_id = ?), "
                    + "\n       s.sizedefinition_id, s.code, "
                    + "\n       (select sd.description from sizedefinition_desc sd where sd.sizedefinition_id = pnl.sizedefinition_id and sd.language_id = ?), "
                    + "\n       f.finishingmethod_id, f.code, "
                    + "\n       (select fd.description from finishingmethod_desc fd where fd.finishingmethod_id = pnl.finishingmethod_id and fd.language_id = ?), "
                    + "\n       (case when pnl.pricecog is null then pnl.price else pnl.pricecog end) price,"
                    + "\n       pnl.discount, pnl.deliveredamount, pnl.deliveredcogqty, pnl.amount, pn.remark "
                    + "\nfrom invoiceheader ih, invoiceheaderextrainfo ie, "
                    + "\n     packingnote pn, businessunit bu, division dv, plant pl, "
                    + "\n     distributionpoint dp, department d, customer c, "
                    + "\n     packingnoteline pnl, product p, sizedefinition s, finishingmethod f "
                    + "\nwhere pnl.invoiceheader_id = ih.invoiceheader_id "
                    + "\n      and ih.invoiceheader_id = ie.invoiceheader_id\n"
                    + (parentInvoiceHeaderID > 0 ? "      and ih.parentinvoiceheader_id = ? \n " : "      and ih.invoiceheader_id = ? \n ")
                    + "      and pn.processbusinessunit_id = bu.businessunit_id "
                    + "\n      and bu.division_id = dv.division_id "
                    + "\n      and bu.plant_id = pl.plant_id "
                    + "\n      and pn.distributionpoint_id = dp.distributionpoint_id "
                    + "\n      and dp.department_id = d.department_id "
                    + "\n      and d.customer_id = c.customer_id "
                    + "\n      and pn.packingnote_id = pnl.packingnote_id "
                    + "\n      and pnl.product_id = p.product_id "
                    + "\n      and pnl.sizedefinition_id = s.sizedefinition_id "
                    + "\n      and pnl.finishingmethod_id = f.finishingmethod_id "
                    + "\n      and ((nvl(pn.consignmentnote_id,0)= 0) or (nvl(pn.consignmentnote_id,-1)=-1)) "
                    + "\nUNION\n"
                    + "select  -1, -1, pn.consignmentnote_id, \n"
                    + "       pn.processbusinessunit_id, bu.code, bu.description, \n"
                    + "       bu.division_id, dv.code, \n"
                    + "       (select dvd.description from division_desc dvd where dvd.division_id = bu.division_id and dvd.language_id = ?), \n"
                    + "       bu.plant_id, pl.phoneno, pl.faxno \n"
                    + "       , c.customernumber,\n"
                    + "       (select e.name from customer cust, employee e where cust.customernumber =  \n"
                    + "          (select min(cu.customernumber) from customer cu where cu.defaultbusinessunit_id = c.defaultbusinessunit_id \n"
                    + "          and cu.serviceemployee_id is not null) \n"
                    + "          and cust.serviceemployee_id = e.employee_id) srv_emp_name, \n"
                    + "       MAX(pnl.invoiceheader_id), -1, -1, \n"
                    + "       -1, -1, null,\n"
                    + "       null, null, null, null, null, null, null, \n"
                    + "       null, null, \n"
                    + "       -1, null, \n"
                    + "       CN.deliverydate, CN.Consignmentnotenumber, -1, SUM(pn.totalamount), SUM(pn.totalamountexcludingvat), \n"
                    + "       pnl.customcode, pnl.customdescription, \n"
                    + "       p.product_id, p.code, \n"
                    + "       (select pd.description from product_desc pd where pd.product_id = p.product_id and pd.language_id = ?), \n"
                    + "       s.sizedefinition_id, s.code, \n"
                    + "       (select sd.description from sizedefinition_desc sd where sd.sizedefinition_id = s.sizedefinition_id and sd.language_id = ?), \n"
                    + "       f.finishingmethod_id, f.code, \n"
                    + "       (select fd.description from finishingmethod_desc fd where fd.finishingmethod_id = f.finishingmethod_id and fd.language_id = ?), \n"
                    + "      (case when pnl.deliveredcogqty = pnl.deliveredamount then \n"
                    + "      (case when pnl.pricecog is null then 0 else pnl.pricecog end)\n"
                    + "      else\n"
                    + "      (case when pnl.price is null then 0 else pnl.price end)\n"
                    + "      end) price,\n"
                    + "       SUM(pnl.discount), SUM(pnl.deliveredamount), SUM(pnl.deliveredcogqty), SUM(pnl.amount), null \n"
                    + "       \n"
                    + "from packingnote pn, businessunit bu, division dv, plant pl, \n"
                    + "     distributionpoint dp, department d, customer c, \n"
                    + "     packingnoteline pnl, product p, sizedefinition s, finishingmethod f \n"
                    + "     , consignmentnote CN, invoiceheader ih\n"
                    + "where  ih.invoiceheader_id = pnl.invoiceheader_id\n"
                    + (parentInvoiceHeaderID > 0 ? "      and ih.parentinvoiceheader_id = ? \n " : "      and ih.invoiceheader_id = ? \n ")
                    + "      and pn.processbusinessunit_id = bu.businessunit_id \n"
                    + "      and bu.division_id = dv.division_id \n"
                    + "      and bu.plant_id = pl.plant_id \n"
                    + "      and pn.distributionpoint_id = dp.distributionpoint_id \n"
                    + "      and dp.department_id = d.department_id \n"
                    + "      and d.customer_id = c.customer_id \n"
                    + "      and pn.packingnote_id = pnl.packingnote_id \n"
                    + "      and pnl.product_id = p.product_id \n"
                    + "      and pnl.sizedefinition_id = s.sizedefinition_id \n"
                    + "      and pnl.finishingmethod_id = f.finishingmethod_id \n"
                    + "      and pn.consignmentnote_id = CN.Consignmentnote_Id\n"
                    + "group by bu.code, pn.processbusinessunit_id, bu.description, bu.division_id, dv.code, bu.plant_id, pl.phoneno, pl.faxno,\n"
                    + "      c.customernumber, c.defaultbusinessunit_id, \n"
                    + "      CN.deliverydate, CN.Consignmentnotenumber, \n"
                    + "      p.code, p.product_id, pnl.customcode, pnl.customdescription,\n"
                    + "      s.code, s.sizedefinition_id,\n"
                    + "      f.code, f.finishingmethod_id,\n"
                    + "      (case when pnl.deliveredcogqty = pnl.deliveredamount then \n"
                    + "      (case when pnl.pricecog is null then 0 else pnl.pricecog end)\n"
                    + "      else\n"
                    + "      (case when pnl.price is null then 0 else pnl.price end)\n"
                    + "      end),pn.consignmentnote_id  "
                    + "\norder by 5,13,32,33,40,43,46";
            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            stmt.setLong(idx++, lang.getID());
            stmt.setLong(idx++, lang.getID());
            stmt.setLong(idx++, lang.getID());
            stmt.setLong(idx++, lang.getID());
            // The first half of the UNION has four placeholders ahead of its header filter: the
            // division, product, size and finishing-method language IDs. A positive parent ID
            // filters on every child invoice of that parent; otherwise only the single invoice is
            // used.
            if (parentInvoiceHeaderID > 0) {
                stmt.setLong(idx++, parentInvoiceHeaderID);
            } else {
                stmt.setLong(idx++, invoiceHeaderID);
            }
            // The second half of the UNION repeats the same four language placeholders and the
            // header filter, so the bind order is exactly mirrored. Changing either SQL branch
            // means changing both this list and the one above.
            stmt.setLong(idx++, lang.getID());
            stmt.setLong(idx++, lang.getID());
            stmt.setLong(idx++, lang.getID());
            stmt.setLong(idx++, lang.getID());
            if (parentInvoiceHeaderID > 0) {
                stmt.setLong(idx++, parentInvoiceHeaderID);
            } else {
                stmt.setLong(idx++, invoiceHeaderID);
            }

            PackingNoteLine pnl = null;
            PackingNote pn = null;
            InvoiceHeader ih = null;
            double price;
            long id = -1;
            rs = stmt.executeQuery();
            while (rs.next()) {
                idx = 1;
                pnl = new PackingNoteLine(rs.getLong(idx++));
                pnl.setPackingNote(new PackingNote(rs.getLong(idx++)));
                pn = pnl.getPackingNote();

                id = rs.getLong(idx++);
                // Packing notes without a consignment note come from the first branch with a null
                // or 0 ID, which getLong reads as 0; both cases map to -1.
                if (id > 0) {
                    pn.setConsignmentNoteID(id);
                } else {
                    pn.setConsignmentNoteID(-1);
                }
                pnl.setInvoiceHeader(new InvoiceHeader());
                ih = pnl.getInvoiceHeader();
                ih.setCustomer(new Customer());
                ih.getCustomer().setDefaultBU(new BusinessUnit(rs.getLong(idx++)));
                ih.getCustomer().getDefaultBU().setCode(rs.getString(idx++));
                ih.getCustomer().getDefaultBU().setDescription(rs.getString(idx++));
                ih.getCustomer().getDefaultBU().setDivision(new Division(rs.getLong(idx++)));
                ih.getCustomer().getDefaultBU().getDivision().setCode(rs.getString(idx++));
                ih.getCustomer().getDefaultBU().getDivision().addDescription(new DescriptionObject('X', lang, rs.getString(idx++)));
                ih.getCustomer().getDefaultBU().setPlant(new Plant(rs.getLong(idx++)));
                ih.getCustomer().getDefaultBU().getPlant().setPhoneNo(rs.getString(idx++));
                ih.getCustomer().getDefaultBU().getPlant().setFaxNo(rs.getString(idx++));

                // skip the customer number column; the service employee name follows
                idx++;
                ih.getCustomer().getDefaultBU().getPlant().setName(rs.getString(idx++));
                ih.setID(rs.getLong(idx++));
                // getLong returns 0 for SQL null, so wasNull is needed to tell a missing parent
                // from a real value. The second UNION branch always delivers -1 here.
                id = rs.getLong(idx++);
                if (rs.wasNull()) {
                    ih.setParentInvoiceHeaderID(-1);
                } else {
                    ih.setParentInvoiceHeaderID(id);
                }
                ih.setInvoiceNumber(rs.getLong(idx++));
                ih.getCustomer().setID(rs.getLong(idx++));
                ih.getCustomer().setNumber(rs.getLong(idx++));
                ih.getCustomer().setName(rs.getString(idx++));
                ih.setDeliveryAddress(new Address());
                ih.getDeliveryAddress().setStreet(rs.getString(idx++));
                ih.getDeliveryAddress().setStreet2(rs.getString(idx++));
                ih.getDeliveryAddress().setCity(rs.getString(idx++));
                ih.getDeliveryAddress().setCounty(rs.getString(idx++));
                ih.getDeliveryAddress().setState(rs.getString(idx++));
                ih.getDeliveryAddress().setZipCodeNotNull(rs.getString(idx++));
                ih.setInvoiceComments(rs.getString(idx++));
                ih.setSplitUpCode(rs.getString(idx++));
                ih.setSplitUpDesc(rs.getString(idx++));
                // A null pay-by customer link leaves no payer object at all. The consignment
                // branch always sends -1, which is not null, so it builds a Customer with ID -1.
                id = rs.getLong(idx++);
                if (rs.wasNull()) {
                    ih.setPayByCustomer(null);
                } else {
                    ih.setPayByCustomer(new Customer(id));
                }
                ih.setFormLayoutCode(rs.getString(idx++));
                // load extra invoice header info for the report

                ih = pdInvoiceHeader.getInvoiceHeaderInfoForStralfors(ih.getID(), lang);

                // idx was not reset by the reload above; the next read is the delivery-date
                // column, in the same order as the select list.
                pn.setDeliveryDate(rs.getDate(idx++));
                pn.setNoteNumber(rs.getLong(idx++));
                pn.setOrigin(rs.getInt(idx++));
                pn.setTotalAmount(rs.getDouble(idx++));
                pn.setTotalAmountExcludingVat(rs.getDouble(idx++));

                pnl.setCustomCode(rs.getString(idx++));
                pnl.setCustomDesc(rs.getString(idx++));

                pnl.setProduct(new Product(rs.getLong(idx++)));
                pnl.getProduct().setCode(rs.getString(idx++));
                pnl.getProduct().addDescription(new DescriptionObject('X', lang, rs.getString(idx++)));
                pnl.setSizeDefinition(new SizeDefinition(rs.getLong(idx++)));
                pnl.getSizeDefinition().setCode(rs.getString(idx++));
                pnl.getSizeDefinition().addDescription(new DescriptionObject('X', lang, rs.getString(idx++)));
                pnl.setFinishingMethod(new FinishingMethod(rs.getLong(idx++)));
                pnl.getFinishingMethod().setCode(rs.getString(idx++));
                pnl.getFinishingMethod().addDescription(new DescriptionObject('X', lang, rs.getString(idx++)));
                
                // The first branch prefers pricecog over price; the second uses pricecog only when
                // the COG quantity equals the delivered amount and falls back to 0. A null price
                // stays null on the line rather than becoming 0.0.
                price = rs.getDouble(idx++);
                if(!rs.wasNull()) pnl.setPrice(price);
                else pnl.setPrice(null);
                
                // The discount is read as a byte, so a summed discount from the consignment branch
                // that exceeds the byte range will not come through intact.
                pnl.setDiscount(rs.getByte(idx++));
                pnl.setDeliveredAmount(rs.getInt(idx++));
                pnl.setDeliveredCogQty(rs.getInt(idx++));
                pnl.setAmount(rs.getDouble(idx++));
                pn.setRemark(rs.getString(idx++));
                pnl.setInvoiceHeader(ih);
                result.add(pnl);
            }
            return result;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return new ArrayList<PackingNoteLine>();
    }

    /**
     * This returns the distinct note numbers of packing notes with status code "30" of type "PN"
     * on the given consignment note and invoice, or on all children of the parent when its ID is
     * positive. They come sorted and comma separated, for example "1001,1002". No match gives an
     * empty string; an error gives null.
     */
    public String getConsignmentNoteConnectedNotes(long invoiceHeaderID, long parentInvoiceHeaderID, long consignmentNoteID, Language lang) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatement = null;
        String result = "";
        try {
            sqlStatement = "select distinct(pn.notenumber)\n"
                    + "from packingnote pn, packingnoteline pnl, status s, invoiceheader ih\n"
                    + "where pn.status_id = s.status_id\n"
                    + "   and s.code = ? \n"
                    + "   and s.statustype = ? \n"
                    + "   and pnl.packingnote_id = pn.packingnote_id\n"
                    + "   and ih.invoiceheader_id = pnl.invoiceheader_id\n"
                    + (parentInvoiceHeaderID > 0 ? "      and ih.parentinvoiceheader_id = ? \n " : "      and ih.invoiceheader_id = ? \n ")
                    + "   and pn.consignmentnote_id = ?    "
                    + "order by pn.notenumber  ";

            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            stmt.setString(idx++, "30");
            stmt.setString(idx++, "PN");
            if (parentInvoiceHeaderID > 0) {
                stmt.setLong(idx++, parentInvoiceHeaderID);
            } else {
                stmt.setLong(idx++, invoiceHeaderID);
            }
            stmt.setLong(idx++, consignmentNoteID);
            rs = stmt.executeQuery();

            StringBuilder resultSB = new StringBuilder();
            while (rs.next()) {
                idx = 1;
                if (resultSB.length() > 0) {
                    resultSB.append(",");
                }
                // The column index is always 1; idx is only reset, never advanced.
                resultSB.append(rs.getLong(idx));
            }
            result = result + resultSB.toString();
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return null;
        } finally {
            DbUtils.close(rs, stmt);
        }
        return result;
    }

    /**
     * This sums the VAT-exclusive totals of every packing note whose note number matches a
     * qualifying note, with the same status and invoice filter as above. It matches on note
     * number, not on ID, so other notes sharing a number are counted as well. No rows, or a null
     * sum, yield 0, and so does an error.
     */
    public double getConsignmentNoteTotalAmount(long consignmentNoteID, long invoiceHeaderID, long parentInvoiceHeaderID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatement = null;
        double result = 0;
        try {
            sqlStatement = "select sum(pn.totalamountexcludingvat)\n"
                    + "           from packingnote pn\n"
                    + "           where pn.notenumber in (select  distinct pn.notenumber \n"
                    + "           from packingnote pn, status s, invoiceheader ih ,  packingnoteline pnl\n"
                    + "           where pn.consignmentnote_id = ?\n"
                    + "              and pn.status_id = s.status_id \n"
                    + "              and s.code = ? \n"
                    + "              and s.statustype = ?\n"
                    + (parentInvoiceHeaderID > 0 ? "      and ih.parentinvoiceheader_id = ? \n " : "      and ih.invoiceheader_id = ? \n ")
                    + "           and pn.packingnote_id = pnl.packingnote_id\n"
                    + "           and pnl.invoiceheader_id = ih.invoiceheader_id)";


            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            // The bind order here starts with the consignment ID, unlike the note-number lookup,
            // because its placeholder comes first in this SQL.
            stmt.setLong(idx++, consignmentNoteID);
            stmt.setString(idx++, "30");
            stmt.setString(idx++, "PN");
            if (parentInvoiceHeaderID > 0) {
                stmt.setLong(idx++, parentInvoiceHeaderID);
            } else {
                stmt.setLong(idx++, invoiceHeaderID);
            }
            rs = stmt.executeQuery();

            if (rs.next()) {
                idx = 1;
                result = rs.getDouble(idx);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return 0;
        } finally {
            DbUtils.close(rs, stmt);
        }
        return result;

    }

    /**
     * This collects lines of products whose finishing code is 'RTSORT' on stops with status 0, 3
     * or 4 of the given route control. Rows are ordered by descending stop number, then customer
     * number, descending note number, and product code. On error an empty list is returned.
     */
    public ArrayList<PackingNoteLine> getLinesForExportMatSortInfo(long routeControlID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatement = null;
        ArrayList<PackingNoteLine> al = new ArrayList<PackingNoteLine>();
        try {
            // The delivered quantity comes first from the per-delivery-scheme row, then from the
            // non-SEE row, then from the line itself. The scheme description falls back the same
            // way, ending with an empty string.
            sqlStatement = "select pcl.packingnoteline_id, coalesce(pnlpd.deliveredqty, coalesce(pnlpdsee.deliveredqty, pcl.deliveredamount)), pc.packingnote_id,"
                    + "s.stop_id, s.stopnumber,c.customer_id, c.customernumber, "
                    + "      p.product_id, p.code product, pg.productgroup_id, a.activity_id, a.code activity, "
                    + " coalesce( (select DESCRIPTION from deliveryscheme_DESC where deliveryscheme_DESC.deliveryscheme_ID=pnlpd.deliveryscheme_id and LANGUAGE_ID = ? ), "
                    + "\n             coalesce( (select DESCRIPTION from deliveryscheme_DESC where deliveryscheme_DESC.deliveryscheme_ID=pnlpdsee.deliveryscheme_id and LANGUAGE_ID = ?), "
                    + "\n             '' ) ), "
                    + "pc.distributionpoint_id, dp.distributionpointnumber "
                    + " from routecontrol rc, stop s, packingnote pc, distributionpoint dp, \n"
                    + "      packingnoteline pcl left outer join packingnotelineperdelscheme pnlpd on pnlpd.packingnoteline_id = pcl.packingnoteline_id\n"
                    + "                          left outer join pnlineperdelschemenonsee pnlpdsee on pnlpdsee.packingnoteline_id = pcl.packingnoteline_id\n"
                    + "      , product p, finishingcode fc, \n"
                    + "      customer c, productgroup pg, activity a   \n"
                    + "   where s.routecontrol_id = rc.routecontrol_id and (s.status in (0,3,4)) and \n"
                    + "         pc.stop_id= s.stop_id and pcl.packingnote_id = pc.packingnote_id and \n"
                    + "         pcl.product_id = p.product_id and fc.finishingcode_id = p.finishingcode_id \n"
                    + "         and fc.finishingcode = 'RTSORT' \n"
                    + "         and s.customer_link_id = c.customer_id\n"
                    + "         and p.productgroup_id = pg.productgroup_id and pg.activity_id = a.activity_id  \n"
                    + "         and pc.distributionpoint_id = dp.distributionpoint_id \n"
                    + "         and rc.routecontrol_id = ? \n"
                    + "order by s.stopnumber desc, c.customernumber, pc.notenumber desc, p.code  ";

            stmt = con.prepareStatement(sqlStatement);
            // Both description lookups use the session's current language rather than a language
            // passed in by the caller.
            long currentLanguage_ID = getSession().getCurrentLanguage().getID();
            stmt.setLong(1, currentLanguage_ID);
            stmt.setLong(2, currentLanguage_ID);
            stmt.setLong(3, routeControlID);

            rs = stmt.executeQuery();
            PackingNoteLine pnl = null;
            while (rs.next()) {
                pnl = new PackingNoteLine(rs.getLong(1));
                pnl.setDeliveredAmount(rs.getInt(2));
                pnl.setPackingNote(new PackingNote(rs.getLong(3)));
                pnl.getPackingNote().setStop(new Stop(rs.getLong(4)));
                pnl.getPackingNote().getStop().setStopNumber(rs.getInt(5));
                pnl.getPackingNote().getStop().setCustomer(new Customer(rs.getLong(6)));
                pnl.getPackingNote().getStop().getCustomer().setNumber(rs.getLong(7));

                pnl.setProduct(new Product(rs.getLong(8)));
                pnl.getProduct().setCode(rs.getString(9));
                pnl.getProduct().setProductGroup(new ProductGroup(rs.getLong(10)));
                pnl.getProduct().getProductGroup().setActivity(new Activity(rs.getLong(11)));
                pnl.getProduct().getProductGroup().getActivity().setCode(rs.getString(12));

                pnl.setDeliverySchemeDesc(rs.getString(13));
                pnl.getPackingNote().setDistributionPoint(new DistributionPoint(rs.getLong(14)));
                pnl.getPackingNote().getDistributionPoint().setDistributionPointNumber(rs.getLong(15));
                al.add(pnl);
            }

            return al;

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return new ArrayList<PackingNoteLine>();


    }

}
