package obvatia.dal.customer;
import obvatia.bl.DescriptionObject;
import obvatia.bl.HelperService;
import obvatia.bl.billing.SoilCount;
import obvatia.bl.billing.SoilCountLine;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public class PDProductListPerCustomer extends PersistenceDelegate<ProductListPerCustomer> {

	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

	/**
	 * Builds one SQL statement whose shape depends on the DEFAULTSOILPRODUCTS setting (1, 2 or 3)
	 * and the flags, then binds parameters in exactly the order the placeholders were appended.
	 * Any change to a fragment must be mirrored in the binding blocks below, or parameters shift
	 * onto the wrong placeholders. Returns product/size/finishing-method combinations for the
	 * customer that no given soil count line covers yet.
	 */
	public ArrayList getCollectionForSoilCountInternalCalc(long dipID, long customerID, Date date, SoilCount soilCount, boolean alsoLoanProducts, boolean calledFromCleanroomBatch, long washingProcessID, boolean internalCalcAndBatchJobCombination) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList resultArrayList = null;
		String sqlStatement = null;
		List lines = soilCount.getAllSoilLines();
		long departmentID = -1;
		long currentPlantDepartmentID = getSession().getCurrentPlantDepartmentID();
		long currentBusinessUnitID = getSession().getCurrentBusinessUnit().getID();
		// A non-empty list shorter than 50 is padded with lines whose ID is -1. The loop runs from
		// the current size up to 50 inclusive, so a list of 10 gains 41 entries and ends at 51.
		// The padding is added to the list returned by the soil count, and every later loop binds
		// one ID per entry.
		if (lines != null && !lines.isEmpty() && lines.size() < 50) {
			for (int i = lines.size(); i <= 50; i++) {
				SoilCountLine emptySCL = new SoilCountLine(-1);
				lines.add(emptySCL);
			}
		}
		// A washing process only filters results in the cleanroom batch. Forcing -1 here makes
		// every "washingProcessID > 0" check below false in all other calls.
		if (!calledFromCleanroomBatch) {
			washingProcessID = -1;
		}
		try {
			int setting = systemSettingsAndModulesMgr.getIntSettingValue("DEFAULTSOILPRODUCTS");
			int soilCountCheckActiveCPL = systemSettingsAndModulesMgr.getIntSettingValue("SOILCOUNTCHECKACTIVECPL");

			//If internalCalc and SOilcount are combined, we need to retrieve the departmentId of the distribution point
			if (internalCalcAndBatchJobCombination) {
				departmentID = HelperService.getIDByCode("DISTRIBUTIONPOINT", "DISTRIBUTIONPOINT_ID", "DEPARTMENT_ID", dipID);
			}
			// Setting 3 reuses this distribution-point query and then adds a wearer-inventory
			// union further down.
			if (setting == 1 || setting == 3) {
				sqlStatement = "select DISTINCT PLPDP.PRODUCT_ID, PLPDP.SIZEDEFINITION_ID, "
						+ "PLPDP.FINISHINGMETHOD_ID, PLPC.DELAYEDEVENEXCHANGE, PLPC.SOILCOUNTMETHOD, 0 "
						+ (((calledFromCleanroomBatch)
						?   ", P.PARENTPRODUCT_ID, (select PARENT_PROD.CODE from PRODUCT PARENT_PROD where PARENT_PROD.PRODUCT_ID = P.PARENTPRODUCT_ID), "
						+  getCFsDescriptionSubSelect("P.PARENTPRODUCT_ID", "PRODUCT")
						+  ",  PLPC.SOILWEIGHT, " + "  (select PS.THEORETICALWEIGHT " + "     from PRODUCTSIZE PS " + "    where PS.PRODUCT_ID = P.PRODUCT_ID "
						+ "      and PS.SIZEDEFINITION_ID = PLPC.SIZEDEFINITION_ID), " + " P.THEORETICALWEIGHT "
						: ""))
						+ "from PRODUCTLISTPERDISTRIBPOINT PLPDP, PRODUCTLISTPERCUSTOMER PLPC, STANDARDDELIVERYLINE SDL "
						+ ((!calledFromCleanroomBatch && setting != 3) ? "" : " , PRODUCT P ")
						+ " where PLPDP.DISTRIBUTIONPOINT_ID = ? and PLPC.CUSTOMER_ID = ? and PLPDP.PRODUCT_ID = PLPC.PRODUCT_ID "
						+ "and SDL.PRODUCTLISTPERDISTRIBPOINT_ID= PLPDP.PRODUCTLISTPERDISTRIBPOINT_ID "
						+ "and SDL.PRODUCTLISTPERCUSTOMER_ID = PLPC.PRODUCTLISTPERCUSTOMER_ID "
						+ "and  PLPDP.FINISHINGMETHOD_ID = PLPC.FINISHINGMETHOD_ID "
						+ "and PLPC.DATEACTIVE <= ? and PLPC.DATEINACTIVE >= ? "
						+ "and PLPC.SOILCOUNTMETHOD in (?, ?) "
						+ "and PLPC.straightevenexchange ='N'";
				// Excludes combinations already present among the given soil count lines.
				// getMultipleIDsClause receives the padded size, so it must produce one
				// placeholder per entry.
				if (lines != null && !lines.isEmpty())
					sqlStatement += " and not exists (select  /*+index(SOILCOUNTLINE XPKSOILCOUNTLINE)*/  SOILCOUNTLINE_ID "
							+ "FROM SOILCOUNTLINE "
							+ "WHERE " + getMultipleIDsClause(lines.size(),"SOILCOUNTLINE_ID")
							+ " AND  PLPDP.PRODUCT_ID = SOILCOUNTLINE.PRODUCT_LINK_ID "
							+ "AND  PLPDP.SIZEDEFINITION_ID = SOILCOUNTLINE.SIZEDEFINITION_LINK_ID "
							+ "AND  PLPDP.FINISHINGMETHOD_ID = SOILCOUNTLINE.FINISHINGMETHOD_ID "
							+ "AND   SOILCOUNTLINE.UNRELATEDLOAN = 'N' )";
				// The two filter variants take different parameter counts: 11 for plant-department
				// validation and 2 for the internal calc filter, as bound below.
				sqlStatement += (internalCalcAndBatchJobCombination ? getSqlForPlantDepartmentValidation() : getSqlForInternalCalcFilterOnPLPC());
				if(calledFromCleanroomBatch || setting == 3) {
					sqlStatement += " and PLPDP.PRODUCT_ID = P.PRODUCT_ID ";
				}
				// The washing process may match directly, through the customer's override or the
				// product default, or through an alternative process. This fragment takes two
				// parameters, both the same ID.
				if(washingProcessID > 0) {
					sqlStatement += " and (NVL(PLPC.WASHINGPROCESS_ID, P.WASHINGPROCESS_ID) = ? "
	    				+ "\t\t\tor exists "
	    				+ "       (select 1 "
	    				+ "          from WASHINGPROCESSALTERNATIVE WPA "
	    				+ "         where WPA.WASHINGPROCESS_ID = ? "
	    				+ "           and WPA.ALTERNATIVEWASHINGPROCESS_ID = NVL(PLPC.WASHINGPROCESS_ID, P.WASHINGPROCESS_ID)) ) ";
				}
				// With a positive value N, the standard delivery line must be active and pass the
				// getdatediff check against -N. With -1 or -2, a positive rental or on-site
				// inventory adjustment up to the date also qualifies, and the check is bound with
				// 0 plus one extra date.
				if (soilCountCheckActiveCPL != 0) {
					sqlStatement += " and (( SDL.DATEACTIVE <= ? and getdatediff(SDL.DATEINACTIVE,?) > ? ) "
							+ ((soilCountCheckActiveCPL == -1) ? " or (select sum(RQA.QUANTITY) from RENTALQTYADJUSTMENT RQA where RQA.PRODUCTLISTPERDISTRIBPOINT_ID = PLPDP.PRODUCTLISTPERDISTRIBPOINT_ID and RQA.ADJUSTMENTDATE <= ?) > 0" : "")
							+ ((soilCountCheckActiveCPL == -2) ? " or (select sum(OSIA.QUANTITY) from ONSITEINVENTORYADJUSTMENT OSIA where OSIA.PRODUCTLISTPERDISTRIBPOINT_ID = PLPDP.PRODUCTLISTPERDISTRIBPOINT_ID and OSIA.INVENTORYDATE <= ?) > 0" : "") + ")";
				}
			}
			// Setting 2 needs no distribution point. The first branch takes the customer's lines
			// excluding the special size. The union-all branch expands special-size lines into
			// every other product size of that product.
			if (setting == 2) {
				sqlStatement = "select DISTINCT PLPC.PRODUCT_ID,PLPC.SIZEDEFINITION_ID,PLPC.FINISHINGMETHOD_ID,PLPC.DELAYEDEVENEXCHANGE, PLPC.SOILCOUNTMETHOD, 0 "
						+ (calledFromCleanroomBatch ? ", P.PARENTPRODUCT_ID, (select PARENT_PROD.CODE from PRODUCT PARENT_PROD where PARENT_PROD.PRODUCT_ID = P.PARENTPRODUCT_ID), " + getCFsDescriptionSubSelect("P.PARENTPRODUCT_ID", "PRODUCT") + ",  PLPC.SOILWEIGHT, "
						+ "  (select PS.THEORETICALWEIGHT "
						+ "     from PRODUCTSIZE PS "
						+ "    where PS.PRODUCT_ID = P.PRODUCT_ID "
						+ "      and PS.SIZEDEFINITION_ID = PLPC.SIZEDEFINITION_ID), "
						+ " P.THEORETICALWEIGHT " : "")
						+ "from PRODUCTLISTPERCUSTOMER PLPC "
						+ (calledFromCleanroomBatch ? " ,PRODUCT P " : "")
						+ "where PLPC.CUSTOMER_ID = ? and  PLPC.DATEACTIVE <= ? "
						+ "and PLPC.DATEINACTIVE >= ? "
						+ "and PLPC.SIZEDEFINITION_ID <> ? "
						+ "and PLPC.SOILCOUNTMETHOD in (?, ?) and PLPC.straightevenexchange ='N' ";
				if (lines != null && !lines.isEmpty())
					sqlStatement += " and not exists (select SOILCOUNTLINE_ID   "
							+ "FROM SOILCOUNTLINE   "
							+ "WHERE " + getMultipleIDsClause(lines.size(),"SOILCOUNTLINE_ID")
							+ " AND        PLPC.PRODUCT_ID = SOILCOUNTLINE.PRODUCT_LINK_ID "
							+ "AND        PLPC.SIZEDEFINITION_ID =        SOILCOUNTLINE.SIZEDEFINITION_LINK_ID "
							+ "AND        PLPC.FINISHINGMETHOD_ID = SOILCOUNTLINE.FINISHINGMETHOD_ID "
							+ "AND        SOILCOUNTLINE.UNRELATEDLOAN = 'N')";
				sqlStatement += (internalCalcAndBatchJobCombination ? getSqlForPlantDepartmentValidation() : getSqlForInternalCalcFilterOnPLPC());
				if(calledFromCleanroomBatch) {
					sqlStatement += " and PLPC.PRODUCT_ID = P.PRODUCT_ID ";
				}
				if(washingProcessID > 0) {
					sqlStatement += " and (NVL(PLPC.WASHINGPROCESS_ID, P.WASHINGPROCESS_ID) = ? "
	    				+ "\t\t\tor exists "
	    				+ "       (select 1 "
	    				+ "          from WASHINGPROCESSALTERNATIVE WPA "
	    				+ "         where WPA.WASHINGPROCESS_ID = ? "
	    				+ "           and WPA.ALTERNATIVEWASHINGPROCESS_ID = NVL(PLPC.WASHINGPROCESS_ID, P.WASHINGPROCESS_ID)) ) ";
				}
				// Because this is UNION ALL, the same combination can come back from both
				// branches. Duplicates are removed while reading results.
				sqlStatement += "union all select DISTINCT PLPC.PRODUCT_ID,B.SIZEDEFINITION_ID,PLPC.FINISHINGMETHOD_ID,PLPC.DELAYEDEVENEXCHANGE, PLPC.SOILCOUNTMETHOD, 0 "
						+ (calledFromCleanroomBatch ? ", P.PARENTPRODUCT_ID, (select PARENT_PROD.CODE from PRODUCT PARENT_PROD where PARENT_PROD.PRODUCT_ID = P.PARENTPRODUCT_ID), " + getCFsDescriptionSubSelect("P.PARENTPRODUCT_ID", "PRODUCT") + ",  PLPC.SOILWEIGHT, "
						+ "  (select PS.THEORETICALWEIGHT "
						+ "     from PRODUCTSIZE PS "
						+ "    where PS.PRODUCT_ID = P.PRODUCT_ID "
						+ "      and PS.SIZEDEFINITION_ID = PLPC.SIZEDEFINITION_ID), "
						+ " P.THEORETICALWEIGHT " : "")
						+ "from PRODUCTLISTPERCUSTOMER PLPC, PRODUCTSIZE B "
						+ (calledFromCleanroomBatch ? " ,PRODUCT P " : "")
						+ "where PLPC.CUSTOMER_ID = ? and "
						+ "      PLPC.DATEACTIVE <= ? and PLPC.DATEINACTIVE >= ? and "
						+ "      PLPC.SOILCOUNTMETHOD in (1, 3) and PLPC.straightevenexchange ='N' "
						+ "      AND PLPC.SIZEDEFINITION_ID = ? "
						+ "      AND PLPC.PRODUCT_ID = B.PRODUCT_ID "
						+ "      AND B.SIZEDEFINITION_ID <> ? ";
				if (lines != null && !lines.isEmpty())
					sqlStatement += "and not exists (select SOILCOUNTLINE_ID "
							+ "FROM SOILCOUNTLINE "
							+ "WHERE " + getMultipleIDsClause(lines.size(),"SOILCOUNTLINE_ID")
							+ " AND PLPC.PRODUCT_ID = SOILCOUNTLINE.PRODUCT_LINK_ID "
							+ "AND B.SIZEDEFINITION_ID = SOILCOUNTLINE.SIZEDEFINITION_LINK_ID "
							+ "AND PLPC.FINISHINGMETHOD_ID = SOILCOUNTLINE.FINISHINGMETHOD_ID "
							+ "AND SOILCOUNTLINE.UNRELATEDLOAN = 'N')";
				sqlStatement += (internalCalcAndBatchJobCombination ? getSqlForPlantDepartmentValidation() : getSqlForInternalCalcFilterOnPLPC());
				if(calledFromCleanroomBatch) {
					sqlStatement += " and PLPC.PRODUCT_ID = P.PRODUCT_ID ";
				}
				if(washingProcessID > 0) {
					sqlStatement += " and (NVL(PLPC.WASHINGPROCESS_ID, P.WASHINGPROCESS_ID) = ? "
	    				+ "\t\t\tor exists "
	    				+ "       (select 1 "
	    				+ "          from WASHINGPROCESSALTERNATIVE WPA "
	    				+ "         where WPA.WASHINGPROCESS_ID = ? "
	    				+ "           and WPA.ALTERNATIVEWASHINGPROCESS_ID = NVL(PLPC.WASHINGPROCESS_ID, P.WASHINGPROCESS_ID)) ) ";
				}
			}
			// Adds combinations held in wearer inventory at the distribution point that have no
			// active standard delivery line there. A customer line with the '*' size counts only
			// when no line exists for the exact size.
			if (setting == 3) {
				sqlStatement = sqlStatement + " UNION "
						+ "select  DISTINCT wi.product_id, \n"
						+ "                WI.Sizedefinition_Id, \n"
						+ "                wi.FINISHINGMETHOD_ID, \n"
						+ "                PLPC.DELAYEDEVENEXCHANGE, \n"
						+ "                PLPC.SOILCOUNTMETHOD,  \n"
						+ "                0 \n"
						+ (calledFromCleanroomBatch ? ", P.PARENTPRODUCT_ID, (select PARENT_PROD.CODE from PRODUCT PARENT_PROD where PARENT_PROD.PRODUCT_ID = P.PARENTPRODUCT_ID), " + getCFsDescriptionSubSelect("P.PARENTPRODUCT_ID", "PRODUCT") + ",  PLPC.SOILWEIGHT, "
						+ "  (select PS.THEORETICALWEIGHT "
						+ "     from PRODUCTSIZE PS "
						+ "    where PS.PRODUCT_ID = P.PRODUCT_ID "
						+ "      and PS.SIZEDEFINITION_ID = PLPC.SIZEDEFINITION_ID), "
						+ " P.THEORETICALWEIGHT " : "")
						+ " from     customer a \n"
						+ ",        department b \n"
						+ ",        distributionpoint c \n"
						+ ",        productlistpercustomer PLPC \n"
						+ ",        product p \n"
						+ ",        wearerinventory wi \n"
						+ ",        weareremployment we \n"
						+ ",        sizedefinition sd \n"
						+ " where    a.customer_id = b.customer_id \n"
						+ "     and b.department_id = c.department_id \n"
						+ "     and PLPC.customer_id = a.customer_id \n"
						+ "     and plpc.product_id=p.product_id \n"
						+ "     and we.distributionpoint_id = c.distributionpoint_id \n     and    wi.weareremployment_id=we.weareremployment_id \n"
						+ "               and wi.product_id = p.product_id \n"
						+ "               and wi.sizedefinition_id=sd.sizedefinition_id \n"
						+ "               and wi.dateactive <= ? \n"
						+ "               and wi.dateinactive >= ? \n"
						+ "               and wi.circinventory+wi.freeofchargeqty > 0 \n"
						+ "     and PLPC.dateactive <= ? \n"
						+ "     and PLPC.dateinactive > ? \n"
						+ "     and not exists ( select 1 "
						+ " from   productlistperdistribpoint plpd,  standarddeliveryline sdl \n"
						+ "             where  plpd.distributionpoint_id = c.distributionpoint_id \n"
						+ "                and plpd.productlistperdistribpoint_id=sdl.productlistperdistribpoint_id \n"
						+ "                and sdl.productlistpercustomer_id=plpc.productlistpercustomer_id \n"
						+ "                and plpd.sizedefinition_id=sd.sizedefinition_id \n"
						+ "                and plpd.product_id = p.product_id \n"
						+ "                and sdl.dateactive <= ? and sdl.dateinactive >= ? ) \n"
						+ "      and PLPC.soilcountmethod  in (1,3) \n"
						+ "      and PLPC.straightevenexchange = 'N' " + "    "
						+ "\n"
						// either the exact size, or the '*' size when the customer has no entry for the exact size
						+ "      and ((PLPC.sizedefinition_id = sd.sizedefinition_id) or \n       "
						+ "(PLPC.sizedefinition_id =  (select sdef.sizedefinition_id \n             from sizedefinition sdef "
						+ " where sdef.code = '*') and not exists ( select 1 from productlistpercustomer plpcs where \n       "
						+ "plpcs.customer_id=a.customer_id and plpcs.product_id=p.product_id and plpcs.sizedefinition_id=sd.sizedefinition_id \n       "
						+ "and plpcs.finishingmethod_id=wi.finishingmethod_id"
						+ "\r\n       and plpcs.dateactive <= ? \n"
						+ "   and plpcs.dateinactive > ? \n       "
						+ ")))"
						+ "      and c.distributionpoint_id = ? \n ";
						// In the cleanroom batch with a washing process, this opens a NOT EXISTS
						// on the soil count's own lines. The explicit-ID subquery is then joined
						// to it with UNION inside the same parentheses.
						if(calledFromCleanroomBatch && washingProcessID > 0) {
							sqlStatement += " and not exists ( ";
							
							sqlStatement += "             select SOILCOUNTLINE_ID          FROM SOILCOUNTLINE         WHERE SOILCOUNT_ID = ?            and SOILCOUNTLINE.PRODUCT_LINK_ID = wi.product_id            and SOILCOUNTLINE.SIZEDEFINITION_LINK_ID = wi.sizedefinition_id            "
									+ "and SOILCOUNTLINE.Finishingmethod_Id = wi.finishingmethod_id "
									+ " and (NVL(PLPC.WASHINGPROCESS_ID, P.WASHINGPROCESS_ID) = ? "
		  							+ "      or exists "
		  							+ "       (select 1 "
		  							+ "          from WASHINGPROCESSALTERNATIVE WPA "
		  							+ "         where WPA.WASHINGPROCESS_ID = ? "
		  							+ "           and WPA.ALTERNATIVEWASHINGPROCESS_ID = NVL(PLPC.WASHINGPROCESS_ID, P.WASHINGPROCESS_ID) ) ) ";

						}
						if (lines != null && !lines.isEmpty()) {
							sqlStatement +=  ((calledFromCleanroomBatch && washingProcessID > 0)?" union ":" and not exists ( ") + " select SOILCOUNTLINE_ID   FROM SOILCOUNTLINE   WHERE " + getMultipleIDsClause(lines.size(),"SOILCOUNTLINE_ID") + "  and SOILCOUNTLINE.PRODUCT_LINK_ID = wi.product_id \n"
									+ "and SOILCOUNTLINE.SIZEDEFINITION_LINK_ID = wi.sizedefinition_id \n"
									+ "and SOILCOUNTLINE.Finishingmethod_Id = wi.finishingmethod_id";
						}
						// Closes whichever NOT EXISTS was opened above. No parenthesis is written
						// when neither part was added.
						if (lines != null && !lines.isEmpty() || (calledFromCleanroomBatch && washingProcessID > 0)) {
							sqlStatement += ") ";
						}
						sqlStatement += (internalCalcAndBatchJobCombination ? getSqlForPlantDepartmentValidation() : getSqlForInternalCalcFilterOnPLPC());
						if(washingProcessID > 0) {
							sqlStatement += " and (NVL(PLPC.WASHINGPROCESS_ID, P.WASHINGPROCESS_ID) = ? "
			    				+ "\t\t\tor exists "
			    				+ "       (select 1 "
			    				+ "          from WASHINGPROCESSALTERNATIVE WPA "
			    				+ "         where WPA.WASHINGPROCESS_ID = ? "
			    				+ "           and WPA.ALTERNATIVEWASHINGPROCESS_ID = NVL(PLPC.WASHINGPROCESS_ID, P.WASHINGPROCESS_ID)) ) ";
						}
			}
			if (alsoLoanProducts) {
				sqlStatement += " union all "
						+ getLoanProductsSql((lines != null && !lines.isEmpty()), (lines != null) ? lines.size() : 0, calledFromCleanroomBatch, washingProcessID, internalCalcAndBatchJobCombination);
			}

			// From here the binding mirrors the build order: select-list parameters first, then
			// the WHERE clause, then each appended fragment.
			stmt = con.prepareStatement(sqlStatement);
			int i = 1;
			if (setting == 1 || setting == 3) {
				// In the cleanroom batch the description sub-select takes the current language as
				// the first parameter of each branch.
				if (calledFromCleanroomBatch) {
					stmt.setLong(i++, getSession().getCurrentLanguage().getID());
				}
				stmt.setLong(i++, dipID);
				stmt.setLong(i++, customerID);
				stmt.setDate(i++, date);
				stmt.setDate(i++, date);
				// These fill the two SOILCOUNTMETHOD IN placeholders. The setting 2 union branch
				// and the setting 3 branch hard-code (1, 3) instead.
				stmt.setLong(i++, 1);
				stmt.setLong(i++, 3);
				if (lines != null && !lines.isEmpty())
					for (int j = 0; j < lines.size(); j++)
						stmt.setLong(i++, ((SoilCountLine) lines.get(j)).getID());

				if (internalCalcAndBatchJobCombination) {
					stmt.setLong(i++, customerID);
					stmt.setLong(i++, currentBusinessUnitID);
					stmt.setLong(i++, departmentID);
					stmt.setLong(i++, currentPlantDepartmentID);
					stmt.setLong(i++, customerID);
					stmt.setLong(i++, currentBusinessUnitID);
					stmt.setLong(i++, departmentID);
					stmt.setLong(i++, currentPlantDepartmentID);
					stmt.setLong(i++, currentPlantDepartmentID);
					stmt.setLong(i++, customerID);
					stmt.setLong(i++, currentBusinessUnitID);
				} else {
					stmt.setLong(i++, currentBusinessUnitID);
					stmt.setLong(i++, currentBusinessUnitID);
				}
				if(washingProcessID > 0) {
					//when is context CleanRoom Batch, we have to consider wasingProcess related rental lines
					stmt.setLong(i++, washingProcessID);
					stmt.setLong(i++, washingProcessID);
				}
				//if soilCountCheckActiveCPL != 0 then include dates
				if (soilCountCheckActiveCPL != 0) {
					stmt.setDate(i++, date);
					stmt.setDate(i++, date);
					// For a positive N this binds -N. For example, a value of 5 binds -5 as the
					// threshold for getdatediff.
					stmt.setInt(i++, (soilCountCheckActiveCPL == -1 || soilCountCheckActiveCPL == -2) ? 0 : -soilCountCheckActiveCPL);
					if (soilCountCheckActiveCPL == -1 || soilCountCheckActiveCPL == -2)
						stmt.setDate(i++, date);
				}
			}
			if (setting == 2) {
				if (calledFromCleanroomBatch) {
					stmt.setLong(i++, getSession().getCurrentLanguage().getID());
				}
				stmt.setLong(i++, customerID);
				stmt.setDate(i++, date);
				stmt.setDate(i++, date);
				stmt.setLong(i++, getSpecialSizeID());
				stmt.setLong(i++, 1);
				stmt.setLong(i++, 3);
				if (lines != null && !lines.isEmpty())
					for (int j = 0; j < lines.size(); j++)
						stmt.setLong(i++, ((SoilCountLine) lines.get(j)).getID());
				if (internalCalcAndBatchJobCombination) {
					stmt.setLong(i++, customerID);
					stmt.setLong(i++, currentBusinessUnitID);
					stmt.setLong(i++, departmentID);
					stmt.setLong(i++, currentPlantDepartmentID);
					stmt.setLong(i++, customerID);
					stmt.setLong(i++, currentBusinessUnitID);
					stmt.setLong(i++, departmentID);
					stmt.setLong(i++, currentPlantDepartmentID);
					stmt.setLong(i++, currentPlantDepartmentID);
					stmt.setLong(i++, customerID);
					stmt.setLong(i++, currentBusinessUnitID);
				} else {
					stmt.setLong(i++, currentBusinessUnitID);
					stmt.setLong(i++, currentBusinessUnitID);
				}
				if(washingProcessID > 0) {
					//when is context CleanRoom Batch, we have to consider wasingProcess related rental lines
					stmt.setLong(i++, washingProcessID);
					stmt.setLong(i++, washingProcessID);
				}
				// From here the parameters belong to the second, union-all branch of setting 2.
				// The special size ID is bound twice, once for the equal test and once for the
				// not-equal test.
				if (calledFromCleanroomBatch) {
					stmt.setLong(i++, getSession().getCurrentLanguage().getID());
				}
				stmt.setLong(i++, customerID);
				stmt.setDate(i++, date);
				stmt.setDate(i++, date);
				stmt.setLong(i++, getSpecialSizeID());
				stmt.setLong(i++, getSpecialSizeID());
				if (lines != null && !lines.isEmpty())
					for (int j = 0; j < lines.size(); j++)
						stmt.setLong(i++, ((SoilCountLine) lines.get(j)).getID());
				if (internalCalcAndBatchJobCombination) {
					stmt.setLong(i++, customerID);
					stmt.setLong(i++, currentBusinessUnitID);
					stmt.setLong(i++, departmentID);
					stmt.setLong(i++, currentPlantDepartmentID);
					stmt.setLong(i++, customerID);
					stmt.setLong(i++, currentBusinessUnitID);
					stmt.setLong(i++, departmentID);
					stmt.setLong(i++, currentPlantDepartmentID);
					stmt.setLong(i++, currentPlantDepartmentID);
					stmt.setLong(i++, customerID);
					stmt.setLong(i++, currentBusinessUnitID);
				} else {
					stmt.setLong(i++, currentBusinessUnitID);
					stmt.setLong(i++, currentBusinessUnitID);
				}
				if(washingProcessID > 0) {
					//when is context CleanRoom Batch, we have to consider wasingProcess related rental lines
					stmt.setLong(i++, washingProcessID);
					stmt.setLong(i++, washingProcessID);
				}
			}
			if (setting == 3) {
				if (calledFromCleanroomBatch) {
					stmt.setLong(i++, getSession().getCurrentLanguage().getID());
				}
				// These eight dates fill, in order: the wearer inventory dates, the customer line
				// dates, the delivery line dates, and the exact-size lookup dates.
				stmt.setDate(i++, date);
				stmt.setDate(i++, date);
				stmt.setDate(i++, date);
				stmt.setDate(i++, date);
				stmt.setDate(i++, date);
				stmt.setDate(i++, date);
				stmt.setDate(i++, date);
				stmt.setDate(i++, date);
				stmt.setLong(i++, dipID);
				// This order must follow the SQL, where the SOILCOUNT_ID subquery and its
				// washing-process parameters come before the explicit line IDs.
				if(calledFromCleanroomBatch && washingProcessID > 0) {
					stmt.setLong(i++, soilCount.getID());
					stmt.setLong(i++, washingProcessID);
					stmt.setLong(i++, washingProcessID);
				}
				if (lines != null && !lines.isEmpty())
					for (int j = 0; j < lines.size(); j++)
						stmt.setLong(i++, ((SoilCountLine) lines.get(j)).getID());

				if (internalCalcAndBatchJobCombination) {
					stmt.setLong(i++, customerID);
					stmt.setLong(i++, currentBusinessUnitID);
					stmt.setLong(i++, departmentID);
					stmt.setLong(i++, currentPlantDepartmentID);
					stmt.setLong(i++, customerID);
					stmt.setLong(i++, currentBusinessUnitID);
					stmt.setLong(i++, departmentID);
					stmt.setLong(i++, currentPlantDepartmentID);
					stmt.setLong(i++, currentPlantDepartmentID);
					stmt.setLong(i++, customerID);
					stmt.setLong(i++, currentBusinessUnitID);
				} else {
					stmt.setLong(i++, currentBusinessUnitID);
					stmt.setLong(i++, currentBusinessUnitID);
				}
				if(washingProcessID > 0) {
					//when is context CleanRoom Batch, we have to consider wasingProcess related rental lines
					stmt.setLong(i++, washingProcessID);
					stmt.setLong(i++, washingProcessID);
				}
			}

			// The loan query's parameters bound after the line IDs are bound only when lines
			// exist. getLoanProductsSql must emit the washing and filter placeholders under the
			// same condition.
			if (alsoLoanProducts) {
				if (calledFromCleanroomBatch) {
					stmt.setLong(i++, getSession().getCurrentLanguage().getID());
				}
				stmt.setLong(i++, dipID);
				stmt.setLong(i++, customerID);
				stmt.setLong(i++, getSpecialSizeID());
				stmt.setDate(i++, date);
				stmt.setDate(i++, date);
				stmt.setDate(i++, date);
				stmt.setDate(i++, date);
				stmt.setDate(i++, date);
				stmt.setLong(i++, getSpecialSizeID());
				stmt.setLong(i++, 3);
				if (lines != null && !lines.isEmpty()) {
					for (int j = 0; j < lines.size(); j++)
						stmt.setLong(i++, ((SoilCountLine) lines.get(j)).getID());
					if(washingProcessID > 0) {
						//when is context CleanRoom Batch, we have to consider wasingProcess related rental lines
						stmt.setLong(i++, washingProcessID);
						stmt.setLong(i++, washingProcessID);
					}

					if (internalCalcAndBatchJobCombination) {
						stmt.setLong(i++, customerID);
						stmt.setLong(i++, currentBusinessUnitID);
						stmt.setLong(i++, departmentID);
						stmt.setLong(i++, currentPlantDepartmentID);
						stmt.setLong(i++, customerID);
						stmt.setLong(i++, currentBusinessUnitID);
						stmt.setLong(i++, departmentID);
						stmt.setLong(i++, currentPlantDepartmentID);
						stmt.setLong(i++, currentPlantDepartmentID);
						stmt.setLong(i++, customerID);
						stmt.setLong(i++, currentBusinessUnitID);
					} else {
						stmt.setLong(i++, currentBusinessUnitID);
						stmt.setLong(i++, currentBusinessUnitID);
					}
				}
			}
			rs = stmt.executeQuery();
			// rs.getFetchSize() is only a capacity hint for the list, not the row count.
			resultArrayList = new ArrayList( rs.getFetchSize() );
			while (rs.next()) {
				int index = 1;
				ProductListPerCustomer plpc = new ProductListPerCustomer();
				plpc.setProduct( new Product( rs.getLong( index++ ) ) );
				plpc.setSizeDefinition( new SizeDefinition( rs.getLong( index++ ) ) );
				plpc.setFinishingMethod( new FinishingMethod( rs.getLong( index++ ) ) );
				plpc.setDelayedEvenExchange( rs.getInt( index++ ) );
				plpc.setSoilCountMethod( rs.getInt( index++ ) );
				// The sixth column is always the literal 0.
				plpc.setSrcChargeRent( rs.getInt( index++ ) );
				plpc.setProcessBU_ID(currentBusinessUnitID);
				// Column reading must stay in step with the select list. The extra columns exist
				// only in the cleanroom variant.
				if (calledFromCleanroomBatch) {
					// parent product and weight columns are only selected for the cleanroom batch
					plpc.getProduct().setParentProduct(new Product(rs.getLong(index++)));
					plpc.getProduct().getParentProduct().setCode(rs.getString(index++));
					plpc.getProduct().getParentProduct().addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(index++)));
					// soil weight: customer product list weight, else product size weight, else product weight
					double plpcSoilWeight = rs.getDouble(index++);
					double productSizeWeight = rs.getDouble(index++);
					double productWeight = rs.getDouble(index++);
					double itemWeight = 0;
					if (plpcSoilWeight != 0) {
						itemWeight = plpcSoilWeight;
					}
					else if (productSizeWeight != 0 ) {
						itemWeight = productSizeWeight;
					}
					else {
						itemWeight = productWeight;
					}
					plpc.setSoilWeight(itemWeight);
				}
				// Settings 2 and 3 combine several branches, so the same combination can appear
				// more than once and is added only once. Setting 1 keeps every row.
				if (setting == 2 || setting == 3) {
					if( !containsPLPC( resultArrayList, plpc ) )
						resultArrayList.add( plpc );
				} else
					resultArrayList.add(plpc);
			}
		} catch (Exception e) {
			// If the handler returns rather than throws, an error before the list is created makes
			// the method return null.
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return resultArrayList;
	}

}
