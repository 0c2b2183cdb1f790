package obvatia.dal.scan;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.garment.Flag;
import obvatia.bl.garment.Wearer;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.scan.UniqueItem;
import obvatia.bl.scan.UniqueItemNonPool;
import obvatia.bl.scan.UniqueItemPool;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.SelectionCriteria;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public class PDUniqueItem extends PersistenceDelegate<UniqueItem> {
	
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

	/*
	 * Collects the non-pool, stock and pool unique items that match the selection criteria
	 * for the rag run.
	 */
	public List<UniqueItem> getUniqueItemsToRag(SelectionCriteria sc) throws ServerArchipelException 
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList al = new ArrayList();
		String sqlColumns = "";
		String sqlTables = "";
		String sqlWhere = "";
		SelectionCriteria.ConditionObject co = null;
		boolean ragNonPoolItems = false;
		boolean ragPoolItems = false;
		boolean ragStockItems = false;
		int poolType = 0;
		// The -1 defaults mark an unset bound. A numeric range filter is applied only when both
		// its min and max are above -1, and all ranges are inclusive at both ends.
		long customerRelatedID = -1; //related customer of the pool items to select
		long minCustomerNo = -1;
		long maxCustomerNo = -1;
		long minDepartmentNo = -1;
		long maxDepartmentNo = -1;
		long minWearerNo = -1;
		long maxWearerNo = -1;
		long minWearerEmpNo = -1;
		long maxWearerEmpNo = -1;
		String minProductCode = null;
		String maxProductCode = null;
		String minSizeCode = null;
		String maxSizeCode = null;
		String minQualityGradeCode = null;
		String maxQualityGradeCode = null;
		Date minDate = null;
		Date maxDate = null;
		Date minLastScannedDate = null;
		Date maxLastScannedDate = null;
		Flag flag = null;
		Date flagStartDate_StartDate = null;
		Date flagStartDate_EndDate = null;
		boolean testRun = false;
		int stockType = 0;
		long customerStockRelatedID = -1;
		long locationID = -1;
		int flagType = 0;
		int settingRagInBatchDelivered = 0;

		try
		{
			//read system setting so we know if the rag report should report if items are not delivered
			try 
			{
				// If the setting cannot be read, the value stays 0, so no NOTDELIVERED column is
				// selected or read and the run continues.
				settingRagInBatchDelivered = systemSettingsAndModulesMgr.getIntSettingValue("RAGINBATCHNOTDELIVERED");
			}
			catch(Exception e)
			{
				ExceptionHandlerServer.handleWithLogOnly(e, "Error reading system setting RAGINBATCHNOTDELIVERED"); //proceed without the setting, logs an error but no need to throw an exception back
			}
			
			long statusIDInCirc = getStatusInCirculationID();
			long statusIDInStock = getStatusInStockID();
			long statusIDAssigned = getStatusAssignedID();
			co = sc.getConditionForField( "ragNonPoolItems" );
			if( co != null )
				ragNonPoolItems = ( (Boolean) co.getValue() ).booleanValue();
			co = sc.getConditionForField( "ragStockItems" );
			if( co != null )
			{
				ragStockItems = ( (Boolean) co.getValue() ).booleanValue();
				if( ragStockItems )
				{
					co = sc.getConditionForField( "stockType" );
					if( co != null )
					{
						stockType = ( (Integer) co.getValue() ).intValue();
						co = sc.getConditionForField( "customerStockRelatedID" );
						if( co != null )
							customerStockRelatedID = ( (Long) co.getValue() ).longValue();
					}
					co = sc.getConditionForField( "locationID" );
					locationID = ( (Long) co.getValue() ).longValue();
				}
			}
			co = sc.getConditionForField( "ragPoolItems" );
			if( co != null )
			{
				ragPoolItems = ( (Boolean) co.getValue() ).booleanValue();
				co = sc.getConditionForField( "poolType" );
				if( co != null )
				{					
					poolType = ( (Integer) co.getValue() ).intValue();
					co = sc.getConditionForField( "customerRelatedID" );
					if( co != null )
						customerRelatedID = ( (Long) co.getValue() ).longValue();
				}
			}
			co = sc.getConditionForField( "minCustomerNo" );
			if( co != null )
				minCustomerNo = ( (Long) co.getValue() ).longValue();
			co = sc.getConditionForField( "maxCustomerNo" );
			if( co != null )
				maxCustomerNo = ( (Long) co.getValue() ).longValue();
			co = sc.getConditionForField( "minDepartmentNo" );
			if( co != null )
				minDepartmentNo = ( (Long) co.getValue() ).longValue();
			co = sc.getConditionForField( "maxDepartmentNo" );
			if( co != null )
				maxDepartmentNo = ( (Long) co.getValue() ).longValue();
			co = sc.getConditionForField( "minWearerNo" );
			if( co != null )
				minWearerNo = ( (Long) co.getValue() ).longValue();
			co = sc.getConditionForField( "maxWearerNo" );
			if( co != null )
				maxWearerNo = ( (Long) co.getValue() ).longValue();
			co = sc.getConditionForField( "minWearerEmpNo" );
			if( co != null )
				minWearerEmpNo = ( (Long) co.getValue() ).longValue();
			co = sc.getConditionForField( "maxWearerEmpNo" );
			if( co != null )
				maxWearerEmpNo = ( (Long) co.getValue() ).longValue();
			co = sc.getConditionForField( "minProductCode" );
			if( co != null )
				minProductCode = (String) co.getValue();
			co = sc.getConditionForField( "maxProductCode" );
			if( co != null )
				maxProductCode = (String) co.getValue();
			co = sc.getConditionForField( "minSizeCode" );
			if( co != null )
				minSizeCode = (String) co.getValue();
			co = sc.getConditionForField( "maxSizeCode" );
			if( co != null )
				maxSizeCode = (String) co.getValue();

			co = sc.getConditionForField( "minQualityGradeCode" );
			if( co != null )
				minQualityGradeCode = (String) co.getValue();
			co = sc.getConditionForField( "maxQualityGradeCode" );
			if( co != null )
				maxQualityGradeCode = (String) co.getValue();

			//the codes are embedded in SQL literals, so single quotes are doubled
			if( minProductCode != null ) minProductCode = minProductCode.replace( "'", "''" );
			if( maxProductCode != null ) maxProductCode = maxProductCode.replace( "'", "''" );
			if( minSizeCode != null ) minSizeCode = minSizeCode.replace( "'", "''" );
			if( maxSizeCode != null ) maxSizeCode = maxSizeCode.replace( "'", "''" );
			if( minQualityGradeCode != null ) minQualityGradeCode = minQualityGradeCode.replace( "'", "''" );
			if( maxQualityGradeCode != null ) maxQualityGradeCode = maxQualityGradeCode.replace( "'", "''" );

			co = sc.getConditionForField( "minDate" );
			if( co != null )
				minDate = (Date) co.getValue();
			co = sc.getConditionForField( "maxDate" );
			if( co != null )
				maxDate = (Date) co.getValue();
			co = sc.getConditionForField( "minLastScannedDate" );
			if( co != null )
				minLastScannedDate = (Date) co.getValue();
			co = sc.getConditionForField( "maxLastScannedDate" );
			if( co != null )
				maxLastScannedDate = (Date) co.getValue();
			co = sc.getConditionForField( "flag" );
			if( co != null )
				flag = (Flag) co.getValue();
			co = sc.getConditionForField( "flagStartDate_StartDate" );
			if( co != null )
				flagStartDate_StartDate = (Date) co.getValue();
			co = sc.getConditionForField( "flagStartDate_EndDate" );
			if( co != null )
				flagStartDate_EndDate = (Date) co.getValue();
			co = sc.getConditionForField( "testRun" );
			if( co != null && ((Boolean) co.getValue()).booleanValue() != true)
				testRun = true;
			co = sc.getConditionForField( "flagType" );
			if( co != null )
				flagType = ((Integer) co.getValue()).intValue();
			
			sqlColumns = "";
			sqlTables = "";
			sqlWhere = "";
			if( ragNonPoolItems )
			{
				sqlColumns = "UNIQUEITEMNONPOOL.WEAREREMPLOYMENT_ID, UNIQUEITEM.UNIQUEITEM_ID, "+
								"CUSTOMER.CUSTOMER_ID, CUSTOMER.CUSTOMERNUMBER, WEARER.WEARERNUMBER, "+
								"UNIQUEITEM.PRIMARYID ";
				
				//--- Add not delivered column if system setting requires it
				if (settingRagInBatchDelivered == 1)
				{
					sqlColumns +=   " , CASE\n"+
									"               WHEN ((SELECT COUNT(DS.UNIQUEITEM_LINK_ID)\n"+
									"                        FROM DELIVERYSCAN DS\n"+
									"                      WHERE DS.UNIQUEITEM_LINK_ID = UNIQUEITEM.UNIQUEITEM_ID \n"+ 
									"                        AND DS.PACKINGNOTE_ID IS NULL) > 0) THEN\n"+
									"                 'Y'\n"+
									"               ELSE\n"+
									"                 'N'\n"+
									"               END NOTDELIVERED \n"+
									" ";
				}
				
				sqlTables = " UNIQUEITEM ";
				// Keeps only non-pool rows (POOLITEM 2) of the current business unit. The product
				// of the two differences is zero only when STATUS_ID equals one of the two ids, so
				// this is a compact "status is assigned or in circulation" test with no IN list.
				sqlWhere = " UNIQUEITEM.POOLITEM = 2 "+
							"AND UNIQUEITEM.BUSINESSUNIT_ID = "+getSession().getCurrentBusinessUnit().getID()+" "+
							"AND (UNIQUEITEM.STATUS_ID - "+statusIDAssigned+") * "+
								  "(UNIQUEITEM.STATUS_ID - "+statusIDInCirc+") = 0 ";
				
				// The size range is nested inside the product range, so a size range is ignored
				// when no product range is given.
				if( minProductCode != null && maxProductCode != null )
				{
					sqlTables += ", PRODUCT ";
					sqlWhere += " AND UNIQUEITEM.PRODUCT_ID = PRODUCT.PRODUCT_ID "+
								" AND PRODUCT.CODE >= '"+minProductCode+"'"+
								"AND PRODUCT.CODE <= '"+maxProductCode+"'";

					if( minSizeCode != null && maxSizeCode != null )
					{
						sqlTables += ", SIZEDEFINITION ";
						sqlWhere += " AND UNIQUEITEM.SIZEDEFINITION_ID = SIZEDEFINITION.SIZEDEFINITION_ID "+
									" AND SIZEDEFINITION.CODE >= '"+minSizeCode+"' "+
									"AND SIZEDEFINITION.CODE <= '"+maxSizeCode+"'";
					}
				}

				// UNIQUEITEMFIXEDINFO is joined once when either the full-rent date range or the
				// quality grade range needs it. Joining it in two places would add the table twice
				// to the FROM list.
				if( (minDate != null && maxDate != null)||(minQualityGradeCode != null && maxQualityGradeCode != null) )
				{
					sqlTables += ", UNIQUEITEMFIXEDINFO ";

					if (minQualityGradeCode != null && maxQualityGradeCode != null)
					{
						// This is an outer join, but the CODE range in the where clause then drops
						// items without a quality grade.
						sqlTables += " left outer join QUALITYGRADE on QUALITYGRADE.QUALITYGRADE_id = UNIQUEITEMFIXEDINFO.QUALITYGRADE_ID ";
					}
					sqlWhere += " AND UNIQUEITEMFIXEDINFO.UNIQUEITEM_ID = UNIQUEITEM.UNIQUEITEM_ID ";
			
					if( minDate != null && maxDate != null )
					{
						sqlWhere += " AND UNIQUEITEMFIXEDINFO.ENDDATEFULLRENT >= ? "+
									" AND UNIQUEITEMFIXEDINFO.ENDDATEFULLRENT <= ? ";
					}
					if (minQualityGradeCode != null && maxQualityGradeCode != null)
					{
						sqlWhere +=" AND QUALITYGRADE.CODE >= '"+minQualityGradeCode+"' "+
												"AND QUALITYGRADE.CODE <= '"+maxQualityGradeCode+"'";
					}
				}
				if( minLastScannedDate != null && maxLastScannedDate != null )
				{
					sqlWhere += " AND UNIQUEITEM.LASTSCANDATE >= ? "+
								" AND UNIQUEITEM.LASTSCANDATE <= ? ";
				}
				// The joins to employment, wearer and customer are always added because their
				// columns are selected and sorted on.
				sqlTables += ", UNIQUEITEMNONPOOL, CUSTOMER, WEAREREMPLOYMENT, WEARER ";
				sqlWhere += " AND UNIQUEITEM.UNIQUEITEM_ID = UNIQUEITEMNONPOOL.UNIQUEITEM_ID "+ 
							" AND UNIQUEITEMNONPOOL.WEAREREMPLOYMENT_ID = WEAREREMPLOYMENT.WEAREREMPLOYMENT_ID "+
							" AND WEAREREMPLOYMENT.WEARER_ID  = WEARER.WEARER_ID "+
							" AND WEARER.CUSTOMER_ID = CUSTOMER.CUSTOMER_ID ";
				if (minCustomerNo > -1 && maxCustomerNo > -1)
				{
					sqlWhere += " AND CUSTOMER.CUSTOMERNUMBER >= "+minCustomerNo+" "+
								"AND CUSTOMER.CUSTOMERNUMBER <= "+maxCustomerNo;
				}
				if (minWearerNo > -1 && maxWearerNo > -1)
				{
					 sqlWhere += " AND WEARER.WEARERNUMBER >= "+minWearerNo+" "+
								 "AND WEARER.WEARERNUMBER <= "+maxWearerNo;
				}
				if (minWearerEmpNo > -1 && maxWearerEmpNo > -1)
				{
					  sqlWhere += " AND WEAREREMPLOYMENT.SEQUENCENUMBER >= "+minWearerEmpNo+" "+
								  "AND WEAREREMPLOYMENT.SEQUENCENUMBER <= "+maxWearerEmpNo;
				}
				// Department is reached only through the employment's distribution point, so both
				// tables are joined only when a department range is given.
				if (minDepartmentNo > -1 && maxDepartmentNo > -1)
				{
					sqlTables += ", DEPARTMENT, DISTRIBUTIONPOINT ";
					sqlWhere += " AND WEAREREMPLOYMENT.DISTRIBUTIONPOINT_ID = DISTRIBUTIONPOINT.DISTRIBUTIONPOINT_ID "+
								" AND DISTRIBUTIONPOINT.DEPARTMENT_ID = DEPARTMENT.DEPARTMENT_ID "+
								" AND DEPARTMENT.DEPARTMENTNUMBER >= "+minDepartmentNo+" "+
								"AND DEPARTMENT.DEPARTMENTNUMBER <= "+maxDepartmentNo;
				}
				if( flag != null )
				{
				   // The flag types are checked with separate ifs, not else-if, so for a given
				   // value at most one branch appends SQL. The binding below relies on that by
				   // counting triples per type.
				   if (flagType==1)
				   {
					  sqlWhere += " AND UNIQUEITEM.UNIQUEITEM_ID in "+
					             "(select UNIQUEITEMFLAG.UNIQUEITEM_ID FROM  UNIQUEITEMFLAG WHERE UNIQUEITEMFLAG.FLAG_ID = ? "+ 
							     " AND UNIQUEITEMFLAG.STARTDATE >= ? AND UNIQUEITEMFLAG.STARTDATE <= ? ) ";
					}
				    if (flagType==2)
				    {
					 sqlWhere += " AND ((WEARER.FLAG_ID = ? AND WEARER.FLAGSTARTDATE >= ? AND "+ 
                            "       WEARER.FLAGSTARTDATE <= ?) OR (WEAREREMPLOYMENT.FLAG_ID = ? AND "+
                            "       WEAREREMPLOYMENT.FLAGSTARTDATE >= ? AND "+
                            "       WEAREREMPLOYMENT.FLAGSTARTDATE <= ?)) ";
					}
				    if (flagType==3)
				    {
					  sqlWhere +=" AND ((UNIQUEITEM.UNIQUEITEM_ID in "+
                        "       (select UNIQUEITEMFLAG.UNIQUEITEM_ID "+
						"            FROM UNIQUEITEMFLAG "+
						"           WHERE UNIQUEITEMFLAG.FLAG_ID = ? "+
						"             AND UNIQUEITEMFLAG.STARTDATE >= ? "+
						"             AND UNIQUEITEMFLAG.STARTDATE <= ?)) OR "+
                           "       (WEARER.FLAG_ID = ? AND WEARER.FLAGSTARTDATE >= ? AND "+
						   "       WEARER.FLAGSTARTDATE <= ?) OR (WEAREREMPLOYMENT.FLAG_ID = ? AND "+
                          "       WEAREREMPLOYMENT.FLAGSTARTDATE >= ? AND "+
                          "       WEAREREMPLOYMENT.FLAGSTARTDATE <= ?))";
					}
					
				}
				String sqlStatement = "SELECT "+sqlColumns+
										" from "+sqlTables+
										" where "+sqlWhere+
										" order by CUSTOMER.CUSTOMERNUMBER, WEARER.WEARERNUMBER, UNIQUEITEM.PRIMARYID ";
				// With testRun set, the selected item rows are locked for the rest of the
				// transaction.
				if( testRun )
					sqlStatement += "for update of UNIQUEITEM.UNIQUEITEM_ID ";
				stmt = con.prepareStatement( sqlStatement );
				
				// Placeholders are numbered by position, so values must be bound in exactly the
				// order their "?" were appended above: full-rent dates, then last-scan dates, then
				// the flag sets. Adding a new "?" filter means adding its binding at the matching
				// point here.
				int index = 1;
				if( minDate != null && maxDate != null )
				{
					stmt.setDate( index ++, minDate );
					stmt.setDate( index ++, maxDate );
				}
				if( minLastScannedDate != null && maxLastScannedDate != null )
				{
					stmt.setDate( index ++, minLastScannedDate );
					stmt.setDate( index ++, maxLastScannedDate );
				}
				// Each flag subquery or condition uses the triple (flag id, start, end). flagType
				// 1 appends one triple (3 parameters), type 2 appends two (6) and type 3 appends
				// three (9), which is why the extra sets below depend on the type. Any other
				// flagType appends no "?" but still binds one triple.
				if( flag != null )
				{
					stmt.setLong( index ++, flag.getID() );
					stmt.setDate( index ++, flagStartDate_StartDate );
					stmt.setDate( index ++, flagStartDate_EndDate );
					if (flagType == 2 || flagType == 3) //second set of flag parameters
					{
						stmt.setLong( index ++, flag.getID() );
						stmt.setDate( index ++, flagStartDate_StartDate );
						stmt.setDate( index ++, flagStartDate_EndDate );
					}
					if (flagType == 3) //third set of flag parameters
					{
						stmt.setLong( index ++, flag.getID() );
						stmt.setDate( index ++, flagStartDate_StartDate );
						stmt.setDate( index ++, flagStartDate_EndDate );
					}	
				}
				rs = stmt.executeQuery();

		
				// Columns are read by position in the order of sqlColumns: employment id, item id,
				// customer id, customer number, wearer number, primary id, then NOTDELIVERED.
				// Reordering the select list requires reordering these reads.
				while( rs.next() )
				{
					int ix = 1;
					long wempID = rs.getLong( ix ++ );
					UniqueItemNonPool uniqueItemNonPool  = new UniqueItemNonPool( rs.getLong( ix ++ ) );
					
					uniqueItemNonPool.setWearerEmployment( new WearerEmployment( wempID ) );										
					uniqueItemNonPool.getWearerEmployment().setWearer( new Wearer() );
					uniqueItemNonPool.getWearerEmployment().getWearer().setCustomer(new Customer( rs.getLong( ix ++ ) ) );
				    uniqueItemNonPool.getWearerEmployment().getWearer().getCustomer().setNumber(rs.getLong( ix ++ ) );
					uniqueItemNonPool.getWearerEmployment().getWearer().setWearerNumber(rs.getLong( ix ++ ) );
					uniqueItemNonPool.setPrimaryID( rs.getString( ix ++ ) );
					
					//--- Check if the unique item is has already been delivered if the system setting requires by checking for 'Y'. If the system setting does not then it defaults to delivered ('N')
					if (settingRagInBatchDelivered == 1)
						uniqueItemNonPool.setNotDelivered(("Y".equalsIgnoreCase(rs.getString( ix ++ ))));
					
					al.add( uniqueItemNonPool );
				}
			}
			if( ragStockItems )
			{
				sqlColumns = "-1, UNIQUEITEM.UNIQUEITEM_ID, UNIQUEITEM.PRIMARYID, UNIQUEITEM.RELATEDCUSTOMER_ID, "+
							 "(select c.customernumber from customer c where c.customer_id = UNIQUEITEM.RELATEDCUSTOMER_ID) ";
				sqlTables = " UNIQUEITEM ";
				// CUSTOMER is only needed for the customer number range joined further down, so it
				// is added under the same condition.
				if( minCustomerNo > -1 && maxCustomerNo > -1 )
						sqlTables += ", CUSTOMER ";
				// Stock items are the POOLITEM 0 rows with the in-stock status. stockType 1 keeps
				// items with no related customer, treating NULL and 0 alike. Types 2 and 3 keep
				// items of the given related customer that are not customer owned or are customer
				// owned.
				sqlWhere = " UNIQUEITEM.POOLITEM = 0 "+
							"AND UNIQUEITEM.BUSINESSUNIT_ID = "+getSession().getCurrentBusinessUnit().getID()+" "+
							"AND UNIQUEITEM.STATUS_ID = "+statusIDInStock;

				if( stockType == 1 )
					sqlWhere += " AND nvl(UNIQUEITEM.RELATEDCUSTOMER_ID, 0) = 0 ";
				if( stockType == 2 )
					sqlWhere += " AND UNIQUEITEM.RELATEDCUSTOMER_ID = "+customerStockRelatedID+
								" AND UNIQUEITEM.CUSTOMEROWNED = 'N'";
				if( stockType == 3 )
					sqlWhere += " AND UNIQUEITEM.RELATEDCUSTOMER_ID = "+customerStockRelatedID+
								" AND UNIQUEITEM.CUSTOMEROWNED = 'Y'";

				// When a quality grade range is also given, UNIQUEITEMFIXEDINFO is joined in that
				// block instead, so it is only added here when that block will not add it.
				if( locationID > 0 )
				{
					sqlWhere += " AND UNIQUEITEMFIXEDINFO.STOCKROOMLOCATION_ID = "+locationID;
					if( minQualityGradeCode == null || maxQualityGradeCode == null )
					{
						sqlTables += ", UNIQUEITEMFIXEDINFO ";
						sqlWhere += " AND UNIQUEITEMFIXEDINFO.UNIQUEITEM_ID = UNIQUEITEM.UNIQUEITEM_ID ";
					}
				}
				if( minProductCode != null && maxProductCode != null )
				{
					sqlTables += ", PRODUCT ";
					sqlWhere += " AND UNIQUEITEM.PRODUCT_ID = PRODUCT.PRODUCT_ID "+
								" AND PRODUCT.CODE >= '"+minProductCode+"'"+
								"AND PRODUCT.CODE <= '"+maxProductCode+"'";

					if( minSizeCode != null && maxSizeCode != null )
					{
						sqlTables += ", SIZEDEFINITION ";
						sqlWhere += " AND UNIQUEITEM.SIZEDEFINITION_ID = SIZEDEFINITION.SIZEDEFINITION_ID "+
									" AND SIZEDEFINITION.CODE >= '"+minSizeCode+"' "+
									"AND SIZEDEFINITION.CODE <= '"+maxSizeCode+"'";
					}
				}

				if( minQualityGradeCode != null && maxQualityGradeCode != null )
				{
					sqlTables += ", UNIQUEITEMFIXEDINFO "+
						"left outer join QUALITYGRADE on QUALITYGRADE.QUALITYGRADE_id "+
											 "= UNIQUEITEMFIXEDINFO.QUALITYGRADE_ID ";
					sqlWhere += " AND UNIQUEITEMFIXEDINFO.UNIQUEITEM_ID = UNIQUEITEM.UNIQUEITEM_ID ";
					sqlWhere +=" AND QUALITYGRADE.CODE >= '"+minQualityGradeCode+"' "+
											"AND QUALITYGRADE.CODE <= '"+maxQualityGradeCode+"'";
				}

				if (minLastScannedDate != null && maxLastScannedDate != null )
				{
					sqlWhere += " AND UNIQUEITEM.LASTSCANDATE >= ? "+
								" AND UNIQUEITEM.LASTSCANDATE <= ? ";
				}
				if (minCustomerNo > -1 && maxCustomerNo > -1)
				{
					sqlWhere += " AND UNIQUEITEM.RELATEDCUSTOMER_ID = CUSTOMER.CUSTOMER_ID "+
								" AND CUSTOMER.CUSTOMERNUMBER >= "+minCustomerNo+" "+
								"AND CUSTOMER.CUSTOMERNUMBER <= "+maxCustomerNo;
				}


				String sqlStatement = "SELECT "+sqlColumns+
										" from "+sqlTables+
										" where "+sqlWhere+
										" order by UNIQUEITEM.PRIMARYID ";
				if( testRun )
					sqlStatement += "for update of UNIQUEITEM.UNIQUEITEM_ID ";
				// The statement from the previous query is closed before the variable is reused.
				DbUtils.close( stmt );
				stmt = con.prepareStatement( sqlStatement );

				int index = 1;
				if( minLastScannedDate != null && maxLastScannedDate != null )
				{
					stmt.setDate( index ++, minLastScannedDate );
					stmt.setDate( index ++, maxLastScannedDate );
				}
				rs = stmt.executeQuery();

				// The first column is the literal -1 and is skipped. The related customer is set
				// only when RELATEDCUSTOMER_ID is not NULL, which wasNull reports for the value
				// just read.
				while( rs.next() )
				{
					int idx = 1;
					idx++;
					UniqueItemPool uniqueItemStock = new UniqueItemPool( rs.getLong( idx ++ ) );
					uniqueItemStock.setPoolItem( 0 );
					idx++;
					long id = rs.getLong( idx ++ );
					if(rs.wasNull() == false)
					{
						uniqueItemStock.setRelatedCustomer(new Customer(id));
						uniqueItemStock.getRelatedCustomer().setNumber(rs.getLong( idx ++ ));
					}
					al.add( uniqueItemStock );
				}
			}
			if( ragPoolItems )
			{
				// The -1 column keeps the item id in the second position. The two trailing
				// customer columns come from the related customer alias CR for poolType 2 and
				// repeat the distribution point customer otherwise, so the column count is the
				// same for every pool type.
				sqlColumns = "-1, UNIQUEITEM.UNIQUEITEM_ID, UNIQUEITEM.PRIMARYID, DISTRIBUTIONPOINT.DISTRIBUTIONPOINT_ID, "+
					 	 "DEPARTMENT.DEPARTMENT_ID, CUSTOMER.CUSTOMER_ID, CUSTOMER.CUSTOMERNUMBER, CUSTOMER.NAME ";
				sqlColumns += (poolType == 2 ? ", CR.CUSTOMERNUMBER, CR.NAME " :
												 ", CUSTOMER.CUSTOMERNUMBER, CUSTOMER.NAME ");
												 
				//--- Add not delivered column if system setting requires it
				if (settingRagInBatchDelivered == 1)
				{
					sqlColumns +=   " , CASE\n"+
									"               WHEN ((SELECT COUNT(DS.UNIQUEITEM_LINK_ID)\n"+
									"                        FROM DELIVERYSCAN DS\n"+
									"                      WHERE DS.UNIQUEITEM_LINK_ID = UNIQUEITEM.UNIQUEITEM_ID \n"+ 
									"                        AND DS.PACKINGNOTE_ID IS NULL) > 0) THEN\n"+
									"                 'Y'\n"+
									"               ELSE\n"+
									"                 'N'\n"+
									"               END NOTDELIVERED \n"+
									" ";
				}
				 
				// Nested outer joins keep pool items that have no distribution point. Their
				// department and customer columns come back NULL.
				sqlTables = " UNIQUEITEM " +
						"left outer join (DISTRIBUTIONPOINT " +
											"left outer join (DEPARTMENT " +
																"left outer join CUSTOMER on DEPARTMENT.CUSTOMER_ID = CUSTOMER.CUSTOMER_ID" +
															") "+
											"on DISTRIBUTIONPOINT.DEPARTMENT_ID = DEPARTMENT.DEPARTMENT_ID"+ 
										  ") " +
						"on UNIQUEITEM.DISTRIBUTIONPOINT_ID = DISTRIBUTIONPOINT.DISTRIBUTIONPOINT_ID ";
				// Pool items are the POOLITEM 1 rows, with the same assigned-or-in-circulation
				// status test as non-pool items.
				sqlWhere = " UNIQUEITEM.POOLITEM = 1 "+
						   "AND UNIQUEITEM.BUSINESSUNIT_ID = "+getSession().getCurrentBusinessUnit().getID()+" "+
						   "AND (UNIQUEITEM.STATUS_ID - "+statusIDAssigned+") * "+
						        "(UNIQUEITEM.STATUS_ID - "+statusIDInCirc+") = 0 ";


				if( minProductCode != null && maxProductCode != null )
				{
					sqlTables += ", PRODUCT ";
					sqlWhere += " AND UNIQUEITEM.PRODUCT_ID = PRODUCT.PRODUCT_ID "+
								" AND PRODUCT.CODE >= '"+minProductCode+"'"+
								"AND PRODUCT.CODE <= '"+maxProductCode+"'";

					if( minSizeCode != null && maxSizeCode != null )
					{
						sqlTables += ", SIZEDEFINITION ";
						sqlWhere += " AND UNIQUEITEM.SIZEDEFINITION_ID = SIZEDEFINITION.SIZEDEFINITION_ID "+
									" AND SIZEDEFINITION.CODE >= '"+minSizeCode+"' "+
									"AND SIZEDEFINITION.CODE <= '"+maxSizeCode+"'";
					}	
				}
				if( minDate != null && maxDate != null )
				{
					sqlTables += ", UNIQUEITEMFIXEDINFO ";
					sqlWhere += " AND UNIQUEITEMFIXEDINFO.UNIQUEITEM_ID = UNIQUEITEM.UNIQUEITEM_ID "+
								" AND UNIQUEITEMFIXEDINFO.ENDDATEFULLRENT >= ? "+
								" AND UNIQUEITEMFIXEDINFO.ENDDATEFULLRENT <= ? ";
				}

				if (minLastScannedDate != null && maxLastScannedDate != null )
				{
					sqlWhere += " AND UNIQUEITEM.LASTSCANDATE >= ? "+
							    " AND UNIQUEITEM.LASTSCANDATE <= ? ";
				}

				// poolType 1 keeps items without a related customer. Type 2 binds the related
				// customer id as a parameter. Type 3 filters on the distribution point's customer
				// and optionally department, and only when a customer range is given.
				if( poolType == 1 )
				{
					sqlWhere += " AND nvl(UNIQUEITEM.RELATEDCUSTOMER_ID, 0) = 0 ";
				}
				else 
				{
					if( poolType == 2 )
					{
						sqlTables += ", CUSTOMER CR ";
						sqlWhere += " AND UNIQUEITEM.RELATEDCUSTOMER_ID = ? "+
									" AND UNIQUEITEM.RELATEDCUSTOMER_ID = CR.CUSTOMER_ID ";
					}
					else if (poolType == 3 && minCustomerNo > -1 && maxCustomerNo > -1 )
					{
						sqlWhere += " AND CUSTOMER.CUSTOMERNUMBER >= "+minCustomerNo+" "+
									"AND CUSTOMER.CUSTOMERNUMBER <= "+maxCustomerNo;
						if (minDepartmentNo > -1 && maxDepartmentNo > -1)
						{
							sqlWhere += " AND DEPARTMENT.DEPARTMENTNUMBER >= "+minDepartmentNo+" "+
										"AND DEPARTMENT.DEPARTMENTNUMBER <= "+maxDepartmentNo;
						}
					}
				}

				if (flag != null)
				{
				  sqlWhere += " AND UNIQUEITEM.UNIQUEITEM_ID in "+
					             "(select UNIQUEITEMFLAG.UNIQUEITEM_ID FROM  UNIQUEITEMFLAG WHERE FLAG_ID = ? "+ 
							     " AND STARTDATE >= ? AND STARTDATE <= ? ) ";
				}

				// The customer number is left out of the ordering for poolType 1, so those items
				// are sorted by primary id only.
				String sqlStatement = "SELECT "+sqlColumns+
										" from "+sqlTables+
										" where "+sqlWhere+
										" order by "+(poolType == 1 ? "" : "CUSTOMER.CUSTOMERNUMBER, ")+
										" UNIQUEITEM.PRIMARYID ";
				if( testRun )
					sqlStatement += " for update of UNIQUEITEM.UNIQUEITEM_ID ";
				DbUtils.close( stmt );
				stmt = con.prepareStatement( sqlStatement );

				// Binding order follows the pool where clause: full-rent dates, last-scan dates,
				// the related customer for poolType 2, then the single flag triple.
				int index = 1;
				if( minDate != null && maxDate != null )
				{
					stmt.setDate( index ++, minDate );
					stmt.setDate( index ++, maxDate );
				}
				if( minLastScannedDate != null && maxLastScannedDate != null )
				{
					stmt.setDate( index ++, minLastScannedDate );
					stmt.setDate( index ++, maxLastScannedDate );
				}
				if( poolType == 2 )
					stmt.setLong( index ++, customerRelatedID );

				if (flag != null)
				{
					stmt.setLong( index ++, flag.getID() );
					stmt.setDate( index ++, flagStartDate_StartDate );
					stmt.setDate( index ++, flagStartDate_EndDate );
				}


				rs = stmt.executeQuery();
				while( rs.next() )
				{
					int idx = 1;
					idx++;
					UniqueItemPool uniqueItemPool = new UniqueItemPool( rs.getLong( idx ++ ) );
					uniqueItemPool.setPoolItem( 1 );
					uniqueItemPool.setPrimaryID( rs.getString( idx ++ ) );
					long dipID = rs.getLong( idx ++ );
				
					// wasNull refers to the distribution point id just read. Without a
					// distribution point, the four following columns (department id, customer id,
					// number, name) are skipped so that the related customer and NOTDELIVERED
					// columns are still read at the right position.
					if(rs.wasNull() == false)
					{
						uniqueItemPool.setDistributionPoint( new DistributionPoint(dipID) );
						uniqueItemPool.getDistributionPoint().setDepartment( new Department(rs.getLong( idx ++ )) );
						uniqueItemPool.getDistributionPoint().getDepartment().setCustomer(new Customer(rs.getLong( idx ++ ))); 
						uniqueItemPool.getDistributionPoint().getDepartment().getCustomer().setNumber( rs.getLong( idx ++ ) );
						uniqueItemPool.getDistributionPoint().getDepartment().getCustomer().setName( rs.getString( idx ++ ) );
					}
					else
					{
						uniqueItemPool.setDistributionPoint( null );
						idx += 4; //skip the department and customer columns
					}

					// For types 2 and 3 the related customer gets the id passed in the criteria,
					// and its number and name come from the two trailing columns.
					if( poolType == 2 || poolType == 3 )
					{
						uniqueItemPool.setRelatedCustomer( new Customer(customerRelatedID) );
						uniqueItemPool.getRelatedCustomer().setNumber( rs.getLong( idx ++ ) );
						uniqueItemPool.getRelatedCustomer().setName( rs.getString( idx ++ ) );
					}
					
					//--- Check if the unique item is has already been delivered if the system setting requires by checking for 'Y'. If the system setting does not then it defaults to delivered ('N')
					if (settingRagInBatchDelivered == 1)
						uniqueItemPool.setNotDelivered(("Y".equalsIgnoreCase(rs.getString( idx ++ ))));
					
					al.add( uniqueItemPool );
				}
			}
		}
		catch( Exception ex)
		{
			// Errors go to the server exception handler. The list is still returned and holds
			// whatever items were added before the failure.
			ExceptionHandlerServer.handle( ex );
		}
		finally
		{
			// Only the last result set and statement are closed here.
			DbUtils.close( rs, stmt );
		}
		return(al);
	}

}
