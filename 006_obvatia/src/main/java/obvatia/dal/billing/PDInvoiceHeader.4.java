package obvatia.dal.billing;
import obvatia.bl.billing.InvoiceFrequency;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.customer.Address;
import obvatia.bl.customer.Country;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerBillingInfo;
import obvatia.bl.customer.Language;
import obvatia.bl.garment.CharacteristicCode;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Plant;
import obvatia.dal.DbUtils;
import obvatia.dal.Transaction;
import obvatia.dto.ws.cardconnect.StatementAmountsDTO;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public class PDInvoiceHeader extends PDGenericInvoiceHeader implements IOpenAmountARTransaction {

	/**
	 * Lists, per invoice of the given bill-to customer, the open amount still due, with its
	 * finance charge and NFS parts.
	 */
	public List<StatementAmountsDTO> getStatementOpenAmounts(long customerId) throws ServerArchipelException {
		Connection conn = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<StatementAmountsDTO> statementList = new ArrayList<StatementAmountsDTO>();
		try {
			// Only open debit AR lines that are finance charges (type 3 on line type 13) or have
			// usage 5 are summed, so the first sum always equals SUMFINANCECHARGE plus SUMNFS for
			// rows matching only one branch. For example, an open finance charge of 12.50 and an
			// NFS line of 30.00 on one invoice give 42.50, 12.50 and 30.00.
			String sqlString = "select IH.INVOICEHEADER_ID,\n" +
					"       IH.INVOICENUMBER,\n" +
					"       sum(DEBIT_AR.AMOUNT - DEBIT_AR.TOTALAPPLIEDAMOUNT),\n" +
					"       sum(case\n" +
					"             when ART.TYPENUMBER = ? and SL.INVOICELINETYPE_ID = ? then\n" +
					"              DEBIT_AR.AMOUNT - DEBIT_AR.TOTALAPPLIEDAMOUNT\n" +
					"             else\n" +
					"              0\n" +
					"           end) SUMFINANCECHARGE,\n" +
					"       sum(case\n" +
					"             when ART.USAGE = ? then\n" +
					"              DEBIT_AR.AMOUNT - DEBIT_AR.TOTALAPPLIEDAMOUNT\n" +
					"             else\n" +
					"              0\n" +
					"           end) SUMNFS\n" +
					"  from ARTRANSACTION DEBIT_AR\n" +
					"  join ARTRANSACTIONTYPE ART\n" +
					"    on DEBIT_AR.ARTRANSACTIONTYPE_ID = ART.ARTRANSACTIONTYPE_ID\n" +
					"  join STATEMENTLINE SL\n" +
					"    on DEBIT_AR.ARTRANSACTION_ID = SL.ARTRANSACTION_ID\n" +
					"  join INVOICEHEADER IH\n" +
					"    on SL.INVOICEHEADER_ID = DEBIT_AR.INVOICEHEADER_ID\n" +
					" where DEBIT_AR.INVOICEHEADER_ID = IH.INVOICEHEADER_ID\n" +
					"   and DEBIT_AR.DEBITCREDIT = 'D'\n" +
					"   and DEBIT_AR.ISOPEN_YN = 'Y'\n" +
					"   and ((ART.TYPENUMBER = ? and SL.INVOICELINETYPE_ID = ?) or\n" +
					"       ART.USAGE = ?)\n" +
					"   and IH.BILLTOCUSTOMER_LINK_ID = ?\n" +
					"   and IH.STATUS_ID = ?\n" +
					"   and IH.INVOICEDATE <= ?\n" +
					"   and IH.DOCUMENTTYPE = ?\n" +
					" group by IH.INVOICEHEADER_ID, IH.INVOICENUMBER\n";
			stmt = conn.prepareStatement(sqlString);
			// Resolves the status row for type "ST" code "2" in the session locale; its ID is what
			// IH.STATUS_ID must equal.
			long statusProcessedStatementID = appServerCache.getStatusID(
					"ST", "2", getSession().getLocale());
			// parameter index
			int idx = 1;
			// The three type/usage values appear twice in the SQL, once inside the SUM CASE
			// expressions and once in the WHERE filter, so they are bound twice in the same order:
			// TYPENUMBER 3, INVOICELINETYPE_ID 13, USAGE 5.
			stmt.setInt(idx++, 3);
			stmt.setInt(idx++, 13);
			stmt.setInt(idx++, 5);
			stmt.setInt(idx++, 3);
			stmt.setInt(idx++, 13);
			stmt.setInt(idx++, 5);
			stmt.setLong(idx++, customerId);
			stmt.setLong(idx++, statusProcessedStatementID);
			// Invoices dated after today are left out; the date comes from the application server
			// clock, not the database.
			stmt.setDate(idx++, Date.valueOf(LocalDate.now()));
			// Binds the last placeholder, IH.DOCUMENTTYPE = 2, so idx is not advanced after it.
			stmt.setInt(idx, 2);
			rs = stmt.executeQuery();
			// One DTO per invoice, because the query groups by invoice header ID and number. No
			// matching invoice gives an empty list, not null.
			while (rs.next()) {
				idx = 1;
				StatementAmountsDTO statementAmounts = new StatementAmountsDTO();
				statementAmounts.setInvoiceHeaderID(rs.getLong(idx++));
				statementAmounts.setInvoiceNumber(rs.getLong(idx++));
				statementAmounts.setPayThisAmount(rs.getDouble(idx++));
				statementAmounts.setFinanceChargeAmount(rs.getDouble(idx++));
				statementAmounts.setNotSufficientFundsAmount(rs.getDouble(idx));
				statementList.add(statementAmounts);
			}
		} catch (SQLException e) {
			// If the handler returns instead of throwing, the rows read so far are still returned.
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return statementList;
	}

	/**
	 * Loads the header, business unit, plant, bill-to and delivery customer data needed to send
	 * each listed invoice; IDs with no matching rows are silently absent from the result.
	 */
	public List<InvoiceHeader> loadInvoiceInfoForTeapps(List<Long> invoiceHeaderIDList) throws ServerArchipelException {
		Connection conn = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<InvoiceHeader> invoiceList = new ArrayList<InvoiceHeader>();
		try {
			// The WHERE clause is built from the ID list. The two bound parameters below belong to
			// the INV_COMMENT subquery, which comes before that clause, so they keep indexes 1 and
			// 2.
			String sqlString = getSqlStatementForInvoiceInfoForTeapps(invoiceHeaderIDList);
			stmt = conn.prepareStatement(sqlString);
			int index = 1;
			stmt.setString(index++, "BusinessUnit");
			stmt.setString(index, CharacteristicCode.TEAPPS.getName());
			rs = stmt.executeQuery();
			while (rs.next()) {
				index = 1;
				InvoiceHeader invoiceHeader = new InvoiceHeader();
				// Reads follow the select list of getSqlStatementForInvoiceInfoForTeapps column by
				// column; adding or moving a column there means shifting every read after it here.
				invoiceHeader.setID(rs.getLong(index++));
				invoiceHeader.setInvoiceNumber(rs.getLong(index++));
				long parentInvoiceHeaderID = rs.getLong(index++);
				// getLong returns 0 for a SQL NULL, so the parent ID is set only when the column
				// really holds a value.
				if (!rs.wasNull()) {
					invoiceHeader.setParentInvoiceHeaderID(parentInvoiceHeaderID);
				}
				invoiceHeader.setTotalAmountExclVAT(rs.getDouble(index++));
				invoiceHeader.setInvoiceFrequency(new InvoiceFrequency(rs.getLong(index++)));
				invoiceHeader.getInvoiceFrequency().setInvoiceFrequencyNumber(rs.getInt(index++));
				invoiceHeader.setInvoiceDate(rs.getDate(index++));
				invoiceHeader.setPaymentTermsDescription(rs.getString(index++));
				invoiceHeader.setCurrency(new Currency(rs.getLong(index++)));
				invoiceHeader.getCurrency().setCode(rs.getString(index++));
				invoiceHeader.setPurchaseOrder(rs.getString(index++));
				invoiceHeader.setInvoiceComments(rs.getString(index++));
				invoiceHeader.setInvoiceBusinessUnit(new BusinessUnit(rs.getLong(index++)));
				invoiceHeader.getInvoiceBusinessUnit().setVatNumber(rs.getString(index++));
				invoiceHeader.getInvoiceBusinessUnit().setILNNumber(rs.getLong(index++));
				invoiceHeader.getInvoiceBusinessUnit().setPlant(new Plant(rs.getLong(index++)));
				invoiceHeader.getInvoiceBusinessUnit().setDescription(rs.getString(index++));
				invoiceHeader.getInvoiceBusinessUnit().getPlant().setDescription(rs.getString(index++));
				invoiceHeader.getInvoiceBusinessUnit().getPlant().setAddress(new Address(rs.getLong(index++)));
				invoiceHeader.getInvoiceBusinessUnit().getPlant().getAddress().setStreet(rs.getString(index++));
				invoiceHeader.getInvoiceBusinessUnit().getPlant().getAddress().setStreet2(rs.getString(index++));
				invoiceHeader.getInvoiceBusinessUnit().getPlant().getAddress().setZipCode(rs.getString(index++));
				invoiceHeader.getInvoiceBusinessUnit().getPlant().getAddress().setCity(rs.getString(index++));
				invoiceHeader.getInvoiceBusinessUnit().getPlant().setCountry(new Country(rs.getLong(index++)));
				invoiceHeader.getInvoiceBusinessUnit().getPlant().getCountry().setCode(rs.getString(index++));
				invoiceHeader.setBillToCustomer(new Customer(rs.getLong(index++)));
				invoiceHeader.getBillToCustomer().setName(rs.getString(index++));
				invoiceHeader.getBillToCustomer().setNumber(rs.getLong(index++));
				invoiceHeader.setStreet1(rs.getString(index++));
				invoiceHeader.setStreet2(rs.getString(index++));
				invoiceHeader.setZipCode(rs.getString(index++));
				invoiceHeader.setCity(rs.getString(index++));
				invoiceHeader.getBillToCustomer().setCountry(new Country(rs.getLong(index++)));
				invoiceHeader.getBillToCustomer().getCountry().setCode(rs.getString(index++));
				invoiceHeader.setDeltoCustVATNumber(rs.getString(index++));
				invoiceHeader.setRequisitionNumber(rs.getString(index++));
				invoiceHeader.getBillToCustomer().setLanguage(new Language(rs.getLong(index++)));
				invoiceHeader.getBillToCustomer().getLanguage().setCode(rs.getString(index++));
				invoiceHeader.getBillToCustomer().setIlnNumber(rs.getLong(index++));
				invoiceHeader.setPayThisAmount(rs.getDouble(index++));
				// DELTOCUSTOMER_LINK_ID, EDIMETHOD and SENDINVOICEBY come from outer joins and may
				// be NULL; getLong and getInt then yield 0.
				invoiceHeader.setCustomer(new Customer(rs.getLong(index++)));
				invoiceHeader.getCustomer().setEdiMethod(rs.getInt(index++));
				invoiceHeader.getCustomer().setCustomerBillingInfo(new CustomerBillingInfo());
				invoiceHeader.getCustomer().getCustomerBillingInfo().setSendInvoiceBy(rs.getInt(index++));
				invoiceHeader.getCurrency().setInvoiceAmountDecimals(rs.getInt(index++));
				invoiceHeader.getCurrency().setDecimals(rs.getInt(index++));
				invoiceHeader.setOgm(rs.getString(index));
				invoiceList.add(invoiceHeader);
			}
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return invoiceList;
	}

	/**
	 * INV_COMMENT takes the string flex field for the invoice's business unit when one exists for
	 * the dialog and characteristic codes bound by the caller, and otherwise falls back to
	 * IH.INVOICECOMMENTS.
	 */
	private String getSqlStatementForInvoiceInfoForTeapps(List<Long> invoiceHeaderIDList) {
		return "select IH.INVOICEHEADER_ID,\n" +
				"       IH.INVOICENUMBER,\n" +
				"       IH.PARENTINVOICEHEADER_ID,\n" +
				"       IH.TOTALAMOUNTEXCLVAT,\n" +
				"       IH.INVOICEFREQUENCY_ID,\n" +
				"       IFR.INVOICEFREQUENCYNUMBER,\n" +
				"       IH.INVOICEDATE,\n" +
				"       IE.PAYMENTTERMSDESCRIPTION,\n" +
				"\t\t\t IH.CURRENCY_ID,\n" +
				"       CY.CODE,\n" +
				"       IH.PURCHASEORDER,\n" +
				"       NVL((select DF.STRINGVALUE\r\n" +
				"             from DIALOGFLEXFIELDS DF\r\n" +
				"             left outer join CHARACTERISTIC C\r\n" +
				"               on C.CHARACTERISTIC_ID = DF.CHARACTERISTIC_ID\r\n" +
				"             left outer join CHARACTERISTIC_DESC CD\r\n" +
				"               on CD.CHARACTERISTIC_ID = C.CHARACTERISTIC_ID\r\n" +
				"              and CD.LANGUAGE_ID = LB.LANGUAGE_ID, DIALOGS D,\r\n" +
				"            BUSINESSUNIT BU\r\n" +
				"            where DF.DIALOG_ID = D.DIALOG_ID\r\n" +
				"              and D.CODE = ?\r\n" +
				"              and DF.ENTITY_ID = BU.BUSINESSUNIT_ID\r\n" +
				"              and BU.BUSINESSUNIT_ID = IH.INVOICEBUSINESSUNIT_ID\r\n" +
				"              and C.CODE = ?), IH.INVOICECOMMENTS) INV_COMMENT,\r\n" +
				"       IH.INVOICEBUSINESSUNIT_ID,\n" +
				"       IBU.VATNUMBER,\n" +
				"       IBU.ILNNUMBER,\n" +
				"       IBU.PLANT_ID,\n" +
				"       IBU.DESCRIPTION,\n" +
				"\t\t\t P.NAME,\n" +
				"       P.ADDRESS_ID,\n" +
				"       PA.STREET,\n" +
				"       PA.STREET2,\n" +
				"       PA.ZIPCODE,\n" +
				"       PA.CITY,\n" +
				"       P.COUNTRY_ID,\n" +
				"       CP.CODE,\n" +
				"       IH.BILLTOCUSTOMER_LINK_ID,\n" +
				"       BTC.NAME,\n" +
				"       BTC.CUSTOMERNUMBER,\n" +
				"       IH.STREET,\n" +
				"       IH.STREET2,\n" +
				"       IH.ZIPCODE,\n" +
				"       IH.CITY,\n" +
				"\t \t\t CB.COUNTRY_ID,\n" +
				"       CB.CODE,\n" +
				"       IE.DELTOCUSTVATNUMBER,\n" +
				"       CEI.REQUISITIONNUMBER,\n" +
				"\t\t\t LB.LANGUAGE_ID,\n" +
				"       LB.CODE,\n" +
				"       BTC.ILNNUMBER,\n" +
				"       IH.PAYTHISAMOUNT,\n" +
				"\t\t\t IH.DELTOCUSTOMER_LINK_ID,\n" +
				"       DELC.EDIMETHOD,\n" +
				"       CBI.SENDINVOICEBY,\n" +
				"\t\t\t CY.INVOICEAMOUNTDECIMALS,\n" +
				"\t\t\t CY.DECIMALS, \t\t\t IE.OGM\n" +
				"  from INVOICEHEADER IH\n" +
				"  join INVOICEFREQUENCY IFR\n" +
				"    on IH.INVOICEFREQUENCY_ID = IFR.INVOICEFREQUENCY_ID\n" +
				"  join INVOICEHEADEREXTRAINFO IE\n" +
				"    on IH.INVOICEHEADER_ID = IE.INVOICEHEADER_ID\n" +
				"  join CURRENCY CY\n" +
				"    on IH.CURRENCY_ID = CY.CURRENCY_ID\n" +
				"  join BUSINESSUNIT IBU\n" +
				"    on IBU.BUSINESSUNIT_ID = IH.INVOICEBUSINESSUNIT_ID\n" +
				"  join PLANT P\n" +
				"    on IBU.PLANT_ID = P.PLANT_ID\n" +
				"  join ADDRESS PA\n" +
				"    on P.ADDRESS_ID = PA.ADDRESS_ID\n" +
				"  join CUSTOMER BTC\n" +
				"    on IH.BILLTOCUSTOMER_LINK_ID = BTC.CUSTOMER_ID\n" +
				"\tjoin COUNTRY CP\n" +
				"    on P.COUNTRY_ID = CP.COUNTRY_ID\n" +
				"  join COUNTRY CB\n" +
				"    on BTC.COUNTRY_ID = CB.COUNTRY_ID\n" +
				"  left outer join CUSTOMEREDIINFO CEI\n" +
				"    on CEI.CUSTOMER_ID = BTC.CUSTOMER_ID\n" +
				"  join LANGUAGES LB\n" +
				"    on BTC.LANGUAGE_ID = LB.LANGUAGE_ID\n" +
				"\tleft outer join CUSTOMERBILLINGINFO CBI\n" +
				"    on IH.DELTOCUSTOMER_LINK_ID = CBI.CUSTOMER_ID\n" +
				"  left outer join CUSTOMER DELC\n" +
				"    on IH.DELTOCUSTOMER_LINK_ID = DELC.CUSTOMER_ID\n" +
				"\twhere " + prepareConditionsForSqlInSplitted("IH.INVOICEHEADER_ID", invoiceHeaderIDList, invoiceHeaderIDList.size());
	}

	/**
	 * Returns the delivery customer of the invoice behind an AR transaction.
	 */
	public long getDelToCustomerID(long arTransactionID) throws ServerArchipelException {
		long delToCustomerID = -1;
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			// The ID is looked up first through the AR line's invoice header link. Only when that
			// gives NULL is it looked up by invoice number, restricted to document type 1.
			String sqlStatement = "select COALESCE((select IH.DELTOCUSTOMER_LINK_ID\n" +
					"                  from INVOICEHEADER IH, ARTRANSACTION AR\n" +
					"                 where IH.INVOICEHEADER_ID = AR.INVOICEHEADER_ID\n" +
					"                   and AR.ARTRANSACTION_ID = ?),\n" +
					"                (select IH.DELTOCUSTOMER_LINK_ID\n" +
					"                   from INVOICEHEADER IH, ARTRANSACTION AR\n" +
					"                  where IH.INVOICENUMBER = AR.INVOICENUMBER\n" +
					"                    and AR.ARTRANSACTION_ID = ?\n" +
					"                    and IH.DOCUMENTTYPE = ?))\n" +
					"  from DUAL\n";

			stmt = con.prepareStatement(sqlStatement);

			stmt.setLong(1, arTransactionID);
			stmt.setLong(2, arTransactionID);
			stmt.setInt(3, 1);

			rs = stmt.executeQuery();

			// Selecting from DUAL always yields one row, so -1 survives only on error. When
			// neither lookup matches, getLong maps the NULL to 0, so callers must treat both 0 and
			// -1 as no customer.
			if (rs.next()) {
				delToCustomerID = rs.getLong(1);
			}
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return delToCustomerID;

	}

	/**
	 * Updates nothing when the header has no INVOICEHEADEREXTRAINFO row; the affected row count is
	 * not checked.
	 */
	public void updateTaxStatusAndError(long invoiceHeaderID, int taxStatus, String error) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;

		try {
			// @formatter:off
			String sqlStatement =	"update INVOICEHEADEREXTRAINFO IHEI " 								+
										"\t\tset IHEI.TAXSTATUS = ?,  " + "\t\t\tIHEI.ERROR = ? "  		+
									" where IHEI.INVOICEHEADER_ID = ? ";
			// @formatter:on
			stmt = con.prepareStatement(sqlStatement);

			int index = 1;
			stmt.setInt(index++, taxStatus);
			stmt.setString(index++, error);
			stmt.setLong(index++, invoiceHeaderID);

			stmt.executeUpdate();
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(stmt);
		}
	}

	/* This is used for checking if prep or emblem charge must be discarded on first invoice
	 * @return true if the customer has no invoice of the checked type outside the excluded status
	 * and the field NOPREPCHARGE1STINVOICE or NOEMBLEMCHARGE1STINVOICE is checked. False otherwise
	 */
	public boolean hasToDiscardPrepOrEmblemChargeOnFirstInvoice(long customerID, boolean prepOrEmblemCharge)
			throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		int index = 1;
		try {
			// @formatter:off
			String sqlStatement = 
					"select INVOICE_ID, NO_CHARGE "																												+
					"  from (select IH.INVOICEHEADER_ID as INVOICE_ID "  																			+
					"          from INVOICEHEADER IH "  																												+
					"         where IH.INVOICETYPE = ? "  																										+
					"           and IH.STATUS_ID != ? "  																											+
					"           and IH.DELTOCUSTOMER_LINK_ID = ? "  																							+
					"           fetch first row only) TABLE1 " + " right join " 			 																					+
					"(select " + (prepOrEmblemCharge?" CGC.NOEMBLEMCHARGE1STINVOICE ":" CGC.NOPREPCHARGE1STINVOICE ")+" as NO_CHARGE " 	+
					"               from CUSTOMERGARMENTCHARGES CGC "  																									+
					"              where CGC.CUSTOMER_ID = ?) TABLE2 "  																									+           
					"         on 1 = 1 ";
			// @formatter:on
			stmt = con.prepareStatement(sqlStatement);
			index = 1;
			// Invoice type 1 and status ID 3 (the status excluded from counting as a prior
			// invoice); the same customer ID then fills both the invoice and the charges filter.
			stmt.setInt(index++, 1);
			stmt.setInt(index++, Integer.parseInt("3"));
			stmt.setLong(index++, customerID);
			stmt.setLong(index++, customerID);
			rs = stmt.executeQuery();

			if (rs.next()) {
				index = 1;
				// A NULL INVOICE_ID reads as 0, which here means the customer has no invoice yet.
				long invoiceID = rs.getLong(index++);
				boolean hasToDiscardCharge = rs.getBoolean(index++);
				return invoiceID == 0 && hasToDiscardCharge;
			}
		} catch (SQLException sqle) {
			ExceptionHandlerServer.handle(sqle);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return false;
	}

	/**
	 * True when no invoice of the route control has tax status 3, 1 or 0. A route with no invoices
	 * at all also counts as all taxed.
	 */
	public boolean hasAllInvoicesTaxed(long selectedRouteControlID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// @formatter:off
			String sqlStatement = "select count(1)\n" +
					"  from INVOICEHEADER IH, INVOICEHEADEREXTRAINFO IHE\n" +
					" where IH.INVOICEHEADER_ID = IHE.INVOICEHEADER_ID\n" +
					"   and IH.ROUTECONTROL_ID = ?\n" +
					"   and IHE.TAXSTATUS in (?, ?, ?)";
			// @formatter:on

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, selectedRouteControlID);
			stmt.setInt(2, 3);
			stmt.setInt(3, 1);
			stmt.setInt(4, 0);
			rs = stmt.executeQuery();
			if (rs.next()) {
				// count always returns one row, so false below is reached only after an error.
				return rs.getInt(1) == 0;
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return false;
	}

	// true if the route has invoices and every one of them has one of the completed tax statuses
	public boolean hasAllInvoicesGeneratedAndTaxComplete(long selectedRouteID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// @formatter:off
			String sqlStatement = " select count(*), "
					+ "        sum(case "
					+ "              when IHE.TAXSTATUS = ? or IHE.TAXSTATUS = ? or IHE.TAXSTATUS = ? then "
					+ "               1 "
					+ "              else "
					+ "               0 "
					+ "            end) "
					+ "   from INVOICEHEADER IH, INVOICEHEADEREXTRAINFO IHE "
					+ "  where IH.INVOICEHEADER_ID = IHE.INVOICEHEADER_ID "
					+ "    and IH.ROUTECONTROL_ID = ? ";
			// @formatter:on
			stmt = con.prepareStatement(sqlStatement);
			// Statuses 2, 4 and 5 count as tax complete.
			int idx = 1;
			stmt.setInt(idx++, 2);
			stmt.setInt(idx++, 4);
			stmt.setInt(idx++, 5);
			stmt.setLong(idx++, selectedRouteID);
			rs = stmt.executeQuery();
			if (rs.next()) {
				// The count must be positive, so a route with no invoices is not complete;
				// otherwise the number of complete invoices must equal the number of invoices.
				return (rs.getInt(1) > 0 && rs.getInt(1) == rs.getInt(2));
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return false;
	}

}
