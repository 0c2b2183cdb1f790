package obvatia.dal.billing;

import obvatia.bl.DescriptionObject;
import obvatia.bl.billing.ARTransaction;
import obvatia.bl.billing.ARTransactionType;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.CustomerLink;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dto.DTOCodeDesc;
import obvatia.dto.billing.DTOInvoiceHeaderForCustomerFinancialDetails;
import obvatia.dto.delivery.DTORoute;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSNumberUtils;
import obvatia.util.SelectionCriteria;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import org.springframework.stereotype.Repository;

@Repository
public class PDARTransaction extends PersistenceDelegate<ARTransaction> implements IOpenAmountARTransaction {
    /**
     * For use in apply cash.
     * Get all open charges of a customer and get all info needed to show these charges on apply cash screen.
     * Input is a SelectionCriteria object with the customer id under "custToApply" and optionally
     * an invoice header id under "creditCardPortalInvHeaderID".
     */
    public List<ARTransaction> getARTransactionsForOpenChargesInApplyCash(SelectionCriteria sc)
            throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        List<ARTransaction> result = null;
        long customerId = -1;
        long invoiceHeaderID = -1;

        try {
            if (sc != null) {
                // The customer id is taken out of the criteria so getSQLWhere does not turn it
                // into a generic condition; it is bound explicitly in every part of the statement
                // instead.
                SelectionCriteria.ConditionObject co = sc.getAndRemoveCondition("custToApply");
                if (co != null) {
                    customerId = (Long) co.getValue();
                }
                co = sc.getConditionForField("creditCardPortalInvHeaderID");
                if (co != null) {
                    invoiceHeaderID = (Long) co.getValue();
                    // Removed for the same reason as the customer id. It stays -1 when absent, and
                    // bindVariables then binds no invoice parameter.
                    sc.removeCondition(co);
                }
            }
            String sqlWhere = getSQLWhere(sc);
            String sqlStatement = getSqlARTransactionsForOpenChargesInApplyCash(invoiceHeaderID, sqlWhere);
            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;

//            the statement repeats the same conditions in several parts, so the variables are bound once per part
            idx = bindVariables(sc, stmt, customerId, invoiceHeaderID, sqlWhere, idx);
            // Each call must bind exactly the placeholders of one part of the statement and in the
            // same order, or every later index shifts.
            idx = bindVariables(sc, stmt, customerId, invoiceHeaderID, sqlWhere, idx);
            idx = bindVariables(sc, stmt, customerId, invoiceHeaderID, sqlWhere, idx);

            // This lone customer id sits between the third and fourth repeated parts of the
            // statement, so it must stay at this position in the binding sequence.
            stmt.setLong(idx++, customerId);

            idx = bindVariables(sc, stmt, customerId, invoiceHeaderID, sqlWhere, idx);
            rs = stmt.executeQuery();

            result = new ArrayList<>();
            while (rs.next()) {

                ARTransaction artransaction = readFromRsARTransactionsForOpenChargesInApplyCash(rs);

                result.add(artransaction);
            }

        } catch (SQLException e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return result;
    }

    private int bindVariables(SelectionCriteria sc, PreparedStatement stmt, long customerId, long invoiceHeaderID,
            String sqlWhere, int idx) throws SQLException {
        stmt.setLong(idx++, customerId);
        // Only positive ids are bound, matching the statement built with the same invoiceHeaderID;
        // -1 means no extra placeholder.
        if (invoiceHeaderID > 0) {
            stmt.setLong(idx++, invoiceHeaderID);
        }
        if (sqlWhere != null) {
            doBindVariables(idx, stmt, sc);
            // doBindVariables does not return the next index, so the index is advanced by the
            // number of conditions it bound.
            idx += sc.getNoOfConditionsUsedToBindVariables();
        }
        return idx;
    }

    /**
     * Columns are read strictly by position. Every branch that skips a nullable group still
     * advances idx past that group's columns, so later reads stay aligned with the select list.
     */
    private ARTransaction readFromRsARTransactionsForOpenChargesInApplyCash(ResultSet rs) throws SQLException {
        int idx = 1;
        ARTransaction artransaction = new ARTransaction(rs.getLong(idx++));
        artransaction.setArtransactionDate(rs.getDate(idx++));
        artransaction.setDebitCredit(rs.getString(idx++));
        artransaction.setCurrency(new Currency(rs.getLong(idx++)));
        artransaction.getCurrency().setInvoiceAmountDecimals(rs.getInt(idx++));
        int noOfDecimals = artransaction.getCurrency().getInvoiceAmountDecimals();
        // Amounts are rounded to the currency's invoice decimals read just above, so the currency
        // columns must precede the amount columns.
        artransaction.setAmount(ABSNumberUtils.round(rs.getDouble(idx++), noOfDecimals));
        artransaction.setInvoiceNumber(rs.getLong(idx++));
        artransaction.setTotalAppliedAmount(ABSNumberUtils.round(rs.getDouble(idx++), noOfDecimals));

        artransaction.setIsOpen_YN("Y".equals(rs.getString(idx++)));
        artransaction.setARTransactionType(new ARTransactionType(rs.getLong(idx++)));
        artransaction.getARTransactionType().setTypeNumber(rs.getInt(idx++));
        ArrayList allDescriptions = new ArrayList();
        allDescriptions.add(new DescriptionObject('U', getSession().getCurrentLanguage(), rs.getString(idx++)));
        artransaction.getARTransactionType().setAllDescriptions(allDescriptions);
//            delivery to customer  
        long id = rs.getLong(idx++);
        if (rs.wasNull()) {
            artransaction.setDelToCustomerLink(null);
            // Skips customer number and name, the two columns that are only read when a delivery
            // customer exists.
            idx++;
            idx++;
        } else {
            artransaction.setDelToCustomerLink(new CustomerLink(id));
            ((CustomerLink) artransaction.getDelToCustomerLink()).setCustomerNumber(rs.getLong(idx++));
            ((CustomerLink) artransaction.getDelToCustomerLink()).setName(rs.getString(idx++));
        }
        id = rs.getLong(idx++);
        if (rs.wasNull()) {
            artransaction.setRoute(null);
            // Skips the route's second column.
            idx++;
        } else {
            artransaction.setRoute(new DTORoute(id, rs.getInt(idx++)));
        }
//            bill to customer        
        artransaction.setBillToCustomerLinK(new CustomerLink(rs.getLong(idx++)));
        ((CustomerLink) artransaction.getBillToCustomerLinK()).setCustomerNumber(rs.getLong(idx++));
        ((CustomerLink) artransaction.getBillToCustomerLinK()).setName(rs.getString(idx++));

        id = rs.getLong(idx++);
        DTOInvoiceHeaderForCustomerFinancialDetails invoiceHeader = null;
        // The invoice header is only set when its id column is not null; otherwise the transaction
        // keeps no invoice header.
        if (!rs.wasNull()) {
            invoiceHeader = new DTOInvoiceHeaderForCustomerFinancialDetails(id);
            artransaction.setInvoiceHeader(invoiceHeader);
        }
//            invoiceheader payment discount
        if (invoiceHeader != null) {
            invoiceHeader.setPaymentDiscount(rs.getDouble(idx++));
            invoiceHeader.setPaymentDiscountDays(rs.getInt(idx++));
        } else {
            // Skips payment discount and discount days.
            idx++;
            idx++;
        }

//            payby customer
        if (invoiceHeader != null) {
            id = rs.getLong(idx++);
            if (!rs.wasNull()) {
                invoiceHeader.setPayByCustomerID(id);
                invoiceHeader.setPayByCustomerNumber(rs.getLong(idx++));
                invoiceHeader.setPayByCustomerName(rs.getString(idx++));
            } else {
                idx++;
                idx++;
            }
        } else {
            // Without an invoice header, all three pay-by columns (id, number, name) are skipped.
            idx++;
            idx++;
            idx++;
        }
//            process business unit
        DTOCodeDesc processBusinessUnit = new DTOCodeDesc(rs.getLong(idx++));
        artransaction.setProcessBusinessUnit(processBusinessUnit);
        processBusinessUnit.setCode(rs.getString(idx++));
        processBusinessUnit.setDescription(rs.getString(idx++));

//            businessunit
        artransaction.setBusinessUnit(new DTOCodeDesc(rs.getLong(idx++)));
//            statementline exists  ?
        long statementlineID = rs.getLong(idx++);
        // A null statement line id or -1 both count as being in the early payment term; any other
        // id means it is not.
        artransaction.setInvoiceInEarlyPaymentTerm((rs.wasNull() ? true : (statementlineID == -1)));
        artransaction.setOriginalArtransaction(rs.getLong(idx++));
        artransaction.setPaymenttype(rs.getInt(idx++));

        // The applied amount is preset to the open remainder, for example 100.00 charged minus
        // 40.00 already applied gives 60.00.
        artransaction.setAppliedAmount(artransaction.getAmount() - artransaction.getTotalAppliedAmount());
        return artransaction;
    }

}
