package obvatia.dal.billing;

import obvatia.bl.DescriptionObject;
import obvatia.bl.billing.ARTransaction;
import obvatia.bl.billing.ARTransactionType;
import obvatia.bl.billing.CashApplication;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.RemitBatch;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.CustomerLink;
import obvatia.bl.delivery.Route;
import obvatia.bl.plant.BusinessUnit;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dto.DTOCodeDesc;
import obvatia.dto.billing.DTOInvoiceHeaderForCustomerFinancialDetails;
import obvatia.dto.customer.DTOCustomer;
import obvatia.dto.delivery.DTORoute;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import org.springframework.stereotype.Repository;

@Repository
public class PDARTransaction extends PersistenceDelegate<ARTransaction> implements IOpenAmountARTransaction
{

    public ArrayList getOpenDebitARTransactionsForASCIIReport(long invoiceNumber)
            throws ServerArchipelException {
        final Connection con = Transaction.getConnection();;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList al = null;
        try {
            final String sqlStatement = "select a.invoicenumber, a.totalappliedamount, a.amount,"
                + "          a.artransaction_id, "
                + "        a.artransactiondate, a.debitcredit, "
                + "  			  a.artransactiontype_id, "
                + " 			  a.route_id, a.paymenttype, a.remitidentification, "
                + " 			  a.isopen_yn, "
                + " 			  null, a.invoiceheader_id, a1.typenumber "
                + "from artransaction a, artransactiontype a1, INVOICEHEADER H "
                + "where a.debitcredit = 'D' and "
                + "   		a.billtocustomer_link_id = H.BILLTOCUSTOMER_LINK_ID and "
                + "   		a.businessunit_id = H.INVOICEBUSINESSUNIT_ID and " +
                "        (nvl(a.parentartransaction_id, 0) = 0 or a.parentartransaction_id = a.artransaction_id) and "
                + " 			 a.artransactiontype_id = a1.artransactiontype_id and "
                + " 			 (" +
                "				((nvl(a.closingtransaction_id, 0) = 0)"
                + "           and "
                + "            a.artransactiontype_id in (select artransactiontype_id "
                + " from artransactiontype "
                + "                                    where typenumber = 1 or typenumber = 2 and debitcredit = 'D') "
                + " 			) or "
                + "          (a.closingtransaction_id is not null and "    +
				"				a.invoicenumber in ("
                + " select b.invoicenumber from artransaction b "
                + "								 where b.debitcredit = 'D' and "
                + "   									   b.billtocustomer_link_id = H.BILLTOCUSTOMER_LINK_ID and "
                + "   									   			                   b.businessunit_id = H.INVOICEBUSINESSUNIT_ID and "
                + "    "
                + "							  nvl(b.closingtransaction_id, 0) = 0 and "
                + "							  b.artransactiontype_id in "
                + " 								(select d.artransactiontype_id from artransactiontype d "
                + " 								                                where d.typenumber = 1 or d.typenumber = 2" +
                                                                           "                                        and d.debitcredit = 'D') "
                + "  "
                + "						) and "
                + " 						a.artransactiontype_id in "
                + " 							(select artransactiontype_id from artransactiontype "
                + " 							where (typenumber = 1 or typenumber = 2 or typenumber > 4 and debitcredit = 'D') or" +
                "                                   (typenumber = 4 and debitcredit = 'C')) "
                + " 			      ) " +
                "         )" +  "         AND H.INVOICEHEADER_ID = A.INVOICEHEADER_ID " +
                "         and H.invoicenumber = ? order by a.invoicenumber, a1.typenumber ";


            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, invoiceNumber);
            rs = stmt.executeQuery();
            al = new ArrayList();
            // Rows arrive ordered by invoice number, so all rows for one invoice are adjacent and
            // are folded into a single ARTransaction; -1 marks that no invoice has been seen yet.
            long no = -1;
            long id = - 1;
            double amount = 0;
            int typeNo = 0;
            ARTransaction artransaction;
            // Placeholder with ID -1 so that an empty result set adds nothing at the end: the
            // final add only happens when the ID is greater than zero.
            ARTransaction artrans = new ARTransaction(-1);
            while (rs.next())
            {
                id = rs.getLong(1);
                // A change of invoice number closes the previous group; the first row of the group
                // seeds the object and later rows of the same invoice only adjust it.
                if (no != id)
                {
                    // Skipped on the very first row, when the placeholder is still current and
                    // must not be added.
                    if (no != -1)
                    {
                    	al.add(artrans);
                    }

                    // add next debit row

                    no = id;
                    artransaction = new ARTransaction(-1);
                    artransaction.setInvoiceNumber(id);
                    artransaction.setTotalAppliedAmount(rs.getDouble(2));
                    artransaction.setAmount(rs.getDouble(3));

                    artransaction.setID(rs.getLong(4));
                    artransaction.setArtransactionDate(rs.getDate(5));
                    artransaction.setDebitCredit(rs.getString(6));
                    artransaction.setARTransactionType(new ARTransactionType(rs.getLong(7)));

                    // The ID variable is reused for the nullable route column; wasNull
                    // distinguishes a NULL route from a value of 0, which getLong also returns for
                    // NULL.
                    id = rs.getLong(8);

                    if (rs.wasNull())
                    {
                        artransaction.setRoute(null);
                    }
                    else
                    {
                        artransaction.setRoute(new Route(id));

                    }

                    artransaction.setPaymenttype(rs.getInt(9));
                    artransaction.setRemitIdentification(rs.getString(10));
                    artransaction.setIsOpen_YN("Y".equals(rs.getString(11)));

                    // Column 12 is a literal null in the select and is never read; column 13 holds
                    // the invoice header ID.
                    id = rs.getLong(13);

                    if (rs.wasNull())
                    {
                        artransaction.setInvoiceHeader(null);
                    }
                    else
                    {
                        artransaction.setInvoiceHeader(new InvoiceHeader(id));

                    }

                    // Discount starts at zero and is built up from the TOTALAPPLIEDAMOUNT of the
                    // non-type-1 rows of the same invoice.
                    artransaction.setDiscount(0);
                    artransaction.getARTransactionType().setTypeNumber(rs.getInt(14));
                	
                    artrans = artransaction;
                }
                else
                {
                    typeNo = rs.getInt(14);
                    amount = rs.getDouble(3);

                    // Within one invoice the largest amount wins, and the ID follows that row, so
                    // the returned ID belongs to the largest transaction in the group. For
                    // example, rows with amounts 100 and 120 leave amount 120 and the second row's
                    // ID.
                    if (artrans.getAmount() < amount)
                    {
                        artrans.setAmount(amount);
                        artrans.setID(rs.getLong(4));
                    }

                    // Only a type 1 row overwrites the date; every other type adds its applied
                    // amount to the discount. Because rows are ordered by type number, a type 1
                    // row, if present, comes before the others.
                    if (typeNo == 1)
                    {
                        artrans.setArtransactionDate(rs.getDate(5));
                    }
                    else
                    {
                        artrans.setDiscount(artrans.getDiscount() + rs.getDouble(2));
                    }
                }
            }

            // last one

            if (artrans.getID() > 0)
            {
            	al.add(artrans);
            }
        }
        catch (SQLException e)
        {
            ExceptionHandlerServer.handle(e);
        }
        finally
        {
            DbUtils.close(rs, stmt);
        }

                // Returns null rather than an empty list when an SQLException is passed to the
                // handler and that handler returns normally.
                return al;
    }

    /**
     * This function gets all open credit transactions for a particular customer
     *
     * @param customerLinkID : this parameter is the customer link for which you need to get all open credit transactions
     *
     * @return List containing the open credit transactions for particular customer
     */
    public List<ARTransaction> getOpenCreditARTransactions(long customerLinkID, boolean allBusinessUnits)
		throws ServerArchipelException
		{

		final Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<ARTransaction> result = null;
		try
		{

			// Open credits are rows with debit/credit 'C' and ISOPEN_YN = 'Y' whose type number is
			// 5, or type 2 when that check is added, or any type that is not predefined. The DESCR
			// column is the type description in the session language.
			final String sqlStatement =
			  "select A.INVOICENUMBER, A.TOTALAPPLIEDAMOUNT, A.AMOUNT, A.ARTRANSACTION_ID, A.BUSINESSUNIT_ID, "
			+ "       A.BILLTOCUSTOMER_LINK_ID, A.DELTOCUSTOMER_LINK_ID, A.ARTRANSACTIONDATE, A.DEBITCREDIT, A.ARTRANSACTIONTYPE_ID, "
			+ "       A.CURRENCY_ID, A.ROUTE_ID, A.PAYMENTTYPE, A.REMITIDENTIFICATION, A.REMARK, "
			+ "       A.TIMESTAMP, A.SYSTEMUSER_ID, A.REMITBATCH_ID, A.INVOICEHEADER_ID, "
			+ getCFsDescriptionSubSelect("A.ARTRANSACTIONTYPE_ID", "ARTRANSACTIONTYPE", String.valueOf(getSession().getCurrentLanguage().getID()))
			+ "      DESCR, "
			+ "       REMITBATCH.BATCHNUMBER, CURRENCY.INVOICEAMOUNTDECIMALS, A.PAYMENTREFERENCE "
			+ "  from ARTRANSACTION A "
			+ "  left outer join REMITBATCH "
			+ "    on A.REMITBATCH_ID = REMITBATCH.REMITBATCH_ID "
			+ "  join ARTRANSACTIONTYPE A1 on A.ARTRANSACTIONTYPE_ID = A1.ARTRANSACTIONTYPE_ID "
			+ " join CURRENCY CURRENCY on CURRENCY.CURRENCY_ID = A.CURRENCY_ID "
			+ "where A.DEBITCREDIT = 'C' "
			+ "   and A.BILLTOCUSTOMER_LINK_ID = ? "
			+ (!allBusinessUnits ? " and A.BUSINESSUNIT_ID = ? " : " ")
			+ "   and (A1.TYPENUMBER = 5 " + getOrArTransactionType2Check("A1") + " or A1.PREDEFINED = 'N') " + getOriginalTransactionIDCheck()
			+ "   and A.ISOPEN_YN = 'Y' "
			+ " order by A.ARTRANSACTION_ID ";

			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			stmt.setLong(idx++, customerLinkID);
			if ( ! allBusinessUnits )
			  stmt.setLong(idx++, getSession().getCurrentBusinessUnit().getID());
			rs = stmt.executeQuery();

			result = new ArrayList<ARTransaction>();

			// The same variable is reused for each nullable ID column; each read is followed by
			// wasNull so that NULL leaves the reference unset instead of creating an object with
			// ID 0.
			long idd = -1;
			while (rs.next())
			{
				// Column reads follow the select list order through idx; adding or moving a column
				// in the SQL means shifting every read after it.
				idx = 1;
				final ARTransaction artransaction = new ARTransaction(-1, null);
				artransaction.setInvoiceNumber(rs.getLong(idx++));

				artransaction.setTotalAppliedAmount(rs.getDouble(idx++));
				artransaction.setAmount(rs.getDouble(idx++));
				artransaction.setID(rs.getLong(idx++));
				artransaction.setBusinessUnit(new DTOCodeDesc(rs.getLong(idx++), ""));

				artransaction.setBillToCustomerLinK(new DTOCustomer(rs.getLong(idx++)));
				idd = rs.getLong(idx++);

				if ( ! rs.wasNull() )
					artransaction.setDelToCustomerLink(new DTOCustomer(idd));

				artransaction.setArtransactionDate(rs.getDate(idx++));

				artransaction.setDebitCredit(rs.getString(idx++));
				idd = rs.getLong(idx++);
				artransaction.setARTransactionType(new ARTransactionType(idd));

				artransaction.setCurrency(new Currency(rs.getLong(idx++), false));
				idd = rs.getLong(idx++);
				if ( ! rs.wasNull() )
					artransaction.setRoute(new DTORoute(idd, 0));

				artransaction.setPaymenttype(rs.getInt(idx++));
				artransaction.setRemitIdentification(rs.getString(idx++));
				artransaction.setRemark(rs.getString(idx++));
				artransaction.setTimestamp(rs.getTimestamp(idx++));
				artransaction.setSystemUserID(rs.getLong(idx++));

				idd = rs.getLong(idx++);

				if ( ! rs.wasNull() )
					artransaction.setRemitBatch(new RemitBatch(idd, false));

				idd = rs.getLong(idx++);
				if ( ! rs.wasNull() )
					artransaction.setInvoiceHeader(new DTOInvoiceHeaderForCustomerFinancialDetails(idd));

				final List<DescriptionObject> allDescriptions = new ArrayList<DescriptionObject>();
				allDescriptions.add(new DescriptionObject('U', getSession().getCurrentLanguage(), rs.getString(idx++)));
				artransaction.getARTransactionType().setAllDescriptions(allDescriptions);
				// The batch number is set only when a remit batch exists, but idx is still
				// advanced so that later columns stay aligned with the select list.
				if (artransaction.getRemitBatch() != null)
					artransaction.getRemitBatch().setBatchNumber(rs.getLong(idx));
				idx++;


				artransaction.getCurrency().setInvoiceAmountDecimals(rs.getInt(idx++));

				artransaction.setPaymentReference(rs.getString(idx++));

				result.add(artransaction);
			}
		}
		catch (final SQLException e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}

		return result;

    }

    /**
     * This function gets the cash applications, with their credit transactions, applied to a debit transaction
     *
     * @param arTransactionID: this parameter is the id of the debit transaction
     *
     * @return List containing the cash applications
     */
    public List<CashApplication> getCreditsForDebit(long arTransactionID) throws ServerArchipelException
    {
    	// Uses the session's current language for the transaction type description.
    	return getCreditsForDebit(arTransactionID, getSession().getCurrentLanguage().getID());
    }
    public List<CashApplication> getCreditsForDebit(long arTransactionID, long languageID)
            throws ServerArchipelException
    {

    	final Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        List<CashApplication> al = null;

        try
        {
        	// Returns one row per cash application whose debit side is the given transaction.
        	// Columns 15 and 17 are literal nulls that keep positions fixed and are never read.
        	final String sqlStatement = " select a.invoicenumber,\n" + "       a.totalappliedamount ,\n" +
                    "       a.amount,\n" + "       a.artransaction_id,\n" + "       a.businessunit_id,\n" +
                    "       a.billtocustomer_link_id,\n" + "       a.deltocustomer_link_id,\n" +
                    "       a.artransactiondate,\n" + "       a.debitcredit,\n" + "       a.artransactiontype_id,\n" +
                    "       a.currency_id,\n" + "       a.route_id,\n" + "       a.paymenttype,\n" +
                    "       a.remitidentification,\n" + "       null,\n" + "       a.remark,\n" + "       null,\n" +
                    "       a.timestamp,\n" + "       a.systemuser_id,\n" + "       a.remitbatch_id,\n" +
                    "       a.invoiceheader_id,\n" + "       a1.typenumber,\n" +
                    getCFsDescriptionSubSelect("A.ARTRANSACTIONTYPE_ID", "ARTRANSACTIONTYPE", String.valueOf(languageID)) +
                    " DESCR, a1.factorydescription" + "        ,c.customernumber,\n" + "       c.name," +

            //  put cash application fields
                    "        ca.cashapplication_id, ca.applydate,\n" + "       ca.amount,\n" +
                    "       ca.unapplied_yn,       ca.applytimestamp,\n" + "       ca.applysystemuser_id,\n" +
                    "       ca.unapplydate,\n" + "       ca.unapplysystemuser_id,\n" + "       ca.unapplytimestamp,\n" +
                    "       ca.origin \n" + "  from artransaction a \n" +
                    "  left outer join customer_link c on c.customer_link_id =\n" +
                    "                                     a.billtocustomer_link_id,\n" +
                    " artransactiontype a1, cashapplication ca\n" + " where a.debitcredit = 'C'\n" +
                    "   and a.artransactiontype_id = a1.artransactiontype_id\n" +
                    "   and a.artransaction_id = ca.creditartransaction_id" + "   and ca.debitartransaction_id = ?";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, arTransactionID);
            rs = stmt.executeQuery();
            // Returns an empty list when nothing is applied to the debit, and null when an
            // SQLException is handled without being rethrown.
            al = new ArrayList<CashApplication>();

            long idd = -1;
            ARTransaction artransaction = null;

            while (rs.next())
            {
            	final CashApplication ca = new CashApplication(-1);
                artransaction = new ARTransaction(-1);
                artransaction.setInvoiceNumber(rs.getLong(1));
                artransaction.setAmount(rs.getDouble(3));
                artransaction.setTotalAppliedAmount(rs.getDouble(2));
                idd = rs.getLong(4);
                artransaction.setID(idd);
                artransaction.setBusinessUnit(new BusinessUnit(rs.getLong(5)));
                artransaction.setBillToCustomerLinK(new CustomerLink(rs.getLong(6)));

                idd = rs.getLong(7);

                if (rs.wasNull())
                {
                    artransaction.setDelToCustomerLink(null);
                }
                else
                {
                    artransaction.setDelToCustomerLink(new CustomerLink(idd));
                }

                artransaction.setArtransactionDate(rs.getDate(8));
                artransaction.setDebitCredit(rs.getString(9));
                artransaction.setARTransactionType(new ARTransactionType(rs.getLong(10)));
                artransaction.setCurrency(new Currency(rs.getLong(11)));
                idd = rs.getLong(12);

                if (rs.wasNull())
                {
                    artransaction.setRoute(null);
                }
                else
                {
                    artransaction.setRoute(new Route(idd));
                }

                artransaction.setPaymenttype(rs.getInt(13));
                artransaction.setRemitIdentification(rs.getString(14));
                artransaction.setRemark(rs.getString(16));
                artransaction.setTimestamp(rs.getTimestamp(18));
                artransaction.setSystemUserID(rs.getLong(19));

                idd = rs.getLong(20);

                if (rs.wasNull())
                {
                    artransaction.setRemitBatch(null);
                }
                else
                {
                    artransaction.setRemitBatch(new RemitBatch(idd));
                }

                idd = rs.getLong(21);

                if (rs.wasNull())
                {
                    artransaction.setInvoiceHeader(null);
                }
                else
                {
                    artransaction.setInvoiceHeader(new InvoiceHeader(idd));
                }

                artransaction.setDiscount(0);

               final ArrayList allDescriptions = new ArrayList();
                allDescriptions.add(new DescriptionObject('U', getSession().getCurrentLanguage(), rs.getString(23)));
                artransaction.getARTransactionType().setAllDescriptions(allDescriptions);
                artransaction.getARTransactionType().setFactoryDescription(rs.getString(24));

                ((CustomerLink) (artransaction.getBillToCustomerLinK())).setCustomerNumber(rs.getLong(25));
                ((CustomerLink) (artransaction.getBillToCustomerLinK())).setName(rs.getString(26));

                // Cash application fields start after the 26 credit transaction columns.
                int idx = 27;
                ca.setID(rs.getLong(idx++));
                ca.setApplyDate(rs.getDate(idx++));
                ca.setAmount(rs.getDouble(idx++));
                // Only a 'Y', in either case, marks the application as unapplied; NULL or any
                // other value reads as applied.
                ca.setUnapplied_YN("Y".equalsIgnoreCase(rs.getString(idx++)));
                ca.setApplyTimestamp(rs.getTimestamp(idx++));
                ca.setApplySystemUserID(rs.getLong(idx++));
                ca.setUnapplyDate(rs.getDate(idx++));
                ca.setUnapplySystemUserID(rs.getLong(idx++));
                ca.setUnapplyTimestamp(rs.getTimestamp(idx++));
                ca.setOrigin(rs.getByte(idx++));

                ca.setCreditARTransaction(artransaction);

                al.add(ca);
            }
        }
        catch (final SQLException e)
        {
            ExceptionHandlerServer.handle(e);
        }
        finally
        {
            DbUtils.close(rs, stmt);
        }

                return al;
    }

    /**
     * This function gets the debits for a credit in the current business unit
     *
     * @param paymentID: this is the id of the payment
     * @param custID: this is the customer id
     *
     * @return List of type CashApplication
     */
    public List<CashApplication> getDebitsForCredit(long paymentID, long custID, String remitID, Date date)
        throws ServerArchipelException
    {
      // Narrows the lookup to the session's current business unit.
      return getDebitsForCredit(paymentID, custID, remitID, date, getSession().getCurrentBusinessUnit().getID());
    }
}
