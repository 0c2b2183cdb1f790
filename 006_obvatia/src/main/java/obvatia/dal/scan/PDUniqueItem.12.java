package obvatia.dal.scan;
import obvatia.bl.DescriptionObject;
import obvatia.bl.garment.GarmentDispenser;
import obvatia.bl.garment.Stay;
import obvatia.bl.garment.Wearer;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.garment.WearerEmploymentLink;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.scan.UniqueItem;
import obvatia.bl.scan.UniqueItemNonPool;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dto.scan.RagInBatchSelectionDTO;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSCollectionsUtils;
import obvatia.util.SelectionCriteria;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

@Repository
public class PDUniqueItem extends PersistenceDelegate<UniqueItem> {
    
  
	  public ArrayList getUniqueItemsInGarmentDispenser(SelectionCriteria sc) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList al = new ArrayList();
                long languageID = getSession().getCurrentLanguage().getID();
		String addSql = "";

		try {
                        java.util.ArrayList<Integer> possibleStays;
                        long statusIDInCirc = getStatusInCirculationID();
                        
                        // Read the sc
                        SelectionCriteria.ConditionObject co = sc.getConditionForField("customer_id");
                        // -1 marks "no customer filter". The binding step below tests for this
                        // sentinel, so a real customer ID of -1 could not be filtered on.
                        long customerID = -1;
                        if (co != null) {
                                addSql += " AND WEARER.CUSTOMER_ID = ? ";
                                customerID = ( (Long)co.getValue() ).longValue();
				sc.removeCondition(co);
			}
                        
                        // An empty or null stay list means no stay filter, not "match nothing".
                        // The condition is still removed from the criteria.
                        co = sc.getConditionForField("possibleStays");
                        possibleStays = null;
                        if (co != null) {
                                possibleStays = (java.util.ArrayList<Integer>)co.getValue();
                                if (possibleStays != null && !possibleStays.isEmpty())
                                    addSql += " AND " + prepareConditionsForSqlInSplitted("STAY.STAYNR", possibleStays.size());
                                sc.removeCondition(co);
			}
                        
                        co = sc.getConditionForField("garmentdispenser_id");
                        long garmentDispenserID = -1;
                        if (co != null) {
                                addSql += " AND GD.GARMENTDISPENSER_ID = ? ";
                                garmentDispenserID = ( (Long)co.getValue() ).longValue();
				sc.removeCondition(co);
			}
                        
                        // The SECONDARYUNIQUEITEM, PREVSTAY and WEAREREMPLOYMENT_LINK outer joins
                        // keep items that have none of those. Every other table is inner-joined,
                        // so only in-circulation items in a stay of type 1, with a wearer
                        // employment and a garment dispenser, are returned. The language ID and
                        // status ID are concatenated into the text because they are numeric, not
                        // bound.
                        String sqlStatement = 
                                "select U.UNIQUEITEM_ID,\r\n" +
                                "       SU.SECONDARYID,\r\n" +
                                "       U.PRIMARYID,\r\n" +
                                "       U.STAYCHANGEDATE,\r\n" +
                                "       U.LASTINSCANDATE,\r\n" +
                                "       U.LASTOUTSCANDATE,\r\n" +
                                "       U.LASTSCANDATE,\r\n" +
                                "       U.PREVSTAY_ID,\r\n" +
                                "       U.STAY_ID,\r\n" +
                                "       U.PRODUCT_ID,\r\n" +
                                "       U.SIZEDEFINITION_ID,\r\n" +
                                "       U.SYSTEMUSER_ID,\r\n" +
                                "       U.TIMESTAMP,\r\n" +
                                "       PRODUCT.CODE,\r\n" +
                                "       "+PersistenceDelegate.getCFsDescriptionSubSelect("PRODUCT.PRODUCT_ID", "PRODUCT", String.valueOf(languageID))+",\r\n" +
                                "       SIZEDEFINITION.CODE,\r\n" +
                                "       "+PersistenceDelegate.getCFsDescriptionSubSelect("SIZEDEFINITION.SIZEDEFINITION_ID", "SIZEDEFINITION", String.valueOf(languageID))+",\r\n" +
                                "       STAY.STAYNR,\r\n" +
                                "       "+PersistenceDelegate.getCFsDescriptionSubSelect("STAY.STAY_ID", "STAY", String.valueOf(languageID))+",\r\n" +
                                "       PREVSTAY.STAYNR,\r\n" +
                                "       "+PersistenceDelegate.getCFsDescriptionSubSelect("prevStay.STAY_ID", "STAY", String.valueOf(languageID))+",\r\n" +
                                "       UN.WEAREREMPLOYMENT_ID,\r\n" +
                                "       WEARER.WEARER_ID,\r\n" +
                                "       WEARER.DUMMYFORPOOL,\r\n" +
                                "       WEARER.WEARERNUMBER,\r\n" +
                                "       WEARER.FULLNAME,\r\n" +
                                "       WEARER.SEARCHNAME,\r\n" +
                                "       U.LASTWEAREREMPLOYMENT_LINK_ID,\r\n" +
                                "       WEAREREMPLOYMENT_LINK.WEARERNUMBER,\r\n" +
                                "       WEAREREMPLOYMENT_LINK.WEARERNAME,\r\n" +
                                "       WEAREREMPLOYMENT_LINK.WEARERSEARCHNAME,\r\n" +
                                "       GD.GARMENTDISPENSER_ID,\r\n" +
                                "       GD.DISPENSERNUMBER,\r\n" +
                                "       GD.CODE,\r\n" +
                                "       GD.DESCRIPTION\r\n" +
                                "  from UNIQUEITEM U\r\n" +
                                "  left outer join SECONDARYUNIQUEITEM SU\r\n" +
                                "    on SU.UNIQUEITEM_ID = U.UNIQUEITEM_ID\r\n" +
                                "  left outer join STAY PREVSTAY\r\n" +
                                "    on U.PREVSTAY_ID = PREVSTAY.STAY_ID\r\n" +
                                "  left outer join WEAREREMPLOYMENT_LINK\r\n" +
                                "    on U.LASTWEAREREMPLOYMENT_LINK_ID =\r\n" +
                                "       WEAREREMPLOYMENT_LINK.WEAREREMPLOYMENT_LINK_ID,\r\n" +
                                " UNIQUEITEMNONPOOL UN, PRODUCT, SIZEDEFINITION, WEAREREMPLOYMENT WE, STAY,\r\n" +
                                " WEARER, GARMENTDISPENSER GD\r\n" +
                                " where U.UNIQUEITEM_ID = UN.UNIQUEITEM_ID\r\n" +
                                "   and UN.WEAREREMPLOYMENT_ID = WE.WEAREREMPLOYMENT_ID\r\n" +
                                "   and WE.GARMENTDISPENSER_ID = GD.GARMENTDISPENSER_ID\r\n" +
                                "   and WE.WEARER_ID = WEARER.WEARER_ID\r\n" +
                                "   and U.STATUS_ID = " + statusIDInCirc +"\r\n" +
                                "   and U.STAY_ID = STAY.STAY_ID\r\n" +
                                "   and STAY.STAYTYPE = 1\r\n" +
                                "   and U.PRODUCT_ID = PRODUCT.PRODUCT_ID\r\n" +
                                "   and U.SIZEDEFINITION_ID = SIZEDEFINITION.SIZEDEFINITION_ID ";
                        
                        
			// The optional conditions are appended in the order customer, stays, dispenser. The
			// binding below follows the same order, so a new condition has to be added at the
			// matching place in both.
			sqlStatement += addSql;
					
			stmt = con.prepareStatement(sqlStatement);
                        
                        int j, pos = 1;
                        if (customerID != -1)
                                stmt.setLong(pos++, customerID);

                        // The stay numbers are bound only when the list is non-empty. This mirrors
                        // the SQL step, which adds the IN condition only in that case, so an empty
                        // list adds neither placeholders nor values.
                        if (!ABSCollectionsUtils.isEmpty(possibleStays)) {
                            for (j =0; j < possibleStays.size(); j++)
                                stmt.setInt(pos++, possibleStays.get(j).intValue());
                        }
                        
                        if (garmentDispenserID != -1)
                                stmt.setLong(pos++, garmentDispenserID);

			rs = stmt.executeQuery();
                        
                        UniqueItemNonPool uniqueItemNonPool;
                        Timestamp dummyTime;
                        long dummyID;                                  

			while (rs.next()) {
                                uniqueItemNonPool = new UniqueItemNonPool(rs.getLong(1));
                                uniqueItemNonPool.setSecondaryID(rs.getString(2));
                                // getString already gives null for SQL NULL, so this reset changes
                                // nothing in effect. It sits here for symmetry with the wasNull
                                // checks below.
                                if (rs.wasNull()) uniqueItemNonPool.setSecondaryID(null);
                                uniqueItemNonPool.setPrimaryID(rs.getString(3));
                                dummyTime = rs.getTimestamp(4);
                                uniqueItemNonPool.setStayChangeDate((rs.wasNull() ? null : dummyTime));
                                dummyTime = rs.getTimestamp(5);
                                uniqueItemNonPool.setLastInScanDate((rs.wasNull() ? null : dummyTime));
                                dummyTime = rs.getTimestamp(6);
                                uniqueItemNonPool.setLastOutScanDate((rs.wasNull() ? null : dummyTime));
                                dummyTime = rs.getTimestamp(7);
                                uniqueItemNonPool.setLastScanDate((rs.wasNull() ? null : dummyTime));
                                // getLong returns 0 for SQL NULL. wasNull must be checked right
                                // after the read, before any other column is read, to tell "no
                                // previous stay" apart from ID 0.
                                dummyID = rs.getLong(8);
                                uniqueItemNonPool.setPrevStay((rs.wasNull() ? null : new Stay(dummyID)));
                                uniqueItemNonPool.setStay(new Stay(rs.getLong(9)));
                                uniqueItemNonPool.setProduct(new Product(rs.getLong(10)));
                                uniqueItemNonPool.setSizeDefinition(new SizeDefinition(rs.getLong(11)));
                                uniqueItemNonPool.setSystemUserID(rs.getLong(12));
                                uniqueItemNonPool.setTimestamp(rs.getTimestamp(13));
                                uniqueItemNonPool.getProduct().setCode(rs.getString(14));
                                uniqueItemNonPool.getProduct().addDescription(new DescriptionObject('U',getSession().getCurrentLanguage(), rs.getString(15)));
                                uniqueItemNonPool.getSizeDefinition().setCode(rs.getString(16));
                                uniqueItemNonPool.getSizeDefinition().addDescription(new DescriptionObject('U',getSession().getCurrentLanguage(), rs.getString(17)));
                                uniqueItemNonPool.getStay().setStayNr(rs.getInt(18));
                                uniqueItemNonPool.getStay().addDescription(new DescriptionObject('U',getSession().getCurrentLanguage(), rs.getString(19)));
                                // Columns 20 and 21 are read only when PREVSTAY_ID was not null.
                                // If they were read otherwise, the outer join would give a stay
                                // number of 0.
                                if (uniqueItemNonPool.getPrevStay() != null) {
                                    uniqueItemNonPool.getPrevStay().setStayNr(rs.getInt(20));
                                    uniqueItemNonPool.getPrevStay().addDescription(new DescriptionObject('U',getSession().getCurrentLanguage(), rs.getString(21)));
                                }
                                uniqueItemNonPool.setWearerEmployment(new WearerEmployment(rs.getLong(22)));
                                uniqueItemNonPool.getWearerEmployment().setWearer(new Wearer(rs.getLong(23)));
                                // Only the exact value "Y" marks a pool dummy. Any other value, or
                                // NULL, gives false.
                                uniqueItemNonPool.getWearerEmployment().getWearer().setDummyForPool(("Y".equals(rs.getString(24)) ? true : false));
                                uniqueItemNonPool.getWearerEmployment().getWearer().setWearerNumber(rs.getLong(25));
                                uniqueItemNonPool.getWearerEmployment().getWearer().setFullName(rs.getString(26));
                                uniqueItemNonPool.getWearerEmployment().getWearer().setSearchName(rs.getString(27));
                                // LASTWEAREREMPLOYMENT_LINK_ID is not null-checked. An item with
                                // no link still gets a link object with ID 0, and number 0 and
                                // null names from the outer join.
                                dummyID = rs.getLong(28);
                                uniqueItemNonPool.setLastWearerEmpLink( new WearerEmploymentLink(dummyID) );
                                uniqueItemNonPool.getLastWearerEmpLink().setWearerNumber(rs.getLong(29));
                                uniqueItemNonPool.getLastWearerEmpLink().setWearerName(rs.getString(30));
                                uniqueItemNonPool.getLastWearerEmpLink().setWearerSearchName(rs.getString(31));
                                uniqueItemNonPool.getWearerEmployment().setGarmentDispenser(new GarmentDispenser(rs.getLong(32)));
                                uniqueItemNonPool.getWearerEmployment().getGarmentDispenser().setDispenserNumber(rs.getInt(33));
                                uniqueItemNonPool.getWearerEmployment().getGarmentDispenser().setCode(rs.getString(34));
                                uniqueItemNonPool.getWearerEmployment().getGarmentDispenser().setDescription(rs.getString(35));
                                
				al.add(uniqueItemNonPool);
			}
			
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs,stmt);
		}
		
		return al;
	}
      
    
     public int getCountOfUniqueItemsToRagPool(RagInBatchSelectionDTO selection) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;	
                
		try {				
			String sqlTables =  " UNIQUEITEM left outer join (DISTRIBUTIONPOINT left outer join " +
                            "(DEPARTMENT left outer join CUSTOMER on DEPARTMENT.CUSTOMER_ID = " +
                            "CUSTOMER.CUSTOMER_ID) on DISTRIBUTIONPOINT.DEPARTMENT_ID = " +
                            "DEPARTMENT.DEPARTMENT_ID) on UNIQUEITEM.DISTRIBUTIONPOINT_ID = " +
                            "DISTRIBUTIONPOINT.DISTRIBUTIONPOINT_ID ";      
                        
			// Only pool items are counted, in the current business unit, with status assigned or
			// in circulation. The status IDs are concatenated into the text, and the business unit
			// is the first bound value.
			String sqlWhere =  " UNIQUEITEM.POOLITEM = 1 and UNIQUEITEM.BUSINESSUNIT_ID = ? and " +
                            "UNIQUEITEM.STATUS_ID in (" + getStatusAssignedID() + ", " + getStatusInCirculationID()  + ") "; 
                        
                        sqlTables += getProductSizeSqlTablesForRagInBatch(selection);
                        sqlWhere += getProductSizeSqlWhereForRagInBatch(selection);
                        
                        // The end-date filter is added only when both bounds are set. A single
                        // bound is ignored, and the binder uses the same both-set test.
                        if (selection.getMinDate() != null && selection.getMaxDate() != null) {
                            sqlTables += ", UNIQUEITEMFIXEDINFO ";
                            sqlWhere += " and UNIQUEITEMFIXEDINFO.UNIQUEITEM_ID = UNIQUEITEM.UNIQUEITEM_ID  and " +
                            "UNIQUEITEMFIXEDINFO.ENDDATEFULLRENT >= ? and UNIQUEITEMFIXEDINFO.ENDDATEFULLRENT <= ? ";
                        }     
                        
                        if (selection.getMinLastScannedDate() != null && selection.getMaxLastScannedDate() != null)
                            sqlWhere += " and UNIQUEITEM.LASTSCANDATE >= ? and UNIQUEITEM.LASTSCANDATE <= ? ";
                        
                        // Pool type 1 means items without a related customer and binds nothing.
                        // Type 2 binds one customer ID. Type 3 filters by customer number range,
                        // and by department number range only when the customer range is also
                        // given, because the binder nests these checks the same way. Any other
                        // pool type adds no customer filter.
                        if (selection.getPoolType() == 1) {
                            sqlWhere += " and UNIQUEITEM.RELATEDCUSTOMER_ID is null ";
                        } else if (selection.getPoolType() == 2) {
                            sqlWhere += " and UNIQUEITEM.RELATEDCUSTOMER_ID = ? ";
                        } else if (selection.getPoolType() == 3) {
                            // -1 is the "not set" value for these numbers. Both ends must be above
                            // -1 for the range to be used.
                            if (selection.getMinCustomerNo() > -1 && selection.getMaxCustomerNo() > -1) {
                                sqlWhere += " and CUSTOMER.CUSTOMERNUMBER >= ? and CUSTOMER.CUSTOMERNUMBER <= ? ";

                                if (selection.getMinDepartmentNo() > -1 && selection.getMaxDepartmentNo() > -1) {
                                    sqlWhere += " and DEPARTMENT.DEPARTMENTNUMBER >= ? and " +
                                        "DEPARTMENT.DEPARTMENTNUMBER <= ? ";
                                }                               
                            }               
                        }
                       
                        if (selection.getFlag() != null) {
                            sqlWhere += " and UNIQUEITEM.UNIQUEITEM_ID in (select UNIQUEITEMFLAG.UNIQUEITEM_ID " +
                                "from  UNIQUEITEMFLAG where FLAG_ID = ? and STARTDATE >= ? and STARTDATE <= ?) ";
                        }
                        
                        // The rag reason is filtered only outside pool type 1. The same condition
                        // decides whether the binder sets the reason ID, so the two must stay
                        // identical.
                        sqlWhere += getRagReasonWhereClauseForRagInBatch(selection.getPoolType() != 1 && selection.getRagReason() != null);
                        
                        sqlWhere += getStatusSqlWhereForRagInBatch(selection); 
                        
                        sqlWhere += getStaySqlWhereForRagInBatch(selection);  
                        
			String sqlStatement = "select COUNT(1) from " + sqlTables + " where " + sqlWhere;
					
			stmt = con.prepareStatement(sqlStatement);      			
                        
                        bindVariablesForCountingUniqueItemsPoolToRag(selection, stmt);
                        
                        rs = stmt.executeQuery();
			// COUNT always returns exactly one row, so next() is not checked.
			rs.next();
					
                        return rs.getInt(1);
                      
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs,stmt);
		}
                
                // This is reached only when the handler returns without throwing. The count then
                // shows 0.
                return 0;
	}
        
        private void bindVariablesForCountingUniqueItemsPoolToRag(RagInBatchSelectionDTO selection, PreparedStatement stmt) throws SQLException, ServerArchipelException {
                
                int index = 1;
                stmt.setLong(index++, getSession().getCurrentBusinessUnit().getID());
                            
                if (selection.getMinProductCode() != null && selection.getMaxProductCode() != null) {
                    stmt.setString(index++, selection.getMinProductCode());
                    stmt.setString(index++, selection.getMaxProductCode());

                    if (selection.getMinSizeCode() != null && selection.getMaxSizeCode() != null) {                       
                        stmt.setString(index++, selection.getMinSizeCode());
                        stmt.setString(index++, selection.getMaxSizeCode());
                    }
                }

                   if (selection.getMinDate() != null && selection.getMaxDate() != null) {
                       stmt.setDate(index++, selection.getMinDate());
                       stmt.setDate(index++, selection.getMaxDate());
                   } 

                   if (selection.getMinLastScannedDate() != null && selection.getMaxLastScannedDate() != null) {
                       stmt.setDate(index++, selection.getMinLastScannedDate());
                       stmt.setDate(index++, selection.getMaxLastScannedDate());
                   }

                   if (selection.getPoolType() == 2) {
                          stmt.setLong(index++, selection.getCustomerRelatedID());
                   } else if (selection.getPoolType() == 3) {
                        if (selection.getMinCustomerNo() > -1 && selection.getMaxCustomerNo() > -1) {
                            stmt.setLong(index++, selection.getMinCustomerNo());
                            stmt.setLong(index++, selection.getMaxCustomerNo());
                            if (selection.getMinDepartmentNo() > -1 && selection.getMaxDepartmentNo() > -1) {
                                stmt.setLong(index++, selection.getMinDepartmentNo());
                                stmt.setLong(index++, selection.getMaxDepartmentNo());
                            }
                        }
                    }

                   if (selection.getFlag() != null) {
                       stmt.setLong(index++, selection.getFlag().getID());
                       stmt.setDate(index++, selection.getMinFlagDate());
                       stmt.setDate(index++, selection.getMaxFlagDate());
                   }

                   if (selection.getPoolType() != 1 && selection.getRagReason() != null) 
                       stmt.setLong(index++, selection.getRagReason().getID());
                   
                   index = bindExcludedStatuses(selection, stmt, index);
                   
                   bindIncludedStays(selection, stmt, index);
        }


 /**
  * The count is limited to non-pool items in stock in the current business unit. Its values are
  * bound by bindVariablesForCountingUniqueItemsToRagFromStock, whose order must follow the clauses
  * added here.
  */
 public int getCountOfUniqueItemsToRagStock(RagInBatchSelectionDTO selection) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		try {				
			String sqlTables = " UNIQUEITEM ";
                        
                        // CUSTOMER is added to the FROM list only when a customer range is given
                        // or a stock-related customer is set. Stock types 2 and 3 refer to
                        // CUSTOMER.CUSTOMER_ID, so they depend on this join being present.
                        if ((selection.getMinCustomerNo() > -1 && selection.getMaxCustomerNo() > -1) || selection.getCustomerStockRelatedID() > 0) {
                            sqlTables += ", CUSTOMER ";
                        }
                        
			String sqlWhere =  " UNIQUEITEM.POOLITEM = 0 and UNIQUEITEM.BUSINESSUNIT_ID = ?  and UNIQUEITEM.STATUS_ID = "+getStatusInStockID();
                        
                        if (selection.getStockType() == 1) 
                            sqlWhere += " and UNIQUEITEM.RELATEDCUSTOMER_ID is null ";

                        if (selection.getStockType() == 2) 
                            sqlWhere += " and UNIQUEITEM.RELATEDCUSTOMER_ID = ?  and CUSTOMER.CUSTOMER_ID = ? and UNIQUEITEM.CUSTOMEROWNED = 'N'";

                        if (selection.getStockType() == 3) 
                            sqlWhere += " and UNIQUEITEM.RELATEDCUSTOMER_ID = ?  and CUSTOMER.CUSTOMER_ID = ? and UNIQUEITEM.CUSTOMEROWNED = 'Y'";

			// UNIQUEITEMFIXEDINFO is added here only when the quality grade range is incomplete.
			// When both grade codes are set, the grade step below adds the table and its join
			// instead. This keeps the table from appearing twice in FROM.
			if (selection.getLocationID() > 0) {
                            sqlWhere += " and UNIQUEITEMFIXEDINFO.STOCKROOMLOCATION_ID = ? ";
                            
                            if (selection.getMinQualityGradeCode() == null || selection.getMaxQualityGradeCode() == null) {
                                sqlTables += ", UNIQUEITEMFIXEDINFO ";
                                sqlWhere += " and UNIQUEITEMFIXEDINFO.UNIQUEITEM_ID = UNIQUEITEM.UNIQUEITEM_ID ";
                            }
                        }
                                
                        
                        sqlTables += getProductSizeSqlTablesForRagInBatch(selection);
                        sqlWhere += getProductSizeSqlWhereForRagInBatch(selection);
                        
                        // The left outer join to QUALITYGRADE is in effect made inner by the code
                        // range condition on QUALITYGRADE.CODE. Items without a grade are not
                        // counted.
                        if (selection.getMinQualityGradeCode() != null && selection.getMaxQualityGradeCode() != null) {
                            sqlTables += ", UNIQUEITEMFIXEDINFO left outer join QUALITYGRADE on QUALITYGRADE.QUALITYGRADE_id = UNIQUEITEMFIXEDINFO.QUALITYGRADE_ID ";
                            sqlWhere += " and UNIQUEITEMFIXEDINFO.UNIQUEITEM_ID = UNIQUEITEM.UNIQUEITEM_ID and " +
                            "QUALITYGRADE.CODE >= ? and QUALITYGRADE.CODE <= ? ";
                        }
                       
                        if (selection.getMinLastScannedDate() != null && selection.getMaxLastScannedDate() != null)
                            sqlWhere += " and UNIQUEITEM.LASTSCANDATE >= ? and UNIQUEITEM.LASTSCANDATE <= ? ";
                        
                        if (selection.getMinCustomerNo() > -1 && selection.getMaxCustomerNo() > -1) 
                            sqlWhere += " and UNIQUEITEM.RELATEDCUSTOMER_ID = CUSTOMER.CUSTOMER_ID  and CUSTOMER.CUSTOMERNUMBER >= ? and CUSTOMER.CUSTOMERNUMBER <= ? ";
                       
                        // In this method the rag reason filter depends on the stock-related
                        // customer ID being above -1, not on the pool type. The binder has to
                        // apply the same test.
                        sqlWhere += getRagReasonWhereClauseForRagInBatch(selection.getCustomerStockRelatedID() > -1 && selection.getRagReason() != null);

                        sqlWhere += getStaySqlWhereForRagInBatch(selection); 
                       	
			String sqlStatement = "select COUNT(1) from " + sqlTables + " where " + sqlWhere;
					
			stmt = con.prepareStatement(sqlStatement);      			
                         
                        bindVariablesForCountingUniqueItemsToRagFromStock(selection, stmt);
			
                        rs = stmt.executeQuery();
			rs.next();
					
                        return rs.getInt(1);
                      
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs,stmt);
		}
                
                return 0;
	}
}
