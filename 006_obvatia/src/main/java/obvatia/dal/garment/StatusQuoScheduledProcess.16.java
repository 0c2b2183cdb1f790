package obvatia.dal.garment;
import obvatia.bl.MethodObject;
import java.sql.Connection;
import java.sql.PreparedStatement;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Prototype scope gives every injection or lookup its own instance, so the SQL fragments and the
 * flag below are never shared between runs.
 */
@Service
@Scope("prototype")
public class StatusQuoScheduledProcess implements MethodObject {
	/**
	 * Wrapped around both activity ids so that they are compared without regard to sign: an
	 * activity id and its negative match the same row.
	 */
	private String absBEGIN = "abs(";
	/**
	 * Closes the wrapper opened by absBEGIN. The two are always concatenated as a pair around the
	 * same column, so change them together.
	 */
	private String absEND = ")";
	/**
	 * Starts as true, so the invoice business unit filter is on unless the flag is changed. The
	 * flag decides how many parameters the caller must bind.
	 */
	private boolean checkInvoicedBU = true;
	
	// Stock charge query over customer owned and leased unique items; the invoicing
	// business unit is only filtered when checkInvoicedBU is set.
	private PreparedStatement prepareSQStockChargeWithoutRentOnStock( Connection conn ) throws Exception {
		// Built in one of two forms below, then passed through appendNonUniqueSQNoRentOnStock.
		// Only that returned text is prepared.
		String sqlStatement;
		
		// Both forms are six UNION ALL branches in the same order with the same result columns.
		// Each row is customer, product, size definition, item count and a kind marker. The marker
		// is 1 for customer owned items and 2 for items with lease weeks. An item that is customer
		// owned and also has lease weeks meets a branch of each kind, so it is counted under both
		// markers.
		if ( checkInvoicedBU ) {
			// Placeholders, per branch in order: status, process business unit, then invoice
			// business unit. That makes 18 parameters over the six branches, bound as 1 to 18 in
			// the sequence status, process unit, invoice unit, repeated six times. Branches 1 and
			// 4 reach the customer through the last distribution point's department. Branches 3
			// and 6 reach it through the wearer employment, then its distribution point and
			// department. Branches 2 and 5 take items with neither link, using
			// ui.relatedcustomer_id. nvl(..., 0) = 0 treats a null link and a zero link alike. In
			// every branch only the customer stock charge row with the latest start date strictly
			// before sysdate is joined. A customer with no such row, or with chargestockcharge
			// other than 'Y', yields no rows. The first customer owned branch does not tie
			// ca.processbusinessunit_id to ui.businessunit_id, while the other five do. That
			// difference is kept identical in the else form.
			sqlStatement = "select dep.customer_link_id, ui.product_id, ui.sizedefinition_id, count(*), 1 " +
					"	from uniqueitem ui, distributionpoint_link dip, department_link dep, " +
					"				customeractivities ca, productgroup pg, product p, customerstockcharge csc, customer c " +
					"	where ui.status_id = ? and ui.customerowned = 'Y' and  " +
					"				ui.lastdistributionpoint_link_id is not null and " +
					"				ui.lastdistributionpoint_link_id = dip.distributionpoint_link_id and " +
					"				dip.department_link_id = dep.department_link_id and " +
					"				dep.customer_link_id = ca.customer_id and " +
					"				dep.customer_link_id = csc.customer_id and" +
					"        CSC.STARTDATE = " +
					"       (select max(CUSTOMERSTOCKCHARGE.STARTDATE) " +
					"          from CUSTOMERSTOCKCHARGE " +
					"         where CUSTOMERSTOCKCHARGE.CUSTOMER_ID = CSC.CUSTOMER_ID " +
					"           and CUSTOMERSTOCKCHARGE.STARTDATE < sysdate) and " +
					"				ui.product_id = p.product_id and " +
					"				p.productgroup_id = pg.productgroup_id and " +
					"				" + absBEGIN + "pg.activity_id" + absEND + " = " + absBEGIN + "ca.activity_id" + absEND + " and " +
					"				ca.processbusinessunit_id = ? and " +
					" ca.invoicebusinessunit_id = ? and " +
					"        dep.customer_link_id = c.customer_id and c.chargestockcharge = 'Y' " +
					"	group by dep.customer_link_id, ui.product_id, ui.sizedefinition_id " +
					"union all " +
					"select ui.relatedcustomer_id, ui.product_id, ui.sizedefinition_id, count(*), 1 " +
					"	from uniqueitem ui,  " +
					"				customeractivities ca, productgroup pg, product p, customerstockcharge csc, customer c " +
					"	where ui.status_id = ? and " +
					"				nvl(ui.lastdistributionpoint_link_id, 0) = 0 and " +
					"       nvl(ui.lastweareremployment_link_id, 0) = 0 and " +
					"				ui.relatedcustomer_id = ca.customer_id and " +
					"				ui.relatedcustomer_id = csc.customer_id and " +
					"       CSC.STARTDATE = " +
					"       (select max(CUSTOMERSTOCKCHARGE.STARTDATE) " +
					"          from CUSTOMERSTOCKCHARGE " +
					"         where CUSTOMERSTOCKCHARGE.CUSTOMER_ID = CSC.CUSTOMER_ID " +
					"           and CUSTOMERSTOCKCHARGE.STARTDATE < sysdate) and " +
					"				ui.product_id = p.product_id and " +
					"				p.productgroup_id = pg.productgroup_id and " +
					"				" + absBEGIN + "pg.activity_id" + absEND + " = " + absBEGIN + "ca.activity_id" + absEND + " and " +
					"				ca.processbusinessunit_id = ? and ca.processbusinessunit_id = ui.businessunit_id and " +
					" ca.invoicebusinessunit_id = ? and " +
					"       ui.relatedcustomer_id = c.customer_id and c.chargestockcharge = 'Y' " +
					"	group by ui.relatedcustomer_id, ui.product_id, ui.sizedefinition_id " +
					"union all " +
					"select dep.customer_link_id, ui.product_id, ui.sizedefinition_id, count(*), 1 " +
					"	from uniqueitem ui, distributionpoint_link dip, department_link dep, weareremployment_link we, " +
					"				customeractivities ca, productgroup pg, product p, customerstockcharge csc, customer c " +
					"	where ui.status_id = ? and ui.customerowned = 'Y' and  " +
					"				ui.lastweareremployment_link_id is not null and " +
					"				ui.lastweareremployment_link_id = we.weareremployment_link_id and " +
					"				we.distributionpoint_link_id = dip.distributionpoint_link_id and " +
					"				dip.department_link_id = dep.department_link_id and " +
					"				dep.customer_link_id = ca.customer_id and " +
					"				dep.customer_link_id = csc.customer_id and" +
					"        CSC.STARTDATE = " +
					"       (select max(CUSTOMERSTOCKCHARGE.STARTDATE) " +
					"          from CUSTOMERSTOCKCHARGE " +
					"         where CUSTOMERSTOCKCHARGE.CUSTOMER_ID = CSC.CUSTOMER_ID " +
					"           and CUSTOMERSTOCKCHARGE.STARTDATE < sysdate) and " +
					"				ui.product_id = p.product_id and " +
					"				p.productgroup_id = pg.productgroup_id and " +
					"				" + absBEGIN + "pg.activity_id" + absEND + " = " + absBEGIN + "ca.activity_id" + absEND + " and " +
					"				ca.processbusinessunit_id = ? and " +
					" ca.invoicebusinessunit_id = ? and " +
					"       dep.customer_link_id = c.customer_id and c.chargestockcharge = 'Y' " +
					"	group by dep.customer_link_id, ui.product_id, ui.sizedefinition_id " +
					"union all " +
					"select dep.customer_link_id, ui.product_id, ui.sizedefinition_id, count(*), 2 " +
					"	from uniqueitem ui, distributionpoint_link dip, department_link dep, " +
					"				customeractivities ca, productgroup pg, product p, customerstockcharge csc, customer c " +
					"	where ui.status_id = ? and ui.leaseweeks is not null and  " +
					"				ui.lastdistributionpoint_link_id is not null and " +
					"				ui.lastdistributionpoint_link_id = dip.distributionpoint_link_id and " +
					"				dip.department_link_id = dep.department_link_id and " +
					"				dep.customer_link_id = ca.customer_id and " +
					"				dep.customer_link_id = csc.customer_id and" +
					"        CSC.STARTDATE = " +
					"       (select max(CUSTOMERSTOCKCHARGE.STARTDATE) " +
					"          from CUSTOMERSTOCKCHARGE " +
					"         where CUSTOMERSTOCKCHARGE.CUSTOMER_ID = CSC.CUSTOMER_ID " +
					"           and CUSTOMERSTOCKCHARGE.STARTDATE < sysdate) and " +
					"				ui.product_id = p.product_id and " +
					"				p.productgroup_id = pg.productgroup_id and " +
					"				" + absBEGIN + "pg.activity_id" + absEND + " = " + absBEGIN + "ca.activity_id" + absEND + " and " +
					"				ca.processbusinessunit_id = ? and ca.processbusinessunit_id = ui.businessunit_id and " +
					" ca.invoicebusinessunit_id = ? and " +
					"       dep.customer_link_id = c.customer_id and c.chargestockcharge = 'Y' " +
					"	group by dep.customer_link_id, ui.product_id, ui.sizedefinition_id " +
					"union all " +
					"select ui.relatedcustomer_id, ui.product_id, ui.sizedefinition_id, count(*), 2  " +
					"	from uniqueitem ui,  " +
					"				customeractivities ca, productgroup pg, product p, customerstockcharge csc, customer c  " +
					"	where ui.status_id = ? and ui.leaseweeks is not null and   " +
					"				nvl(ui.lastdistributionpoint_link_id, 0) = 0 and " +
					"        nvl(ui.lastweareremployment_link_id, 0) = 0 and " +
					"				ui.relatedcustomer_id = ca.customer_id and  " +
					"				ui.relatedcustomer_id = csc.customer_id and " +
					"        CSC.STARTDATE = " +
					"       (select max(CUSTOMERSTOCKCHARGE.STARTDATE) " +
					"          from CUSTOMERSTOCKCHARGE " +
					"         where CUSTOMERSTOCKCHARGE.CUSTOMER_ID = CSC.CUSTOMER_ID " +
					"           and CUSTOMERSTOCKCHARGE.STARTDATE < sysdate) and " +
					"				ui.product_id = p.product_id and  " +
					"				p.productgroup_id = pg.productgroup_id and  " +
					"				" + absBEGIN + "pg.activity_id" + absEND + " = " + absBEGIN + "ca.activity_id" + absEND + " and " +
					"				ca.processbusinessunit_id = ? and ca.processbusinessunit_id = ui.businessunit_id and " +
					" ca.invoicebusinessunit_id = ? and " +
					"       ui.relatedcustomer_id = c.customer_id and c.chargestockcharge = 'Y' " +
					"	group by ui.relatedcustomer_id, ui.product_id, ui.sizedefinition_id " +
					"union all " +
					"select dep.customer_link_id, ui.product_id, ui.sizedefinition_id, count(*), 2 " +
					"	from uniqueitem ui, distributionpoint_link dip, department_link dep, weareremployment_link we, " +
					"				customeractivities ca, productgroup pg, product p, customerstockcharge csc, customer c " +
					"	where ui.status_id = ? and ui.leaseweeks is not null and  " +
					"				ui.lastweareremployment_link_id is not null and " +
					"				ui.lastweareremployment_link_id = we.weareremployment_link_id and " +
					"				we.distributionpoint_link_id = dip.distributionpoint_link_id and " +
					"				dip.department_link_id = dep.department_link_id and " +
					"				dep.customer_link_id = ca.customer_id and " +
					"				dep.customer_link_id = csc.customer_id and" +
					"        CSC.STARTDATE = " +
					"       (select max(CUSTOMERSTOCKCHARGE.STARTDATE) " +
					"          from CUSTOMERSTOCKCHARGE " +
					"         where CUSTOMERSTOCKCHARGE.CUSTOMER_ID = CSC.CUSTOMER_ID " +
					"           and CUSTOMERSTOCKCHARGE.STARTDATE < sysdate) and " +
					"				ui.product_id = p.product_id and " +
					"				p.productgroup_id = pg.productgroup_id and " +
					"				" + absBEGIN + "pg.activity_id" + absEND + " = " + absBEGIN + "ca.activity_id" + absEND + " and " +
					"				ca.processbusinessunit_id = ? and ca.processbusinessunit_id = ui.businessunit_id and " +
					" ca.invoicebusinessunit_id = ? and " +
					"       dep.customer_link_id = c.customer_id and c.chargestockcharge = 'Y' " +
					"	group by dep.customer_link_id, ui.product_id, ui.sizedefinition_id ";
		} else {
			// Same six branches and column order as above, but without the invoice business unit
			// condition. Each branch then has two placeholders, status and process business unit,
			// for 12 parameters in all. A caller binding for the other form would be off by one
			// parameter from the first branch onward.
			sqlStatement = "select dep.customer_link_id, ui.product_id, ui.sizedefinition_id, count(*), 1 " +
					"	from uniqueitem ui, distributionpoint_link dip, department_link dep, " +
					"				customeractivities ca, productgroup pg, product p, customerstockcharge csc, customer c " +
					"	where ui.status_id = ? and ui.customerowned = 'Y' and  " +
					"				ui.lastdistributionpoint_link_id is not null and " +
					"				ui.lastdistributionpoint_link_id = dip.distributionpoint_link_id and " +
					"				dip.department_link_id = dep.department_link_id and " +
					"				dep.customer_link_id = ca.customer_id and " +
					"				dep.customer_link_id = csc.customer_id and" +
					"        CSC.STARTDATE = " +
					"       (select max(CUSTOMERSTOCKCHARGE.STARTDATE) " +
					"          from CUSTOMERSTOCKCHARGE " +
					"         where CUSTOMERSTOCKCHARGE.CUSTOMER_ID = CSC.CUSTOMER_ID " +
					"           and CUSTOMERSTOCKCHARGE.STARTDATE < sysdate) and " +
					"				ui.product_id = p.product_id and " +
					"				p.productgroup_id = pg.productgroup_id and " +
					"				" + absBEGIN + "pg.activity_id" + absEND + " = " + absBEGIN + "ca.activity_id" + absEND + " and " +
					"				ca.processbusinessunit_id = ? and " +
					"        dep.customer_link_id = c.customer_id and c.chargestockcharge = 'Y' " +
					"	group by dep.customer_link_id, ui.product_id, ui.sizedefinition_id " +
					"union all " +
					"select ui.relatedcustomer_id, ui.product_id, ui.sizedefinition_id, count(*), 1 " +
					"	from uniqueitem ui,  " +
					"				customeractivities ca, productgroup pg, product p, customerstockcharge csc, customer c " +
					"	where ui.status_id = ? and " +
					"				nvl(ui.lastdistributionpoint_link_id, 0) = 0 and " +
					"       nvl(ui.lastweareremployment_link_id, 0) = 0 and " +
					"				ui.relatedcustomer_id = ca.customer_id and " +
					"				ui.relatedcustomer_id = csc.customer_id and " +
					"       CSC.STARTDATE = " +
					"       (select max(CUSTOMERSTOCKCHARGE.STARTDATE) " +
					"          from CUSTOMERSTOCKCHARGE " +
					"         where CUSTOMERSTOCKCHARGE.CUSTOMER_ID = CSC.CUSTOMER_ID " +
					"           and CUSTOMERSTOCKCHARGE.STARTDATE < sysdate) and " +
					"				ui.product_id = p.product_id and " +
					"				p.productgroup_id = pg.productgroup_id and " +
					"				" + absBEGIN + "pg.activity_id" + absEND + " = " + absBEGIN + "ca.activity_id" + absEND + " and " +
					"				ca.processbusinessunit_id = ? and ca.processbusinessunit_id = ui.businessunit_id and " +
					"       ui.relatedcustomer_id = c.customer_id and c.chargestockcharge = 'Y' " +
					"	group by ui.relatedcustomer_id, ui.product_id, ui.sizedefinition_id " +
					"union all " +
					"select dep.customer_link_id, ui.product_id, ui.sizedefinition_id, count(*), 1 " +
					"	from uniqueitem ui, distributionpoint_link dip, department_link dep, weareremployment_link we, " +
					"				customeractivities ca, productgroup pg, product p, customerstockcharge csc, customer c " +
					"	where ui.status_id = ? and ui.customerowned = 'Y' and  " +
					"				ui.lastweareremployment_link_id is not null and " +
					"				ui.lastweareremployment_link_id = we.weareremployment_link_id and " +
					"				we.distributionpoint_link_id = dip.distributionpoint_link_id and " +
					"				dip.department_link_id = dep.department_link_id and " +
					"				dep.customer_link_id = ca.customer_id and " +
					"				dep.customer_link_id = csc.customer_id and" +
					"        CSC.STARTDATE = " +
					"       (select max(CUSTOMERSTOCKCHARGE.STARTDATE) " +
					"          from CUSTOMERSTOCKCHARGE " +
					"         where CUSTOMERSTOCKCHARGE.CUSTOMER_ID = CSC.CUSTOMER_ID " +
					"           and CUSTOMERSTOCKCHARGE.STARTDATE < sysdate) and " +
					"				ui.product_id = p.product_id and " +
					"				p.productgroup_id = pg.productgroup_id and " +
					"				" + absBEGIN + "pg.activity_id" + absEND + " = " + absBEGIN + "ca.activity_id" + absEND + " and " +
					"				ca.processbusinessunit_id = ? and " +
					"       dep.customer_link_id = c.customer_id and c.chargestockcharge = 'Y' " +
					"	group by dep.customer_link_id, ui.product_id, ui.sizedefinition_id " +
					"union all " +
					"select dep.customer_link_id, ui.product_id, ui.sizedefinition_id, count(*), 2 " +
					"	from uniqueitem ui, distributionpoint_link dip, department_link dep, " +
					"				customeractivities ca, productgroup pg, product p, customerstockcharge csc, customer c " +
					"	where ui.status_id = ? and ui.leaseweeks is not null and  " +
					"				ui.lastdistributionpoint_link_id is not null and " +
					"				ui.lastdistributionpoint_link_id = dip.distributionpoint_link_id and " +
					"				dip.department_link_id = dep.department_link_id and " +
					"				dep.customer_link_id = ca.customer_id and " +
					"				dep.customer_link_id = csc.customer_id and" +
					"        CSC.STARTDATE = " +
					"       (select max(CUSTOMERSTOCKCHARGE.STARTDATE) " +
					"          from CUSTOMERSTOCKCHARGE " +
					"         where CUSTOMERSTOCKCHARGE.CUSTOMER_ID = CSC.CUSTOMER_ID " +
					"           and CUSTOMERSTOCKCHARGE.STARTDATE < sysdate) and " +
					"				ui.product_id = p.product_id and " +
					"				p.productgroup_id = pg.productgroup_id and " +
					"				" + absBEGIN + "pg.activity_id" + absEND + " = " + absBEGIN + "ca.activity_id" + absEND + " and " +
					"				ca.processbusinessunit_id = ? and ca.processbusinessunit_id = ui.businessunit_id and " +
					"       dep.customer_link_id = c.customer_id and c.chargestockcharge = 'Y' " +
					"	group by dep.customer_link_id, ui.product_id, ui.sizedefinition_id " +
					"union all " +
					"select ui.relatedcustomer_id, ui.product_id, ui.sizedefinition_id, count(*), 2  " +
					"	from uniqueitem ui,  " +
					"				customeractivities ca, productgroup pg, product p, customerstockcharge csc, customer c  " +
					"	where ui.status_id = ? and ui.leaseweeks is not null and   " +
					"				nvl(ui.lastdistributionpoint_link_id, 0) = 0 and " +
					"        nvl(ui.lastweareremployment_link_id, 0) = 0 and " +
					"				ui.relatedcustomer_id = ca.customer_id and  " +
					"				ui.relatedcustomer_id = csc.customer_id and " +
					"        CSC.STARTDATE = " +
					"       (select max(CUSTOMERSTOCKCHARGE.STARTDATE) " +
					"          from CUSTOMERSTOCKCHARGE " +
					"         where CUSTOMERSTOCKCHARGE.CUSTOMER_ID = CSC.CUSTOMER_ID " +
					"           and CUSTOMERSTOCKCHARGE.STARTDATE < sysdate) and " +
					"				ui.product_id = p.product_id and  " +
					"				p.productgroup_id = pg.productgroup_id and  " +
					"				" + absBEGIN + "pg.activity_id" + absEND + " = " + absBEGIN + "ca.activity_id" + absEND + " and " +
					"				ca.processbusinessunit_id = ? and ca.processbusinessunit_id = ui.businessunit_id and " +
					"       ui.relatedcustomer_id = c.customer_id and c.chargestockcharge = 'Y' " +
					"	group by ui.relatedcustomer_id, ui.product_id, ui.sizedefinition_id " +
					"union all " +
					"select dep.customer_link_id, ui.product_id, ui.sizedefinition_id, count(*), 2 " +
					"	from uniqueitem ui, distributionpoint_link dip, department_link dep, weareremployment_link we, " +
					"				customeractivities ca, productgroup pg, product p, customerstockcharge csc, customer c " +
					"	where ui.status_id = ? and ui.leaseweeks is not null and  " +
					"				ui.lastweareremployment_link_id is not null and " +
					"				ui.lastweareremployment_link_id = we.weareremployment_link_id and " +
					"				we.distributionpoint_link_id = dip.distributionpoint_link_id and " +
					"				dip.department_link_id = dep.department_link_id and " +
					"				dep.customer_link_id = ca.customer_id and " +
					"				dep.customer_link_id = csc.customer_id and" +
					"        CSC.STARTDATE = " +
					"       (select max(CUSTOMERSTOCKCHARGE.STARTDATE) " +
					"          from CUSTOMERSTOCKCHARGE " +
					"         where CUSTOMERSTOCKCHARGE.CUSTOMER_ID = CSC.CUSTOMER_ID " +
					"           and CUSTOMERSTOCKCHARGE.STARTDATE < sysdate) and " +
					"				ui.product_id = p.product_id and " +
					"				p.productgroup_id = pg.productgroup_id and " +
					"				" + absBEGIN + "pg.activity_id" + absEND + " = " + absBEGIN + "ca.activity_id" + absEND + " and " +
					"				ca.processbusinessunit_id = ? and ca.processbusinessunit_id = ui.businessunit_id and " +
					"       dep.customer_link_id = c.customer_id and c.chargestockcharge = 'Y' " +
					"	group by dep.customer_link_id, ui.product_id, ui.sizedefinition_id ";
		}
		
		// Applied to whichever form was chosen, so anything it appends follows the last UNION ALL
		// branch. Any parameters it adds are numbered after the 18 or 12 above.
		sqlStatement = appendNonUniqueSQNoRentOnStock( sqlStatement );

		// The statement is returned unexecuted and unbound. Closing it falls to the caller, and so
		// does closing any result set opened from it.
		return conn.prepareStatement( sqlStatement );
	}
}
