package obvatia.dal.billing;

import obvatia.exceptions.ServerArchipelException;

import java.sql.Timestamp;
import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * Data of the interface with the Oracle receivables ledger: the invoices finalized since the last run of the plant and
 * their bill-to customers.
 */
@Repository
public class PDOracleAccountReceivable {

    /**
     * Shared tail of both queries: status code '2' of type 'IN', finalized strictly after since,
     * so an invoice stamped exactly at since is left out. The main where must stay the first "
     * where " in it.
     */
    private static final String FINALIZED_SINCE = " from INVOICEHEADER IH join BUSINESSUNIT BU on BU.BUSINESSUNIT_ID = IH.INVOICEBUSINESSUNIT_ID "
            + "where BU.PLANT_ID = ? and IH.FINALIZATIONTIMESTAMP > ? and IH.STATUS_ID = (select S.STATUS_ID from STATUS S where S.STATUSTYPE = 'IN' and S.CODE = '2') ";

    /**
     * @return per invoice finalized since: invoice number, document type, invoice date, bill-to customer number, business
     *         unit code, currency code, total excluding VAT, amount to pay
     */
    public List<Object[]> getInvoicesFinalizedSince(long plantID, Timestamp since) throws ServerArchipelException {
        // replaceFirst puts the customer and currency joins before the main where; invoices
        // without a currency keep a null currency code.
        return BillingSql.list("select IH.INVOICENUMBER, IH.DOCUMENTTYPE, IH.INVOICEDATE, C.CUSTOMERNUMBER, BU.CODE, CU.CODE, IH.TOTALAMOUNTEXCLVAT, "
                + "IH.PAYTHISAMOUNT" + FINALIZED_SINCE.replaceFirst(" where ", " join CUSTOMER C on C.CUSTOMER_ID = IH.BILLTOCUSTOMER_LINK_ID "
                        + "left outer join CURRENCY CU on CU.CURRENCY_ID = IH.CURRENCY_ID where ")
                + "order by IH.INVOICENUMBER", rs -> new Object[] { rs.getLong(1), rs.getInt(2), rs.getDate(3), rs.getLong(4), rs.getString(5),
                        rs.getString(6), rs.getDouble(7), rs.getDouble(8) }, plantID, since);
    }

    /** @return per bill-to customer of those invoices: number, name, legal name, VAT number, city, phone, e-mail */
    public List<Object[]> getCustomersOfInvoicesFinalizedSince(long plantID, Timestamp since) throws ServerArchipelException {
        // The in-subquery lists each bill-to customer once, however many invoices it has.
        return BillingSql.list("select C.CUSTOMERNUMBER, C.NAME, C.LEGALNAME, C.VATNUMBER, C.CITY, C.PHONENO, C.EMAIL from CUSTOMER C "
                + "where C.CUSTOMER_ID in (select IH.BILLTOCUSTOMER_LINK_ID" + FINALIZED_SINCE + ") order by C.CUSTOMERNUMBER",
                rs -> new Object[] { rs.getLong(1), rs.getString(2), rs.getString(3), rs.getString(4), rs.getString(5), rs.getString(6), rs.getString(7) },
                plantID, since);
    }
}
