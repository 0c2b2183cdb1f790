package obvatia.dal.billing;
import obvatia.bl.billing.RouteTransaction;
import obvatia.dal.PersistenceDelegate;

import org.springframework.stereotype.Repository;

@Repository
public class PDRouteTransaction extends PersistenceDelegate<RouteTransaction> 
{ 
	// Builds the check-in screen query; the old/new rent price columns are only selected when calculatePLPCPrices is set
	private String sqlForOrderTransactionForCheckInScreen(boolean calculatePLPCPrices) 
	{
		// The statement binds its ? markers in text order: the 21 type ids, then the route control
		// id, then the language id six times, once the two optional price blocks are decided (they
		// add no markers). Adding or reordering a subquery with a ? shifts every later binding.
		String sql = "with RTINFO as\n"; 
		sql += "(select RT.ROUTETRANSACTION_ID,\n";
		// The emblem template id is held in a different generic column depending on the
		// transaction type, so the CTE normalises it into one EMBLTEMPLATE column for the join to
		// EMBLEMTEMPLATE below.
		sql += "        case when RT.ROUTETRANSACTIONTYPE_ID = 314 then RT.NUMBERVALUE1\n";
		sql += "        else RT.NUMBERVALUE6\n";
		sql += "        end EMBLTEMPLATE,\n";
		// The stop's customer wins over the transaction's own link; a transaction with no stop
		// falls back to RT.CUSTOMER_LINK_ID because STOP is outer joined.
		sql += "        coalesce(S.CUSTOMER_LINK_ID, RT.CUSTOMER_LINK_ID) CUSTOMERID,\n";
		sql += "        S.STOPNUMBER, S.DELIVERYPOINT_ID,\n";
		// For type 302 the inventory row is found from product and size on the wearer's employment
		// with sequence number 1; the scalar subquery errors if more than one inventory row
		// matches.
		sql += "        case when RT.ROUTETRANSACTIONTYPE_ID = 302 then\n";
		sql += "            (select WINV.WEARERINVENTORY_ID\n";
		sql += "               from WEARERINVENTORY WINV join WEAREREMPLOYMENT WE on WINV.WEAREREMPLOYMENT_ID = WE.WEAREREMPLOYMENT_ID\n";
		sql += "              where WINV.PRODUCT_ID = RT.NUMBERVALUE3\n";
		sql += "                and WINV.SIZEDEFINITION_ID = RT.NUMBERVALUE4\n";
		sql += "                and WE.WEARER_ID = RT.WEARER_ID\n";
		sql += "                and WE.SEQUENCENUMBER = 1)\n";
		sql += "           else RT.WEARERINVENTORY_ID\n";
		sql += "         end WIID\n";
		sql += "  from ROUTETRANSACTION RT\n";
		sql += "  left outer join STOP S on RT.STOP_ID = S.STOP_ID\n";
		// getParams(21) must produce exactly as many markers as the caller binds type ids; a
		// mismatch fails at execution or misaligns every later parameter.
		sql += "  where RT.ROUTETRANSACTIONTYPE_ID in (";
		sql += getParams(21);
		sql += ")\n";
		// The CTE is restricted to the route control, and the main query inner joins it, so only
		// transactions of the listed types on this route control are returned.
		sql += "  and RT.ROUTECONTROL_ID = ?)\n";
		sql += "select RT.ROUTETRANSACTION_ID,\n";
		sql += "  RT.OLDPLPC_ID,\n";
		sql += "  OLDPRODUCT.PRODUCT_ID,\n";
		sql += "  OLDPRODUCT.TYPEOFMERCHANDISE,\n";
		sql += "  OLDPLPC.BILLINGMETHOD,\n";
		sql += "  OLDPLPC.MINIMUMTURNAROUND,\n";
		// The select list is read by position, so when this flag is off every column after this
		// point shifts left by one; the reader must use the same flag value.
		if ( calculatePLPCPrices )
		{
			sql += "case when OLDPLPC.CUSTOMER_ID is not null then\n";
			sql += "    \t\t\t\t\t\t\t\t\t\t\t PACK_PRICE.RENT_PRICE(OLDPLPC.CUSTOMER_ID,\n";
			sql += "                          OLDPLPC.PRODUCT_ID,\n";
			sql += "                          OLDPLPC.SIZEDEFINITION_ID,\n";
			sql += "                          OLDPLPC.FINISHINGMETHOD_ID,\n";
			sql += "                          sysdate,\n";
			// The old price uses the inventory's current changes per week, while the new price
			// below uses the edited value in NUMBERVALUE2.
			sql += "                          WINV.CHANGESPERWEEK)\n";
			sql += "                       else null end OLDRENTPRICE,\n";		
		}
		sql += "  RTT.ROUTETRANSACTIONTYPE_ID,\n";
		sql += "  coalesce((select DESCRIPTION from ROUTETRANSACTIONTYPE_DESC\n";
		sql += "             where ROUTETRANSACTIONTYPE_DESC.ROUTETRANSACTIONTYPE_ID = RT.ROUTETRANSACTIONTYPE_ID\n";
		sql += "               and LANGUAGE_ID = ?), RTT.FACTORYDESCRIPTION),\n";
		sql += "  RT.APPROVALSTATUS,\n";
		sql += "  RTT.APPROVEMANUALLY_YN,\n";
		sql += "  RT.STOP_ID,\n";
		sql += "  R.STOPNUMBER,\n";
		sql += "  C.CUSTOMER_ID,\n";
		sql += "  C.CUSTOMERNUMBER,\n";
		sql += "  C.NAME,\n";
		sql += "  RT.REASONCODE_ID,\n";
		sql += "  (select RCODE.CODE from REASONCODE RCODE where RCODE.REASONCODE_ID = RT.REASONCODE_ID),\n";
		sql += "  (select DESCRIPTION from REASONCODE_DESC where REASONCODE_DESC.REASONCODE_ID = RT.REASONCODE_ID and LANGUAGE_ID = ?),\n";
		sql += "  DP.DELIVERYPOINT_ID,\n";
		sql += "  DP.CODE,\n";
		sql += "  DP.DESCRIPTION,\n";
		sql += "  W.WEARER_ID,\n";
		// Type 300 carries the wearer's details in the transaction's own generic columns rather
		// than in WEARER, so each wearer field switches source on that type; bank, locker and
		// remark also do this for 302.
		sql += "  (case when (RT.ROUTETRANSACTIONTYPE_ID = 300) then RT.NUMBERVALUE7\n";
		sql += "  else W.WEARERNUMBER\n";
		sql += "  end) WEARERNUMBER,\n";
		sql += "  RT.NUMBERVALUE1 QTYEDITABLE,\n";
		sql += "  RT.NUMBERVALUE2 CHGEDITABLE,\n";
		// Same positional rule as the old price: NEWRENTPRICE exists only when the flag is set.
		if ( calculatePLPCPrices )
		{
			sql += "case when NEWPLPC.CUSTOMER_ID is not null then\n";
			sql += "       PACK_PRICE.RENT_PRICE(NEWPLPC.CUSTOMER_ID,\n";
			sql += "                             NEWPLPC.PRODUCT_ID,\n";
			sql += "                             NEWPLPC.SIZEDEFINITION_ID,\n";
			sql += "                             NEWPLPC.FINISHINGMETHOD_ID,\n";
			sql += "                             sysdate,\n";
			sql += "                             RT.NUMBERVALUE2)\n";
			sql += "       else null end NEWRENTPRICE,\n";		
		}
		sql += "  WINV.WEARERINVENTORY_ID,\n";
		sql += "  WINV.CHANGESPERWEEK,\n";
		sql += "  WINV.CIRCINVENTORY,\n";
		sql += "  WINV.PRODUCT_ID,\n";
		sql += "  (select P.CODE from PRODUCT P where P.PRODUCT_ID = WINV.PRODUCT_ID) as PRODUCTCODE,\n";
		sql += "  (select PD.DESCRIPTION from PRODUCT_DESC PD where PD.LANGUAGE_ID = ? and PD.PRODUCT_ID = WINV.PRODUCT_ID) as PRODUCTDESCRIPTION,\n";
		sql += "  WINV.SIZEDEFINITION_ID,\n";
		sql += "  (select S.CODE from SIZEDEFINITION S where S.SIZEDEFINITION_ID = WINV.SIZEDEFINITION_ID) as SIZECODE,\n";
		sql += "  (select SD.DESCRIPTION from SIZEDEFINITION_DESC SD where SD.SIZEDEFINITION_ID = WINV.SIZEDEFINITION_ID and SD.LANGUAGE_ID = ?) as SIZEDESCRIPTION,\n";
		// Taken from the CTE so the per-type choice of template column is applied once.
		sql += "  R.EMBLTEMPLATE EMBLEMTEMPLATE_ID,\n";
		sql += "  RT.DOUBLEVALUE1 ADJAMT,\n";
		sql += "  RT.DOUBLEVALUE2 BASEAMT,\n";
		sql += "  (case when RT.ROUTETRANSACTIONTYPE_ID = 300 then RT.STRINGVALUE1\n";
		sql += "    else W.FULLNAME\n";
		sql += "    end) WEARERFULLNAME,\n";
		sql += "  (case when RT.ROUTETRANSACTIONTYPE_ID = 300 then RT.STRINGVALUE2\n";
		sql += "    else W.EMBLEMNAME\n";
		sql += "   end) WEAREREMBLEMNAME,\n";
		sql += "  (case when RT.ROUTETRANSACTIONTYPE_ID = 300 then RT.STRINGVALUE3\n";
		sql += "     else W.SEARCHNAME\n";
		sql += "   end) WEARERSEARCHNAME,\n";
		sql += "  (case when RT.ROUTETRANSACTIONTYPE_ID = 300 then RT.STRINGVALUE4\n";
		sql += "     else W.FIRSTNAME\n";
		sql += "   end) WEARERFIRSTNAME,\n";
		sql += "  (case when RT.ROUTETRANSACTIONTYPE_ID in (300,302) then RT.STRINGVALUE5\n";
		sql += "    else W.REMARK\n";
		sql += "   end) WEARERREMARK,\n";
		sql += "  (case when RT.ROUTETRANSACTIONTYPE_ID = 300 then RT.STRINGVALUE8\n";
		sql += "    else W.CUSTOMEREMPLOYEENUMBER\n";
		sql += "   end) CUSTOMEREMPLOYEENUMBER,\n";
		sql += "  RT.NUMBERVALUE9,\n";
		sql += "  W.SEX,\n";
		sql += "  W.MYGENDER,\n";
		sql += "  RT.STRINGVALUE6 WORKORDERREF,\n";
		sql += "  RT.STRINGVALUE7 WORKORDERREMARK,\n";
		sql += "  WE.WEAREREMPLOYMENT_ID,\n";
		sql += "  (case when RT.ROUTETRANSACTIONTYPE_ID in (300,302) then RT.STRINGVALUE9\n";
		sql += "    else LO.BANK\n";
		sql += "   end) WEARERBANK,\n";
		sql += "  (case when RT.ROUTETRANSACTIONTYPE_ID in (300,302) then RT.STRINGVALUE10\n";
		sql += "    else LO.LOCKER\n";
		sql += "   end) WEARERLOCKER,\n";
		sql += "  (case when RT.ROUTETRANSACTIONTYPE_ID = 300 then\n";
		sql += "  \t\t\t(select WFRT.DESCRIPTION from WEARERFUNCTION WFRT where WFRT.WEARERFUNCTION_ID = RT.NUMBERVALUE10)\n";
		sql += "   else (select WF.DESCRIPTION from WEARERFUNCTION WF where WF.WEARERFUNCTION_ID = WE.WEARERFUNCTION_ID)\n";
		sql += "   end) WEARERFUNCTIONDESCRIPTION,\n";
		sql += "   ET.CODE,\n";
		sql += "   ET.DESCRIPTION,\n";
		sql += "   NEWPLPC.PRODUCTLISTPERCUSTOMER_ID,\n";
		sql += "   NEWPLPC.MINIMUMTURNAROUND,\n";
		sql += "   NEWPLPC.STRAIGHTEVENEXCHANGE,\n";
		sql += "   NEWPLPC.DELAYEDEVENEXCHANGE,\n";
		sql += "   NEWPLPC.DEEDELIVERYSCHEME_ID,\n";
		// Product, size and finishing method prefer the values stored on the transaction and fall
		// back to the directly linked inventory row WI, which is distinct from WINV derived in the
		// CTE.
		sql += "   coalesce(RT.NUMBERVALUE3, PWI.PRODUCT_ID) PRODUCT_ID,\n";
		sql += "   coalesce(P.CODE, PWI.CODE) PROD_CODE,\n";
		sql += "   coalesce(P.TYPEOFMERCHANDISE, PWI.TYPEOFMERCHANDISE) TOM,\n";
		// Descriptions follow the same fallback; each side binds its own language marker, hence
		// two markers per coalesce.
		sql += "   coalesce((select PD.DESCRIPTION from PRODUCT_DESC PD where PD.PRODUCT_ID = P.PRODUCT_ID and PD.LANGUAGE_ID = ?),\n";
		sql += "   \t\t\t\t(select PD.DESCRIPTION from PRODUCT_DESC PD where PD.PRODUCT_ID = PWI.PRODUCT_ID and PD.LANGUAGE_ID = ?)),\n";
		sql += "   coalesce(RT.NUMBERVALUE4, WI.SIZEDEFINITION_ID) SIZEDEFINITION_ID,\n";
		sql += "   coalesce(SD.CODE, (select SDWI.CODE from SIZEDEFINITION SDWI where SDWI.SIZEDEFINITION_ID = WI.SIZEDEFINITION_ID)) SD_CODE,\n";
		sql += "   coalesce((select SDD.DESCRIPTION from SIZEDEFINITION_DESC SDD where SDD.SIZEDEFINITION_ID = SD.SIZEDEFINITION_ID and SDD.LANGUAGE_ID = ?),\n";
		sql += "             (select SDD.DESCRIPTION from SIZEDEFINITION_DESC SDD where SDD.SIZEDEFINITION_ID = WI.SIZEDEFINITION_ID and SDD.LANGUAGE_ID = ?)),\n";
		sql += "   coalesce(RT.NUMBERVALUE5, WI.FINISHINGMETHOD_ID) FINISHINGMETHOD_ID,\n";
		sql += "   coalesce(FM.CODE, (select FMWI.CODE from FINISHINGMETHOD FMWI where FMWI.FINISHINGMETHOD_ID = WI.FINISHINGMETHOD_ID)) FM_CODE,\n";
		sql += "   coalesce((select FDD.DESCRIPTION from FINISHINGMETHOD_DESC FDD where FDD.FINISHINGMETHOD_ID = FM.FINISHINGMETHOD_ID and FDD.LANGUAGE_ID = ?),\n";
		sql += "              (select FDD.DESCRIPTION from FINISHINGMETHOD_DESC FDD where FDD.FINISHINGMETHOD_ID = WI.FINISHINGMETHOD_ID and FDD.LANGUAGE_ID = ?)),\n";
		sql += "   RT.CREATIONSYSTEMUSER_ID,\n";
		sql += "   RT.PDACREATIONTIMESTAMP,\n";
		sql += "   RT.IMPORTEDTIMESTAMP,\n";
		sql += "   RT.APPROVEDBYSYSTEMUSER_ID,\n";
		sql += "   RT.APPROVALTIMESTAMP,\n";
		sql += "   RT.SYSTEMUSER_ID,\n";
		sql += "   RT.TIMESTAMP,\n";
		sql += "   RT.PROCESSEDBYUSER_ID,\n";
		sql += "   RT.PROCESSEDTIMESTAMP,\n";
		sql += "   RT.PROCESSEDSTATUS,\n";
		sql += "   RT.PROCESSERRORMESSAGE,\n";
		sql += "   RT.WORKORDERNUMBER,\n";
		sql += "   RT.DOUBLEVALUE3,\n";
		// The quality grade id is stored in a double column and compared directly against the id.
		sql += "   (select QGD.DESCRIPTION from QUALITYGRADE_DESC QGD where QGD.QUALITYGRADE_ID = RT.DOUBLEVALUE3 and QGD.LANGUAGE_ID = ?),\n";
		sql += "   RT.STRINGVALUE1,\n";
		sql += "   RT.NUMBERVALUE11\n";
		sql += "from ROUTETRANSACTION RT\n"; 
		sql += "join ROUTETRANSACTIONTYPE RTT on RTT.ROUTETRANSACTIONTYPE_ID = RT.ROUTETRANSACTIONTYPE_ID\n";
		sql += "join RTINFO R on RT.ROUTETRANSACTION_ID = R.ROUTETRANSACTION_ID\n";
		sql += "left outer join CUSTOMER C on C.CUSTOMER_ID = R.CUSTOMERID\n";
		sql += "left outer join WEARER W on RT.WEARER_ID = W.WEARER_ID\n";
		sql += "left outer join WEARERINVENTORY WINV on WINV.WEARERINVENTORY_ID = R.WIID\n";
		sql += "left outer join WEAREREMPLOYMENT WE on WE.WEAREREMPLOYMENT_ID = WINV.WEAREREMPLOYMENT_ID\n";
		sql += "left outer join LOCKER LO on LO.LOCKER_ID = WE.LOCKER_ID\n";
		sql += "left outer join EMBLEMTEMPLATE ET on ET.EMBLEMTEMPLATE_ID = R.EMBLTEMPLATE\n";
		sql += "left outer join PRODUCTLISTPERCUSTOMER NEWPLPC on NEWPLPC.PRODUCTLISTPERCUSTOMER_ID = RT.PLPC_ID\n";
		sql += "left outer join PRODUCTLISTPERCUSTOMER OLDPLPC on OLDPLPC.PRODUCTLISTPERCUSTOMER_ID = RT.OLDPLPC_ID\n";
		sql += "left outer join PRODUCT OLDPRODUCT on OLDPRODUCT.PRODUCT_ID = OLDPLPC.PRODUCT_ID\n";
		sql += "left outer join DELIVERYPOINT DP on R.DELIVERYPOINT_ID = DP.DELIVERYPOINT_ID\n";
		sql += "left outer join PRODUCT P on P.PRODUCT_ID = RT.NUMBERVALUE3\n";
		sql += "left outer join SIZEDEFINITION SD on SD.SIZEDEFINITION_ID = RT.NUMBERVALUE4\n";
		sql += "left outer join FINISHINGMETHOD FM on FM.FINISHINGMETHOD_ID = RT.NUMBERVALUE5\n";
		sql += "left outer join WEARERINVENTORY WI on RT.WEARERINVENTORY_ID = WI.WEARERINVENTORY_ID\n";
		// No trailing newline or order by; callers appending clauses must add their own separator.
		sql += "left outer join PRODUCT PWI on PWI.PRODUCT_ID = WI.PRODUCT_ID";
	    return sql;
	}
}
