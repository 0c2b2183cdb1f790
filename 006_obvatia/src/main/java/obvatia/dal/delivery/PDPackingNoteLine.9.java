package obvatia.dal.delivery;
import obvatia.bl.DescriptionObject;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Language;
import obvatia.bl.delivery.PackingNoteLine;
import obvatia.bl.product.Product;
import obvatia.bl.product.ProductGroup;
import obvatia.bl.product.RegistrationUnit;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.dal.customer.PDDistributionPoint;
import obvatia.dal.customer.PDProductListPerCustomer;
import obvatia.dal.product.PDPackContents;
import obvatia.dal.product.PDSizeDefinition;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.time.LocalDate;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

@Repository
public class PDPackingNoteLine extends PDPOChild<PackingNoteLine> {
    private PDSizeDefinition pdSizeDefinition;
    private PDPackContents pdPackContents;
    private PDProductListPerCustomer pdProductListPerCustomer;
    private PDDistributionPoint pdDistributionPoint;

    @Override
    protected void actionsBeforeStorePO(PackingNoteLine po) throws ServerArchipelException {
        PackingNoteLine pnl = po;
        // Customer codes are looked up only when both the code and the description are blank, so a
        // line that already carries either one keeps it.
        if ((pnl.getCustomCode() == null || "".equals(pnl.getCustomCode()))
            && (pnl.getCustomDesc() == null || "".equals(pnl.getCustomDesc())))
            this.setCustomCodeAndDesc(po);

        // For a bin line, the definition as it was before this change is read, and that line is
        // removed from its bulk note before the new values are stored.
        if (this.isBinPackingNoteLine(pnl.getID())) {
            PackingNoteLine originalBinNoteLine = this.getOriginalBinPNLDefinition(pnl);
            // No original definition means there is nothing on the bulk note to take away.
            if (originalBinNoteLine != null) {
                long bulkNoteID = this.getBulkNoteID(pnl.getID());
                this.synchronizeBulkPackingNoteLineRemove(bulkNoteID, originalBinNoteLine);
            }
        }
    }
    /**
     * Fills the customer's own code and description for the line's product, size and finishing
     * from the customer product list valid on the delivery date. Any failure is passed to the
     * exception handler and leaves the line unchanged.
     */
    private void setCustomCodeAndDesc(PersistentObject po) throws ServerArchipelException {
        PackingNoteLine pnl = (PackingNoteLine)po;
        if (pnl == null) return;
        // The generic size is the fallback when the customer list has no entry for the exact size.
        long sizeStarID = this.pdSizeDefinition.getSizeStarID();
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        long customerID = -1;
        try {
            // The packing note is needed for its delivery date, distribution point and customer,
            // so it is loaded here if it is missing.
            if (pnl.getPackingNote() == null) this.loadInfo(pnl);
            // Without a distribution point no customer can be found, so the line is left as it is.
            if (pnl.getPackingNote().getDistributionPoint() == null) return;
            // The note's own customer takes precedence. Only when it has none is the customer
            // found through the distribution point.
            if (pnl.getPackingNote().getCustomer() != null)
                customerID = pnl.getPackingNote().getCustomer().getID();
            else
                customerID = this.pdDistributionPoint.getCustomerOfDistributionPoint(pnl.getPackingNote().getDistributionPoint().getID());
            // First the exact size definition, then the generic size, ordered by that priority
            String sqlStatement = "select /*+index(PRODUCTLISTPERCUSTOMER XAK2PRODUCTLISTPERCUSTOMER)*/ a.customcode, a.customdescription, 1, \n" +
            "        a.product_id, a.sizedefinition_id, a.finishingmethod_id,\n" +
            "        a.productlistpercustomer_id, a.dateactive, a.dateinactive, a.timestamp\n" +
            "  \t\t\tfrom productlistpercustomer a \n" +
            "  \t\t\twhere a.product_id = ? \n" +
            "  \t\t\t  and a.sizedefinition_id = ? \n" +
            "  \t\t\t  and a.finishingmethod_id = ? \n" +
            "         and a.customer_id = ? \n" +
            "    \t\t  and ? between a.dateactive and a.dateinactive \n" +
            "         and (a.customcode is not null or a.customdescription is not null) \n" +
            "union all \n" +
            "select /*+index(PRODUCTLISTPERCUSTOMER XAK2PRODUCTLISTPERCUSTOMER)*/ a.customcode, a.customdescription, 2, \n" +
            "        a.product_id, a.sizedefinition_id, a.finishingmethod_id,\n" +
            "        a.productlistpercustomer_id, a.dateactive, a.dateinactive, a.timestamp\n" +
            "  \t\t\tfrom productlistpercustomer a \n" +
            "  \t\t\twhere a.product_id = ? \n" +
            "  \t\t\t  and a.sizedefinition_id = ? \n" +
            "  \t\t\t  and a.finishingmethod_id = ? \n" +
            "         and a.customer_id = ? \n" +
            "    \t\t  and ? between a.dateactive and a.dateinactive \n" +
            "         and (a.customcode is not null or a.customdescription is not null) \n" +
            "order by 3";
  			// The constant in the third column is 1 for the exact size and 2 for the generic size.
  			// Ordering by it puts an exact size match first, so only the first row is read.
  			stmt = con.prepareStatement(sqlStatement);
  			// The ten parameters are two identical blocks of five, one per half of the union. The
  			// second block differs only in using the generic size. They must stay in this order.
  			int i = 1;
  			stmt.setLong(i++, pnl.getProduct().getID());
  			stmt.setLong(i++, pnl.getSizeDefinition().getID());
  			stmt.setLong(i++, pnl.getFinishingMethod().getID());
            stmt.setLong(i++, customerID);
            stmt.setDate(i++, pnl.getPackingNote().getDeliveryDate());
  			stmt.setLong(i++, pnl.getProduct().getID());
  			stmt.setLong(i++, sizeStarID);
  			stmt.setLong(i++, pnl.getFinishingMethod().getID());
            stmt.setLong(i++, customerID);
            stmt.setDate(i++, pnl.getPackingNote().getDeliveryDate());
            rs = stmt.executeQuery();
            // With no matching row, the code and description stay blank.
            if (rs.next()) {
                pnl.setCustomCode(rs.getString(1));
                pnl.setCustomDesc(rs.getString(2));
            }
        } catch(Exception e) {
    		ExceptionHandlerServer.handle(e);
            return;
        }finally{
            DbUtils.close(rs, stmt);
        }
    }
	/**
	 * Returns the id of the line with this note, product, size and finishing. Zero means there is
	 * no such line, and it is also returned after a handled error, so callers cannot tell the two
	 * apart.
	 */
	public long getPackingNoteLine(long packingnoteID,	long productID, long sizeID, long finishingID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            String sqlStatement =
            "select a.packingnoteline_id " +
            "from packingnoteline a " +
            "where a.packingnote_id = ? and a.product_id = ? and a.sizedefinition_id = ? and a.finishingmethod_id = ? ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, packingnoteID);
            stmt.setLong(2, productID);
            stmt.setLong(3, sizeID);
            stmt.setLong(4, finishingID);
            rs = stmt.executeQuery();
            if (!rs.next())
                return 0;
            return rs.getLong(1);
        } catch(Exception e) {
            ExceptionHandlerServer.handle(e);
            return 0;
        }finally{
            DbUtils.close(rs, stmt);
        }
    }

    /**
     * Builds one line per product code for the printed delivery note, with descriptions in the
     * customer's language. Rows that share a product code, such as different sizes or finishings,
     * are merged into one line.
     */
    public ArrayList getDeliveryNoteLinesForAsciiPrinting(long packingnoteID, long custLanguageID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList result = new ArrayList();
        try {
            String sqlStatement = "select l.packingnoteline_id, l.product_id, pg.productgroup_id, pg.code pg_code, " +
            "       (select pgd.description from productgroup_desc pgd " +
            "        where pgd.productgroup_id = pg.productgroup_id and " +
            "              pgd.language_id = " + custLanguageID + ") pg_desc, " +
            "       p.code prod_code, l.customcode, l.customdescription, " +
            "       (select pd.description from product_desc pd " +
            "        where pd.product_id = p.product_id and " +
            "              pd.language_id = " + custLanguageID + ") prod_desc, " +
            "       p.registrationunit_id, ru.code ru_code, " +
            "       (select rud.description from registrationunit_desc rud " +
            "        where rud.registrationunit_id = ru.registrationunit_id and " +
            "              rud.language_id = " + custLanguageID + ") ru_desc, " +
            "       l.tobedeliveredamount, l.deliveredamount, " +
            "       l.standardamount, l.variationamount, " +
            "       (select sum(t.amount) from deliveryvariations t " +
            "                 where t.product_id = l.product_id " +
            "                  and t.sizedefinition_id = l.sizedefinition_id " +
            "                  and t.finishingmethod_id = l.finishingmethod_id " +
            "                  and t.origin = 1 " +
            "                  and t.packingnote_id = l.packingnote_id) countAmt, " +
            "       p.pack isPack " +
            "       , (select sum(t.amount) from deliveryvariations t " +
            "                 where t.product_id = l.product_id " +
            "                  and t.sizedefinition_id = l.sizedefinition_id " +
            "                  and t.finishingmethod_id = l.finishingmethod_id " +
            "                  and t.origin = 3 " +
            "                  and t.packingnote_id = l.packingnote_id) countAmt2" +
            " from packingnoteline l, product p, sizedefinition s, finishingmethod f, " +
            "     productgroup pg, registrationunit ru " +
            "where l.product_id = p.product_id " +
            "      and l.sizedefinition_id = s.sizedefinition_id " +
            "      and l.finishingmethod_id = f.finishingmethod_id " +
            "      and pg.productgroup_id = p.productgroup_id " +
            "      and ru.registrationunit_id = p.registrationunit_id " +
            "      and l.packingnote_id = ? order by p.code ";
            // The query sorts by product code. Merging compares each row only with the previous
            // one, so it relies on that order: without it the same code could produce several
            // lines.
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, packingnoteID);
            rs = stmt.executeQuery();
            // Starts empty so that the first row always opens a new line.
            String oldCode = "";
            String newCode = "";
            PackingNoteLine line = null;
            while(rs.next()) {
                newCode = rs.getString(6);
                if (oldCode.equals(newCode)) {
                    if (line != null) {
                        // Amounts of a row with the same product code are added to the line
                        // already built for that code.
                        line.setToBeDeliveredAmount(line.getToBeDeliveredAmount()+rs.getInt(13));
                        line.setDeliveredAmount(line.getDeliveredAmount()+rs.getInt(14));
                        line.setStandardAmount(line.getStandardAmount()+rs.getInt(15));
                        line.setVariationAmount(line.getVariationAmount()+rs.getInt(16));
                        //Replacement and automatic replacement quantities
                        int qty = rs.getInt(17);
                        if (!rs.wasNull()) line.setReplacementQty(line.getReplacementQty() + qty);
                        qty = rs.getInt(19);
                        if (!rs.wasNull()) line.setAutoReplacementQty(line.getAutoReplacementQty() + qty);
                    }
                } else {
                    // The first row of a product code supplies the product, group, unit, custom
                    // code and descriptions. Later rows with that code only add amounts, so their
                    // custom code and description are ignored.
                    line = new PackingNoteLine(rs.getLong(1));
                    line.setProduct(new Product(rs.getLong(2)));
                    line.getProduct().setProductGroup(new ProductGroup(rs.getLong(3)));
                    line.getProduct().getProductGroup().setCode(rs.getString(4));
                    line.getProduct().getProductGroup().addDescription(new DescriptionObject('X', new Language(custLanguageID), rs.getString(5)));
                    line.getProduct().setCode(rs.getString(6));
                    line.setCustomCode(rs.getString(7));
                    line.setCustomDesc(rs.getString(8));
                    line.getProduct().addDescription(new DescriptionObject('X', new Language(custLanguageID), rs.getString(9)));
                    line.getProduct().setRegistrationUnit(new RegistrationUnit(rs.getLong(10)));
                    line.getProduct().getRegistrationUnit().setCode(rs.getString(11));
                    line.getProduct().getRegistrationUnit().addDescription(new DescriptionObject('X', new Language(custLanguageID), rs.getString(12)));
                    line.setToBeDeliveredAmount(rs.getInt(13));
                    line.setDeliveredAmount(rs.getInt(14));
                    line.setStandardAmount(rs.getInt(15));
                    line.setVariationAmount(rs.getInt(16));
                    //Replacement and automatic replacement quantities
                    int qty = rs.getInt(17);
                    // A null sum, meaning no variations, is stored as zero.
                    if (!rs.wasNull()) line.setReplacementQty(qty);
                    else line.setReplacementQty(0);
                    boolean isPack = "Y".equals(rs.getString(18));
                    line.getProduct().setPack(isPack);
                    // Pack contents are loaded once per product code, only for products flagged
                    // 'Y' as packs.
                    if (isPack) line.getProduct().setAllPackContents(this.pdPackContents.getPackContentsForASCIIDeliveryNote(line.getProduct().getID(), custLanguageID));
                    //Automatic replacement quantity
                    qty = rs.getInt(19);
                    if (!rs.wasNull()) line.setAutoReplacementQty(qty);
                    else line.setAutoReplacementQty(0);
                    result.add(line);
                    oldCode = newCode;
                }
            }
        } catch(Exception e) {
            ExceptionHandlerServer.handle(e);
            return result;
        }finally{
            DbUtils.close(rs, stmt);
        }
        return result;
	}

    /**
     * Fills the packing sequence, bundle quantity, maximum cart quantity, packing group and
     * packing product type for the line. Plant settings are preferred over product defaults. It
     * tries three lookups in turn: the customer product list with the exact size, then with the
     * special size, and finally the product size without the customer list. If all three find
     * nothing, the line is returned unchanged.
     */
    private PackingNoteLine old_getProductPlantSettings(PackingNoteLine pnl, long dipID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        int bundleSize = 0;
        String sqlStatement = null;
        try {
            //Get the packingsequence and customised bundlesize, if they exist
            sqlStatement =" select "+
            "coalesce((select plantproductsettings.packingsequence from plantproductsettings where plantproductsettings.plant_id = ? and plantproductsettings.product_id = product.product_id), product.packingsequence), "+
            "productlistpercustomer.custombundlesize, "+
            "(select productsize.PACKINGAMOUNT from productsize where productsize.product_id = product.product_ID and productsize.sizedefinition_id = ?), "+
            "(select productsize.PACKINGAMOUNT from productsize where productsize.product_id = product.product_ID and productsize.sizedefinition_id = ?), "+
            "coalesce((select plantproductsizesettings.packingamount from plantproductsizesettings where plantproductsizesettings.plant_id = ? and plantproductsizesettings.product_id = ? and plantproductsizesettings.sizedefinition_id = ?), -1),"+
            "coalesce((select plantproductsizesettings.packingamount from plantproductsizesettings where plantproductsizesettings.plant_id = ? and plantproductsizesettings.product_id = ? and plantproductsizesettings.sizedefinition_id = ?), -1), "+
            "product.packingamount, "+
            "coalesce((select plantproductsettings.maxcartqty from plantproductsettings where plantproductsettings.plant_id = ? and plantproductsettings.product_id = product.product_id), product.maxcartqty), "+
            "coalesce((select plantproductsettings.packinggroup from plantproductsettings where plantproductsettings.plant_id = ? and plantproductsettings.product_id = product.product_id), product.packinggroup), "+
            "coalesce((select plantproductsettings.packingproducttype from plantproductsettings where plantproductsettings.plant_id = ? and plantproductsettings.product_id = product.product_id), product.packingproducttype) "+
            "from product, productlistpercustomer, department, distributionpoint "+
            "where product.product_id = ? "+
            "and productlistpercustomer.customer_id = department.customer_id "+
            "and department.department_id = distributionpoint.department_id "+
            "and distributionpoint.distributionpoint_id = ? "+
            "and productlistpercustomer.product_id = product.product_id "+
            "and productlistpercustomer.sizedefinition_id = ? and productlistpercustomer.finishingmethod_id = ? "+
            "and productlistpercustomer.dateinactive >= ? "+
            "and productlistpercustomer.dateactive <= ? ";
                stmt = con.prepareStatement(sqlStatement);
                // Eighteen parameters, bound in placeholder order. Six of them are the current
                // plant, and both date parameters are today, so only entries active today count.
                int index = 1;
                stmt.setLong(index++, this.getSession().getCurrentBusinessUnit().getPlant().getID());
                stmt.setLong(index++, pnl.getSizeDefinition().getID());
                stmt.setLong(index++, this.pdProductListPerCustomer.getSpecialSizeID());
                stmt.setLong(index++, this.getSession().getCurrentBusinessUnit().getPlant().getID());
                stmt.setLong(index++, pnl.getProduct().getID());
                stmt.setLong(index++, pnl.getSizeDefinition().getID());
                stmt.setLong(index++, this.getSession().getCurrentBusinessUnit().getPlant().getID());
                stmt.setLong(index++, pnl.getProduct().getID());
                stmt.setLong(index++, this.pdProductListPerCustomer.getSpecialSizeID());
                stmt.setLong(index++, this.getSession().getCurrentBusinessUnit().getPlant().getID());
                stmt.setLong(index++, this.getSession().getCurrentBusinessUnit().getPlant().getID());
                stmt.setLong(index++, this.getSession().getCurrentBusinessUnit().getPlant().getID());
                stmt.setLong(index++, pnl.getProduct().getID());
                stmt.setLong(index++, dipID);
                stmt.setLong(index++, pnl.getSizeDefinition().getID());
                stmt.setLong(index++, pnl.getFinishingMethod().getID());
                // Today is used here, not the note's delivery date.
                stmt.setDate(index++, Date.valueOf(LocalDate.now()));
                stmt.setDate(index++, Date.valueOf(LocalDate.now()));

                rs = stmt.executeQuery();
                if (rs.next() == false) {
                    // Retry with the special size
                    index = 1;
                    stmt.setLong(index++, this.getSession().getCurrentBusinessUnit().getPlant().getID());
                    stmt.setLong(index++, pnl.getSizeDefinition().getID());
                    stmt.setLong(index++, this.pdProductListPerCustomer.getSpecialSizeID());
                    stmt.setLong(index++, this.getSession().getCurrentBusinessUnit().getPlant().getID());
                    stmt.setLong(index++, pnl.getProduct().getID());
                    stmt.setLong(index++, pnl.getSizeDefinition().getID());
                    stmt.setLong(index++, this.getSession().getCurrentBusinessUnit().getPlant().getID());
                    stmt.setLong(index++, pnl.getProduct().getID());
                    stmt.setLong(index++, this.pdProductListPerCustomer.getSpecialSizeID());
                    stmt.setLong(index++, this.getSession().getCurrentBusinessUnit().getPlant().getID());
                    stmt.setLong(index++, this.getSession().getCurrentBusinessUnit().getPlant().getID());
                    stmt.setLong(index++, this.getSession().getCurrentBusinessUnit().getPlant().getID());
                    stmt.setLong(index++, pnl.getProduct().getID());
                    stmt.setLong(index++, dipID);
                    stmt.setLong(index++, this.pdProductListPerCustomer.getSpecialSizeID());
                    stmt.setLong(index++, pnl.getFinishingMethod().getID());
                    stmt.setDate(index++, Date.valueOf(LocalDate.now()));
                    stmt.setDate(index++, Date.valueOf(LocalDate.now()));
                    rs = stmt.executeQuery();
                    if (rs.next() == false) {
                        // Neither customer list lookup matched, so the last lookup reads plain
                        // product size data with its own five-column layout.
                        stmt.close();
                        //Get the packingsequence and bundlesize
                        sqlStatement =" select "+
                        "coalesce((select plantproductsettings.packingsequence from plantproductsettings where plantproductsettings.plant_id = ? and plantproductsettings.product_id = product.product_id), product.packingsequence), productsize.PACKINGAMOUNT, coalesce((select plantproductsizesettings.packingamount from plantproductsizesettings where plantproductsizesettings.plant_id = ? and plantproductsizesettings.product_id = ? and plantproductsizesettings.sizedefinition_id = ?), -1), product.packingamount, "+
                        "coalesce((select plantproductsettings.maxcartqty from plantproductsettings where plantproductsettings.plant_id = ? and plantproductsettings.product_id = product.product_id), product.maxcartqty), "+
                        "coalesce((select plantproductsettings.packinggroup from plantproductsettings where plantproductsettings.plant_id = ? and plantproductsettings.product_id = product.product_id), product.packinggroup), "+
                        "coalesce((select plantproductsettings.packingproducttype from plantproductsettings where plantproductsettings.plant_id = ? and plantproductsettings.product_id = product.product_id), product.packingproducttype) "+
                        "from product, productsize "+
                        "where product.product_id = ? "+
                        "and productsize.product_id = product.product_ID "+
                        "and productsize.sizedefinition_id = ? ";
                        stmt = con.prepareStatement(sqlStatement);
                        // Nine parameters: columns 1, 3, 5, 6 and 7 each take the plant, column 3
                        // also takes product and size, and the where clause takes product and
                        // size.
                        index = 1;
                        stmt.setLong(index++, this.getSession().getCurrentBusinessUnit().getPlant().getID());
                        stmt.setLong(index++, this.getSession().getCurrentBusinessUnit().getPlant().getID());
                        stmt.setLong(index++, pnl.getProduct().getID());
                        stmt.setLong(index++, pnl.getSizeDefinition().getID());
                        stmt.setLong(index++, this.getSession().getCurrentBusinessUnit().getPlant().getID());
                        stmt.setLong(index++, this.getSession().getCurrentBusinessUnit().getPlant().getID());
                        stmt.setLong(index++, this.getSession().getCurrentBusinessUnit().getPlant().getID());
                        stmt.setLong(index++, pnl.getProduct().getID());
                        stmt.setLong(index++, pnl.getSizeDefinition().getID());
                        rs = stmt.executeQuery();

                        if (rs.next()) {
                            pnl.setPackingSequence(rs.getInt(1));
                            // In this layout the plant amount (column 3) wins when it is zero or
                            // more. Otherwise the product size amount is used if it is positive,
                            // and otherwise the product amount. For example, -1, 12, 10 gives 12.
                            bundleSize = rs.getInt(3);
                            if (bundleSize >= 0) pnl.setBundleQty(bundleSize);
                            else {
                                bundleSize = rs.getInt(2);
                                if (bundleSize > 0) pnl.setBundleQty(bundleSize);
                                else pnl.setBundleQty(rs.getInt(4));
                            }
                            pnl.getProduct().setMaxCartQty(rs.getInt(5));
                            pnl.getProduct().setPackingGroup(rs.getInt(6));
                            pnl.getProduct().setPackingProductType(rs.getInt(7));
                            return pnl;
                        } else {
                            return pnl;
                        }
                    }
                }
            // Reached when one of the customer list lookups returned a row.
            pnl.setPackingSequence(rs.getInt(1));
            // Bundle quantity priority: a positive customer bundle size, then the plant amount for
            // the exact size, then the plant amount for the special size, then the product size
            // amounts, then the product amount. getInt returns 0 for SQL null, so a missing
            // customer bundle size falls through. Plant amounts are accepted at zero because -1
            // marks "no setting", while the other amounts must be positive. For example, 0, 5, 10,
            // 15 gives 5 from the product size.
            bundleSize = rs.getInt(2);
            if (bundleSize > 0) pnl.setBundleQty(bundleSize);
            else {
                bundleSize = rs.getInt(5);
                if (bundleSize >= 0) pnl.setBundleQty(bundleSize);
                    else {
                        bundleSize = rs.getInt(6);
                        if (bundleSize >= 0) pnl.setBundleQty(bundleSize);
                        else {
                            bundleSize = rs.getInt(3);
                            if (bundleSize > 0) pnl.setBundleQty(bundleSize);
                            else {
                                bundleSize = rs.getInt(4);
                                if (bundleSize > 0) pnl.setBundleQty(bundleSize);
                                else pnl.setBundleQty(rs.getInt(7));
                            }
                        }
                    }
            }
            pnl.getProduct().setMaxCartQty(rs.getInt(8));
            pnl.getProduct().setPackingGroup(rs.getInt(9));
            pnl.getProduct().setPackingProductType(rs.getInt(10));
            return pnl;
        } catch(Exception e) {
            ExceptionHandlerServer.handle(e);
            return pnl;
        }finally{
            DbUtils.close(rs, stmt);
        }
    }
}
