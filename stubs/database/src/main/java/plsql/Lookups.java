package plsql;

import java.io.Serializable;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Struct;
import java.sql.Types;
import java.util.Arrays;
import java.util.Map;

import org.h2.tools.SimpleResultSet;

/**
 * Stand-in for the Oracle server's lookup functions used by 006: codes, quantities, dates and flags
 * read from the tables through the connection H2 passes in. Functions returning an Oracle object type
 * return a {@link Row}, which the JDBC caller reads as a java.sql.Struct.
 */
public final class Lookups {

	private Lookups() {
	}

	/** An Oracle object type value: its attributes in declaration order. */
	public static class Row implements Struct, Serializable {
		private static final long serialVersionUID = 1L;
		private final String typeName;
		private final Object[] attributes;

		Row(String typeName, Object... attributes) {
			this.typeName = typeName;
			this.attributes = attributes;
		}

		@Override
		public String getSQLTypeName() {
			return typeName;
		}

		@Override
		public Object[] getAttributes() {
			return attributes.clone();
		}

		@Override
		public Object[] getAttributes(Map<String, Class<?>> map) {
			// The type map is ignored and the attributes come back as stored, whereas JDBC's
			// Struct applies the map to custom mappings of attribute types.
			return getAttributes();
		}
	}

	/** ISNUMERIC(text): 1 when the text is a number, else 0. */
	public static int isNumeric(String text) {
		if (text == null) {
			return 0;
		}
		try {
			new BigDecimal(text.trim());
			return 1;
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/** GETSUBSTRINGONLENGTH(text, start, length): the part of the text from the position (from 1) of at most the length. */
	public static String getSubstringOnLength(String text, Integer start, Integer length) {
		if (text == null || start == null || length == null || start > text.length()) {
			return null;
		}
		int from = Math.max(start, 1) - 1;
		return text.substring(from, Math.min(text.length(), from + Math.max(length, 0)));
	}

	/** GETROUTESTOPCODE(route stop): the route code followed by the stop number in three digits (as PDStop.getRouteStopCode). */
	public static String getRouteStopCode(Connection c, Long routeStop) throws SQLException {
		return Db.string(c, "select coalesce(R.ROUTECODE, '') || lpad(RS.STOPNUMBER, 3, '0') from ROUTESTOP RS join ROUTE R on R.ROUTE_ID = RS.ROUTE_ID"
				+ " where RS.ROUTESTOP_ID = ?", routeStop);
	}

	/** GETDELIVERYSCHEMEANDROUTECODE(customer): the delivery scheme and route codes of the customer's active route stops, 'scheme/route' joined by ', '. */
	public static String getDeliverySchemeAndRouteCode(Connection c, Long customer) throws SQLException {
		return Db.string(c, "select listagg(distinct coalesce(DS.CODE, '') || '/' || coalesce(R.ROUTECODE, cast(R.ROUTENUMBER as varchar)), ', ') within group (order by 1)"
				+ " from ROUTESTOP RS join ROUTE R on R.ROUTE_ID = RS.ROUTE_ID left outer join DELIVERYSCHEME DS on DS.DELIVERYSCHEME_ID = R.DELIVERYSCHEME_ID"
				+ " where RS.CUSTOMER_ID = ? and coalesce(RS.DATEACTIVE, current_date) <= current_date and coalesce(RS.DATEINACTIVE, current_date) >= current_date", customer);
	}

	/** F_ROUTEFILTER(customer, delivery point, from route, to route): 1 when an active route stop of the customer (at the delivery point) lies on a route of the range, else 0. */
	public static int routeFilter(Connection c, Long customer, Long deliveryPoint, Long fromRoute, Long toRoute) throws SQLException {
		return Db.count(c, "select count(*) from ROUTESTOP RS join ROUTE R on R.ROUTE_ID = RS.ROUTE_ID where RS.CUSTOMER_ID = ?"
				+ " and (RS.DELIVERYPOINT_ID is null or RS.DELIVERYPOINT_ID = coalesce(?, RS.DELIVERYPOINT_ID)) and R.ROUTENUMBER between ? and ?"
				+ " and coalesce(RS.DATEINACTIVE, current_date) >= current_date", customer, deliveryPoint, fromRoute, toRoute) > 0 ? 1 : 0;
	}

	/** F_ASSIGNEDDN(route control): the delivery notes for the stops' delivery points up to the driving date not assigned to a route control or stop. */
	public static long assignedDn(Connection c, Long routeControl) throws SQLException {
		return Db.count(c, "select count(*) from PACKINGNOTE P join ROUTECONTROL RC on RC.ROUTECONTROL_ID = ? where P.ROUTECONTROL_ID is null and P.STOP_ID is null"
				+ " and P.DELIVERYDATE <= RC.DRIVINGDATE and P.DELIVERYPOINT_ID in (select S.DELIVERYPOINT_ID from STOP S where S.ROUTECONTROL_ID = RC.ROUTECONTROL_ID)",
				routeControl);
	}

	/** F_GETDELIVERYPOINTWO(work order): the delivery point of the work order's distribution point. */
	public static BigDecimal deliveryPointOfWorkOrder(Connection c, Long workOrder) throws SQLException {
		return Db.number(c, "select DP.DELIVERYPOINT_ID from WORKORDER WO left outer join DISTRIBUTIONPOINT_LINK DPL on DPL.DISTRIBUTIONPOINT_LINK_ID = WO.DISTRIBUTIONPOINT_LINK_ID"
				+ " join DISTRIBUTIONPOINT DP on DP.DISTRIBUTIONPOINT_ID = coalesce(DPL.DISTRIBUTIONPOINT_ID, WO.DISTRIBUTIONPOINT_ID) where WO.WORKORDER_ID = ?", workOrder);
	}

	/** F_GETIDCOLUMNFROMACTIVEPLPC(customer, product, size, finishing method, all-sizes size, date, 0): the customer's product line active on the date, the exact size first. */
	public static BigDecimal activePlpc(Connection c, Long customer, Long product, Long size, Long finishing, Long sizeStar, Date date, Integer unused) throws SQLException {
		return Db.number(c, "select PRODUCTLISTPERCUSTOMER_ID from PRODUCTLISTPERCUSTOMER where CUSTOMER_ID = ? and PRODUCT_ID = ? and SIZEDEFINITION_ID in (?, ?)"
				+ " and FINISHINGMETHOD_ID = ? and DATEACTIVE <= ? and (DATEINACTIVE is null or DATEINACTIVE >= ?)"
				+ " order by case when SIZEDEFINITION_ID = ? then 0 else 1 end fetch first row only", customer, product, size, sizeStar, finishing, date, date, size);
	}

	/** ISSTRAIGHTEVENRETURNPROD(customer, product, size, finishing method, date): 1 when the customer's active line of the product exchanges straight even, else 0. */
	public static int isStraightEvenReturnProduct(Connection c, Long customer, Long product, Long size, Long finishing, Date date) throws SQLException {
		return Db.count(c, "select count(*) from PRODUCTLISTPERCUSTOMER where CUSTOMER_ID = ? and PRODUCT_ID = ? and SIZEDEFINITION_ID = ? and FINISHINGMETHOD_ID = ?"
				+ " and DATEACTIVE <= ? and (DATEINACTIVE is null or DATEINACTIVE >= ?) and STRAIGHTEVENEXCHANGE = 'Y'", customer, product, size, finishing, date, date) > 0 ? 1 : 0;
	}

	/** F_GET_RQA_PLPD(distribution point product line, date, 0): its rental quantity, the adjustments up to the date summed. */
	public static long rentalQuantity(Connection c, Long plpd, Date date, Integer unused) throws SQLException {
		return Db.count(c, "select sum(QUANTITY) from RENTALQTYADJUSTMENT where PRODUCTLISTPERDISTRIBPOINT_ID = ? and ADJUSTMENTDATE <= ?", plpd, date);
	}

	/** F_GET_RQA_FORRELLOANBILLING(customer product line, date): the rental quantity of the line's distribution point lines up to the date. */
	public static long rentalQuantityOfPlpc(Connection c, Long plpc, Date date) throws SQLException {
		return Db.count(c, "select sum(RQA.QUANTITY) from RENTALQTYADJUSTMENT RQA join PRODUCTLISTPERDISTRIBPOINT PLPD"
				+ " on PLPD.PRODUCTLISTPERDISTRIBPOINT_ID = RQA.PRODUCTLISTPERDISTRIBPOINT_ID join DISTRIBUTIONPOINT DIP on DIP.DISTRIBUTIONPOINT_ID = PLPD.DISTRIBUTIONPOINT_ID"
				+ " join DEPARTMENT DEP on DEP.DEPARTMENT_ID = DIP.DEPARTMENT_ID join PRODUCTLISTPERCUSTOMER PLPC on PLPC.CUSTOMER_ID = DEP.CUSTOMER_ID"
				+ " and PLPC.PRODUCT_ID = PLPD.PRODUCT_ID and PLPC.SIZEDEFINITION_ID = PLPD.SIZEDEFINITION_ID and PLPC.FINISHINGMETHOD_ID = PLPD.FINISHINGMETHOD_ID"
				+ " where PLPC.PRODUCTLISTPERCUSTOMER_ID = ? and RQA.ADJUSTMENTDATE <= ?", plpc, date);
	}

	/** F_GETMAXORDERQTY(distribution point product line, date): the most that may be ordered for the day of the date. */
	public static BigDecimal maxOrderQuantity(Connection c, Long plpd, Date date) throws SQLException {
		return Db.number(c, "select M.QUANTITY from MAXORDERQUANTITY M join DAY D on D.DAY_ID = M.DAY_ID where M.PRODUCTLISTPERDISTRIBPOINT_ID = ? and D.DAYNUMBER = ?",
				plpd, String.valueOf(Dates.getDayNumber(date)));
	}

	/**
	 * GETAVERAGEDELIVERYLASTWEEKS(distribution point, product, size, finishing method, date, mode, language): the
	 * delivered quantity per delivery over the four weeks before the date, on the date's weekday only (mode 1) or
	 * on all days (mode 2), rounded.
	 */
	public static long averageDeliveryLastWeeks(Connection c, Long distributionPoint, Long product, Long size, Long finishing, Date date, Integer mode,
			Long language) throws SQLException {
		if (date == null) {
			return 0;
		}
		BigDecimal avg = Db.number(c, "select avg(L.DELIVEREDAMOUNT) from PACKINGNOTELINE L join PACKINGNOTE P on P.PACKINGNOTE_ID = L.PACKINGNOTE_ID"
				+ " where P.DISTRIBUTIONPOINT_ID = ? and L.PRODUCT_ID = ? and L.SIZEDEFINITION_ID = ? and L.FINISHINGMETHOD_ID = ?"
				+ " and P.DELIVERYDATE >= ? and P.DELIVERYDATE < ? and (? = 2 or iso_day_of_week(P.DELIVERYDATE) = ?)",
				distributionPoint, product, size, finishing, Date.valueOf(date.toLocalDate().minusDays(28)), date, mode, Dates.getDayNumber(date));
		return avg == null ? 0 : Math.round(avg.doubleValue());
	}

	/** DETERMINE_MAX_CART_QTY(plant, product, size, transport article): the most specific positive cart quantity (as PDPackingNoteLine.loadInfoRelatedToMaxCartQty). */
	public static BigDecimal maxCartQuantity(Connection c, Long plant, Long product, Long size, Long transportArticle) throws SQLException {
		return Db.number(c, "select Q from ("
				+ "select 1 O, MAXCARTQTY Q from PLANTPRODUCTSIZETRANSPARTICLE where PLANT_ID = ? and PRODUCT_ID = ? and SIZEDEFINITION_ID = ? and TRANSPORTARTICLE_ID = ?"
				+ " union all select 2, MAXCARTQTY from PLANTPRODUCTSIZESETTINGS where PLANT_ID = ? and PRODUCT_ID = ? and SIZEDEFINITION_ID = ?"
				+ " union all select 3, MAXCARTQTY from PRODUCTSIZETRANSPARTICLE where PRODUCT_ID = ? and SIZEDEFINITION_ID = ? and TRANSPORTARTICLE_ID = ?"
				+ " union all select 4, MAXCARTQTY from PRODUCTSIZE where PRODUCT_ID = ? and SIZEDEFINITION_ID = ?"
				+ " union all select 5, MAXCARTQTY from PLANTPRODUCTTRANSPORTARTICLE where PLANT_ID = ? and PRODUCT_ID = ? and TRANSPORTARTICLE_ID = ?"
				+ " union all select 6, MAXCARTQTY from PLANTPRODUCTSETTINGS where PLANT_ID = ? and PRODUCT_ID = ?"
				+ " union all select 7, MAXCARTQTY from PRODUCTTRANSPORTARTICLE where PRODUCT_ID = ? and TRANSPORTARTICLE_ID = ?"
				+ " union all select 8, MAXCARTQTY from PRODUCT where PRODUCT_ID = ?) X where Q > 0 order by O fetch first row only",
				plant, product, size, transportArticle, plant, product, size, product, size, transportArticle, product, size, plant, product, transportArticle,
				plant, product, product, transportArticle, product);
	}

	/**
	 * DETERMINE_DELIVERY_DATE(customer, day, schedule, -1, from department, to department, -1, order date, distribution
	 * point, 1): the first date from the order date on whose weekday a route of the customer's active route stops
	 * (at the distribution point's delivery point) drives; the order date when none does.
	 */
	public static Date determineDeliveryDate(Connection c, Long customer, Long day, Long schedule, Long unused1, Long fromDepartment, Long toDepartment,
			Long unused2, Date orderDate, Long distributionPoint, Integer unused3) throws SQLException {
		if (orderDate == null) {
			return null;
		}
		for (int i = 0; i < 7; i++) {
			Date d = Date.valueOf(orderDate.toLocalDate().plusDays(i));
			if (Db.count(c, "select count(*) from ROUTESTOP RS join ROUTE R on R.ROUTE_ID = RS.ROUTE_ID join DAY D on D.DAY_ID = R.DRIVINGDAY_ID"
					+ " where RS.CUSTOMER_ID = ? and D.DAYNUMBER = ? and coalesce(RS.DATEACTIVE, ?) <= ? and coalesce(RS.DATEINACTIVE, ?) >= ?"
					+ " and (RS.DELIVERYPOINT_ID is null or RS.DELIVERYPOINT_ID = (select DELIVERYPOINT_ID from DISTRIBUTIONPOINT where DISTRIBUTIONPOINT_ID = ?))",
					customer, String.valueOf(Dates.getDayNumber(d)), d, d, d, d, distributionPoint) > 0) {
				return d;
			}
		}
		return orderDate;
	}

	/**
	 * PACK_DETERMINEDELIVERYDATE.ROUTECLEAN(plant, customer, delivery point, department, type of merchandise, date,
	 * customer product line, distribution point, add to log, invoices generated, OUT date, OUT route, OUT route
	 * control, OUT stop, OUT route stop): the first route control of the plant on or after the date whose route
	 * visits the customer's delivery point with an active route stop; with invoices generated 1 only route controls
	 * not invoiced yet.
	 */
	public static ResultSet routeClean(Connection c, Long plant, Long customer, Long deliveryPoint, Long department, Integer merchandise, Date date,
			Long plpc, Long distributionPoint, String addToLog, Integer invoicesGenerated, String... out) throws SQLException {
		return route(c, "RS.ROUTE_ID", new Object[] { plant, customer, deliveryPoint, department, merchandise, date, plpc, distributionPoint, addToLog,
				invoicesGenerated });
	}

	/** PACK_DETERMINEDELIVERYDATE.ROUTESOIL and PWBSOIL (the same parameters): the same on the route collecting the soiled goods (the stop's return route). */
	public static ResultSet routeSoil(Connection c, Long plant, Long customer, Long deliveryPoint, Long department, Integer merchandise, Date date,
			Long plpc, Long distributionPoint, String addToLog, Integer invoicesGenerated, String... out) throws SQLException {
		return route(c, "coalesce(RS.RETURNROUTE_ID, RS.ROUTE_ID)", new Object[] { plant, customer, deliveryPoint, department, merchandise, date, plpc,
				distributionPoint, addToLog, invoicesGenerated });
	}

	private static ResultSet route(Connection c, String route, Object[] ins) throws SQLException {
		Object[] row = Arrays.copyOf(ins, ins.length + 5);
		Object[] found = Db.template(c) ? null : Db.first(c, "select RC.DRIVINGDATE, R.ROUTE_ID, RC.ROUTECONTROL_ID, S.STOP_ID, RS.ROUTESTOP_ID"
				+ " from ROUTESTOP RS join ROUTE R on R.ROUTE_ID = " + route + " join ROUTECONTROL RC on RC.ROUTE_ID = R.ROUTE_ID"
				+ " left outer join STOP S on S.ROUTECONTROL_ID = RC.ROUTECONTROL_ID and S.CUSTOMER_LINK_ID = RS.CUSTOMER_ID"
				+ " where RS.CUSTOMER_ID = ? and (RS.DELIVERYPOINT_ID is null or RS.DELIVERYPOINT_ID = ?) and R.PLANT_ID = ? and RC.DRIVINGDATE >= ?"
				+ " and coalesce(RS.DATEACTIVE, RC.DRIVINGDATE) <= RC.DRIVINGDATE and coalesce(RS.DATEINACTIVE, RC.DRIVINGDATE) >= RC.DRIVINGDATE"
				+ " and (? <> 1 or not exists (select 1 from INVOICEHEADER IH where IH.ROUTECONTROL_ID = RC.ROUTECONTROL_ID))"
				+ " order by RC.DRIVINGDATE, R.ROUTENUMBER fetch first row only", ins[1], ins[2], ins[0], ins[5], ins[9] == null ? 0 : ins[9]);
		if (found != null) {
			System.arraycopy(found, 0, row, ins.length, 5);
		}
		return Db.row(row);
	}

	/** ISWORKORDERONPICKLIST(work order): 'Y' when a line of the work order is on a pick list, else 'N'. */
	public static String isWorkOrderOnPicklist(Connection c, Long workOrder) throws SQLException {
		return Db.count(c, "select count(*) from WORKORDERLINE WOL join WORKORDER WO on WO.WORKORDER_ID = WOL.WORKORDER_ID where WOL.WORKORDER_ID = ?"
				+ " and (exists (select 1 from PICKLISTLINEORIGIN O where O.BASELINETABLE_LINK_ID = WOL.WORKORDERLINE_ID and O.BASELINETYPE = WO.ORIGIN)"
				+ " or exists (select 1 from PICKLISTLINEORIGINAS O where O.BASELINETABLE_LINK_ID = WOL.WORKORDERLINE_ID and O.BASELINETYPE = WO.ORIGIN))",
				workOrder) > 0 ? "Y" : "N";
	}

	/** GETMINFINISHINGMETHOD(product): the lowest finishing method of the product. */
	public static BigDecimal minFinishingMethod(Connection c, Long product) throws SQLException {
		return Db.number(c, "select min(FINISHINGMETHOD_ID) from PRODUCTFINISHINGMETHOD where PRODUCT_ID = ?", product);
	}

	/** GETMAXLEGACYPRODUCTCODE(): the highest numeric legacy product code, 0 for none. */
	public static long maxLegacyProductCode(Connection c) throws SQLException {
		return Db.count(c, "select coalesce(max(cast(LEGACYPRODUCTCODE as bigint)), 0) from PRODUCT where regexp_like(trim(LEGACYPRODUCTCODE), '^[0-9]+$')");
	}

	/** GETLASTCLIENTRENTDATE(client): the end date of the client's last invoice. */
	public static Date lastClientRentDate(Connection c, Long client) throws SQLException {
		return (Date) Db.value(c, "select max(IH.ENDDATE) from INVOICEHEADER IH join INVOICEHEADERCLIENT IHC on IHC.INVOICEHEADER_ID = IH.INVOICEHEADER_ID"
				+ " where IHC.CLIENT_LINK_ID = ?", client);
	}

	/** FSGET_IDCODELENGTHS(plant, package type, primary 'Y' / secondary 'N' / both 'B'): the distinct lengths of the plant's ID codes, joined by ','. */
	public static String idCodeLengths(Connection c, Long plant, Integer packageType, String primary) throws SQLException {
		return Db.string(c, "select listagg(distinct C.LENGTH, ',') within group (order by C.LENGTH) from UNIQUEIDCONFIGURATION C join BUSINESSUNIT B"
				+ " on B.BUSINESSUNIT_ID = C.BUSINESSUNIT_ID where B.PLANT_ID = ? and C.PACKAGETYPE = ? and (? = 'B' or C.PRIMARYID = ?)", plant, packageType, primary, primary);
	}

	/** GET_TABLE_NEXT_ID_FOR_MERGE_CASE(sequence name): the next value of the sequence. */
	public static BigDecimal nextId(Connection c, String sequence) throws SQLException {
		if (sequence == null || !sequence.matches("[A-Za-z][A-Za-z0-9_$#]*")) {
			throw new SQLException("ORA-02289: sequence does not exist: " + sequence, "42000", 2289);
		}
		return Db.number(c, "select " + sequence + ".nextval from dual");
	}

	/**
	 * PACK_SORT.GETSORTSTRING(plant, customer, route stop, item) and GETSORTSTRINGSUPPORT: the key the item is sorted
	 * on: the route stop code, then the department and distribution point numbers of its wearer.
	 */
	public static String sortString(Connection c, Long plant, Long customer, Long routeStop, Long item) throws SQLException {
		Object[] place = Db.first(c, "select DEP.DEPARTMENTNUMBER, DIP.DISTRIBUTIONPOINTNUMBER from UNIQUEITEMNONPOOL NP join WEAREREMPLOYMENT WE"
				+ " on WE.WEAREREMPLOYMENT_ID = NP.WEAREREMPLOYMENT_ID join DISTRIBUTIONPOINT DIP on DIP.DISTRIBUTIONPOINT_ID = WE.DISTRIBUTIONPOINT_ID"
				+ " join DEPARTMENT DEP on DEP.DEPARTMENT_ID = DIP.DEPARTMENT_ID where NP.UNIQUEITEM_ID = ?", item);
		String code = getRouteStopCode(c, routeStop);
		return String.format("%-12s%12s%12s", code == null ? "" : code, place == null || place[0] == null ? "" : place[0],
				place == null || place[1] == null ? "" : place[1]);
	}

	/**
	 * PACK_BM6.GETCURRENTFACTORS(customer product line): the billing method 6 factors in force: weekly usage,
	 * inventory maintenance percentage, one-off price multiplier and dummy billing multiplier, each with 'Y' when the
	 * line holds its own value instead of the product's (or product group's), then the line's circulating inventory
	 * multiplier, load percentage per day (each with 'N') and deliveries per week.
	 */
	public static Row currentFactors(Connection c, Long plpc) throws SQLException {
		Object[] f = Db.first(c, "select B.WEEKLYUSAGE, coalesce(B.INVENTORYMAINTPERC, PB.INVENTORYMAINTPERC, GB.INVENTORYMAINTPERC),"
				+ " case when B.INVENTORYMAINTPERC is not null and B.INVENTORYMAINTPERC <> coalesce(PB.INVENTORYMAINTPERC, GB.INVENTORYMAINTPERC, -1) then 'Y' else 'N' end,"
				+ " coalesce(B.ONEOFFPRICEMULTIPLIER, PB.ONEOFFPRICEMULTIPLIER, GB.ONEOFFPRICEMULTIPLIER),"
				+ " case when B.ONEOFFPRICEMULTIPLIER is not null and B.ONEOFFPRICEMULTIPLIER <> coalesce(PB.ONEOFFPRICEMULTIPLIER, GB.ONEOFFPRICEMULTIPLIER, -1) then 'Y' else 'N' end,"
				+ " PB.DUMMYBILLINGMULTIPLIER, 'N', D.CIRCINVENTORYMULTIPLIER, 'N', D.LOADPERCENTPERDAY, 'N', D.DELIVERIESPERWEEK"
				+ " from PRODUCTLISTPERCUSTOMER PLPC left outer join PRODUCT P on P.PRODUCT_ID = PLPC.PRODUCT_ID"
				+ " left outer join PLPCBM6 B on B.PRODUCTLISTPERCUSTOMER_ID = PLPC.PRODUCTLISTPERCUSTOMER_ID left outer join PRODUCTBM6 PB on PB.PRODUCT_ID = P.PRODUCT_ID"
				+ " left outer join PRODUCTGROUPBM6 GB on GB.PRODUCTGROUP_ID = P.PRODUCTGROUP_ID"
				+ " left outer join PLPCBM6DELDAYS D on D.PRODUCTLISTPERCUSTOMER_ID = PLPC.PRODUCTLISTPERCUSTOMER_ID where PLPC.PRODUCTLISTPERCUSTOMER_ID = ?", plpc);
		return f == null ? null : new Row("FACTORSBM6", f);
	}

	/**
	 * GETACTUALWEARERBUDGET(wearer employment, from date, to date): the annual budget of the wearer's function, the
	 * actual budget and actual reserved of the last budget transaction up to the to date, and the budget adjustments
	 * of the period.
	 */
	public static Row actualWearerBudget(Connection c, Long wearerEmployment, Date from, Date to) throws SQLException {
		Object[] last = Db.first(c, "select ACTUALBUDGET, ACTUALRESERVED from WEARERBUDGETTRANSACTION where WEAREREMPLOYMENT_ID = ? and TRANSACTIONDATE <= ?"
				+ " order by TRANSACTIONDATE desc, WEARERBUDGETTRANSACTION_ID desc fetch first row only", wearerEmployment, to);
		return new Row("ACTUALWEARERBUDGET",
				Db.count(c, "select WF.ANNUALWEARERBUDGET from WEAREREMPLOYMENT WE join WEARERFUNCTION WF on WF.WEARERFUNCTION_ID = WE.WEARERFUNCTION_ID"
						+ " where WE.WEAREREMPLOYMENT_ID = ?", wearerEmployment),
				last == null || last[0] == null ? 0L : new BigDecimal(last[0].toString()).longValue(),
				last == null || last[1] == null ? 0L : new BigDecimal(last[1].toString()).longValue(),
				Db.count(c, "select sum(BUDGETADJUSTMENT) from WEARERBUDGETTRANSACTION where WEAREREMPLOYMENT_ID = ? and TRANSACTIONDATE between ? and ?",
						wearerEmployment, from, to));
	}

	/**
	 * F_AUDIT_PIPED(table): the audit trail of the table as the audit package records it (its audit table made by
	 * PACK_AUDITFUNCTIONALITY): none is recorded here, so no rows, in the columns the callers read.
	 */
	public static ResultSet auditTrail(String table) {
		SimpleResultSet rs = new SimpleResultSet();
		for (String column : Arrays.asList("TABLENAME", "UNIQUEKEY", "TIMESTAMP", "ACTION", "COLUMN_NAME", "OLD_VALUE", "NEW_VALUE", "BUSINESSUNIT_CODE",
				"BUSINESSUNIT_DESC", "SYSUSER", "WORKSTATION", "EXTRAFIELD1", "EXTRAFIELD2", "EXTRAFIELD3", "EXTRAFIELD4", "EXTRAFIELD5", "EXTRAFIELD6", "ROW_NUMBER")) {
			rs.addColumn(column, "TIMESTAMP".equals(column) ? Types.TIMESTAMP : Types.VARCHAR, Integer.MAX_VALUE, 0);
		}
		return rs;
	}
}
