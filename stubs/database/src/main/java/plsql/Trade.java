package plsql;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Date;
import java.sql.SQLException;

/**
 * Stand-in for the Oracle server's package PACK_TRADE: the totals of a sales order (a work order) from
 * its lines (sales price times the quantity ordered and not cancelled, less the line's discount
 * percentage) and their emblems. The database holds no prices of delivery terms, so a sales order's
 * transport costs and delivery term unit price are NULL (none).
 */
public final class Trade {

	private static final String QTY = "(coalesce(WOL.QUANTITYORDERED, 0) - coalesce(WOL.QUANTITYCANCELLED, 0))";
	private static final String LINES = "select coalesce(sum(%s), 0) from WORKORDERLINE WOL where WOL.WORKORDER_ID = ?";
	private static final String EMBLEMS = "select coalesce(sum(%s), 0) from WORKORDERLINE WOL join WORKORDERLINEEMBLEM E on E.WORKORDERLINE_ID = WOL.WORKORDERLINE_ID"
			+ " where WOL.WORKORDER_ID = ?";
	private static final String LINE_AMOUNT = "coalesce(WOL.SALESPRICE, 0) * " + QTY;
	private static final String EMBLEM_AMOUNT = "coalesce(E.SALESPRICE, 0) * coalesce(E.QTYREQUESTED, 0)";
	private static final String DISCOUNT = " * coalesce(WOL.DISCOUNTPERCENTAGE, 0) / 100";

	private Trade() {
	}

	/** GETSALESORDERLINESTOTALAMOUNT(work order): the lines' amount before discount. */
	public static BigDecimal linesTotalAmount(Connection c, Long workOrder) throws SQLException {
		return Db.number(c, String.format(LINES, LINE_AMOUNT), workOrder);
	}

	/** GETSALESORDLINESTOTALDISC(work order): the lines' discount. */
	public static BigDecimal linesTotalDiscount(Connection c, Long workOrder) throws SQLException {
		return Db.number(c, String.format(LINES, LINE_AMOUNT + DISCOUNT), workOrder);
	}

	/** GETSALESORDERLINESTOTALNETAMT(work order): the lines' amount after discount. */
	public static BigDecimal linesTotalNetAmount(Connection c, Long workOrder) throws SQLException {
		return linesTotalAmount(c, workOrder).subtract(linesTotalDiscount(c, workOrder));
	}

	/** GETSALESORDERLINESEMBLTOTALAMT(work order): the emblems' amount before discount. */
	public static BigDecimal emblemsTotalAmount(Connection c, Long workOrder) throws SQLException {
		return Db.number(c, String.format(EMBLEMS, EMBLEM_AMOUNT), workOrder);
	}

	/** GETSALESORDLINESEMBTOTDISC(work order, plant): the emblems' discount (their line's percentage). */
	public static BigDecimal emblemsTotalDiscount(Connection c, Long workOrder, Long plant) throws SQLException {
		return Db.number(c, String.format(EMBLEMS, EMBLEM_AMOUNT + DISCOUNT), workOrder);
	}

	/** GETSALESORDLINESEMBTOTNETAMT(work order): the emblems' amount after discount. */
	public static BigDecimal emblemsTotalNetAmount(Connection c, Long workOrder) throws SQLException {
		return emblemsTotalAmount(c, workOrder).subtract(emblemsTotalDiscount(c, workOrder, null));
	}

	/** GETSALESORDERTHEORETICALWEIGHT(work order): the lines' quantity times the weight of the product size (else of the product). */
	public static BigDecimal theoreticalWeight(Connection c, Long workOrder) throws SQLException {
		return Db.number(c, "select coalesce(sum(" + QTY + " * coalesce(nullif(PS.THEORETICALWEIGHT, 0), P.THEORETICALWEIGHT, 0)), 0) from WORKORDERLINE WOL"
				+ " join PRODUCT P on P.PRODUCT_ID = WOL.PRODUCT_LINK_ID left outer join PRODUCTSIZE PS on PS.PRODUCT_ID = P.PRODUCT_ID"
				+ " and PS.SIZEDEFINITION_ID = WOL.SIZEDEFINITION_LINK_ID where WOL.WORKORDER_ID = ?", workOrder);
	}

	/** GETDELIVERYTERMUNITPRICE(work order, weight, cycle end date): the price per weight unit of the order's delivery term; none held. */
	public static BigDecimal deliveryTermUnitPrice(Long workOrder, BigDecimal weight, Date cycleEndDate) {
		return null;
	}

	/** GETSALESORDERTRANSPORTCOSTS(work order, plant): the weight times the delivery term's unit price when the order charges transport costs. */
	public static BigDecimal transportCosts(Connection c, Long workOrder, Long plant) throws SQLException {
		if (!"Y".equals(Db.string(c, "select TRANSPORTCOSTS from WORKORDER where WORKORDER_ID = ?", workOrder))) {
			return BigDecimal.ZERO;
		}
		BigDecimal weight = theoreticalWeight(c, workOrder);
		BigDecimal unitPrice = deliveryTermUnitPrice(workOrder, weight, new Date(System.currentTimeMillis()));
		return unitPrice == null ? null : unitPrice.multiply(weight);
	}

	/** GETSALESORDERTOTALNETAMOUNT(work order, plant): lines and emblems after their discounts and the order's discount percentage, plus transport costs. */
	public static BigDecimal totalNetAmount(Connection c, Long workOrder, Long plant) throws SQLException {
		BigDecimal discount = Db.number(c, "select coalesce(DISCOUNTPERCENTAGE, 0) from WORKORDER where WORKORDER_ID = ?", workOrder);
		BigDecimal net = linesTotalNetAmount(c, workOrder).add(emblemsTotalNetAmount(c, workOrder));
		BigDecimal transport = transportCosts(c, workOrder, plant);
		net = net.subtract(net.multiply(discount == null ? BigDecimal.ZERO : discount).movePointLeft(2));
		return transport == null ? net : net.add(transport);
	}

	/** GETSALESORDERTOTALVAT(work order, plant): each line's net amount times the tax rate of its product's tax group. */
	public static BigDecimal totalVat(Connection c, Long workOrder, Long plant) throws SQLException {
		return Db.number(c, String.format(LINES, "(" + LINE_AMOUNT + " - " + LINE_AMOUNT + DISCOUNT + ") * coalesce((select TG.TAXRATE from PRODUCT P"
				+ " join TAXGROUP TG on TG.TAXGROUP_ID = P.TAXGROUP_ID where P.PRODUCT_ID = WOL.PRODUCT_LINK_ID), 0) / 100"), workOrder);
	}

	/** GETSALESORDERTOTALGROSSAMOUNT(work order, plant): the net amount plus VAT. */
	public static BigDecimal totalGrossAmount(Connection c, Long workOrder, Long plant) throws SQLException {
		return totalNetAmount(c, workOrder, plant).add(totalVat(c, workOrder, plant));
	}
}
