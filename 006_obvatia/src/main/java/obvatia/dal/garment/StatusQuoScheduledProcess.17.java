package obvatia.dal.garment;
import obvatia.bl.MethodObject;
import java.sql.Connection;
import java.sql.PreparedStatement;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope("prototype")
public class StatusQuoScheduledProcess implements MethodObject {
    /**
     * Wrapped around both activity ids so their signs are ignored in the join. A negative and a
     * positive activity with the same magnitude are treated as the same activity.
     */
    private String  absBEGIN             = "abs(";
    private String  absEND               = ")";

    /**
     * When true, every branch adds a ca.invoicebusinessunit_id filter and one extra bind marker.
     * Changing this flag changes how many parameters the prepared statement expects.
     */
    private boolean checkInvoicedBU      = true;

    /**
     * Builds the SQL used to select stock charge figures, composing the query text
     * from several fragments and appending the non-unique stock section.
     */
    private PreparedStatement prepareSQStockCharge(Connection conn) throws Exception
    {
        // Each of the seven unique-item branches binds its parameters in this order: status_id,
        // process business unit, then the invoice business unit only when checkInvoicedBU is true.
        // That is 2 or 3 markers per branch, so 14 or 21 markers before the non-unique section.
        // Callers must bind in exactly that sequence.
        String sqlStatement = "select ui.relatedcustomer_id, csci.stockchargetype, ui.product_id, ui.sizedefinition_id, count(*), 1, qg.newgarment " +
				"	from uniqueitem ui,  " +
				"				customeractivities ca, productgroup pg, product p, customerstockcharge csc, customer c,        customerstockchargeinfo csci, uniqueitemfixedinfo uf, qualitygrade qg " +
				"	where ui.status_id = ? and ui.customerowned = 'Y' and ui.leaseweeks is null and " +
				"				ui.relatedcustomer_id = ca.customer_id and " +
				"				ui.relatedcustomer_id = csc.customer_id and csci.customer_id = csc.customer_id and        CSC.STARTDATE =        (select max(CUSTOMERSTOCKCHARGE.STARTDATE)           from CUSTOMERSTOCKCHARGE          where CUSTOMERSTOCKCHARGE.CUSTOMER_ID = CSC.CUSTOMER_ID            and CUSTOMERSTOCKCHARGE.STARTDATE < sysdate) and " +
				"				ui.product_id = p.product_id and " +
				"				p.productgroup_id = pg.productgroup_id and " +
				"				" + absBEGIN + "pg.activity_id" + absEND + " = " + absBEGIN + "ca.activity_id" + absEND + " and " +
				"				ca.processbusinessunit_id = ? and ca.processbusinessunit_id = ui.businessunit_id and " + (checkInvoicedBU?" ca.invoicebusinessunit_id = ? and ":"") +
				"       ui.relatedcustomer_id = c.customer_id and c.chargestockcharge = 'Y'        and uf.uniqueitem_id = ui.uniqueitem_id and qg.qualitygrade_id = uf.qualitygrade_id and        ((qg.newgarment = 'Y' and csci.chargecogstocknew = 'Y') or         (qg.newgarment = 'N' and qg.defectitem = 'N' and csci.chargecogstockused = 'Y')) " +
				"	group by ui.relatedcustomer_id, csci.stockchargetype, ui.product_id, ui.sizedefinition_id, qg.newgarment " +
				
				"union all " +
				
				"select ui.relatedcustomer_id, csci.stockchargetype, ui.product_id, ui.sizedefinition_id, count(*), 2, qg.newgarment " +
				"	from uniqueitem ui,  " +
				"				customeractivities ca, productgroup pg, product p, customerstockcharge csc, customer c,        customerstockchargeinfo csci, uniqueitemfixedinfo uf, qualitygrade qg " +
				"	where ui.status_id = ? and ui.customerowned = 'N' and ui.leaseweeks is null and " +
				"				ui.relatedcustomer_id = ca.customer_id and " +
				"				ui.relatedcustomer_id = csc.customer_id and csci.customer_id = csc.customer_id and        CSC.STARTDATE =        (select max(CUSTOMERSTOCKCHARGE.STARTDATE)           from CUSTOMERSTOCKCHARGE          where CUSTOMERSTOCKCHARGE.CUSTOMER_ID = CSC.CUSTOMER_ID            and CUSTOMERSTOCKCHARGE.STARTDATE < sysdate) and " +
				"				ui.product_id = p.product_id and " +
				"				p.productgroup_id = pg.productgroup_id and " +
				"				" + absBEGIN + "pg.activity_id" + absEND + " = " + absBEGIN + "ca.activity_id" + absEND + " and " +
				"				ca.processbusinessunit_id = ? and ca.processbusinessunit_id = ui.businessunit_id and " + (checkInvoicedBU?" ca.invoicebusinessunit_id = ? and ":"") +
				"       ui.relatedcustomer_id = c.customer_id and c.chargestockcharge = 'Y'        and uf.uniqueitem_id = ui.uniqueitem_id and qg.qualitygrade_id = uf.qualitygrade_id and        ((qg.newgarment = 'Y' and csci.chargecrstocknew = 'Y') or         (qg.newgarment = 'N' and qg.defectitem = 'N' and csci.chargecrstockused = 'Y')) " +
				"	group by ui.relatedcustomer_id, csci.stockchargetype, ui.product_id, ui.sizedefinition_id, qg.newgarment " +
				
				"union all " +
				
				"select dep.customer_link_id, csci.stockchargetype, ui.product_id, ui.sizedefinition_id, count(*), 3, qg.newgarment " +
				"	from uniqueitem ui, distributionpoint_link dip, department_link dep, " +
				"				customeractivities ca, productgroup pg, product p, customerstockcharge csc, customer c,        customerstockchargeinfo csci, uniqueitemfixedinfo uf, qualitygrade qg " +
				"	where ui.status_id = ? and ui.customerowned = 'N' and ui.leaseweeks is null and " +
				"				ui.lastweareremployment_link_id is null and " +
				"				ui.lastdistributionpoint_link_id is not null and " +
				"				ui.lastdistributionpoint_link_id = dip.distributionpoint_link_id and " +
				"				dip.department_link_id = dep.department_link_id and " +
				"				dep.customer_link_id = ca.customer_id and " +
				"				dep.customer_link_id = csc.customer_id and csci.customer_id = csc.customer_id and        CSC.STARTDATE =        (select max(CUSTOMERSTOCKCHARGE.STARTDATE)           from CUSTOMERSTOCKCHARGE          where CUSTOMERSTOCKCHARGE.CUSTOMER_ID = CSC.CUSTOMER_ID            and CUSTOMERSTOCKCHARGE.STARTDATE < sysdate) and " +
				"				ui.product_id = p.product_id and " +
				"				p.productgroup_id = pg.productgroup_id and " +
				"				" + absBEGIN + "pg.activity_id" + absEND + " = " + absBEGIN + "ca.activity_id" + absEND + " and " +
				"				ca.processbusinessunit_id = ? and ca.processbusinessunit_id = ui.businessunit_id and " + (checkInvoicedBU?" ca.invoicebusinessunit_id = ? and ":"") +
				"        dep.customer_link_id = c.customer_id and c.chargestockcharge = 'Y'        and uf.uniqueitem_id = ui.uniqueitem_id and qg.qualitygrade_id = uf.qualitygrade_id and        ((qg.newgarment = 'Y' and csci.chargegeneralstocknew = 'Y') or         (qg.newgarment = 'N' and qg.defectitem = 'N' and csci.chargegeneralstockused = 'Y')) " +
				"	group by dep.customer_link_id, csci.stockchargetype, ui.product_id, ui.sizedefinition_id, qg.newgarment " +
				
				"union all " +
				
				"select dep.customer_link_id, csci.stockchargetype, ui.product_id, ui.sizedefinition_id, count(*), 3, qg.newgarment " +
				"	from uniqueitem ui, distributionpoint_link dip, department_link dep, weareremployment_link we, " +
				"				customeractivities ca, productgroup pg, product p, customerstockcharge csc, customer c,        customerstockchargeinfo csci, uniqueitemfixedinfo uf, qualitygrade qg " +
				"	where ui.status_id = ? and ui.customerowned = 'N' and ui.leaseweeks is null and  " +
				"				ui.lastweareremployment_link_id is not null and " +
				"				ui.lastweareremployment_link_id = we.weareremployment_link_id and " +
				"				we.distributionpoint_link_id = dip.distributionpoint_link_id and " +
				"				dip.department_link_id = dep.department_link_id and " +
				"				dep.customer_link_id = ca.customer_id and " +
				"				dep.customer_link_id = csc.customer_id and csci.customer_id = csc.customer_id and        CSC.STARTDATE =        (select max(CUSTOMERSTOCKCHARGE.STARTDATE)           from CUSTOMERSTOCKCHARGE          where CUSTOMERSTOCKCHARGE.CUSTOMER_ID = CSC.CUSTOMER_ID            and CUSTOMERSTOCKCHARGE.STARTDATE < sysdate) and " +
				"				ui.product_id = p.product_id and " +
				"				p.productgroup_id = pg.productgroup_id and " +
				"				" + absBEGIN + "pg.activity_id" + absEND + " = " + absBEGIN + "ca.activity_id" + absEND + " and " +
				"				ca.processbusinessunit_id = ? and ca.processbusinessunit_id = ui.businessunit_id and " + (checkInvoicedBU?" ca.invoicebusinessunit_id = ? and ":"") +
				"       dep.customer_link_id = c.customer_id and c.chargestockcharge = 'Y'        and uf.uniqueitem_id = ui.uniqueitem_id and qg.qualitygrade_id = uf.qualitygrade_id and        ((qg.newgarment = 'Y' and csci.chargegeneralstocknew = 'Y') or         (qg.newgarment = 'N' and qg.defectitem = 'N' and csci.chargegeneralstockused = 'Y')) " +
				"	group by dep.customer_link_id, csci.stockchargetype, ui.product_id, ui.sizedefinition_id, qg.newgarment " +
				
				"union all " +
				
				"select dep.customer_link_id, csci.stockchargetype, ui.product_id, ui.sizedefinition_id, count(*), 4, qg.newgarment " +
				"	from uniqueitem ui, distributionpoint_link dip, department_link dep, " +
				"				customeractivities ca, productgroup pg, product p, customerstockcharge csc, customer c,        customerstockchargeinfo csci, uniqueitemfixedinfo uf, qualitygrade qg " +
				"	where ui.status_id = ? and ui.leaseweeks is not null and  " +
				"				ui.lastdistributionpoint_link_id is not null and " +
				"				ui.lastdistributionpoint_link_id = dip.distributionpoint_link_id and " +
				"				dip.department_link_id = dep.department_link_id and " +
				"				dep.customer_link_id = ca.customer_id and " +
				"				dep.customer_link_id = csc.customer_id and csci.customer_id = csc.customer_id and        CSC.STARTDATE =        (select max(CUSTOMERSTOCKCHARGE.STARTDATE)           from CUSTOMERSTOCKCHARGE          where CUSTOMERSTOCKCHARGE.CUSTOMER_ID = CSC.CUSTOMER_ID            and CUSTOMERSTOCKCHARGE.STARTDATE < sysdate) and " +
				"				ui.product_id = p.product_id and " +
				"				p.productgroup_id = pg.productgroup_id and " +
				"				" + absBEGIN + "pg.activity_id" + absEND + " = " + absBEGIN + "ca.activity_id" + absEND + " and " +
				"				ca.processbusinessunit_id = ? and ca.processbusinessunit_id = ui.businessunit_id and " + (checkInvoicedBU?" ca.invoicebusinessunit_id = ? and ":"") +
				"       dep.customer_link_id = c.customer_id and c.chargestockcharge = 'Y'        and uf.uniqueitem_id = ui.uniqueitem_id and qg.qualitygrade_id = uf.qualitygrade_id and         ((qg.newgarment = 'Y' and csci.chargeleasedstocknew = 'Y') or          (qg.newgarment = 'N' and qg.defectitem = 'N' and csci.chargeleasedstockused = 'Y')) " +
				"	group by dep.customer_link_id, csci.stockchargetype, ui.product_id, ui.sizedefinition_id, qg.newgarment " +
				
				"union all " +
				
				"select ui.relatedcustomer_id, csci.stockchargetype, ui.product_id, ui.sizedefinition_id, count(*), 4, qg.newgarment  " +
				"	from uniqueitem ui,  " +
				"				customeractivities ca, productgroup pg, product p, customerstockcharge csc, customer c,         customerstockchargeinfo csci, uniqueitemfixedinfo uf, qualitygrade qg " +
				"	where ui.status_id = ? and ui.leaseweeks is not null and   " +
				"				nvl(ui.lastdistributionpoint_link_id, 0) = 0 and         nvl(ui.lastweareremployment_link_id, 0) = 0 and " +
				"				ui.relatedcustomer_id = ca.customer_id and  " +
				"				ui.relatedcustomer_id = csc.customer_id and  csci.customer_id = csc.customer_id and        CSC.STARTDATE =        (select max(CUSTOMERSTOCKCHARGE.STARTDATE)           from CUSTOMERSTOCKCHARGE          where CUSTOMERSTOCKCHARGE.CUSTOMER_ID = CSC.CUSTOMER_ID            and CUSTOMERSTOCKCHARGE.STARTDATE < sysdate) and " +
				"				ui.product_id = p.product_id and  " +
				"				p.productgroup_id = pg.productgroup_id and  " +
				"				" + absBEGIN + "pg.activity_id" + absEND + " = " + absBEGIN + "ca.activity_id" + absEND + " and " +
				"				ca.processbusinessunit_id = ? and ca.processbusinessunit_id = ui.businessunit_id and " + (checkInvoicedBU?" ca.invoicebusinessunit_id = ? and ":"") +
				"       ui.relatedcustomer_id = c.customer_id and c.chargestockcharge = 'Y'        and uf.uniqueitem_id = ui.uniqueitem_id and qg.qualitygrade_id = uf.qualitygrade_id and         ((qg.newgarment = 'Y' and csci.chargeleasedstocknew = 'Y') or          (qg.newgarment = 'N' and qg.defectitem = 'N' and csci.chargeleasedstockused = 'Y')) " +
				"	group by ui.relatedcustomer_id, csci.stockchargetype, ui.product_id, ui.sizedefinition_id, qg.newgarment " +
				
				"union all " +
				
				"select dep.customer_link_id, csci.stockchargetype, ui.product_id, ui.sizedefinition_id, count(*), 4, qg.newgarment " +
				"	from uniqueitem ui, distributionpoint_link dip, department_link dep, weareremployment_link we, " +
				"				customeractivities ca, productgroup pg, product p, customerstockcharge csc, customer c,        customerstockchargeinfo csci, uniqueitemfixedinfo uf, qualitygrade qg " +
				"	where ui.status_id = ? and ui.leaseweeks is not null and  " +
				"				ui.lastweareremployment_link_id is not null and " +
				"				ui.lastweareremployment_link_id = we.weareremployment_link_id and " +
				"				we.distributionpoint_link_id = dip.distributionpoint_link_id and " +
				"				dip.department_link_id = dep.department_link_id and " +
				"				dep.customer_link_id = ca.customer_id and " +
				"				dep.customer_link_id = csc.customer_id and csci.customer_id = csc.customer_id and        CSC.STARTDATE =        (select max(CUSTOMERSTOCKCHARGE.STARTDATE)           from CUSTOMERSTOCKCHARGE          where CUSTOMERSTOCKCHARGE.CUSTOMER_ID = CSC.CUSTOMER_ID            and CUSTOMERSTOCKCHARGE.STARTDATE < sysdate) and " +
				"				ui.product_id = p.product_id and " +
				"				p.productgroup_id = pg.productgroup_id and " +
				"				" + absBEGIN + "pg.activity_id" + absEND + " = " + absBEGIN + "ca.activity_id" + absEND + " and " +
				"				ca.processbusinessunit_id = ? and ca.processbusinessunit_id = ui.businessunit_id and " + (checkInvoicedBU?" ca.invoicebusinessunit_id = ? and ":"") +
				"       dep.customer_link_id = c.customer_id and c.chargestockcharge = 'Y'        and uf.uniqueitem_id = ui.uniqueitem_id and qg.qualitygrade_id = uf.qualitygrade_id and         ((qg.newgarment = 'Y' and csci.chargeleasedstocknew = 'Y') or          (qg.newgarment = 'N' and qg.defectitem = 'N' and csci.chargeleasedstockused = 'Y')) " +
				"	group by dep.customer_link_id, csci.stockchargetype, ui.product_id, ui.sizedefinition_id, qg.newgarment ";
    
    	// The non-unique section adds 1 or 2 markers per branch: the process business unit, then
    	// the invoice business unit when checkInvoicedBU is true. With the flag on, the full
    	// statement has 21 + 4 = 25 markers. With it off, it has 14 + 2 = 16.
    	sqlStatement = appendNonUniqueSQToSqlStatement(sqlStatement);
        
        // The caller owns the returned statement and must bind the parameters and close it. The
        // connection is only used to prepare the statement and is not closed here.
        return conn.prepareStatement(sqlStatement);
    }

    /**
     * Appends the two non-unique stock branches (tags 5 and 6) and the final ORDER BY to the
     * unique-item query. It returns the extended text and leaves the caller's string unchanged.
     */
    private String appendNonUniqueSQToSqlStatement(String sqlStatement)
    {
        // The ORDER BY at the end of this text sorts the whole UNION ALL result, not just the last
        // branch, by customer, product and size. Any branch added after this one must go before
        // it, or the statement would end up with an ORDER BY in the middle.
        sqlStatement += 
	        "union all select C.CUSTOMER_ID," +
	        "        CSCI.STOCKCHARGETYPE," +
	        "        P.PRODUCT_ID," +
	        "        SDI.SIZEDEFINITION_ID," +
	        "        sum(SQ.QTYNONUNIQUE)," +
	        "        5," +
	        "        QG.NEWGARMENT" +
	        "   from STOCKQUANTITY            SQ," +
	        "        STOCKRESERVATIONPERGRADE SRG," +
	        "        STOCKDEFINITIONPERITEM   SDI," +
	        "        CUSTOMER                 C," +
	        "        PRODUCT                  P," +
	        "        SIZEDEFINITION           SD," +
	        "        CUSTOMERSTOCKCHARGE      CSC," +
	        "        CUSTOMERSTOCKCHARGEINFO  CSCI," +
	        "        QUALITYGRADE             QG" +
	        "  where SQ.STOCKRESERVATIONPERGRADE_ID = SRG.STOCKRESERVATIONPERGRADE_ID" +
	        "    and SRG.STOCKDEFINITIONPERITEM_ID = SDI.STOCKDEFINITIONPERITEM_ID" +
	        "    and SDI.CUSTOMER_ID = C.CUSTOMER_ID" +
	        "    and C.CHARGESTOCKCHARGE = 'Y' " +
	        "		and SDI.CUSTOMEROWNED = 'Y' " + 
	        "  and SDI.PRODUCT_ID = P.PRODUCT_ID" +
	        "    and SDI.SIZEDEFINITION_ID = SD.SIZEDEFINITION_ID" +
	        "    and SRG.QUALITYGRADE_ID = QG.QUALITYGRADE_ID" +
	        "    and CSCI.CUSTOMER_ID = CSC.CUSTOMER_ID" +
	        "    and CSC.STARTDATE =" +
	        "        (select max(CUSTOMERSTOCKCHARGE.STARTDATE)" +
	        "           from CUSTOMERSTOCKCHARGE" +
	        "          where CUSTOMERSTOCKCHARGE.CUSTOMER_ID = CSC.CUSTOMER_ID" +
	        "            and CUSTOMERSTOCKCHARGE.STARTDATE < sysdate)" +
	        "    and ? = (select min(CA.PROCESSBUSINESSUNIT_ID)" +
	        "           from CUSTOMERACTIVITIES CA, PRODUCTGROUP PG" +
	        "          where P.PRODUCTGROUP_ID = PG.PRODUCTGROUP_ID" +
	        "            and ABS(PG.ACTIVITY_ID) = ABS(CA.ACTIVITY_ID) " +
	        "						and CA.CUSTOMER_ID = C.CUSTOMER_ID "+(checkInvoicedBU?"and CA.INVOICEBUSINESSUNIT_ID = ?":"")+")" +   
	        "    and CSC.CUSTOMER_ID = C.CUSTOMER_ID" +
	        "    having sum(SQ.QTYNONUNIQUE) > 0" +
	        " "+
	        " group by C.CUSTOMER_ID,"+
	        "           CSCI.STOCKCHARGETYPE,"+
	        "           P.PRODUCT_ID,"+
	        "           SDI.SIZEDEFINITION_ID,"+
	        "           QG.NEWGARMENT "+
	        
	        "union all select C.CUSTOMER_ID," +
	        "        CSCI.STOCKCHARGETYPE," +
	        "        P.PRODUCT_ID," +
	        "        SDI.SIZEDEFINITION_ID," +
	        "        sum(SQ.QTYNONUNIQUE)," +
	        "        6," +
	        "        QG.NEWGARMENT" +
	        "   from STOCKQUANTITY            SQ," +
	        "        STOCKRESERVATIONPERGRADE SRG," +
	        "        STOCKDEFINITIONPERITEM   SDI," +
	        "        CUSTOMER                 C," +
	        "        PRODUCT                  P," +
	        "        SIZEDEFINITION           SD," +
	        "        CUSTOMERSTOCKCHARGE      CSC," +
	        "        CUSTOMERSTOCKCHARGEINFO  CSCI," +
	        "        QUALITYGRADE             QG" +
	        "  where SQ.STOCKRESERVATIONPERGRADE_ID = SRG.STOCKRESERVATIONPERGRADE_ID" +
	        "    and SRG.STOCKDEFINITIONPERITEM_ID = SDI.STOCKDEFINITIONPERITEM_ID" +
	        "    and SDI.CUSTOMER_ID = C.CUSTOMER_ID" +
	        "    and C.CHARGESTOCKCHARGE = 'Y' " +
	        "		and SDI.CUSTOMEROWNED = 'N' " + 
	        "  and SDI.PRODUCT_ID = P.PRODUCT_ID" +
	        "    and SDI.SIZEDEFINITION_ID = SD.SIZEDEFINITION_ID" +
	        "    and SRG.QUALITYGRADE_ID = QG.QUALITYGRADE_ID" +
	        "    and CSCI.CUSTOMER_ID = CSC.CUSTOMER_ID" +
	        "    and CSC.STARTDATE =" +
	        "        (select max(CUSTOMERSTOCKCHARGE.STARTDATE)" +
	        "           from CUSTOMERSTOCKCHARGE" +
	        "          where CUSTOMERSTOCKCHARGE.CUSTOMER_ID = CSC.CUSTOMER_ID" +
	        "            and CUSTOMERSTOCKCHARGE.STARTDATE < sysdate)" +
	        "    and ? = (select min(CA.PROCESSBUSINESSUNIT_ID)" +
	        "           from CUSTOMERACTIVITIES CA, PRODUCTGROUP PG" +
	        "          where P.PRODUCTGROUP_ID = PG.PRODUCTGROUP_ID" +
	        "            and ABS(PG.ACTIVITY_ID) = ABS(CA.ACTIVITY_ID) " +
	        "						and CA.CUSTOMER_ID = C.CUSTOMER_ID "+(checkInvoicedBU?"and CA.INVOICEBUSINESSUNIT_ID = ?":"")+")" +  
	        "    and CSC.CUSTOMER_ID = C.CUSTOMER_ID" +
	        "    having sum(SQ.QTYNONUNIQUE) > 0" +
	        "  group by C.CUSTOMER_ID,"+
	        "           CSCI.STOCKCHARGETYPE,"+
	        "           P.PRODUCT_ID,"+
	        "           SDI.SIZEDEFINITION_ID,"+
	        "           QG.NEWGARMENT "+
	        
	        " order by 1, 3, 4 ";
        
        return sqlStatement;
    }
}
