package obvatia.dal.customer;
import obvatia.bl.MethodObject;
import obvatia.bl.PersistentObject;
import obvatia.bl.billing.CustomerSpecialCharge;
import obvatia.bl.billing.SpecialCharge;
import obvatia.bl.contract.ContractSpecialCharge;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerSalesPrice;
import obvatia.bl.customer.CustomerSpecialChargePrice;
import obvatia.bl.customer.GeneralPriceList;
import obvatia.bl.customer.GeneralSalesPrice;
import obvatia.bl.customer.GeneralSpecialChargePrice;
import obvatia.bl.customer.GenericPrice;
import obvatia.bl.customer.GenericSpecialChargePrice;
import obvatia.bl.customer.PriceListPerCustomer;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.garment.EmblemTemplateLine;
import obvatia.bl.product.SizeBillingGroup;
import obvatia.bl.product.SizeDefinition;
import obvatia.dal.DbUtils;
import obvatia.dal.Transaction;
import obvatia.dal.product.PDSizeBillingGroup;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope("prototype")
public class PricesPDHelper implements MethodObject {
	private PDSizeBillingGroup pdSizeBillingGroup;
	
	private boolean hasPriceRatification;

	// -------------[ SALES PRICE
	// ]------------------------------------------------------------------------------------------------------------
	public GenericPrice findSalesPrice(long customerID, ProductListPerCustomer po, Date date, Date endDate) throws ServerArchipelException {

		Customer customer = new Customer(customerID);
		// The 4 passed here selects which kind of active price lists is fetched for the date.
		List<PriceListPerCustomer> priceLists = getAllActivePriceLists(customer, 4, date,
				PriceListPerCustomer.class);

		if (priceLists == null || priceLists.isEmpty()) {
			return null;
		}

		// Price lists are tried in the order getAllActivePriceLists returns them; the first list
		// that yields a price wins, and its priority is copied onto that price.
		Iterator it = priceLists.iterator();

		while (it.hasNext()) {
			PriceListPerCustomer priceListPerCustomer = (PriceListPerCustomer) it.next();

			GenericPrice price = null;

			// A price list entry with no general price list stands for the customer's own prices;
			// otherwise the prices come from the linked general list.
			if (priceListPerCustomer.getGeneralPriceList() == null) {
				price = findCustomerReplacementSalesPrice(po, date, false, true, true);
			} else {
				price = findGeneralReplacementSalesPrice(priceListPerCustomer.getGeneralPriceList(), po, date, false);
			}

			if (price != null) {
				price.setPriority(priceListPerCustomer.getPriority());
				return price;
			}
		}
		return null;
	}

	public ArrayList<GenericPrice> findAllSalesPrices(ProductListPerCustomer plpc, Date date) throws ServerArchipelException {
		Customer customer = new Customer(plpc.getCustomerID());
		List<PriceListPerCustomer> priceLists = getAllActivePriceLists(customer, 4, date,
				PriceListPerCustomer.class);

		if (priceLists == null || priceLists.isEmpty()) {
			return null;
		}

		Iterator it = priceLists.iterator();

		// This list is replaced on each pass, so only the prices from the first list that has any
		// are returned.
		ArrayList prices = new ArrayList();

		while (it.hasNext()) {
			PriceListPerCustomer priceListPerCustomer = (PriceListPerCustomer) it.next();

			if (priceListPerCustomer.getGeneralPriceList() == null) {
				prices = findCustomerSalesPrices(plpc, priceListPerCustomer.getPriority());
			} else {
				prices = findAllGeneralSalesPrices(priceListPerCustomer.getGeneralPriceList(), plpc, date,
						priceListPerCustomer.getPriority());
			}

			// Only a non-empty result stops the search; if every list gives nothing, the empty
			// list from the last one is returned, not null.
			if (!prices.isEmpty()) {
				return prices;
			}
		}
		return prices;
	}

	private ArrayList findCustomerSalesPrices(ProductListPerCustomer plpc, int priority) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList al = null;
		// A missing product or size definition cannot be bound to the query, so an empty list is
		// returned and the caller moves on to the next price list.
		if (plpc.getProduct() == null || plpc.getSizeDefinition() == null) {
			return new ArrayList();
		}
		try {
			// The ratification columns sit between CREATIONTIMESTAMP and SIZEBILLINGGROUP_ID only
			// when hasPriceRatification() is true; the reads below use the same flag, so the query
			// and the reads must stay in step or every later column index shifts.
			String sqlStatement = " select CUSTOMERSALESPRICE_ID, PRICE, STARTDATE,  VOLUMEPRICE, SYSTEMUSER_ID, TIMESTAMP  , CREATIONUSER_ID \n"
					+ " , CREATIONTIMESTAMP \n" + (hasPriceRatification() ? " , RATIFICATIONSTARTDATE, RATIFICATIONUSER_ID, RATIFICATIONTIMESTAMP " : "")
					+ " , SIZEBILLINGGROUP_ID \n" + " from CUSTOMERSALESPRICE "
					+ " where CUSTOMER_ID = ? and PRODUCT_ID = ? and SIZEDEFINITION_ID = ? " + " order by STARTDATE desc, VOLUMEPRICE desc, nvl(SIZEBILLINGGROUP_ID, 0) ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, plpc.getCustomerID());
			stmt.setLong(2, plpc.getProduct().getID());
			stmt.setLong(3, plpc.getSizeDefinition().getID());

			rs = stmt.executeQuery();

			// getFetchSize is used only as an initial capacity hint; it may be 0, which ArrayList
			// accepts.
			al = new ArrayList(rs.getFetchSize());

			while (rs.next()) {
				int i = 1;
				CustomerSalesPrice csp = new CustomerSalesPrice(rs.getLong(i++));
				csp.setPrice(rs.getDouble(i++));
				csp.setStartDate(rs.getDate(i++));
				csp.setCustomerID(plpc.getCustomerID());
				csp.setProduct(plpc.getProduct());
				csp.setSizeDefinition(plpc.getSizeDefinition());
				csp.setVolume(rs.getInt(i++)); // volumeprice
				csp.setSystemUserID(rs.getLong(i++));
				csp.setTimestamp(rs.getTimestamp(i++));
				csp.setPriority(priority);
				csp.setCreationUserID(rs.getLong(i++));
				csp.setCreationTimestamp(rs.getTimestamp(i++));
				// Three extra columns are read only under the same flag that added them to the
				// select list, so with the flag on SIZEBILLINGGROUP_ID is column 12, and with it
				// off it is column 9.
				if (hasPriceRatification()) {
					csp.setRatificationStartDate(rs.getDate(i++));
					csp.setRatificationUserID(rs.getLong(i++));
					csp.setRatificationTimestamp(rs.getTimestamp(i++));
				}

				// getLong returns 0 for a NULL column, so wasNull separates "no size billing
				// group" from an id of 0; only a non-NULL id builds and loads a SizeBillingGroup.
				long sizeBillingGroupId = rs.getLong(i++);
				if (!rs.wasNull()) {
					csp.setSizeBillingGroup(new SizeBillingGroup(sizeBillingGroupId));
					// pdSizeBillingGroup is never assigned in this class, so it must be injected
					// before any row with a size billing group is read.
					pdSizeBillingGroup.load(csp.getSizeBillingGroup());
				}

				csp.setProduct(plpc.getProduct());
				csp.setSizeDefinition(plpc.getSizeDefinition());
				al.add(csp);
			}

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		// al stays null if the query fails before it is created, so callers may receive null
		// rather than an empty list.
		return al;
	}

	private ArrayList<GeneralSalesPrice> findAllGeneralSalesPrices(GeneralPriceList gpl, ProductListPerCustomer plpc, Date date, int priority)
			throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<GeneralSalesPrice> al = new ArrayList<>();
		try {
			Connection con = Transaction.getConnection();
			// Rows come back newest start date first, and within one start date the highest volume
			// first; unlike the customer query, this one keeps only rows that start on or before
			// the requested date.
			String sqlStatement = "SELECT gsp.generalsalesprice_id, gsp.startdate, gsp.price, gsp.volumeprice, gsp.systemuser_id, gsp.timestamp, gsp.creationuser_id, gsp.creationtimestamp "
					+ (hasPriceRatification() ? ", gsp.ratificationstartdate, gsp.ratificationuser_id, gsp.ratificationtimestamp " : "") + ", gsp.sizebillinggroup_id"
					+ " FROM generalsalesprice gsp" + " WHERE gsp.generalpricelist_id = ?"
					+ " AND gsp.product_id = ? AND gsp.sizedefinition_id = ? and trunc(gsp.startdate) <= trunc(?)"
					+ " ORDER BY gsp.startdate desc, gsp.volumeprice desc";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, gpl.getID());
			stmt.setLong(2, plpc.getProduct().getID());
			stmt.setLong(3, plpc.getSizeDefinition().getID());
			stmt.setDate(4, date);

			rs = stmt.executeQuery();
			int index = 1;
			while (rs.next()) {
				index = 1;
				GeneralSalesPrice gsp = new GeneralSalesPrice();
				gsp.setID(rs.getLong(index++));
				gsp.setStartDate(rs.getDate(index++));
				gsp.setPrice(rs.getDouble(index++));
				gsp.setVolume(rs.getInt(index++));
				gsp.setSystemUserID(rs.getLong(index++));
				gsp.setTimestamp(rs.getTimestamp(index++));
				gsp.setCreationUserID(rs.getLong(index++));
				gsp.setCreationTimestamp(rs.getTimestamp(index++));
				if (hasPriceRatification()) {
					gsp.setRatificationStartDate(rs.getDate(index++));
					gsp.setRatificationUserID(rs.getLong(index++));
					gsp.setRatificationTimestamp(rs.getTimestamp(index++));
				}

				long sizeBillingGroupID = rs.getLong(index++);
				if (!rs.wasNull()) {
					gsp.setSizeBillingGroup(new SizeBillingGroup(sizeBillingGroupID));
					pdSizeBillingGroup.load(gsp.getSizeBillingGroup());
				}

				gsp.setPriority(priority);
				gsp.setGeneralPriceList(gpl);
				gsp.setProduct(plpc.getProduct());
				gsp.setSizeDefinition(plpc.getSizeDefinition());

				al.add(gsp);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			// On failure this returns null where other lookups return an empty or partial list;
			// findAllSalesPrices calls isEmpty on the result without a null check.
			return null;
		} finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	}

	public GenericSpecialChargePrice findSpecialChargePrice(List<PriceListPerCustomer> priceLists, SpecialCharge specialCharge, Customer customer, Date date)
			throws ServerArchipelException {
		if (priceLists == null || priceLists.isEmpty()) {
			return null;
		}

		Iterator<PriceListPerCustomer> it = priceLists.iterator();

		while (it.hasNext()) {
			PriceListPerCustomer priceListPerCustomer = it.next();
			GenericSpecialChargePrice price = null;

			if (priceListPerCustomer.getGeneralPriceList() == null) {
				price = findCustomerSpecialChargePrice(specialCharge, customer, date);
			} else {
				price = findGeneralSpecialChargePrice(priceListPerCustomer.getGeneralPriceList(), specialCharge, date);
			}

			if (price != null) {
				price.setPriority(priceListPerCustomer.getPriority());
				return price;
			}
		}
		return null;

	}

	private GenericSpecialChargePrice findCustomerSpecialChargePrice(SpecialCharge specialCharge, Customer customer, Date date)
			throws ServerArchipelException {
		return findCustomerSpecialChargePrice(specialCharge, customer, date, true);
	}

	public GenericSpecialChargePrice findCustomerSpecialChargePrice(SpecialCharge specialCharge, Customer customer, Date date, boolean searchPriorTo)
			throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			Connection con = Transaction.getConnection();
			String sqlStatement = "select CUSTOMERSPECIALCHARGEPRICE_ID, PRICE, STARTDATE, PERCENTAGE, MINIMUMAMOUNT, MAXIMUMAMOUNT, SYSTEMUSER_ID, TIMESTAMP " + " from CUSTOMERSPECIALCHARGEPRICE"
					+ " where CUSTOMER_ID = ? and SPECIALCHARGE_ID = ? ";
			// With searchPriorTo false every start date is allowed, the date argument is ignored
			// and there is no third parameter to bind, so the newest price overall is returned.
			if (searchPriorTo) {
				sqlStatement += "and STARTDATE <= ? ";
			}

			sqlStatement += "order by STARTDATE desc";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, customer.getID());
			stmt.setLong(2, specialCharge.getID());
			if (searchPriorTo) {
				stmt.setDate(3, date);
			}

			rs = stmt.executeQuery();

			// Only the first row is used; given the descending STARTDATE order, it is the latest
			// price that starts on or before the date.
			if (!rs.next()) {
				return null;
			}

			CustomerSpecialChargePrice cscp = new CustomerSpecialChargePrice(rs.getLong(1));
			cscp.setPrice(rs.getDouble(2));
			cscp.setStartDate(rs.getDate(3));
			cscp.setPercentage(rs.getDouble(4));
			// -999 marks an amount that is not set
			double minimumAmount = rs.getDouble(5);
			if (!rs.wasNull()) {
				cscp.setMinimumAmount(minimumAmount);
			} else {
				// A NULL amount is stored as -999.0, the same marker used for the maximum amount
				// and in the other special charge lookups.
				cscp.setMinimumAmount(-999.0);
			}
			// wasNull refers to the last column read, so it must be checked right after this
			// getDouble and before any other read.
			double maximumAmount = rs.getDouble(6);
			if (!rs.wasNull()) {
				cscp.setMaximumAmount(maximumAmount);
			} else {
				cscp.setMaximumAmount(-999.0);
			}
			cscp.setCustomer(customer);
			cscp.setSpecialCharge(specialCharge);
			cscp.setSystemUserID(rs.getLong(7));
			cscp.setTimestamp(rs.getTimestamp(8));
			return cscp;

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return null;
	}

	public GeneralSpecialChargePrice findGeneralSpecialChargePrice(GeneralPriceList generalPriceList, SpecialCharge specialCharge, Date date)
			throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// Unlike the customer query, this one always limits results to prices starting on or
			// before the date, so the date must not be null.
			String sqlStatement = "select GENERALSPECIALCHARGEPRICE_ID, PRICE, STARTDATE, PERCENTAGE, MINIMUMAMOUNT, MAXIMUMAMOUNT, SYSTEMUSER_ID, TIMESTAMP"
					+ " from GENERALSPECIALCHARGEPRICE" + " where GENERALPRICELIST_ID = ? and SPECIALCHARGE_ID = ?" + " and STARTDATE <= ?"
					+ " order by STARTDATE desc";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, generalPriceList.getID());
			stmt.setLong(2, specialCharge.getID());
			stmt.setDate(3, date);

			rs = stmt.executeQuery();

			if (!rs.next()) {
				return null;
			}

			GeneralSpecialChargePrice gscp = new GeneralSpecialChargePrice(rs.getLong(1));
			gscp.setPrice(rs.getDouble(2));
			gscp.setStartDate(rs.getDate(3));
			gscp.setPercentage(rs.getDouble(4));

			double minAmount = rs.getDouble(5);
			if (rs.wasNull()) {
				gscp.setMinimumAmount(-999.0);
			} else {
				gscp.setMinimumAmount(minAmount);
			}
			double maxAmount = rs.getDouble(6);
			if (rs.wasNull()) {
				gscp.setMaximumAmount(-999.0);
			} else {
				gscp.setMaximumAmount(maxAmount);
			}

			gscp.setSystemUserID(rs.getLong(7));
			gscp.setTimestamp(rs.getTimestamp(8));

			gscp.setGeneralPriceList(generalPriceList);
			gscp.setSpecialCharge(specialCharge);

			return gscp;

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return null;
	}

	/* ========================================== SPECIAL CHARGE PRICES ========================================== */
	/**
	 * Gets all the special charge prices that are linked to the given special
	 * charge.
	 */
	public ArrayList getAllCustomerSpecialChargePrices(CustomerSpecialCharge csc) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList al = null;
		try {
			String sqlStatement = "select CUSTOMERSPECIALCHARGEPRICE_ID, STARTDATE, PRICE, PERCENTAGE, MINIMUMAMOUNT, MAXIMUMAMOUNT, SYSTEMUSER_ID, TIMESTAMP " + " from CUSTOMERSPECIALCHARGEPRICE"
					+ " where CUSTOMER_ID = ? and SPECIALCHARGE_ID = ? ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, csc.getCustomer().getID());
			stmt.setLong(2, csc.getID());

			rs = stmt.executeQuery();

			al = new ArrayList(rs.getFetchSize());

			while (rs.next()) {
				long id = rs.getLong(1);
				// Column 1 is read into id before the loop counter is set, so index starts at 2
				// and the remaining reads follow the select list from STARTDATE on.
				int index = 1;
				index++;
				CustomerSpecialChargePrice customerspecialchargeprice = new CustomerSpecialChargePrice(id);
				customerspecialchargeprice.setCustomer(new Customer(csc.getCustomer().getID()));
				customerspecialchargeprice.setSpecialCharge(new SpecialCharge(csc.getID()));
				customerspecialchargeprice.setStartDate(rs.getDate(index++));
				customerspecialchargeprice.setPrice(rs.getDouble(index++));
				customerspecialchargeprice.setPercentage(rs.getDouble(index++));
				double minimumAmount = rs.getDouble(index++);
				if (!rs.wasNull()) {
					customerspecialchargeprice.setMinimumAmount(minimumAmount);
				} else {
					customerspecialchargeprice.setMinimumAmount(-999.0);
				}
				double maximumAmount = rs.getDouble(index++);
				if (!rs.wasNull()) {
					customerspecialchargeprice.setMaximumAmount(maximumAmount);
				} else {
					customerspecialchargeprice.setMaximumAmount(-999.0);
				}
				customerspecialchargeprice.setSystemUserID(rs.getLong(index++));
				customerspecialchargeprice.setTimestamp(rs.getTimestamp(index++));

				al.add(customerspecialchargeprice);
			}

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return al;
	}

	public ArrayList getAllContractSpecialChargePrices(ContractSpecialCharge csc) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList al = null;
		try {
			// The contract id is joined into the SQL text, while the special charge id is a bound
			// parameter; only active general lists with price type 10 whose code matches the
			// contract are read.
			String sqlStatement = "select gscp.GENERALSPECIALCHARGEPRICE_ID, gscp.GENERALPRICELIST_ID, gscp.STARTDATE, gscp.PRICE, gscp.PERCENTAGE, gscp.MINIMUMAMOUNT, gscp.MAXIMUMAMOUNT, gscp.SYSTEMUSER_ID, gscp.TIMESTAMP"
					+ " from GENERALSPECIALCHARGEPRICE gscp" + " join GENERALPRICELIST gpl on gpl.GENERALPRICELIST_ID = gscp.GENERALPRICELIST_ID"
					+ " where gpl.CODE = (select CODE from CONTRACT where CONTRACT_ID = "
					+ csc.getContractID() + ") and gpl.PRICETYPE = 10 and gpl.ACTIVE = 'Y' and SPECIALCHARGE_ID = ? ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, csc.getID());

			rs = stmt.executeQuery();

			al = new ArrayList(rs.getFetchSize());

			while (rs.next()) {
				int index = 1;
				// These are general price list rows, yet they are returned as
				// CustomerSpecialChargePrice objects with the general price list set instead of a
				// customer.
				CustomerSpecialChargePrice customerspecialchargeprice = new CustomerSpecialChargePrice(rs.getLong(index++));
				customerspecialchargeprice.setGeneralPriceList(new GeneralPriceList(rs.getLong(index++)));
				customerspecialchargeprice.setSpecialCharge(new SpecialCharge(csc.getID()));
				customerspecialchargeprice.setStartDate(rs.getDate(index++));
				customerspecialchargeprice.setPrice(rs.getDouble(index++));
				customerspecialchargeprice.setPercentage(rs.getDouble(index++));
				double minimumAmount = rs.getDouble(index++);
				if (!rs.wasNull()) {
					customerspecialchargeprice.setMinimumAmount(minimumAmount);
				} else {
					customerspecialchargeprice.setMinimumAmount(-999.0);
				}
				double maximumAmount = rs.getDouble(index++);
				if (!rs.wasNull()) {
					customerspecialchargeprice.setMaximumAmount(maximumAmount);
				} else {
					customerspecialchargeprice.setMaximumAmount(-999.0);
				}
				customerspecialchargeprice.setSystemUserID(rs.getLong(index++));
				customerspecialchargeprice.setTimestamp(rs.getTimestamp(index++));

				al.add(customerspecialchargeprice);
			}

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return al;
	}

	private PreparedStatement selectCustomerEmblemSalesPrice(EmblemTemplateLine etl, Date date) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		try {
			int index = 1;
			// There is no ORDER BY, so when several prices start on or before the date, the row
			// findCustomerEmblemSalesPrice takes first is the database's choice.
			String sqlStatement = "select CUSTOMERSALESPRICE_ID, PRICE, STARTDATE, SYSTEMUSER_ID, TIMESTAMP, SIZEDEFINITION_ID" + " from CUSTOMERSALESPRICE"
					+ " where CUSTOMER_ID = ? and PRODUCT_ID = ? and SIZEDEFINITION_ID = ? and trunc(STARTDATE) <= ? ";

			stmt = con.prepareStatement(sqlStatement);

			stmt.setLong(index++, etl.getCustomerID());
			stmt.setLong(index++, etl.getProduct().getID());
			stmt.setLong(index++, etl.getSizeDefinition().getID());
			stmt.setDate(index++, date);

			// The statement is handed to the caller still open and is closed by the caller's
			// finally block; on failure null is returned and nothing is left to close.
			return stmt;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}

		return null;
	}

	public PersistentObject findCustomerEmblemSalesPrice(EmblemTemplateLine etl, Date date) throws ServerArchipelException {
		ResultSet rs = null;
		PreparedStatement stmt = null;
		try {
			stmt = selectCustomerEmblemSalesPrice(etl, date);
			// A null statement means preparing it already failed and the error has been passed to
			// the handler.
			if (stmt == null) {
				return null;
			}

			rs = stmt.executeQuery();

			GenericPrice po = null;

			if (!rs.next()) {
				return null;
			}

			CustomerSalesPrice csp = new CustomerSalesPrice(rs.getLong(1));
			csp.setPrice(rs.getDouble(2));
			csp.setStartDate(rs.getDate(3));
			// The customer id here comes from the emblem template, while the query used
			// etl.getCustomerID(); the two are expected to match.
			csp.setCustomerID(etl.getEmblemTemplate().getCustomer().getID());
			csp.setProduct(etl.getProduct());
			csp.setSizeDefinition(new SizeDefinition(rs.getLong(6)));
			csp.setSystemUserID(rs.getLong(4));
			csp.setTimestamp(rs.getTimestamp(5));

			po = csp;

			return po;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return null;
	}
}
