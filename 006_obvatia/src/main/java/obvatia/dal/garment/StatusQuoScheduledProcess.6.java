package obvatia.dal.garment;

import obvatia.bl.MethodObject;
import obvatia.bl.garment.SQSetInCirculation;
import obvatia.bl.garment.StatusQuoHeader;
import obvatia.dal.DbUtils;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExhaustedResultSetException;
import obvatia.exceptions.ServerArchipelException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope(value="prototype")
public class StatusQuoScheduledProcess implements MethodObject{

	private PDSQSetInCirculation pdSQSetsInCirculation;
	
	/**
	 * abs() is wrapped around both activity ids in the activity match, so an activity id and its
	 * negative count as the same activity. Clear both strings to compare raw ids.
	 */
	private String absBEGIN = "abs(";
	private String absEND = ")";
	/**
	 * This flag controls two things that must agree. It adds the invoice business unit test to the
	 * activity EXISTS clause, and it adds it to the old header lookup. When false, each of those
	 * takes one bind value fewer.
	 */
	private boolean checkInvoicedBU = true;	

	/**
	 * Builds an EXISTS clause that keeps a row only if the customer has an activity for the
	 * product's group at the given process business unit. When checkInvoicedBU is set, the
	 * activity must also be at the given invoice business unit. The arguments are pasted in as SQL
	 * text, so passing "?" adds one placeholder per business unit.
	 */
	private String getSQLExistsActivitiesProcessOrInvoiced(String product, String customer, String processedBU, String invoicedBU)
	{
		if(checkInvoicedBU)
		{
			return
				 // Limit the SQset to the owner and location
				 "exists (\tselect g.customer_id \n" +
				 "         from product e, productgroup f, customeractivities g \n" +
				 "         where "+product+" = e.product_id and  \n" +
				 "               e.productgroup_id = f.productgroup_id and  \n" +
				 "               "+absBEGIN+"f.activity_id"+absEND+" = "+absBEGIN+"g.activity_id"+absEND+" and   \n" +
				 "               "+customer+" = g.customer_id and  \n" +
				 "               g.processbusinessunit_id = "+processedBU+" and   \n" +
				 "               g.invoicebusinessunit_id = "+invoicedBU+" ) ";
		}
		else
		{
			return
				 // Limit the SQset to the owner and location
				 "exists (  select g.customer_id \n" +
				 "         from product e, productgroup f, customeractivities g \n" +
				 "         where "+product+" = e.product_id and  \n" +
				 "               e.productgroup_id = f.productgroup_id and  \n" +
				 "               "+absBEGIN+"f.activity_id"+absEND+" = "+absBEGIN+"g.activity_id"+absEND+" and   \n" +
	  			 "               "+customer+" = g.customer_id and  \n" +
	  			"               g.processbusinessunit_id = "+processedBU+" ) ";
		}		
	}

	/**
	 * Builds the status quo query that groups circulating wearer inventory per customer,
	 * department, distribution point, product, size and finishing method. When sqSetOnWearerLevel
	 * is set, it also groups per employment, and that id becomes the last select column.
	 * Placeholders must be bound in text order. First come the five from
	 * getSQSetsInCirculationOracle, then year and week for the rent stop count, then the status
	 * quo date, then one or two business units.
	 */
	private PreparedStatement prepareSQSetsInCirculation(Connection conn, boolean sqSetOnWearerLevel,
			boolean sqCompressedOnSize, int inactivatePLPC) throws Exception
	{
		PreparedStatement result;
		String sqlStatement = "";
		// Uncompressed form: keeps the inventory's own size. When inactivatePLPC is not 2, the
		// product list entry only has to be active from the date. When it is 2, the entry must
		// also not have ended, which adds one more placeholder. After that come the item status,
		// the rent start date and the customer.
		if(!sqCompressedOnSize)
		{
				sqlStatement = 			
		        "select d.customer_id, d.department_id, we.distributionpoint_id, wi.product_id, wi.sizedefinition_id, wi.finishingmethod_id, \n" +
		        " wi.changesperweek, sum(wi.maxinventory), sum (wi.circinventory), sum(wi.maxfreeofcharge), sum(wi.freeofchargeqty),  \n" +
		        "count(wi.wearerinventory_id), \n"+
		        // Count employees in rent stop
		        getSQSetsInCirculationOracle()+        
		        "(select count(t.temporarygarmentrentstop_id) from temporarygarmentrentstop t \n" +
		        "           where t.customer_id = d.customer_id and \n" +
		        "                 f_isinyearweeklifespan(startyear, startweek, ?, ?, endyear, endweek) = 1) \n" +
		        (sqSetOnWearerLevel?", wi.weareremployment_id ":"")+
		        "\nfrom wearerinventory wi, weareremployment we, distributionpoint dp, department d \n" +
		        "where ? between wi.dateactive and wi.dateinactive and  \n"+ 
		        "wi.weareremployment_id = we.weareremployment_id and \n" +
		        "we.distributionpoint_id = dp.distributionpoint_id and \n" +
		        "dp.department_id = d.department_id and  \n" +
		        // Limit the SQset to the owner and location
		        // This is checked on the productlistPerCustomer also
		        getSQLExistsActivitiesProcessOrInvoiced("wi.product_id", "d.customer_id", "?", "?")+" and "+ 
		        "wi.circinventory > 0 and  \n" +
		        // Only count items that have an active PLPC for 
		        // the day the statusquo is calculated
		        // and then create the statusquo 
		        // based on the rulesequence
		        ((inactivatePLPC != 2)?
		        		" exists ( select PRODUCTLISTPERCUSTOMER_ID from PRODUCTLISTPERCUSTOMER \n" +
		        		"where  CUSTOMER_ID = d.customer_id and PRODUCT_ID = wi.product_id and \n" +
		        		"(SIZEDEFINITION_ID = wi.sizedefinition_id or SIZEDEFINITION_ID = ?) and \n" +
		        		"FINISHINGMETHOD_ID = wi.finishingmethod_id and \n" +
		        		"PRODUCTLISTPERCUSTOMER.DATEACTIVE <= ? and \n" +
		        		"billingmethod = 1 \n":
		        		" exists ( select PRODUCTLISTPERCUSTOMER_ID from PRODUCTLISTPERCUSTOMER \n" +
		            	"where  CUSTOMER_ID = d.customer_id and PRODUCT_ID = wi.product_id and \n" +
		            	"(SIZEDEFINITION_ID = wi.sizedefinition_id or SIZEDEFINITION_ID = ?) and \n" +
		            	"FINISHINGMETHOD_ID = wi.finishingmethod_id and \n" +
		            	"PRODUCTLISTPERCUSTOMER.DATEACTIVE <= ? and \n" +
		            	"(PRODUCTLISTPERCUSTOMER.DATEINACTIVE >= ? )" +
		            	"and billingmethod = 1 \n"		            		
		        )+
		        // Count only items in assigned employments   
		        // for the process and invoiced owner       
		        ") and " +
				"exists (select ui.uniqueitem_id from uniqueitemnonpool uinp, uniqueitem ui  \n" +
				"             where uinp.wearerinventory_id = wi.wearerinventory_id and \n" +
				"                   uinp.uniqueitem_id = ui.uniqueitem_id and \n" +
				"                   ui.status_id = ? \n" +
				"        union all \n" +
				"        select nui.nonuniqueitem_id from nonuniqueitem nui \n" +
				"              where nui.wearerinventory_id = wi.wearerinventory_id and \n" +
				"                    nui.startrentdate <= ? ) \n"+
				"       and d.customer_id = ? \n"+
		        "group by d.customer_id, d.department_id, we.distributionpoint_id, \n" +
		        "      " +(sqSetOnWearerLevel?"wi.weareremployment_id, ":"")+"\n"+
		        "      wi.product_id , wi.sizedefinition_id, wi.finishingmethod_id , wi.changesperweek";
	    }
		else
		{
			// Take SQ on Product ID's - Sizedefintion ID coming from PLPC ID - Finishingmethod ID's
			// Group by Customer - distributionpoint - Finishingmethod ID - Changesperweek
			sqlStatement = 			
		        "select d.customer_id, d.department_id, we.distributionpoint_id, wi.product_id, plpc.sizedefinition_id, wi.finishingmethod_id, \n" +
		        "sum(wi.changesperweek), sum(wi.maxinventory), sum (wi.circinventory), sum(wi.maxfreeofcharge), sum(wi.freeofchargeqty),  \n" +
		        "count(wi.wearerinventory_id), \n" +
		        // Count employees in rent stop
		        getSQSetsInCirculationOracle()+			
				"(select count(t.temporarygarmentrentstop_id) from temporarygarmentrentstop t \n" +
				"  \t\t\t\t\twhere t.customer_id = d.customer_id and \n" +
				"\t\t\t\t\t\t\t\t\tf_isinyearweeklifespan(startyear, startweek, ?, ?, endyear, endweek) = 1) \n" +
		        (sqSetOnWearerLevel?", wi.weareremployment_id ":"")+
		        "\nfrom wearerinventory wi, weareremployment we, distributionpoint dp, department d, productlistpercustomer plpc \n" +
		        "where ? between wi.dateactive and wi.dateinactive and  \n"+ 
		        "wi.weareremployment_id = we.weareremployment_id and \n" +
		        "we.distributionpoint_id = dp.distributionpoint_id and \n" +
		        "dp.department_id = d.department_id and  \n"+
				// Limit the SQset to the owner and location
		        getSQLExistsActivitiesProcessOrInvoiced("wi.product_id", "d.customer_id", "?", "?")+" and "+
		        "wi.circinventory > 0 and  \n"+				         
				// Create the statusquo based on the rulesequence
				"plpc.productlistpercustomer_id = coalesce(\n" +
				"(select PRODUCTLISTPERCUSTOMER_ID from PRODUCTLISTPERCUSTOMER \n" +
				"where  CUSTOMER_ID = d.customer_id and PRODUCT_ID = wi.product_id and \n" +
				"SIZEDEFINITION_ID = wi.sizedefinition_id and \n" +
				"FINISHINGMETHOD_ID = wi.finishingmethod_id and \n" +                      
				"PRODUCTLISTPERCUSTOMER.DATEACTIVE <= ? and \n" +
				"PRODUCTLISTPERCUSTOMER.DATEINACTIVE >= ?), \n" +
				"(select PRODUCTLISTPERCUSTOMER_ID from PRODUCTLISTPERCUSTOMER \n" +
				"where CUSTOMER_ID = d.customer_id and PRODUCT_ID = wi.product_id and \n" +
				"SIZEDEFINITION_ID = ? and FINISHINGMETHOD_ID = wi.finishingmethod_id and \n" +                      
				"PRODUCTLISTPERCUSTOMER.DATEACTIVE <= ? and \n" +
				"PRODUCTLISTPERCUSTOMER.DATEINACTIVE >= ?)) and \n" +    
				"plpc.billingmethod = 1 and " +																   
		         // Count only items in assigned employments
		         // for the process and invoiced owner
		        "exists (select ui.uniqueitem_id from uniqueitemnonpool uinp, uniqueitem ui  \n" +
		        "             where uinp.wearerinventory_id = wi.wearerinventory_id and \n" +
		        "                   uinp.uniqueitem_id = ui.uniqueitem_id and \n" +
		        "                   ui.status_id = ? \n" +
		        "        union all \n" +
		        "        select nui.nonuniqueitem_id from nonuniqueitem nui \n" +
		        "              where nui.wearerinventory_id = wi.wearerinventory_id and \n" +
		        "                    nui.startrentdate <= ? ) \n"+		         
				"\t\t\t\tand d.customer_id = ? \n"+
		        "group by d.customer_id, d.department_id, we.distributionpoint_id, \n" +
		        "      " +(sqSetOnWearerLevel?"wi.weareremployment_id, ":"")+"\n"+
		        "      wi.product_id , plpc.sizedefinition_id, wi.finishingmethod_id, wi.changesperweek";			
		}		
		result = conn.prepareStatement(sqlStatement);
		
		return result;
	}
	
	/**
	 * Returns two summed columns and a trailing comma, so it must sit directly before the next
	 * select column. The first sum counts inventory that is not in a personal rent stop on the
	 * date and has no customer rent stop for the year and week. The inventory must also be out of
	 * season, in a season containing the week, or covered by an active product list entry with
	 * seasonalrent 0 or 2. That entry may be for the exact size or the size coded '*'. The second
	 * sum counts inventory whose personal rent stop spans the date. The fragment holds five
	 * placeholders, bound by getBindSQSetsInCirculationOracle.
	 */
	private String getSQSetsInCirculationOracle()
	{
		
        return " sum((select count(w.wearerinventory_id) \n   \t" +
        		"from wearerinventory w \n\t" +
        		    "    where w.wearerinventory_id = wi.wearerinventory_id and \n" +
        			"\t\t\t\t\t(not (? between w.temporaryrentstopstartdate and w.temporaryrentstopenddate) or \n" +
        			"\t\t\t\t\t      (nvl(w.temporaryrentstopstartdate, to_date('01/01/0001','dd/mm/yyyy')) = to_date('01/01/0001','dd/mm/yyyy') and nvl(w.temporaryrentstopenddate, to_date('01/01/0001','dd/mm/yyyy')) = to_date('01/01/0001','dd/mm/yyyy'))) and \n" +
        		    "\t\t\t\t\tnot exists (select t.temporarygarmentrentstop_id from temporarygarmentrentstop t \n\t\t\t  " +
        		         "\t\t\t\t\t\t\twhere t.customer_id = d.customer_id and \n" +  
        		         "\t\t\t\t\t\t\t\t\t\t\tf_isinyearweeklifespan(startyear, startweek, ?, ?, endyear, endweek) = 1) and "+
						 "   (w.season_id is null or exists "+
						 "   (select s.season_id "+
						 "    from season s, seasonweek sw where sw.season_id = s.season_id\r\n"+
						 "            and s.season_id = w.season_id\r\n"+
						 "            and sw.weeknumber = ?"+
						 ") or exists\r\n"+
						 "        (select 1\r\n"+
						 "           from productlistpercustomer plpc,\r\n"+
						 "                wearer                 wr,\r\n"+
						 "                weareremployment       we\r\n"+
						 "          where we.weareremployment_id = w.weareremployment_id\r\n"+
						 "            and we.wearer_id = wr.wearer_id\r\n"+
						 "            and plpc.customer_id = wr.customer_id\r\n"+
						 "            and plpc.product_id = w.product_id\r\n"+
						 "            and (plpc.sizedefinition_id = w.sizedefinition_id or\r\n"+
						 "                plpc.sizedefinition_id =\r\n"+
						 "                (select s.sizedefinition_id\r\n"+
						 "                    from sizedefinition s\r\n"+
						 "                   where s.code = '*'))\r\n"+
						 "            and plpc.finishingmethod_id = w.finishingmethod_id\r\n"+
						 "            and plpc.dateactive < sysdate\r\n"+
						 "            and plpc.dateinactive > sysdate\r\n"+
						 "            and plpc.seasonalrent in (0, 2))) )), " +
				  "  sum((select count(w.wearerinventory_id) \n   \t"+
				  "from wearerinventory w \n\t" +
				  "    where w.wearerinventory_id = wi.wearerinventory_id and \n" +
				  	"\t\t\t\t\t\t? between w.temporaryrentstopstartdate and w.temporaryrentstopenddate)), \n" ;
	}
	
	/**
	 * Binds the five placeholders of getSQSetsInCirculationOracle starting at paramAux and returns
	 * the next free index. The order must follow the text: date, year, week, season week, date.
	 * For example, starting at 1 it fills 1 to 5 and returns 6.
	 */
	private int getBindSQSetsInCirculationOracle(PreparedStatement stmtA, int paramAux, StatusQuoHeader sqHeader) throws SQLException
	{
		int param = paramAux;
		stmtA.setDate(param++, sqHeader.getStatusQuoDate());
		stmtA.setInt(param++, sqHeader.getYear());
		stmtA.setInt(param++, sqHeader.getWeek());

		stmtA.setInt(param++, sqHeader.getWeek());
		stmtA.setDate(param++, sqHeader.getStatusQuoDate());
		return param;
	}
	
	/**
	 * Fills the variation columns of the current header's sets against the previous header of the
	 * same business units and type. If there is no previous header, each variation equals its
	 * quantity. Failures go to ExceptionHandlerServer and are not rethrown. A failing loop stops
	 * at that row, but the later steps still run.
	 */
	private void updateVariationSQSetsInCirculation(StatusQuoHeader sqHeader, 
			boolean sqSetOnWearerLevel) throws ServerArchipelException
	{	
		Connection conn = Transaction.getConnection();
		PreparedStatement stmt = null;
		PreparedStatement stmtCurrAndPrev = null;
		PreparedStatement stmtPrev = null;
		PreparedStatement stmtCurr = null;		
		PreparedStatement stmtUpd = null;		
		ResultSet rs, rsCurrAndPrev, rsPrev, rsCurr;
		rs = rsCurrAndPrev = rsPrev = rsCurr = null;
		long oldSQHeaderID = 0L;
		// One instance is reused for every loaded set. loadInfo refills it by id before each use.
		SQSetInCirculation sq = new SQSetInCirculation();
		boolean oldSQHeaderFound = false;
		int idx;

		try
		{
			// Parameters 1 to 8 are the variations in the order of the result columns 2 to 9 of
			// the variation queries. Parameter 11 is the set id from column 1.
			stmtUpd = conn.prepareStatement(
					"update SQSETINCIRCULATION \t" +
					"set  VARIATIONEMPLOYMENTSCHARGE\t = ?,  " +
					"\t\t\t VARIATIONEMPLOYMENTSFREE\t  = ?,   " + 
					"\t\t\t VARIATIONMAXINV\t  = ? , " +
					"\t\t\t VARIATIONTOTALCIRCINV\t  = ?,   " +
					"\t\t\t VARIATIONFREEMAXINV\t  = ?,  " +
					"\t\t\t VARIATIONFREECIRCINV\t  = ?,  "+
					"       variationemplcustrentstop = ?,  "+
					"     variationemploymentsrentstop = ?,  "+
					"     systemuser_id = ?, timestamp = ? \t" +
					"where SQSETINCIRCULATION_ID = ?");

			// Search for OLD Statusquoheader
			stmt = conn.prepareStatement(
					"select x.statusquoheader_id from statusquoheader x \t"+
					"where x.statusquoheader_id != ? and " +
					"\t\t\t\tx.processbusinessunit_id = ? and  "+
					(checkInvoicedBU?" x.invoicebusinessunit_id = ? and  ":"")+
					"\t\t\t\tx.statusquotype = ? \t"+
			// Latest statusquo before this
					"order by x.statusquodate desc");
			// The bind order follows the optional invoice clause. The type's index therefore
			// shifts from 4 to 3 when checkInvoicedBU is false.
			idx=1;
			stmt.setLong(idx++, sqHeader.getID());
			stmt.setLong(idx++, sqHeader.getProcessBusinessUnit().getID());
			if(checkInvoicedBU)
			{
				stmt.setLong(idx++, sqHeader.getInvoiceBusinessUnit().getID());
			}
			stmt.setInt(idx, sqHeader.getStatusQuoType());

			// Only the first row is used, which is the header with the latest status quo date
			// other than the current one.
			rs=stmt.executeQuery();
	        oldSQHeaderFound = false;
	        try
	        {
	        	// An empty result is signalled with ExhaustedResultSetException, which the catch
	        	// below swallows. oldSQHeaderFound then stays false and the no-previous branch
	        	// runs.
	        	if(!rs.next())
	                throw new ExhaustedResultSetException(
	                	"No Old SQHeader Found");
	        	else
	        	{
	        		oldSQHeaderID = rs.getLong(1);
	        		oldSQHeaderFound = true;
	        	}
	        }
	        catch(ExhaustedResultSetException ers){} 
	        catch(Exception erse)
	        {
	            obvatia.exceptions.ExceptionHandlerServer.handle(
	            erse); 
	        }

	        if(oldSQHeaderFound)
	        {
	    		stmtCurrAndPrev = prepareVariationSQSetsCurrentAndPrevious(conn, sqSetOnWearerLevel);
	    		stmtPrev = prepareVariationSQSetsPrevious(conn, sqSetOnWearerLevel);
	    		stmtCurr = prepareVariationSQSetsCurrent(conn, sqSetOnWearerLevel);

	        	// Intersection of previous and current statusquo
				// Update in SQSETINCIRCULATION the elements of the current statusquo
				// Set the variations with the delta between .
				stmtCurrAndPrev.setLong(1,sqHeader.getID());
				stmtCurrAndPrev.setLong(2,oldSQHeaderID);

				rsCurrAndPrev=stmtCurrAndPrev.executeQuery();

		        try
		        {
					while(rsCurrAndPrev.next())
						{
							// VariationEmploymentsCharge of the current statusquo.CustomerNoOEmpCharge - previous.CustomerNoOEmpCharge
							stmtUpd.setLong(1,rsCurrAndPrev.getLong(2));
							// VariationEmploymentsFree of the current statusquo.CustomerNoOEmpFree - previous.CustomerNoOEmpFree
							stmtUpd.setLong(2,rsCurrAndPrev.getLong(3));
							// VariationMaxInv of the current statusquo.MaxOccInv - previous.MaxOccInv - previous.MaxOccInv
							stmtUpd.setLong(3,rsCurrAndPrev.getLong(4));
							// VariationTotalCircInv of the current statusquo.TotalOccInv - previous.TotalOccInv
							stmtUpd.setLong(4,rsCurrAndPrev.getLong(5));
							// VariationFreeMaxInv of the current statusquo.FreeOccMax - previous.FreeOccMax
							stmtUpd.setLong(5,rsCurrAndPrev.getLong(6));
							// VariationFreeCircInv of the current statusquo.FreeOccInv - previous.FreeOccInv
							stmtUpd.setLong(6,rsCurrAndPrev.getLong(7));
							// VariaitonEmplCustRentStop
							stmtUpd.setLong(7,rsCurrAndPrev.getLong(8));							
							// VariationEmploymentsRentStop
							stmtUpd.setLong(8,rsCurrAndPrev.getLong(9));							

							stmtUpd.setLong(9,getSysUserID());
							stmtUpd.setTimestamp(10, java.sql.Timestamp.valueOf(java.time.LocalDateTime.now()));
							// SQSETINCIRCULATION_ID
							stmtUpd.setLong(11,rsCurrAndPrev.getLong(1));

							stmtUpd.executeUpdate();
						}
		        } 
		        catch(Exception erse)
		        {
		            obvatia.exceptions.ExceptionHandlerServer.handle(
		                    erse); 
		        }

				// Take all elements of the previous statusquo that are leaving circulation and
				// Calc their variations, they should turn to zero, and create them in SQSetInCirc
				stmtPrev.setLong(1,oldSQHeaderID);
				stmtPrev.setLong(2,sqHeader.getID());

				rsPrev=stmtPrev.executeQuery();

		        try
		        {
					while(rsPrev.next())
					{
			    		// Add elements of previous statusquo that are leaving circulation;
			    		// take all info and make the corresponding variation, in order to erase completely this sqset
						sq.setID(rsPrev.getLong(1));
						pdSQSetsInCirculation.loadInfo(sq);
						sq.setStatusQuoHeader(sqHeader);
						sq.setVariationEmploymentsCharge(-sq.getNumberEmploymentsCharge());
						sq.setNumberEmploymentsCharge(0);
						sq.setVariationEmploymentsFree(-sq.getNumberEmploymentsFree());
						sq.setNumberEmploymentsFree(0);
						sq.setVariationMaxInv(-sq.getMaxInv());
						sq.setMaxInv(0);
						sq.setVariationFreeMaxInv(-sq.getFreeMaxInv());
						sq.setFreeMaxInv(0);
						sq.setVariationFreeCircInv(-sq.getFreeCircInv());
						sq.setFreeCircInv(0);
						sq.setVariationTotalCircInv(-sq.getTotalCircInv());
						sq.setTotalCircInv(0);
						sq.setVariationEmplCustRentStop(-sq.getNumberEmplCustRentStop());
						sq.setNumberEmplCustRentStop(0);
						sq.setVariationEmploymentsRentStop(-sq.getNumberEmploymentsRentStop());
						sq.setNumberEmploymentsRentStop(0);
						pdSQSetsInCirculation.createInfo(sq);
					}					
		        }
		        catch(ExhaustedResultSetException ers){}
		        catch(Exception erse)
		        {
		            obvatia.exceptions.ExceptionHandlerServer.handle(
		                    erse); 
		        }
				// Update the rest: variations = elements current.Quantity - previous.Quantity
				stmtCurr.setLong(1,sqHeader.getID());
				stmtCurr.setLong(2,oldSQHeaderID);
	
				rsCurr=stmtCurr.executeQuery();
				
		        try
		        {
					while(rsCurr.next())
						{
							// VariationEmploymentsCharge of the current statusquo.CustomerNoOEmpCharge - previous.CustomerNoOEmpCharge
							stmtUpd.setLong(1,rsCurr.getLong(2));
							// VariationEmploymentsFree of the current statusquo.CustomerNoOEmpFree - previous.CustomerNoOEmpFree
							stmtUpd.setLong(2,rsCurr.getLong(3));
							// VariationMaxInv of the current statusquo.MaxOccInv - previous.MaxOccInv - previous.MaxOccInv
							stmtUpd.setLong(3,rsCurr.getLong(4));
							// VariationTotalCircInv of the current statusquo.TotalOccInv - previous.TotalOccInv
							stmtUpd.setLong(4,rsCurr.getLong(5));
							// VariationFreeMaxInv of the current statusquo.FreeOccMax - previous.FreeOccMax
							stmtUpd.setLong(5,rsCurr.getLong(6));
							// VariationFreeCircInv of the current statusquo.FreeOccInv - previous.FreeOccInv
							stmtUpd.setLong(6,rsCurr.getLong(7));
							// VariaitonEmplCustRentStop
							stmtUpd.setLong(7,rsCurr.getLong(8));							
							// VariationEmploymentsRentStop
							stmtUpd.setLong(8,rsCurr.getLong(9));							
							
							stmtUpd.setLong(9,getSysUserID());
							stmtUpd.setTimestamp(10, java.sql.Timestamp.valueOf(java.time.LocalDateTime.now()));
							// SQSETINCIRCULATION_ID
							stmtUpd.setLong(11,rsCurr.getLong(1));
	
							stmtUpd.executeUpdate();
						}
		        } 
		        catch(Exception erse)
		        {
		            obvatia.exceptions.ExceptionHandlerServer.handle(
		                    erse); 
		        }
	        }
			else
	        {
	        	// Update the rest: variations = Quantity - previous.Quantity
	        	// Previous quantities are 0, since there are no previous sqsets in circ
	        	// no OldSQHeader - store sqsets with variations as quantities
				stmtCurr = conn.prepareStatement(
						"select sqsetincirculation_id from sqsetincirculation " +
						" where statusquoheader_id = ?");

				stmtCurr.setLong(1,sqHeader.getID());

				rsCurr=stmtCurr.executeQuery();
				
		        try
		        {
					while(rsCurr.next())
						{
							// Store SQSETSINCIRCULATION with variations
							sq.setID(rsCurr.getLong(1));
							pdSQSetsInCirculation.loadInfo(sq);
							sq.setVariationEmploymentsCharge(sq.getNumberEmploymentsCharge());
							sq.setVariationEmploymentsFree(sq.getNumberEmploymentsFree());
							sq.setVariationMaxInv(sq.getMaxInv());
							sq.setVariationFreeMaxInv(sq.getFreeMaxInv());
							sq.setVariationFreeCircInv(sq.getFreeCircInv());
							sq.setVariationTotalCircInv(sq.getTotalCircInv());
							sq.setVariationEmplCustRentStop(sq.getNumberEmplCustRentStop());
							sq.setVariationEmploymentsRentStop(sq.getNumberEmploymentsRentStop());
			    			pdSQSetsInCirculation.storeInfo(sq);
						}
		        } catch(ExhaustedResultSetException ers){}
		        catch(Exception erse)
		        {
		            obvatia.exceptions.ExceptionHandlerServer.handle(
		                    erse); 
		        }
	        }

		}
		catch(Exception ex)
		{
			obvatia.exceptions.ExceptionHandlerServer.handle(ex);
		}
		finally
		{
			// Closing errors are swallowed so that the first failure is the one reported to
			// ExceptionHandlerServer.
			try
	      	{
				DbUtils.close(rs);

				if(rsCurrAndPrev != null)
	          		rsCurrAndPrev.close();

				if(rsPrev != null)
		          	rsPrev.close();

				if(rsCurr != null)
		          	rsCurr.close();
				
		      	DbUtils.close(stmt);

				if(stmtUpd != null)
		          	stmtUpd.close();
		      	
		      	if(stmtCurrAndPrev != null)
		          	stmtCurrAndPrev.close();
		      	
		      	if(stmtPrev != null)
		          	stmtPrev.close();

		      	if(stmtCurr != null)
		          	stmtCurr.close();

	      	}catch(Exception e){}
		}
	}

}
