package obvatia.dal.billing;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.InvoiceJobSchedule;
import obvatia.bl.billing.InvoiceLineVarious;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerBillingInfo;
import obvatia.bl.customer.Debtor;
import obvatia.bl.customer.Language;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Plant;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

@Repository
public class PDGenericInvoiceHeaderForExport
    extends PersistenceDelegate {

    /**
     * Returns the special-charge lines of one invoice header, ordered by line number. Only lines
     * of type 16 whose various-part percentage is negative are returned, so an invoice with none
     * of these gives an empty list.
     */
    public ArrayList getSpecialChargeInvoiceLinesForUnitexPrinting(long invoiceHeaderID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        // Stays null until the statement is prepared, so if preparing fails and the exception
        // handler returns, the caller gets null rather than an empty list.
        ArrayList data = null;
        String sqlStatement = null;
        try {
            sqlStatement = "select il.invoiceline_id, \n"
                + "        il.linenumber, il.code, il.description, \n"
                + "        il.amount, il.extend, ilv.percentage, ilv.overamount \n"
                + " from invoiceline il, invoicelinevarious ilv, invoicelinetype ilt \n"
                + " where il.invoiceheader_id = ? \n"
                + "       and il.invoiceline_id = ilv.invoiceline_id \n"
                + "       and il.invoicelinetype_id = ilt.invoicelinetype_id \n"
                + "       and ilt.type = 16 and ilv.percentage < 0 \n"
                + " order by il.linenumber ";

            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            stmt.setLong(idx++, invoiceHeaderID);

            InvoiceLineVarious il = null;

            data = new ArrayList();

            rs = stmt.executeQuery();
            while (rs.next()) {
                // Column indexes restart at 1 for every row and must follow the select list order
                // exactly.
                idx = 1;
                il = new InvoiceLineVarious(rs.getLong(idx++));
                il.setLineNumber(rs.getInt(idx++));
                il.setCode(rs.getString(idx++));
                il.setDescription(rs.getString(idx++));
                il.setAmount(rs.getDouble(idx++));
                // Only the exact string "Y" counts as true; null or any other value gives false.
                il.setExtend("Y".equals(rs.getString(idx++)));
                il.setPercentage(rs.getDouble(idx++));
                il.setOverAmount(rs.getDouble(idx++));
                data.add(il);
            }

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

        return data;

    }

    /**
     * Stamps today's date as the EDI date on every header whose parent is the given consolidated
     * invoice. A parent that points to itself is stamped too. Headers without an EDI info row are
     * not touched.
     */
    public void updateEDIForConsolidatedInvoices(long consInvoiceID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;

        try {
            String sqlStatement = " update invoiceheaderediinfo     set EDIDate = ?   where invoiceheader_id in (         select invoiceheader_id           from invoiceheader ih          where ih.parentinvoiceheader_id = ?         ) ";

            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            stmt.setDate(idx++, java.sql.Date.valueOf(java.time.LocalDate.now()));

            stmt.setLong(idx++, consInvoiceID);

            stmt.executeUpdate();

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }
    }

    /**
     * Returns the child invoices of a consolidated invoice, ordered by invoice number. The parent
     * itself is left out even when its parent id points to itself.
     */
    public ArrayList getChildInvoicesForPrintInvoiceJob(long consInvoiceID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList data = new ArrayList();

        try {
            String sqlStatement = "select ih.invoiceheader_id, ih.invoicedate, ih.invoicenumber, ih.prebillamount, \n"
                + "       ih.startdate, ih.enddate, ih.startmonth, ih.endmonth, ih.startweek, ih.endweek, ih.startyear, ih.endyear, \n"
                + "       ih.deltocustomer_link_id, ih.deltocustomernumber, \n"
                + "       (select l.code from languages l, customer c where l.language_id = c.language_id and c.customer_id = ih.deltocustomer_link_id), "
                + "       ih.billtocustomer_link_id, ih.billtocustomernumber, \n"
                + "       (select l.code from languages l, customer c where l.language_id = c.language_id and c.customer_id = ih.billtocustomer_link_id) \n"
                + "from invoiceheader ih"
                + " where ih.parentinvoiceheader_id = ?"
                + "       and ih.invoiceheader_id <> ih.parentinvoiceheader_id \n"
                + "order by ih.invoicenumber ";

            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            stmt.setLong(idx++, consInvoiceID);

            rs = stmt.executeQuery();

            InvoiceHeader ih = null;

            while (rs.next()) {
                idx = 1;
                ih = new InvoiceHeader(rs.getLong(idx++));
                ih.setParentInvoiceHeaderID(consInvoiceID);
                ih.setInvoiceDate(rs.getDate(idx++));
                ih.setInvoiceNumber(rs.getLong(idx++));
                ih.setPreBilledAmount(rs.getDouble(idx++));
                ih.setStartDate(rs.getDate(idx++));
                ih.setEndDate(rs.getDate(idx++));
                ih.setStartMonth(rs.getInt(idx++));
                ih.setEndMonth(rs.getInt(idx++));
                ih.setStartWeek(rs.getInt(idx++));
                ih.setEndWeek(rs.getInt(idx++));
                ih.setStartYear(rs.getInt(idx++));
                ih.setEndYear(rs.getInt(idx++));

                // When the delivery customer id is null, no customer is set and its number column
                // is skipped. This keeps idx aligned with the select list.
                long id = rs.getLong(idx++);
                if (!rs.wasNull()) {
                    ih.setCustomer(new Customer(id));
                    ih.getCustomer().setNumber(rs.getLong(idx++));
                } else {
                    idx++;
                }

                // The language column is read only when a customer was created. Otherwise idx
                // still advances past it.
                if (ih.getCustomer() != null) {
                    ih.getCustomer().setLanguage(new Language());
                    ih.getCustomer().getLanguage().setCode(rs.getString(idx++));
                } else {
                    idx++;
                }

                ih.setDebtor(new Debtor(rs.getLong(idx++)));
                ih.getDebtor().setNumber(rs.getLong(idx++));
                ih.getDebtor().setLanguage(new Language());
                ih.getDebtor().getLanguage().setCode(rs.getString(idx++));

                data.add(ih);

            }

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

        return data;

    }

    /**
     * Returns unprinted, unsent invoices for printing. Each filter whose bound is null is dropped
     * from the query, and its parameter is not bound.
     */
    public ArrayList getInvoicesForPrintInvoiceJob(String minInvoiceJobCode, String maxInvoiceJobCode, String minBUCode, String maxBUCode, long sysUserID,
        Date minDate, Date maxDate) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList data = new ArrayList();

        try {
            // The invoice job table and its join are added only when a job code bound is given.
            // Without one, invoices that have no job schedule are still returned through the outer
            // join.
            boolean useInvoiceJob = minInvoiceJobCode != null || maxInvoiceJobCode != null;

            String sqlStatement = "select ih.invoiceheader_id, ih.parentinvoiceheader_id, ih.invoicedate, ih.invoicenumber, ih.prebillamount, \n"
                + "       ih.startdate, ih.enddate, ih.startmonth, ih.endmonth, ih.startweek, ih.endweek, ih.startyear, ih.endyear, \n"
                + "       ih.deltocustomer_link_id, ih.deltocustomernumber, \n"
                + "       (select l.code from languages l, customer c where l.language_id = c.language_id and c.customer_id = ih.deltocustomer_link_id), "
                + "       ihe.paybycustomer_link_id, payByCust.Customernumber, \n"
                + "       ih.billtocustomer_link_id, ih.billtocustomernumber, cbi.printinvoice, cbi.sendinvoicebyemail, \n"
                + "       (select l.code from languages l, customer c where l.language_id = c.language_id and c.customer_id = ih.billtocustomer_link_id), \n"
                + "       ih.printdate, ih.externalprintdate, ih.exportdocuware, \n"
                + "       ih.invoicejobschedule_id, ijs.status, \n"
                + "       ih.invoicebusinessunit_id, bu.plant_id, p.code, cbi.EMAILCONSOLIDATEDINVOICE \n"
                + " from invoiceheader ih LEFT OUTER JOIN invoicejobschedule ijs ON ih.invoicejobschedule_id = ijs.invoicejobschedule_id "
                + "     , customerbillinginfo cbi \n"
                + "     , invoiceheaderextrainfo ihe left outer join customer paybyCust on ihe.paybycustomer_link_id = payByCust.Customer_Id \n"
                + "     , status st, businessunit bu, plant p \n"
                + (useInvoiceJob ? "     , invoicejob ij \n" : " ")
                + "where ih.invoiceheader_id = ihe.invoiceheader_id \n"
                + "      and ih.documenttype = 1 \n"
                + "      and ih.status_id = st.status_id and st.statustype = 'IN' and st.code = '2' \n"
                + "      and ih.invoicebusinessunit_id = bu.businessunit_id \n"
                + "      and bu.plant_id = p.plant_id \n"
                + "      and (nvl(ih.parentinvoiceheader_id, 0) = 0 or ih.parentinvoiceheader_id = ih.invoiceheader_id) \n"
                + (useInvoiceJob ? "      and ijs.invoicejob_id = ij.invoicejob_id \n" : " ")
                + "      and ih.billtocustomer_link_id = cbi.Customer_Id \n"
                + (minBUCode != null ? " and bu.code >= ? " : " ")
                + (maxBUCode != null ? " and bu.code <= ? " : " ")
                + "      and exists (select bug.businessunit_id from businessunitsperusergroup bug, systemuser su \n"
                + "                  where bug.businessunit_id = ih.invoicebusinessunit_id \n"
                + "                        and bug.usergroup_id = su.usergroup_id \n"
                + "                        and su.systemuser_id = " + sysUserID + ") \n"
                + (minDate != null ? " and ih.invoicedate >= ? " : " ")
                + (maxDate != null ? " and ih.invoicedate <= ? " : " ")
                + "      and ( (nvl(ih.printdate, to_date('01/01/0001','dd/mm/yyyy')) = to_date('01/01/0001','dd/mm/yyyy') "
                + "and cbi.printinvoice = 1"
                + ") \n"
                + "           or \n"
                + "            (nvl(ih.externalprintdate, to_date('01/01/0001','dd/mm/yyyy')) = to_date('01/01/0001','dd/mm/yyyy') "
                + "and cbi.printinvoice = 2"
                + ") \n"
                + "          or (cbi.printinvoice = ? "
                + " and cbi.sendinvoicebyemail = ? "
                + "and ih.emailstatus = ?"
                + ") ) \n"
                + (useInvoiceJob ? (minInvoiceJobCode != null ? " and ij.code >= ? " : " ")
                    + (maxInvoiceJobCode != null ? " and ij.code <= ? " : " ") : " ")
                + "order by coalesce(payByCust.Customernumber, 0), ih.invoicenumber  ";

            // Parameters must be bound in the same order as their placeholders appear in the SQL:
            // business unit bounds, date bounds, the three email-case values, then job code
            // bounds. Reordering either side shifts every later value.
            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            if (minBUCode != null) {
                stmt.setString(idx++, minBUCode);
            }
            if (maxBUCode != null) {
                stmt.setString(idx++, maxBUCode);
            }
            if (minDate != null) {
                stmt.setDate(idx++, minDate);
            }
            if (maxDate != null) {
                stmt.setDate(idx++, maxDate);
            }
            // These three bind the email case: print mode 0, send by email "Y", email status 0.
            stmt.setInt(idx++, 0);
            stmt.setString(idx++, "Y");
            stmt.setInt(idx++, 0);
            // The job code placeholders exist only when useInvoiceJob is true, and a non-null
            // bound always makes it true, so binding stays in step with the SQL.
            if (minInvoiceJobCode != null) {
                stmt.setString(idx++, minInvoiceJobCode);
            }
            if (maxInvoiceJobCode != null) {
                stmt.setString(idx++, maxInvoiceJobCode);
            }

            rs = stmt.executeQuery();

            InvoiceHeader ih = null;
            long id = -1;
            while (rs.next()) {
                idx = 1;
                ih = new InvoiceHeader(rs.getLong(idx++));
                id = rs.getLong(idx++);
                // A null parent id is stored as -999, so callers can tell it apart from a real
                // parent id.
                if (rs.wasNull()) {
                    id = -999;
                }
                ih.setParentInvoiceHeaderID(id);
                ih.setInvoiceDate(rs.getDate(idx++));
                ih.setInvoiceNumber(rs.getLong(idx++));
                ih.setPreBilledAmount(rs.getDouble(idx++));
                ih.setStartDate(rs.getDate(idx++));
                ih.setEndDate(rs.getDate(idx++));
                ih.setStartMonth(rs.getInt(idx++));
                ih.setEndMonth(rs.getInt(idx++));
                ih.setStartWeek(rs.getInt(idx++));
                ih.setEndWeek(rs.getInt(idx++));
                ih.setStartYear(rs.getInt(idx++));
                ih.setEndYear(rs.getInt(idx++));

                id = rs.getLong(idx++);
                if (!rs.wasNull()) {
                    ih.setCustomer(new Customer(id));
                    ih.getCustomer().setNumber(rs.getLong(idx++));
                } else {
                    idx++;
                }

                if (ih.getCustomer() != null) {
                    ih.getCustomer().setLanguage(new Language());
                    ih.getCustomer().getLanguage().setCode(rs.getString(idx++));
                } else {
                    idx++;
                }

                // Any earlier pay-by customer is cleared when the column is null, and the number
                // column is skipped to keep idx aligned.
                id = rs.getLong(idx++);
                if (!rs.wasNull()) {
                    ih.setPayByCustomer(new Customer(id));
                    ih.getPayByCustomer().setNumber(rs.getLong(idx++));
                } else {
                    ih.setPayByCustomer(null);
                    idx++;
                }

                ih.setDebtor(new Debtor(rs.getLong(idx++)));
                ih.getDebtor().setNumber(rs.getLong(idx++));
                // The billing info is keyed by the debtor id, matching the join on the bill-to
                // customer.
                ih.getDebtor().setCustomerBillingInfo(new CustomerBillingInfo(ih.getDebtor().getID()));
                ih.getDebtor().getCustomerBillingInfo().setPrintInvoice(rs.getInt(idx++));
                ih.getDebtor().getCustomerBillingInfo().setSendInvoiceByEmail("Y".equals(rs.getString(idx++)));
                ih.getDebtor().setLanguage(new Language());
                ih.getDebtor().getLanguage().setCode(rs.getString(idx++));
                ih.setPrintDate(rs.getDate(idx++));
                ih.setExternalPrintDate(rs.getDate(idx++));
                ih.setExportDocuware(rs.getDate(idx++));

                // The job schedule comes from an outer join, so it is created only when its id is
                // present. The status column is skipped otherwise.
                id = rs.getLong(idx++);
                if (!rs.wasNull()) {
                    ih.setInvoiceJobSchedule(new InvoiceJobSchedule(id));
                    ih.getInvoiceJobSchedule().setStatus(rs.getByte(idx++));
                } else {
                    idx++;
                }

                ih.setInvoiceBusinessUnit(new BusinessUnit(rs.getLong(idx++)));
                ih.getInvoiceBusinessUnit().setPlant(new Plant(rs.getLong(idx++)));
                ih.getInvoiceBusinessUnit().getPlant().setCode(rs.getString(idx++));

                // This reads the last selected column. New columns must be added to the select
                // list and read here in the same order.
                ih.getDebtor().getCustomerBillingInfo().setEmailConsolidatedInvoice(rs.getInt(idx++));

                data.add(ih);

            }

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

        return data;

    }    

}
