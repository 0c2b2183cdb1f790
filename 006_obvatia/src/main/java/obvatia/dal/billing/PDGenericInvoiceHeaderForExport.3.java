package obvatia.dal.billing;

import obvatia.bl.DescriptionObject;
import obvatia.bl.Main;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.InvoiceLine;
import obvatia.bl.billing.InvoiceLineProduct;
import obvatia.bl.billing.InvoiceLineType;
import obvatia.bl.billing.InvoiceLineVarious;
import obvatia.bl.billing.PosFinancialInterface;
import obvatia.bl.billing.TurnoverGroup;
import obvatia.bl.contract.ContractsPerCustomer;
import obvatia.bl.customer.Address;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerBillingInfo;
import obvatia.bl.customer.Debtor;
import obvatia.bl.customer.Language;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.Wearer;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Plant;
import obvatia.bl.product.Product;
import obvatia.bl.product.ProductGroup;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.contract.PDContractsPerCustomer;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

@Repository
public class PDGenericInvoiceHeaderForExport extends PersistenceDelegate {
    private PDContractsPerCustomer pdContractsPerCustomer;
    
    public ArrayList getInvoicesForPosExport() throws ServerArchipelException{
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList data = null;
        // Column order here must match the idx reads in the loop below. The district subselect
        // must return at most one row per customer.
        String sqlStatement = "select ih.invoiceheader_id, ih.invoicenumber, ih.invoicedate, ih.paythisamount, \n" +
                "       ih.billtocustomer_link_id, ih.billtocustomernumber, \n" +
                "       (select cbi.district from customerbillinginfo cbi where cbi.customer_id = ih.billtocustomer_link_id), \n" +
                "        ih.invoicebusinessunit_id, bu.code \n" +
                "        ,ih.deltocustomer_link_id, ih.deltocustomernumber, ih.PURCHASEORDER from invoiceheader ih, status st, businessunit bu \n" +
                " where ih.documenttype = ? \n" +
                "       and ih.status_id = st.status_id \n" +
                "       and st.code = ? and st.statustype = ? \n" +
                "       and ih.exported = 'N' \n" +
                "       and nvl(ih.parentinvoiceheader_id, 0) = 0  \n" +
                "       and ih.invoicebusinessunit_id = bu.businessunit_id \n" +
                " order by ih.invoicenumber, ih.invoiceheader_id ";
        try {
            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            // The parameters are the document type 1 and status code "2" of status type "IN". The
            // query also takes only invoices not yet exported and without a parent invoice.
            stmt.setInt(idx++, 1);
            stmt.setString(idx++, "2");
            stmt.setString(idx++, "IN");
            InvoiceHeader ih = null;
            data = new ArrayList();
            rs = stmt.executeQuery();
            while (rs.next()) {
                idx = 1;
                ih = new InvoiceHeader(rs.getLong(idx++));
                ih.setInvoiceNumber(rs.getLong(idx++));
                ih.setInvoiceDate(rs.getDate(idx++));
                ih.setPayThisAmount(rs.getDouble(idx++));
                ih.setDebtor(new Debtor(rs.getLong(idx++)));
                ih.getDebtor().setNumber(rs.getLong(idx++));
                ih.getDebtor().setCustomerBillingInfo(new CustomerBillingInfo(ih.getDebtor().getID()));
                ih.getDebtor().getCustomerBillingInfo().setDistrict(rs.getInt(idx++));
                ih.setInvoiceBusinessUnit(new BusinessUnit(rs.getLong(idx++)));
                ih.getInvoiceBusinessUnit().setCode(rs.getString(idx++));
                ih.setCustomer(new Customer(rs.getLong(idx++)));
                ih.getCustomer().setNumber(rs.getLong(idx++));
                ih.setPurchaseOrder(rs.getString(idx++));
                data.add(ih);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        // Returns null when the query fails and the error is handled.
        return data;
    }

    public ArrayList getInvoiceLinesForPosExport(long invoiceID) throws ServerArchipelException{
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList data = null;
        String sqlStatement =   "select il.invoiceline_id, ilp.invoiceline_id, \n" +
                                "        il.linenumber, il.code, il.description, il.amount, \n" +
                                "        ilp.wearernumber, ilp.wearername, \n" +
                                "        tg.turnovergroup_id, tg.code, \n" +
                                "        il.adjustmentreason_id, il.adjustedamount, il.billedqty, il.price \n" +
                                " from invoiceline il left outer join invoicelineproduct ilp on il.invoiceline_id = ilp.invoiceline_id \n" +
                                "                     left outer join turnovergroup tg on il.turnovergroup_id = tg.turnovergroup_id \n" +
                                " where il.invoiceheader_id = ? \n" +
                                "       and il.extend = 'Y' \n" +
                                "       and (il.amount <> 0 OR il.adjustedamount <> 0) \n" +
                                " order by il.linenumber ";
        try {
            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            stmt.setLong(idx++, invoiceID);
            InvoiceLine line = null;
            long id = -1;    
            long lineID = -1;
            data = new ArrayList();
            rs = stmt.executeQuery();
            while (rs.next()) {
                idx = 1;
                lineID = rs.getLong(idx++);
                id = rs.getLong(idx++);
                // A null invoicelineproduct id from the outer join marks a line with no product
                // row, which becomes a various line.
                if (rs.wasNull()){
                    line = new InvoiceLineVarious(lineID);
                } else {
                    line = new InvoiceLineProduct(lineID);
                }
                line.setLineNumber(rs.getInt(idx++));
                line.setCode(rs.getString(idx++));
                line.setDescription(rs.getString(idx++));
                line.setAmount(rs.getDouble(idx++));
                if (line instanceof InvoiceLineProduct){
                    id = rs.getLong(idx++);
                    if (!rs.wasNull()){
                         ((InvoiceLineProduct) line).setWearerEmployment(new WearerEmployment());
                         ((InvoiceLineProduct) line).getWearerEmployment().setWearer(new Wearer());
                         ((InvoiceLineProduct) line).getWearerEmployment().getWearer().setWearerNumber(id);
                         ((InvoiceLineProduct) line).getWearerEmployment().getWearer().setFullName(rs.getString(idx++));
                    } else {
                        ((InvoiceLineProduct) line).setWearerEmployment(null);
                        // Skips the wearer name column when the wearer number is null.
                        idx++;
                    }
                } else {
                    // Various lines skip the wearer number and wearer name columns so that idx
                    // stays aligned with the turnover group column.
                    idx++; idx++;
                }
                // TurnoverGroup
                id = rs.getLong(idx++);
                if (!rs.wasNull()){
                    line.setTurnoverGroup(new TurnoverGroup(id));
                    line.getTurnoverGroup().setCode(rs.getString(idx++));
                } else {
                    // Skips the turnover group code when the outer join found no group.
                    idx++;
                }
                // Reason Code adjustment
                long reasonCodeID = rs.getLong(idx++);
                // The adjustment reason is set only when present. The amount columns that follow
                // read 0 when they are null.
                if (!rs.wasNull()){
                    line.setAdjustmentReason(new ReasonCode(reasonCodeID));
                }
                line.setAdjustmentAmount(rs.getDouble(idx++));
                line.setBilledQty(rs.getDouble(idx++));
                line.setPrice(rs.getDouble(idx++));
                
                data.add(line);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return data;
    }
    
    public void updateInvoiceForPosExport(long invoiceID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        long sysUserID = getSession().getSysUserProfile().getID();
        // The same local time is written as the change timestamp, and the current session user is
        // written as the changer.
        Timestamp timeStamp = Timestamp.valueOf(LocalDateTime.now());
        try {
            String sqlStatement = "UPDATE INVOICEHEADER \n" +
                                  " SET EXPORTED = 'Y', SYSTEMUSER_ID = ?, TIMESTAMP = ? \n" +
                                  " WHERE INVOICEHEADER_ID = ? ";
            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            stmt.setLong(index++, sysUserID);
            stmt.setTimestamp(index++, timeStamp);
            stmt.setLong(index++, invoiceID);
            // Only this header row is flagged exported; child invoices and lines are not touched.
            stmt.executeUpdate();
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }
    }
    
    public ArrayList getDailyInvoicesForPosExport(Plant plant, OutputStreamWriter osw, FileWriter log) throws ServerArchipelException{
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        PreparedStatement stmtUpdate = null;
        ArrayList data = new ArrayList();
        String sqlStatement = null;
        long recordExported = 0;   
        long errors = 0;
        long expOk = 0;
        ArrayList resultArray = new ArrayList();
        
        try {
            // Only invoices with both a bill-to and a deliver-to link, and with no daily-export
            // date yet, are selected. A null date is compared through the sentinel date
            // 01/01/0001.
            sqlStatement =      " select ih.invoiceheader_id, ih.invoicenumber, ih.invoicedate, ih.paythisamount, \n" +
                                "       ih.billtocustomer_link_id, c1.customernumber, cc1.legacycustomernumber, ih.deltocustomer_link_id," +
                                "       ih.deltocustomername, cc2.legacycustomernumber, c2.customernumber, \n" +  
                                "        il.invoiceline_id, ilp.invoiceline_id,  \n" +
                                "       il.code, il.description, il.billedqty, il.amount, \n" +
                                "       ilp.billingmethod, ilp.wearernumber,  ilp.wearername," +
                                "       (select pg.legacyproductgroupcode from product_link pl, product p, productgroup pg \n" +
                                "       where pl.product_link_id  = ilp.product_link_id and p.product_id = pl.product_id and \n" +
                                "             p.productgroup_id = pg.productgroup_id and ilp.invoiceline_id = il.invoiceline_id),\n" +
                                "      il.invoicelinetype_id, (select ilt_desc.description from  invoicelinetype_desc ilt_desc \n" +
                                "       where ilt_desc.invoicelinetype_id = ilt.invoicelinetype_id  and ilt_desc.language_id = ?) \n" +
                                "       , ilt.type " +
                                "       ,(select count(pg.productgroup_id) from product_link pl, product p, productgroup pg " +
                                "                  where pl.product_link_id  = ilp.product_link_id and p.product_id = pl.product_id and " +
                                "                        p.productgroup_id = pg.productgroup_id and ilp.invoiceline_id = il.invoiceline_id ) " +
                                ", ilp.deliveryschemecode, " +
                                "   il.adjustmentreason_id, il.adjustedamount, il.adjustmentbilledqty, " +
                                "        ih.invoicebusinessunit_id, bu.code, " +
                                "       ih.deltostreet, ih.deltostreet2, ih.deltostate, ih.deltocity, ih.deltozipcode " +
                                " from invoiceheader ih, status st, businessunit bu, customer_link c1, customer cc1, customer_link c2, customer cc2, invoiceheaderextrainfo ihe , \n" +
                                " invoicelinetype ilt," +
                                "      invoiceline il left outer join invoicelineproduct ilp on il.invoiceline_id = ilp.invoiceline_id \n" +
                                " where    ih.documenttype = ? and \n" +
                                "      ih.status_id = st.status_id \n" +
                                "      and st.code = ? and st.statustype = ? \n" +
                                "      and ih.invoicebusinessunit_id = bu.businessunit_id \n" +
                                "       and nvl(ih.parentinvoiceheader_id, 0) = 0 \n" +
                                "      and ih.invoiceheader_id = il.invoiceheader_id \n" +
                                "       and ih.billtocustomer_link_id is not null and ih.deltocustomer_link_id is not null" +
                                "       and c1.customer_link_id =  ih.billtocustomer_link_id" +
                                "       and c2.customer_link_id = ih.deltocustomer_link_id" +
                                "       and c2.customer_id = cc2.customer_id" +
                                "       and c1.customer_id = cc1.customer_id" +
                                "       and il.extend = 'Y' and ilt.invoicelinetype_id = il.invoicelinetype_id " +
                                "       and nvl(ihe.expdatedailysystem, to_date('01/01/0001','dd/mm/yyyy')) = to_date('01/01/0001','dd/mm/yyyy')" +  
                                "       and ihe.invoiceheader_id = ih.invoiceheader_id " +     
                                " order by ih.invoicenumber, ih.invoiceheader_id, il.linenumber ";
            
            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            stmt.setLong(idx++, plant.getLanguage().getID());
            stmt.setInt(idx++, 1);
            stmt.setString(idx++, "2");
            stmt.setString(idx++, "IN");
            
            stmtUpdate = con.prepareStatement("UPDATE INVOICEHEADEREXTRAINFO \n" +
                                  " SET EXPDATEDAILYSYSTEM = ? WHERE INVOICEHEADER_ID = ? ");
            
            int index = 1;
            // Each invoice exported in this run is stamped with today's date, which keeps it out
            // of later runs.
            stmtUpdate.setDate(1, Date.valueOf(LocalDate.now()));
            
            InvoiceLine line = null;
            InvoiceHeader ih = null;
            long prevID = -1;
            long id = -1;    
            long lineID = -1;
            data = new ArrayList();
            rs = stmt.executeQuery();
            while (rs.next()) {
                idx = 1;
                id = rs.getLong(idx++);
                // The first column of every row is the header id; prevID starts at -1 so the first
                // row always opens a new invoice.
                if (id != prevID){// new invoice
                    // A change of header id means the previous invoice has all its lines, so it is
                    // exported before the new header is built. Rows must stay ordered by header id
                    // for this grouping to hold.
                    if (prevID != -1 && ih != null && ih.getInvoiceLines() != null){ // previous invoice ready to be exported
                        // Set house number
                        try {
                            // A failure while finding the contract's sales person is swallowed, so
                            // the invoice is still exported, keeping any house number already set
                            // or the default.
                            ContractsPerCustomer maContract = pdContractsPerCustomer.getActiveContract(ih.getDebtor().getID(), ih.getInvoiceDate());
                            if (maContract != null && maContract.getSalesPerson() != null){
                                ih.setHouseNumber(maContract.getSalesPerson().getEmployeeNumber());
                            } else {
                                ih.setHouseNumber(-1L);
                            }
                        } catch (Exception e){
                            // If it exhibits any error during gathering of emp. number, we continue
                        }
                        
                        // The result list holds the count of exported records at index 0 and the
                        // count of errors at index 1, both read as long. The invoice is stamped as
                        // exported only when at least one record went out.
                        resultArray = Main.getBean(PosFinancialInterface.class).exportoneInvDailyLine(plant, ih, osw, log);
                        expOk = (long)resultArray.get(0);
                        errors += (long)resultArray.get(1);
                        if (expOk >= 1){
                            recordExported += expOk;
                            // Parameter 1 (today's date) was bound once before the loop; only the
                            // invoice id changes per call.
                            stmtUpdate.setLong(2, ih.getID());
                            stmtUpdate.executeUpdate();
                        }
                    }
                    
                    prevID = id;
                    ih = new InvoiceHeader(id);
                    ih.setInvoiceNumber(rs.getLong(idx++));
                    ih.setInvoiceDate(rs.getDate(idx++));
                    ih.setPayThisAmount(rs.getDouble(idx++));
                    ih.setCustomer(new Customer(rs.getLong(idx++)));
                    ih.getCustomer().setNumber(rs.getLong(idx++));
                    ih.getCustomer().setLegacyCustomerNumber(rs.getString(idx++));
                    ih.setDebtor(new Debtor(rs.getLong(idx++)));
                    ih.getDebtor().setName(rs.getString(idx++));
                    ih.getDebtor().setLegacyCustomerNumber(rs.getString(idx++));
                    ih.getDebtor().setNumber(rs.getLong(idx++));
                    ih.setInvoiceLines(new ArrayList());
                } else { // continue of previous invoice
                    // Later rows of an invoice skip the eleven header columns and resume at column
                    // 12, the bill-line id; this works only while the header columns stay first
                    // and number exactly eleven in the select list.
                    idx = 12;   // move on to line data
                }
                lineID = rs.getLong(idx++);
                id = rs.getLong(idx++);
                if (rs.wasNull()){
                    line = new InvoiceLineVarious(lineID);
                } else {
                    // The product line is built with the invoicelineproduct id rather than the
                    // invoiceline id; in this join the two are equal whenever the product row
                    // exists.
                    line = new InvoiceLineProduct(id);
                }
                line.setCode(rs.getString(idx++));
                line.setDescription(rs.getString(idx++));
                line.setBilledQty(rs.getDouble(idx++));
                line.setAmount(rs.getDouble(idx++));
                if (line instanceof InvoiceLineProduct){
                    ((InvoiceLineProduct) line).setBillingMethod(rs.getInt(idx++));
                    ((InvoiceLineProduct) line).setWearerEmployment(new WearerEmployment());
                    ((InvoiceLineProduct) line).getWearerEmployment().setWearer(new Wearer());
                    // A null wearer number is stored as -1, so product lines always carry a wearer
                    // object.
                    long idwearer = rs.getLong(idx++);
                    if (!rs.wasNull()){
                        ((InvoiceLineProduct) line).getWearerEmployment().getWearer().setWearerNumber(idwearer);
                    } else {
                        ((InvoiceLineProduct) line).getWearerEmployment().getWearer().setWearerNumber(-1L);
                    }
                    ((InvoiceLineProduct) line).getWearerEmployment().getWearer().setFullName(rs.getString(idx++));
                    String prodCode = rs.getString(idx++);
                    if (!rs.wasNull()){
                        ((InvoiceLineProduct) line).setProduct(new Product());
                        ((InvoiceLineProduct) line).getProduct().setProductGroup(new ProductGroup());
                        ((InvoiceLineProduct) line).getProduct().getProductGroup().setLegacyProductGroupCode(prodCode);
                    } else {
                        // Column 25 is the product group count. A null group code with count 0
                        // means no product link, so the product is left null; a nonzero count
                        // means a product exists whose legacy group code is itself null.
                        long count = rs.getLong(25);
                        if (count == 0){
                            ((InvoiceLineProduct) line).setProduct(null);
                        } else {
                            ((InvoiceLineProduct) line).setProduct(new Product());
                            ((InvoiceLineProduct) line).getProduct().setProductGroup(new ProductGroup());
                            ((InvoiceLineProduct) line).getProduct().getProductGroup().setLegacyProductGroupCode(null);
                        }
                    }
                    // Delivery scheme
                    ((InvoiceLineProduct) line).setDeliverySchemeCode(rs.getString(26));
                }
                // Reason Code adjustment
                long reasonCodeID = rs.getLong(27);
                if (!rs.wasNull()){
                    line.setAdjustmentReason(new ReasonCode(reasonCodeID));
                }
                line.setAdjustmentAmount(rs.getDouble(28));
                line.setAdjustmentBilledQty(rs.getLong(29));
                
                // Columns 22 to 29 are read by fixed position above and below, so idx is reset to
                // 30, the business unit id. Any change to the select list must keep these absolute
                // positions in step.
                idx = 30;
                // InvoiceLineType
                long invLineTypeID = rs.getLong(22);
                if (!rs.wasNull()){
                    line.setInvoiceLineType(new InvoiceLineType(invLineTypeID));
                    line.getInvoiceLineType().setType(rs.getInt(24));
                    String invLineType = rs.getString(23);
                    // The description is stored under the plant's language, the same one bound as
                    // the first query parameter.
                    line.getInvoiceLineType().addDescription(new DescriptionObject('X', new Language(plant.getLanguage().getID()), invLineType));
                }
               
                // Business Unit
                ih.setInvoiceBusinessUnit(new BusinessUnit(rs.getLong(idx++)));
                ih.getInvoiceBusinessUnit().setCode(rs.getString(idx++));
                // Delivery address
                ih.setDeliveryAddress(new Address());
                ih.getDeliveryAddress().setStreet   (rs.getString(idx++));
                ih.getDeliveryAddress().setStreet2  (rs.getString(idx++));
                ih.getDeliveryAddress().setState    (rs.getString(idx++));
                ih.getDeliveryAddress().setCity     (rs.getString(idx++));
                String zipCode = rs.getString(idx++);
                // A null zip code becomes an empty string; other address parts may stay null.
                if (rs.wasNull()){
                    ih.getDeliveryAddress().setZipCode("");
                } else {
                    ih.getDeliveryAddress().setZipCode(zipCode);
                }                
                
                ih.getInvoiceLines().add(line);
            }// end of records read. Need to handle last invoice too
            // The last invoice never meets a header change inside the loop, so it is exported here
            // after the rows run out. An empty result leaves ih null and nothing is exported.
            if (ih != null && ih.getInvoiceLines() != null){
                // Set house number
                try {
                    ContractsPerCustomer maContract = pdContractsPerCustomer.getActiveContract(ih.getDebtor().getID(), ih.getInvoiceDate());
                    if (maContract != null && maContract.getSalesPerson() != null){
                        ih.setHouseNumber(maContract.getSalesPerson().getEmployeeNumber());
                    } else {
                        ih.setHouseNumber(-1L);
                    }
                } catch (Exception e){
                    // If it exhibits any error during gathering of emp. number, we continue
                }
                resultArray = Main.getBean(PosFinancialInterface.class).exportoneInvDailyLine(plant, ih, osw, log);
                expOk = (long)resultArray.get(0);
                errors += (long)resultArray.get(1);
                if (expOk >= 1){
                    recordExported += expOk;
                    stmtUpdate.setLong(2, ih.getID());     
                    stmtUpdate.executeUpdate();
                }
            }
            // The returned list holds the total records exported, then the total errors. It is
            // null when an SQL or IO error was handled.
            data.add(recordExported);
            data.add(errors);
            
        } catch (SQLException | IOException e) {
            ExceptionHandlerServer.handle(e);
            return null;
        } finally {
            try {
                DbUtils.close(rs, stmt);
                // stmtUpdate is closed separately because DbUtils.close is given only the select's
                // result set and statement.
                if (stmtUpdate != null)
                    stmtUpdate.close();
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            }
        }
        return data;
    }
}
