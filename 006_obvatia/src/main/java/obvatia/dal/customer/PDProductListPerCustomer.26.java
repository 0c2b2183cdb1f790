package obvatia.dal.customer;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.dal.PersistenceDelegate;

import org.springframework.stereotype.Repository;

@Repository
public class PDProductListPerCustomer extends PersistenceDelegate<ProductListPerCustomer> {

	/**
	 * Builds the loan-products query; the bind order follows placeholder order: distribution
	 * point, customer, fallback size id, two dates, two dates, delivery date, fallback size id,
	 * inventory trigger, then any placeholders from the optional clauses.
	 */
	private String getLoanProductsSql(boolean onlyForNotExistingSoilCountLine, int linesSize, boolean calledFromCleanroomBatch, long washingProcessID, boolean internalCalcAndBatchJobCombination) {
	
		// The cleanroom columns are added only together with PRODUCT P in the from list and the
		// matching group by columns; changing one without the others breaks the query.
		String sql = "select plpdp.product_id," +
				"        plpdp.sizedefinition_id," +
				"        plpdp.finishingmethod_id," +
				"        plpc.delayedevenexchange," + 
				"        plpc.soilcountmethod," +
				"        sum(dv.amount) " +
				(calledFromCleanroomBatch 
						?	", P.PARENTPRODUCT_ID, " +
							"(select PARENT_PROD.CODE from PRODUCT PARENT_PROD where PARENT_PROD.PRODUCT_ID = P.PARENTPRODUCT_ID), "	+
							getCFsDescriptionSubSelect("P.PARENTPRODUCT_ID", "PRODUCT") + ", " + 
							" PLPC.SOILWEIGHT, " +
							"  (select PS.THEORETICALWEIGHT " +
							"     from PRODUCTSIZE PS " +
							"    where PS.PRODUCT_ID = P.PRODUCT_ID " +
							"      and PS.SIZEDEFINITION_ID = PLPC.SIZEDEFINITION_ID), " +
							" P.THEORETICALWEIGHT "
						: 	"") +
				"  from productlistperdistribpoint plpdp," +
				"        productlistpercustomer     plpc," +
				"        deliveryvariations         dv," +
				"        reasoncode                 rc " +
				(calledFromCleanroomBatch ? " ,PRODUCT P " : "") +
				" where plpdp.distributionpoint_id = ?" +
				"    and plpc.customer_id = ?" +
				"    and plpdp.product_id = plpc.product_id" +
				"    and (plpdp.sizedefinition_id = plpc.sizedefinition_id or" +
				"        (plpc.sizedefinition_id = ? and not exists " +
				"         (select plpc_1.productlistpercustomer_id " +
				"            from productlistpercustomer plpc_1" +
				"            where plpc_1.customer_id = plpc.customer_id" +
				"              and plpc_1.product_id = plpc.product_id" +
				"              and plpc_1.sizedefinition_id = plpdp.sizedefinition_id" +
				"              and plpc_1.finishingmethod_id = plpdp.finishingmethod_id" +
				"              and plpc_1.dateactive <= ?" +
				"              and plpc_1.dateinactive > ? " +
				"              )" +
				"))" +
		"    and plpdp.finishingmethod_id = plpc.finishingmethod_id" +
		"    and plpc.dateactive <= ?" +
		"    and plpc.dateinactive > ?" +
		"    and plpc.soilcountmethod = 0 " +
		"      " +
		"    and dv.distributionpoint_id = plpdp.distributionpoint_id" +
		"    and dv.deliverydate <= ?" +
		"    and dv.product_id = plpc.product_id" +
		"    and (dv.sizedefinition_id = plpc.sizedefinition_id or plpc.sizedefinition_id = ?)" +
		"    and dv.finishingmethod_id = plpc.finishingmethod_id" +
		"    and dv.adjustmentreason_id = rc.reasoncode_id" +
		"    and rc.inventorytrigger = ?" +
		"    and dv.processed = 'N' ";
      
		// Only when this flag is set is the not-exists filter added, and with it the having
		// clause. So the default query returns every matching group, including non-negative sums.
		if (onlyForNotExistingSoilCountLine) {
			sql += 
				"   and not exists " +
				" (select soilcountline_id" +
				"           from soilcountline" +
				"          WHERE " + getIDsCauseForLinesSize(linesSize) +  "  and" +
				"             plpdp.product_id = soilcountline.product_link_id" +
				"            and plpdp.sizedefinition_id =" +
				"                soilcountline.sizedefinition_link_id" +
				"            and plpdp.finishingmethod_id = soilcountline.finishingmethod_id" +
				"            and soilcountline.unrelatedloan = 'N') " +
				(internalCalcAndBatchJobCombination 
						? getSqlForPlantDepartmentValidation()
						: getCustomerActivitiesCheckClause(linesSize)) + 
				getCleanroomBatchClause(calledFromCleanroomBatch) + getWashingProcessClause(washingProcessID);
		}
		
		// The group by lists the plain selected columns plus customer, product, size and soil
		// weight; the having clause sits after it.
		sql += 
	      " group by plpdp.product_id," +
	      " plpdp.sizedefinition_id," + 
	      "           plpdp.finishingmethod_id," +
	      " plpc.delayedevenexchange," + 
	      "           plpc.soilcountmethod  " +
	      ",PLPC.CUSTOMER_ID,\n" +
		  " PLPC.PRODUCT_ID,\n" +
		  " PLPC.SIZEDEFINITION_ID,\n" +
		  " PLPC.SOILWEIGHT \n";

		if (calledFromCleanroomBatch)
			sql += " , P.PRODUCT_ID,\n" +
					" P.PARENTPRODUCT_ID,\n" +
					" P.THEORETICALWEIGHT ";

		// Keeps only groups whose unprocessed delivery variations sum to a negative amount.
		if (onlyForNotExistingSoilCountLine)
			sql +=
				" having sum(dv.amount) < 0 ";
		return sql;
	}

	/**
	 * A negative linesSize drops the customer-activities filter altogether; zero or more keeps it.
	 */
	private String getCustomerActivitiesCheckClause(int linesSize) {
		return linesSize >= 0
				? getSqlForInternalCalcFilterOnPLPC()
				: "";
	}

	/**
	 * Joins P to the customer line; P appears in the from list only for cleanroom calls.
	 */
	private String getCleanroomBatchClause(boolean calledFromCleanroomBatch) {
		return calledFromCleanroomBatch 
				? " and PLPC.PRODUCT_ID = P.PRODUCT_ID "
				: "" ;
	}

	/**
	 * This clause uses P, so a positive washingProcessID needs a cleanroom call. It adds two
	 * placeholders, both bound to the same washing process id.
	 */
	private String getWashingProcessClause(long washingProcessID) {
		return washingProcessID > 0
				? " and (NVL(PLPC.WASHINGPROCESS_ID, P.WASHINGPROCESS_ID) = ? " +
					"\t\t\tor exists" +
					"        (select 1" +
					"           from WASHINGPROCESSALTERNATIVE WPA" +
					"          where WPA.WASHINGPROCESS_ID = ? " +
					"           and WPA.ALTERNATIVEWASHINGPROCESS_ID = NVL(PLPC.WASHINGPROCESS_ID, P.WASHINGPROCESS_ID)) ) "
				: "" ;
	}

	/**
	 * With linesSize 0 the id filter becomes always true, so the not-exists check covers every
	 * soil count line.
	 */
	private String getIDsCauseForLinesSize(int linesSize) {
		return linesSize == 0
				? " 1 = 1 "
				: getMultipleIDsClause(linesSize, "SOILCOUNTLINE_ID");
	}


}
