package obvatia.dal.product;
import obvatia.bl.product.Product;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSStringUtils;
import obvatia.util.ProcessCancelledException;
import obvatia.util.ProxyCallbackProgressListener;

import java.io.OutputStreamWriter;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.NumberFormat;
import org.springframework.stereotype.Repository;

@Repository
public class PDProduct extends PersistenceDelegate<Product> {

    

	/**
	 * Writes one separator-delimited line per activity, product and size, with delivered pieces,
	 * rental and delivered amounts, supplier price, new pieces issued, lost and damaged values,
	 * and out-of-circulation quantity for the date range. Returns the number of lines, or -1 when
	 * no writer is given.
	 */
	public long writeExportWeekly(OutputStreamWriter osw, ProxyCallbackProgressListener proxyPL,
			Date minDate, Date maxDate,
			String minProductGroup, String maxProductGroup, boolean allProductGroups,
			String minProduct, String maxProduct, boolean allProducts,
			long sizeStarID,
			String separator, String msgProduct)
	throws ServerArchipelException
	{
		if(osw==null)
		{
			return -1;
		}
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		// Language and business unit ids are read from the session and concatenated into the SQL
		// text rather than bound as parameters.
		long languageID = getSession().getCurrentBusinessUnit().getPlant().getLanguage().getID();
		long buID = getSession().getCurrentBusinessUnit().getID();
		long noOfProducts = 0;
		try
		{
			long statusPNID = appServerCache.getStatusID("PN","30", getSession().getLocale());

			int type1 = 1;
			int type2 = 2;
			int type5 = 5;
			int type9 = 9;
			int subType = 36;
			
			// Columns of every union branch: 1 product code, 2 customer activity (1 = active before minDate, else 2),
			// 3-12 out of circulation qty, lost amount, lost pieces, damaged amount, damaged pieces,
			// new pieces in circulation, rental amount, delivered amount, pieces delivered, supplier price,
			// 13 product description, 14 group code, 15 group description, 16 size code
			String sqlStatement =
			" select p.code,\n"+
			"       ochTable.custactiv,\n"+//2
			"       SUM(ochTable.quantity),\n"+
			"       0,0,0, 0,0,0, 0,0, 0,\n"+
			"       (select pd.description from product_desc pd where pd.product_id = p.product_id and pd.language_id = "+languageID+" ),"+
			"       pg.code,\n"+
			"       (select pgd.description from productgroup_desc pgd where pgd.productgroup_id = pg.productgroup_id and pgd.language_id = "+languageID+" ),"+
			"       sd.code\n"+
			"  from productgroup            pg,\n"+
			"       product                 p,\n"+
			"       productsize             ps,\n"+
			"       sizedefinition          sd,\n"+
			"       (select (case\n"+
			"           when (c.dateactive < ? ) then\n"+
			"            1\n"+
			"           else\n"+
			"            2\n"+
			"         end) custactiv,\n"+
			"         och.quantity,\n"+
			"         och.product_link_id,\n"+
			"         och.sizedefinition_link_id\n"+
			"    from customer c, outofcirculationhistory och\n"+
			"   where och.processbusinessunit_id = "+buID+" \n"+
			"          and och.customer_link_id = c.customer_id \n"+
			"         and och.ragreason_id is not null\n"+
			"         and och.outofcircdate >= ? \n"+
			"         and och.outofcircdate <= ? and och.quantity <> 0) ochTable\n"+
			" where p.productgroup_id = pg.productgroup_id\n"+
			"       and p.typeofmerchandise <> 4 and p.typeofmerchandise <> 5 \n "+
			(allProducts?" ":"      and p.code >= ? and p.code <= ?  ")+
			(allProductGroups?" ":"      and pg.code >= ? and pg.code <= ?  ")+
			"   and PS.SIZEDEFINITION_ID <> "+sizeStarID+" \n"+
			"    and p.product_id = ps.product_id\n"+
			"   and ps.sizedefinition_id = sd.sizedefinition_id\n"+
			"   and ochTable.product_link_id = p.product_id\n"+
			"   and ochTable.sizedefinition_link_id = sd.sizedefinition_id\n"+
			" GROUP BY P.CODE, p.product_id, ochTable.custactiv, pg.code, pg.productgroup_id, sd.code "+
			" UNION ALL\n"+
			"select p.code,\n"+
			"       lostTable.custactiv,\n"+//2
			"       0,\n"+
			"       SUM(lostTable.amount),\n"+
			"       SUM(lostTable.billedqty),\n"+
			"       0,0,0,0,0,"+
			" 0, 0,\n"+
			"       (select pd.description from product_desc pd where pd.product_id = p.product_id and pd.language_id = "+languageID+" ),"+
			"       pg.code"+
			" , (select pgd.description from productgroup_desc pgd where pgd.productgroup_id = pg.productgroup_id and pgd.language_id = "+languageID+" ),"+
			"        sd.code\n"+
			"  from productgroup       pg,\n"+
			"       product            p,\n"+
			"       productsize        ps,\n"+
			"       sizedefinition     sd,\n"+
			"        (select (case\n"+
			"                 when (c.dateactive < ?) then\n"+
			"                  1\n"+
			"                 else\n"+
			"                  2\n"+
			"               end) custactiv,\n"+
			"               il.amount, il.billedqty,\n"+
			"               ilp.product_link_id,\n"+
			"               ilp.sizedefinition_link_id\n"+
			"          from customer           c,\n"+
			"               invoiceheader      ih,\n"+
			"               invoiceline        il,\n"+
			"               invoicelineproduct ilp ----\\n"+
			"  + \n"+
			"         where ih.invoiceheader_id = il.invoiceheader_id\n"+
			"           and ih.invoicebusinessunit_id = "+buID+" \n"+
			"            and ih.invoicedate >= ? \n"+
			"           and ih.invoicedate <= ? \n"+
			"           and il.invoicelinetype_id = "+type9+" and il.invoicelinesubtype <> "+subType+" \n"+
			"            and il.invoiceline_id = ilp.invoiceline_id\n"+
			"           and il.extend = 'Y'\n"+
			"           and ih.deltocustomer_link_id = c.customer_id and (il.amount<>0 or il.billedqty<>0)) lostTable\n"+
			" where p.productgroup_id = pg.productgroup_id\n"+
			"       and p.typeofmerchandise <> 4 and p.typeofmerchandise <> 5 \n "+
			(allProducts?" ":"      and p.code >= ? and p.code <= ?  ")+
			(allProductGroups?" ":"      and pg.code >= ? and pg.code <= ?  ")+
			"       and p.product_id = ps.product_id and ps.sizedefinition_id = sd.sizedefinition_id and PS.SIZEDEFINITION_ID <> "+sizeStarID+" \n"+
			"    and lostTable.product_link_id = p.product_id\n"+
			"   and lostTable.sizedefinition_link_id = sd.sizedefinition_id\n"+
			" GROUP BY P.CODE, p.product_id, lostTable.custactiv, pg.code, pg.productgroup_id, sd.code "+
			" UNION ALL\n"+
			"select p.code,\n"+
			"       damagedTable.custactiv,\n"+//2
			"       0,0,0,\n"+
			"       SUM(damagedTable.amount),\n"+//6
			"       SUM(damagedTable.billedqty),\n"+//7
			"       0,0, 0,0,0,\n"+
			"        (select pd.description from product_desc pd where pd.product_id = p.product_id and pd.language_id = "+languageID+" ),"+
			"        pg.code"+
			" , (select pgd.description from productgroup_desc pgd where pgd.productgroup_id = pg.productgroup_id and pgd.language_id = "+languageID+" ),"+
			"        sd.code\n"+
			"  from productgroup       pg,\n"+
			"       product            p,\n"+
			"       productsize        ps,\n"+
			"       sizedefinition     sd,\n"+
			"       (select (case\n"+
			"                 when (c.dateactive < ? ) then\n"+
			"                  1\n"+
			"                 else\n"+
			"                  2\n"+
			"               end) custactiv,\n"+
			"               il.amount, il.billedqty,\n"+
			"               ilp.product_link_id,\n"+
			"               ilp.sizedefinition_link_id\n"+
			"          from customer           c,\n"+
			"               invoiceheader      ih,\n"+
			"               invoiceline        il,\n"+
			"               invoicelineproduct ilp ----\\n"+
			"  + \n"+
			"         where ih.invoiceheader_id = il.invoiceheader_id\n"+
			"           and ih.invoicebusinessunit_id =  "+buID+" \n"+
			"            and ih.invoicedate >= ? \n"+
			"           and ih.invoicedate <= ? \n"+
			"           and il.invoicelinetype_id = "+type9+" and il.invoicelinesubtype = "+subType+" \n"+
			"            and il.invoiceline_id = ilp.invoiceline_id\n"+
			"           and il.extend = 'Y'\n"+
			"           and ih.deltocustomer_link_id = c.customer_id and (il.amount<>0 or il.billedqty<>0)) damagedTable\n"+
			" where p.productgroup_id = pg.productgroup_id\n"+
			"       and p.typeofmerchandise <> 4 and p.typeofmerchandise <> 5 \n "+
			(allProducts?" ":"      and p.code >= ? and p.code <= ?  ")+
			(allProductGroups?" ":"      and pg.code >= ? and pg.code <= ?  ")+
			"       and p.product_id = ps.product_id and ps.sizedefinition_id = sd.sizedefinition_id and PS.SIZEDEFINITION_ID <> "+sizeStarID+" \n"+
			"    and damagedTable.product_link_id = p.product_id\n"+
			"   and damagedTable.sizedefinition_link_id = sd.sizedefinition_id\n"+
		" GROUP BY P.CODE, p.product_id, damagedTable.custactiv, pg.code, pg.productgroup_id, sd.code"+
		" UNION ALL\n"+//newPiecesinCircTable
		"select p.code,\n"+
		"       newPiecesinCircTable.custactiv,\n"+//2 
		"       0,0,0,0,0,\n"+
		"       sum(newPiecesinCircTable.quantity),\n"+//8
		"       0,0,0,0,\n"+
		"       (select pd.description from product_desc pd where pd.product_id = p.product_id and pd.language_id = "+languageID+" ),"+
		"        pg.code"+
		" ,(select pgd.description from productgroup_desc pgd where pgd.productgroup_id = pg.productgroup_id and pgd.language_id = "+languageID+" ),"+
		"        sd.code \n"+
		"  from productgroup   pg,\n"+
		"       product        p,\n"+
		"       productsize    ps,\n"+
		"       sizedefinition sd,\n"+
		"       (select (case\n"+
		"           when (c.dateactive < ?) then\n"+
		"            1\n"+
		"           else\n"+
		"            2\n"+
		"         end) custactiv,\n"+
		"         ish.quantity,\n"+
		"         ish.product_link_id,\n"+
		"         ish.sizedefinition_link_id\n"+
		"    from customer c, issuehistory ish,\n"+
		"         qualitygrade qg\n"+
		"   where ish.customer_link_id = c.customer_id\n"+
		"         and ish.processbusinessunit_id = "+buID+" \n"+
		"          and ish.issuegrade_id = qg.qualitygrade_id\n"+
		"         and qg.newgarment = 'Y'\n"+
		"         and ish.assigndate >= ? \n"+
		"         and ish.assigndate <= ? and ish.quantity<>0) newPiecesinCircTable\n"+
		" where p.productgroup_id = pg.productgroup_id\n"+
			"       and p.typeofmerchandise <> 4 and p.typeofmerchandise <> 5 \n "+
			(allProducts?" ":"      and p.code >= ? and p.code <= ?  ")+
			(allProductGroups?" ":"      and pg.code >= ? and pg.code <= ?  ")+
		"       and p.product_id = ps.product_id and ps.sizedefinition_id = sd.sizedefinition_id and PS.SIZEDEFINITION_ID <> "+sizeStarID+" \n"+
		"    AND newPiecesinCircTable.product_link_id = P.PRODUCT_ID\n"+
		"   and newPiecesinCircTable.sizedefinition_link_id = sd.sizedefinition_id\n"+
		" GROUP BY P.CODE, p.product_id, newPiecesinCircTable.custactiv, pg.code, pg.productgroup_id, sd.code"+
		" UNION ALL\n"+//rentTable
		"select p.code,\n"+
		"       rentTable.custactiv, "+//2
		"      0,0,0,0, 0, 0,\n"+
		"       SUM(rentTable.amount),\n"+
		"       0, 0, 0,\n"+
		"       (select pd.description from product_desc pd where pd.product_id = p.product_id and pd.language_id = "+languageID+" ),"+
		"        pg.code"+
		" , (select pgd.description from productgroup_desc pgd where pgd.productgroup_id = pg.productgroup_id and pgd.language_id = "+languageID+" ),"+
		"        sd.code\n"+
		"  from productgroup       pg,\n"+
		"       product            p,\n"+
		"       productsize        ps,\n"+
		"       sizedefinition     sd,\n"+
		"       (select (case\n"+
		"                 when (c.dateactive < ?) then\n"+
		"                  1\n"+
		"                 else\n"+
		"                  2\n"+
		"               end) custactiv,\n"+
		"               il.amount,\n"+
		"               ilp.product_link_id,\n"+
		"               ilp.sizedefinition_link_id\n"+
		"          from customer           c,\n"+
		"               invoiceheader      ih,\n"+
		"               invoiceline        il,\n"+
		"               invoicelineproduct ilp ----\\n"+
		"  + \n"+
		"         where ih.invoiceheader_id = il.invoiceheader_id\n"+
		"           and ih.invoicebusinessunit_id =  "+buID+" \n"+
		"            and ih.invoicedate >= ? \n"+
		"           and ih.invoicedate <= ? \n"+
		"       and il.invoicelinetype_id = "+type1+" \n"+
		"            and il.invoiceline_id = ilp.invoiceline_id\n"+
		"           and il.extend = 'Y'\n"+
		"           and ih.deltocustomer_link_id = c.customer_id and il.amount<>0) rentTable\n"+
		" where p.productgroup_id = pg.productgroup_id\n"+
		"       and p.typeofmerchandise <> 4 and p.typeofmerchandise <> 5 \n "+
		(allProducts?" ":"      and p.code >= ? and p.code <= ?  ")+
		(allProductGroups?" ":"      and pg.code >= ? and pg.code <= ?  ")+
		"       and p.product_id = ps.product_id and ps.sizedefinition_id = sd.sizedefinition_id and PS.SIZEDEFINITION_ID <> "+sizeStarID+" \n"+
		"    AND rentTable.product_link_id = P.PRODUCT_ID\n"+
		"   and rentTable.sizedefinition_link_id = sd.sizedefinition_id\n"+
		" GROUP BY P.CODE, p.product_id, rentTable.custactiv, pg.code, pg.productgroup_id, sd.code"+
		" union all select p.code, totalDelAmount.custactiv,0, 0, 0, 0, 0,0, 0, SUM(totalDelAmount.amount),0, 0, "+
		"       (select pd.description from product_desc pd where pd.product_id = p.product_id and pd.language_id = "+languageID+" ),"+
		"        pg.code"+
		" , (select pgd.description from productgroup_desc pgd where pgd.productgroup_id = pg.productgroup_id and pgd.language_id = "+languageID+" ),"+
		"        sd.code "+
	"     from productgroup pg, product p, productsize ps, sizedefinition sd, "+
	"          (select (case when (c.dateactive < ?) then 1 "+
	" else 2 end ) custactiv, il.amount, ilp.product_link_id, ilp.sizedefinition_link_id "+
	"                from customer c, invoiceheader ih, invoiceline il, invoicelineproduct ilp ----\\n"+
	"  + \n"+
	"              where ih.invoiceheader_id = il.invoiceheader_id AND ih.invoiceheader_id = il.invoiceheader_id \n"+ 
	"                    and ih.invoicebusinessunit_id =  "+buID+" \n"+
	"                     and ih.invoicedate >= ? and ih.invoicedate <= ?"+
	"       and il.invoicelinetype_id in ("+type2+", "+type5+" ) \n"+
	"                     and il.invoiceline_id = ilp.invoiceline_id \n"+
	"                    and ih.deltocustomer_link_id = c.customer_id and il.amount<>0) totalDelAmount \n"+
	"   where p.productgroup_id = pg.productgroup_id \n"+
	 "       and p.typeofmerchandise <> 4 and p.typeofmerchandise <> 5 \n "+
	 (allProducts?" ":"      and p.code >= ? and p.code <= ?  ")+
	 (allProductGroups?" ":"      and pg.code >= ? and pg.code <= ?  ")+
	 "       and p.product_id = ps.product_id and ps.sizedefinition_id = sd.sizedefinition_id and PS.SIZEDEFINITION_ID <> "+sizeStarID+" \n"+
	"        and p.product_id = totalDelAmount.product_link_id "+
	"       and totalDelAmount.sizedefinition_link_id = sd.sizedefinition_id \n"+
	"        GROUP BY P.CODE, p.product_id, totalDelAmount.custactiv "+
	        ", pg.code, "+
	       "pg.productgroup_id, sd.code       \n"+
		" UNION ALL\n"+//piecesDeliveredTable
		"select p.code,\n"+
		"       piecesDeliveredTable.custactiv,\n"+//2
		"       0,0,0,0,0,0,0,0,\n"+
		"       SUM(piecesDeliveredTable.deliveredamount),\n"+
		"       0,\n"+
		"       (select pd.description from product_desc pd where pd.product_id = p.product_id and pd.language_id = "+languageID+" ),"+
		"       pg.code"+
		" , (select pgd.description from productgroup_desc pgd where pgd.productgroup_id = pg.productgroup_id and pgd.language_id = "+languageID+" ),"+
		"       sd.code \n"+
		"  from productgroup    pg,\n"+
		"       product         p,\n"+
		"       productsize     ps,\n"+
		"       sizedefinition  sd,\n"+
		"       (select (case\n"+
		"           when (c.dateactive < ?) then\n"+
		"            1\n"+
		"           else\n"+
		"            2\n"+
		"         end) custactiv,\n"+
		"         pnl.deliveredamount,\n"+
		"         pnl.product_id,\n"+
		"         pnl.sizedefinition_id\n"+
		"    from customer c, packingnoteline pnl,\n"+
		"         packingnote pn, distributionpoint_link dpl, department_link dl\n"+
		"   where pn.distributionpoint_id = dpl.distributionpoint_id and dpl.department_link_id = dl.department_link_id and dl.customer_link_id = c.customer_id\n"+
		"         and pn.packingnote_id = pnl.packingnote_id\n"+
		"         and pn.processbusinessunit_id =  "+buID+" \n"+
		"          and pn.deliverydate >= ? \n"+
		"         and pn.deliverydate <= ? \n"+
		"         and pn.status_id = "+statusPNID+"  and pnl.deliveredamount<>0) piecesDeliveredTable\n"+
		" where p.productgroup_id = pg.productgroup_id\n"+
		"       and p.typeofmerchandise <> 4 and p.typeofmerchandise <> 5 \n "+
		(allProducts?" ":"      and p.code >= ? and p.code <= ?  ")+
		(allProductGroups?" ":"      and pg.code >= ? and pg.code <= ?  ")+
		"       and p.product_id = ps.product_id and ps.sizedefinition_id = sd.sizedefinition_id and PS.SIZEDEFINITION_ID <> "+sizeStarID+" \n"+
		"    AND piecesDeliveredTable.product_id = P.PRODUCT_ID\n"+
		"   and piecesDeliveredTable.sizedefinition_id = sd.sizedefinition_id\n"+
		" GROUP BY P.CODE, p.product_id, piecesDeliveredTable.custactiv, pg.code, pg.productgroup_id, sd.code "+
		"\n UNION ALL\n"+//priceTableTable
		"select p.code,\n"+
		"       priceTableTable.custactiv,\n"+//2
		"       0, 0, 0, 0, 0, 0, 0, 0, 0,\n"+
		"       MAX(priceTableTable.purchaseprice),\n"+
		"        (select pd.description from product_desc pd where pd.product_id = p.product_id and pd.language_id = "+languageID+" ),"+
		"        pg.code"+
		" , (select pgd.description from productgroup_desc pgd where pgd.productgroup_id = pg.productgroup_id and pgd.language_id = "+languageID+" ),"+
		"        sd.code \n"+
		"  from productgroup             pg,\n"+
		"       product                  p,\n"+
		"       productsize              ps,\n"+
		"       sizedefinition           sd,\n"+
		"        (select (case\n"+
		"           when (c.dateactive < ? ) then\n"+
		"            1\n"+
		"           else\n"+
		"            2\n"+
		"         end) custactiv,\n"+
		"         spp.purchaseprice,\n"+
		"         pspsp.product_id,\n"+
		"         pspsp.sizedefinition_id,\n"+
		"         sp.supplier_id\n"+
		"    from customer c, SUPPLIERPRODUCTPRICE spp,\n"+
		"         productsizepersupproduct pspsp,\n"+
		"         supplierproduct sp\n"+
		"   where spp.supplierproduct_id = pspsp.supplierproduct_id\n"+
		"     and pspsp.supplierproduct_id = sp.supplierproduct_id\n"+
		"     and spp.purchaseprice <> 0\n"+
		"     and spp.startdate =\n"+
		"       (select MAX(spp2.startdate)\n"+
		"          from SUPPLIERPRODUCTPRICE spp2\n"+
		"         where spp2.supplierproduct_id = spp.supplierproduct_id\n"+
		"           and spp2.startdate <= ? \n"+
		"           and spp2.purchaseprice <> 0)) priceTableTable\n"+
		" where p.productgroup_id = pg.productgroup_id\n"+
		"   and p.product_id = ps.product_id\n"+
		"   and sd.sizedefinition_id = ps.sizedefinition_id \n"+
		"       and PS.SIZEDEFINITION_ID <> "+sizeStarID+" \n"+
		"    and priceTableTable.product_id = p.product_id\n"+
		"   and priceTableTable.sizedefinition_id = sd.sizedefinition_id   \n"+
		"   and priceTableTable.supplier_id = p.supplier_id\n"+
		"       and p.typeofmerchandise <> 4 and p.typeofmerchandise <> 5 \n "+
		(allProducts?" ":"      and p.code >= ? and p.code <= ?  ")+
		(allProductGroups?" ":"      and pg.code >= ? and pg.code <= ?  ")+
		" group by p.code, p.product_id, priceTableTable.custactiv, pg.code, pg.productgroup_id, sd.code\n"+
		" order by 2 desc ,1,16 ";
		
		// The number of "?" placeholders depends on allProducts and allProductGroups, so the
		// binding below must add or drop the same two pairs of range values for every branch.
		stmt = con.prepareStatement(sqlStatement);
		// Placeholders are bound strictly in text order. Each of the first seven union branches
		// takes minDate for the customer activity test, then minDate and maxDate for its date
		// range, then the optional code ranges.
		int idx = 1;
		
		//tab1
		stmt.setDate(idx++, minDate);
		// This is the lower bound of the date range. The minDate above feeds the customer activity
		// case.
		stmt.setDate(idx++, minDate);
		stmt.setDate(idx++, maxDate);
		if(!allProductGroups){
			stmt.setString(idx++,  minProductGroup);
			stmt.setString(idx++,  maxProductGroup);
		}
		if(!allProducts){
			stmt.setString(idx++,  minProduct);
			stmt.setString(idx++,  maxProduct);
		}
		//tab2
		stmt.setDate(idx++, minDate);
		stmt.setDate(idx++, minDate);
		stmt.setDate(idx++, maxDate);
		if(!allProductGroups){
			stmt.setString(idx++,  minProductGroup);
			stmt.setString(idx++,  maxProductGroup);
		}
		if(!allProducts){
			stmt.setString(idx++,  minProduct);
			stmt.setString(idx++,  maxProduct);
		}
		//tab3
		stmt.setDate(idx++, minDate);
		stmt.setDate(idx++, minDate);
		stmt.setDate(idx++, maxDate);
		if(!allProductGroups){
			stmt.setString(idx++,  minProductGroup);
			stmt.setString(idx++,  maxProductGroup);
		}
		if(!allProducts){
			stmt.setString(idx++,  minProduct);
			stmt.setString(idx++,  maxProduct);
		}
		//tab4
		stmt.setDate(idx++, minDate);
		stmt.setDate(idx++, minDate);
		stmt.setDate(idx++, maxDate);
		if(!allProductGroups){
			stmt.setString(idx++,  minProductGroup);
			stmt.setString(idx++,  maxProductGroup);
		}
		if(!allProducts){
			stmt.setString(idx++,  minProduct);
			stmt.setString(idx++,  maxProduct);
		}
		//tab5
		stmt.setDate(idx++, minDate);
		stmt.setDate(idx++, minDate);
		stmt.setDate(idx++, maxDate);
		if(!allProductGroups){
			stmt.setString(idx++,  minProductGroup);
			stmt.setString(idx++,  maxProductGroup);
		}
		if(!allProducts){
			stmt.setString(idx++,  minProduct);
			stmt.setString(idx++,  maxProduct);
		}
		//tab6
		stmt.setDate(idx++, minDate);
		stmt.setDate(idx++, minDate);
		stmt.setDate(idx++, maxDate);
		if(!allProductGroups){
			stmt.setString(idx++,  minProductGroup);
			stmt.setString(idx++,  maxProductGroup);
		}
		if(!allProducts){
			stmt.setString(idx++,  minProduct);
			stmt.setString(idx++,  maxProduct);
		}
		//tab7
		stmt.setDate(idx++, minDate);
		stmt.setDate(idx++, minDate);
		stmt.setDate(idx++, maxDate);
		if(!allProductGroups){
			stmt.setString(idx++,  minProductGroup);
			stmt.setString(idx++,  maxProductGroup);
		}
		if(!allProducts){
			stmt.setString(idx++,  minProduct);
			stmt.setString(idx++,  maxProduct);
		}
		//tab8
		stmt.setDate(idx++, minDate);
		stmt.setDate(idx++, maxDate);
		if(!allProductGroups){
			stmt.setString(idx++,  minProductGroup);
			stmt.setString(idx++,  maxProductGroup);
		}
		if(!allProducts){
			stmt.setString(idx++,  minProduct);
			stmt.setString(idx++,  maxProduct);
		}
		// Rows come ordered by activity descending, then product code, then size code. So all rows
		// with the same activity, product and size arrive next to each other, and one running
		// total per key is enough.
		rs = stmt.executeQuery();
		
		String prodCode ="";
		String prodDesc ="";
		String prodGroup ="";
		String prodGroupDesc ="";
		String sizeCode ="";
		boolean productChanged = false;
		boolean sizeChanged = false;
		// Running totals for the current activity, product and size key. Each union branch fills
		// only its own column and leaves zeros elsewhere, so adding every column of every row
		// yields the per-key sums.
		int ochQty=0;
		int newBusiness=0;
		double amountLost=0;
		double piecesLost=0;
		double amountDamaged=0;
		double piecesDamaged=0;
		int ishQty=0;
		double totalDeliveredAmount=0;
		double totalRentalAmount=0;
		int piecesDelivered=0;
		double supplierPrice=0;
		
		String prevProduct="";
		String prevDesc="";
		String prodCodeToWrite="";
		String prevSize="";
		// Supplier price of the current row, kept apart so that a zero cannot overwrite a price
		// already found.
		double d = 0;
		
		// nf0 prints whole numbers and nf2 prints two decimals, both without thousands grouping so
		// the separator cannot clash with a grouping mark. Lost and damaged pieces are doubles
		// printed through nf0, so any fraction is rounded away, for example 2.6 prints as 3.
		NumberFormat nf0 = NumberFormat.getInstance();
		nf0.setMinimumFractionDigits(0);
		nf0.setMaximumFractionDigits(0);
		nf0.setParseIntegerOnly(true);
		nf0.setGroupingUsed(false);//no migliaia
		NumberFormat nf2 = NumberFormat.getInstance();
		nf2.setMinimumFractionDigits(2);
		nf2.setMaximumFractionDigits(2);
		nf2.setGroupingUsed(false);//no migliaia
		boolean firstLine = true;
		boolean businessChanged = false;//customer activity (column 2) differs from the previous row
		int previousBusiness = 0;
		if(proxyPL!=null)
		{
			// The progress bar is sized from the result set's fetch size plus one for the trailing
			// line.
			proxyPL.setNoOfUnitsBar(rs.getFetchSize()+1);
		}
		while(rs.next())
		{
			idx = 1;
			prodCode = rs.getString(idx++);
			
			// Both prevProduct and prevSize start as empty strings. The firstLine check below
			// keeps the first row from flushing an empty record.
			productChanged = !prevProduct.equals(prodCode);
			
			// Description and size are read by absolute position, columns 13 and 16, while the
			// remaining columns are read in sequence through idx.
			prodDesc = rs.getString(13);
			
			sizeCode = rs.getString(16);
			
			sizeChanged = !prevSize.equals(sizeCode);
			
			newBusiness = rs.getInt(idx++);
			businessChanged = previousBusiness!=newBusiness;
			// A line is written whenever the key of activity, product or size changes. The totals
			// belong to the previous key, so they are written before the current row is added to
			// them.
			if(!firstLine && (productChanged || (!productChanged && sizeChanged) || businessChanged))
			//in presenza di sizedefinition si deve gestire la reinizializzazione di molte variabili anche in caso di size diversa e non solamente in caso di product diverso
			{
				// Supplier price is left out of this test. A key with only a price and no
				// movements produces no line, and its price is cleared only when a line is
				// written.
				if(piecesDelivered!=0
				|| totalRentalAmount!=0
				|| totalDeliveredAmount!=0
				|| ishQty!=0
				|| piecesLost!=0
				|| amountLost!=0
				|| piecesDamaged!=0
				|| amountDamaged!=0
				|| ochQty!=0)
				{
					if(proxyPL!=null)
					{
						proxyPL.setMessage(msgProduct+" "+
								ABSStringUtils.rightPad(this.fmtForWeeklyExport(prodCodeToWrite, separator, false),12,' ')+
								"     "+
								this.fmtForWeeklyExport(prevDesc, separator, false)+" "+
								ABSStringUtils.rightPad(this.fmtForWeeklyExport(prevSize, separator, false),12,' ')
							);
					}
					//write the previous line
					if(previousBusiness>1) // se diverso da 1 inserire il carattere *
					{
						osw.write(this.fmtForWeeklyExport("*", separator, false));
					}
					// The field order here differs from the query's column order. Both this block
					// and the final block must keep the same order.
					osw.write(this.fmtForWeeklyExport(prodGroup, separator, false)+separator);
					osw.write(this.fmtForWeeklyExport(prodGroupDesc, separator, false)+separator);
					osw.write(this.fmtForWeeklyExport(prodCodeToWrite, separator, false)+separator);
					osw.write(this.fmtForWeeklyExport(prevDesc, separator, false)+separator);
					osw.write(this.fmtForWeeklyExport(prevSize, separator, false)+separator);
					osw.write(this.fmtForWeeklyExport(nf0.format(piecesDelivered), separator, true)+separator);
					osw.write(this.fmtForWeeklyExport(nf2.format(totalRentalAmount), separator, true)+separator);
					osw.write(this.fmtForWeeklyExport(nf2.format(totalDeliveredAmount), separator, true)+separator);
					osw.write(this.fmtForWeeklyExport(nf2.format(supplierPrice), separator, true)+separator);
					osw.write(this.fmtForWeeklyExport(nf0.format(ishQty) , separator, true)+separator);
					osw.write(this.fmtForWeeklyExport(nf0.format(piecesLost), separator, true)+separator);
					osw.write(this.fmtForWeeklyExport(nf2.format(amountLost) , separator, true)+separator);
					osw.write(this.fmtForWeeklyExport(nf0.format(piecesDamaged), separator, true)+separator);
					osw.write(this.fmtForWeeklyExport(nf2.format(amountDamaged), separator, true)+separator);
					osw.write(this.fmtForWeeklyExport(nf0.format(ochQty), separator, true));
					osw.write("\r\n");
					osw.flush();
	
					// Counts written lines, not distinct products. One product can produce a line
					// per size and per activity value.
					noOfProducts++;
					//reinitialize
					ochQty=0;
					amountLost=0;
					amountDamaged=0;
					piecesLost=0;
					piecesDamaged=0;
					ishQty=0;
					totalDeliveredAmount=0;
					totalRentalAmount=0;
					piecesDelivered=0;
					supplierPrice=0;
				}
				// These previous values are updated only when their own part of the key changed,
				// so the label of the next written line matches the totals gathered after this
				// point.
				if(productChanged)
				{
					prevProduct=prodCode;
					prevDesc=prodDesc;
					prodCodeToWrite=prodCode;
				}
				if(sizeChanged)
				{
					prevSize=sizeCode;
				}
				if(businessChanged)
				{
					previousBusiness=newBusiness;
					businessChanged=false;
				}
			}
			// The current row is added only after any flush, so it always counts toward its own
			// key.
			ochQty+=rs.getInt(idx++);
		    amountLost+=rs.getDouble(idx++);
			piecesLost+=rs.getDouble(idx++);
			amountDamaged+=rs.getDouble(idx++);
			piecesDamaged+=rs.getDouble(idx++);
			ishQty+=rs.getInt(idx++);
			totalRentalAmount+=rs.getDouble(idx++);
			totalDeliveredAmount+=rs.getDouble(idx++);
			piecesDelivered+=rs.getInt(idx++);
			d= rs.getDouble(idx++);
			// Zero prices do not overwrite the last non-zero price.
			if(d!=0)// zero prices do not overwrite the last non-zero price
			{
				supplierPrice = d;
			}
			idx++;//column 13, the product description, is already read
			// The group code and description are taken from the latest row. Within one product
			// they stay the same, because each product has a single group.
			prodGroup = rs.getString(idx++);
			prodGroupDesc = rs.getString(idx++);
			// The first row only sets the key trackers. Its amounts were already added above.
			if(firstLine)
			{
				firstLine=false;
				prevProduct=prodCode;
				prevSize=sizeCode;
				prodCodeToWrite=prodCode;
				prevDesc=prodDesc;
				previousBusiness=newBusiness;
			}
			if(proxyPL!=null)
			{
				proxyPL.incrementBar();
			}
		}
		
		//scrive l'ultimo prodotto
		if(!firstLine
		&&(piecesDelivered!=0
		|| totalRentalAmount!=0
		|| totalDeliveredAmount!=0
		|| ishQty!=0
		|| piecesLost!=0
		|| amountLost!=0
		|| piecesDamaged!=0
		|| amountDamaged!=0
		|| ochQty!=0))
		{
			if(proxyPL!=null)
			{
				proxyPL.setMessage(msgProduct+" "+
						ABSStringUtils.rightPad(this.fmtForWeeklyExport(prodCodeToWrite, separator, false),12,' ')+
						"     "+
						this.fmtForWeeklyExport(prodDesc, separator, false)+" "+
						ABSStringUtils.rightPad(this.fmtForWeeklyExport(sizeCode, separator, false),12,' ')
					);
			}
			// At this point the current row values (newBusiness, prodDesc, sizeCode) are the last
			// key's values, so they stand in for the "prev" fields.
			if(newBusiness>1) // se diverso da 1 inserire il carattere *
			{
				osw.write(this.fmtForWeeklyExport("*", separator, false));
			}
			osw.write(this.fmtForWeeklyExport(prodGroup, separator, false)+separator);
			osw.write(this.fmtForWeeklyExport(prodGroupDesc, separator, false)+separator);
			osw.write(this.fmtForWeeklyExport(prodCodeToWrite, separator, false)+separator);
			osw.write(this.fmtForWeeklyExport(prodDesc, separator, false)+separator);
			osw.write(this.fmtForWeeklyExport(sizeCode, separator, false)+separator);
			osw.write(this.fmtForWeeklyExport(nf0.format(piecesDelivered), separator, true)+separator);
			osw.write(this.fmtForWeeklyExport(nf2.format(totalRentalAmount), separator, true)+separator);
							
			osw.write(this.fmtForWeeklyExport(nf2.format(totalDeliveredAmount), separator, true)+separator);
			osw.write(this.fmtForWeeklyExport(nf2.format(supplierPrice), separator, true)+separator);
							
			osw.write(this.fmtForWeeklyExport(nf0.format(ishQty), separator, true)+separator);
			osw.write(this.fmtForWeeklyExport(nf0.format(piecesLost), separator, true)+separator);
							
			osw.write(this.fmtForWeeklyExport(nf2.format(amountLost), separator, true)+separator);
			osw.write(this.fmtForWeeklyExport(nf0.format(piecesDamaged), separator, true)+separator);
							
			osw.write(this.fmtForWeeklyExport(nf2.format(amountDamaged), separator, true)+separator);
			osw.write(this.fmtForWeeklyExport(nf0.format(ochQty), separator, true));
			osw.write("\r\n");
			osw.flush();
	
			// The return value counts every line written, including this final one.
			noOfProducts++;
				
			if(proxyPL!=null)
			{
				proxyPL.incrementBar();
			}
		}
			
		}
		catch (ProcessCancelledException pce)
		{
			// cancelled: return the number of lines written so far
		}
		catch(Exception exc)
		{
			// Any other failure is passed to the handler and the method reports 0, even if some
			// lines were already written and flushed.
			ExceptionHandlerServer.handle(exc);
			noOfProducts=0;
		}
		finally
		{
			// Only the statement and result set are closed here. The connection comes from the
			// transaction and is not closed in this method.
			DbUtils.close(rs,stmt);
		}
		return noOfProducts;
	}

}
