package obvatia.dal.billing;
import obvatia.bl.PersistentObject;
import obvatia.bl.billing.InvoiceFrequency;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.LegalEntity;
import obvatia.bl.customer.ContactPerson;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Debtor;
import obvatia.bl.customer.Language;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Plant;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SendReportsFromServer;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.springframework.stereotype.Repository;

/**
 * Handles invoice header data for export: the email status and EDI update statements, the
 * invoice query for PDF archiving, and the calls to stored procedures that export invoice
 * data to external systems.
 */
@Repository
public class PDGenericInvoiceHeaderForExport extends PersistenceDelegate {



    /**
     * Update the invoiceheaders list to EMAILSTATUS 1.
     * @param invoiceHeaders
     * @throws ServerArchipelException
     */
    public void updateInvoiceHeaderEmailStatus(ArrayList<Long> invoiceHeaders) throws ServerArchipelException {
        // Null or empty input returns at once; an empty IN list would be invalid SQL.
        if (invoiceHeaders == null || invoiceHeaders.isEmpty()) return;

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        String sqlStatement = null;
        try {

            // The IN list has one placeholder per id, so the id binds start at index 4 after the
            // three fixed SET parameters.
            sqlStatement = "update INVOICEHEADER " +
                    "set EMAILSTATUS     =  ? , SYSTEMUSER_ID   = ?, TIMESTAMP       = ? " +
                    "where INVOICEHEADER_ID in (" + getParams(invoiceHeaders.size()) + ")";

            stmt = con.prepareStatement(sqlStatement);

            // EMAILSTATUS is always set to 1; user and timestamp record who changed it and when.
            stmt.setInt(1, 1);
            stmt.setLong(2, getSession().getSysUserProfile().getID());
            stmt.setTimestamp(3, Timestamp.valueOf(LocalDateTime.now()));

            for (int i = 0; i < invoiceHeaders.size(); i++) {
                stmt.setLong(i + 4, invoiceHeaders.get(i));
            }

            stmt.executeUpdate();
            // Commits here, so the update is persisted independently of any surrounding work on
            // the same transaction connection.
            Transaction.commit();


        } catch (SQLException ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(stmt);
        }
    }

    /**
     * Returns the invoice headers of the given plant that are due for PDF archiving, one object
     * per row with only the fields needed for export filled in.
     */
    public ArrayList exportToSaperionPDFArchiving(SendReportsFromServer sendReportsFromServer,Plant plant) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs          = null;
        ArrayList<InvoiceHeader> invoicesToBeExported = new ArrayList<>();

        try{
            // The parent invoice is outer joined so invoices without a parent are still returned;
            // all other tables are inner joined, so an invoice lacking a business unit, customer,
            // language or frequency is left out.
            String sqlStatement =
                    "select ih.invoiceheader_id,\n" +
                            "       ih.invoicenumber,\n" +
                            "       bu.code,\n" +
                            "       pih.invoiceheader_id,\n" +
                            "       pih.invoicenumber,\n" +
                            "       delt.customernumber,\n" +
                            "       l.language_id,\n" +
                            "       l.code,\n" +
                            "       debt.customer_id,\n" +
                            "       debt.customernumber,\n" +
                            "       debt.name,\n" +
                            "       ih.invoicedate,\n" +
                            "       ih.splitupcode,\n" +
                            "       ih.invoicefrequency_id,\n" +
                            "       ifq.invoicefrequencynumber,\n" +
                            "       ih.extraname1,\n" +
                            "       ih.zipcode, \n" +
                            "       ih.city, \n" +
                            "       ih.endyear, \n" +
                            "       bu.legalentity_id, \n" +
                            "       (select le.code \n" +
                            "          from legalentity le \n" +
                            "         where le.legalentity_id = bu.legalentity_id), \n" +
                            "       ih.splitlevel, ih.splitupdescription, ih.contactpersonname," +
                            "\t\t\t\tdelt.name, delt.legacycustomernumber" +
                            "   from invoiceheader ih\n" +
                            "  left outer join invoiceheader pih\n" +
                            "    on ih.parentinvoiceheader_id = pih.invoiceheader_id,"+
                            " businessunit bu,\n" +
                            " customer debt,"+
                            " customer delt,"+
                            " languages l," +
                            " invoicefrequency ifq\n" +
                            " where ih.invoicebusinessunit_id = bu.businessunit_id\n" +
                            "   and ih.deltocustomer_link_id = delt.customer_id\n" +
                            "   and delt.language_id = l.language_id\n" +
                            "   and ih.billtocustomer_link_id = debt.customer_id\n" +
                            "   and ih.invoicefrequency_id = ifq.invoicefrequency_id\n" +
                            "   and bu.plant_id = ?\n" +
                            "   and ih.documenttype = ?\n" +
                            "   and ih.status_id = (select s.status_id\n" +
                            "                         from status s\n" +
                            "                        where s.statustype = ?\n" +
                            "                          and s.code = ?)\n" +
                            "   and ih.pdfarchived = ?\n";

            stmt = con.prepareStatement(sqlStatement);

            // Binds in order: plant id, documenttype 1, status type "IN", status code "2",
            // pdfarchived "N". Only invoices not yet archived in that plant and status are
            // returned.
            int idx = 1;
            stmt.setLong(idx++, plant.getID());
            stmt.setInt(idx++, 1);
            stmt.setString(idx++, "IN");
            stmt.setString(idx++, "2");
            stmt.setString(idx++,"N");


            rs = stmt.executeQuery();

            InvoiceHeader ih = null;
            while(rs.next()) {
                // Column reads depend strictly on the select list order; adding or moving a
                // selected column requires shifting every read after it.
                idx = 1;
                long id = rs.getLong(idx++);

                ih = new InvoiceHeader(id);

                ih.setInvoiceNumber(rs.getLong(idx++));

                BusinessUnit invoiceBU = new BusinessUnit();
                invoiceBU.setCode(rs.getString(idx++));
                ih.setInvoiceBusinessUnit(invoiceBU);

                // Nullable column from the left outer join: when there is no parent invoice, both
                // parent fields get -999 and idx still advances past the parent number column so
                // later columns keep their positions.
                id = rs.getLong(idx++);
                if(!rs.wasNull()) {
                    ih.setParentInvoiceHeaderID(id);
                    ih.setParentInvoiceHeaderNumber(rs.getLong(idx++));
                }else {
                    ih.setParentInvoiceHeaderID(-999L);
                    ih.setParentInvoiceHeaderNumber(-999L);
                    // Skips the unread parent invoice number column; without it every following
                    // getter reads the wrong column.
                    idx++;
                }

                Customer delToCust = new Customer();
                delToCust.setNumber(rs.getLong(idx++));
                Language language = new Language(rs.getLong(idx++));
                language.setCode(rs.getString(idx++));
                delToCust.setLanguage(language);
                ih.setCustomer(delToCust);

                Customer billToCust = new Customer(rs.getLong(idx++));
                billToCust.setNumber(rs.getLong(idx++));
                billToCust.setName(rs.getString(idx++));
                ih.setBillToCustomer(billToCust);

                // The debtor takes its id and number from the bill-to customer rather than from
                // separate columns.
                ih.setDebtor(new Debtor(ih.getBillToCustomer().getID()));
                ih.getDebtor().setNumber(ih.getBillToCustomer().getNumber());

                ih.setInvoiceDate(rs.getDate(idx++));

                ih.setSplitUpCode(rs.getString(idx++));

                InvoiceFrequency frequency = new InvoiceFrequency(rs.getLong(idx++));
                frequency.setInvoiceFrequencyNumber(rs.getInt(idx++));
                ih.setInvoiceFrequency(frequency);

                ih.setExtraName1(rs.getString(idx++));

                ih.setZipCode(rs.getString(idx++));

                ih.setCity(rs.getString(idx++));

                ih.setEndYear(rs.getInt(idx++));

                // The legal entity code column is read only when the id is not null; otherwise idx
                // must still step past it to keep the remaining reads aligned.
                long legalEntityId = rs.getLong(idx++);
                if (!rs.wasNull()) {
                    ih.getInvoiceBusinessUnit().setLegalEntity(new LegalEntity(legalEntityId));
                    ih.getInvoiceBusinessUnit().getLegalEntity().setCode(rs.getString(idx++));
                } else {
                    ih.getInvoiceBusinessUnit().setLegalEntity(null);
                    idx++;
                }

                ih.setSplitLevel(rs.getInt(idx++));
                ih.setSplitUpDesc(rs.getString(idx++));

                ih.setContactPerson(new ContactPerson());
                ih.getContactPerson().setName(rs.getString(idx++));

                // The delivery customer's name and legacy number come from the last two columns,
                // read after the contact person name, even though the customer object was built
                // earlier.
                delToCust.setName(rs.getString(idx++));
                delToCust.setLegacyCustomerNumber(rs.getString(idx++));

                invoicesToBeExported.add(ih);
            }

        }catch(Exception e) {
            // Any exception is passed to the handler; if it does not rethrow, the list built so
            // far is returned, possibly partial.
            ExceptionHandlerServer.handle(e);
        }finally{
            DbUtils.close(rs, stmt);
        }

        return invoicesToBeExported;
    }

    /**
     * Update the edidate in INVOICEHEADEREDIINFO to null
     * @param invoiceHeaders
     * @throws ServerArchipelException
     */
    public void updateInvoiceHeaderEdiInfoForResendOIOUBL(ArrayList<InvoiceHeader> invoiceHeaders) throws ServerArchipelException {
        // Clears edidate so these invoices are picked up again for OIOUBL sending; one execution
        // per invoice, with no commit in this method.
        String sqlUpdate = "UPDATE invoiceheaderediinfo ihei SET ihei.edidate = null WHERE ihei.invoiceheader_id = ? ";
        Connection con = null;
        PreparedStatement stmt = null;
        try {
            con = Transaction.getConnection();
            stmt = con.prepareStatement(sqlUpdate);
            // A null list throws here and goes to the exception handler; an empty list does
            // nothing.
            for (InvoiceHeader ih : invoiceHeaders) {
                stmt.setLong(1, ih.getID());
                stmt.executeUpdate();
            }
        }catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }
    }

    /**
     * Runs the PocWin4 export for the session's current business unit. SQL errors are not handled
     * here and propagate to the caller.
     */
    public void exportToPocWin4(long systemUser_ID, String exportCustomers, String exportInvoices) throws SQLException {

        Connection conn = null;
        CallableStatement stmt = null;

        try{
            conn = Transaction.getConnection();
            stmt = conn.prepareCall("{call PACK_POCWIN.Export2PocWin4 (?, ?, ?, ?)}");

            int idx = 1;
            stmt.setLong(idx++,getSession().getCurrentBusinessUnit().getID());
            stmt.setLong(idx++,systemUser_ID);
            stmt.setString(idx++,exportCustomers);
            stmt.setString(idx++,exportInvoices);

            stmt.execute();

        }finally { 
            DbUtils.close(stmt);
        }
    }

    public void exportInvoicesOIOUBL(long absLogProcessJobPartID) throws SQLException {

        Connection conn = null;
        CallableStatement stmt = null;

        try{
            conn = Transaction.getConnection();
            stmt = conn.prepareCall("{call EXPORTINVOICESOIOUBL(?, ?, ?, ?, ?)}");

            int idx = 1;
            // The first and fourth procedure parameters are always passed as null.
            stmt.setNull(idx++, Types.NUMERIC);
            stmt.setLong(idx++,absLogProcessJobPartID);
            stmt.setLong(idx++,getSession().getCurrentBusinessUnit().getID());
            stmt.setNull(idx++, Types.NUMERIC);
            // The target name is built from the business unit code, for example code "DK1" gives
            // "ABS1_OIOUBL_DK1".
            stmt.setString(idx++,"ABS1_OIOUBL_" + getSession().getCurrentBusinessUnit().getCode());

            stmt.execute();

        }finally {
            DbUtils.close(stmt);
        }
    }

    public Map<Integer,Object> exportToFinanceSun(long systemUser_ID, int period) throws SQLException {

        Connection conn = null;
        CallableStatement stmt = null;
        Map<Integer,Object> map = new HashMap<>();

        try{
            conn = Transaction.getConnection();
            stmt = conn.prepareCall("{call EXPORT2FINANCESUN(?, ?, ?, ?, ?)}");

            int idx = 1;
            stmt.setLong(idx++,getSession().getCurrentBusinessUnit().getID());
            stmt.setLong(idx++,systemUser_ID);
            // The period is passed as text here, for example 202403 becomes "202403", whereas the
            // BGG export binds it as an integer.
            stmt.setString(idx++,"" + period);
            stmt.registerOutParameter(idx++,Types.INTEGER);
            stmt.registerOutParameter(idx++,Types.VARCHAR);

            stmt.execute();

            // Map keys are the procedure parameter positions of the out values: 4 holds the
            // integer result and 5 the text.
            map.put(4, stmt.getInt(4));
            map.put(5, stmt.getString(5));
        }finally {
            DbUtils.close(stmt);
        }

        return map;
    }

    public Map<Integer,Object> exportToBGG(long systemUser_ID, int period) throws SQLException {

        Connection conn = null;
        CallableStatement stmt = null;
        Map<Integer,Object> map = new HashMap<>();

        try{
            conn = Transaction.getConnection();
            stmt = conn.prepareCall("{call EXPORT2BGG(?, ?, ?, ?, ?)}");

            int idx = 1;
            stmt.setLong(idx++,getSession().getCurrentBusinessUnit().getID());
            stmt.setLong(idx++, systemUser_ID);
            stmt.setInt(idx++, period);
            stmt.registerOutParameter(idx++,Types.INTEGER);
            stmt.registerOutParameter(idx++,Types.VARCHAR);

            stmt.execute();

            // Keys 4 and 5 match the out parameter positions, as in the Sun export.
            map.put(4, stmt.getInt(4));
            map.put(5, stmt.getString(5));
        }finally {
            DbUtils.close(stmt);
        }

        return map;
    }

    public Map<Integer,Object> exportARExchecker(long reportRunID, String divisionCode, long systemUser_ID) throws SQLException {

        Connection conn = null;
        CallableStatement stmt = null;
        Map<Integer,Object> map = new HashMap<>();

        try{
            conn = Transaction.getConnection();
            // Parameters 5 to 7 are outputs; the map is keyed by these positions: 5 text, 6
            // integer, 7 text.
            stmt = conn.prepareCall("{call EXPORTAREXCHECKER(?, ?, ?, ?, ?, ?, ?)}");

            int idx = 1;
            stmt.setLong(idx++,reportRunID);
            stmt.setString(idx++,divisionCode);
            stmt.setLong(idx++,systemUser_ID);
            // The current session language is passed as the fourth input.
            stmt.setLong(idx++,getSession().getCurrentLanguage().getID());
            stmt.registerOutParameter(idx++,Types.VARCHAR);
            stmt.registerOutParameter(idx++,Types.INTEGER);
            stmt.registerOutParameter(idx++,Types.VARCHAR);

            stmt.execute();

            map.put(6, stmt.getInt(6));
            map.put(5, stmt.getString(5));
            map.put(7, stmt.getString(7));
        }finally {
            DbUtils.close(stmt);
        }

        return map;
    }

    /**
     * Exports for the session's current business unit; the out values are returned under keys 3
     * (integer) and 4 (text).
     */
    public Map<Integer,Object> exportARToMamut(long systemUser_ID) throws SQLException {

        Connection conn = null;
        CallableStatement stmt = null;
        Map<Integer,Object> map = new HashMap<>();

        try{
            conn = Transaction.getConnection();
            stmt = conn.prepareCall("{call EXPORT2MAMUT(?, ?, ?, ?)}");

            int idx = 1;
            stmt.setLong(idx++,getSession().getCurrentBusinessUnit().getID());
            stmt.setLong(idx++,systemUser_ID);
            stmt.registerOutParameter(idx++, Types.INTEGER);
            stmt.registerOutParameter(idx++,Types.VARCHAR);

            stmt.execute();

            map.put(3, stmt.getInt(3));
            map.put(4, stmt.getString(4));
        }finally {
            DbUtils.close(stmt);
        }

        return map;
    }

    public void exportInvoicesToEDIFakt(Customer masterAccount, Date fromDate, Date toDate) throws SQLException {
        Connection conn = Transaction.getConnection();
        CallableStatement stmt = null;

        try {
            stmt = conn.prepareCall("{call sgs_export_v_eis(?, ?, ?)}");
            // The master account's customer number, not its id, is passed to the procedure.
            stmt.setLong(1, masterAccount.getNumber());
            stmt.setDate(2, fromDate);
            stmt.setDate(3, toDate);
            stmt.execute();
        }finally {
            DbUtils.close(stmt);
        }

    }

    public void exportInvoiceData(boolean notexported, String minbucode, String maxbucode, long mincustomer, long maxcustomer, Date mindate, Date maxdate, long abslogprocessjobid) throws ServerArchipelException {

        Connection conn=null;
        CallableStatement stmt = null;

        try {
            conn = Transaction.getConnection();

            stmt = conn.prepareCall("{call importpaymentsauj.exportinvoicedata(?, ?, ?, ?, ?, ?, ?, ?, ?)}");
            // When the session has no user profile, -1 is passed as the system user id.
            long systemUser_id = getSession().getSysUserProfile()!=null?getSession().getSysUserProfile().getID():-1;
            stmt.setLong(1, abslogprocessjobid);
            stmt.setLong(2, systemUser_id);
            // The boolean is passed as 1 or 0.
            stmt.setInt(3, notexported?1:0);
            stmt.setString(4, minbucode);
            stmt.setString(5, maxbucode);
            stmt.setLong(6, mincustomer);
            stmt.setLong(7, maxcustomer);
            stmt.setDate(8, mindate);
            stmt.setDate(9, maxdate);

            stmt.execute();

        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        }  finally {
            // A failure while closing is also handed to the exception handler, so it does not
            // replace an exception already raised from the try block.
            try {
                DbUtils.close(stmt);
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            }

        }
    }

    //<editor-fold desc="Unused methods">
    @Override
    @Deprecated
    public long create(PreparedStatement stmt, PersistentObject po, long sysUserID) throws Exception {
        // Not used for export; it inserts nothing and always returns -1.
        return -1;
    }

    @Override
    @Deprecated
    public void loadInfo(PreparedStatement stmt, PersistentObject obj) throws Exception {
    }

    @Override
    @Deprecated
    public void store(PreparedStatement stmt, PersistentObject obj, long sysUserID) throws Exception {
    }
    //</editor-fold>
}
