package obvatia.dal.contract;
import obvatia.bl.contract.Contract;
import obvatia.dal.PersistenceDelegate;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSStringUtils;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import org.springframework.stereotype.Repository;

@Repository
public class PDContract extends PersistenceDelegate<Contract>{
	
	/**
	 * Copies each price row that was current just before the cut-off date into a new row with a
	 * raised price, so older rows stay as history. Parameters in order: percentage, round factor,
	 * round factor, new start date, user id, timestamp, cut-off date, price list id, price type.
	 */
	private PreparedStatement prepareWashUpdateContractPrices(Connection con) throws Exception{
		return con.prepareStatement("insert into generalwashprice (generalwashprice_id, generalpricelist_id, product_id, sizedefinition_id, finishingmethod_id,\n" + 
				"                              price, startdate, pricetype, systemuser_id, timestamp)\n" + 
				"select seq_generalwashprice.nextval, generalpricelist_id, product_id, sizedefinition_id, finishingmethod_id,\n" + 
				"        round(price*(100 + ?)*?/100)/?, ?, ?, ?, ? \n" + 
				"from generalwashprice w\n" + 
				"where w.startdate = (select max(ww.startdate) from generalwashprice ww\n" + 
				"                      where ww.startdate < ? and\n" + 
				"                            ww.generalpricelist_id = w.generalpricelist_id and\n" + 
				"                            ww.product_id = w.product_id and\n" + 
				"                            ww.sizedefinition_id = w.sizedefinition_id and\n" + 
				"                            ww.finishingmethod_id = w.finishingmethod_id and\n" + 
				"                            ww.pricetype = w.pricetype)\n" + 
				"and w.generalpricelist_id = ? and w.pricetype = ? ");
	}
	
	/**
	 * Changes per week, type of rent, invoice frequency and size billing group are copied
	 * unchanged; only the price is scaled. Parameters: percentage, factor, factor, start date,
	 * user id, timestamp, cut-off date, price list id.
	 */
	private PreparedStatement prepareRentUpdateContractPrices(Connection con) throws Exception{
		return con.prepareStatement("insert into generalrentprice (generalrentprice_id, generalpricelist_id, product_id, sizedefinition_id, finishingmethod_id,\n" + 
				"                              price, startdate, changesperweek, typeofrent, systemuser_id, timestamp, INVOICEFREQUENCYNUMBER, SIZEBILLINGGROUP_ID)\n" + 
				"select seq_generalrentprice.nextval, generalpricelist_id, product_id, sizedefinition_id, finishingmethod_id,\n" + 
				"        round(price*(100 + ?)*?/100)/?, ?, changesperweek, typeofrent, ?, ?, INVOICEFREQUENCYNUMBER, SIZEBILLINGGROUP_ID\n" + 
				"from generalrentprice w\n" + 
				"where w.startdate = (select max(ww.startdate) from generalrentprice ww\n" + 
				"                      where ww.startdate < ? and\n" + 
				"                            ww.generalpricelist_id = w.generalpricelist_id and\n" + 
                "                            ww.product_id = w.product_id and\n" +
                "                            ww.sizedefinition_id = w.sizedefinition_id and\n" +
                "                            ww.finishingmethod_id = w.finishingmethod_id and\n" +
                "                            ww.changesperweek = w.changesperweek and\n" +
                "                            ww.typeofrent = w.typeofrent and" +
                "                            ww.INVOICEFREQUENCYNUMBER = w.INVOICEFREQUENCYNUMBER)\n" + 
                "and w.generalpricelist_id = ?");
	}

	private PreparedStatement prepareReplacementUpdateContractPrices(Connection con) throws Exception{
		return con.prepareStatement("insert into generalreplacementprice (generalreplacementprice_id, generalpricelist_id, product_id, sizedefinition_id,\n" + 
				"                              price, startdate, systemuser_id, timestamp, SIZEBILLINGGROUP_ID)\n" + 
				"select seq_generalreplacementprice.nextval, generalpricelist_id, product_id, sizedefinition_id, \n" +
				"        round(price*(100 + ?)*?/100)/?, ?, ?, ?, SIZEBILLINGGROUP_ID\n" + 
				"from generalreplacementprice w\n" + 
				"where w.startdate = (select max(ww.startdate) from generalreplacementprice ww\n" + 
			    "                      where ww.startdate < ? and\n" + 
				"                            ww.generalpricelist_id = w.generalpricelist_id and\n" + 
                "                            ww.product_id = w.product_id and\n" +
                "                            ww.sizedefinition_id = w.sizedefinition_id)\n" +
				"and w.generalpricelist_id = ?");
	}

	private PreparedStatement prepareSalesUpdateContractPrices(Connection con) throws Exception{
		return con.prepareStatement("insert into generalsalesprice (generalsalesprice_id, generalpricelist_id, product_id, sizedefinition_id,\n" + 
				"                              price, startdate, systemuser_id, timestamp, SIZEBILLINGGROUP_ID)\n" + 
				"select seq_generalsalesprice.nextval, generalpricelist_id, product_id, sizedefinition_id, \n" +
				"        round(price*(100 + ?)*?/100)/?, ?, ?, ?, SIZEBILLINGGROUP_ID\n" + 
				"from generalsalesprice w\n" + 
				"where w.startdate = (select max(ww.startdate) from generalsalesprice ww\n" + 
			    "                      where ww.startdate < ? and\n" + 
				"                            ww.generalpricelist_id = w.generalpricelist_id and\n" + 
                "                            ww.product_id = w.product_id and\n" +
                "                            ww.sizedefinition_id = w.sizedefinition_id)\n" +
				"and w.generalpricelist_id = ?");
	}
	private PreparedStatement prepareWeightUpdateContractPrices(Connection con) throws Exception{
		// Soil is part of the key and is copied, so soiled and clean weights are raised
		// separately.
		return con.prepareStatement("insert into generalweightprice (generalweightprice_id, generalpricelist_id, weighingcategory_id, \n" + 
				"                              price, startdate, soil, systemuser_id, timestamp)\n" + 
				"select seq_generalweightprice.nextval, generalpricelist_id, weighingcategory_id, \n" + 
				"        round(price*(100 + ?)*?/100)/?, ?, soil, ?, ?\n" + 
				"from generalweightprice w\n" + 
				"where w.startdate = (select max(ww.startdate) from generalweightprice ww\n" + 
				"                      where ww.startdate < ? and\n" + 
				"                            ww.generalpricelist_id = w.generalpricelist_id and\n" + 
                "                            ww.weighingcategory_id = w.weighingcategory_id and\n" +
                "                            ww.soil = w.soil)\n" +
				"and w.generalpricelist_id = ?");
	}
	/**
	 * Both price and price per minute are raised with the same formula, so this statement takes
	 * three more parameters than the others: percentage, factor, factor, percentage, factor,
	 * factor, start date, user id, timestamp, cut-off date, price list id.
	 */
	private PreparedStatement prepareRepairUpdateContractPrices(Connection con) throws Exception{
	    return con.prepareStatement("insert into generalrepairprice (generalrepairprice_id, generalpricelist_id, repairtype_id, \n" + 
				"                              price, startdate, priceperminute, systemuser_id, timestamp)\n" + 
				"select seq_generalrepairprice.nextval, generalpricelist_id, repairtype_id, \n" + 
				"        round(price*(100 + ?)*?/100)/?, ?, round(priceperminute*(100 + ?)*?/100)/?, ?, ?\n" + 
				"from generalrepairprice w\n" + 
				"where w.startdate = (select max(ww.startdate) from generalrepairprice ww\n" + 
				"                      where ww.startdate < ? and\n" + 
				"                            ww.generalpricelist_id = w.generalpricelist_id and\n" + 
				"                            ww.repairtype_id = w.repairtype_id)\n" +
				"and w.generalpricelist_id = ?");
	}
	private PreparedStatement prepareEmblemUpdateContractPrices(Connection con) throws Exception{
	    return con.prepareStatement("insert into generalemblemprice (generalemblemprice_id, generalpricelist_id, product_id, sizedefinition_id,\n" + 
				"                              price, startdate, systemuser_id, timestamp)\n" + 
				"select seq_generalemblemprice.nextval, generalpricelist_id, product_id, sizedefinition_id, \n" + 
				"        round(price*(100 + ?)*?/100)/?, ?, ?, ?\n" + 
				"from generalemblemprice w\n" + 
				"where w.startdate = (select max(ww.startdate) from generalemblemprice ww\n" + 
				"                      where ww.startdate < ? and\n" + 
				"                            ww.generalpricelist_id = w.generalpricelist_id and\n" + 
                "                            ww.product_id = w.product_id and\n" +
                "                            ww.sizedefinition_id = w.sizedefinition_id)\n" +
				"and w.generalpricelist_id = ?");
	}
	private PreparedStatement prepareInsuranceUpdateContractPrices(Connection con) throws Exception{
	    return con.prepareStatement("insert into generalinsuranceprice (generalinsuranceprice_id, generalpricelist_id, product_id, sizedefinition_id, finishingmethod_id,\n" + 
				"                              price, startdate, systemuser_id, timestamp)\n" + 
				"select seq_generalinsuranceprice.nextval, generalpricelist_id, product_id, sizedefinition_id, finishingmethod_id,\n" + 
				"        round(price*(100 + ?)*?/100)/?, ?, ?, ?\n" + 
				"from generalinsuranceprice w\n" + 
				"where w.startdate = (select max(ww.startdate) from generalinsuranceprice ww\n" + 
				"                      where ww.startdate < ? and\n" + 
				"                            ww.generalpricelist_id = w.generalpricelist_id and\n" + 
                "                            ww.product_id = w.product_id and\n" +
                "                            ww.sizedefinition_id = w.sizedefinition_id and\n" +
                "                            ww.finishingmethod_id = w.finishingmethod_id)\n" +
				"and w.generalpricelist_id = ?");
	}
	private PreparedStatement prepareSpecialUpdateContractPrices(Connection con) throws Exception{
		// Only the fixed price is scaled; percentage, minimum amount and maximum amount are copied
		// as they are.
		return con.prepareStatement("insert into generalspecialchargeprice (generalspecialchargeprice_id, generalpricelist_id, specialcharge_id,\n" + 
				"                              price, percentage, startdate, minimumamount, maximumamount, systemuser_id, timestamp)\n" + 
				"select seq_generalspecialchargeprice.nextval, generalpricelist_id, specialcharge_id,\n" + 
				"        round(price*(100 + ?)*?/100)/?, percentage, ?, minimumamount, maximumamount, ?, ?\n" + 
				"from generalspecialchargeprice gs\n" + 
				"where gs.startdate = (select max(ms.startdate) from generalspecialchargeprice ms\n" + 
				"                      where ms.startdate < ? and\n" + 
				"                            ms.generalpricelist_id = gs.generalpricelist_id and\n" + 
				"                            ms.specialcharge_id = gs.specialcharge_id)\n" + 
				"and gs.generalpricelist_id = ?");
	}

	/**
	 * Update the special charge per size article prices for a Contract.
	 * 
	 * 
	 * @param con the database connection.
	 * @return the update statement.
	 * @throws Exception if an error occurs.
	 */
	private PreparedStatement prepareSpecialSizeChargeUpdateContractPrices(Connection con) throws Exception{
		return con.prepareStatement( "insert into GENERALSPECSIZECHARGEPRICE(GENERALSPECSIZECHARGEPRICE_id, generalpricelist_id, product_id, sizedefinition_id,\n" + 
				"                              price, startdate, systemuser_id, timestamp)\n" + 
				"select seq_GENERALSPECSIZECHARGEPRICE.nextval, generalpricelist_id, product_id, sizedefinition_id,\n" + 
				"        round(price*(100 + ?)*?/100)/?, ?, ?, ?\n" + 
				"from GENERALSPECSIZECHARGEPRICE gs\n" + 
				"where gs.startdate = (select max(ms.startdate) from GENERALSPECSIZECHARGEPRICE ms\n" + 
				"                      where ms.startdate < ? and\n" + 
				"                            ms.generalpricelist_id = gs.generalpricelist_id and\n" + 
				"                            ms.product_id = gs.product_id and\n" + 
				"                          ms.sizedefinition_id = gs.sizedefinition_id)\n" + 
				"and gs.generalpricelist_id = ?"
				);
	}
	
	   /**
	    * Price component is part of the copied row but not of the key in the subquery. Components
	    * that share product and size all follow the same latest start date.
	    */
	   private PreparedStatement prepareBudgetProtectionUpdateContractPrices(Connection con) throws Exception{
	        return con.prepareStatement("insert into GENERALBGPROTECTIONPRICE\r\n" +
	                "  (GENERALBGPROTECTIONPRICE_ID,\r\n" + 
	                "   GENERALPRICELIST_ID,\r\n" + 
	                "   PRODUCT_ID,\r\n" + 
	                "   SIZEDEFINITION_ID,\r\n" + 
                    "\t\tPRICECOMPONENT,\r\n" +
	                "   PRICE,\r\n" + 
	                "   STARTDATE,\r\n" + 
	                "   SYSTEMUSER_ID,\r\n" + 
	                "   timestamp)\r\n" + 
	                "  select SEQ_GENERALBGPROTECTIONPRICE.NEXTVAL,\r\n" + 
	                "         GENERALPRICELIST_ID,\r\n" + 
	                "         PRODUCT_ID,\r\n" + 
	                "         SIZEDEFINITION_ID,\r\n" + 
                    "\t\t\t\t\tPRICECOMPONENT,\r\n" +
	                "         ROUND(PRICE * (100 + ?) * ? / 100) / ?,\r\n" + 
	                "         ?,\r\n" + 
	                "         ?,\r\n" + 
	                "         ?\r\n" + 
	                "    from GENERALBGPROTECTIONPRICE W\r\n" + 
	                "   where W.STARTDATE =\r\n" + 
	                "         (select max(WW.STARTDATE)\r\n" + 
	                "            from GENERALBGPROTECTIONPRICE WW\r\n" + 
	                "           where WW.STARTDATE < ?\r\n" + 
	                "             and WW.GENERALPRICELIST_ID = W.GENERALPRICELIST_ID\r\n" + 
	                "             and WW.PRODUCT_ID = W.PRODUCT_ID\r\n" + 
	                "             and WW.SIZEDEFINITION_ID = W.SIZEDEFINITION_ID)\r\n" + 
	                "     and W.GENERALPRICELIST_ID = ?");
            }
	   
	   /**
	    * Selects through the contract instead of a price list. The last two parameters are the
	    * contract id and the rent emblem flag, so rented and non-rented templates are raised in
	    * separate runs.
	    */
	   private PreparedStatement prepareContractEmbTempPrices(Connection con) throws SQLException {
	        return con.prepareStatement("insert into CONTRACTEMBTEMPPRICE\r\n" +
	                "  (CONTRACTEMBTEMPPRICE_ID,\r\n" + 
	                "   CONTRACTEMBTEMP_ID,\r\n" + 
	                "   PRICE,\r\n" + 
	                "   STARTDATE,\r\n" + 
	                "   SYSTEMUSER_ID,\r\n" + 
	                "   timestamp)\r\n" + 
	                "  select SEQ_CONTRACTEMBTEMPPRICE.NEXTVAL,\r\n" + 
	                "       W.CONTRACTEMBTEMP_ID,\r\n" + 
	                "       ROUND(PRICE * (100 + ?) * ? / 100) / ?,\r\n" + 
	                "       ?,\r\n" + 
	                "       ?,\r\n" + 
	                "       ?\r\n" + 
	                "  from CONTRACTEMBTEMPPRICE W, CONTRACTEMBTEMP CET\r\n" + 
	                " where W.CONTRACTEMBTEMP_ID = CET.CONTRACTEMBTEMP_ID\r\n" + 
	                "   and W.STARTDATE =\r\n" + 
	                "       (select max(WW.STARTDATE)\r\n" + 
	                "          from CONTRACTEMBTEMPPRICE WW\r\n" + 
	                "         where WW.STARTDATE < ?\r\n" + 
	                "           and WW.CONTRACTEMBTEMP_ID = W.CONTRACTEMBTEMP_ID)\r\n" + 
	                "   and CET.CONTRACT_ID = ?\r\n" + 
	                "   and CET.RENTEMBLEM = ?");


	    }
	   
	   /**
	    * Template lines are reached through their template's contract; there is no rent emblem
	    * filter here, so every line of the contract is raised in one run.
	    */
	   private PreparedStatement prepareContractEmbTempLinePrices(Connection con) throws SQLException {
	       return con.prepareStatement("insert into CONTRACTEMBTEMPLINEPRICE\r\n" +
	                "  (CONTRACTEMBTEMPLINEPRICE_ID,\r\n" + 
	                "   CONTRACTEMBTEMPLINE_ID,\r\n" + 
	                "   PRICE,\r\n" + 
	                "   STARTDATE,\r\n" + 
	                "   SYSTEMUSER_ID,\r\n" + 
	                "   timestamp)\r\n" + 
	                "  select SEQ_CONTRACTEMBTEMPLINEPRICE.NEXTVAL,\r\n" + 
	                "       W.CONTRACTEMBTEMPLINE_ID,\r\n" + 
	                "       ROUND(PRICE * (100 + ?) * ? / 100) / ?,\r\n" + 
	                "       ?,\r\n" + 
	                "       ?,\r\n" + 
	                "       ?\r\n" + 
	                "  from CONTRACTEMBTEMPLINEPRICE W,\r\n" + 
	                "       CONTRACTEMBTEMPLINE      CEL,\r\n" + 
	                "       CONTRACTEMBTEMP          CET\r\n" + 
	                " where W.CONTRACTEMBTEMPLINE_ID = CEL.CONTRACTEMBTEMPLINE_ID\r\n" + 
	                "   and CEL.CONTRACTEMBTEMP_ID = CET.CONTRACTEMBTEMP_ID\r\n" + 
	                "   and W.STARTDATE =\r\n" + 
	                "       (select max(WW.STARTDATE)\r\n" + 
	                "          from CONTRACTEMBTEMPLINEPRICE WW\r\n" + 
	                "         where WW.STARTDATE < ?\r\n" + 
	                "           and WW.CONTRACTEMBTEMPLINE_ID = W.CONTRACTEMBTEMPLINE_ID)\r\n" + 
	                "   and CET.CONTRACT_ID = ?");
	    }
	/*--------------------------------------- utils ------------------------------------------*/
	
	/**
	 * Get the rounding factor for a percentage with a specified number of decimals.
	 * 
	 * @param decimals the number of decimal positions.
	 * @return the rounding factor.
	 */
	private int getRoundFactor(int decimals){
		// Gives 10^decimals, for example 2 gives 100. Zero or negative decimals give 1, which
		// rounds to whole units. Above 9 decimals the product wraps past the int range.
		int val = 1;
		if (decimals < 1){
			return val;
		}
		for (int i = 1; i <= decimals; i++){
			val = val * 10;
		}
		return val;
	}
	
	private String getMessageDuplicateIndex(String contractCode, String priceListCode, String priceType){
		return getResourceBundle("Contract_Res").getString("msgDuplicatePrice")+ " " + contractCode + "/" + priceListCode + "/" + priceType;
	}
	
	private String getMessageUpdateContractPrices(String contractCode, String priceListCode, String priceType, double perc, int rows, Date nextDate, String agreed){
	    // A null price list code means no percentage was found, and a short message is returned in
	    // place of the table row.
	    if (priceListCode == null){
	        return contractCode + " " + getResourceBundle("Contract_Res").getString("msgNo_percentages");
	    }
        // The column widths here must match the header and the skip line so the report lines up:
        // 15, 10, 6, 12, 12, 6 and 20.
        return ABSStringUtils.rightPad(contractCode, 15, ' ') + " " + ABSStringUtils.rightPad(priceListCode, 10, ' ') + " " + ABSStringUtils.rightPad("  " + agreed, 6, ' ') +  " " + ABSStringUtils.rightPad(priceType, 12, ' ') + " " + ABSStringUtils.LeftPad(ABSDateUtils.formatDoubleValue(perc, 2, 4) + "%", 12, ' ') + " " +  ABSStringUtils.LeftPad(""+rows, 6, ' ')  + " " + ABSStringUtils.LeftPad(""+nextDate, 20, ' ');
	}

	private String getMessageSkipContractPrices(String contractCode, String priceListCode, String priceType, String agreed){
        // Uses the same first four columns as the update line so skipped rows line up under the
        // header.
        return ABSStringUtils.rightPad(contractCode, 15, ' ') + " " + ABSStringUtils.rightPad(priceListCode, 10, ' ') + " " + ABSStringUtils.rightPad("  " + agreed, 6, ' ') +  " " + ABSStringUtils.rightPad(priceType, 12, ' ') + " ===== skipped ===== ";
    }

	private String getHeaderUpdateContractPrices(){
		ABSResourceBundle res = getResourceBundle("Contract_Res");
	    // The last column is right-padded here but left-padded in the data rows, so headings sit
	    // left while dates sit right.
	    return ABSStringUtils.rightPad(res.getString("msgContract"), 15, ' ') + " " + ABSStringUtils.rightPad(res.getString("msgPrice_List"), 10, ' ') + " " + ABSStringUtils.rightPad(res.getString("colAgreed"), 6, ' ') +  " " + ABSStringUtils.rightPad(res.getString("msgPrice_Type"), 12, ' ') + " " + ABSStringUtils.LeftPad(res.getString("msgPercentage"), 12, ' ') + " " +  ABSStringUtils.LeftPad(res.getString("msgNo_rows"), 6, ' ')  + " " + ABSStringUtils.rightPad(res.getString("msgNext_Scheduled_Date"), 20, ' ');
	}
	
	private String getLineUpdateContractPrices(){
		// 87 is the full row width: the column widths 15+10+6+12+12+6+20 = 81, plus six separating
		// spaces.
		return  ABSStringUtils.rightPad("-", 87, '-');
	}
}
