package obvatia.dal.customer;
import obvatia.bl.MethodObject;
import obvatia.bl.PersistentObject;
import obvatia.bl.billing.InvoiceFrequency;
import obvatia.bl.customer.CustomerRentDiscount;
import obvatia.bl.customer.CustomerRentPrice;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.product.SizeBillingGroup;
import obvatia.dal.DbUtils;
import obvatia.dal.Transaction;
import obvatia.dal.product.PDProductSize;
import obvatia.dal.product.PDSizeBillingGroup;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSDateUtils;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope("prototype")
public class PricesPDHelper implements MethodObject {

	private PDProductSize pdProductSize;
	private PDSizeBillingGroup pdSizeBillingGroup;
	private boolean hasUnderUse;
	private boolean hasChargeSpecialSize;


	/**
	 * Resolves weekly change prices by trying size billing groups in turn and returning the first
	 * non-empty result. With special-size charging it tries the product size's group, then the
	 * standard group, then rows with no group. Otherwise it tries no group, then the standard
	 * group. The sizeBillingGroupID set on dtoParameter by the last try stays on the caller's
	 * object.
	 */
	private ArrayList<CustomerRentPrice> findAllCustomerChangesPerWeekWPriceByStartDate(DTOCustomerChangesPerWeekPriceBySizeBillingGroupParameter dtoParameter, Date date, int priority) throws ServerArchipelException {

		if (hasChargeSpecialSize() && shouldChargeSpecialRentPrice(dtoParameter.getCustomerID())) {

			long sizeBillingGroupID = pdProductSize.getSizeBillingGroupForProductSize(dtoParameter.getProductID(), dtoParameter.getSizeDefinitionID());

			dtoParameter.setSizeBillingGroupID(sizeBillingGroupID);
			ArrayList<CustomerRentPrice> customerRentPrices = findAllCustomerChangePerWeekPriceByStartDateAndSizeBillingGroup(dtoParameter, date, priority);
			if (!customerRentPrices.isEmpty()) {
				return customerRentPrices;
			}

			// A missing standard group becomes -1, which the "> 0" check below treats as absent.
			long standardSizeBillingGroupID = pdSizeBillingGroup.getStandardSizeBillingGroup() != null ? pdSizeBillingGroup.getStandardSizeBillingGroup().getID() : -1;

			// Skips the standard-group query when it would repeat the one just run for the same
			// group.
			if (sizeBillingGroupID != standardSizeBillingGroupID && standardSizeBillingGroupID > 0) {
				dtoParameter.setSizeBillingGroupID(standardSizeBillingGroupID);
				customerRentPrices = findAllCustomerChangePerWeekPriceByStartDateAndSizeBillingGroup(dtoParameter, date, priority);
				if (!customerRentPrices.isEmpty()) {
					return customerRentPrices;
				}
			}

			// -1 makes the query match rows whose SIZEBILLINGGROUP_ID is null.
			dtoParameter.setSizeBillingGroupID(-1);
			return findAllCustomerChangePerWeekPriceByStartDateAndSizeBillingGroup(dtoParameter, date, priority);
		} else {
			dtoParameter.setSizeBillingGroupID(-1);
			ArrayList<CustomerRentPrice> customerRentPrices = findAllCustomerChangePerWeekPriceByStartDateAndSizeBillingGroup(dtoParameter, date, priority);
			if (!customerRentPrices.isEmpty()) {
				return customerRentPrices;
			}

			long standardSizeBillingGroupID = pdSizeBillingGroup.getStandardSizeBillingGroup() != null ? pdSizeBillingGroup.getStandardSizeBillingGroup().getID() : -1;
			if (standardSizeBillingGroupID > 0) {
				dtoParameter.setSizeBillingGroupID(standardSizeBillingGroupID);
				return findAllCustomerChangePerWeekPriceByStartDateAndSizeBillingGroup(dtoParameter, date, priority);
			} else {
				return new ArrayList<CustomerRentPrice>();
			}

		}

	}

	/**
	 * Collects rows in query order up to and including the first one whose start date is before
	 * date. Later, older rows are never read. If an exception is handled, the rows gathered so far
	 * are returned.
	 */
	private ArrayList findAllCustomerChangePerWeekPriceByStartDateAndSizeBillingGroup(DTOCustomerChangesPerWeekPriceBySizeBillingGroupParameter dtoParameter, Date date, int priority) throws ServerArchipelException {

		ResultSet rs = null;
		PreparedStatement stmt = null;
		ArrayList result = new ArrayList();
		try {
			stmt = selectCustomerChangesPerWeekPriceBySizeBillingGroup(dtoParameter);
			rs = stmt.executeQuery();
			CustomerRentPrice crp = null;
			boolean found = false;
			while (rs.next() && !found) {
				crp = new CustomerRentPrice(rs.getLong(1));
				crp.setPrice(rs.getDouble(2));
				crp.setStartDate(rs.getDate(3));
				crp.setTypeOfRent(dtoParameter.getTypeOfRent());
				crp.setSystemUserID(rs.getLong(4));
				crp.setTimestamp(rs.getTimestamp(5));
				crp.setProductListPerCustomer(new ProductListPerCustomer(rs.getLong(6)));
				crp.setPriority(priority);
				crp.setCoefficient(rs.getDouble(8));
				result.add(crp);
				// Setting found only after the add keeps the earliest qualifying row in the
				// result.
				if (ABSDateUtils.compareSQLDates(crp.getStartDate(), date) < 0) {
					found = true;
				}

			}

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);

		} finally {
			DbUtils.close(rs, stmt);
		}

		return result;
	}


	/**
	 * Builds up to four union branches, from most to least specific. Branch 1 uses the plpc's own
	 * size and finishing method. Branch 2 uses the special size star. Branch 3 uses the special
	 * finishing method. Branch 4 uses both. Placeholders are bound in the same branch order below,
	 * so both sequences must stay in step.
	 */
	private PreparedStatement selectCustomerRentPriceDiscount(DTOSelectCustomerRentPriceDiscountParameter dtoParameter, Date date, boolean searchAny, int typeOfRent, boolean orderStartDateDesc) throws ServerArchipelException {

		PreparedStatement stmt = null;
		Connection con = Transaction.getConnection();

		// Rent types 7 and 1 share discounts. The SQL then uses a literal IN list, and setParam
		// leaves out the typeOfRent parameter, so both must compute this flag the same way.
		boolean specialDiscount = !dtoParameter.isPrice() && (typeOfRent == 7 || typeOfRent == 1);

		try {
			String sqlStatement = getSelectCustomerRentPriceDiscount(dtoParameter, specialDiscount, (dtoParameter.getPlpc().getSizeDefinition() != null || dtoParameter.getPlpc().getDTOSizeDefinition() != null), 1);

			if (searchAny) {
				// Branch 2 always filters on size, because it binds the special size star ID.
				sqlStatement += " union all " + getSelectCustomerRentPriceDiscount(dtoParameter, specialDiscount, true, 2);

				if ((dtoParameter.getPlpc().getFinishingMethod() != null || dtoParameter.getPlpc().getDTOFinMethod() != null)) {

					sqlStatement = sqlStatement + " union all " + getSelectCustomerRentPriceDiscount(dtoParameter, specialDiscount, (dtoParameter.getPlpc().getSizeDefinition() != null || dtoParameter.getPlpc().getDTOSizeDefinition() != null), 3);
					sqlStatement = sqlStatement + " union all " + getSelectCustomerRentPriceDiscount(dtoParameter, specialDiscount, true, 4);
				}
			}
			// column 7 is the query position, so the most specific match comes first
			sqlStatement = sqlStatement + "order by 7 asc, 3 " + (orderStartDateDesc ? "desc " : "asc ");

			stmt = con.prepareStatement(sqlStatement);

			ProductListPerCustomer plpc = dtoParameter.getPlpc();

			long sizeDefinitionID = getSizeFromPlpcOrDto(plpc);

			// -999 means no finishing method, so no finishing-method placeholder is bound. It must
			// match the FINISHINGMETHOD_ID filter that getSelect adds only when a method is
			// present.
			long finishingMethodID = -999;
			if ((dtoParameter.getPlpc().getFinishingMethod() != null)) {
				finishingMethodID = dtoParameter.getPlpc().getFinishingMethod().getID();
			} else if ((dtoParameter.getPlpc().getDTOFinMethod() != null)) {
				finishingMethodID = dtoParameter.getPlpc().getDTOFinMethod().getID();
			}

			int index = setParamForSelectCustomerRentPriceDiscount(stmt, 1, dtoParameter, date, typeOfRent, sizeDefinitionID, finishingMethodID);

			if (searchAny) {
				index = setParamForSelectCustomerRentPriceDiscount(stmt, index, dtoParameter, date, typeOfRent, getSpecialSizeStarID(), finishingMethodID);
				if ((dtoParameter.getPlpc().getFinishingMethod() != null || dtoParameter.getPlpc().getDTOFinMethod() != null)) {
					index = setParamForSelectCustomerRentPriceDiscount(stmt, index, dtoParameter, date, typeOfRent, sizeDefinitionID, getSpecialFinishingMethodID());
					setParamForSelectCustomerRentPriceDiscount(stmt, index, dtoParameter, date, typeOfRent, getSpecialSizeStarID(), getSpecialFinishingMethodID());
				}
			}

			return stmt;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}

		return null;
	}

	/**
	 * The entity size definition wins over the DTO one. -999 means neither is set.
	 */
	private long getSizeFromPlpcOrDto(ProductListPerCustomer plpc) {

		long sizeDefinitionID = -999;
		if (plpc.getSizeDefinition() != null) {
			sizeDefinitionID = plpc.getSizeDefinition().getID();
		} else if (plpc.getDTOSizeDefinition() != null) {
			sizeDefinitionID = plpc.getDTOSizeDefinition().getID();
		}
		return sizeDefinitionID;
	}


	/**
	 * Binds one branch's placeholders in exactly the order getSelectCustomerRentPriceDiscount
	 * writes them. Each condition here must match the one that adds the placeholder. It returns
	 * the next free index so the following branch continues from it. For example, with a customer,
	 * product, size, a non-special rent type and a search-prior-to date, it binds indexes 1 to 5
	 * and returns 6.
	 */
	private int setParamForSelectCustomerRentPriceDiscount(PreparedStatement stmt, int index, DTOSelectCustomerRentPriceDiscountParameter dtoParameter, Date date, int typeOfRent, long sizeDefintionID, long finishingMethodID) throws SQLException {

		stmt.setLong(index++, dtoParameter.getPlpc().getCustomerID());
		// Falls back to the DTO product when no product entity is set.
		stmt.setLong(index++, dtoParameter.getPlpc().getProduct() != null ? dtoParameter.getPlpc().getProduct().getID() : dtoParameter.getPlpc().getDTOProduct().getID());
		if (sizeDefintionID != -999) {
			stmt.setLong(index++, sizeDefintionID);
		}
		if (finishingMethodID != -999) {
			stmt.setLong(index++, finishingMethodID);
		}


		boolean specialDiscount = !dtoParameter.isPrice() && (typeOfRent == 7 || typeOfRent == 1);
		if (!specialDiscount) {
			stmt.setInt(index++, typeOfRent);
		}

		// -999 means no invoice frequency filter, the same test getSelect uses.
		if (dtoParameter.isPrice() && dtoParameter.getInvoiceFrequencyNumber() != -999) {
			stmt.setInt(index++, InvoiceFrequency.getInvoiceFrequencyWeeklyN_Monthly4_Weekly(dtoParameter.getInvoiceFrequencyNumber()));
		}

		if (dtoParameter.isSearchPriorTo()) {
			stmt.setDate(index++, date);
		}

		if (dtoParameter.isPrice() && dtoParameter.getPlpc().getID() > 0) {
			stmt.setLong(index++, dtoParameter.getPlpc().getID());
		}

		// A size billing group of 0 or less binds nothing, because the SQL uses "is null" instead.
		if (dtoParameter.isPrice() && dtoParameter.getSizeBillingGroupID() > 0) {
			stmt.setLong(index++, dtoParameter.getSizeBillingGroupID());
		}

		return index;
	}


	/**
	 * Every fragment ends in a space or newline, so appended " union all" and "order by" text
	 * joins cleanly. Column 7 is the literal position number. Price queries add columns 8 (invoice
	 * frequency) and 9 (contract coefficient).
	 */
	private String getSelectCustomerRentPriceDiscount(DTOSelectCustomerRentPriceDiscountParameter parameterObject, boolean specialDiscount, boolean checkSizeDefintion, int position) {

		String text = parameterObject.isPrice() ? "PRICE" : "DISCOUNT";

		String sqlStatement = "select CRP.CUSTOMERRENT" + text + "_ID, CRP." + text + ", CRP.STARTDATE, CRP.SYSTEMUSER_ID, CRP.TIMESTAMP, PLPC.PRODUCTLISTPERCUSTOMER_ID, "
				+ (position) + (parameterObject.isPrice() ? ",CRP.INVOICEFREQUENCYNUMBER, CRP.CONTRACTCOEFFICIENT " : " ") +
				"from CUSTOMERRENT" + text + " CRP, PRODUCTLISTPERCUSTOMER PLPC where CRP.PRODUCTLISTPERCUSTOMER_ID = PLPC.PRODUCTLISTPERCUSTOMER_ID and PLPC.CUSTOMER_ID = ? and PLPC.PRODUCT_ID = ? and "
				+ (checkSizeDefintion ? "PLPC.SIZEDEFINITION_ID = ? and " : "")
				+ (parameterObject.getPlpc().getFinishingMethod() != null || parameterObject.getPlpc().getDTOFinMethod() != null ? "PLPC.FINISHINGMETHOD_ID = ? and " : "") +
				(specialDiscount ? " CRP.TYPEOFRENT in ( 7, 1) "
						: " CRP.TYPEOFRENT = ? ") +
				(parameterObject.isPrice() && parameterObject.getInvoiceFrequencyNumber() != -999 ? " and CRP.INVOICEFREQUENCYNUMBER = ? " : " ");


		if (parameterObject.isSearchPriorTo()) {
			// An exact match fixes the start date. Otherwise any row starting on or before date
			// qualifies.
			sqlStatement += "and CRP.STARTDATE " + (parameterObject.isExactMatchStartDate() ? "=" : "<=") + " ? ";
		}

		if (parameterObject.getPlpc().getID() > 0 && parameterObject.isPrice()) {
			sqlStatement += " and PLPC.PRODUCTLISTPERCUSTOMER_ID = ? ";
		}

		if (parameterObject.isPrice()) {
			sqlStatement += (parameterObject.getSizeBillingGroupID() > 0 ? " and CRP.SIZEBILLINGGROUP_ID = ?\n" : " and CRP.SIZEBILLINGGROUP_ID is null\n");
		}

		return sqlStatement;
	}


	/**
	 * Returns a single price or discount row, or null. Price lookups use the same size billing
	 * group fallback order as findAllCustomerChangesPerWeekWPriceByStartDate. Discounts ignore
	 * size billing groups, and the -999 invoice frequency disables that filter.
	 */
	public PersistentObject findCustomerRentPriceDiscount(ProductListPerCustomer plpc, Date date, boolean price, boolean searchPriorTo, boolean searchAny, boolean exactMatchPLPC, boolean orderStartDateDesc, boolean exactMatchStartDate) throws ServerArchipelException {

		DTOSelectCustomerRentPriceDiscountParameter dtoParameters = new DTOSelectCustomerRentPriceDiscountParameter();

		dtoParameters.setPlpc(plpc);
		dtoParameters.setPrice(price);
		dtoParameters.setSearchPriorTo(searchPriorTo);
		dtoParameters.setInvoiceFrequencyNumber(-999);
		dtoParameters.setExactMatchStartDate(exactMatchStartDate);

		if (price) {

			CustomerRentPrice customerRentPrice = null;

			long standardSizeBillingGroupID = pdSizeBillingGroup.getStandardSizeBillingGroup() != null ? pdSizeBillingGroup.getStandardSizeBillingGroup().getID() : -1;

			if (hasChargeSpecialSize() && shouldChargeSpecialRentPrice(plpc.getCustomerID())) {

				long sizeDefinitionID = getSizeFromPlpcOrDto(plpc);

				// This uses getProduct() directly, unlike the binding code, which can fall back to
				// the DTO product.
				long sizeBillingGroupID = pdProductSize.getSizeBillingGroupForProductSize(plpc.getProduct().getID(), sizeDefinitionID);

				dtoParameters.setSizeBillingGroupID(sizeBillingGroupID);

				customerRentPrice = (CustomerRentPrice) findCustomerRentPriceDiscountBySizeBillingGroup(dtoParameters, date, searchAny, exactMatchPLPC, orderStartDateDesc);

				if (customerRentPrice == null) {
					if (sizeBillingGroupID != standardSizeBillingGroupID && standardSizeBillingGroupID > 0) {
						dtoParameters.setSizeBillingGroupID(standardSizeBillingGroupID);
						customerRentPrice = (CustomerRentPrice) findCustomerRentPriceDiscountBySizeBillingGroup(dtoParameters, date, searchAny, exactMatchPLPC, orderStartDateDesc);
					}
				}

				if (customerRentPrice == null) {
					dtoParameters.setSizeBillingGroupID(-1);
					customerRentPrice = (CustomerRentPrice) findCustomerRentPriceDiscountBySizeBillingGroup(dtoParameters, date, searchAny, exactMatchPLPC, orderStartDateDesc);
				}
				return customerRentPrice;
			} else {
				dtoParameters.setSizeBillingGroupID(-1);
				customerRentPrice = (CustomerRentPrice) findCustomerRentPriceDiscountBySizeBillingGroup(dtoParameters, date, searchAny, exactMatchPLPC, orderStartDateDesc);
				if (customerRentPrice == null && standardSizeBillingGroupID > 0) {
					dtoParameters.setSizeBillingGroupID(standardSizeBillingGroupID);
					customerRentPrice = (CustomerRentPrice) findCustomerRentPriceDiscountBySizeBillingGroup(dtoParameters, date, searchAny, exactMatchPLPC, orderStartDateDesc);
				}
				return customerRentPrice;
			}
		} else {
			return findCustomerRentPriceDiscountBySizeBillingGroup(dtoParameters, date, searchAny, exactMatchPLPC, orderStartDateDesc);
		}
	}


	/**
	 * Returns the first row that passes the exactMatchPLPC filter. Because rows are ordered by
	 * branch position and then start date, this is the most specific match, and the latest one
	 * when orderStartDateDesc is set.
	 */
	private PersistentObject findCustomerRentPriceDiscountBySizeBillingGroup(DTOSelectCustomerRentPriceDiscountParameter dtoParameters, Date date, boolean searchAny, boolean exactMatchPLPC, boolean orderStartDateDesc) throws ServerArchipelException {

		ResultSet rs = null;
		PreparedStatement stmt = null;
		int typeOfRent = dtoParameters.getPlpc().getRentType(hasUnderUse());
		try {
			stmt = selectCustomerRentPriceDiscount(dtoParameters, date, searchAny, typeOfRent, orderStartDateDesc);
			rs = stmt.executeQuery();
			PersistentObject po = null;
			while (rs.next()) {

				long plpcID = rs.getLong(6);

				// With exactMatchPLPC, rows from other plpc records are skipped rather than taken
				// as a less specific match.
				if (exactMatchPLPC && plpcID != dtoParameters.getPlpc().getID())
					continue;

				if (dtoParameters.isPrice()) {
					CustomerRentPrice crp = new CustomerRentPrice(rs.getLong(1));
					crp.setPrice(rs.getDouble(2));
					crp.setStartDate(rs.getDate(3));
					// The caller's plpc object is reused only when the row belongs to it.
					// Otherwise a plpc holding just the ID is attached.
					if (plpcID != dtoParameters.getPlpc().getID()) {
						crp.setProductListPerCustomer(new ProductListPerCustomer(plpcID));
					} else {
						crp.setProductListPerCustomer(dtoParameters.getPlpc());
					}
					// Records the rent type the query used, not a value read from the row. The
					// type-7/1 shared discount therefore reports the plpc's own type.
					crp.setTypeOfRent((byte) typeOfRent);

					crp.setInvoiceFrequencyNumber(rs.getInt(8));
					crp.setCoefficient(rs.getDouble(9));

					// -1 or 0 means the row was matched with a null group, so no group is
					// attached.
					if (dtoParameters.getSizeBillingGroupID() > 0) {
						crp.setSizeBillingGroup(new SizeBillingGroup(dtoParameters.getSizeBillingGroupID()));
					}
					po = crp;
				} else {
					CustomerRentDiscount crd = new CustomerRentDiscount(rs.getLong(1));
					crd.setDiscount(rs.getDouble(2));
					crd.setStartDate(rs.getDate(3));
					if (plpcID != dtoParameters.getPlpc().getID()) {
						crd.setProductListPerCustomer(new ProductListPerCustomer(plpcID));
					} else {
						crd.setProductListPerCustomer(dtoParameters.getPlpc());
					}
					crd.setTypeOfRent((byte) typeOfRent);
					po = crd;
				}

				po.setSystemUserID(rs.getLong(4));
				po.setTimestamp(rs.getTimestamp(5));
				return po;
			}


		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return null;
		} finally {
			DbUtils.close(rs, stmt);
		}

		return null;
	}

	/**
	 * List version of findCustomerRentPriceDiscount with the same fallback order. Each group is
	 * passed explicitly, and -1L selects rows with no size billing group. An empty list, never
	 * null, is returned when nothing matches at any level.
	 */
	public ArrayList findAllCustomerRentPriceDiscount( ProductListPerCustomer plpc, Date date, boolean price, boolean searchPriorTo, boolean searchAny, Date  endDate ) throws ServerArchipelException {

		if (price) {

			long standardSizeBillingGroupID = pdSizeBillingGroup.getStandardSizeBillingGroup() != null ? pdSizeBillingGroup.getStandardSizeBillingGroup().getID() : -1;

			if (hasChargeSpecialSize() && shouldChargeSpecialRentPrice(plpc.getCustomerID())) {

				long sizeDefinitionID = getSizeFromPlpcOrDto(plpc);

				long sizeBillingGroupID = pdProductSize.getSizeBillingGroupForProductSize(plpc.getProduct().getID(), sizeDefinitionID);

				ArrayList customerRentPriceList = findAllCustomerRentPriceDiscountBySizeBillingGroup(plpc, date, price, searchPriorTo, searchAny, endDate, sizeBillingGroupID);

				if (customerRentPriceList.isEmpty()) {

					// Avoids repeating the query when the product's group is already the standard
					// group.
					if (sizeBillingGroupID != standardSizeBillingGroupID && standardSizeBillingGroupID > 0) {
						customerRentPriceList = findAllCustomerRentPriceDiscountBySizeBillingGroup(plpc, date, price, searchPriorTo, searchAny, endDate, standardSizeBillingGroupID);
					}
				}

				if (customerRentPriceList.isEmpty()) {
					customerRentPriceList = findAllCustomerRentPriceDiscountBySizeBillingGroup(plpc, date, price, searchPriorTo, searchAny, endDate, -1L);
				}
				return customerRentPriceList;
			} else {

				ArrayList customerRentPriceList = findAllCustomerRentPriceDiscountBySizeBillingGroup(plpc, date, price, searchPriorTo, searchAny, endDate,  -1L);

				if (customerRentPriceList.isEmpty() && standardSizeBillingGroupID > 0) {
					customerRentPriceList = findAllCustomerRentPriceDiscountBySizeBillingGroup(plpc, date, price, searchPriorTo, searchAny, endDate, standardSizeBillingGroupID);
				}
				return customerRentPriceList;
			}
		} else {
			return findAllCustomerRentPriceDiscountBySizeBillingGroup(plpc, date, price, searchPriorTo, searchAny, endDate, -1L);
		}
	}


}
