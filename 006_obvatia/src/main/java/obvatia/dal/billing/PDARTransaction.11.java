package obvatia.dal.billing;
import obvatia.bl.DescriptionObject;
import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.billing.ARTransaction;
import obvatia.bl.billing.ARTransactionType;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.InvoiceHeaderClient;
import obvatia.bl.customer.ContactPerson;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Plant;
import obvatia.bl.pwb.Client;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSStringUtils;
import obvatia.util.FileEncodingWriter;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import org.springframework.stereotype.Repository;

/**
 * Persistent Delegate voor een ARTransaction
 *
 */
@Repository
public class PDARTransaction extends PersistenceDelegate<ARTransaction>
        implements IOpenAmountARTransaction {

    private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

    /**
     * TODO: domain logic (type referentie), niet in DAL.
     *
     * @param customerID
     * @return Lijst van alle openstaande creditboekingen
     * @exception ServerArchipelException
     */
    public List<ARTransaction> getOpenCreditARTransactions(long customerID, long buID)
            throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            // The subselect yields the transaction type description in the session's current
            // language, read as the last column.
            String sqlStatement = "SELECT AR.ARTRANSACTION_ID, AR.ARTRANSACTIONDATE, AR.AMOUNT, " +
                    "AR.PAYMENTTYPE, AR.REMITIDENTIFICATION, ARTRANSACTIONTYPE_ID," +
                    getCFsDescriptionSubSelect("AR.ARTRANSACTIONTYPE_ID", "ARTRANSACTIONTYPE",
                            String.valueOf(getSession().getCurrentLanguage().getID())) +
                    " DESCR FROM " +
                    " ARTRANSACTION AR " +
                    " WHERE AR.BILLTOCUSTOMER_LINK_ID = ?" +
                    " AND AR.BUSINESSUNIT_ID = ? " +
                    " AND AR.ISOPEN_YN = 'Y' ";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, customerID);
            stmt.setLong(2, buID);
            rs = stmt.executeQuery();

            List<ARTransaction> al = new ArrayList<ARTransaction>();
            ARTransaction artransaction = null;
            while (rs.next()) {
                int idx = 1;
                long arTransactionID = rs.getLong(idx++);
                artransaction = new ARTransaction(arTransactionID);
                artransaction.setArtransactionDate(rs.getDate(idx++));
                artransaction.setAmount(rs.getDouble(idx++));
                artransaction.setPaymenttype(rs.getInt(idx++));
                artransaction.setRemitIdentification(rs.getString(idx++));
                artransaction.setARTransactionType(new ARTransactionType(rs.getLong(idx++)));
                java.util.ArrayList allDescriptions = new java.util.ArrayList();
                DescriptionObject aDesc = null;
                // Only a single description, in the current language, is attached to the type, not
                // all of its language variants.
                aDesc = new DescriptionObject('U', getSession().
                        getCurrentLanguage(), rs.getString(idx));
                allDescriptions.add(aDesc);
                artransaction.getARTransactionType().setAllDescriptions(allDescriptions);
                al.add(artransaction);
            }
            return al;
        } catch (SQLException e) {
            // On SQL errors the exception is passed to the handler; if the handler returns, the
            // method returns an empty list.
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        // Reached only after a handled SQLException; the normal path returns inside the try.
        return Collections.emptyList();
    }

    /**
     * Convenience overload; the isWMU flag is not used in the query.
     */
    public ARTransaction getLastCollectedARTransaction(long customerID) throws ServerArchipelException {
        return getLastCollectedARTransaction(customerID, false);
    }

    public ARTransaction getLastCollectedARTransaction(long customerID, boolean isWMU) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            // Matches credit transactions of type number 5 for any link of the customer. The sort
            // picks the newest date, with the highest ID breaking ties between transactions on the
            // same day.
            String sqlStatement =
                    "select a.artransaction_id from artransaction a,artransactiontype b,customer_link cl where a.billtocustomer_link_id = cl.customer_link_id and" +
                            " cl.customer_id = ?" +
                            " and a.artransactiontype_id = b.artransactiontype_id" +
                            " and  b.typenumber = 5" +
                            " and  a.debitcredit = 'C' ";
            sqlStatement = sqlStatement + " order by a.artransactiondate desc, a.artransaction_id desc ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, customerID);

            rs = stmt.executeQuery();
            // Returns null when the customer has no such transaction.
            if (!rs.next())
                return null;
            long artransaction_id = rs.getLong(1);
            ARTransaction artrans = new ARTransaction(artransaction_id);
            // Only the ID is read from the query; the remaining fields come from loadInfo.
            loadInfo(artrans);
            return artrans;
        } catch (SQLException e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return null;
    }

    /**
     * Exporteert alle openstaande debetboekingen van een vestiging naar een Axapta-bestand.
     *
     * @param plantprocess
     */
    public void exportInvoicesToAxapta(PlantProcess plantprocess) throws ServerArchipelException {

        Connection conn = null;
        PreparedStatement stmt = null,
                stmtUpdate = null;
        ResultSet rs = null;
        ScheduledProcessLogFile logOk = null,
                logFailed = null;
        File exportFile = null;
        BufferedWriter buf = null;
        String msgError = "";
        int explines = 0;
        try {
            conn = Transaction.getConnection();
            logOk = new ScheduledProcessLogFile(plantprocess.getProcess().getLogFileName(),
                    ABSStringUtils.getTimestampToString(plantprocess.getLastRun()), "_Ok",
                    3,
                    ScheduledProcessLogFile.getSettingLogDestination(plantprocess.getPlant()));
            logFailed = new ScheduledProcessLogFile(plantprocess.getProcess().getLogFileName(),
                    ABSStringUtils.getTimestampToString(plantprocess.getLastRun()), "_Failed",
                    3,
                    ScheduledProcessLogFile.getSettingLogDestination(plantprocess.getPlant()));
            // The "_Ok" log starts with an empty line; its count line is added only after all rows
            // are written.
            logOk.addMessageLine("");

            String exportDirName = null;
            try {
                exportDirName = systemSettingsAndModulesMgr.getStringSettingValue(plantprocess.getPlant(), "FINEXPORTDIRECTORY");
            } catch (ServerArchipelException ex) {
                logFailed.addMessageLine(getResourceBundle().getString("msgError_getting_system") +
                        " FINEXPORTDIRECTORY");
                ExceptionHandlerServer.handle(ex, " ");
                // When the export directory setting cannot be read, the run stops before any file
                // or query; the finally block still ends both logs.
                return;
            }

            // The pattern uses "hh", a 12-hour clock without an AM/PM marker, so runs twelve hours
            // apart on the same day get the same time part in the file name.
            SimpleDateFormat sdf1 = new SimpleDateFormat("yyyyMMdd_hhmmss");
            String exportFileName = "INV_" + plantprocess.getPlant().getCode() +
                    "_" + sdf1.format(new Timestamp(System.currentTimeMillis()))
                    + ".csv";
            File dir = new File(exportDirName);
            // The result of mkdirs is not checked; if the directory cannot be created, opening the
            // writer fails and the run ends through the IOException branch.
            if (!dir.isDirectory()) {
                dir.mkdirs();
            }
            exportFile = new File(dir.getPath() +
                    File.separatorChar + exportFileName);
            try {
                buf = new BufferedWriter(new FileEncodingWriter(exportFile));
            } catch (IOException ex) {
                logFailed.addMessageLine(getResourceBundle().getString("msgFail_to_create_export_file")
                        + " " + exportFile.getPath());
                ExceptionHandlerServer.handle(ex, " ");
                return;
            }
            // Selects debit rows of this plant with exportstatus 1 dated up to today, skipping
            // zero amounts and child rows (only rows without a parent, or that are their own
            // parent, are exported). The invoice header date is preferred; the transaction date is
            // used when there is no header.
            stmt = conn.prepareStatement("select distinct bu.code, a.artransaction_id, a.billtocustomer_link_id, " +
                    " COALESCE( (SELECT h.invoicedate FROM invoiceheader h WHERE h.invoiceheader_id = a.invoiceheader_id), A.ARTRANSACTIONDATE)" +
                    "  , a.invoicenumber, a.amount, p.code , c.customernumber " +
                    "   from artransaction a, plantprocess pp, businessunit bu , plant p, customer c " +
                    "  where p.plant_id = pp.plant_id and pp.plant_id = bu.plant_id and  bu.businessunit_id = a.businessunit_id and  a.debitcredit = ? and  a.exportstatus = 1 and pp.plant_id = ? and a.artransactiondate <= ? and  c.customer_id = a.billtocustomer_link_id  and ( nvl(a.parentartransaction_id, 0) = 0 OR a.parentartransaction_id = a.artransaction_id)   and a.amount <> 0");

            stmt.setString(1, "D");
            stmt.setLong(2, plantprocess.getPlant().getID());
            // Both the query and the update compare against today's date, so transactions dated in
            // the future stay unexported until their date is reached.
            stmt.setDate(3, new Date(System.currentTimeMillis()));
            rs = stmt.executeQuery();
            SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy");
            while (rs.next()) {
                // The message is set per row so that a write failure is logged with the file path;
                // before the first row it is still empty.
                msgError = getResourceBundle().getString("msgFailToWriteInExpToAxapta") + " " + exportFile.getPath();
                String line = "";
                // The amount is formatted with two decimals and a comma separator, for example
                // 1234.5 becomes "1234,50". Fields are separated by ';' in the order customer
                // number, invoice number, amount, date, plant code.
                String strDouble = ABSStringUtils.getDouble(rs.getDouble(6), '.', 2);
                strDouble = strDouble.replace('.', ',');
                line = line + rs.getLong(8) + ";" + rs.getLong(5) + ";" + strDouble + ";" + sdf.format(rs.getDate(4)) + ";" + rs.getLong(7);
                buf.write(line);
                buf.newLine();
                explines++;
            }
            buf.flush();

            logOk.addMessageLine(getResourceBundle().getString("msgExportInvLines")
                    + explines);
            // The status update runs only when at least one line was written, so an empty run
            // leaves every candidate row at exportstatus 1.
            if (explines > 0) {
                msgError = getResourceBundle().getString("msgFailToUpdateARTransaction");
                // The update repeats the debit, status and date criteria of the export query but
                // not its parent and non-zero amount filters, so child rows and zero-amount rows
                // of the same plant are also set to exportstatus 2 without being written to the
                // file.
                stmtUpdate = conn.prepareStatement("update artransaction set exportstatus = 2 , " +
                        " systemuser_id = ?, timestamp = ? " +
                        " where  debitcredit = ? and artransactiondate <= ? and exportstatus =1 and businessunit_id in (select b.businessunit_id from " +
                        " plant p, plantprocess pp, businessunit b where  p.plant_id = pp.plant_id and p.plant_id = b.plant_id and p.plant_id = ?)");

                stmtUpdate.setLong(1, getSysUserID());
                stmtUpdate.setTimestamp(2, new Timestamp(System.currentTimeMillis()));
                stmtUpdate.setString(3, "D");
                stmtUpdate.setDate(4, new Date(System.currentTimeMillis()));
                stmtUpdate.setLong(5, plantprocess.getPlant().getID());
                stmtUpdate.execute();
            }
        } catch (SQLException | IOException ex) {
            // SQL and write errors are logged to the "_Failed" log and handled here rather than
            // rethrown, so the caller sees a normal return.
            logFailed.addMessageLine(msgError);
            ExceptionHandlerServer.handle(ex, " ");
        } finally {
            try {
                if (buf != null) {
                    buf.close();
                }
                // An export with no lines, or one that fails before the first line is written,
                // leaves no empty file behind; a failure after some lines keeps the partial file.
                if (explines == 0 && exportFile != null) {
                    exportFile.delete();
                }
                DbUtils.close(rs, stmt);
                if (stmtUpdate != null) {
                    stmtUpdate.close();
                }
                // Both logs are ended on every path, including the early returns, since they are
                // created before the first return.
                if (logFailed != null) {
                    logFailed.end();
                }
                if (logOk != null) {
                    logOk.end();
                }
            } catch (SQLException | IOException ex) {
                ExceptionHandlerServer.handle(ex, " ");
            }
        }

    }


    /**
     * @param parentID
     * @param status - exportstatus dat gebruikt wordt als criterium; bij -1 wordt niet op exportstatus gefilterd
     */
    public ArrayList getAllChildTransactions(long parentID, int status)
            throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList allChilds = new ArrayList();

        try {
            String sqlStatement = "SELECT a.artransaction_id FROM artransaction a " +
                    "WHERE a.parentartransaction_id = ? ";
            // A status of -1 leaves out the exportstatus filter and its parameter, so parameter
            // positions shift; idx keeps the binding in step with the SQL text.
            if (status != -1) {
                sqlStatement += " and a.exportstatus = ? ";
            }

            stmt = con.prepareStatement(sqlStatement);

            int idx = 1;
            stmt.setLong(idx++, parentID);
            if (status != -1) {
                stmt.setLong(idx++, status);
            }

            long artransaction_id = -1;

            rs = stmt.executeQuery();

            while (rs.next()) {
                artransaction_id = rs.getLong(1);
                ARTransaction artrans = new ARTransaction(artransaction_id);
                // Each child is fully loaded, one load per row.
                load(artrans);
                allChilds.add(artrans);
            }
        } catch (SQLException e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return allChilds;
    }

    private void loadAdditionalPwbMinimalInfo(ARTransaction artransaction) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            // Nothing is queried when the transaction has neither a client link nor an invoice
            // header.
            if (artransaction.getClientLink() == null && artransaction.getInvoiceHeader() == null)
                return;
            String sqlStatement = "";
            int idx = 1;
            if (artransaction.getClientLink() != null) {
                sqlStatement =
                        "select cl.clientnumber, cl.name from client_link cl" +
                                " where cl.client_link_id = ? ";
                stmt = con.prepareStatement(sqlStatement);
                idx = 1;
                stmt.setLong(idx++, artransaction.getClientLink().getID());
                rs = stmt.executeQuery();
                if (rs.next()) {
                    idx = 1;
                    artransaction.getClientLink().setClientNumber(rs.getLong(idx++));
                    artransaction.getClientLink().setClientName(rs.getString(idx++));
                }
                // The first result set and statement are closed before the second query reuses the
                // same variables. The finally block closes them again.
                DbUtils.close(rs, stmt);
            }

            if (artransaction.getInvoiceHeader() != null) {
                sqlStatement =
                        "select ihc.CLIENT_LINK_ID, ihc.CLIENTNUMBER, ihc.NAME, ihc.SENDINVOICETO, ihc.CLIENTTYPE, ih.contactpersonname" +
                                " from INVOICEHEADERCLIENT ihc, invoiceheader ih where ihc.INVOICEHEADER_ID = ih.invoiceheader_id and ih.invoiceheader_id = ? ";
                stmt = con.prepareStatement(sqlStatement);
                idx = 1;
                stmt.setLong(idx++, artransaction.getInvoiceHeader().getID());
                rs = stmt.executeQuery();
                if (rs.next()) {
                    idx = 1;
                    ((InvoiceHeader) artransaction.getInvoiceHeader()).
                            setInvoiceHeaderClient(new InvoiceHeaderClient(artransaction.getInvoiceHeader().getID()));
                    ((InvoiceHeader) artransaction.getInvoiceHeader()).getInvoiceHeaderClient().
                            setClient(new Client(rs.getLong(idx++)));
                    ((InvoiceHeader) artransaction.getInvoiceHeader()).getInvoiceHeaderClient().
                            getClient().setClientNumber(rs.getLong(idx++));
                    ((InvoiceHeader) artransaction.getInvoiceHeader()).getInvoiceHeaderClient().
                            getClient().setName(rs.getString(idx++));
                    ((InvoiceHeader) artransaction.getInvoiceHeader()).getInvoiceHeaderClient().
                            setSendInvoiceTo(rs.getInt(idx++));
                    ((InvoiceHeader) artransaction.getInvoiceHeader()).getInvoiceHeaderClient().
                            setClientType(rs.getInt(idx++));
                    ((InvoiceHeader) artransaction.getInvoiceHeader()).setContactPerson(new ContactPerson());
                    ((InvoiceHeader) artransaction.getInvoiceHeader()).getContactPerson().
                            setName(rs.getString(idx++));
                }
                DbUtils.close(rs, stmt);
            }
        } catch (SQLException e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
    }


    /**
     * @param transDate
     * @param debtorID , is  link ID
     * @param ref
     * @param type1
     * @param type2
     * @throws ServerArchipelException
     */

    public ArrayList getCreditTransactionsForPosImport(Date transDate, long debtorID, String ref, long type1, long type2)
            throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList all = new ArrayList();
        try {
            // When ref is null, only rows with an empty or null remit identification match, and no
            // parameter is bound for it; the bind order below must follow this text. Rows are
            // sorted by type number descending, then closing transaction ID descending.
            String sqlStatement = " select a.artransaction_id, bu.plant_id, p.code, bu.code \n" +
                    " from artransaction a, artransactiontype t, businessunit bu, plant p \n" +
                    " where a.artransactiontype_id = t.artransactiontype_id and a.artransactiontype_id in (?, ?) and \n" +
                    "       a.businessunit_id = bu.businessunit_id and bu.plant_id = p.plant_id and \n" +
                    "       a.debitcredit = 'C' and \n" +
                    "       a.invoicenumber = 0 and \n" +
                    "       a.artransactiondate = ? and \n " +
                    ((ref == null) ? "      nvl(a.remitidentification, ' ') = ' ' and \n " : "      a.remitidentification = ? and \n ") +
                    "      a.billtocustomer_link_id = ? \n" +
                    " order by t.typenumber desc, a.closingtransaction_id desc ";
            stmt = con.prepareStatement(sqlStatement);

            int idx = 1;
            stmt.setLong(idx++, type1);
            stmt.setLong(idx++, type2);
            stmt.setDate(idx++, transDate);
            if (ref != null) {
                stmt.setString(idx++, ref);
            }
            stmt.setLong(idx++, debtorID);
            rs = stmt.executeQuery();
            while (rs.next()) {
                ARTransaction artrans = new ARTransaction(rs.getLong(1));
                loadInfo(artrans);
                ((BusinessUnit) artrans.getBusinessUnit()).setPlant(new Plant(rs.getLong(2)));
                ((BusinessUnit) artrans.getBusinessUnit()).getPlant().setCode(rs.getString(3));
                ((BusinessUnit) artrans.getBusinessUnit()).setCode(rs.getString(4));
                all.add(artrans);
            }
        } catch (SQLException e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return all;
    }


    public ArrayList getDebitTransactionsForPosImport(long debtorID, long invoiceNr,
                                                      long type1, long type2) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList all = new ArrayList();
        try {
            // Type number ascending puts the lower-numbered type first, the reverse of the credit
            // lookup.
            String sqlStatement = " select a.artransaction_id, bu.plant_id, p.code, bu.code \n" +
                    " from artransaction a, artransactiontype t, businessunit bu, plant p \n" +
                    " where a.artransactiontype_id = t.artransactiontype_id and \n" +
                    "       a.businessunit_id = bu.businessunit_id and bu.plant_id = p.plant_id and \n" +
                    "       a.artransactiontype_id in (?, ?) and \n" +
                    "       a.debitcredit = 'D' and \n" +
                    "       a.invoicenumber = ? and \n" +
                    "       a.billtocustomer_link_id = ? \n" +
                    " order by t.typenumber asc, a.closingtransaction_id desc ";
            stmt = con.prepareStatement(sqlStatement);

            int idx = 1;
            stmt.setLong(idx++, type1);
            stmt.setLong(idx++, type2);
            stmt.setLong(idx++, invoiceNr);
            stmt.setLong(idx++, debtorID);
            rs = stmt.executeQuery();
            while (rs.next()) {
                ARTransaction artrans = new ARTransaction(rs.getLong(1));
                loadInfo(artrans);
                ((BusinessUnit) artrans.getBusinessUnit()).setPlant(new Plant(rs.getLong(2)));
                ((BusinessUnit) artrans.getBusinessUnit()).getPlant().setCode(rs.getString(3));
                ((BusinessUnit) artrans.getBusinessUnit()).setCode(rs.getString(4));
                all.add(artrans);
            }
        } catch (SQLException e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return all;
    }

}
