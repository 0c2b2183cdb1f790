package obvatia.dal.customer;
import obvatia.bl.DescriptionObject;
import obvatia.bl.customer.MyDummyGroup;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSDateUtils;
import obvatia.util.SelectionCriteria;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

@Repository
public class PDProductListPerCustomer extends PersistenceDelegate<ProductListPerCustomer> {

    /**
     * This returns one ProductListPerCustomer per group of product, size, finishing method and
     * delivery scheme for the distribution point. Each one holds a MyDummyGroup with the summed
     * quantities and prices for the customer. The to-date is required. The from-date may be null.
     */
    public ArrayList getPendingDeliveries(SelectionCriteria sc, long distributionPoint_id, long customer_id, Date fromVisitDate, Date toVisitDate) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        PreparedStatement stmt2 = null;
        ResultSet rs2 = null;
        ArrayList pDeliveries = new ArrayList();
        ProductListPerCustomer plpc = null;
        long sizeID = -1;
        long finmID = -1;
        long plpcID = -1;
        String customCode = "";
        String customDesc = "";
        boolean activePlpcExists = false;
        int plpcChargeWashesCOG = -1;
        // A null from-date means "for the next visit day". In that case the delivery-variation
        // filters in part 5 take every unprocessed variation up to the to-date, not only those
        // inside the range.
        boolean forNextVisitDay = (fromVisitDate == null);
        try {
            // Five SELECTs are joined by UNION ALL. Parts 1 and 2 give quantities still to be
            // delivered from packing notes without and with route control. Parts 3 and 4 give the
            // quantities already delivered from the same two kinds of notes. Part 5 gives the
            // standard delivery lines active on the to-date in a delivery week. All parts must
            // keep the same 34 columns in the same order, because the reader below uses column
            // positions. "distinct" then removes rows that are the same in every column.
            String sqlStatement = "select distinct x.* from (" +
            // part 1 //////////////////////////////////////////////////////////////////////////////////
                    " select /*+INDEX(pn XIE13PACKINGNOTE) INDEX(s XPKSIZEDEFINITION) INDEX(pnl XIF29PACKINGNOTELINE)*/ count(1)," +
                    "\n       count(distinct pn.plantdepartment_id) x1," +
                    "\n       min(pd.code) x2," +
                    "\n       min(pd.description) x3," +
                    "\n       0 x4," +
                    "\n       null x5," +
                    "\n       p.code x6," +
                    "\n       s.code x7," +
                    "\n       f.code x8," +
                    "\n       p.product_id," +
                    "\n       s.sizedefinition_id," +
                    "\n       f.finishingmethod_id," +
                    "\n" + getCFsDescriptionSubSelect("p.product_id", "product") + " product_Desc ," +
                    getCFsDescriptionSubSelect("f.finishingmethod_id", "finishingmethod") + " finishingMethod_Desc ," +
                    getCFsDescriptionSubSelect("s.sizedefinition_id", "sizedefinition") + " sizeDefinition_Desc," +
                    "         sum(pnl.variationamount) variationamount," +
                    "\n        0 delVarSumSoilCount," +
                    "\n       0 deliveredCOG," +
                    "\n       sum(pnl.tobedeliveredamount) tobedeliveredamount," +
                    "\n       0 deliveredamount, " +
                    "\n       sum(pnlds.tobedeliveredqty) pnldsToBeDelAmount, sum(pnldsee.tobedeliveredqty) pnldseeToBeDelAmount," +
                    "\n       0 pnldsDelQty, 0 pnldseeDelQty," +
                    "\n       '' dsCode, '' dsDesc, " +
                    "\n       0 standardDelivAmount," +
                    "\n       0 countscanLOG," +
                    "\n       0 countscanCOG," +
                    "\n       0 fixedrentquantity," +
                    "\n       0 rqaQuantity," +
                    "\n       0 delVarSumNoSoilCount," +
                    "\n  pnl.price, pnl.pricecog" +
                    "   from plantdepartment pd, packingnote pn," +
                    "\n  packingnoteline pnl left outer join (packingnotelineperdelscheme pnlds join deliveryscheme d on pnlds.deliveryscheme_id = d.deliveryscheme_id) on pnlds.packingnoteline_id = pnl.packingnoteline_id  " +
                    "\n                      left outer join (pnlineperdelschemenonsee pnldsee join deliveryscheme d on pnldsee.deliveryscheme_id = d.deliveryscheme_id) on pnldsee.packingnoteline_id = pnl.packingnoteline_id," +
                    "\n  product p, sizedefinition s, finishingmethod f" +
                    "\n where pn.distributionpoint_id = ? " +
                    "\n   and nvl(pn.routecontrol_id, 0) = 0 and pn.deliverydate = trunc(?) " +
                    " and pn.plantdepartment_id = pd.plantdepartment_id " +
                    " and pn.packingnote_id = pnl.packingnote_id" +
                    "\n   and pn.status_id in (?, ?, ?) " +
                    "\n   and p.product_id = pnl.product_id" +
                    "\n   and pnl.sizedefinition_id = s.sizedefinition_id" +
                    "\n   and pnl.finishingmethod_id = f.finishingmethod_id" +
                    " group by p.code," +
                    "\n          s.code," +
                    "\n          f.code," +
                    "\n          p.product_id," +
                    "\n          s.sizedefinition_id," +
                    "\n          f.finishingmethod_id, " +
                    "\n          pnlds.deliveryscheme_id," +
                    "\n          pnl.price, pnl.priceCOG" +
                    // part 2 ////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
                    " UNION ALL " +
                    "select /*+INDEX(pn XIF892PACKINGNOTE) INDEX(s XPKSIZEDEFINITION) INDEX(pnl XIF29PACKINGNOTELINE)*/ count(1)," +
                    "\n       count(distinct pn.plantdepartment_id)," +
                    "\n       min(pd.code)," +
                    "\n       min(pd.description)," +
                    "\n       count(distinct rc.route_id)," +
                    "\n       min(route.routenumber)," +
                    "\n       p.code," +
                    "\n       s.code," +
                    "\n       f.code," +
                    "\n       p.product_id," +
                    "\n       s.sizedefinition_id," +
                    "\n       f.finishingmethod_id," +
                    "\n" + getCFsDescriptionSubSelect("p.product_id", "product") + " product_Desc ," +
                    getCFsDescriptionSubSelect("f.finishingmethod_id", "finishingmethod") + " finishingMethod_Desc ," +
                    getCFsDescriptionSubSelect("s.sizedefinition_id", "sizedefinition") + " sizeDefinition_Desc," +
                    "         sum(pnl.variationamount) variationamount," +
                    "\n        0 delVarSumSoilCount," +
                    "\n       0 deliveredCOG," +
                    "\n       sum(pnl.tobedeliveredamount) tobedeliveredamount," +
                    "\n       0 deliveredamount, " +
                    "\n       sum(pnlds.tobedeliveredqty) pnldsToBeDelAmount, sum(pnldsee.tobedeliveredqty) pnldseeToBeDelAmount," +
                    "\n       0 pnldsDelQty, 0 pnldseeDelQty," +
                    "\n       '' dsCode, '' dsDesc, " +
                    "\n       0 standardDelivAmount," +
                    "\n       0 countscanLOG," +
                    "\n       0 countscanCOG," +
                    "\n       0 fixedrentquantity," + " 0 rqaQuantity, " + " 0 delVarSumNoSoilCount," +
                    "\n  pnl.price, pnl.pricecog" +
                    "   from plantdepartment pd, packingnote pn" +
                    "\n  join(routecontrol rc" +
                    "\n  join route on route.route_id = rc.route_id) on pn.routecontrol_id = rc.routecontrol_id, " +
                    "\n  packingnoteline pnl left outer join (packingnotelineperdelscheme pnlds join deliveryscheme d on pnlds.deliveryscheme_id = d.deliveryscheme_id) on pnlds.packingnoteline_id = pnl.packingnoteline_id  " +
                    "\n                      left outer join (pnlineperdelschemenonsee pnldsee join deliveryscheme d on pnldsee.deliveryscheme_id = d.deliveryscheme_id) on pnldsee.packingnoteline_id = pnl.packingnoteline_id," +
                    "\n  product p, sizedefinition s, finishingmethod f" +
                    "\n where pn.distributionpoint_id = ? " +
                    "\n   and rc.drivingdate = trunc(?)" + " and pn.plantdepartment_id = pd.plantdepartment_id" + "\n   and pn.packingnote_id = pnl.packingnote_id" +
                    "\n   and pn.status_id in (?, ?, ?) " + "\n   and p.product_id = pnl.product_id" + "\n   and pnl.sizedefinition_id = s.sizedefinition_id" + "\n   and pnl.finishingmethod_id = f.finishingmethod_id" +
                    " group by p.code," + "\n          s.code," + "\n          f.code," + "\n          p.product_id," + "\n          s.sizedefinition_id," + "\n          f.finishingmethod_id, " + "\n          pnlds.deliveryscheme_id," + "\n          pnl.price, pnl.priceCOG" +
                    // part 2 ////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
                    // part 3 ////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
                    " UNION ALL " + " select /*+INDEX(pn XIE13PACKINGNOTE) INDEX(s XPKSIZEDEFINITION) INDEX(pnl XIF29PACKINGNOTELINE)*/ count(1), " + "\n        count(distinct pn.plantdepartment_id), " + "\n        min(pd.code), " + "\n        min(pd.description), " +
                    "\n        0, " + "\n        null, " + "\n        p.code, " + "\n        s.code, " + "\n        f.code, " + "\n        p.product_id, " + "\n        s.sizedefinition_id,\n" + "        f.finishingmethod_id, " + "\n" +
                    getCFsDescriptionSubSelect("p.product_id", "product") + " product_Desc ," + getCFsDescriptionSubSelect("f.finishingmethod_id", "finishingmethod") + " finishingMethod_Desc ," +
                    getCFsDescriptionSubSelect("s.sizedefinition_id", "sizedefinition") + " sizeDefinition_Desc," + "       0 variationamount," + "\n       0 delVarSumSoilCount," +
                    "\n       sum(pnl.deliveredcogqty) deliveredCOG," + "\n       0 tobedeliveredamount," + "\n       sum(pnl.deliveredamount) deliveredamount, " +
                    "\n       0 pnldsToBeDelAmount, 0 pnldseeToBeDelAmount," + "\n       sum(pnlds.deliveredqty) pnldseeDelQty, sum(pnldsee.deliveredqty) pnldsDelQty," + "\n       '' dsCode, '' dsDesc, " +
                    "\n       0 standardDelivAmount," + "\n       0 countscanLOG," + "\n       0 countscanCOG," + "\n       0 fixedrentquantity," + "\n       0 rqaQuantity," + "\n       0 delVarSumNoSoilCount," + "\n  pnl.price, pnl.pricecog " +
                    " from plantdepartment pd, packingnote pn," + "\n  packingnoteline pnl left outer join (packingnotelineperdelscheme pnlds join deliveryscheme d on pnlds.deliveryscheme_id = d.deliveryscheme_id) on pnlds.packingnoteline_id = pnl.packingnoteline_id  " +
                    "\n                      left outer join (pnlineperdelschemenonsee pnldsee join deliveryscheme d on pnldsee.deliveryscheme_id = d.deliveryscheme_id) on pnldsee.packingnoteline_id = pnl.packingnoteline_id," +
                    "\n  product p, sizedefinition s, finishingmethod f" + "\n where pn.distributionpoint_id = ? " +
                    "\n   and nvl(pn.routecontrol_id, 0) = 0 and pn.deliverydate = trunc(?)" + " and pn.plantdepartment_id = pd.plantdepartment_id" + "\n   and pn.packingnote_id = pnl.packingnote_id" +
                    "\n   and pn.status_id in (?, ?) and pn.finishedpacking > 0" + "\n   and p.product_id = pnl.product_id" + "\n   and pnl.sizedefinition_id = s.sizedefinition_id" +
                    "\n   and pnl.finishingmethod_id = f.finishingmethod_id " + " group by p.code," + "\n          s.code," + "\n          f.code," + "\n          p.product_id," + "\n          s.sizedefinition_id," + "\n          f.finishingmethod_id," +
                    "\n          pnlds.deliveryscheme_id, " + "\n          pnl.price, pnl.priceCOG " +
                    // part 3 ////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
                    // part 4 ////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
                    " UNION ALL " + " select /*+INDEX(pn XIF892PACKINGNOTE) INDEX(s XPKSIZEDEFINITION) INDEX(pnl XIF29PACKINGNOTELINE)*/ count(1), " + "\n        count(distinct pn.plantdepartment_id), " +
                    "\n        min(pd.code), " + "\n        min(pd.description), " + "\n        count(distinct rc.route_id), " + "\n        min(route.routenumber), " + "\n        p.code, " + "\n        s.code, " + "\n        f.code, " +
                    "\n        p.product_id, " + "\n        s.sizedefinition_id,\n" + "        f.finishingmethod_id, " + "\n" + getCFsDescriptionSubSelect("p.product_id", "product") + " product_Desc ," +
                    getCFsDescriptionSubSelect("f.finishingmethod_id", "finishingmethod") + " finishingMethod_Desc ," + getCFsDescriptionSubSelect("s.sizedefinition_id", "sizedefinition") + " sizeDefinition_Desc," +
                    "       0 variationamount," + "\n       0 delVarSumSoilCount," + "\n       sum(pnl.deliveredcogqty) deliveredCOG," + "\n       0 tobedeliveredamount," +
                    "\n       sum(pnl.deliveredamount) deliveredamount, " + "\n       0 pnldsToBeDelAmount, 0 pnldseeToBeDelAmount," + "\n       sum(pnlds.deliveredqty) pnldseeDelQty, sum(pnldsee.deliveredqty) pnldsDelQty," +
                    "\n       '' dsCode, '' dsDesc, " + "\n       0 standardDelivAmount," + "\n       0 countscanLOG," + "\n       0 countscanCOG," + "\n       0 fixedrentquantity," + "\n       0 rqaQuantity," + "\n       0 delVarSumNoSoilCount," +
                    "\n  pnl.price, pnl.pricecog " + " from plantdepartment pd, packingnote pn" + "\n  join(routecontrol rc" + "\n  join route on route.route_id = rc.route_id) on pn.routecontrol_id = rc.routecontrol_id, " +
                    "\n  packingnoteline pnl left outer join (packingnotelineperdelscheme pnlds join deliveryscheme d on pnlds.deliveryscheme_id = d.deliveryscheme_id) on pnlds.packingnoteline_id = pnl.packingnoteline_id  " +
                    "\n                      left outer join (pnlineperdelschemenonsee pnldsee join deliveryscheme d on pnldsee.deliveryscheme_id = d.deliveryscheme_id) on pnldsee.packingnoteline_id = pnl.packingnoteline_id," +
                    "\n  product p, sizedefinition s, finishingmethod f" + "\n where pn.distributionpoint_id = ? " + "\n   and rc.drivingdate = trunc(?)" + " and pn.plantdepartment_id = pd.plantdepartment_id" +
                    "\n   and pn.packingnote_id = pnl.packingnote_id" + "\n   and pn.status_id in (?, ?) and pn.finishedpacking > 0" + "\n   and p.product_id = pnl.product_id" + "\n   and pnl.sizedefinition_id = s.sizedefinition_id" +
                    "\n   and pnl.finishingmethod_id = f.finishingmethod_id " + " group by p.code," + "\n          s.code," + "\n          f.code," + "\n          p.product_id," + "\n          s.sizedefinition_id," + "\n          f.finishingmethod_id," +
                    "\n          pnlds.deliveryscheme_id, " + "\n          pnl.price, pnl.priceCOG " +
                    // part 4 ////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
                    // part 5 ////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
                    " UNION ALL " + "select /*+INDEX(ds XPKDELIVERYSCHEME)*/ 0, \n       standardDeliv.countPlantD, standardDeliv.planDCode, standardDeliv.plantDDesc," + "\n       0 countroute," +
                    "\n       null routenumber," + "\n       p.code productcode," + "\n       s.code sizecode," + "\n       f.code fincode," + "\n       p.product_id," + "\n       s.sizedefinition_id," + "\n       f.finishingmethod_id," +
                    "\n" + getCFsDescriptionSubSelect("p.product_id", "product") + " product_Desc ," + getCFsDescriptionSubSelect("f.finishingmethod_id", "finishingmethod") + " finishingMethod_Desc ," +
                    getCFsDescriptionSubSelect("s.sizedefinition_id", "sizedefinition") + " sizeDefinition_Desc," + "        0 variationamount," +
                    "\n       (select sum(dv.amount)" + "\n          from deliveryvariations dv" + "\n           where dv.processed = 'N' and dv.deliverydate " + (forNextVisitDay ? " <= ? " : " > ? and dv.deliverydate <= ? ") +
                    "           and dv.distributionpoint_id = plpd.distributionpoint_id" + "\n           and dv.product_id = plpd.product_id" + "\n           and dv.sizedefinition_id = plpd.sizedefinition_id" +
                    "\n           and dv.finishingmethod_id = plpd.finishingmethod_id" + "\n           and dv.origin = ?" + "\n        ) delVarSumSoilCount," + "\n       0 deliveredCOG," + "\n       0 tobedeliveredamount," +
                    "\n       0 deliveredamount," + "\n       0 pnldsToBeDelAmount, 0 pnldseeToBeDelAmount, 0 pnldseeDelQty, 0 pnldsDelQty," + "\n       ds.code,   " +
                    getCFsDescriptionSubSelect("ds.deliveryscheme_id", "deliveryscheme") + " deliveryscheme_Desc," +
                    "       (select sda.amount from standarddeliveryamount sda " + "\n         where  standarddeliveryline_id = stdl.standarddeliveryline_id" + "\n         and sda.day_id = ? ) standardDelivAmount," +
                    "\n                ---countscanLOG," + "\n      (select count(dscan.deliverypoint_link_id)" + "\n         from deliveryscan dscan, uniqueitem ui" +
                    "\n           where nvl(dscan.packingnote_id, 0) = 0 and dscan.uniqueitem_link_id = ui.uniqueitem_id " + "\n             and ui.customerowned = 'N'" +
                    "\n             and dscan.distributionpoint_link_id = plpd.distributionpoint_id" + "\n             and dscan.product_link_id = plpd.product_id and " +
                    "\n             dscan.sizedefinition_link_id = plpd.sizedefinition_id" + "\n       ) countscanLOG," + "\n                 --countscanCOG," +
                    "\n        (select count(dscan.deliverypoint_link_id)" + "\n         from deliveryscan dscan, uniqueitem ui" +
                    "\n           where nvl(dscan.packingnote_id, 0) = 0 and dscan.uniqueitem_link_id = ui.uniqueitem_id " + "\n             and ui.customerowned = 'Y'" +
                    "\n             and dscan.distributionpoint_link_id = plpd.distributionpoint_id" + "\n             and dscan.product_link_id = plpd.product_id and dscan.sizedefinition_link_id = plpd.sizedefinition_id" +
                    "\n         ) countscanCOG," + "\n        stdl.fixedrentquantity," + "\n                 -- sum(rqa.quantity)," + "\n       f_get_rqa_plpd(plpd.productlistperdistribpoint_id, ?, 0) rqaQuantity," +
                    "\n       (select sum(dv.amount) from deliveryvariations dv " + "\n           where dv.processed = 'N' and dv.deliverydate " + (forNextVisitDay ? " <= ? " : " > ? and dv.deliverydate <= ? ") +
                    "             and dv.distributionpoint_id = plpd.distributionpoint_id and dv.product_id = plpd.product_id " + "\n             and dv.sizedefinition_id = plpd.sizedefinition_id" +
                    "\n             and dv.finishingmethod_id = plpd.finishingmethod_id" + "\n             and dv.origin <> ?" + "\n        ) delVarSumNoSoilCount ," + "\n  null, null" +
                    "\n  from product                    p," + "\n       sizedefinition             s," + "\n       finishingmethod            f," + "\n       productlistperdistribpoint plpd," +
                    "\n       standarddeliveryline        stdl " + "\n      join deliveryscheme ds on ds.deliveryscheme_id = stdl.deliveryscheme_id" +
                    "\n      left outer join      (select count(distinct std.plantdepartment_id) countPlantD, min(pd.code) planDCode, min(pd.description) plantDDesc, std.standarddelivery_id " +
                    "\n        from standarddelivery std, plantdepartment pd" + "\n         where pd.plantdepartment_id = std.plantdepartment_id" +
                    "\n          group by std.standarddelivery_id" + "\n          ) standardDeliv on standardDeliv.standarddelivery_id = stdl.standarddelivery_id --," +
                    "\n where plpd.distributionpoint_id = ?" + "\n   and plpd.productlistperdistribpoint_id =" + "\n       stdl.productlistperdistribpoint_id" + "\n   and stdl.dateactive <= ?" + "\n   and stdl.dateinactive > ?" +
                    "\n   and isdeliveryweek(year( ? ), getweeknumber( ? ), ds.frequency, ds.offsetweek) = 'Y' " + "\n   and plpd.product_id = p.product_id" + "\n   and plpd.sizedefinition_id = s.sizedefinition_id" +
                    "\n   and plpd.finishingmethod_id = f.finishingmethod_id) x" + // part 5 ////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
                    "\n  order by 10, 11, 12, 25, 1 desc";
            // The bind calls below must follow the order of the question marks in the SQL text
            // exactly, part by part. Each description sub-select appears to take the current
            // language as its own parameter, which is why three language binds come before the
            // distribution point in every part and one more comes for the delivery scheme in part
            // 5. Adding, removing or moving any sub-select or filter shifts every later index.
            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            long currentLanguage_ID = getSession().getCurrentLanguage().getID();
            stmt.setLong(index++, currentLanguage_ID);
            stmt.setLong(index++, currentLanguage_ID);
            stmt.setLong(index++, currentLanguage_ID);
            stmt.setLong(index++, distributionPoint_id);
            stmt.setDate(index++, toVisitDate);
            // Parts 1 and 2 accept packing notes in any of these three statuses. Parts 3 and 4
            // accept only the first two and also require finishedpacking > 0, so delivered
            // quantities are counted only from packing that has started.
            stmt.setLong(index++, appServerCache.getStatusID("PN", "20", getSession().getLocale()));
            stmt.setLong(index++, appServerCache.getStatusID("PN", "30", getSession().getLocale()));
            stmt.setLong(index++, appServerCache.getStatusID("PN", "10", getSession().getLocale()));
            stmt.setLong(index++, currentLanguage_ID);// product
            stmt.setLong(index++, currentLanguage_ID);// finishingmethod
            stmt.setLong(index++, currentLanguage_ID);// sizedefinition
            stmt.setLong(index++, distributionPoint_id);
            stmt.setDate(index++, toVisitDate);
            stmt.setLong(index++, appServerCache.getStatusID("PN", "20", getSession().getLocale()));
            stmt.setLong(index++, appServerCache.getStatusID("PN", "30", getSession().getLocale()));
            stmt.setLong(index++, appServerCache.getStatusID("PN", "10", getSession().getLocale()));
            stmt.setLong(index++, currentLanguage_ID);// product
            stmt.setLong(index++, currentLanguage_ID);// finishingmethod
            stmt.setLong(index++, currentLanguage_ID);// sizedefinition
            stmt.setLong(index++, distributionPoint_id);
            stmt.setDate(index++, toVisitDate);
            stmt.setLong(index++, appServerCache.getStatusID("PN", "20", getSession().getLocale()));// status
            stmt.setLong(index++, appServerCache.getStatusID("PN", "30", getSession().getLocale()));// status
            stmt.setLong(index++, currentLanguage_ID);// product
            stmt.setLong(index++, currentLanguage_ID);// finishingmethod
            stmt.setLong(index++, currentLanguage_ID);// sizedefinition
            stmt.setLong(index++, distributionPoint_id);
            stmt.setDate(index++, toVisitDate);
            stmt.setLong(index++, appServerCache.getStatusID("PN", "20", getSession().getLocale()));// status
            stmt.setLong(index++, appServerCache.getStatusID("PN", "30", getSession().getLocale()));// status
            stmt.setLong(index++, currentLanguage_ID);// product
            stmt.setLong(index++, currentLanguage_ID);// finishingmethod
            stmt.setLong(index++, currentLanguage_ID);// sizedefinition
            // Part 5 has two date filters, and their number depends on whether a from-date was
            // given. With no from-date, each delivery-variation sub-select has only "deliverydate
            // <= ?". Otherwise it has "> ? and <= ?", so the from-date is bound first and the
            // to-date second. The same choice is made when the SQL is built, so both places must
            // change together.
            if (!forNextVisitDay) {
                stmt.setDate(index++, fromVisitDate);
            }
            stmt.setDate(index++, toVisitDate);
            // This value fills "dv.origin = ?" in the delVarSumSoilCount sub-select. The second
            // delivery-variation sub-select binds the same value to "dv.origin <> ?", so the two
            // sums split the unprocessed variations into two disjoint sets.
            stmt.setInt(index++, 1);
            stmt.setLong(index++, currentLanguage_ID);// deliveryscheme
            // This fills "sda.day_id = ?". The standard delivery amount is picked for the weekday
            // of the to-date, as numbered by ABSDateUtils.
            stmt.setInt(index++, ABSDateUtils.getABSDayOfWeek(toVisitDate));
            // This is the date argument of f_get_rqa_plpd, which fills the rqaQuantity column
            // (read into circulating inventory).
            stmt.setDate(index++, toVisitDate);
            if (!forNextVisitDay) {
                stmt.setDate(index++, fromVisitDate);
            }
            stmt.setDate(index++, toVisitDate);
            stmt.setInt(index++, 1);
            // These are the last part-5 binds, in order: distribution point, stdl.dateactive <= ?,
            // stdl.dateinactive > ?, then the year and the week-number arguments of
            // isdeliveryweek.
            stmt.setLong(index++, distributionPoint_id);
            stmt.setDate(index++, toVisitDate);
            stmt.setDate(index++, toVisitDate);
            stmt.setDate(index++, toVisitDate);
            stmt.setDate(index++, toVisitDate);
            rs = stmt.executeQuery();
            int currProduct = -1;
            int prodDesc = -1;
            int currSize = -1;
            int currFinMethod = -1;
            String currDeliveryScheme = "";
            int prevProduct = -1;
            int prevDesc = -1;
            int prevSize = -1;
            int prevFinMethod = -1;
            String prevDeliveryScheme = "zzzzz";
            boolean productChanged = false;
            boolean sizeChanged = false;
            boolean finMethodChanged = false;
            boolean deliverySchemeChanged = false;
            boolean firstLine = true;
            String sqlStatement2 = "select PLPC.CUSTOMCODE,\n" + "       PLPC.CUSTOMDESCRIPTION,\n" + "       PLPC.PRODUCTLISTPERCUSTOMER_ID,\n" + "       PLPC.CHARGEWASHESONLYFORCOG\n" + "  from PRODUCTLISTPERCUSTOMER PLPC\n" +
                    " where PLPC.SIZEDEFINITION_ID = ?\n" + "   and PLPC.FINISHINGMETHOD_ID = ?\n" + "   and PLPC.CUSTOMER_ID = ?\n" + "   and PLPC.DATEACTIVE <= ?\n" + "   and PLPC.DATEINACTIVE > ?";
            stmt2 = con.prepareStatement(sqlStatement2);
            MyDummyGroup mdg = null;
            // The query is sorted by product, size, finishing method and delivery scheme code
            // (columns 10, 11, 12, 25), then by column 1 descending. All rows for one group
            // therefore arrive one after another. A group is closed and added to the result when
            // any of those keys changes. The first row of a group creates it, and later rows add
            // to its sums.
            while (rs.next()) {
                int idx = 1;
                currProduct = rs.getInt(10);
                currSize = rs.getInt(11);
                currFinMethod = rs.getInt(12);
                // Parts 1 to 4 select '' for the scheme code. Oracle treats '' as null, so those
                // rows inherit the previous row's scheme instead of being seen as a new group.
                // Only part 5 rows carry a real code. On the very first row the inherited value is
                // the "zzzzz" start value, and the product change alone starts the group.
                currDeliveryScheme = rs.getString(25);
                if (currDeliveryScheme == null) {
                    currDeliveryScheme = prevDeliveryScheme;
                }
                productChanged = prevProduct != currProduct;
                sizeChanged = prevSize != currSize;
                finMethodChanged = prevFinMethod != currFinMethod;
                deliverySchemeChanged = !prevDeliveryScheme.equals(currDeliveryScheme);
                // This branch assumes mdg was set by an earlier row. That holds because
                // prevProduct starts at -1, so the first row always takes the else branch.
                if (!productChanged && !sizeChanged && !finMethodChanged && !deliverySchemeChanged) {
                    long firstField = rs.getLong(1);
                    // When both the stored count and this row's count are exactly 1, the count
                    // stays 1 rather than becoming 2. In every other case the counts are summed,
                    // for example 3 + 2 = 5. Part 5 rows bring 0 in column 1, so they add nothing.
                    if (firstField == 1 && mdg.getPackNoteCount() == 1) {
                        mdg.setPackNoteCount(firstField);
                    } else {
                        mdg.setPackNoteCount(firstField + mdg.getPackNoteCount());
                    }
                    // This jumps straight to column 16 (variationamount) and skips the identity
                    // and description columns already taken from the group's first row.
                    idx = 16;
                    long pnlVarAmount = rs.getLong(idx++);
                    long delVarSoilCount = rs.getLong(idx++);
                    mdg.setInscanSoilCount(pnlVarAmount + delVarSoilCount + mdg.getInscanSoilCount());
                    // Unlike the other quantities, the delivered COG quantity is set from this
                    // row, not added to the running total.
                    mdg.setDeliveredCogQty(rs.getLong(idx++));
                    long pnlOrdered = 0;
                    long pnlDelivered = 0;
                    long ordered = 0;
                    long delivered = 0;
                    pnlOrdered = rs.getLong(idx++);
                    pnlDelivered = rs.getLong(idx++);
                    // Each quantity is the sum of the two per-delivery-scheme columns, the normal
                    // lines and the "nonsee" lines. When either sum is positive, it replaces the
                    // packing-note-line totals for this row. Otherwise the plain packing-note-line
                    // quantities are used.
                    ordered = rs.getLong(idx++) + rs.getLong(idx++);
                    delivered = rs.getLong(idx++) + rs.getLong(idx++);
                    boolean fromDeliveryScheme = false;
                    if ((ordered > 0) || (delivered > 0)) {
                        mdg.setOrdered(ordered + mdg.getOrdered());
                        mdg.setDelivered(delivered + mdg.getDelivered());
                        fromDeliveryScheme = true;
                    } else {
                        mdg.setOrdered(pnlOrdered + mdg.getOrdered());
                        mdg.setDelivered(pnlDelivered + mdg.getDelivered());
                    }
                    // The scheme code and description are set only while still null, so the first
                    // non-null value seen in the group wins. Otherwise the column is just skipped
                    // to keep idx aligned.
                    if (mdg.getDelSchemeCode() == null) {
                        mdg.setDelSchemeCode(rs.getString(idx++));
                    } else {
                        idx++;
                    } // delSchemeCode
                    if (mdg.getDelSchemeDesc() == null) {
                        mdg.setDelSchemeDesc(rs.getString(idx++));
                    } else {
                        idx++;
                    } // delSchemeDesc
                    long standardDelivery = rs.getLong(idx++);
                    mdg.setStandardDelivery(standardDelivery + mdg.getStandardDelivery());
                    mdg.setCountScanLOG(rs.getLong(idx++) + mdg.getCountScanLOG());
                    mdg.setCountScanCOG(rs.getLong(idx++) + mdg.getCountScanCOG());
                    mdg.setFixedRentQuantity(rs.getLong(idx++) + mdg.getFixedRentQuantity());
                    mdg.setCirculatingInventory(rs.getLong(idx++) + mdg.getCirculatingInventory());
                    long delVarNoSoilCount = rs.getLong(idx++);
                    mdg.setDeliveryVarAmount(delVarNoSoilCount + mdg.getDeliveryVarAmount());
                    // The variation total adds both origin groups. For example, 4 with the
                    // soil-count origin and 2 with any other origin gives a total of 6, while the
                    // plain variation amount keeps only the 2.
                    mdg.setDeliveryVarAmountTotal(delVarNoSoilCount + delVarSoilCount + mdg.getDeliveryVarAmountTotal());
                    // The shortage is ordered minus delivered, taken from whichever source was
                    // chosen above. For example, 10 ordered and 7 delivered gives 3. It is added
                    // to the group's running shortage, which may go negative here.
                    long shortageAmount = 0;
                    if (fromDeliveryScheme) {
                        shortageAmount = ordered - delivered;
                    } else {
                        shortageAmount = pnlOrdered - pnlDelivered;
                    }
                    mdg.setShortageAmount(shortageAmount + mdg.getShortageAmount());
                } else {// new mdg to create;
                    // The previous group is finished here. A negative shortage is raised to 0
                    // before future deliveries are calculated and the group is stored.
                    if (!firstLine) {// before creating the group, add the previous one to the list
                        if (plpc.getDummyGroup().getShortageAmount() < 0) {
                            plpc.getDummyGroup().setShortageAmount(0);
                        }
                        calculateFutureDelivery(distributionPoint_id, toVisitDate, plpc);
                        pDeliveries.add(plpc);
                    }
                    // This looks up the customer's product-list entry that is active on the
                    // to-date for this size and finishing method. If none is found, customCode,
                    // customDesc, plpcID and plpcChargeWashesCOG keep the values they had from an
                    // earlier group.
                    activePlpcExists = false;
                    index = 1;
                    stmt2.setLong(index++, currSize);
                    stmt2.setLong(index++, currFinMethod);
                    stmt2.setLong(index++, customer_id);
                    stmt2.setDate(index++, toVisitDate);
                    stmt2.setDate(index++, toVisitDate);
                    rs2 = stmt2.executeQuery();
                    if (rs2.next()) {
                        activePlpcExists = true;
                        customCode = rs2.getString(1);
                        customDesc = rs2.getString(2);
                        plpcID = rs2.getLong(3);
                        plpcChargeWashesCOG = rs2.getInt(4);
                    }

                    plpc = new ProductListPerCustomer();
                    mdg = new MyDummyGroup(plpc);
                    plpc.setProduct(new Product());
                    // idx is still 1 here, so this reads from column 1 onward.
                    mdg.setPackNoteCount(rs.getLong(idx++));
                    // The plant department code and description are shown only when the group
                    // holds one department or none. Otherwise both columns are skipped and
                    // "<multiple>" is shown.
                    if (rs.getLong(idx++) <= 1) {
                        mdg.setPlantDepartmentCode(rs.getString(idx++));
                        mdg.setPlantDepartmentDescription(rs.getString(idx++));
                    } else {
                        idx += 2;
                        mdg.setPlantDepartmentCode("<multiple>");
                        mdg.setPlantDepartmentDescription("<multiple>");
                    }
                    // The route count is 0 for notes without route control (parts 1, 3 and 5). In
                    // that case the route-number column is skipped and left blank. With exactly
                    // one route, the number is shown. With more than one, "<multiple>" is shown.
                    long routeCount = rs.getLong(idx++);
                    if (routeCount == 0) {
                        idx++;
                        mdg.setRouteNumber("");
                    } else if (routeCount == 1) {
                        mdg.setRouteNumber("" + rs.getLong(idx++));

                    } else {
                        idx++;
                        mdg.setRouteNumber("<multiple>");
                    }
                    plpc.getProduct().setCode(rs.getString(idx++));
                    plpc.setSizeDefinition(new SizeDefinition());
                    plpc.getSizeDefinition().setCode(rs.getString(idx++));
                    plpc.setFinishingMethod(new FinishingMethod());
                    plpc.getFinishingMethod().setCode(rs.getString(idx++));
                    plpc.getProduct().setID(rs.getLong(idx++));
                    plpc.getSizeDefinition().setID(rs.getLong(idx++));
                    plpc.getFinishingMethod().setID(rs.getLong(idx++));
                    // This is the customer product-list ID found above, or the value kept from an
                    // earlier lookup if the lookup found nothing.
                    plpc.setID(plpcID);
                    // Descriptions are added in product, finishing method, size order. That
                    // differs from the code and ID order above, and it matches the column order of
                    // the SELECT.
                    plpc.getProduct().addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(idx++)));
                    plpc.getFinishingMethod().addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(idx++)));
                    plpc.getSizeDefinition().addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(idx++)));
                    plpc.setChargeWashesOnlyForCOG(plpcChargeWashesCOG);
                    long pnlVarAmount = rs.getLong(idx++);
                    long delVarSoilCount = rs.getLong(idx++);
                    mdg.setInscanSoilCount(pnlVarAmount + delVarSoilCount);
                    mdg.setDeliveredCogQty(rs.getLong(idx++));
                    long pnlOrdered = 0;
                    long pnlDelivered = 0;
                    long ordered = 0;
                    long delivered = 0;
                    pnlOrdered = rs.getLong(idx++);
                    pnlDelivered = rs.getLong(idx++);
                    ordered = rs.getLong(idx++) + rs.getLong(idx++);
                    delivered = rs.getLong(idx++) + rs.getLong(idx++);
                    boolean fromDeliveryScheme = false;
                    if ((ordered > 0) || (delivered > 0)) {
                        mdg.setOrdered(ordered);
                        mdg.setDelivered(delivered);
                        fromDeliveryScheme = true;
                    } else {
                        mdg.setOrdered(pnlOrdered);
                        mdg.setDelivered(pnlDelivered);
                    }
                    mdg.setDelSchemeCode(rs.getString(idx++));
                    mdg.setDelSchemeDesc(rs.getString(idx++));
                    long standardDelivery = rs.getLong(idx++);
                    mdg.setStandardDelivery(standardDelivery);
                    mdg.setCountScanLOG(rs.getLong(idx++));
                    mdg.setCountScanCOG(rs.getLong(idx++));
                    mdg.setFixedRentQuantity(rs.getLong(idx++));
                    mdg.setCirculatingInventory(rs.getLong(idx++));
                    long delVarNoSoilCount = rs.getLong(idx++);
                    mdg.setDeliveryVarAmount(delVarNoSoilCount);
                    mdg.setDeliveryVarAmountTotal(delVarNoSoilCount + delVarSoilCount);
                    long shortageAmount = 0;
                    if (fromDeliveryScheme) {
                        shortageAmount = ordered - delivered;
                    } else {
                        shortageAmount = pnlOrdered - pnlDelivered;
                    }
                    mdg.setShortageAmount(shortageAmount);

                    plpc.setCustomCode(customCode);
                    plpc.setCustomDescription(customDesc);
                    plpc.setDummyGroup(mdg);
                    if (firstLine) {
                        firstLine = false;
                    }
                    prevProduct = currProduct;
                    prevSize = currSize;
                    prevFinMethod = currFinMethod;
                    prevDeliveryScheme = currDeliveryScheme;
                }
                // The price is looked up again for every row, not only when a group starts. So the
                // amount is recalculated from the group's running totals and is correct once the
                // group's last row has been read.
                if (plpcID > -1) {
                    ArrayList prices = getPrices(plpcID, currProduct, currSize, currFinMethod, toVisitDate);
                    // In the list returned by getPrices, index 1 is the normal price and index 0
                    // is the COG price.
                    double price = ((Double) prices.get(1)).doubleValue();
                    double priceCOG = ((Double) prices.get(0)).doubleValue();
                    // In mode 1, COG units use the COG price and all other delivered units use the
                    // normal price. For example, 10 delivered, 4 of them COG, at 2.0 and 3.0 gives
                    // 4*2.0 + 6*3.0 = 26.0. A price that is not positive is stored as -1.
                    if (plpcChargeWashesCOG == 1) { // only the wash actions for COG (customerowned),everything else tariff part 2
                        mdg.setPriceCOG(priceCOG > 0 ? priceCOG : -1);
                        mdg.setPrice(price > 0 ? price : -1);
                        mdg.setAmount(mdg.getDeliveredCogQty() * priceCOG + (mdg.getDelivered() - mdg.getDeliveredCogQty()) * price);
                    } else if (plpcChargeWashesCOG == 2) { // only everything else but not wash actions for COG (customerowned)
                        mdg.setPriceCOG(-1);
                        mdg.setPrice(price);
                        if (mdg.getPrice() >= 0) {// only show amount when price exists
                            mdg.setAmount(mdg.getDelivered() * mdg.getPrice());
                        }
                    } else if (plpcChargeWashesCOG == 3) { // only the wash actions for COG (customerowned)
                        mdg.setPriceCOG(priceCOG);
                        mdg.setPrice(-1);
                        mdg.setAmount(mdg.getDelivered() * mdg.getPriceCOG());
                    } else { // everything else including wash actions for COG (customerowned)
                        mdg.setPrice(price);
                        if (mdg.getPrice() >= 0) {// only show amount when price exists
                            mdg.setAmount(mdg.getDelivered() * mdg.getPrice());
                        }
                    }
                }
            }
            // The last group is never closed inside the loop, so it is added here. If there were
            // no rows, plpc is still null and the list stays empty.
            if (plpc != null) {
                calculateFutureDelivery(distributionPoint_id, toVisitDate, plpc);
                pDeliveries.add(plpc);
            }

        } catch (SQLException ex) {
            // The SQL error goes to the server exception handler, and the list built so far is
            // still returned.
            ExceptionHandlerServer.handle(ex);
        } finally {
            // Both statements are closed here whether the method finishes normally or fails.
            DbUtils.close(rs, stmt);
            DbUtils.close(rs2, stmt2);
        }
        return pDeliveries;
    }

}
