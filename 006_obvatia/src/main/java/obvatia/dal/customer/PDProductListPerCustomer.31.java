package obvatia.dal.customer;
import obvatia.bl.DescriptionObject;
import obvatia.bl.customer.CustomerCode;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.garment.LabelLayout;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.ProductSize;
import obvatia.bl.product.SizeDefinition;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.garment.PDLabelLayout;
import obvatia.dal.product.PDProductSize;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.DatabaseSettingsCache;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSStringUtils;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Scanner;

import org.springframework.stereotype.Repository;

@Repository
public class PDProductListPerCustomer extends PersistenceDelegate<ProductListPerCustomer>
{
	private DatabaseSettingsCache databaseSettingsCache;
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;
	private PDProductSize pdProductSize;
	private PDLabelLayout pdLabelLayout;

	
	public ArrayList getAllProductListPerCustomer(long customerID, ArrayList allowedMerchandizeTypes, ArrayList allowedBillingMethods, boolean filterForInternalCalcAndBatchJob) throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList resultArrayList = null;
		String sqlStatement = null;
		boolean ssCOGSELECTSIZEFM = false;
		int settingCogAllowedOnlyPLPCExt = 0;

		try
		{
			ssCOGSELECTSIZEFM = systemSettingsAndModulesMgr.getBooleanSettingValue("COGSELECTSIZEFM");
		}
		catch (Exception e)
		{
			ssCOGSELECTSIZEFM = false;
			ExceptionHandlerServer.handle(e);
		}
		try
		{
			settingCogAllowedOnlyPLPCExt = systemSettingsAndModulesMgr.getIntSettingValue("COGALLOWEDONLYPLPCEXT");
		}
		catch (Exception e)
		{
			settingCogAllowedOnlyPLPCExt = 0;
			ExceptionHandlerServer.handle(e);
		}

		// billing methods are then filtered by the COG charge condition further down
		if (settingCogAllowedOnlyPLPCExt == 3) {
			allowedBillingMethods = null;
		}

		try
		{
			sqlStatement = "select distinct PRODUCTLISTPERCUSTOMER.PRODUCT_ID, PRODUCT.CODE, " + 
					  	getCFsDescriptionSubSelect("PRODUCTLISTPERCUSTOMER.PRODUCT_ID", "PRODUCT");
			if (ssCOGSELECTSIZEFM)
			{
				sqlStatement += ", PRODUCTLISTPERCUSTOMER.FINISHINGMETHOD_ID, FINISHINGMETHOD.CODE, " + 
								getCFsDescriptionSubSelect("PRODUCTLISTPERCUSTOMER.FINISHINGMETHOD_ID", "FINISHINGMETHOD") +  
								", PRODUCTLISTPERCUSTOMER.SIZEDEFINITION_ID, SIZEDEFINITION.CODE, " + 
								getCFsDescriptionSubSelect("PRODUCTLISTPERCUSTOMER.SIZEDEFINITION_ID", "SIZEDEFINITION");
			}
			// processing BU as "id*code*generation flag", the process BU taking priority over the internal processing BU
			sqlStatement += 
				", (SELECT BUID.PROCESSBUSINESSUNIT_ID || '*' || BUID.CODE || '*' || BUID.GEN " + 
					"FROM " +
					"(SELECT 1 PRIORITY, CA.PROCESSBUSINESSUNIT_ID, CA.INTERNALPROCESSINGBU_ID, PG.PRODUCTGROUP_ID, PBU.CODE, (SELECT 1\n" + 
		            "                                   FROM UNIQUEIDCONFIGURATION UIC\n" + 
		            "                                   WHERE UIC.GENERATEIDCODES = 'Y' AND UIC.BUSINESSUNIT_ID = PBU.BUSINESSUNIT_ID AND ROWNUM = 1) GEN   " +  
					"FROM CUSTOMERACTIVITIES CA, PRODUCTGROUP PG, BUSINESSUNIT PBU" + 
					" WHERE CA.ACTIVITY_ID = PG.ACTIVITY_ID " +  
					"   AND CA.CUSTOMER_ID = ? "  + 
					"    AND CA.PROCESSBUSINESSUNIT_ID = ? "  +  
					"        AND CA.PROCESSBUSINESSUNIT_ID = PBU.BUSINESSUNIT_ID " +
					"  UNION SELECT 2 PRIORITY, CA.PROCESSBUSINESSUNIT_ID, CA.INTERNALPROCESSINGBU_ID, PG.PRODUCTGROUP_ID, PBU.CODE, (SELECT 1\n" + 
		            "                                   FROM UNIQUEIDCONFIGURATION UIC\n" + 
		            "                                   WHERE UIC.GENERATEIDCODES = 'Y' AND UIC.BUSINESSUNIT_ID = PBU.BUSINESSUNIT_ID AND ROWNUM = 1) GEN " +  
					"  FROM CUSTOMERACTIVITIES CA, PRODUCTGROUP PG, BUSINESSUNIT PBU " +
					"  WHERE CA.ACTIVITY_ID = PG.ACTIVITY_ID " + 
					"      AND CA.CUSTOMER_ID = ? " + 
					"     AND CA.INTERNALPROCESSINGBU_ID = ? " + 
					"     AND CA.PROCESSBUSINESSUNIT_ID = PBU.BUSINESSUNIT_ID " +  
					"   ORDER BY PRIORITY) BUID " + 
					"  WHERE BUID.PRODUCTGROUP_ID = PRODUCT.PRODUCTGROUP_ID AND ROWNUM = 1 ) ";
			
			sqlStatement += ", PRODUCTLISTPERCUSTOMER.CODELABELLAYOUT_ID, " +
					"PRODUCTLISTPERCUSTOMER.NAMELABELLAYOUT_ID "; 
			sqlStatement += ", PRODUCTLISTPERCUSTOMER.CUSTOMCODE , PRODUCTLISTPERCUSTOMER.CUSTOMDESCRIPTION " +
					" from PRODUCTLISTPERCUSTOMER, PRODUCT";
			if (filterForInternalCalcAndBatchJob) sqlStatement += ", PRODUCTGROUP ";
			if (ssCOGSELECTSIZEFM) sqlStatement += ", FINISHINGMETHOD, SIZEDEFINITION ";
			sqlStatement += " where PRODUCTLISTPERCUSTOMER.CUSTOMER_ID = ? and PRODUCTLISTPERCUSTOMER.PRODUCT_ID = PRODUCT.PRODUCT_ID ";
			if (filterForInternalCalcAndBatchJob) sqlStatement += " and PRODUCT.PRODUCTGROUP_ID = PRODUCTGROUP.PRODUCTGROUP_ID ";
			if (ssCOGSELECTSIZEFM)
			{
				sqlStatement += 	"and PRODUCTLISTPERCUSTOMER.FINISHINGMETHOD_ID = FINISHINGMETHOD.FINISHINGMETHOD_ID " +
									"and PRODUCTLISTPERCUSTOMER.SIZEDEFINITION_ID = SIZEDEFINITION.SIZEDEFINITION_ID ";
			}
			if (allowedBillingMethods != null)
			{
				sqlStatement += " and ";
				StringBuilder builder = new StringBuilder(sqlStatement);
				// Builds (BILLINGMETHOD - ?) * (BILLINGMETHOD - ?) ... = 0, which holds when the
				// column equals any listed value; e.g. values 1 and 3 give (b-1)*(b-3) = 0 for b =
				// 1 or b = 3. An empty list appends only " = 0", which leaves no valid left-hand
				// operand.
				for (int i = 0; i < allowedBillingMethods.size(); i++)
				{
					if (i > 0)
						ABSStringUtils.concatenateStringsToStringBuilder(builder, new String[] {"*"});
					ABSStringUtils.concatenateStringsToStringBuilder(builder, new String[] {"(PRODUCTLISTPERCUSTOMER.BILLINGMETHOD - ?) "});
				}
				sqlStatement = builder.toString() + " = 0 ";
			}
			if (allowedMerchandizeTypes != null)
			{
				sqlStatement += " and " + "PRODUCT.PRODUCT_ID = PRODUCTLISTPERCUSTOMER.PRODUCT_ID AND ";
				StringBuilder builder = new StringBuilder(sqlStatement);
				// Same product-equals-zero membership test as the billing methods, applied to
				// PRODUCT.TYPEOFMERCHANDISE; an empty list has the same effect as an empty billing
				// list.
				for (int i = 0; i < allowedMerchandizeTypes.size(); i++)
				{
					if (i > 0)
						ABSStringUtils.concatenateStringsToStringBuilder(builder, new String[] {"*"});
					ABSStringUtils.concatenateStringsToStringBuilder(builder, new String[] {"(PRODUCT.TYPEOFMERCHANDISE - ?) "});
				}
				sqlStatement = builder.toString() + " = 0 ";
			}
			if (filterForInternalCalcAndBatchJob)
			{
				sqlStatement += " AND PRODUCTGROUP.ACTIVITY_ID in \r\n" + 
										"       ((select ACTIVITY_ID \r\n" +
										"           from PLANTDEPTPERCUSTACT\r\n" +
										"          where INTERNALPROCESSINGBU_ID = ? \r\n" +
										"            and CUSTOMER_ID = ? \r\n" +
										"            and PLANTDEPARTMENT_ID = ?) \r\n" +
										"        \r\n" +
										"        union all \r\n" +
										"        \r\n" +
										"        (select ACTIVITY_ID \r\n" +
										"           from PLANTDEPTPERCUSTACTDEPT \r\n" +
										"          where INTERNALPROCESSINGBU_ID = ? \r\n" +
										"            and CUSTOMER_ID = ? \r\n" +
										"            and PLANTDEPARTMENT_ID = ?)) ";
			}
			sqlStatement = sqlStatement.concat(" and ? between PRODUCTLISTPERCUSTOMER.DATEACTIVE and PRODUCTLISTPERCUSTOMER.DATEINACTIVE ");
			// chargeWashesOnlyForCOG PLPC Ext processing
			if (settingCogAllowedOnlyPLPCExt == 3) {
				sqlStatement = sqlStatement + "AND ((ProductListPerCustomer.BillingMethod = ? AND\n" + 
						"       (ProductListPerCustomer.Priceusage - ?) * " + 
						"         (ProductListPerCustomer.Priceusage - ?) = 0 AND " + 
						"        ProductListPerCustomer.ChargeWashesOnlyForCOG = ? " + 
						"         )" + 
						"         OR (ProductListPerCustomer.BillingMethod = ? AND " +
						"        ProductListPerCustomer.Priceusage = ? " +
						"       AND ProductListPerCustomer.ChargeWashesOnlyForCOG = ? " +
						"         ) OR (ProductListPerCustomer.BillingMethod = ? AND " + 
						"        ProductListPerCustomer.Priceusage = ? " + 
						"         AND ProductListPerCustomer.ChargeWashesOnlyForCOG in (?, ?, ?) " +
						"        ))";
			}
			boolean isVEN = CustomerCode.VEN.getCode().equalsIgnoreCase(databaseSettingsCache.getCompanyShortName());
			if (isVEN)
			{
				sqlStatement += " AND PRODUCT.RECORDPASSIVESTOCK = ? ";
			}
			sqlStatement = sqlStatement.concat(" order by PRODUCT.CODE ");
			if (ssCOGSELECTSIZEFM)
				sqlStatement = sqlStatement.concat(", SIZEDEFINITION.CODE, FINISHINGMETHOD.CODE");
			// Parameters are bound strictly in the order the placeholders were appended above:
			// description language, then processing-BU subselect, customer, billing methods,
			// merchandise types, plant-department filter, date, COG condition, VEN flag. Any new
			// clause must add its bind at the matching point here.
			stmt = con.prepareStatement(sqlStatement);
			int pos = 1;
			// The language id is bound once per description subselect, so with the size/finishing
			// option on there are three, otherwise one.
			stmt.setLong(pos++, getSession().getCurrentLanguage().getID());
			if (ssCOGSELECTSIZEFM)
			{
				stmt.setLong(pos++, getSession().getCurrentLanguage().getID());
				stmt.setLong(pos++, getSession().getCurrentLanguage().getID());
			}
			// Binds for the processing-BU subselect (customer and BU twice) followed by the main
			// customer filter.
			stmt.setLong(pos++, customerID);
			stmt.setLong(pos++, getSession().getCurrentBusinessUnit().getID());
			stmt.setLong(pos++, customerID);
			stmt.setLong(pos++, getSession().getCurrentBusinessUnit().getID());
			stmt.setLong(pos++, customerID);
			if (allowedBillingMethods != null)
			{
				for (int i = 0; i < allowedBillingMethods.size(); i++)
					stmt.setInt(pos++, (Integer)allowedBillingMethods.get(i));
			}
			if (allowedMerchandizeTypes != null)
			{
				for (int i = 0; i < allowedMerchandizeTypes.size(); i++)
					stmt.setInt(pos++, (Integer)allowedMerchandizeTypes.get(i));
			}
			if (filterForInternalCalcAndBatchJob)
			{
				// The plant-department filter unions the two activity tables, so the BU, customer
				// and department triple is bound twice.
				stmt.setLong(pos++, getSession().getCurrentBusinessUnit().getID());
				stmt.setLong(pos++, customerID);
				stmt.setLong(pos++, getSession().getCurrentPlantDepartmentID());
				stmt.setLong(pos++, getSession().getCurrentBusinessUnit().getID());
				stmt.setLong(pos++, customerID);
				stmt.setLong(pos++, getSession().getCurrentPlantDepartmentID());
			}
			// Only rows whose active range includes today are returned.
			stmt.setDate(pos++, Date.valueOf(LocalDate.now()));
			// Values for the COG condition, in placeholder order: billing 3 with price usage 1 or
			// 3 and COG flag 0; billing 3 with price usage 3 and flag 1; billing 4 with price
			// usage 0 and flag in 0, 1, 3.
			if (settingCogAllowedOnlyPLPCExt == 3) {
				stmt.setInt(pos++, 3);
				stmt.setInt(pos++, 1);
				stmt.setInt(pos++, 3);
				stmt.setInt(pos++, 0);
				stmt.setInt(pos++, 3);
				stmt.setInt(pos++, 3);
				stmt.setInt(pos++, 1);
				stmt.setInt(pos++, 4);
				stmt.setInt(pos++, 0);
				stmt.setInt(pos++, 0);
				stmt.setInt(pos++, 1);
				stmt.setInt(pos++, 3);
			}
			if (isVEN)
			{
				stmt.setString(pos++, "N");
			}
			rs = stmt.executeQuery();
			// The fetch size only sets the initial capacity; the list grows as rows are added.
			resultArrayList = new ArrayList<>(rs.getFetchSize());
			ArrayList plpcsSizeStar = new ArrayList();
			while (rs.next())
			{
				int index = 1;
				ProductListPerCustomer plpc = new ProductListPerCustomer();
				plpc.setProduct(new Product(rs.getLong(index++)));
				plpc.getProduct().setCode(rs.getString(index++));
				plpc.getProduct().addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(index++)));
				if (ssCOGSELECTSIZEFM)
				{
					// FinishingMethod
					plpc.setFinishingMethod(new FinishingMethod(rs.getLong(index++)));
					plpc.getFinishingMethod().setCode(rs.getString(index++));
					plpc.getFinishingMethod().addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(index++)));
					// SizeDefinition
					plpc.setSizeDefinition(new SizeDefinition(rs.getLong(index++)));
					plpc.getSizeDefinition().setCode(rs.getString(index++));
					plpc.getSizeDefinition().addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(index++)));
				}
				String IDandCode = rs.getString(index++);
				// A null processing-BU string means no customer activity matched the product
				// group, and the processing BU is then left unset.
				if (!rs.wasNull())
				{
					// Splits "id*code*gen". The id must be numeric or the row fails. A missing
					// code or gen part leaves that field unset, and a null GEN yields no third
					// token.
					Scanner scn = new Scanner(IDandCode).useDelimiter("\\*");
					long processingBUID = scn.nextLong();
					plpc.setProcessingBU(new BusinessUnit(processingBUID));
					if (scn.hasNext())
						plpc.getProcessingBU().setCode(scn.next());
					if (scn.hasNextInt())
					{
						plpc.getProcessingBU().setHasGenerationConfiguration(scn.nextInt() > 0);
					}
				}

				// load code/namelabellayout
				long codeLabelLayoutId = rs.getLong(index++);
				if (codeLabelLayoutId > 0)
				{
					LabelLayout codeLabelLayout = new LabelLayout(codeLabelLayoutId);
					pdLabelLayout.load(codeLabelLayout);
					plpc.setCodeLabelLayout(codeLabelLayout);
				}
				long nameLabelLayoutId = rs.getLong(index++);
				if (nameLabelLayoutId > 0)
				{
					LabelLayout nameLabelLayout = new LabelLayout(nameLabelLayoutId);
					pdLabelLayout.load(nameLabelLayout);
					plpc.setNameLabelLayout(nameLabelLayout);
				}
				plpc.setCustomCode(rs.getString(index++));
				plpc.setCustomDescription(rs.getString(index++));

				// if product's size definition is * then add all possible sizes
				if (ssCOGSELECTSIZEFM && "*".equals(plpc.getSizeDefinition().getCode()))
				{
					plpcsSizeStar.add(plpc);
				}
				else
				{
					resultArrayList.add(plpc);
				}
			}
			
			// store a ProdSizeFm combination for each product/size which is *
			if (!plpcsSizeStar.isEmpty())
			{
				stmt.close();
				Iterator it = plpcsSizeStar.iterator();
				while (it.hasNext())
				{
					ProductListPerCustomer plpcSizeStar = (ProductListPerCustomer)it.next();
					// Loads every size of the product. A size already present for the same
					// finishing method, either from the query or from an earlier expansion, is
					// skipped.
					ArrayList productSizes = pdProductSize.loadAll(plpcSizeStar.getProduct().getID(), -1L, -1L, true, false, false);
					Iterator itx = productSizes.iterator();
					while (itx.hasNext())
					{
						ProductSize ps = (ProductSize)itx.next();
						if (containsPSFMCombination(resultArrayList, ps, plpcSizeStar.getFinishingMethod()))
							continue;
						
						ProductListPerCustomer dummyPlpc = new ProductListPerCustomer();
						dummyPlpc.setProduct(plpcSizeStar.getProduct());
						dummyPlpc.setSizeDefinition(ps);
						dummyPlpc.setFinishingMethod(plpcSizeStar.getFinishingMethod());
						dummyPlpc.setProcessingBU(plpcSizeStar.getProcessingBU());
						dummyPlpc.setCodeLabelLayout(plpcSizeStar.getCodeLabelLayout());
						dummyPlpc.setNameLabelLayout(plpcSizeStar.getNameLabelLayout());
						dummyPlpc.setCustomCode(plpcSizeStar.getCustomCode());
						dummyPlpc.setCustomDescription(plpcSizeStar.getCustomDescription());
						resultArrayList.add(dummyPlpc);
					}
				}
			}
		}
		catch (Exception e)
		{
			// Any failure is reported and an empty list is returned, so callers cannot tell an
			// error from no matching products.
			ExceptionHandlerServer.handle(e);
			return new ArrayList();
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return resultArrayList;
	}

	/**
	 * Matches on product equality plus size and finishing-method ids. Null or empty input gives
	 * false. Every entry in plpcs is assumed to carry a size definition and a finishing method.
	 */
	protected boolean containsPSFMCombination(ArrayList plpcs, ProductSize productSize, FinishingMethod finishingMethod)
	{
		if (plpcs == null || plpcs.isEmpty() || productSize == null || finishingMethod == null)
			return false;
		
		Iterator it = plpcs.iterator();
		while (it.hasNext())
		{
			ProductListPerCustomer plpc = (ProductListPerCustomer)it.next();
			if (plpc.getProduct().equals(productSize.getProduct()) && plpc.getSizeDefinition().getID() == productSize.getID() && plpc.getFinishingMethod().getID() == finishingMethod.getID())
				return true;
		}
		
		return false;
	}


	/**
	 * Returns 0 both when no row matches and when the query fails.
	 */
	public int getTypeOfMerchandiseFromPLPC(long plpcID) throws ServerArchipelException 
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = null;

		try
		{
			sqlStatement = "select p.typeofmerchandise " +
								"from product p, productlistpercustomer plpc " +
								"where p.product_id = plpc.product_id " +
								"and plpc.productlistpercustomer_id = ? ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, plpcID);
			rs = stmt.executeQuery();
			if (!rs.next())
			{
				return 0;
			}
			else
			{
				return rs.getInt(1);								
			}
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
			return 0;
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * True when any customer's list holds this product and finishing method, whatever the dates or
	 * customer.
	 */
	public boolean existsPLPCForProductAndFinishingMethod(long productID, long finishingMethodID) throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = null;

		try
		{
			sqlStatement = 
			"select 1\n" + 
			"  from productlistpercustomer plpc\n" + 
			" where plpc.product_id = ?\n" + 
			"   and plpc.finishingmethod_id = ?\n";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, productID);
			stmt.setLong(2, finishingMethodID);
			rs = stmt.executeQuery();
			if (!rs.next())
			{
				return false;
			}

			return true;
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
			return false;
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
	}
	
	/**
	 * True when the customer has at least one list entry with merchandise type 5 that is flagged
	 * to be coded uniquely. Errors yield false.
	 */
	public boolean isPLPCUniqueCoded(long custID) throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = null;
		try
		{
			sqlStatement = "select plpc.productlistpercustomer_id " +
								"from product p, productlistpercustomer plpc " +
								"where p.product_id = plpc.product_id " +
								"and plpc.customer_id = ?  and p.typeofmerchandise = ? and plpc.codeuniquely = ? ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, custID);
			stmt.setLong(2, 5L);
			stmt.setString(3, "Y");
			rs = stmt.executeQuery();
			if (!rs.next())
			{
				return false;
			}
			else
			{								
				return true;
			}
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
			return false;
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		
	}
	
	/**
	 * Returns -1 when no entry exists or on error, 0 when dateAssign falls outside the active
	 * range, and 1 when it falls within it. Only the first matching row is examined, with no
	 * ordering.
	 */
	public int checkImpProductAssignPLPC(long custID, long prodID, long finID, java.sql.Date  dateAssign) throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = null;
		try
		{
			sqlStatement = "select plpc.productlistpercustomer_id, plpc.dateactive, plpc.dateinactive " +
								"from productlistpercustomer plpc " +
								"where plpc.customer_id = ?  and plpc.product_id = ? and plpc.finishingmethod_id = ? ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, custID);
			stmt.setLong(2, prodID);
			stmt.setLong(3, finID);
			rs = stmt.executeQuery();
			if (!rs.next())
			{
				// no relation
				return -1;
			}
			else
			{
				java.sql.Date dateActive = rs.getDate(2);
				java.sql.Date dateInActive = rs.getDate(3);
				if (ABSDateUtils.compareSQLDates(dateActive,dateAssign) > 0 )
				{
					// not yet active
					return 0;
				}
				// A date equal to DATEINACTIVE still counts as active, matching the inclusive
				// BETWEEN used in the list query.
				if (ABSDateUtils.compareSQLDates(dateInActive, dateAssign) < 0 )
				{
					// already inactive
					return 0;
				}
				// active
				return 1;
			}
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
			return -1;
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		
	}


}
