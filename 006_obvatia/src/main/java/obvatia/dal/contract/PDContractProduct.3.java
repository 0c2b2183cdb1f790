package obvatia.dal.contract;
import obvatia.bl.DescriptionObject;
import obvatia.bl.contract.Contract;
import obvatia.bl.contract.ContractProduct;
import obvatia.bl.contract.ContractProductBilling;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dto.contract.DTOContractForContractProduct;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSDateUtils;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

@Repository
public class PDContractProduct extends PersistenceDelegate<ContractProduct> {
	
	private static String getSQLSelectOneRecord() {
		// Each description subselect takes one "?" placeholder, so the four language parameters
		// come before the trailing CONTRACTPRODUCT_ID placeholder, in select-list order. All joins
		// are inner, so the record is absent unless product, size definition, finishing method,
		// product group, miscellaneous and billing rows all exist.
		return " select CP.CONTRACTPRODUCT_ID, CP.CONTRACT_ID, CP.PRODUCT_ID, P.CODE, " + 
					getCFsDescriptionSubSelect("P.PRODUCT_ID", "PRODUCT", String.valueOf("?")) + 
					", P.TYPEOFMERCHANDISE, P.PACK, P.PACKTYPE, P.CHARGELOSSFORPOOL, "+
					"\t\t\t\tSD.SIZEDEFINITION_ID, SD.CODE, " + 
					getCFsDescriptionSubSelect("SD.SIZEDEFINITION_ID", "SIZEDEFINITION", String.valueOf("?")) + ", "+ 
					"\t\t\t\tFM.FINISHINGMETHOD_ID, FM.CODE, "  + 
					getCFsDescriptionSubSelect("FM.FINISHINGMETHOD_ID", "FINISHINGMETHOD", String.valueOf("?")) + ", "+
					"PG.PRODUCTGROUP_ID, PG.CODE, PG.PRICECHECK, " + 
					getCFsDescriptionSubSelect("PG.PRODUCTGROUP_ID", "PRODUCTGROUP", String.valueOf("?")) + ","+
					"  CP.STARTDATE," + 
					"  CP.ENDDATE," + 
					"  CP.SYSTEMUSER_ID," + 
					"  CP.TIMESTAMP," + 
					"  CP.RELEASED," + 
					"  P.MATERIALMAINTENANCEPROTECTION," + 
					"  P.SALESONLY," + 
					"  CPM.BRANDLESS," + 
					"  P.MMPDEFAULTPERCENTAGE," + 
					"  P.AUTOSOIL," + 
					"  P.MATERIALLOSSPROTECTION," + 
					" P.AUTOREPLACEMENT," + 
					"  CPB.BILLINGMETHOD \r\n" +
					" from CONTRACTPRODUCT CP  "+
					" join CONTRACTPRODUCTBILLING CPB on CPB.CONTRACTPRODUCT_ID =  CP.CONTRACTPRODUCT_ID,"+
					"       PRODUCT P,"+
					"       SIZEDEFINITION SD,"+
					"      FINISHINGMETHOD FM,"+
					"      PRODUCTGROUP PG,"+
					"      CONTRACTPRODUCTMISCELLANEOUS CPM \r\n"+
					" \twhere\tP.PRODUCT_ID = CP.PRODUCT_ID "+
					" and SD.SIZEDEFINITION_ID = CP.SIZEDEFINITION_ID " +
					" and FM.FINISHINGMETHOD_ID = CP.FINISHINGMETHOD_ID " +
					" and P.PRODUCTGROUP_ID = PG.PRODUCTGROUP_ID " +
					" and CPM.CONTRACTPRODUCT_ID = CP.CONTRACTPRODUCT_ID " +
					" and CP.CONTRACTPRODUCT_ID = ? " ;

	}
	

	
	/**
	 * getParams(10) must stay equal to the ten listed columns, and values must be bound in that
	 * column order.
	 */
	private static String getSQLInsert() {
		return " insert into CONTRACTPRODUCT "+
					" (CONTRACTPRODUCT_ID, CONTRACT_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID,"+
					" STARTDATE, ENDDATE, SYSTEMUSER_ID, TIMESTAMP, RELEASED ) "+
					" values ( " + 
					getParams(10) + " )" ;
	}
	
	/**
	 * The key is the last of ten placeholders, after the nine SET columns.
	 */
	private static String getSQLUpdate() {
		return " update CONTRACTPRODUCT  set " +
					" CONTRACT_ID = ?, PRODUCT_ID = ?, SIZEDEFINITION_ID = ?, FINISHINGMETHOD_ID = ?," +
					" STARTDATE = ?, ENDDATE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ?, RELEASED = ? " +
					" where CONTRACTPRODUCT_ID = ? ";
	}

	private static String getSQLDelete() {
		return " delete from CONTRACTPRODUCT where CONTRACTPRODUCT_ID = ? ";
	}
	
	/**
	 * "for update" locks the row until the surrounding transaction ends, so SYSTEMUSER_ID and
	 * TIMESTAMP can be checked without another writer interleaving.
	 */
	private static String getLockAndGetUpdateInfo() {
		return " select SYSTEMUSER_ID, TIMESTAMP from CONTRACTPRODUCT where CONTRACTPRODUCT_ID = ? for update ";
	}	
	
	public void updateContractProductsForExtendedContract(Contract contract, long contractEndDateLong, long newEndDateLong) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		String sqlStatement = null;
		
		try {
			Date newEndDate = ABSDateUtils.fromLongToDate(newEndDateLong);
			Date contractEndDate = ABSDateUtils.fromLongToDate(contractEndDateLong);
			
			// Only rows still running on or after the old contract end date are moved, and rows
			// already ending at the ABS maximum date are left as they are. greatest() keeps
			// ENDDATE from falling before STARTDATE; for example, a row starting after the new end
			// date ends on its own start date.
			sqlStatement = " update CONTRACTPRODUCT CPR " + 
						   "   set CPR.ENDDATE = greatest(?, CPR.STARTDATE), CPR.SYSTEMUSER_ID = ?, CPR.TIMESTAMP = ? " + 
						   " where CPR.CONTRACT_ID = ? " + 
						   "   and CPR.ENDDATE >= ? " + 
						   "   and CPR.ENDDATE != ?";			

			int index = 1;
			stmt = con.prepareStatement(sqlStatement);
			stmt.setDate(index++, newEndDate);
			stmt.setLong(index++, getSession().getSysUserProfile().getID());
			stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
			stmt.setLong(index++, contract.getID());
			stmt.setDate(index++, contractEndDate);
			stmt.setDate(index++, ABSDateUtils.getABSMaxDate());
			stmt.executeUpdate();

		}catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally{
			DbUtils.close(stmt);
		}
	}
	
	public void updateContractProductsForTerminatedContract(Contract contract, long newTerminationDateLong) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		String sqlStatement = null;
		
		try {
			Date newTerminationDate = ABSDateUtils.fromLongToDate(newTerminationDateLong);
					
			// Unlike the extension update, this statement leaves SYSTEMUSER_ID and TIMESTAMP
			// unchanged, and it also touches rows already ending at the maximum date. Rows ending
			// before the termination date keep their earlier end.
			sqlStatement = " update CONTRACTPRODUCT CPR "+ 
						   "   set CPR.ENDDATE = greatest(?, CPR.STARTDATE) " +
						   " where CPR.CONTRACT_ID = ? " +
						   "   and CPR.ENDDATE >= ? " ;			

			int index = 1;
			stmt = con.prepareStatement(sqlStatement);
			stmt.setDate(index++, newTerminationDate);
			stmt.setLong(index++, contract.getID());
			// The termination date is bound twice, once as the new end and once as the lower
			// bound, so only rows ending on or after it are shortened.
			stmt.setDate(index++, newTerminationDate);
			stmt.executeUpdate();

		}catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally{
			DbUtils.close(stmt);
		}
	}
	
	
	public void updateEndDate(long contractProductID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		String sqlStatement = null;
		
		try {
			
			// The end date is today's date in the JVM's default time zone.
			Date terminationDate = Date.valueOf(LocalDate.now()); 
					
			sqlStatement = " update CONTRACTPRODUCT CPR "+ 
						   "   set CPR.ENDDATE = ?, CPR.SYSTEMUSER_ID = ?, CPR.TIMESTAMP = ? " +
						   " where CPR.CONTRACTPRODUCT_ID = ? " ;			

			int index = 1;
			stmt = con.prepareStatement(sqlStatement);
			stmt.setDate(index++, terminationDate);
			stmt.setLong(index++, getSession().getSysUserProfile().getID());
			stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
			stmt.setLong(index++, contractProductID);
			stmt.executeUpdate();

		}catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally{
			DbUtils.close(stmt);
		}
	}
	
	
	@Override
	public String getDBColumnByProperty(String property) {
		// "contract_id" is the only property mapped. Any other property name throws.
		if (property.equals("contract_id")) {
			return "CONTRACT_ID";
		}
		else {
			throw new IllegalArgumentException("Wrong property : " + property);
		}
	}
	
	/**
	 * A missing contract still returns a DTO carrying only the ID, with unset flags. A contract
	 * with no component rows yields null columns: string flags become false, and getInt returns 0
	 * for a null.
	 */
	public DTOContractForContractProduct getAllContractInfoForContractProduct(long contractID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		DTOContractForContractProduct dto = new DTOContractForContractProduct(contractID);

		try {
			String sqlStatement = "\t select CCM.SOILCOUNT," + 
				      " CCB.CHARGELOSSFORPOOLITEMS," + 
				      " CCB.SPLITINVOICESPERACTIVITY," + 
				      " CCB.CHARGELOSSFORUNIQUEPOOLDAYS," + 
				      "        \tCCM.INTERNETORDERING," + 
				      " CCM.CUSTOMERRELATED," + 
				      " CCGS.ALLOWAUTOMATICSALES," + 
				      " CCGC.MERCHANDISEBUYOUTCHARGE " + 
				      "  from CONTRACT C " + 
				      "  \t\t\tleft outer join CONTRACTCOMPONENTBILLING CCB on CCB.CONTRACT_ID = C.CONTRACT_ID " + 
				      "  \t\t\tleft outer join CONTRACTCOMPONENTMISC CCM on CCM.CONTRACT_ID = C.CONTRACT_ID " + 
				      "  \t\t\tleft outer join CONTRACTCOMPONENTPAYMENT CCP on CCP.CONTRACT_ID = C.CONTRACT_ID " + 
				      "  \t\t\tleft outer join CONTRACTCOMPONENTGRMSETTINGS CCGS on CCGS.CONTRACT_ID = C.CONTRACT_ID " + 
				      "  \t\t\tleft outer join CONTRACTCOMPONENTGRMCHARGES CCGC on CCGC.CONTRACT_ID = C.CONTRACT_ID " + 
				      "\t where C.CONTRACT_ID = ?";
		
		
			stmt = con.prepareStatement(sqlStatement);

			stmt.setLong(1, contractID);

			rs = stmt.executeQuery();

			// Only the first row is read, so if a joined component table holds several rows for
			// the contract, the extra rows are ignored.
			if (rs.next()) {
				int idx = 1;
				dto.setSoilCount("Y".equals(rs.getString(idx++)));
				dto.setChargeLossForPoolItems(rs.getInt(idx++));
				dto.setSplitInvoicesPerActivity("Y".equals(rs.getString(idx++)));
				dto.setChargeLossForUniquePoolDays(rs.getInt(idx++));
				dto.setInternetOrdering("Y".equals(rs.getString(idx++)));
				dto.setCustomerRelated(rs.getInt(idx++));
				dto.setAllowAutomaticSales("Y".equals(rs.getString(idx++)));
				dto.setMerchandiseBuyoutCharge("Y".equals(rs.getString(idx++)));
			}

			return dto;

		} catch (Exception e) {
			// On any failure, null is returned if the handler does not throw, so callers must
			// handle null as well as a default DTO.
			ExceptionHandlerServer.handle(e);
			return null;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}
	
	
	public ArrayList<ContractProduct> getAvailableContractProducts(long contractID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<ContractProduct> contractProducts = new ArrayList<ContractProduct>();

		try {
			// The inner join on CONTRACTPRODUCTBILLING drops any contract product without a
			// billing row. Rows whose ENDDATE is before today are also excluded.
			String sqlStatement = " select CP.CONTRACTPRODUCT_ID, P.PRODUCT_ID, P.CODE, "+ 
						  getCFsDescriptionSubSelect("P.PRODUCT_ID", "PRODUCT") + 
						  ", \t\t\t\tSD.SIZEDEFINITION_ID, SD.CODE, FM.FINISHINGMETHOD_ID, FM.CODE, " + 
						  "CP.STARTDATE, " + 
						  "CPB.BILLINGMETHOD \r\n" + 
						  "  from CONTRACTPRODUCT CP" + 
						  " join CONTRACTPRODUCTBILLING CPB on CPB.CONTRACTPRODUCT_ID = CP.CONTRACTPRODUCT_ID \r\n" + 
						  ", " + 
						  " PRODUCT P, "+
						  "SIZEDEFINITION SD, "+
						  "FINISHINGMETHOD FM "+ 
						  "\r\n" + 
						  " where CP.PRODUCT_ID = P.PRODUCT_ID \r\n" + 
						  "   and CP.SIZEDEFINITION_ID = SD.SIZEDEFINITION_ID \r\n" + 
						  "   and CP.FINISHINGMETHOD_ID = FM.FINISHINGMETHOD_ID \r\n" + 
						  "   and CP.CONTRACT_ID = ?" + 
						  "    and CP.ENDDATE >= ? \r\n" + 
						  "   and CP.RELEASED = ? " ;
			
			stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            // The first placeholder belongs to the description subselect ahead of the WHERE
            // clause, so the language ID must be bound before the contract ID.
            stmt.setLong(index++, getSession().getCurrentLanguage().getID());
            stmt.setLong(index++, contractID);
            stmt.setDate(index++, Date.valueOf(LocalDate.now()));
            // The trailing placeholder is matched against "Y" only, so rows whose RELEASED holds
            // any other value, including null, are excluded from the available list.
            stmt.setString(index++, "Y"); // released = yes
			rs = stmt.executeQuery();

			while (rs.next()) {
				int tar_col = 1;
				ContractProduct cp = new ContractProduct(rs.getLong(tar_col++));
				cp.setProduct(new Product(rs.getLong(tar_col++)));
				cp.getProduct().setCode(rs.getString(tar_col++));
				DescriptionObject descObj = new DescriptionObject();
				descObj.setLanguage(getSession().getCurrentLanguage());
				descObj.setDescription(rs.getString(tar_col++));
				cp.getProduct().addDescription(descObj);
				cp.setSizeDefinition(new SizeDefinition(rs.getLong(tar_col++)));
				cp.getSizeDefinition().setCode(rs.getString(tar_col++));
				cp.setFinishingMethod(new FinishingMethod(rs.getLong(tar_col++)));
				cp.getFinishingMethod().setCode(rs.getString(tar_col++));
				cp.setStartDate(rs.getDate(tar_col++));
				
				// create ContractProductBilling holding only the billing method
				cp.setContractProductBilling(new ContractProductBilling(cp.getID()));
				// tar_col is not advanced here because the billing method is the last selected
				// column. Any column added after it needs the increment restored.
				cp.getContractProductBilling().setBillingMethod(rs.getInt(tar_col));
				
				contractProducts.add(cp);
			}

			return contractProducts;

		} catch (Exception e) {
			// Failures yield an empty list, which cannot be told apart from a contract with no
			// available products.
			ExceptionHandlerServer.handle(e);
			return new ArrayList<ContractProduct>();
		} finally {
			DbUtils.close(rs, stmt);
		}
	}
}
