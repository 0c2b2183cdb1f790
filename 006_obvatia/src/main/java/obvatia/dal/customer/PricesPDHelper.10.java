package obvatia.dal.customer;
import obvatia.bl.MethodObject;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerRentPrice;
import obvatia.bl.customer.CustomerRepairPrice;
import obvatia.bl.customer.CustomerReplacementPrice;
import obvatia.bl.customer.CustomerSalesPrice;
import obvatia.bl.customer.GeneralPriceList;
import obvatia.bl.customer.GeneralRepairPrice;
import obvatia.bl.customer.GeneralReplacementPrice;
import obvatia.bl.customer.GeneralSalesPrice;
import obvatia.bl.customer.GenericPrice;
import obvatia.bl.customer.GenericRepairPrice;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.product.SizeBillingGroup;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.scan.RepairType;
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
import java.util.ArrayList;
import java.util.HashSet;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope(value = "prototype")
public class PricesPDHelper implements MethodObject
{

    private PDProductSize pdProductSize;
    private PDSizeBillingGroup pdSizeBillingGroup;

    private boolean hasUnderUse;
    private boolean hasPriceRatification;

    private boolean hasChargeSpecialSize;

    public boolean existsAndNotZeroGeneralSalesPriceForReleasedContractProduct(GeneralPriceList generalPriceList, ProductListPerCustomer plpc) throws ServerArchipelException
    {
	// The fallback order is specific group, then the standard group, then no group; only customers
	// charged special sizes try their own group first.
	if (hasChargeSpecialSize() && shouldChargeSpecialReplacementPrice(plpc.getCustomer().getID())) {
	    // --------------------------------------------
	    // 1. Match SizeDefinition and SizeBillingGroup
	    long sizeBillingGroupID = pdProductSize.getSizeBillingGroupForProductSize(plpc.getProduct().getID(), plpc.getSizeDefinition().getID());
	    boolean result = existsAndNotZeroGeneralSalesPriceForReleasedContractProductBySizeBillingGroup(generalPriceList, plpc, sizeBillingGroupID);
	    // --------------------------
	    // 2. Match Standard
	    if (!result) {
		// With no standard group defined, -1 is passed, which repeats the query with no group.
		long standardSizeBillingGroupID = pdSizeBillingGroup.getStandardSizeBillingGroup() != null ? pdSizeBillingGroup.getStandardSizeBillingGroup().getID() : -1;
		result = existsAndNotZeroGeneralSalesPriceForReleasedContractProductBySizeBillingGroup(generalPriceList, plpc, standardSizeBillingGroupID);
	    }
	    // ----------------------------
	    // 3. Ignore the SizeBillingGroup
	    if (!result) {
		result = existsAndNotZeroGeneralSalesPriceForReleasedContractProductBySizeBillingGroup(generalPriceList, plpc, -1L);
	    }
	    return result;
	} else {
	    // 1. Match the SizeDefinition ignoring the SizeBillingGroup
	    boolean result = existsAndNotZeroGeneralSalesPriceForReleasedContractProductBySizeBillingGroup(generalPriceList, plpc, -1L);
	    // --------------------------
	    // 2. Match Standard
	    if (!result) {
		long standardSizeBillingGroupID = pdSizeBillingGroup.getStandardSizeBillingGroup() != null ? pdSizeBillingGroup.getStandardSizeBillingGroup().getID() : -1;
		result = existsAndNotZeroGeneralSalesPriceForReleasedContractProductBySizeBillingGroup(generalPriceList, plpc, standardSizeBillingGroupID);
	    }
	    return result;
	}
    }

    /**
     * True only when the first row has a price above zero; no statement, no row or any error all
     * give false.
     */
    private boolean existsAndNotZeroGeneralSalesPriceForReleasedContractProductBySizeBillingGroup(GeneralPriceList generalPriceList, ProductListPerCustomer plpc, long sizeBillingGroup) throws ServerArchipelException
    {
	ResultSet rs = null;
	PreparedStatement stmt = null;
	try {

	    stmt = selectGeneralReplacementSalesPrice(generalPriceList, plpc, null, false, sizeBillingGroup, false);
	    if (stmt == null) {
		return false;
	    }
	    rs = stmt.executeQuery();
	    if (!rs.next()) {
		return false;
	    }
	    // Only the first row counts, so the statement's ordering decides which price is checked.
	    return rs.getDouble(2) > 0;
	} catch (Exception e) {
	    ExceptionHandlerServer.handle(e);
	    return false;
	} finally {
	    DbUtils.close(rs, stmt);
	}
    }

    /**
     * Each step runs only when the one before returned nothing, so a match at a narrower group
     * hides wider ones.
     */
    private ArrayList findAllGeneralReplacementSalesPrice(GeneralPriceList generalPriceList, ProductListPerCustomer plpc, Date date, boolean replacement, Date endDate, boolean forContractProduct) throws ServerArchipelException
    {

	ArrayList allPrices = null;

	if (hasChargeSpecialSize() && shouldChargeSpecialReplacementPrice(plpc.getCustomer().getID())) {
	    // --------------------------------------------
	    // 1. Match SizeDefinition and SizeBillingGroup
	    long sizeBillingGroupID = pdProductSize.getSizeBillingGroupForProductSize(plpc.getProduct().getID(), plpc.getSizeDefinition().getID());
	    allPrices = findAllGeneralReplacementSalesPriceBySizeBillingGroup(generalPriceList, plpc, date, replacement, endDate, sizeBillingGroupID, forContractProduct);
	    // --------------------------
	    // 2. Match Standard
	    if (allPrices.isEmpty()) {
		// A missing standard group falls back to -1, the same as ignoring the group.
		long standardSizeBillingGroupID = pdSizeBillingGroup.getStandardSizeBillingGroup() != null ? pdSizeBillingGroup.getStandardSizeBillingGroup().getID() : -1;
		allPrices = findAllGeneralReplacementSalesPriceBySizeBillingGroup(generalPriceList, plpc, date, replacement, endDate, standardSizeBillingGroupID, forContractProduct);
	    }
	    // ----------------------------
	    // 3. Ignore the SizeBillingGroup
	    if (allPrices.isEmpty()) {
		allPrices = findAllGeneralReplacementSalesPriceBySizeBillingGroup(generalPriceList, plpc, date, replacement, endDate, -1, forContractProduct);
	    }
	} else {
	    // 1. Match the SizeDefinition ignoring the SizeBillingGroup
	    allPrices = findAllGeneralReplacementSalesPriceBySizeBillingGroup(generalPriceList, plpc, date, replacement, endDate, -1, forContractProduct);
	    // --------------------------
	    // 2. Match Standard
	    if (allPrices.isEmpty()) {
		long standardSizeBillingGroupID = pdSizeBillingGroup.getStandardSizeBillingGroup() != null ? pdSizeBillingGroup.getStandardSizeBillingGroup().getID() : -1;
		allPrices = findAllGeneralReplacementSalesPriceBySizeBillingGroup(generalPriceList, plpc, date, replacement, endDate, standardSizeBillingGroupID, forContractProduct);
	    }
	}

	return allPrices;
    }

    private ArrayList findAllGeneralReplacementSalesPriceBySizeBillingGroup(GeneralPriceList generalPriceList, ProductListPerCustomer plpc, Date date, boolean replacement, Date endDate, long sizeBillingGroupID, boolean forContractProduct) throws ServerArchipelException
    {

	ResultSet rs = null;
	PreparedStatement stmt = null;
	try {

	    // This statement is not checked for null here, unlike in the exists check.
	    stmt = selectGeneralReplacementSalesPrice(generalPriceList, plpc, endDate, replacement, sizeBillingGroupID, forContractProduct);
	    rs = stmt.executeQuery();
	    GenericPrice po = null;

	    HashSet<GenericPrice> result = new HashSet<>();
	    boolean found = false;
	    Date dt = null;
	    // In the plain path the loop stops after the first row dated before the given date, so the
	    // result holds every newer row plus one earlier price; this relies on the statement
	    // returning rows newest first.
	    while (rs.next() && !found) {
		dt = rs.getDate(3);

		if (replacement) {
		    GeneralReplacementPrice grp = new GeneralReplacementPrice(rs.getLong(1));
		    grp.setPrice(rs.getDouble(2));
		    grp.setStartDate(dt);
		    grp.setGeneralPriceList(generalPriceList);
		    grp.setProduct(plpc.getProduct());
		    grp.setSizeDefinition(new SizeDefinition(rs.getLong(6)));
		    grp.setCreationTimestamp(rs.getTimestamp(7));
		    grp.setCreationUserID(rs.getLong(8));
		    if (forContractProduct) {
			// For contract products each row carries its own group in column 9, which replaces the
			// parameter for this and all later rows.
			sizeBillingGroupID = rs.getLong(9);
		    }
		    if (sizeBillingGroupID > 0) {
			grp.setSizeBillingGroup(new SizeBillingGroup(sizeBillingGroupID));
			pdSizeBillingGroup.load(grp.getSizeBillingGroup());
		    }
		    // Outside contract products every price is editable; for contract products only those
		    // on the product's own size definition are.
		    grp.setEditable(!forContractProduct || isSameSizeDefinitionID(plpc, grp.getSizeDefinition().getID()));
		    po = grp;
		} else {
		    GeneralSalesPrice gsp = new GeneralSalesPrice(rs.getLong(1));
		    gsp.setPrice(rs.getDouble(2));
		    gsp.setStartDate(dt);
		    gsp.setGeneralPriceList(generalPriceList);
		    gsp.setProduct(plpc.getProduct());
		    gsp.setSizeDefinition(new SizeDefinition(rs.getLong(6)));
		    gsp.setCreationTimestamp(rs.getTimestamp(7));
		    gsp.setCreationUserID(rs.getLong(8));
		    if (forContractProduct) {
			sizeBillingGroupID = rs.getLong(9);
		    }
		    if (sizeBillingGroupID > 0) {
			gsp.setSizeBillingGroup(new SizeBillingGroup(sizeBillingGroupID));
			pdSizeBillingGroup.load(gsp.getSizeBillingGroup());
		    }
		    gsp.setEditable(!forContractProduct || isSameSizeDefinitionID(plpc, gsp.getSizeDefinition().getID()));
		    po = gsp;
		}
		po.setSystemUserID(rs.getLong(4));
		po.setTimestamp(rs.getTimestamp(5));

		// With size surcharge pricing or a contract product, every row is kept and only duplicate
		// ids are dropped, so no date cut-off applies.
		if (hasChargeSpecialSize() && (plpc.getCustomer().isUseProdSizeSurchargePricing() || forContractProduct)) {
		    boolean priceAlreadyAdded = false;
		    for (GenericPrice gp : result) {
			priceAlreadyAdded = priceAlreadyAdded || (gp.getID() == po.getID());
		    }
		    if (!priceAlreadyAdded) {
			result.add(po);
		    }
		} else {
		    found = ABSDateUtils.compareSQLDates(dt, date) < 0;
		    result.add(po);
		}
	    }

	    // Order from the query is not kept, because rows pass through a HashSet.
	    return new ArrayList(result);

	} catch (Exception e) {
	    ExceptionHandlerServer.handle(e);
	    // Callers test isEmpty on the result, so this null surfaces there as an exception.
	    return null;
	} finally {
	    DbUtils.close(rs, stmt);
	}
    }

    // TODO: GESTIRE IL RUOLO DELLA VOLUMEPRICE
    public ArrayList<GenericPrice> getAllCustomerReplacementSalesPrice(ProductListPerCustomer plpc, boolean replacement) throws ServerArchipelException
    {
	final Connection con = Transaction.getConnection();
	PreparedStatement stmt = null;
	ResultSet rs = null;
	ArrayList al = null;
	final String text = (replacement ? "REPLACEMENT" : "SALES");

	// Without a product and size there is nothing to bind for the query, so an empty list is
	// returned rather than null.
	if (plpc.getProduct() == null || plpc.getSizeDefinition() == null) {
	    return new ArrayList();
	}

	try {

	    String sqlStatement = "select CUSTOMER" + text + "PRICE_ID, PRICE, STARTDATE, SYSTEMUSER_ID, TIMESTAMP ";

	    if (!replacement) {
		sqlStatement += " , VOLUMEPRICE ";
	    }

	    sqlStatement += " , CREATIONUSER_ID \n"
		    + " , CREATIONTIMESTAMP \n"
		    + (hasPriceRatification() ? " , RATIFICATIONSTARTDATE, RATIFICATIONUSER_ID, RATIFICATIONTIMESTAMP\n " : "")
		    + " , SIZEBILLINGGROUP_ID \n"
		    + "from CUSTOMER" + text + "PRICE where CUSTOMER_ID = ? and PRODUCT_ID = ? and SIZEDEFINITION_ID = ? ";

	    stmt = con.prepareStatement(sqlStatement);

	    stmt.setLong(1, plpc.getCustomerID());
	    stmt.setLong(2, plpc.getProduct().getID());
	    stmt.setLong(3, plpc.getSizeDefinition().getID());

	    rs = stmt.executeQuery();
	    // The fetch size is only a capacity hint for the list; the row count is not known before
	    // iterating.
	    al = new ArrayList(rs.getFetchSize());

	    while (rs.next()) {
		PersistentObject po = null;
		int index = 1;
		if (replacement) {
		    CustomerReplacementPrice crp = new CustomerReplacementPrice(rs.getLong(index++));
		    crp.setPrice(rs.getDouble(index++));
		    crp.setStartDate(rs.getDate(index++));
		    crp.setCustomerID(plpc.getCustomerID());
		    crp.setProduct(plpc.getProduct());
		    crp.setSizeDefinition(plpc.getSizeDefinition());
                    // SYSTEMUSER_ID and TIMESTAMP are read after the branch
                    ++index;
                    ++index;
		    crp.setCreationUserID(rs.getLong(index++));
		    crp.setCreationTimestamp(rs.getTimestamp(index++));
		    if (hasPriceRatification()) {
			crp.setRatificationStartDate(rs.getDate(index++));
			crp.setRatificationUserID(rs.getLong(index++));
			crp.setRatificationTimestamp(rs.getTimestamp(index++));
		    }
		    long sizeBillingGroupId = rs.getLong(index++);
		    // A null SIZEBILLINGGROUP_ID reads as 0 from getLong, so wasNull is what separates "no
		    // group" from a real id.
		    if (!rs.wasNull()) {
			crp.setSizeBillingGroup(new SizeBillingGroup(sizeBillingGroupId));
			pdSizeBillingGroup.load(crp.getSizeBillingGroup());
		    }
		    po = crp;
		} else {
		    CustomerSalesPrice csp = new CustomerSalesPrice(rs.getLong(index++));
		    csp.setPrice(rs.getDouble(index++));
		    csp.setStartDate(rs.getDate(index++));
		    csp.setCustomerID(plpc.getCustomerID());
                    // SYSTEMUSER_ID and TIMESTAMP are read after the branch
                    ++index;
		    csp.setProduct(plpc.getProduct());
                    ++index;
		    csp.setSizeDefinition(plpc.getSizeDefinition());
		    // VOLUMEPRICE is selected only for sales prices, so it sits at index 6 here and the
		    // replacement branch skips straight to CREATIONUSER_ID.
		    csp.setVolume(rs.getInt(index++));
		    csp.setCreationUserID(rs.getLong(index++));
		    csp.setCreationTimestamp(rs.getTimestamp(index++));
		    // The optional ratification columns shift every later index by three, so
		    // SIZEBILLINGGROUP_ID is read last whatever the flags are; any column added to the
		    // select must keep this read order.
		    if (hasPriceRatification()) {
			csp.setRatificationStartDate(rs.getDate(index++));
			csp.setRatificationUserID(rs.getLong(index++));
			csp.setRatificationTimestamp(rs.getTimestamp(index++));
		    }
		    long sizeBillingGroupId = rs.getLong(index++);
		    if (!rs.wasNull()) {
			csp.setSizeBillingGroup(new SizeBillingGroup(sizeBillingGroupId));
			pdSizeBillingGroup.load(csp.getSizeBillingGroup());
		    }
		    po = csp;
		}
		// Columns 4 and 5 are SYSTEMUSER_ID and TIMESTAMP in both select forms, which is why the
		// branches only step the index over them.
		po.setSystemUserID(rs.getLong(4));
		po.setTimestamp(rs.getTimestamp(5));

		al.add(po);

	    }

	} catch (Exception e) {
	    ExceptionHandlerServer.handle(e);
	    // On failure the rows read so far are returned, or null if the query never ran.
	    return al;
	} finally {
	    DbUtils.close(rs, stmt);
	}

	return al;

    }

    private GenericRepairPrice findCustomerRepairPrice(RepairType repairType, Customer customer, Date date) throws ServerArchipelException
    {
	return findCustomerRepairPrice(repairType, customer, date, true);
    }

    /**
     * Rows come newest first, so this returns the latest price starting on or before the date, or
     * when searchPriorTo is false the latest price of any date. Null means none was found or the
     * query failed.
     */
    public GenericRepairPrice findCustomerRepairPrice(RepairType repairType, Customer customer, Date date, boolean searchPriorTo)
	    throws ServerArchipelException
    {
	PreparedStatement stmt = null;
	ResultSet rs = null;
	try {
	    Connection con = Transaction.getConnection();
	    String sqlStatement = "select CUSTOMERREPAIRPRICE_ID, PRICE, PRICEPERMINUTE, STARTDATE, SYSTEMUSER_ID, TIMESTAMP "
		    + " from CUSTOMERREPAIRPRICE where CUSTOMER_ID = ? and REPAIRTYPE_ID = ? ";

	    if (searchPriorTo) {
		// This parameter is bound only when the clause is added, so both conditions must stay in
		// step.
		sqlStatement += "and STARTDATE <= ? ";
	    }

	    sqlStatement += "order by STARTDATE desc";

	    stmt = con.prepareStatement(sqlStatement);

	    stmt.setLong(1, customer.getID());
	    stmt.setLong(2, repairType.getID());
	    if (searchPriorTo) {
		stmt.setDate(3, date);
	    }

	    rs = stmt.executeQuery();
	    if (!rs.next()) {
		return null;
	    }
	    CustomerRepairPrice crp = new CustomerRepairPrice(rs.getLong(1));
	    crp.setPrice(rs.getDouble(2));
	    crp.setPricePerMinute(rs.getDouble(3));
	    crp.setStartDate(rs.getDate(4));
	    crp.setCustomer(customer);
	    crp.setRepairType(repairType);
	    crp.setSystemUserID(rs.getLong(5));
	    crp.setTimestamp(rs.getTimestamp(6));

	    return crp;

	} catch (Exception e) {
	    ExceptionHandlerServer.handle(e);
	    return null;
	} finally {
	    DbUtils.close(rs, stmt);
	}

    }

    private GenericRepairPrice findGeneralRepairPrice(GeneralPriceList generalPriceList, RepairType repairType, Date date) throws ServerArchipelException
    {
	final Connection con = Transaction.getConnection();
	PreparedStatement stmt = null;
	ResultSet rs = null;

	try {

	    // Only the latest price starting on or before the date is used.
	    String sqlStatement = "select GENERALREPAIRPRICE_ID, PRICE, PRICEPERMINUTE, STARTDATE, SYSTEMUSER_ID, TIMESTAMP "
		    + "from GENERALREPAIRPRICE where GENERALPRICELIST_ID = ? and REPAIRTYPE_ID = ? and STARTDATE <= ? order by STARTDATE desc";

	    stmt = con.prepareStatement(sqlStatement);

	    stmt.setLong(1, generalPriceList.getID());
	    stmt.setLong(2, repairType.getID());
	    stmt.setDate(3, date);

	    rs = stmt.executeQuery();
	    if (!rs.next()) {
		return null;
	    }
	    GeneralRepairPrice grp = new GeneralRepairPrice(rs.getLong(1));
	    grp.setPrice(rs.getDouble(2));
	    grp.setPricePerMinute(rs.getDouble(3));
	    grp.setStartDate(rs.getDate(4));
	    grp.setGeneralPriceList(generalPriceList);
	    grp.setRepairType(repairType);
	    grp.setSystemUserID(rs.getLong(5));
	    grp.setTimestamp(rs.getTimestamp(6));
	    return grp;

	} catch (Exception e) {
	    ExceptionHandlerServer.handle(e);
	    return null;
	} finally {
	    DbUtils.close(rs, stmt);
	}
    }

    private ArrayList<CustomerRentPrice> findCustomerChangesPerWeekPricesBySizeBillingGroupForPLPC(ProductListPerCustomer plpc, Date date, int priority, boolean checkFreq, long sizeBillingGroupID) throws ServerArchipelException
    {
	ArrayList<CustomerRentPrice> result = new ArrayList<>();
	// Billing method 1 with changes per week or rent frequency, or method 3 with invoice-frequency
	// rent prices, are the only cases priced here; anything else gets an empty list.
	if (((plpc.getBillingMethod() == 1) && (plpc.isChangesPerWeek() || plpc.isRentPriceFrequency())) || ((plpc.getBillingMethod() == 3) && plpc.isInvoiceFreqRelatedRentPrice())) {
	    PreparedStatement stmt = null;
	    ResultSet rs = null;
	    try {
		Connection con = Transaction.getConnection();

		String sqlStatement = "select CUSTOMERRENTPRICE_ID, CHANGESPERWEEK, PRICE, STARTDATE, SYSTEMUSER_ID,\n"
			+ "TIMESTAMP, INVOICEFREQUENCYNUMBER, CONTRACTCOEFFICIENT, MAXINVENTORY\n"
			+ "from CUSTOMERRENTPRICE\n"
			+ "where PRODUCTLISTPERCUSTOMER_ID = ? and \n"
			+ "TYPEOFRENT = ? and \n"
			+ "STARTDATE <= ? \n"
			+ (sizeBillingGroupID > 0 ? "and SIZEBILLINGGROUP_ID = ?\n" : "and SIZEBILLINGGROUP_ID is null\n")
			+ (isSetPricePerChange()
				&& plpc.getBillingMethod() == 1
				&& plpc.isChangesPerWeek()
				? ""
				: " and CHANGESPERWEEK <> -1 ")
			+ "order by STARTDATE desc ";

		stmt = con.prepareStatement(sqlStatement);

		int idx = 1;
		stmt.setLong(idx++, plpc.getID());
		stmt.setInt(idx++, plpc.getRentType(hasUnderUse()));
		stmt.setDate(idx++, date);

		if (sizeBillingGroupID > 0) {
		    // The optional group id is the fourth and last parameter, so idx is not stepped
		    // further.
		    stmt.setLong(idx, sizeBillingGroupID);
		}

		rs = stmt.executeQuery();

		while (rs.next()) {
		    idx = 1;
		    CustomerRentPrice crp = new CustomerRentPrice(rs.getLong(idx++));
		    crp.setChangesPerWeek(rs.getInt(idx++));
		    crp.setPrice(rs.getDouble(idx++));
		    crp.setStartDate(rs.getDate(idx++));
		    crp.setProductListPerCustomer(plpc);
		    crp.setTypeOfRent(plpc.getRentType(hasUnderUse()));
		    crp.setSystemUserID(rs.getLong(idx++));
		    crp.setTimestamp(rs.getTimestamp(idx++));
		    crp.setInvoiceFrequencyNumber(rs.getInt(idx++));
		    crp.setCoefficient(rs.getDouble(idx++));
		    if (sizeBillingGroupID > 0) {
			crp.setSizeBillingGroup(new SizeBillingGroup(sizeBillingGroupID));
			pdSizeBillingGroup.load(crp.getSizeBillingGroup());
		    }
		    // MAXINVENTORY is the ninth and last column, so idx is not stepped further here.
		    crp.setMaxInventory(rs.getInt(idx));
		    // Rows come newest first, so a price already held for the same key wins over older
		    // ones; the priority is set only on rows that are kept.
		    if (!isChangesPerWeekPriceFound(crp, result, checkFreq)) {
			crp.setPriority(priority);
			result.add(crp);
		    }
		}
	    } catch (Exception e) {
		ExceptionHandlerServer.handle(e);
		// On failure the prices collected so far are returned, not null.
		return result;
	    } finally {
		DbUtils.close(rs, stmt);
	    }
	}

	return result;
    }

}
