package obvatia.dal.contract;

import obvatia.bl.contract.Competitor;
import obvatia.bl.contract.CompliancyTemplate;
import obvatia.bl.contract.Contract;
import obvatia.bl.contract.ContractService;
import obvatia.bl.contract.ContractType;
import obvatia.bl.contract.ContractUserGroup;
import obvatia.bl.customer.Address;
import obvatia.bl.customer.ContactPerson;
import obvatia.bl.customer.Country;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.GainLostReason;
import obvatia.bl.customer.MasterAgreement;
import obvatia.bl.customer.PriceIndex;
import obvatia.bl.delivery.Status;
import obvatia.bl.plant.Employee;
import obvatia.bl.scan.TransactionType;
import obvatia.dal.DbUtils;
import obvatia.dal.DescriptionObjectPDHelper;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.billing.PDDialogFlexFieldHelper;
import obvatia.dal.customer.PDCustomer;
import obvatia.dal.customer.PDGeneralPriceList;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.SelectionCriteria;

import jakarta.annotation.PostConstruct;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository
public class PDContract extends PersistenceDelegate<Contract> {

	/**
	 * Must equal the number of placeholders in the insert SQL built by getSQLInsert().
	 */
	public static final int NO_OF_COLUMNS_INSERT = 67;

	private PDCustomer pdCustomer;

	private final DescriptionObjectPDHelper pdDescriptionObject;
	
	private PDGeneralPriceList pdGeneralPriceList;

	private ContractService contractService;
	
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

    private PDDialogFlexFieldHelper<Contract> dialogFlexFieldPDHelper;
	
	@Autowired
	public PDContract(DescriptionObjectPDHelper pdDescriptionObject) {
		this.pdDescriptionObject = pdDescriptionObject;
		// TABLENAME is set first, probably because the SQL builders that follow depend on it.
		TABLENAME = "CONTRACT";
		CREATE = getSQLInsert();
		STORE = getSQLUpdate();
		REMOVE = getSQLDelete();
		LOAD = getSQLSelectOneRecord();
		LOCK_AND_GET_UPD_INFO = getLockAndGetUpdateInfo();

	}
	
	@PostConstruct
	public void postConstruct() {
		// Prepares status description lookups before loadDescriptions is used in
		// getCollectionForMasterAgreement.
		this.pdDescriptionObject.initialize("STATUS_DESC");
	}

	@Override
	public ArrayList<Contract> getCollection(SelectionCriteria sc) throws ServerArchipelException {

		Connection con = Transaction.getConnection();

		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<Contract> al = null;
		try {
	      	String sqlStatement = getSQLSelectAll();
	      	// special conditions for "masterAgreementFilterForAddContractToCustomer"
	     	SelectionCriteria.ConditionObject co2 = sc.getConditionForField("masterAgreementFilterForAddContractToCustomer");
	     	// This filter is not a normal column condition, so it is spliced into the SQL as
	     	// literal text and then removed from the criteria below. Without the removal
	     	// getSQLWhere would try to render it as a column of CONTRACT.
	     	if (co2 != null) {
	     		// The customer id is concatenated into the SQL rather than bound, so it must be a
	     		// Long; any other value type fails the cast. The clauses keep contracts whose
	     		// currency is unset or equals that customer's currency, whose status code is 20 or
	     		// 30, and whose customer link is unset or matches C's customer, debtor or master
	     		// account. The alias C must exist in the base select.
	     		sqlStatement = sqlStatement + 
	     		"   AND (CONTRACT.CURRENCY_ID IS NULL OR" + 
	    		"        CONTRACT.CURRENCY_ID = (SELECT CUST.CURRENCY_ID" + 
	    		"                            FROM CUSTOMER CUST" + 
	    		"                           WHERE CUST.CUSTOMER_ID = " + ((Long)co2.getValue()).longValue() + 
      			"))    AND CONTRACT.STATUS_ID IN" +
       			"        (SELECT S.STATUS_ID FROM STATUS S WHERE S.CODE IN (20, 30))" + 
       			"\t\tAND (((CONTRACT.CUSTOMER_LINK_ID IS NOT NULL) AND" + 
       			"        ((CONTRACT.CUSTOMER_LINK_ID = C.CUSTOMER_ID) OR" + 
       			"        (CONTRACT.CUSTOMER_LINK_ID = C.DEBTOR_ID) OR" + 
       			"        (CONTRACT.CUSTOMER_LINK_ID = C.MASTERACCOUNT_ID))) OR" +
       			"        (CONTRACT.CUSTOMER_LINK_ID IS NULL))";	     				
	     		// Removing the condition changes the caller's SelectionCriteria, so a reused
	     		// criteria object no longer carries this filter.
	     		sc.removeCondition(co2);
	     	}

	        String sqlWhere = this.getSQLWhere(sc);
	        if (sqlWhere != null) {
	        	sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
	        }

        	stmt = con.prepareStatement(sqlStatement);
			// Parameters are bound only when getSQLWhere produced text; the literal customer id
			// above needs no binding.
			if (sqlWhere != null) {
		        doBindVariables(stmt, sc);
			}

			rs = stmt.executeQuery();

        	// Positional reads: each index++ must follow the column order of getSQLSelectAll()
        	// exactly; adding, removing or reordering a column there without the same change here
        	// shifts every later field onto the wrong column.
        	al = new ArrayList<Contract>(rs.getFetchSize());
			while (rs.next()) {
				int index = 1;
		        Contract contract = new Contract(rs.getLong(index++));
		        contract.setCode(rs.getString(index++));
		        contract.setDescription(rs.getString(index++));
		        
		        long id1 = rs.getLong(index++);
		        // wasNull refers to the last column read, so it must directly follow getLong.
		        // getLong returns 0 for SQL NULL, and this check keeps that 0 from becoming a
		        // reference with id 0.
		        if (rs.wasNull()) {
		        	contract.setContractType(null);
		        } else {
		        	contract.setContractType(new ContractType(id1));
		        }
		        
		        contract.setContractDocument(rs.getString(index++));

		        long id3 = rs.getLong(index++);
		        if (rs.wasNull())
		        	contract.setSalesEmployee(null);
		        else
		        	contract.setSalesEmployee(new Employee(id3));
		        
		        // Flags are stored as "Y"; any other value, including NULL, reads as false.
		        contract.setCommisionPayableSales("Y".equals(rs.getString(index++)));
		        
		        long id4 = rs.getLong(index++);
		        if (rs.wasNull())
		        	contract.setAccountManager(null);
		        else
		        	contract.setAccountManager(new Employee(id4));
		        
		        contract.setCommisionPayableAccMgr("Y".equals(rs.getString(index++)));
		        
		        long id5 = rs.getLong(index++);
		        if (rs.wasNull())
		        	contract.setCustomer(null);
		        else
		        	contract.setCustomer(new Customer(id5));

		        contract.setOwner(rs.getString(index++));
		        
		        long id6 = rs.getLong(index++);
		        if (rs.wasNull())
		        	contract.setAddress(null);
		        else
		        	contract.setAddress(new Address(id6));
		        
		        long id7 = rs.getLong(index++);
		        if (rs.wasNull())
		        	contract.setCountry(null);
		        else
		        	contract.setCountry(new Country(id7));

		        contract.setCvrNumber(rs.getString(index++));
		        contract.setPhoneNumber(rs.getString(index++));
		        contract.setSignDate(rs.getDate(index++));
		        contract.setStartDate(rs.getDate(index++));
		        contract.setEndDate(rs.getDate(index++));
		        // getShort, getInt and getDouble return 0 for NULL, so these fields cannot tell
		        // NULL apart from zero.
		        contract.setDuration(rs.getShort(index++));
		        contract.setTermOfNotice(rs.getShort(index++));
		        contract.setTerminationDate(rs.getDate(index++));
		        contract.setRenegotiationDate(rs.getDate(index++));
		        contract.setWarnPriceIncrease("Y".equals(rs.getString(index++)));
		        contract.setWarnPriceIncreaseDays(rs.getShort(index++));
		        contract.setAutExtensionPeriod(rs.getShort(index++));
		        
		        long id8 = rs.getLong(index++);
		        if (rs.wasNull())
		        	contract.setContactPerson(null);
		        else
		        	contract.setContactPerson(new ContactPerson(id8));
		        
		        contract.setContactPersonName(rs.getString(index++));
		        
		        long id9 = rs.getLong(index++);
		        if (rs.wasNull())
		        	contract.setGainReason(null);
		        else
		        	contract.setGainReason(new GainLostReason(id9));
		        
		        long id10 = rs.getLong(index++);
		        if (rs.wasNull())
		        	contract.setGainCompetitor(null);
		        else
		        	contract.setGainCompetitor(new Competitor(id10));
		        
		        long id11 = rs.getLong(index++);
		        if (rs.wasNull())
		        	contract.setLostReason(null);
		        else
		        	contract.setLostReason(new GainLostReason(id11));
		        
		        long id12 = rs.getLong(index++);
		        if (rs.wasNull())
		        	contract.setLostCompetitor(null);
		        else
		        	contract.setLostCompetitor(new Competitor(id12));

		        contract.setStartDatePriceIncrease(rs.getDate(index++));
		        contract.setUpdateEvery(rs.getShort(index++));
		        contract.setPreviousPriceIncrease(rs.getDate(index++));
		        contract.setNextSchedulePriceIncrease(rs.getDate(index++));
		        
		        long id13 = rs.getLong(index++);
		        if (rs.wasNull())
		        	contract.setAgreedPriceIndex(null);
		        else
		        	contract.setAgreedPriceIndex(new PriceIndex(id13));
		        
		        long id14 = rs.getLong(index++);
		        if (rs.wasNull())
		        	contract.setNotAgreedPriceIndex(null);
		        else
		        	contract.setNotAgreedPriceIndex(new PriceIndex(id14));
		        
		        contract.setAllowNotAgreedPriceLists("Y".equals(rs.getString(index++)));
		        	        
		        contract.setPurchaseOrder(rs.getString(index++));
		        contract.setPurchaseOrderValue(rs.getInt(index++));
		        contract.setPurchaseOrderExpirationDate(rs.getDate(index++));
		        contract.setEstimatedweeklysales(rs.getShort(index++));
		        contract.setRemark(rs.getString(index++));
		        contract.setSystemUserID(rs.getLong(index++));
		        contract.setTimestamp(rs.getTimestamp(index++));
		        
		        long id29 = rs.getLong(index++);
		        if (rs.wasNull())
		        	contract.setStatus(null);
		        else
		        	contract.setStatus(new Status(id29));
		        
		        contract.setCategory(rs.getInt(index++));
		        		        
		        // id29 is reused for several unrelated foreign keys; each value is consumed before
		        // the next read.
		        id29 = rs.getLong(index++);
		        if (rs.wasNull())
		        	contract.setMasterAgreement(null);
		        else
		        	contract.setMasterAgreement(new MasterAgreement(id29));
		        
		        id29 = rs.getLong(index++);
		        if (rs.wasNull())
		        	contract.setCurrency(null);
		        else
		        	contract.setCurrency(new Currency(id29));
		        
		        contract.setEmail(rs.getString(index++));
		        
		        id29 = rs.getLong(index++);
		        if (rs.wasNull())
		        	contract.setTransactionType(null);
		        else
		        	contract.setTransactionType(new TransactionType(id29));
		        
		        id29 = rs.getLong(index++);
		        if (rs.wasNull())
		        	contract.setCompliancyTemplate(null);
		        else
		        	contract.setCompliancyTemplate(new CompliancyTemplate(id29));
		        
		        contract.setGarmentsContract(rs.getInt(index++));
		        
		        contract.setAllowNonContractProducts("Y".equals(rs.getString(index++)));
		        
		        contract.setUseProdSizeSurchargePricing("Y".equals(rs.getString(index++)));
		        
		        id29 = rs.getLong(index++);
		        if (rs.wasNull()) {
		        	contract.setSalesLeadEmployee(null);
		        } else {
		        	contract.setSalesLeadEmployee(new Employee(id29));
		        }
		        
		    	long id30 = rs.getLong(index++);
		        if (rs.wasNull())
		        	contract.setSalesEmployee2(null);
		        else
		        	contract.setSalesEmployee2(new Employee(id30));

		       	contract.setSalesEmployee1Percentage(rs.getDouble(index++));
		      	contract.setSalesEmployee2Percentage(rs.getDouble(index++));
		      	
		        contract.setPurchaseOrderType(rs.getInt(index++));
		        
		        contract.setAllowNonContractEmbTemp("Y".equals(rs.getString(index++)));
		        contract.setAllowNonContractWearerFunc("Y".equals(rs.getString(index++)));
		        
		        contract.setBranded("Y".equals(rs.getString(index++)));
		        
		        contract.setQuantityManagement("Y".equals(rs.getString(index++)));
		        
		        contract.setContractDocumentURL(rs.getString(index++));
		        
		        java.sql.Date renewalDate = rs.getDate(index++);
		        if (rs.wasNull()) {
		        	contract.setRenewalDate(null);
		        } else {
		        	contract.setRenewalDate(renewalDate);
		        }
		        
		        // Runs once per row, after all columns are read, so flex fields see a fully
		        // populated contract.
		        this.populateFlexFields(contract);
		        
		        al.add(contract);
		    }
		} catch (RuntimeException re) {
			throw re;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			// Closes the result set and statement but not the connection, which belongs to the
			// current Transaction.
			DbUtils.close(rs, stmt);
		}
		return al;
	}
	
	/**
	 * Loads a lighter contract view for master agreements: contract type, status and currency come
	 * with code and description from outer joins, the user groups are loaded, and most other
	 * columns are left unset.
	 */
	public ArrayList<Contract> getCollectionForMasterAgreement(SelectionCriteria sc) throws ServerArchipelException {
		
		Connection con = Transaction.getConnection();
		
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<Contract> al = null;
		try {
			// special statement
			String sqlStatement = 	
			" SELECT \t" +
			"CONTRACT.CONTRACT_ID, CONTRACT.CODE, CONTRACT.DESCRIPTION, CONTRACT.CONTRACTTYPE_ID,  " +
			"\t\t\t\tCONTRACTTYPE.CODE, CONTRACTTYPE.DESCRIPTION, CONTRACT.STARTDATE, CONTRACT.ENDDATE,  " +
			"\t\t\t\tCONTRACT.STATUS_ID, STATUS.CODE, STATUS.FACTORYDESCRIPTION, CONTRACT.SIGNDATE,  " +
			"\t\t\t\tCONTRACT.TERMINATIONDATE, CONTRACT.CURRENCY_ID, CURRENCY.CODE, CURRENCY.DESCRIPTION,  " +
			"\t\t\t\tCONTRACT.COMPLIANCYTEMPLATE_ID, CONTRACT.GARMENTSCONTRACT, CONTRACT.SYSTEMUSER_ID, CONTRACT.TIMESTAMP  " +
			"FROM \t\tCONTRACT CONTRACT " +
			" LEFT OUTER JOIN STATUS STATUS " + 
			" \tON CONTRACT.STATUS_ID = STATUS.STATUS_ID " + 
			" LEFT OUTER JOIN CURRENCY CURRENCY " + 
			" \tON CONTRACT.CURRENCY_ID = CURRENCY.CURRENCY_ID " + 
			" LEFT OUTER JOIN CONTRACTTYPE CONTRACTTYPE " + 
			" \tON CONTRACTTYPE.CONTRACTTYPE_ID = CONTRACT.CONTRACTTYPE_ID " + 
			" WHERE 0 = 0 ";
			
			String sqlWhere = this.getSQLWhere(sc);
			if (sqlWhere != null) {
				sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
			}
			
			stmt = con.prepareStatement(sqlStatement);
			if (sqlWhere != null) {
				doBindVariables(stmt, sc);
			}
			
			rs = stmt.executeQuery();
			
			al = new ArrayList<Contract>(rs.getFetchSize());
			while (rs.next()) {
				int index = 1;
				// CONTRACT.CONTRACT_ID, CONTRACT.CODE, CONTRACT.DESCRIPTION
				Contract contract = new Contract(rs.getLong(index++));
				contract.setCode(rs.getString(index++));
				contract.setDescription(rs.getString(index++));
				
				// CONTRACT.CONTRACTTYPE_ID, CONTRACTTYPE.CODE, CONTRACTTYPE.DESCRIPTION
				long id = rs.getLong(index++);
				// When the foreign key is NULL the two joined columns are skipped, so index stays
				// aligned with the select list.
				if (rs.wasNull()) {
					contract.setContractType(null);
					index++;
					index++;
				} else {
					contract.setContractType(new ContractType(id));
					contract.getContractType().setCode(rs.getString(index++));
					contract.getContractType().setDescription(rs.getString(index++));
				}
				
				// CONTRACT.STARTDATE, CONTRACT.ENDDATE
				contract.setStartDate(rs.getDate(index++));
				contract.setEndDate(rs.getDate(index++));
				
				// CONTRACT.STATUS_ID, STATUS.CODE, STATUS.FACTORYDESCRIPTION
				id = rs.getLong(index++);
				if (rs.wasNull()) {
					contract.setStatus(null);
					index++;
					index++;
				} else {
					contract.setStatus(new Status(id));
					contract.getStatus().setCode(rs.getString(index++));
					contract.getStatus().setDescription(rs.getString(index++));
					// This adds one extra description lookup per row that has a status, on the
					// same connection while the result set is still open.
					contract.getStatus().setAllDescriptions(pdDescriptionObject.loadDescriptions(contract.getStatus().getID()));
				}
				
				// CONTRACT.SIGNDATE, CONTRACT.TERMINATIONDATE
				contract.setSignDate(rs.getDate(index++));
				contract.setTerminationDate(rs.getDate(index++));
				
				// CONTRACT.CURRENCY_ID, CURRENCY.CODE, CURRENCY.DESCRIPTION
				id = rs.getLong(index++);
				if (rs.wasNull()) {
					contract.setCurrency(null);
					index++;
					index++;
				} else {
					contract.setCurrency(new Currency(id));
					contract.getCurrency().setCode(rs.getString(index++));
					contract.getCurrency().setDescription(rs.getString(index++));
				}
				
				//CONTRACT.COMPLIANCYTEMPLATE_ID
				id = rs.getLong(index++);
				// Only the id is selected for the compliancy template, so nothing is skipped in
				// the NULL case.
				if (rs.wasNull()) {
					contract.setCompliancyTemplate(null);
				} else {
					contract.setCompliancyTemplate(new CompliancyTemplate(id));
				}
				
				//CONTRACT.GARMENTSCONTRACT
				contract.setGarmentsContract(rs.getInt(index++));
				
				//CONTRACT.SYSTEMUSER_ID, CONTRACT.TIMESTAMP
				contract.setSystemUserID(rs.getLong(index++));
				contract.setTimestamp(rs.getTimestamp(index++));
				
				//ContractUserGroup
				ArrayList<ContractUserGroup> userGroupCollection = this.genericLoadAll(contract.getID(), ContractUserGroup.class);
				contract.setContractUserGroup(userGroupCollection);
				 
		        this.populateFlexFields(contract);
  
				al.add(contract);
			}
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	}

}
