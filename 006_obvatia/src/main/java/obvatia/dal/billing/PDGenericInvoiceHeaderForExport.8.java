package obvatia.dal.billing;
import obvatia.bl.billing.InvoiceFrequency;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.customer.Country;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Debtor;
import obvatia.bl.customer.Language;
import obvatia.bl.customer.MarketSegment;
import obvatia.bl.delivery.Status;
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
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

/**
 * Builds the SQL used for invoice export and updates and reads invoice headers for export. Every
 * statement runs on the connection of the current Transaction.
 */
@Repository
public class PDGenericInvoiceHeaderForExport extends PersistenceDelegate {

	@SuppressWarnings("nls")
	public String prepareSelectForProteus_B1(boolean reasonCodeGroupped) {
		// The column order must stay fixed, since readers index by position. The last column is 0
		// for grouped rows and 1 otherwise, so a reader can tell which variant produced the row.
		String sql =
			"SELECT IL.INVOICELINE_ID,"
				+ "        CC.COSTCENTER_ID,"
				+ "        CC.CODE,"
				+ "        IL.CODE, "
				+ (reasonCodeGroupped ? "       CRINFO.IHIST_PRICE, "
					: "CASE"
						+ "                                                    WHEN IL.INVOICELINETYPE_ID = ? THEN "
						+ "                                                   		IL.AMOUNT / IL.BILLEDQTY "
						+ "                                                  	ELSE"
						+ "                                                   		IL.PRICE"
						+ "                                                		END,")
				+ "       IL.DISCOUNTPERCENTAGE,"
				+ "        IL.BILLEDQTY,"
				+ "        DEP.DEPARTMENTNUMBER,"
				+ "        CRI.YEAR,"
				+ "        CRI.WEEK, "
				+ (reasonCodeGroupped ? "       CRINFO.IHIST_QTY, " : "  CRI.QUANTITY, ")
				+ "       ILP.BILLINGMETHOD,"
				+ "        IL.INVOICELINETYPE_ID,"
				+ "        ILP.DELIVERYSCHEMECODE,"
				+ "        IL.INVOICELINESUBTYPE, "
				+ (reasonCodeGroupped ? "       CRINFO.IHIST_AMOUNT, " : "  IL.AMOUNT, ")
				+ (reasonCodeGroupped ? " CRINFO.RCC, " : "       null, ")
				+ "       CRI.YEAR * 100 + CRI.WEEK, "
				+ (reasonCodeGroupped ? " 0 " : " 1 ") +

				"  FROM INVOICEHEADER IH, " +
				"       INVOICELINE IL  " +
				" LEFT OUTER JOIN INVOICELINEPRODUCT ILP " +
				"        ON IL.INVOICELINE_ID = ILP.INVOICELINE_ID " +
				(reasonCodeGroupped ? "LEFT OUTER JOIN (" +
					"SELECT SUBSTR(RC.CODE, 0, 2) RCC," +
					" SUM(IHIST.AMOUNT) / SUM(IHIST.QUANTITY) IHIST_PRICE," +
					"                          SUM(IHIST.QUANTITY) IHIST_QTY," +
					"                          SUM(IHIST.AMOUNT) IHIST_AMOUNT," +
					"                          IHIST.INCIRCWEEK WEEK," +
					"                          IHIST.INCIRCYEAR YEAR," +
					"                          DIP.COSTCENTER_ID," +
					"                          IHIST.INVOICEHEADER_ID" +
					"                     FROM ISSUEHISTORY      IHIST," +
					"                          DISTRIBUTIONPOINT DIP," +
					"                          REASONCODE        RC," +
					"                          CUSTOMER          C" +
					"                    WHERE C.CUSTOMER_ID = IHIST.CUSTOMER_LINK_ID" +
					"                      AND IHIST.DISTRIBUTIONPOINT_LINK_ID =" +
					"                          DIP.DISTRIBUTIONPOINT_ID" +
					"                      AND IHIST.REASONCODE_ID = RC.REASONCODE_ID" +
					"                      AND ISSUESTATUS = 0" +
					"                      AND RC.ALLOWPREPCHARGES = 'Y'" +
					"                    GROUP BY RC.CODE," +
					"                             DIP.COSTCENTER_ID," +
					"                             IHIST.INCIRCWEEK," +
					"                             IHIST.INCIRCYEAR," +
					"                             IHIST.INVOICEHEADER_ID) CRINFO " +
					"    ON CRINFO.INVOICEHEADER_ID = " +
					"       IL.INVOICEHEADER_ID    " : "") +   
				"                                           " +
				 " , COSTREPORTINFO CRI, " +
				"  COSTCENTER CC, " +
				"  DISTRIBUTIONPOINT DIP, " +
				"  DEPARTMENT DEP " +
				" WHERE " + (reasonCodeGroupped ? " CRINFO.COSTCENTER_ID = CRI.COSTCENTER_LINK_ID " +
					"   AND CRINFO.WEEK = CRI.WEEK " +
					"   AND CRINFO.YEAR = CRI.YEAR AND " : "") +
				"    IH.INVOICEHEADER_ID = IL.INVOICEHEADER_ID " +
				"   AND IL.INVOICELINE_ID = CRI.INVOICELINE_ID " +
				"   AND CRI.COSTCENTER_LINK_ID = CC.COSTCENTER_ID " +
				"   AND DIP.COSTCENTER_ID = CC.COSTCENTER_ID " +
				"   AND DIP.DEPARTMENT_ID = DEP.DEPARTMENT_ID " +
				"   AND IH.INVOICEHEADER_ID = ? " +
				"   AND IL.INVOICELINETYPE_ID <> ? " +
				"   AND IL.INVOICELINETYPE_ID <> ? " +
				(reasonCodeGroupped ? "   AND IL.INVOICELINETYPE_ID = ? " : "   AND IL.INVOICELINETYPE_ID <> ?  ") +
				(reasonCodeGroupped ? "   AND IL.INVOICELINESUBTYPE = ? " : "   AND IL.INVOICELINESUBTYPE <> ?  ") +
				"   AND IL.EXTEND = 'Y' ";

		// The grouped subquery sums issue history per reason code, cost center, week, year and
		// header. Its price is total amount over total quantity: 30.00 over 12 units gives 2.50.
		// Only history with ISSUESTATUS 0 and reason codes allowing prep charges counts, and rows
		// are keyed by the first two characters of the code.
		return sql;
	}

	@SuppressWarnings("nls")
	public String prepareSelectForProteus_B2(boolean reasonCodeGroupped) {
		String sql = " SELECT IL.INVOICELINE_ID," +
			"       CC.COSTCENTER_ID," +
			"       CC.CODE," +
			"       IL.CODE, "
			+ (reasonCodeGroupped ? "  CRINFO.IHIST_PRICE, "
				: " CASE "
					+ "         			\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\tWHEN IL.INVOICELINETYPE_ID = ? THEN "
					+ "          \t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t \tIL.AMOUNT / IL.BILLEDQTY "
					+ "         			\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\tELSE  "
					+ "          \t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\tIL.PRICE "
					+ "       \t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\tEND,")
			+
			"       IL.DISCOUNTPERCENTAGE," +
			"       IL.BILLEDQTY," +
			"       DEP.DEPARTMENTNUMBER," +
			"       0," +
			"       0, " + (reasonCodeGroupped ? "       CRINFO.IHIST_QTY, " : " CCIL.QUANTITY, ") +
			"       ILP.BILLINGMETHOD," +
			"       IL.INVOICELINETYPE_ID," +
			"       ILP.DELIVERYSCHEMECODE," +
			"       IL.INVOICELINESUBTYPE, " + (reasonCodeGroupped ? "       CRINFO.IHIST_AMOUNT, " : " IL.AMOUNT,  ") +
			(reasonCodeGroupped ? " CRINFO.RCC, " : "       null, ") + (reasonCodeGroupped ? " 0 " : " 1 ") +

			"  FROM INVOICELINE IL  " +
			" LEFT OUTER JOIN INVOICELINEPRODUCT ILP " +
			"        ON IL.INVOICELINE_ID = ILP.INVOICELINE_ID " +
			(reasonCodeGroupped ? " LEFT OUTER JOIN (" +
				" SELECT SUBSTR(RC.CODE, 0, 2) RCC," +
				"                          SUM(IHIST.AMOUNT) / SUM(IHIST.QUANTITY) IHIST_PRICE," +
				"                          SUM(IHIST.QUANTITY) IHIST_QTY," +
				"                          SUM(IHIST.AMOUNT) IHIST_AMOUNT," +
				"                          IHIST.INCIRCWEEK WEEK," +
				"                          IHIST.INCIRCYEAR YEAR," +
				"                          DIP.COSTCENTER_ID," +
				"                          IHIST.INVOICEHEADER_ID" +
				"                     FROM ISSUEHISTORY      IHIST," +
				"                          DISTRIBUTIONPOINT DIP," +
				"                          REASONCODE        RC," +
				"                          CUSTOMER          C" +
				"                    WHERE C.CUSTOMER_ID = IHIST.CUSTOMER_LINK_ID" +
				"                      AND IHIST.DISTRIBUTIONPOINT_LINK_ID =" +
				"                          DIP.DISTRIBUTIONPOINT_ID" +
				"                      AND IHIST.REASONCODE_ID = RC.REASONCODE_ID" +
				"                      AND ISSUESTATUS = 0" +
				"                      AND RC.ALLOWPREPCHARGES = 'Y'" +
				"                    GROUP BY RC.CODE," +
				"                             DIP.COSTCENTER_ID," +
				"                             IHIST.INCIRCWEEK," +
				"                             IHIST.INCIRCYEAR," +
				"                             IHIST.INVOICEHEADER_ID) CRINFO " +
				" ON CRINFO.INVOICEHEADER_ID = " +
				"       IL.INVOICEHEADER_ID " : " ") +
			"  , COSTCENTERINVOICELINE CCIL," +
			"  COSTCENTER CC," +
			"  DISTRIBUTIONPOINT DIP," +
			"  DEPARTMENT DEP " +
			" WHERE " + (reasonCodeGroupped ? " CRINFO.COSTCENTER_ID = DIP.COSTCENTER_ID AND " : "") +
			"   IL.INVOICELINE_ID = CCIL.INVOICELINE_ID " +
			"   AND CCIL.COSTCENTER_LINK_ID = CC.COSTCENTER_ID " +
			"   AND DIP.COSTCENTER_ID = CC.COSTCENTER_ID " +
			"   AND DIP.DEPARTMENT_ID = DEP.DEPARTMENT_ID " +
			"   AND IL.INVOICEHEADER_ID = ? " +
			"   AND IL.INVOICELINETYPE_ID <> ? " +
			"   AND IL.INVOICELINETYPE_ID <> ? " +
			(reasonCodeGroupped ? "   AND IL.INVOICELINETYPE_ID = ? " : "   AND IL.INVOICELINETYPE_ID <> ?  ") +
			(reasonCodeGroupped ? "   AND IL.INVOICELINESUBTYPE = ? " : "   AND IL.INVOICELINESUBTYPE <> ?  ") +
			"   AND IL.EXTEND = 'Y'  ";

		// The grouped join here matches history only on cost center and header, not on week and
		// year as B1 does.
		return sql;
	}


	/**
	 * Stamps an invoice as exported. Setting externalprintdate removes it from
	 * getCollectionForProcessExportInvoicesSmg, which only selects headers where that date is
	 * null.
	 */
	public void updateInvoiceForSmgExport(long invoiceID, long externalPrintRun) throws ServerArchipelException {
		Connection con = Transaction.getConnection();

		PreparedStatement stmt = null;

		long sysUserID = this.getSession().getSysUserProfile().getID();

		// The print date is today's date, while TIMESTAMP is taken from the clock at call time.
		// Both come from the server's default zone.
		Timestamp timeStamp = Timestamp.valueOf(LocalDateTime.now());

		try {
			String sqlStatement = """
						UPDATE INVOICEHEADER
					SET externalprintdate = ?, ExternalPrintRun = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ?
					WHERE INVOICEHEADER_ID = ?
					""";

			stmt = con.prepareStatement(sqlStatement);

			// The bind order must follow the placeholders in SET and then WHERE.
			int index = 1;

			stmt.setDate(index++, Date.valueOf(LocalDate.now()));
			stmt.setLong(index++, externalPrintRun);
			stmt.setLong(index++, sysUserID);
			stmt.setTimestamp(index++, timeStamp);
			stmt.setLong(index++, invoiceID);

			stmt.executeUpdate();
		} catch (Exception e) {
			// Errors go to the shared handler rather than propagating directly. The statement is
			// closed either way, but the connection is owned by the Transaction and stays open.
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}


	/**
	 * Loads headers still waiting for export for one business unit and status, ordered by invoice
	 * number. Only rows with document type 1, invoice number > 0, no external print date and
	 * billing info printinvoice = 2 qualify. Inner joins drop any header that lacks a language,
	 * business unit, plant, country, currency or extra-info row.
	 */
	public ArrayList<InvoiceHeader> getCollectionForProcessExportInvoicesSmg(long businessUnitId, long statusID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();

		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<InvoiceHeader> invoices = new ArrayList<>();

		try {
			String sqlStatement = """
						 SELECT i.invoiceheader_id, i.deltocustomer_link_id, i.deltocustomernumber, i.invoicenumber,
					        i.parentinvoiceheader_id,
					        i.invoicedate, i.startdate, i.enddate,
					        i.startweek, i.endweek, i.startmonth, i.endmonth, i.startyear, i.endyear,
					        i.deltocustomername, 
					        del.language_id, d.code, d.translatedescription, i.prebillamount
					        , del.defaultbusinessunit_id, bu.plant_id, p.language_id, plang.code
					        , i.billtocustomer_link_id, i.billtocustomernumber, i.paythisamount
					        , cbi.sendinvoiceby, cbi.printinvoice, i.invoicefrequency_id, i.status_id
					        , dbt.country_id, cy.code, cry.currency_id, cry.invoiceamountdecimals
					        , ix.invoicecopies
					        , del.sendinvoiceto, del.country_id, delcp.customer_id, delcp.country_id 
					        , billcp.customer_id, billcp.country_id 
					 FROM invoiceheader i 
					      , customer del LEFT OUTER JOIN customercoverpageinfo delcp ON delcp.customer_id = del.customer_id AND del.usecoverpage = 'Y' 
					      , languages d
					      , businessunit bu, plant p, languages plang, customerbillinginfo cbi
					      , customer dbt LEFT OUTER JOIN customercoverpageinfo billcp ON billcp.customer_id = dbt.customer_id AND dbt.usecoverpage = 'Y' 
					      , country cy, currency cry
					      , invoiceheaderextrainfo ix
					 WHERE i.documenttype = ?
					       AND i.invoicebusinessunit_id = ?
					       AND i.status_id = ?
					       AND i.externalprintdate IS NULL
					       AND i.deltocustomer_link_id = del.customer_id
					       AND del.language_id = d.language_id
					       AND del.defaultbusinessunit_id = bu.businessunit_id
					       AND bu.plant_id = p.plant_id
					       AND p.language_id = plang.language_id
					       AND cbi.customer_id = i.billtocustomer_link_id
					       AND dbt.customer_id = i.billtocustomer_link_id
					       AND dbt.country_id = cy.country_id
					       AND i.currency_id = cry.currency_id
					       AND i.invoiceheader_id = ix.invoiceheader_id
					       and i.invoicenumber > 0 
					       and cbi.printinvoice = 2
					 ORDER BY i.invoicenumber ASC
					""";

			stmt = con.prepareStatement(sqlStatement);

			int idx = 1;

			// Document type is always bound as 1 here.
			stmt.setInt(idx++, 1);
			stmt.setLong(idx++, businessUnitId);
			stmt.setLong(idx++, statusID);

			rs = stmt.executeQuery();

			InvoiceHeader ih = null;
			long id = -1L;

			while (rs.next()) {
				// The reads below consume columns strictly in SELECT order. Adding or moving a
				// column in the query means shifting every later read.
				idx = 1;

				id = rs.getLong(idx++);
				ih = new InvoiceHeader(id);

				ih.setCustomer(new Customer(rs.getLong(idx++)));

				ih.getCustomer().setNumber(rs.getLong(idx++));

				ih.setInvoiceNumber(rs.getLong(idx++));

				id = rs.getLong(idx++);

				// A null parent is stored as -999 rather than 0, so 0 stays distinguishable.
				if (rs.wasNull())
					ih.setParentInvoiceHeaderID(-999L);
				else
					ih.setParentInvoiceHeaderID(id);

				ih.setInvoiceDate(rs.getDate(idx++));

				ih.setStartDate(rs.getDate(idx++));

				ih.setEndDate(rs.getDate(idx++));

				ih.setStartWeek(rs.getInt(idx++));

				ih.setEndWeek(rs.getInt(idx++));

				ih.setStartMonth(rs.getInt(idx++));

				ih.setEndMonth(rs.getInt(idx++));

				ih.setStartYear(rs.getInt(idx++));

				ih.setEndYear(rs.getInt(idx++));

				ih.getCustomer().setName(rs.getString(idx++));

				ih.getCustomer().setLanguage(new Language(rs.getLong(idx++)));

				ih.getCustomer().getLanguage().setCode(rs.getString(idx++));
				ih.getCustomer().getLanguage().setTranslateDescription("Y".equals(rs.getString(idx++)));

				ih.setPreBilledAmount(rs.getDouble(idx++));

				ih.getCustomer().setDefaultBU(new BusinessUnit(rs.getLong(idx++)));

				ih.getCustomer().getDefaultBU().setPlant(new Plant(rs.getLong(idx++)));

				ih.getCustomer().getDefaultBU().getPlant().setLanguage(new Language(rs.getLong(idx++)));

				ih.getCustomer().getDefaultBU().getPlant().getLanguage().setCode(rs.getString(idx++));

				ih.setBillToCustomer(new Customer(rs.getLong(idx++)));

				ih.getBillToCustomer().setNumber(rs.getLong(idx++));

				ih.setPayThisAmount(rs.getDouble(idx++));

				ih.setEmailStatus(rs.getInt(idx++));

				ih.setEDIMethod(rs.getInt(idx++));

				ih.setInvoiceFrequency(new InvoiceFrequency(rs.getLong(idx++)));

				ih.setStatus(new Status(rs.getLong(idx++)));

				ih.getBillToCustomer().setCountry(new Country(rs.getLong(idx++)));

				ih.getBillToCustomer().getCountry().setCode(rs.getString(idx++));

				ih.setCurrency(new Currency(rs.getLong(idx++)));

				ih.getCurrency().setInvoiceAmountDecimals(rs.getInt(idx++));

				int copies = rs.getInt(idx++);

				// A missing copy count defaults to 1.
				if (rs.wasNull())
					copies = 1;

				ih.setContainResidentialService(copies);

				ih.getCustomer().setSendInvoiceTo(rs.getInt(idx++));

				ih.getCustomer().setCountry(new Country(rs.getLong(idx++)));

				// The cover-page joins only match when usecoverpage is 'Y', so a null customer_id
				// means no cover page applies.
				id = rs.getLong(idx++);

				// The index still has to advance past the unread country column so the bill-to
				// columns line up.
				if (rs.wasNull()) {
					ih.getCustomer().setUseCoverPage(false);
					// no cover page: skip its country column
					idx++;
				} else {
					ih.getCustomer().setUseCoverPage(true);
					id = rs.getLong(idx++);

					if (rs.wasNull())
						ih.getCustomer().setMarketSegment(null);
					else
						ih.getCustomer().setMarketSegment(new MarketSegment(id));

				}

				id = rs.getLong(idx++);

				// Same handling for the bill-to customer's cover page. Its country column is also
				// the last column, so skipping it keeps the index consistent.
				if (rs.wasNull()) {
					ih.getBillToCustomer().setUseCoverPage(false);
					// no cover page: skip its country column
					idx++;
				} else {
					ih.getBillToCustomer().setUseCoverPage(true);
					id = rs.getLong(idx++);

					if (rs.wasNull())
						ih.getBillToCustomer().setMarketSegment(null);
					else
						ih.getBillToCustomer().setMarketSegment(new MarketSegment(id));

				}

				// The debtor is always the bill-to customer, with the same id and number.
				ih.setDebtor(new Debtor(ih.getBillToCustomer().getID()));
				ih.getDebtor().setNumber(ih.getBillToCustomer().getNumber());

				invoices.add(ih);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		// Returns an empty list when nothing qualifies.
		return invoices;
	}
}
