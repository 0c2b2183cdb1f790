package plsql;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the Oracle server's price functions: PACK_PRICE (wash, rent, replacement and sales
 * price of a customer's product), F_COSTPRICE, F_PURCHASEPRICE, the purchase information procedures
 * of new items and PACK_TRADE (the totals of a sales order). A customer price is the customer's own
 * price valid on the date (latest start date), else that of the customer's general price lists of
 * the price type (1 wash, 2 rent, 3 replacement, 4 sales) by their priority; an exact size goes
 * before the all-sizes size '*'. NULL when there is none.
 */
public final class Prices {

	private static final String SIZE = "(%1$s.SIZEDEFINITION_ID = ? or %1$s.SIZEDEFINITION_ID in (select SIZEDEFINITION_ID from SIZEDEFINITION where CODE = '*'))";
	private static final String EXACT = "case when %s.SIZEDEFINITION_ID = ? then 0 else 1 end";
	private static final String PLPC = "select PRODUCTLISTPERCUSTOMER_ID from PRODUCTLISTPERCUSTOMER where CUSTOMER_ID = ? and PRODUCT_ID = ? and SIZEDEFINITION_ID = ?"
			+ " and FINISHINGMETHOD_ID = ? and DATEACTIVE <= ? and (DATEINACTIVE is null or DATEINACTIVE >= ?)";
	private static final String LISTS = " from PRICELISTPERCUSTOMER PLC join %s G on G.GENERALPRICELIST_ID = PLC.GENERALPRICELIST_ID where PLC.CUSTOMER_ID = ?"
			+ " and PLC.PRICETYPE = ? and PLC.DATEACTIVE <= ? and (PLC.DATEINACTIVE is null or PLC.DATEINACTIVE >= ?) and G.PRODUCT_ID = ? and G.STARTDATE <= ?";

	private Prices() {
	}

	/** PACK_PRICE.WASH_PRICE(customer, product, size, finishing method, date[, price type 1 LOG / 2 COG]). */
	public static BigDecimal washPrice(Connection c, Long customer, Long product, Long size, Long finishing, Date date) throws SQLException {
		return washPrice(c, customer, product, size, finishing, date, 1);
	}

	public static BigDecimal washPrice(Connection c, Long customer, Long product, Long size, Long finishing, Date date, Integer priceType) throws SQLException {
		BigDecimal own = Db.number(c, "select P.PRICE from CUSTOMERWASHPRICE P where P.PRODUCTLISTPERCUSTOMER_ID in (" + PLPC + ")"
				+ " and coalesce(P.PRICETYPE, 1) = ? and P.STARTDATE <= ? order by P.STARTDATE desc fetch first row only",
				customer, product, size, finishing, date, date, priceType, date);
		return own != null ? own : general(c, "GENERALWASHPRICE", 1, customer, product, size, date,
				" and G.FINISHINGMETHOD_ID = ? and coalesce(G.PRICETYPE, 1) = ?", finishing, priceType);
	}

	/** PACK_PRICE.WASH_PRICE_DISPLAY(customer, product, size, finishing method): today's wash price, NULL for none. */
	public static BigDecimal washPriceDisplay(Connection c, Long customer, Long product, Long size, Long finishing) throws SQLException {
		return washPrice(c, customer, product, size, finishing, new Date(System.currentTimeMillis()));
	}

	/** PACK_PRICE.RENT_PRICE(customer, product, size, finishing method, date): the customer's own rent price, else that of its general price lists. */
	public static BigDecimal rentPrice(Connection c, Long customer, Long product, Long size, Long finishing, Date date) throws SQLException {
		BigDecimal own = rentPrice(c, customer, product, size, finishing, date, 0);
		return own != null ? own : rentPrice(c, customer, product, size, finishing, date, 1);
	}

	/** PACK_PRICE.RENT_PRICE(customer, product, size, finishing method, date, general): the customer's own rent price (general 0) or that of its general price lists (1). */
	public static BigDecimal rentPrice(Connection c, Long customer, Long product, Long size, Long finishing, Date date, Integer general) throws SQLException {
		if (general != null && general == 1) {
			return general(c, "GENERALRENTPRICE", 2, customer, product, size, date, " and G.FINISHINGMETHOD_ID = ?", finishing);
		}
		return Db.number(c, "select P.PRICE from CUSTOMERRENTPRICE P where P.PRODUCTLISTPERCUSTOMER_ID in (" + PLPC + ") and P.STARTDATE <= ?"
				+ " order by P.STARTDATE desc fetch first row only", customer, product, size, finishing, date, date, date);
	}

	/** PACK_PRICE.REPLACEMENT_PRICE(customer, product, size, finishing method, date). */
	public static BigDecimal replacementPrice(Connection c, Long customer, Long product, Long size, Long finishing, Date date) throws SQLException {
		return customerOrGeneral(c, "REPLACEMENTPRICE", 3, customer, product, size, date);
	}

	/** PACK_PRICE.SALES_PRICE(customer, product, size, date). */
	public static BigDecimal salesPrice(Connection c, Long customer, Long product, Long size, Date date) throws SQLException {
		return customerOrGeneral(c, "SALESPRICE", 4, customer, product, size, date);
	}

	private static BigDecimal customerOrGeneral(Connection c, String table, int priceType, Long customer, Long product, Long size, Date date) throws SQLException {
		BigDecimal own = Db.number(c, "select P.PRICE from CUSTOMER" + table + " P where P.CUSTOMER_ID = ? and P.PRODUCT_ID = ? and " + String.format(SIZE, "P")
				+ " and P.STARTDATE <= ? order by " + String.format(EXACT, "P") + ", P.STARTDATE desc fetch first row only", customer, product, size, date, size);
		return own != null ? own : general(c, "GENERAL" + table, priceType, customer, product, size, date, "");
	}

	private static BigDecimal general(Connection c, String table, int priceType, Long customer, Long product, Long size, Date date, String more, Object... moreParams)
			throws SQLException {
		List<Object> params = new ArrayList<>(Arrays.asList(customer, priceType, date, date, product, date, size));
		params.addAll(Arrays.asList(moreParams));
		params.add(size);
		return Db.number(c, "select G.PRICE" + String.format(LISTS, table) + " and " + String.format(SIZE, "G") + more
				+ " order by PLC.PRIORITY, " + String.format(EXACT, "G") + ", G.STARTDATE desc fetch first row only", params.toArray());
	}

	/**
	 * F_COSTPRICE(process business unit, price type, product, size, all-sizes size, finishing method, date): the
	 * price of the cost price list of the business unit's plant for the price type valid on the date.
	 */
	public static BigDecimal costPrice(Connection c, Long businessUnit, Integer priceType, Long product, Long size, Long sizeStar, Long finishing, Date date)
			throws SQLException {
		return Db.number(c, "select L.PRICE from COSTPRICELISTLINE L join COSTPRICELISTPERPLANT PP on PP.COSTPRICELIST_ID = L.COSTPRICELIST_ID"
				+ " join BUSINESSUNIT BU on BU.PLANT_ID = PP.PLANT_ID where BU.BUSINESSUNIT_ID = ? and PP.PRICETYPE = ? and PP.STARTDATE <= ?"
				+ " and (PP.ENDDATE is null or PP.ENDDATE >= ?) and L.PRICETYPE = PP.PRICETYPE and L.PRODUCT_ID = ? and L.SIZEDEFINITION_ID in (?, ?)"
				+ " and L.FINISHINGMETHOD_ID = ? order by case when L.SIZEDEFINITION_ID = ? then 0 else 1 end, PP.STARTDATE desc fetch first row only",
				businessUnit, priceType, date, date, product, size, sizeStar, finishing, size);
	}

	/** F_PURCHASEPRICE(supplier, product, size, date): the supplier's purchase price of the product size valid on the date. */
	public static BigDecimal purchasePrice(Connection c, Long supplier, Long product, Long size, Date date) throws SQLException {
		return Db.number(c, "select coalesce(P.PURCHASEPRICE, P.PRICE) from SUPPLIERPRODUCTPRICE P join SUPPLIERPRODUCT SP on SP.SUPPLIERPRODUCT_ID = P.SUPPLIERPRODUCT_ID"
				+ " where SP.SUPPLIER_ID = ? and SP.PRODUCT_ID = ? and (SP.SIZEDEFINITION_ID = ? or SP.SIZEDEFINITION_ID is null) and P.STARTDATE <= ?"
				+ " order by case when SP.SIZEDEFINITION_ID is null then 1 else 0 end, P.STARTDATE desc fetch first row only", supplier, product, size, date);
	}

	/** GETDEFAULTSUPPLIERPURCHASEINFO(stockroom, product, size, date, OUT supplier, OUT currency, OUT price): the default supplier of the stock item, else of the product. */
	public static ResultSet defaultSupplierPurchaseInfo(Connection c, Long stockroom, Long product, Long size, Date date, String... out) throws SQLException {
		if (Db.template(c)) {
			return Db.row(new Object[7]);
		}
		BigDecimal supplier = Db.number(c, "select coalesce((select min(DEFAULTSUPPLIER_ID) from STOCKDEFINITIONPERITEM where STOCKROOM_ID = ? and PRODUCT_ID = ?"
				+ " and SIZEDEFINITION_ID = ?), (select SUPPLIER_ID from PRODUCT where PRODUCT_ID = ?))", stockroom, product, size, product);
		Long s = supplier == null ? null : supplier.longValue();
		return Db.row(stockroom, product, size, date, s, s == null ? null : Db.number(c, "select CURRENCY_ID from SUPPLIER where SUPPLIER_ID = ?", s),
				s == null ? null : purchasePrice(c, s, product, size, date));
	}

	/** GETPURCHASEINFODIRECTVIAWOL(work order line, date, OUT supplier, OUT currency, OUT price, OUT purchase order line): the purchase order line of the work order line. */
	public static ResultSet purchaseInfoDirectViaWol(Connection c, Long workOrderLine, Date date, String... out) throws SQLException {
		return purchaseOrderLine(c, new Object[] { workOrderLine, date }, "WOL.WORKORDERLINE_ID = ?", "", workOrderLine);
	}

	/**
	 * GETFIFOPURCHASEINFOVIAWO(stockroom, work order, product, size, grade, purchase order line, date, OUT supplier,
	 * OUT currency, OUT price, OUT purchase order line): the given purchase order line, else the oldest received one
	 * of the work order's lines for the product size and grade.
	 */
	public static ResultSet fifoPurchaseInfoViaWo(Connection c, Long stockroom, Long workOrder, Long product, Long size, Long grade, Long orderLine, Date date,
			String... out) throws SQLException {
		return purchaseOrderLine(c, new Object[] { stockroom, workOrder, product, size, grade, orderLine, date },
				"(POL.PURCHASEORDERLINE_ID = ? or (WOL.WORKORDER_ID = ? and POL.PRODUCT_LINK_ID = ? and POL.SIZEDEFINITION_LINK_ID = ? and POL.REQUESTEDGRADE_ID = ?"
				+ " and POL.QUANTITYRECEIVED > 0))", "case when POL.PURCHASEORDERLINE_ID = ? then 0 else 1 end, ",
				orderLine, workOrder, product, size, grade, orderLine);
	}

	/** GETOLDESTFIFOPURCHASEINFO(stockroom, product, size, grade, date, OUT supplier, OUT currency, OUT price, OUT purchase order line): the oldest line received into the stock room. */
	public static ResultSet oldestFifoPurchaseInfo(Connection c, Long stockroom, Long product, Long size, Long grade, Date date, String... out) throws SQLException {
		return purchaseOrderLine(c, new Object[] { stockroom, product, size, grade, date }, "coalesce(POH.SHIPTOSTOCKROOM_ID, POH.STOCKROOM_ID) = ?"
				+ " and POL.PRODUCT_LINK_ID = ? and POL.SIZEDEFINITION_LINK_ID = ? and POL.REQUESTEDGRADE_ID = ? and POL.QUANTITYRECEIVED > 0"
				+ " and coalesce(POL.LASTRECEIVEDDATE, POH.ORDERDATE) <= ?", "", stockroom, product, size, grade, date);
	}

	/** The ins, then the supplier, currency, purchase price and ID of the first purchase order line (by order date) the condition finds. */
	private static ResultSet purchaseOrderLine(Connection c, Object[] ins, String condition, String order, Object... params) throws SQLException {
		Object[] row = Arrays.copyOf(ins, ins.length + 4);
		if (Db.template(c)) {
			return Db.row(row);
		}
		Object[] line = Db.first(c, "select POH.SUPPLIER_ID, POH.CURRENCY_ID, POL.PURCHASEPRICE, POL.PURCHASEORDERLINE_ID"
				+ " from PURCHASEORDERLINE POL join PURCHASEORDERHEADER POH on POH.PURCHASEORDERHEADER_ID = POL.PURCHASEORDERHEADER_ID"
				+ " left outer join WORKORDERLINE WOL on WOL.WORKORDERLINE_ID = POL.WORKORDERLINE_ID or WOL.PURCHASEORDERLINE_ID = POL.PURCHASEORDERLINE_ID"
				+ " where " + condition + " order by " + order + "POH.ORDERDATE, POL.PURCHASEORDERLINE_ID fetch first row only", params);
		if (line != null) {
			System.arraycopy(line, 0, row, ins.length, 4);
		}
		return Db.row(row);
	}
}
