/*
 * Maps CONTRACT rows to Contract objects and runs the contract batch jobs and lookups built on
 * that table. The constructor gives PersistenceDelegate the insert, update, delete, single-row
 * select and lock SQL. Its create and store calls come back through createOrStore and its loads
 * through loadInfo and loadDetails, so each SQL column list must keep the order in which the Java
 * code binds or reads by position. updateContractPrices and automaticExtendContracts are scheduled
 * jobs that write price history or extend contracts and log each row. Most other methods run one
 * query or update and hand SQL errors to ExceptionHandlerServer, falling back to false, 0, null or
 * an empty result.
 */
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
import obvatia.bl.Main;
import obvatia.bl.PersistentObject;
import java.sql.Date;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.Locale;
import obvatia.exceptions.WarningException;
import obvatia.util.ProcessCancelledException;
import java.util.List;
import obvatia.bl.ABSModules;
import obvatia.bl.applicationaccess.AbsLogProcessJob;
import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSStringUtils;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import obvatia.dto.ra.RSCPerCustomerDTO;
import obvatia.dto.ra.RSContractsDTO;
import obvatia.bl.contract.ContractDTO;
import obvatia.dto.plant.DTOEmployee;
import obvatia.util.ABSCollectionsUtils;
import obvatia.bl.contract.ContractComponentBgProtection;
import obvatia.bl.contract.ContractComponentGrmCharges;
import obvatia.bl.contract.ContractComponentNonGrmCharges;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.bl.contract.ContractCustomerGainLoss;
import obvatia.dto.DTOCode;
import java.sql.CallableStatement;
import java.sql.Types;
import java.util.Collections;
import java.util.Map;

@Repository
public class PDContract extends PersistenceDelegate<Contract> {

	/**
	 * Number of columns, and so of placeholders, in the statement built by getSQLInsert. The
	 * update statement also takes 67 parameters: 66 SET values plus the CONTRACT_ID in its WHERE
	 * clause. createOrStore therefore binds 67 values on both paths, with the ID first on create
	 * and last on store.
	 */
	public static final int NO_OF_COLUMNS_INSERT = 67;

	/**
	 * Used only by loadDetails, which swaps the bare customer reference for a fully loaded
	 * Customer and sets that customer's currency.
	 */
	private PDCustomer pdCustomer;

	/**
	 * Injected through the constructor and prepared for the STATUS_DESC table in postConstruct.
	 * getCollectionForMasterAgreement uses it to fill the descriptions of each contract's status
	 * in all languages.
	 */
	private final DescriptionObjectPDHelper pdDescriptionObject;
	
	/**
	 * Used by loadDetails to attach the contract's general price lists. The call passes null as
	 * the first argument and the contract ID as the second.
	 */
	private PDGeneralPriceList pdGeneralPriceList;

	/**
	 * Receives each contract that automaticExtendContracts picks for extension, together with the
	 * old and new dates. This class only selects the contracts and computes the dates; the service
	 * performs the extension.
	 */
	private ContractService contractService;
	
	/**
	 * Source of the module flags and system settings that switch behaviour here. Examples are the
	 * budget protection branch of the price update, the insurance editability column and the
	 * defaults given to new garment contracts.
	 */
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

    /**
     * Loads and stores the flex fields of a contract under the key "Contract". Every read path
     * that builds full Contract objects calls it through populateFlexFields, and both after-create
     * and after-store hooks write the fields back.
     */
    private PDDialogFlexFieldHelper<Contract> dialogFlexFieldPDHelper;
	
	/**
	 * Fills the SQL templates that PersistenceDelegate runs for its generic create, store, remove,
	 * load and lock operations. Each template is built by a static method further down. If a
	 * column is added to one of them, the matching binder or reader in this class must change in
	 * the same position, because all of them work by column index.
	 */
	@Autowired
	public PDContract(DescriptionObjectPDHelper pdDescriptionObject) {
		this.pdDescriptionObject = pdDescriptionObject;
		TABLENAME = "CONTRACT";
		CREATE = getSQLInsert();
		STORE = getSQLUpdate();
		REMOVE = getSQLDelete();
		LOAD = getSQLSelectOneRecord();
		LOCK_AND_GET_UPD_INFO = getLockAndGetUpdateInfo();

	}
	
	/**
	 * Runs after injection, so the description helper is ready for STATUS_DESC before any list
	 * load asks it for status descriptions.
	 */
	@PostConstruct
	public void postConstruct() {
		this.pdDescriptionObject.initialize("STATUS_DESC");
	}

	/**
	 * Loads full Contract objects for the given criteria. Each row's foreign keys become reference
	 * objects holding only an ID; callers that need their details must load those separately.
	 * Columns are read by a running index in the order of getSQLSelectAll, so a reader change and
	 * a select change must go together.
	 */
	@Override
	public ArrayList<Contract> getCollection(SelectionCriteria sc) throws ServerArchipelException {

		Connection con = Transaction.getConnection();

		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<Contract> al = null;
		try {
	      	// The base statement ends with "where 0=0", so every condition added below can simply
	      	// start with AND.
	      	String sqlStatement = getSQLSelectAll();
	      	// special conditions for "masterAgreementFilterForAddContractToCustomer"
	     	SelectionCriteria.ConditionObject co2 = sc.getConditionForField("masterAgreementFilterForAddContractToCustomer");
	     	// Keeps contracts whose currency is unset or equal to the given customer's currency,
	     	// whose status code is 20 or 30, and whose customer link is unset or matches C's
	     	// customer, debtor or master account. The customer ID is written into the SQL as a
	     	// number taken from the condition value rather than bound.
	     	if (co2 != null) {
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
	     		// The pseudo-condition must leave the criteria before getSQLWhere runs, so that
	     		// only real column filters are turned into SQL and bound.
	     		sc.removeCondition(co2);
	     	}

	        // A null result means no conditions remain. In that case nothing is appended and
	        // binding is skipped as well, since the statement then has no placeholders.
	        String sqlWhere = this.getSQLWhere(sc);
	        if (sqlWhere != null) {
	        	sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
	        }

        	// Parameters are bound only when a WHERE fragment exists, because only that fragment
        	// carries placeholders.
        	stmt = con.prepareStatement(sqlStatement);
			if (sqlWhere != null) {
		        doBindVariables(stmt, sc);
			}

			rs = stmt.executeQuery();

        	// The fetch size only sets the list's starting capacity; the list still grows with
        	// every row read.
        	al = new ArrayList<Contract>(rs.getFetchSize());
			while (rs.next()) {
				// The column index restarts at 1 for each row and advances once per column read,
				// so skipping or adding a read shifts every later column.
				int index = 1;
		        Contract contract = new Contract(rs.getLong(index++));
		        contract.setCode(rs.getString(index++));
		        contract.setDescription(rs.getString(index++));
		        
		        // getLong returns 0 for SQL NULL, so wasNull must be checked right after the read.
		        // Without that check, a missing contract type would turn into a ContractType with
		        // ID 0 instead of null. The same check guards every nullable foreign key below.
		        long id1 = rs.getLong(index++);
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
		        
		        // Flags are stored as 'Y'/'N' strings. Comparing with "Y".equals turns NULL and
		        // any value other than "Y" into false, without risk of a null dereference.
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
		        // getDate returns null for NULL columns, so the date setters receive null when a
		        // date is unset.
		        contract.setSignDate(rs.getDate(index++));
		        contract.setStartDate(rs.getDate(index++));
		        contract.setEndDate(rs.getDate(index++));
		        // getShort and getInt return 0 for NULL, so an unset duration or term of notice
		        // becomes 0 on the object.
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
		        
		        // id29 is reused for several later foreign keys; each use is followed by its own
		        // wasNull check, so the shared variable carries no value between them.
		        long id29 = rs.getLong(index++);
		        if (rs.wasNull())
		        	contract.setStatus(null);
		        else
		        	contract.setStatus(new Status(id29));
		        
		        contract.setCategory(rs.getInt(index++));
		        		        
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

		       	// Percentages come back as doubles; a NULL column reads as 0.0.
		       	contract.setSalesEmployee1Percentage(rs.getDouble(index++));
		      	contract.setSalesEmployee2Percentage(rs.getDouble(index++));
		      	
		        contract.setPurchaseOrderType(rs.getInt(index++));
		        
		        contract.setAllowNonContractEmbTemp("Y".equals(rs.getString(index++)));
		        contract.setAllowNonContractWearerFunc("Y".equals(rs.getString(index++)));
		        
		        contract.setBranded("Y".equals(rs.getString(index++)));
		        
		        contract.setQuantityManagement("Y".equals(rs.getString(index++)));
		        
		        contract.setContractDocumentURL(rs.getString(index++));
		        
		        // The renewal date is read before the NULL check. wasNull then decides whether
		        // null or the date is stored, which gives the same result as passing the getDate
		        // value straight through.
		        java.sql.Date renewalDate = rs.getDate(index++);
		        if (rs.wasNull()) {
		        	contract.setRenewalDate(null);
		        } else {
		        	contract.setRenewalDate(renewalDate);
		        }
		        
		        // Flex fields are loaded one contract at a time, which adds at least one extra
		        // lookup per row returned.
		        this.populateFlexFields(contract);
		        
		        al.add(contract);
		    }
		} catch (RuntimeException re) {
			// Unchecked exceptions pass through unchanged; only checked ones go to
			// ExceptionHandlerServer.
			throw re;
		} catch (Exception e) {
			// If the handler returns instead of throwing, the method still returns al. That value
			// is null when the failure happened before the list was created, and otherwise holds
			// the rows read so far.
			ExceptionHandlerServer.handle(e);
		} finally {
			// Closes the result set and statement but not the connection, which belongs to
			// Transaction.
			DbUtils.close(rs, stmt);
		}
		return al;
	}
	
	/**
	 * Loads a lighter Contract view with the codes and descriptions of contract type, status and
	 * currency joined in. It also fills each contract's user groups and flex fields. The WHERE
	 * fragment from the criteria is appended after "WHERE 0 = 0".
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
				// The criteria fragment is joined with AND after the fixed "0 = 0" condition.
				sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
			}
			
			stmt = con.prepareStatement(sqlStatement);
			if (sqlWhere != null) {
				// Binding happens only when the criteria produced a fragment, because the fixed
				// statement has no placeholders of its own.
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
				// When there is no contract type, its code and description columns are skipped by
				// moving the index twice. For example, the index goes from 5 to 7 so that
				// STARTDATE, column 7, is still read from the right place.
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
				// Same two-column skip for a missing status, keeping SIGNDATE aligned behind
				// STATUS.CODE and STATUS.FACTORYDESCRIPTION.
				if (rs.wasNull()) {
					contract.setStatus(null);
					index++;
					index++;
				} else {
					contract.setStatus(new Status(id));
					contract.getStatus().setCode(rs.getString(index++));
					contract.getStatus().setDescription(rs.getString(index++));
					// The status gets its descriptions in all languages from the helper prepared
					// in postConstruct. This runs once per contract that has a status.
					contract.getStatus().setAllDescriptions(pdDescriptionObject.loadDescriptions(contract.getStatus().getID()));
				}
				
				// CONTRACT.SIGNDATE, CONTRACT.TERMINATIONDATE
				contract.setSignDate(rs.getDate(index++));
				contract.setTerminationDate(rs.getDate(index++));
				
				// CONTRACT.CURRENCY_ID, CURRENCY.CODE, CURRENCY.DESCRIPTION
				id = rs.getLong(index++);
				// Same two-column skip for a missing currency, so that COMPLIANCYTEMPLATE_ID stays
				// at its position.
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
				List<ContractUserGroup> userGroupCollection = this.genericLoadAll(contract.getID(), ContractUserGroup.class);
				contract.setContractUserGroup(userGroupCollection);
				 
		        this.populateFlexFields(contract);
  
				al.add(contract);
			}
		} catch (SQLException e) {
			// Only SQLException is caught here; runtime exceptions leave the method without being
			// handled.
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	}

    @Override
    public void loadInfo(final PreparedStatement stmt, final Contract po)
            throws Exception {
        // The caller supplies the prepared single-row statement built by getSQLSelectOneRecord and
        // keeps ownership of it. Only the result set is closed here.
        int index = 1;
        ResultSet rs = null;

        try {
            Contract contract;
            contract = po;
            // The only placeholder of the single-row select is the contract ID.
            stmt.setLong(1, contract.getID());

            rs = stmt.executeQuery();
            if (rs.next()) {
                // Reading starts at column 2 because column 1 is the CONTRACT_ID the object
                // already holds.
                index = 2;
                contract.setCode(rs.getString(index++));
                contract.setDescription(rs.getString(index++));
                long contractTypeID = rs.getLong(index++);
                if (rs.wasNull()) {
                    contract.setContractType(null);
                } else {
                    contract.setContractType(new ContractType(contractTypeID));
                }
                
                contract.setContractDocument(rs.getString(index++));
                
                long salesEmployeeID = rs.getLong(index++);
                if (rs.wasNull()) {
                    contract.setSalesEmployee(null);
                } else {
                    contract.setSalesEmployee(new Employee(salesEmployeeID));
                }
                
                contract.setCommisionPayableSales(
                    "Y".equals(rs.getString(index++)));

                long accountManagerID = rs.getLong(index++);
                if (rs.wasNull()) {
                    contract.setAccountManager(null);
                } else {
                    contract.setAccountManager(new Employee(accountManagerID));
                }
                
                contract.setCommisionPayableAccMgr(
                    "Y".equals(rs.getString(index++)));
                
                long customerID = rs.getLong(index++);
                if (rs.wasNull()) {
                    contract.setCustomer(null);
                } else {
                    contract.setCustomer(new Customer(customerID));
                }
                
                contract.setOwner(rs.getString(index++));
                
                long addressID = rs.getLong(index++);
                if (rs.wasNull()) {
                    contract.setAddress(null);
                } else {
                    contract.setAddress(new Address(addressID));
                }
                
                long countryID = rs.getLong(index++);
                if (rs.wasNull()) {
                    contract.setCountry(null);
                } else {
                    contract.setCountry(new Country(countryID));
                }
                
                contract.setCvrNumber(rs.getString(index++));
                contract.setPhoneNumber(rs.getString(index++));
                contract.setSignDate(rs.getDate(index++));
                contract.setStartDate(rs.getDate(index++));
                contract.setEndDate(rs.getDate(index++));

                contract.setDuration(rs.getShort(index++));
                contract.setTermOfNotice(rs.getShort(index++));
                
                contract.setTerminationDate(rs.getDate(index++));
                contract.setRenegotiationDate(rs.getDate(index++));
                contract.setWarnPriceIncrease(
                    "Y".equals(rs.getString(index++)));
                
                contract.setWarnPriceIncreaseDays(rs.getShort(index++));
                contract.setAutExtensionPeriod(rs.getShort(index++));

                long contactPersonID = rs.getLong(index++);
                if (rs.wasNull()) {
                    contract.setContactPerson(null);
                } else {
                    contract.setContactPerson(new ContactPerson(contactPersonID));
                }
                
                contract.setContactPersonName(rs.getString(index++));
                
                long gainReasonID = rs.getLong(index++);
                if (rs.wasNull()) {
                    contract.setGainReason(null);
                } else {
                    contract.setGainReason(new GainLostReason(gainReasonID));
                }
                
                long gainCompetitorID = rs.getLong(index++);
                if (rs.wasNull()) {
                    contract.setGainCompetitor(null);
                } else {
                    contract.setGainCompetitor(new Competitor(gainCompetitorID));
                }
                
                long lostReasonID = rs.getLong(index++);
                if (rs.wasNull()) {
                    contract.setLostReason(null);
                } else {
                    contract.setLostReason(new GainLostReason(lostReasonID));
                }
                
                long lostCompetitorID = rs.getLong(index++);
                if (rs.wasNull()) {
                    contract.setLostCompetitor(null);
                } else {
                    contract.setLostCompetitor(new Competitor(lostCompetitorID));
                }
                                        
                contract.setStartDatePriceIncrease(rs.getDate(index++));
                contract.setUpdateEvery(rs.getShort(index++));
                contract.setPreviousPriceIncrease(rs.getDate(index++));
                contract.setNextSchedulePriceIncrease(rs.getDate(index++));

                long agreedPriceIndexID = rs.getLong(index++);
                if (rs.wasNull()) {
                    contract.setAgreedPriceIndex(null);
                } else {
                    contract.setAgreedPriceIndex(new PriceIndex(agreedPriceIndexID));
                }
                
                long notAgreedPriceIndexID = rs.getLong(index++);
                if (rs.wasNull()) {
                    contract.setNotAgreedPriceIndex(null);
                } else {
                    contract.setNotAgreedPriceIndex(
                        new PriceIndex(notAgreedPriceIndexID));
                }
                
                contract.setAllowNotAgreedPriceLists(
                    "Y".equals(rs.getString(index++)));
                
                contract.setPurchaseOrder(rs.getString(index++));
                contract.setPurchaseOrderValue(rs.getInt(index++));

                contract.setPurchaseOrderExpirationDate(rs.getDate(index++));
                contract.setEstimatedweeklysales(rs.getShort(index++));
                contract.setRemark(rs.getString(index++));
                contract.setSystemUserID(rs.getLong(index++));
                contract.setTimestamp(rs.getTimestamp(index++));
                
                long refID = rs.getLong(index++);
                if (rs.wasNull()) {
                    contract.setStatus(null);
                } else {
                    contract.setStatus(new Status(refID));
                }
                contract.setCategory(rs.getInt(index++));
                refID = rs.getLong(index++);
                if (rs.wasNull()) {
                    contract.setMasterAgreement(null);
                } else {
                    contract.setMasterAgreement(new MasterAgreement(refID));
                }
                refID = rs.getLong(index++);
                if (rs.wasNull()) {
                    contract.setCurrency(null);
                } else {
                    contract.setCurrency(new Currency(refID));
                }                    
                contract.setEmail(rs.getString(index++));
                refID = rs.getLong(index++);
                if (rs.wasNull()) {
                    contract.setTransactionType(null);
                } else {
                    contract.setTransactionType(new TransactionType(refID));
                }
                refID = rs.getLong(index++);
                if (rs.wasNull()) {
                    contract.setCompliancyTemplate(null);
                } else {
                    contract.setCompliancyTemplate(new CompliancyTemplate(refID));
                }    
                
                contract.setGarmentsContract(rs.getInt(index++));
                contract.setAllowNonContractProducts(
                    "Y".equals(rs.getString(index++)));
                contract.setUseProdSizeSurchargePricing(
                    "Y".equals(rs.getString(index++)));

                refID = rs.getLong(index++);
                if (rs.wasNull()) {
                    contract.setSalesLeadEmployee(null);
                } else {
                    contract.setSalesLeadEmployee(new Employee(refID));
                }
                
                long salesEmployee2ID = rs.getLong(index++);
                if (rs.wasNull()) {
                    contract.setSalesEmployee2(null);
                } else {
                    contract.setSalesEmployee2(new Employee(salesEmployee2ID));
                }   
                
                contract.setSalesEmployee1Percentage(rs.getDouble(index++));
                contract.setSalesEmployee2Percentage(rs.getDouble(index++));
                contract.setPurchaseOrderType(rs.getInt(index++));

                contract.setAllowNonContractEmbTemp(
                        "Y".equals(rs.getString(index++)));        

                contract.setAllowNonContractWearerFunc(
                        "Y".equals(rs.getString(index++)));        
                
                contract.setBranded(
                        "Y".equals(rs.getString(index++)));                    
                
                contract.setQuantityManagement(
                        "Y".equals(rs.getString(index++)));                    

                contract.setContractDocumentURL(rs.getString(index++));
                
                Date renewalDate = rs.getDate(index++);
                if (rs.wasNull()) {
                    contract.setRenewalDate(null);
                } else {
                    contract.setRenewalDate(renewalDate);
                }            
                
                // User groups are loaded with a separate query in the middle of reading the row.
                // The result set stays open meanwhile, and the remaining column is read after this
                // call returns.
                contract.setContractUserGroup(genericLoadAll(
                    po.getID(),
                    ContractUserGroup.class));     
                
                // ALLOWNONCONTRACTSPECCHRG is the last column of the single-row select, after
                // CONTRACTDOCUMENTURL and RENEWALDATE.
                contract.setAllowNonContractSpecialCharges(rs.getBoolean(index++));
            } else {
                // A missing row is reported as an SQLException with vendor code 1403.
                // createOrStore raises the same code when a store updates no row.
                throw new SQLException("", "", 1403);
            }
        } finally {
            DbUtils.close(rs);
        }

    }

    /**
     * Loads each of the four employee references in place when it is set: sales employee, account
     * manager, sales lead and second sales employee. References left null by loadInfo are skipped.
     */
    public void loadEmployeeData(PersistentObject po) 
            throws ServerArchipelException {
        
        Contract contract = (Contract)po;
        if (contract.getSalesEmployee() != null) {
            genericLoadInfo(contract.getSalesEmployee());
        }
        if (contract.getAccountManager() != null) {
            genericLoadInfo(contract.getAccountManager());
        }  
        if (contract.getSalesLeadEmployee() != null) {
            genericLoadInfo(contract.getSalesLeadEmployee());
        }
        if (contract.getSalesEmployee2() != null) {
            genericLoadInfo(contract.getSalesEmployee2());
        }
    }
    
    /**
     * Completes a contract that loadInfo has already filled. It attaches both price lists, the
     * name label flag, the employees, the contact person, the full customer and currency, the
     * status, the currency, the transaction type, the master agreement, the compliancy template
     * and the flex fields. Each step issues its own query.
     */
    @Override
    public void loadDetails(final Contract po)
            throws ServerArchipelException {
        
        Contract contract = po;
        
        // Both price lists are fetched for this contract ID; the first argument is passed as null.
        contract.setContractGeneralPricelist(
            pdGeneralPriceList.loadBothPricelists(null, contract.getID()));
        
        PDContractComponentGrmSettings pdContractComponentGrmSettings;
        pdContractComponentGrmSettings =
            Main.getBean(PDContractComponentGrmSettings.class);
        
        long nameLabelID;
        // A result greater than zero is read as an existing name label layout. Any value of 0 or
        // below leaves the flag false.
        nameLabelID =
          pdContractComponentGrmSettings.existsNameLabelLayout(contract.getID());
        
        contract.setNameLabelLayoutPresent(nameLabelID > 0);    
        
        // Employee references are loaded through the shared helper, so list screens and this
        // detail load read them the same way.
        loadEmployeeData(po);
        
        if (contract.getContactPerson() != null) {
            genericLoadInfo(contract.getContactPerson());
        }  

        if (contract.getCustomer() != null) {
            // The reference holding only an ID is replaced by a new Customer object with details,
            // and that customer's currency is then set from a separate lookup. Code holding the
            // old reference will not see these values.
            Customer customer =  pdCustomer.getCustomerDetailsForUniqueItem(
                contract.getCustomer().getID(), true);

            Currency currency = pdCustomer.getCustomerCurrency(
                contract.getCustomer().getID());
            
            contract.setCustomer(customer);
            contract.getCustomer().setCurrency(currency);
        }
        
        if (contract.getStatus() != null) {
            // Status, currency, transaction type and compliancy template go through genericLoad,
            // while the master agreement, employees and contact person go through genericLoadInfo.
            genericLoad(contract.getStatus());
        }
        
        if (contract.getCurrency() != null) {
            genericLoad(contract.getCurrency());
        }

        if (contract.getTransactionType() != null) {
            genericLoad(contract.getTransactionType());
        }
        
        if (contract.getMasterAgreement() != null) {
            genericLoadInfo(contract.getMasterAgreement());
        }
        
        if (contract.getCompliancyTemplate() != null) {
            genericLoad(contract.getCompliancyTemplate());
        }
        // Flex fields are read last, after all references are loaded.
        populateFlexFields(contract);
    }

    /**
     * Generic method used both for create and store operations.
     * Returns the new ID on create, 0 on store.
     */    
    public long createOrStore(
            final PreparedStatement stmt,
            final PersistentObject po,
            final long sysUserID,
            final boolean createOperation)
            throws Exception {

        // id stays 0 on the store path, which is the value the Javadoc promises for store.
        long id = 0;
        int index = 1;

        Contract contract;
        contract = (Contract)po;

        // On create, a new ID is drawn from getTableNextID for CONTRACT before any value is bound.
        // A failure is rethrown as SQLException with the localized "msgFail_to_get_nextID" text
        // and the cause attached.
        if (createOperation) {
            // Retrieve the contract id
            try {
                id = getTableNextID(
                    Transaction.getConnection(), "CONTRACT");                
            } catch (Exception ex) {
                throw (new SQLException(
                    getResourceBundle().getString("msgFail_to_get_nextID"),
                        ex));
            }

            // The new ID is written onto the object as well as into parameter 1, so the caller's
            // Contract carries its ID once the insert succeeds.
            contract.setID(id);
            stmt.setLong(1, contract.getID());
            // On create, index becomes 2 here so that CODE follows CONTRACT_ID. On store it stays
            // 1, because the update statement starts its SET list with CODE.
            index++;
        }

        // From here on, binding order follows the column order of getSQLInsert after CONTRACT_ID,
        // which matches the SET order of getSQLUpdate. Both statements share this one binder, so a
        // column must be added to both SQL strings and here at the same position.
        stmt.setString(index++, contract.getCode());
        stmt.setString(index++, contract.getDescription());
        // The contract type is bound without a null check, so a Contract must have a type before
        // create or store; a null type ends in a NullPointerException.
        stmt.setLong(index, contract.getContractType().getID());
        index++;

        // Optional text columns are bound with setNull and type VARCHAR when unset, instead of
        // passing a null String.
        if (contract.getContractDocument() == null) {
            stmt.setNull(index, java.sql.Types.VARCHAR);
        } else {
            stmt.setString(index, contract.getContractDocument());
        }
        index++;

        // Optional foreign keys are bound with setNull and type NUMERIC when the reference is
        // missing, so no ID 0 reaches the table.
        if (contract.getSalesEmployee() == null) {
            stmt.setNull(index, java.sql.Types.NUMERIC);
        } else {
            stmt.setLong(index, contract.getSalesEmployee().getID());
        }
        index++;
        
        // Flags are written as 'Y' or 'N', the same values the readers compare with "Y".
        stmt.setString(index++, contract.isCommisionPayableSales() ? "Y" : "N");

        if (contract.getAccountManager() == null) {
            stmt.setNull(index, java.sql.Types.NUMERIC);
        } else {
            stmt.setLong(index, contract.getAccountManager().getID());
        }
        index++;
        
        stmt.setString(
            index++, contract.isCommisionPayableAccMgr() ? "Y" : "N");
        
        if (contract.getCustomer() == null) {
            stmt.setNull(index, java.sql.Types.NUMERIC);
        } else {
            stmt.setLong(index, contract.getCustomer().getID());
        }
        index++;       
        
        if (contract.getOwner() == null) {
            stmt.setNull(index, java.sql.Types.VARCHAR);
        } else {
            stmt.setString(index, contract.getOwner());
        }
        index++;        
        
        if (contract.getAddress() == null) {
            stmt.setNull(index, java.sql.Types.NUMERIC);
        } else {
            stmt.setLong(index, contract.getAddress().getID());
        }
        index++;
        
        if (contract.getCountry() == null) {
            stmt.setNull(index, java.sql.Types.NUMERIC);
        } else {
            stmt.setLong(index, contract.getCountry().getID());
        }
        index++;
                
        if (contract.getCvrNumber() == null) {
            stmt.setNull(index, java.sql.Types.VARCHAR);
        } else {
            stmt.setString(index, contract.getCvrNumber());
        }
        index++;  
        
        if (contract.getPhoneNumber() == null) {
            stmt.setNull(index, java.sql.Types.VARCHAR);
        } else {
            stmt.setString(index, contract.getPhoneNumber());
        }
        index++;          

        stmt.setDate(index++, contract.getSignDate());
        stmt.setDate(index++, contract.getStartDate());
        stmt.setDate(index++, contract.getEndDate());
        
        stmt.setShort(index++, contract.getDuration());
        stmt.setShort(index++, contract.getTermOfNotice());

        stmt.setDate(index++, contract.getTerminationDate());
        stmt.setDate(index++, contract.getRenegotiationDate());
        stmt.setString(index++, contract.isWarnPriceIncrease() ? "Y" : "N");
        stmt.setShort(index++, contract.getWarnPriceIncreaseDays());
        stmt.setShort(index++, contract.getAutExtensionPeriod());

        if (contract.getContactPerson() == null) {
            stmt.setNull(index, java.sql.Types.NUMERIC);
        } else {
            stmt.setLong(index, contract.getContactPerson().getID());
        }
        index++;        
        
        if (contract.getContactPersonName() == null) {
            stmt.setNull(index, java.sql.Types.VARCHAR);
        } else {
            stmt.setString(index, contract.getContactPersonName());
        }
        index++;                     
        
        if (contract.getGainReason() == null) {
            stmt.setNull(index, java.sql.Types.NUMERIC);
        } else {
            stmt.setLong(index, contract.getGainReason().getID());
        }
        index++;        

        if (contract.getGainCompetitor() == null) {
            stmt.setNull(index, java.sql.Types.NUMERIC);
        } else {
            stmt.setLong(index, contract.getGainCompetitor().getID());
        }
        index++;
        
        if (contract.getLostReason() == null) {
            stmt.setNull(index, java.sql.Types.NUMERIC);
        } else {
            stmt.setLong(index, contract.getLostReason().getID());
        }
        index++;
        
        if (contract.getLostCompetitor() == null) {
            stmt.setNull(index, java.sql.Types.NUMERIC);
        } else {
            stmt.setLong(index, contract.getLostCompetitor().getID());
        }
        index++;        
        
        stmt.setDate(index++, contract.getStartDatePriceIncrease());
        stmt.setShort(index++, contract.getUpdateEvery());
        stmt.setDate(index++, contract.getPreviousPriceIncrease());
        stmt.setDate(index++, contract.getNextSchedulePriceIncrease());
        // The agreed price index is bound without a null check, so it must be set before create or
        // store. The not-agreed index just below may be null.
        stmt.setLong(index, contract.getAgreedPriceIndex().getID());
        index++;
        
        if (contract.getNotAgreedPriceIndex() == null) {
            stmt.setNull(index, java.sql.Types.NUMERIC);
        } else {
            stmt.setLong(index, contract.getNotAgreedPriceIndex().getID());
        }
        index++;
        
        stmt.setString(
            index++,
            contract.isAllowNotAgreedPriceLists() ? "Y" : "N");
        
        stmt.setString(index++, contract.getPurchaseOrder());
        
        stmt.setInt(index++, contract.getPurchaseOrderValue());
        stmt.setDate(index++, contract.getPurchaseOrderExpirationDate());
        stmt.setShort(index++, contract.getEstimatedweeklysales());
        stmt.setString(index++, contract.getRemark());
        // SYSTEMUSER_ID comes from the sysUserID argument, not from the object, and TIMESTAMP is
        // always the current time. The Contract's own user and timestamp are therefore not
        // written.
        stmt.setLong(index++, sysUserID);
        stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
        if (contract.getStatus() == null) {
            // Default to Approved
            long approvedStatusID = appServerCache.getStatusID(
                "CO", "20", Locale.getDefault());
            
            // The status ID for code "20" in group "CO" is looked up in the application server
            // cache using the default locale.
            stmt.setLong(index++, approvedStatusID);
            
        } else {
            stmt.setLong(index++, contract.getStatus().getID());
        }
        
        // Category is bound as a plain int, with no null handling.
        stmt.setInt(index++, contract.getCategory());

        if (contract.getMasterAgreement() == null) {
            // From here the index is increased inside the call (index++), which moves it exactly
            // as the separate increment used above does.
            stmt.setNull(index++, java.sql.Types.NUMERIC);
        } else {
            stmt.setLong(index++, contract.getMasterAgreement().getID());
        }
        
        if (contract.getCurrency() == null) {
            stmt.setNull(index++, java.sql.Types.NUMERIC);
        } else {
            stmt.setLong(index++, contract.getCurrency().getID());
        }   
        
        stmt.setString(index++, contract.getEmail());
        
        if (contract.getTransactionType() == null) {
            stmt.setNull(index++, java.sql.Types.NUMERIC);
        } else {
            stmt.setLong(index++, contract.getTransactionType().getID());
        }
        
        if (contract.getCompliancyTemplate() == null) {
            stmt.setNull(index++, java.sql.Types.NUMERIC);
        } else {
            stmt.setLong(index++, contract.getCompliancyTemplate().getID());
        }
        
        stmt.setInt(index++, contract.getGarmentsContract());
        stmt.setString(
            index++,
            contract.isAllowNonContractProducts() ? "Y" : "N");
        stmt.setString(
            index++,
            contract.isUseProdSizeSurchargePricing() ? "Y" : "N");
        
        if (contract.getSalesLeadEmployee() == null) {
            stmt.setNull(index++, java.sql.Types.NUMERIC);
        } else {
            stmt.setLong(index++, contract.getSalesLeadEmployee().getID());
        }
        if (contract.getSalesEmployee2() == null) {
            stmt.setNull(index++, java.sql.Types.NUMERIC);
        } else {
            stmt.setLong(index++, contract.getSalesEmployee2().getID());
        }        
                
        stmt.setDouble(index++, contract.getSalesEmployee1Percentage());
        stmt.setDouble(index++, contract.getSalesEmployee2Percentage());
        stmt.setInt(index++, contract.getPurchaseOrderType());
        stmt.setString(
            index++,
            contract.isAllowNonContractEmbTemp() ? "Y" : "N");

        stmt.setString(
            index++,
            contract.isAllowNonContractWearerFunc() ? "Y" : "N");

        // The special-charges flag sits between the wearer-function flag and BRANDED, matching its
        // position in both SQL column lists.
        stmt.setString(
            index++,
            contract.isAllowNonContractSpecialCharges() ? "Y" : "N");        
        
        stmt.setString(
            index++,
            contract.isBranded() ? "Y" : "N");
        stmt.setString(
            index++,
            contract.isQuantityManagement() ? "Y" : "N");        
        if (contract.getContractDocumentURL() == null) {
            stmt.setNull(index, java.sql.Types.VARCHAR);
        } else {
            stmt.setString(index, contract.getContractDocumentURL());
        }
        index++;  

        if (contract.getRenewalDate() == null) {
            stmt.setNull(index++, java.sql.Types.DATE);
        } else {
            stmt.setDate(index++, contract.getRenewalDate());
        }        
        
        if (!createOperation) {
            // On store, the contract ID fills the WHERE placeholder, which is parameter 67 after
            // the 66 SET values.
            stmt.setLong(index++, po.getID());
        }

        int rows = 0;
        rows = stmt.executeUpdate();

        if (!createOperation) {
            // An update that touches no row, for example because the contract was deleted
            // meanwhile, is reported as SQLException with vendor code 1403.
            if (rows == 0) {
                throw new SQLException("", "", 1403);
            }
        }

        // The caller gets the new ID after a create and 0 after a store.
        return id;
    }

    @Override
    public long create(final PreparedStatement stmt,
            final Contract po, final long sysUserID) throws Exception {

        // Returns the newly drawn contract ID, which is also set on po.
        return createOrStore(stmt, po, sysUserID, true);

    }

    @Override
    public void store(final PreparedStatement stmt,
            final Contract po, final long sysUserID) throws Exception {

        // Uses the same binder as create; the returned 0 is ignored.
        createOrStore(stmt, po, sysUserID, false);

    }

  /**
   * Base select for getCollection. It has no placeholders and ends with "where 0=0" so that
   * callers can append conditions starting with AND. getCollection reads the result by position.
   */
  private static String getSQLSelectAll() {
    return
      "select CONTRACT_ID, CODE, DESCRIPTION, CONTRACTTYPE_ID,  CONTRACTDOCUMENT, "
      + "SALESEMPLOYEE_ID, COMMISIONPAYABLESALES, ACCOUNTMANAGER_ID, "
      + "COMMISIONPAYABLEACCMGR, CUSTOMER_LINK_ID, OWNER, ADDRESS_ID, COUNTRY_ID,"
      + " CVRNUMBER, PHONENUMBER, SIGNDATE, STARTDATE, ENDDATE, DURATION, "
      + "TERMOFNOTICE, TERMINATIONDATE, RENEGOTIATIONDATE, WARNPRICEINCREASE, "
      + "WARNDAYSPRICEINCREASE, AUTEXTENSIONPERIOD, CONTACTPERSON_ID, "
      + "CONTACTPERSONNAME, GAINREASON_ID, GAINCOMPETITOR_ID, LOSTREASON_ID, "
      + "LOSTCOMPETITOR_ID, STARTDATEPRICEINCREASE, UPDATEEVERY, "
      + "PREVIOUSPRICEINCREASE, NEXTSCHEDULEPRICEINCREASE, AGREEDPRICEINDEX_ID, "
      + "NOTAGREEDPRICEINDEX_ID, ALLOWNOTAGREEDPRICELISTS, PURCHASEORDER, "
      + "PURCHASEORDERVALUE, PURCHASEORDEREXPIRATIONDATE, ESTIMATEDWEEKLYSALES, "
      + "REMARK, SYSTEMUSER_ID, TIMESTAMP, STATUS_ID, CATEGORY, MASTERAGREEMENT_ID,"
      + " CURRENCY_ID, EMAIL, "
      + "TRANSACTIONTYPE_ID,  COMPLIANCYTEMPLATE_ID, GARMENTSCONTRACT, "
      + "ALLOWNONCONTRACTPRODUCTS, USEPRODSIZESURCHARGEPRICING, "
      + "SALESLEADEMPLOYEE_ID,  SALESEMPLOYEE2_ID, SALESEMPLOYEE1PERCENTAGE, "
      + "SALESEMPLOYEE2PERCENTAGE, PURCHASEORDERTYPE, ALLOWNONCONTRACTEMBTEMP, "
      + "ALLOWNONCONTRACTWEARERFUNC,  BRANDED, QUANTITYMANAGEMENT, RENEWALDATE"
      + " from CONTRACT "
      + " where 0=0";
  }

  /**
   * Single-row select run by loadInfo with the contract ID as its only parameter. It lists
   * CONTRACT_ID first, which loadInfo skips, and ends with CONTRACTDOCUMENTURL, RENEWALDATE and
   * ALLOWNONCONTRACTSPECCHRG in the order loadInfo reads them.
   */
  private static String getSQLSelectOneRecord() {
    return
      "select CONTRACT_ID, CODE, DESCRIPTION, CONTRACTTYPE_ID, "
      + " CONTRACTDOCUMENT, SALESEMPLOYEE_ID, COMMISIONPAYABLESALES, ACCOUNTMANAGER_ID, "
      + "COMMISIONPAYABLEACCMGR, CUSTOMER_LINK_ID, OWNER, ADDRESS_ID, COUNTRY_ID,"
      + " CVRNUMBER, PHONENUMBER, SIGNDATE, STARTDATE, ENDDATE, DURATION, TERMOFNOTICE,"
      + " TERMINATIONDATE, RENEGOTIATIONDATE, WARNPRICEINCREASE, WARNDAYSPRICEINCREASE,"
      + " AUTEXTENSIONPERIOD, CONTACTPERSON_ID, CONTACTPERSONNAME, GAINREASON_ID, "
      + "GAINCOMPETITOR_ID, LOSTREASON_ID, LOSTCOMPETITOR_ID, STARTDATEPRICEINCREASE,"
      + " UPDATEEVERY, PREVIOUSPRICEINCREASE, NEXTSCHEDULEPRICEINCREASE, "
      + "AGREEDPRICEINDEX_ID, NOTAGREEDPRICEINDEX_ID, ALLOWNOTAGREEDPRICELISTS, "
      + "PURCHASEORDER, PURCHASEORDERVALUE, PURCHASEORDEREXPIRATIONDATE, "
      + "ESTIMATEDWEEKLYSALES, REMARK, SYSTEMUSER_ID, TIMESTAMP, STATUS_ID, CATEGORY,"
      + " MASTERAGREEMENT_ID, CURRENCY_ID, EMAIL, TRANSACTIONTYPE_ID,  "
      + "COMPLIANCYTEMPLATE_ID, GARMENTSCONTRACT, ALLOWNONCONTRACTPRODUCTS, "
      + "USEPRODSIZESURCHARGEPRICING, SALESLEADEMPLOYEE_ID,  SALESEMPLOYEE2_ID, "
      + "SALESEMPLOYEE1PERCENTAGE, SALESEMPLOYEE2PERCENTAGE, PURCHASEORDERTYPE, "
      + "ALLOWNONCONTRACTEMBTEMP, ALLOWNONCONTRACTWEARERFUNC,  BRANDED, "
      + "QUANTITYMANAGEMENT, CONTRACTDOCUMENTURL, RENEWALDATE, "
      + "ALLOWNONCONTRACTSPECCHRG from CONTRACT "
      + " where CONTRACT_ID = ?";
  }

  /**
   * Insert statement for all 67 contract columns; getParams(67) supplies the placeholder list. The
   * value order is set by createOrStore.
   */
  private static String getSQLInsert() {
    return
    "insert into CONTRACT (CONTRACT_ID, CODE, DESCRIPTION, CONTRACTTYPE_ID, "
    + "CONTRACTDOCUMENT, SALESEMPLOYEE_ID, COMMISIONPAYABLESALES, ACCOUNTMANAGER_ID, "
    + "COMMISIONPAYABLEACCMGR, CUSTOMER_LINK_ID, OWNER, ADDRESS_ID, COUNTRY_ID,"
    + " CVRNUMBER, PHONENUMBER, SIGNDATE, STARTDATE, ENDDATE, DURATION, "
    + "TERMOFNOTICE, TERMINATIONDATE, RENEGOTIATIONDATE, WARNPRICEINCREASE, "
    + "WARNDAYSPRICEINCREASE, AUTEXTENSIONPERIOD, CONTACTPERSON_ID, "
    + "CONTACTPERSONNAME, GAINREASON_ID, GAINCOMPETITOR_ID, LOSTREASON_ID, "
    + "LOSTCOMPETITOR_ID, STARTDATEPRICEINCREASE, UPDATEEVERY, "
    + "PREVIOUSPRICEINCREASE, NEXTSCHEDULEPRICEINCREASE, AGREEDPRICEINDEX_ID, "
    + "NOTAGREEDPRICEINDEX_ID, ALLOWNOTAGREEDPRICELISTS, PURCHASEORDER, "
    + "PURCHASEORDERVALUE, PURCHASEORDEREXPIRATIONDATE, ESTIMATEDWEEKLYSALES, "
    + "REMARK, SYSTEMUSER_ID, TIMESTAMP, STATUS_ID, CATEGORY, MASTERAGREEMENT_ID, "
    + " CURRENCY_ID, EMAIL, TRANSACTIONTYPE_ID, COMPLIANCYTEMPLATE_ID, "
    + "GARMENTSCONTRACT,  ALLOWNONCONTRACTPRODUCTS, USEPRODSIZESURCHARGEPRICING, "
    + "SALESLEADEMPLOYEE_ID, SALESEMPLOYEE2_ID, SALESEMPLOYEE1PERCENTAGE, "
    + "SALESEMPLOYEE2PERCENTAGE,  PURCHASEORDERTYPE, ALLOWNONCONTRACTEMBTEMP, "
    + "ALLOWNONCONTRACTWEARERFUNC, ALLOWNONCONTRACTSPECCHRG, BRANDED, "
    + "QUANTITYMANAGEMENT, CONTRACTDOCUMENTURL, RENEWALDATE) "
    + " values ( "
    + getParams(67) + " )";
  }

  /**
   * Returns a condition fragment that starts with "and". It holds when the contract has at least
   * one row in any of the seven component or billing-comment tables. The subqueries refer to
   * CONTRACT.CONTRACT_ID, so the outer query must expose the contract table under the name
   * CONTRACT.
   */
  public static String getSQLContractHasComponents() {
    return "and (exists\n"
      + "        (select 1\n"
      + "           from contractcomponentgrmcharges g\n"
      + "          where g.contract_id = CONTRACT.CONTRACT_ID) or exists\n"
      + "        (select 1\n"
      + "           from contractcomponentgrmsettings gs\n"
      + "          where gs.contract_id = CONTRACT.CONTRACT_ID) or exists\n"
      + "        (select 1\n"
      + "           from contractcomponentbilling b\n"
      + "          where b.contract_id = CONTRACT.CONTRACT_ID) or exists\n"
      + "        (select 1\n"
      + "           from contractcomponentpayment p\n"
      + "          where p.contract_id = CONTRACT.CONTRACT_ID) or exists\n"
      + "        (select 1\n"
      + "           from contractcomponentmisc m\n"
      + "          where m.contract_id = CONTRACT.CONTRACT_ID) or exists\n"
      + "        (select 1\n"
      + "           from contractcomponentbgprotection bg\n"
      + "          where bg.contract_id = CONTRACT.CONTRACT_ID) or exists\n"
      + "        (select 1\n"
      + "           from contractbillingcomments bc\n"
      + "          where bc.contract_id = CONTRACT.CONTRACT_ID)) ";
  }

  /**
   * Update statement with the same column order as the insert minus CONTRACT_ID, which moves to
   * the WHERE clause as the last parameter.
   */
  private static String getSQLUpdate() {
    return
    "update CONTRACT "
    + "set CODE = ?, DESCRIPTION = ?, CONTRACTTYPE_ID = ? , CONTRACTDOCUMENT = ?, "
    + "SALESEMPLOYEE_ID = ?, COMMISIONPAYABLESALES = ?, ACCOUNTMANAGER_ID = ?, "
    + "COMMISIONPAYABLEACCMGR = ?, CUSTOMER_LINK_ID = ?, OWNER = ?, ADDRESS_ID = ?,"
    + " COUNTRY_ID = ?, CVRNUMBER = ?, PHONENUMBER = ?, SIGNDATE = ?, STARTDATE = ?, "
    + "ENDDATE = ?, DURATION = ?, TERMOFNOTICE = ?, TERMINATIONDATE = ?, RENEGOTIATIONDATE = ?, "
    + "WARNPRICEINCREASE = ?, WARNDAYSPRICEINCREASE = ?, AUTEXTENSIONPERIOD = ?, CONTACTPERSON_ID = ?, "
    + "CONTACTPERSONNAME = ?, GAINREASON_ID = ?, GAINCOMPETITOR_ID = ?, LOSTREASON_ID = ?, "
    + "LOSTCOMPETITOR_ID = ?, STARTDATEPRICEINCREASE = ?, UPDATEEVERY = ?, PREVIOUSPRICEINCREASE = ?, "
    + "NEXTSCHEDULEPRICEINCREASE = ?, AGREEDPRICEINDEX_ID = ?, NOTAGREEDPRICEINDEX_ID = ?,"
    + " ALLOWNOTAGREEDPRICELISTS = ?, PURCHASEORDER = ?, PURCHASEORDERVALUE = ?, "
    + "PURCHASEORDEREXPIRATIONDATE = ?, ESTIMATEDWEEKLYSALES = ?, REMARK = ?, SYSTEMUSER_ID = ?, "
    + "TIMESTAMP = ?, STATUS_ID = ?, CATEGORY = ?, MASTERAGREEMENT_ID = ?, CURRENCY_ID = ?, "
    + "EMAIL = ?, TRANSACTIONTYPE_ID = ?,  COMPLIANCYTEMPLATE_ID = ?, GARMENTSCONTRACT = ?, "
    + "ALLOWNONCONTRACTPRODUCTS = ?, USEPRODSIZESURCHARGEPRICING = ?, SALESLEADEMPLOYEE_ID = ?,"
    + " SALESEMPLOYEE2_ID = ? , SALESEMPLOYEE1PERCENTAGE = ?, SALESEMPLOYEE2PERCENTAGE = ?, "
    + "PURCHASEORDERTYPE = ?, ALLOWNONCONTRACTEMBTEMP = ?,  ALLOWNONCONTRACTWEARERFUNC = ?, "
    + "ALLOWNONCONTRACTSPECCHRG = ?, BRANDED = ?, QUANTITYMANAGEMENT = ?, CONTRACTDOCUMENTURL = ?, "
    + "RENEWALDATE = ?  "
    + "where CONTRACT_ID = ? ";
  }

  /**
   * Delete by primary key, used by the generic remove operation.
   */
  private static String getSQLDelete() {
    return "delete from CONTRACT where CONTRACT_ID = ? ";
  }

  /**
   * Reads SYSTEMUSER_ID and TIMESTAMP with FOR UPDATE, so the row stays locked until the
   * surrounding transaction ends.
   */
  private static String getLockAndGetUpdateInfo() {
    return
      "select SYSTEMUSER_ID, TIMESTAMP from CONTRACT where CONTRACT_ID = ? for update ";
  }

	//	SELECT from the database
	@Override
	public List<Contract> getCollectionForSearchField(SelectionCriteria sc)
			throws ServerArchipelException {

		// Search-field lookup. It first removes pseudo-conditions from sc ("justFirstRecord",
		// "contractComponents", the order options and the master agreement filter) so that
		// getSQLWhere sees only column filters. It then returns light contracts joined with type,
		// customer, account manager, user, master agreement and compliancy template names. When a
		// code search finds nothing, it runs a second query to explain which filter excluded the
		// contract.
		List<Contract> dataArray = new ArrayList<Contract>();
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String orderByColumn = null;
		boolean justFirstRecord = false;

		try {
			SelectionCriteria.ConditionObject co = null;

			co = sc.getConditionForField("justFirstRecord");
			if (co != null) {
				// When true, the loop stops after the first matching contract.
				justFirstRecord = ((Boolean) co.getValue()).booleanValue();
				sc.removeCondition(co);
			}

			boolean existsComponents = false;

			// When set to true, only contracts that have some component row are kept, using the
			// fragment from getSQLContractHasComponents.
			co = sc.getAndRemoveCondition("contractComponents");
			if (co != null && ((Boolean) co.getValue()).booleanValue()) {
				existsComponents = true;
			}

			// The order condition and its optional direction are taken out of the criteria
			// together, so neither is turned into a column filter.
			co = sc.getConditionForField("orderByColumnName");
			if (co != null) {
				orderByColumn = (String) co.getValue();
				sc.removeCondition(co);

				co = sc.getConditionForField("orderType");
				if (co != null) {

					orderByColumn = orderByColumn + " " + (String) co.getValue();
					sc.removeCondition(co);
				}
			}

			boolean isMasterAgreementFilter = false;
			String sqlStatementSC = "";

			// Builds the same master agreement filter that getCollection uses. The flag below lets
			// the diagnostic message mention that this filter was active.
			if (sc.getConditionForField("masterAgreementFilterForAddContractToCustomer") != null) {

				SelectionCriteria.ConditionObject masterAgreementCondition;

				masterAgreementCondition = sc.getConditionForField("masterAgreementFilterForAddContractToCustomer");

				//filter on the same currency as the customer
				sqlStatementSC += "   AND (CONTRACT.CURRENCY_ID IS NULL OR        "
						+ "CONTRACT.CURRENCY_ID = (SELECT CUST.CURRENCY_ID                            "
						+ "FROM CUSTOMER CUST                           WHERE CUST.CUSTOMER_ID = " + ((Long) masterAgreementCondition.getValue()).longValue() + "))  "
						+
						//only contract with status 20 and 30 can be added to a customer
						"  AND CONTRACT.STATUS_ID IN        (SELECT S.STATUS_ID FROM STATUS S WHERE S.CODE IN (20, 30))"
						+ "\t\tAND (((CONTRACT.CUSTOMER_LINK_ID IS NOT NULL) AND        ((CONTRACT.CUSTOMER_LINK_ID = C.CUSTOMER_ID) OR        " +
						"(CONTRACT.CUSTOMER_LINK_ID = C.DEBTOR_ID) OR        (CONTRACT.CUSTOMER_LINK_ID = C.MASTERACCOUNT_ID))) OR        (CONTRACT.CUSTOMER_LINK_ID IS NULL))"
				;

				sc.removeCondition(masterAgreementCondition);
				isMasterAgreementFilter = true;
			}

			String sqlcomp = "";

			if (existsComponents) {
				sqlcomp = getSQLContractHasComponents();
			}

			// getSQLWhere runs only after every pseudo-condition has been removed above; any name
			// left in sc must be one that getDBColumnByProperty knows.
			String sqlWhere = getSQLWhere(sc);

			// Contract type is joined through the WHERE condition, so contracts without a type
			// never appear. The other tables are outer joins, and their columns come back NULL
			// when no row matches. The component fragment is appended right after the type
			// condition.
			String sqlStatement = "SELECT CONTRACT.CONTRACT_ID, CONTRACT.CODE, CONTRACT.DESCRIPTION,\n" +
					"\t\t\t\tCONTRACT.CONTRACTTYPE_ID, CONTRACT.OWNER, CONTRACT.CUSTOMER_LINK_ID,\n" +
					"\t\t\t\tCONTRACT.STARTDATE, CONTRACT.ENDDATE, CONTRACT.SIGNDATE,\n" +
					"\t\t\t\tCONTRACT.ACCOUNTMANAGER_ID, CONTRACT.DURATION, CONTRACT.TERMOFNOTICE,\n" +
					"\t\t\t\tCONTRACT.TERMINATIONDATE, CONTRACT.AUTEXTENSIONPERIOD, CONTRACT.PURCHASEORDER,\n" +
					"\t\t\t\tCONTRACT.SYSTEMUSER_ID, CONTRACT.TIMESTAMP, " +
					"\t\t\t\tCT.CODE, CT.DESCRIPTION,\n" +
					"\t\t\t\tEMPLOYEE.NAME\n" +
					",\t\t\t\tC.CUSTOMERNUMBER, C.NAME, " +
					"\t\t\t\tSU.USERNAME, CONTRACT.RENEGOTIATIONDATE, " +
					"\t\t\t\tCONTRACT.WARNPRICEINCREASE, CONTRACT.WARNDAYSPRICEINCREASE, CONTRACT.CATEGORY, CONTRACT.MASTERAGREEMENT_ID, " +
					"\t\t\t\tMA.CODE, MA.DESCRIPTION, CTP.COMPLIANCYTEMPLATE_ID, CTP.CODE, CTP.DESCRIPTION, CONTRACT.GARMENTSCONTRACT, CONTRACT.CURRENCY_ID,        " +
					"CONTRACT.SALESEMPLOYEE2_ID, CONTRACT.SALESEMPLOYEE1PERCENTAGE, CONTRACT.SALESEMPLOYEE2PERCENTAGE" +
					"   FROM CONTRACT LEFT OUTER JOIN CUSTOMER C ON CONTRACT.CUSTOMER_LINK_ID = C.CUSTOMER_ID \n" +
					"               LEFT OUTER JOIN EMPLOYEE ON CONTRACT.ACCOUNTMANAGER_ID  = EMPLOYEE.EMPLOYEE_ID \n" +
					"               LEFT OUTER JOIN SYSTEMUSER SU ON CONTRACT.SYSTEMUSER_ID = SU.SYSTEMUSER_ID " +
					"\t\t\t\t\t\t\t\tLEFT OUTER JOIN MASTERAGREEMENT MA ON CONTRACT.MASTERAGREEMENT_ID = MA.MASTERAGREEMENT_ID" +
					"\t\t\t\t\t\t\t\tLEFT OUTER JOIN COMPLIANCYTEMPLATE CTP ON CTP.COMPLIANCYTEMPLATE_ID = CONTRACT.COMPLIANCYTEMPLATE_ID" +
					",       CONTRACTTYPE CT\n" +
					" WHERE CONTRACT.CONTRACTTYPE_ID = CT.CONTRACTTYPE_ID \n" + sqlcomp;

			sqlStatement += sqlStatementSC;

			if (sqlWhere != null) {
				sqlStatement += "AND " + sqlWhere;
			}

			// The result is always ordered by contract code, whatever the criteria hold.
			sqlStatement += " ORDER BY CONTRACT.CODE ";

			// The statement is scroll-insensitive and read-only; rows are still read forward only
			// here.
			stmt = con.prepareStatement(sqlStatement, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);

			if (sqlWhere != null) {
				doBindVariables(stmt, sc);
			}

			rs = stmt.executeQuery();

			dataArray = new ArrayList<Contract>(rs.getFetchSize());

			boolean oneRecordFound = false;

			while (rs.next()) {
				int index = 1;
				// Set on the first row so that the diagnostic block below runs only when the query
				// returned nothing.
				oneRecordFound = true;

				Contract contract = new Contract(rs.getLong(index++));
				contract.setCode(rs.getString(index++));
				contract.setDescription(rs.getString(index++));
				// No NULL check is needed for the contract type, since the join condition
				// guarantees a type row for every result.
				contract.setContractType(new ContractType(rs.getLong(index++)));
				contract.setOwner(rs.getString(index++));
				long idCust = rs.getLong(index++);
				if (rs.wasNull()) {
					contract.setCustomer(null);
				} else {
					contract.setCustomer(new Customer(idCust));
				}
				contract.setStartDate(rs.getDate(index++));
				contract.setEndDate(rs.getDate(index++));
				contract.setSignDate(rs.getDate(index++));

				long idAccMgr = rs.getLong(index++);
				if (rs.wasNull()) {
					contract.setAccountManager(null);
				} else {
					contract.setAccountManager(new Employee(idAccMgr));
				}
				contract.setDuration(rs.getShort(index++));
				contract.setTermOfNotice(rs.getShort(index++));
				contract.setTerminationDate(rs.getDate(index++));
				contract.setAutExtensionPeriod(rs.getShort(index++));
				contract.setPurchaseOrder(rs.getString(index++));
				contract.setSystemUserID(rs.getLong(index++));
				contract.setTimestamp(rs.getTimestamp(index++));

				contract.getContractType().setCode(rs.getString(index++));
				contract.getContractType().setDescription(rs.getString(index++));

				if (contract.getAccountManager() != null) {
					contract.getAccountManager().setName(rs.getString(index++));
				} else {
					index++; //increment manually index in case accountManager is not set
				}

				// When no customer is linked, both the customer number and name columns are
				// skipped so that USERNAME is still read from the right column.
				if (contract.getCustomer() != null) {
					contract.getCustomer().setNumber(rs.getLong(index++));
					contract.getCustomer().setName(rs.getString(index++));
				} else {
					index++;
					index++;
				}

				contract.setSystemUserName(rs.getString(index++));
				contract.setRenegotiationDate(rs.getDate(index++));
				contract.setWarnPriceIncrease("Y".equals(rs.getString(index++)));
				contract.setWarnPriceIncreaseDays(rs.getShort(index++));
				contract.setCategory(rs.getInt(index++));
				// When there is no master agreement, its code and description columns are skipped,
				// as with the customer.
				long masterAgreementID = rs.getInt(index++);
				if (!rs.wasNull()) {

					contract.setMasterAgreement(new MasterAgreement(masterAgreementID));
					contract.getMasterAgreement().setCode(rs.getString(index++));
					contract.getMasterAgreement().setDescription(rs.getString(index++));
				} else {
					index++;
					index++;
				}

				long compliancyTemplateID = rs.getInt(index++);
				if (!rs.wasNull()) {
					contract.setCompliancyTemplate(new CompliancyTemplate(compliancyTemplateID));
					contract.getCompliancyTemplate().setCode(rs.getString(index++));
					contract.getCompliancyTemplate().setDescription(rs.getString(index++));
				} else {
					index++;
					index++;

				}

				contract.setGarmentsContract(rs.getInt(index++));

				// There is no NULL check here, so a contract without currency gets a Currency with
				// ID 0.
				contract.setCurrency(new Currency(rs.getLong(index++)));

				long salesEmployee2Id = rs.getLong(index++);
				if (rs.wasNull()) {
					contract.setSalesEmployee2(null);
				} else {
					contract.setSalesEmployee2(new Employee(salesEmployee2Id));
				}
				contract.setSalesEmployee1Percentage(rs.getDouble(index++));
				contract.setSalesEmployee2Percentage(rs.getDouble(index++));

				populateFlexFields(contract);

				dataArray.add(contract);
				// With justFirstRecord, at most one contract is returned even if more rows
				// matched.
				if (justFirstRecord) {
					break;
				}
			} //End WHILE

			// nothing found for the searched code: explain which other condition excluded the contract
			if (!oneRecordFound && sqlWhere != null && sqlWhere.indexOf("CONTRACT.CODE = ?") >= 0) {
				// Runs only when no contract was returned and the WHERE fragment contains
				// "CONTRACT.CODE = ?". A second query looks the contract up by code alone, reads
				// the columns of every other condition, and builds one message line for each
				// condition the stored value fails.
				String errorMsg = "";
				String newSql = "SELECT distinct CONTRACT.CONTRACT_ID ";

				int noOfCond = sc.getNoConditions();
				int saveIndexContractCode = 0;
				StringBuilder newSqlSB = new StringBuilder();
				// The code condition's position is remembered so its value can be bound alone. The
				// column of every other condition is appended to the select list, translated
				// through getDBColumnByProperty.
				for (int i = 0; i < noOfCond; i++) {
					if (sc.getField(i).equals("code")) {
						saveIndexContractCode = i;
					} else {
						newSqlSB.append(", " + getDBColumnByProperty(sc.getField(i)));
					}
				}
				newSql += newSqlSB.toString()
						+ " FROM CONTRACT LEFT OUTER JOIN CUSTOMER C ON CONTRACT.CUSTOMER_LINK_ID = C.CUSTOMER_ID  WHERE CONTRACT.CODE = ? ";
				// The first statement is closed before the variable is reused for the diagnostic
				// query.
				stmt.close();
				stmt = con.prepareStatement(newSql);
				stmt.setObject(1, sc.getValue(saveIndexContractCode));

				rs = stmt.executeQuery();
				int posToTakeObject = 0;
				// A row here means the code exists and some other condition excluded it. No row
				// means the code itself was not found, and only msgPDContract4 is reported.
				if (rs.next()) {

					for (int i = 0; i < noOfCond; i++) {

						posToTakeObject = i + 2;

						if (!sc.getField(i).equals("code")) {
							Object dbObj = rs.getObject(posToTakeObject);
							Object wantedObg = sc.getValue(i);

							boolean noMatching = false;

							// Description mismatches report the stored description after the
							// localized msgPDContract1 text.
							if (sc.getField(i).equals("description")) {

								if (!realValueMatchWantedValue(sc.getRelOperator(i), wantedObg, rs.getString(posToTakeObject))) {
									errorMsg += "\n - " + getResourceBundle().getString("msgPDContract1") + rs.getString(posToTakeObject);
								}

							} else if (sc.getField(i).equals("customernumber")) {
								// A NULL customer number becomes a null Long before comparison. A
								// mismatch reports msgPDContract3, and a match reports
								// msgPDContract2 followed by the stored number.
								long customerNr = rs.getLong(posToTakeObject);
								Long customerNrLong = Long.valueOf(customerNr);
								if (rs.wasNull()) {
									customerNrLong = null;
								}

								if (!realValueMatchWantedValue(sc.getRelOperator(i), wantedObg, customerNrLong)) {
									errorMsg += "\n -  " + getResourceBundle().getString("msgPDContract3");
								} else {
									errorMsg += "\n -  " + getResourceBundle().getString("msgPDContract2") + customerNr;
								}

							} else if (sc.getField(i).equals("customername")) {
								// Customer names follow the same pattern as customer numbers:
								// msgPDContract3 on a mismatch, msgPDContract2 with the stored
								// name on a match.
								String customerName = rs.getString(posToTakeObject);
								if (rs.wasNull()) {
									customerName = null;
								}

								if (!realValueMatchWantedValue(sc.getRelOperator(i), wantedObg, customerName)) {
									errorMsg += "\n -  " + getResourceBundle().getString("msgPDContract3");
								} else {
									errorMsg += "\n -  " + getResourceBundle().getString("msgPDContract2") + customerName;
								}

							} else {
								long dbObjAsLong;
								// Numeric wanted values are compared as Long, with a NULL column
								// read as 0. The message names the column, the stored value, the
								// expected relation and the wanted value.
								if (wantedObg instanceof Long || wantedObg instanceof Integer) {
									dbObjAsLong = rs.getLong(posToTakeObject);
									if (rs.wasNull()) {
										dbObjAsLong = 0;
									}

									if (!realValueMatchWantedValue(sc.getRelOperator(i), wantedObg, Long.valueOf(dbObjAsLong))) {

										errorMsg += "\n -  " +
												getResourceBundle().getString("msgPDCustomer15") + " " +
												getDBColumnByProperty(sc.getField(i)) + ". " +
												getResourceBundle().getString("msgPDCustomer37") + " " +
												dbObjAsLong + ", " + getResourceBundle().getString("msgPDCustomer38") + " " +
												getMsgShouldBe(sc.getRelOperator(i)) + " " + wantedObg;
										noMatching = true;
									}

								} else {
									if (!realValueMatchWantedValue(sc.getRelOperator(i), wantedObg, dbObj)) {
										errorMsg += "\n -  " +
												getResourceBundle().getString("msgPDCustomer15") + " " +
												getDBColumnByProperty(sc.getField(i)) + ". " +
												getResourceBundle().getString("msgPDCustomer37") + " " +
												dbObj + ", " + getResourceBundle().getString("msgPDCustomer38") + " " +
												getMsgShouldBe(sc.getRelOperator(i)) + " ";
										// Boolean wanted values are shown as Y or N in the message
										// so that they look like the stored flag.
										if (wantedObg instanceof Boolean) {
											errorMsg += ((Boolean) wantedObg).booleanValue() ? "Y" : "N";
										} else {
											errorMsg += wantedObg;
										}

										noMatching = true;
									}

								}

								// If the column value matched and a component filter was active,
								// the message adds that the contract has no components as a likely
								// reason.
								if (existsComponents && !noMatching) {
									errorMsg += "\n -  " + getResourceBundle().getString("msgNoComponents");
								}

							}
							posToTakeObject++;
						}
					}
					// When the master agreement filter was used, the message also names it as a
					// possible reason for the exclusion.
					if (isMasterAgreementFilter) {
						errorMsg += "\n -  " + getResourceBundle().getString("msgMasterAgreementFilter");
					}

				} else {
					errorMsg = "\n - " + getResourceBundle().getString("msgPDContract4");
				}

				// The WarningException carries the built message. It is caught by the generic
				// handler below like any other exception.
				throw new WarningException(errorMsg, "");
			}

		} catch (ProcessCancelledException pce) {
			// do not handle exception
		} catch (Exception e) {
			// Every other exception, including the WarningException thrown above, goes to
			// ExceptionHandlerServer, and the method returns null if the handler returns. A
			// ProcessCancelledException is dropped and the list read so far is returned.
			ExceptionHandlerServer.handle(e);
			return null;
		} finally {
			try {
				// Closing is wrapped in its own try so that a close failure is also passed to the
				// handler and does not hide the result.
				DbUtils.close(rs, stmt);
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}
		}

		return dataArray;
	}

	private void populateFlexFields(Contract contract)
			throws ServerArchipelException {
		// Loads the flex fields under the key "Contract", the same key used when they are stored
		// after create and after store.
		dialogFlexFieldPDHelper.loadFlexFields(contract, "Contract");
	}

	/**
	 * Maps criteria property names to qualified SQL columns. The C alias is the customer table
	 * joined by the search queries, so customernumber and customername work only in statements
	 * that join CUSTOMER as C. Any other name throws IllegalArgumentException.
	 */
	@Override
	public String getDBColumnByProperty(String propertyName) {

		if (propertyName.equals("code")) {
			return "CONTRACT.CODE";
		}
		if (propertyName.equals("description")) {
			return "CONTRACT.DESCRIPTION";
		}
		if (propertyName.equals("customernumber")) {
			return "C.CUSTOMERNUMBER";
		}
		if (propertyName.equals("customername")) {
			return "C.NAME";
		}
		if (propertyName.equals("startDate")) {
			return "CONTRACT.STARTDATE";
		}
		if (propertyName.equals("endDate")) {
			return "CONTRACT.ENDDATE";
		}
		if (propertyName.equals("terminationDate")) {
			return "CONTRACT.TERMINATIONDATE";
		}
		if (propertyName.equals("renegotiationDate")) {
			return "CONTRACT.RENEGOTIATIONDATE";
		}
		if (propertyName.equals("warnpriceincrease")) {
			return "CONTRACT.WARNPRICEINCREASE";
		}
		if (propertyName.equals("warndayspriceincrease")) {
			return "CONTRACT.WARNDAYSPRICEINCREASE";
		}
		if (propertyName.equals("contractType")) {
			return "CONTRACT.CONTRACTTYPE_ID";
		}
		if (propertyName.equals("contractCategory")) {
			return "CONTRACT.CATEGORY";
		}
		if (propertyName.equals("masteragreement_id")) {
			return "CONTRACT.MASTERAGREEMENT_ID";
		}
		if (propertyName.equals("customer_link_id")) {
			return "CONTRACT.CUSTOMER_LINK_ID";
		}
		if (propertyName.equals("compliancytemplate_id")) {
			return "CONTRACT.COMPLIANCYTEMPLATE_ID";
		}

		throw new IllegalArgumentException("Wrong column property name : " + propertyName);
	}
	
	/**
	 * Scheduled price increase. It finds every contract whose next scheduled increase has come and
	 * that is either not terminated or still before its end date. For each of its active price
	 * lists of usage 1, it inserts new price rows raised by the percentage from the matching price
	 * index history. Each contract's previous and next increase dates are then moved on. Every
	 * price list and price type gets a line in the process log, ending with three totals.
	 */
	public void updateContractPrices(PlantProcess process) throws ServerArchipelException  {
		ABSResourceBundle resP = getResourceBundle("Prices_Res");
		// Contract_Res provides the log header, the totals labels and the "no percentages" text;
		// Prices_Res provides the price type names.
		ABSResourceBundle resContract = getResourceBundle("Contract_Res");
		Connection con = Transaction.getConnection();
		
		ScheduledProcessLogFile logOk = null;
		PreparedStatement stmt = null, stmtUpd = null, st = null,
						  stmtWash = null, stmtRent = null, stmtRepl =  null,
						  stmtSales = null, stmtWeight = null, stmtRepair = null,
						  stmtEmblem = null, stmtInsurance = null, stmtSpecial = null, stmtSpecialSizeCharge = null,
						  stmtBudgetProtection = null,
						  stmtContractEmbTempPrice = null,  // Contract Emblem Template Rent Price
		                  stmtContractEmbTempLinePrice = null; // Contract Emblem Template Line Price
		ResultSet rs = null;
		// The run date without a time part. It is the start date of every new price row and the
		// cut-off for the current rows copied.
		Date today = Date.valueOf(LocalDate.now());
		// -1 matches no contract ID, so the first row always triggers the contract header update.
		// The user ID is taken once from the session and used in every row written.
		long prevContractID = -1, sysUserID = getSession().getSysUserProfile().getID(); 			
		int rowsUpd = 0, contractUpd = 0, priceListUpd = 0, contractSkipped = 0; 
		// Up to three percentages per result row. Only wash and emblem use all three slots: wash
		// for LOG, split price and COG, and emblem for the template types. The others use slot 0.
		double[] percentage = {0, 0, 0};
		// washCOGorLOG[i] is the value written to and filtered on as PRICETYPE for slot i. Slot 0
		// is LOG, slot 1 split price and slot 2 COG.
		int[] washCOGorLOG = {1, 4, 2}; // LOG = 1, COG = 2, split price = 4
		String[] washTypeMsg = {"", "", ""};
		String[] emblemTypeMsg = {"", "", ""};
		// When the budget protection module is on, insurance increases go into
		// GENERALBGPROTECTIONPRICE instead of GENERALINSURANCEPRICE.
		boolean hasBudgetProtection = systemSettingsAndModulesMgr.hasModule(ABSModules.BUDGETPROTECTION);
	
		AbsLogProcessJob absLogProcessJob = process.getAbsLogProcessJob();
		long absLogProcessJobID = -1;
		int systemSettingLogDestination = 1;
		
		try {
			// Without a job record the log destination stays 1. With one, it is 2 when the job
			// also writes to a file and 0 otherwise.
			if(absLogProcessJob != null) {
				absLogProcessJobID = absLogProcessJob.getID();
			    systemSettingLogDestination = absLogProcessJob.isWriteAlsoInFile() ? 2 : 0;
			}
			
			logOk = new ScheduledProcessLogFile(process.getProcess().getLogFileName(), 
					                            ABSStringUtils.getTimestampToString(process.getLastRun()), null, 
							                    3,
							                    absLogProcessJobID, // from application access
							                    systemSettingLogDestination); // from application access
			
			logOk.addMessageLinePlusNewLine("");
			logOk.addMessageLinePlusNewLine(getHeaderUpdateContractPrices());
			logOk.addMessageLinePlusNewLine(getLineUpdateContractPrices());

			// Подготвяне на DB заявките
			stmtUpd = con.prepareStatement("update contract\n" +
		                                   "set previouspriceincrease = ?, nextschedulepriceincrease = ?, systemuser_id = ?, timestamp = ?\n" +
		                                   "where contract_id = ?");
			
			// Each insert-select is prepared once and reused for every matching row by clearing
			// and rebinding its parameters. The budget protection statement is prepared only when
			// its module is on.
			stmtWash = prepareWashUpdateContractPrices(con);
			stmtRent = prepareRentUpdateContractPrices(con);
			stmtRepl = prepareReplacementUpdateContractPrices(con); 
			stmtSales = prepareSalesUpdateContractPrices(con); 
			stmtWeight = prepareWeightUpdateContractPrices(con); 
			stmtRepair = prepareRepairUpdateContractPrices(con); 
			stmtEmblem = prepareEmblemUpdateContractPrices(con); 
			stmtContractEmbTempPrice = prepareContractEmbTempPrices(con);
			stmtContractEmbTempLinePrice = prepareContractEmbTempLinePrices(con);
			stmtInsurance = prepareInsuranceUpdateContractPrices(con);
			stmtSpecial = prepareSpecialUpdateContractPrices(con);
			stmtSpecialSizeCharge = prepareSpecialSizeChargeUpdateContractPrices(con);
			if(hasBudgetProtection) {
			    stmtBudgetProtection = prepareBudgetProtectionUpdateContractPrices(con); 
			}
	
			// Two halves joined by UNION ALL. The first pairs agreed price lists (cpl.agreed =
			// 'Y') with the agreed price index, the second pairs not-agreed lists with the
			// not-agreed index. Both use the index history row with the latest start date on or
			// before today. Rows come ordered by contract code, price list code and price type.
			// Column 18 is a literal 0 reserved for price type 8.
			stmt = con.prepareStatement("select c.contract_id, c.code, c.updateevery, cpl.agreed, \n" +
					                    "       gpl.generalpricelist_id, gpl.code, gpl.pricetype, currency.decimals,\n" +
					                    "       pih.priceindex_id, pih.percwashlog, pih.percwashcog, pih.percrent, pih.percreplace, \n" +
                                        "       pih.percsales, pih.percweight, pih.percrepair, pih.percemblem, 0, pih.percinsurance, \n" +
                                        "       pih.percspecialcharge, pih.percspecialsizecharge\n" +
					                    "from contract c left outer join priceindexhistory pih on c.agreedpriceindex_id = pih.priceindex_id, \n" +
                                        "       contractpricelist cpl, generalpricelist gpl, currency\n" +
					                    "where c.nextschedulepriceincrease <= ? and\n" +
					                    "      c.updateevery != 0 and \n" +
					                    "      ((c.terminationdate = ?) or\n" +
					                    "       (c.terminationdate != ? and c.enddate > ?)) and\n" +
					                    "      pih.startdate = (select max(startdate) from priceindexhistory pih2 \n" + 
					                    "                       where pih.priceindex_id = pih2.priceindex_id and pih2.startdate <= ?) and\n" +
					                    "      c.contract_id = cpl.contract_id and\n" +
					                    "      cpl.generalpricelist_id = gpl.generalpricelist_id and\n" +
					                    "      gpl.currency_id = currency.currency_id and \n" +
					                    "      gpl.usage = 1 and\n" +
					                    "      gpl.active = 'Y' and\n" +
					                    "      ? between cpl.startdate and cpl.enddate and\n" +
					                    "      cpl.agreed = 'Y' \n" + 
					                    "union all \n" +
					                    "select c.contract_id, c.code, c.updateevery, cpl.agreed, \n" +
				                        "       gpl.generalpricelist_id, gpl.code, gpl.pricetype, currency.decimals,\n" +
				                        "       pih.priceindex_id, pih.percwashlog, pih.percwashcog, pih.percrent, pih.percreplace, \n" +
   		                                "       pih.percsales, pih.percweight, pih.percrepair, pih.percemblem, 0, pih.percinsurance,\n" +
   		                                "       pih.percspecialcharge, pih.percspecialsizecharge\n" +
				                        "from contract c left outer join priceindexhistory pih on c.notagreedpriceindex_id = pih.priceindex_id, \n" +
   		                                "       contractpricelist cpl, generalpricelist gpl, currency\n" +
				                        "where c.nextschedulepriceincrease <= ? and\n" +
				                        "      c.updateevery != 0 and \n" +
				                        "      ((c.terminationdate = ?) or\n" +
				                        "       (c.terminationdate != ? and c.enddate > ?)) and\n" +
				                        "      pih.startdate = (select max(startdate) from priceindexhistory pih2 \n" + 
				                        "                       where pih.priceindex_id = pih2.priceindex_id and pih2.startdate <= ?) and\n" +
				                        "      c.contract_id = cpl.contract_id and\n" +
				                        "      cpl.generalpricelist_id = gpl.generalpricelist_id and\n" +
				                        "      gpl.currency_id = currency.currency_id and \n" +
				                        "      gpl.usage = 1 and\n" +
				                        "      gpl.active = 'Y' and\n" +
				                        "      ? between cpl.startdate and cpl.enddate and\n" +
				                        "      cpl.agreed = 'N' \n" +
				                        "order by 2, 6, 7 ");
			// The six parameters of each half, in order: today for the schedule date, the max date
			// twice for the termination test, today for the end date, today for the history start
			// date, and today for the price list validity range. Parameters 7 to 12 repeat this
			// for the second half.
			stmt.setDate(1, today);
			stmt.setDate(2, ABSDateUtils.getABSMaxDate());
			stmt.setDate(3, ABSDateUtils.getABSMaxDate());
			stmt.setDate(4, today);
			stmt.setDate(5, today);
			stmt.setDate(6, today);
			stmt.setDate(7, today);
			stmt.setDate(8, ABSDateUtils.getABSMaxDate());
			stmt.setDate(9, ABSDateUtils.getABSMaxDate());
			stmt.setDate(10, today);
			stmt.setDate(11, today);
			stmt.setDate(12, today);
			rs = stmt.executeQuery();
	
			// Обхождане на РС-а 
			String msgPriceType = "", msg = "";
			// maxIndex is the number of percentage slots used for the current row; it is reset to
			// 1 before each switch.
			int i, maxIndex = 1, roundFactor;
			long contractID; 
			Date nextScheduledDate;
			long gplID;   
			int priceType;
			int delta;
			
		    while(rs.next()) {
		    	msgPriceType = ""; // priceType description
		    	msg = ""; // log line
		    	
		    	// Ако няма коигурирани проценти за usage-a на cenovata
		    	if(rs.getObject(9) == null) {
		    		// A row without a price index history match is only logged. The null price
		    		// list code makes the message read "no percentages", and the skipped counter
		    		// is increased.
		    		msg = getMessageUpdateContractPrices(rs.getString(2), null, null, 0.0, 0, null, "");
		    		logOk.addMessageLinePlusNewLine(msg);
		    		contractSkipped++;
		    	} else { // Ако има конфигурирани проценти за usage-а на cenovata 
			    	contractID = rs.getLong(1);
			    	// The next increase date is today plus the contract's UPDATEEVERY months; for
			    	// example, UPDATEEVERY 12 puts it one year after today.
			    	nextScheduledDate = ABSDateUtils.getDatePlusMonths(today, rs.getInt(3));
			    	gplID = rs.getLong(5); 
			    	priceType = rs.getInt(7);
			    	// The currency's number of decimals becomes a power of ten used by the SQL
			    	// rounding. For example, 2 decimals gives a factor of 100.
			    	roundFactor = getRoundFactor(rs.getInt(8));
			    			    	
			    	// The rows of one contract arrive together because of the order by contract
			    	// code. Comparing with the previous ID therefore updates the contract header
			    	// only on its first row.
			    	if(contractID != prevContractID) {
			    		// Актуализация на договора
				    	stmtUpd.setDate(1, today); // previouspriceincrease
				    	stmtUpd.setDate(2, nextScheduledDate); // nextschedulepriceincrease  			    	
				    	stmtUpd.setLong(3, sysUserID);
				    	stmtUpd.setTimestamp(4, Timestamp.valueOf(LocalDateTime.now()));
				    	stmtUpd.setLong(5, contractID); // contract_id	    	
				    	stmtUpd.executeUpdate();
				    	contractUpd++;
			    	}
			    	prevContractID = contractID;
			    	    	
			    	// Актуализация на рекордите (цени) от ценовите листи на договора 
			    	maxIndex = 1;
			    	delta = 10; // percentage column in the query = delta + priceType
			    	// Picks the insert statement and the percentages for this price type, reading
			    	// the column given by delta plus the price type. Rent (2) reads column 12,
			    	// percrent, and special charge (10) reads column 20. Wash and special size
			    	// charge use delta - 1 instead: wash reads percwashlog twice from column 10
			    	// and percwashcog from column 11, while price type 12 reads column 21.
			    	switch(priceType) {
			    	    case 1: // wash
			    		        st = stmtWash;
			    		        percentage[0] = rs.getDouble(delta - 1 + priceType);
	  		    		        percentage[1] = rs.getDouble(delta - 1 + priceType);
			    		        percentage[2] = rs.getDouble(delta + priceType);
  						        washTypeMsg[0] = resP.getString("WASH_LOG");
  						        washTypeMsg[1] = resP.getString("SPLIT_PRICE");
  						        washTypeMsg[2] = resP.getString("WASH_COG");
  						        maxIndex = 3;
			    		        break;
			    	    case 2: // rent
	    		                st = stmtRent;	    		  
	    		                percentage[0] = rs.getDouble(delta + priceType);
	    		                percentage[1] = 0;
	    		                percentage[2] = 0;
				                msgPriceType = resP.getString("RENT");
			    		        break;
			    	    case 3: // replacement
				                st = stmtRepl;
		  		                percentage[0] = rs.getDouble(delta + priceType);
		  		                percentage[1] = 0;
		  		                percentage[2] = 0;
		  		                msgPriceType = resP.getString("REPLACEMENT");
			    		        break;
			    	    case 4: // sales
			    		        st = stmtSales;
			    		        percentage[0] = rs.getDouble(delta + priceType);
			    		        percentage[1] = 0;
			    		        percentage[2] = 0;
			    		        msgPriceType = resP.getString("SALES");
			    		        break;
			    	    case 5: // weight
			    		        st = stmtWeight;
			    		        percentage[0] = rs.getDouble(delta + priceType);
	    		                percentage[1] = 0;
	    		                percentage[2] = 0;
			    		        msgPriceType = resP.getString("WEIGHT");
			    		        break;
			    	    case 6: // repair
		    		            st = stmtRepair;
		    		            percentage[0] = rs.getDouble(delta + priceType);
			    		        percentage[1] = 0;
			    		        percentage[2] = 0;
		    		            msgPriceType = resP.getString("REPAIR");
		    		            break;   
			    	    // All three emblem slots take the single percemblem value; the loop below
			    	    // switches to the template statements for slots 1 and 2.
			    	    case 7: // emblem
			    		        // Contract Template Price (=1) and Contract Template Line Price (=2) 
			    		        // are updated with their own statements
			    		        st = stmtEmblem;
	  		    		        percentage[0] = rs.getDouble(delta + priceType);
	  		    		        percentage[1] = percentage[0];
	  		    		        percentage[2] = percentage[0];
  						        emblemTypeMsg[0] = resP.getString("EMBLEM");
  						        emblemTypeMsg[1] = resP.getString("emblemTemplateRent");
  						        emblemTypeMsg[2] = resP.getString("emblemTemplateLine");
			    		        maxIndex = 3;
	  		    		        break;   
			    	    // Price type 8 reads column 18, the literal 0 of the query, so its
			    	    // percentage is always 0 and the loop below writes nothing for it.
			    	    case 8:
			    		        percentage[0] = rs.getDouble(delta + priceType);
			    		        percentage[1] = 0;
			    		        percentage[2] = 0;
			    		        break;
			    	    case 9: // insurance
			    	            // Insurance uses the budget protection insert when that module is
			    	            // on; both statements take the same parameters in the same order.
			    	            st = hasBudgetProtection ? stmtBudgetProtection : stmtInsurance;
			    	            percentage[0] = rs.getDouble(delta + priceType);
			    		        percentage[1] = 0;
			    		        percentage[2] = 0;
			    	            msgPriceType = resP.getString("INSURANCE");
			    	            break;   			    	    	
			    	    case 10: // special charge
			    		        st = stmtSpecial;
			    		        percentage[0] = rs.getDouble(delta + priceType);
			    		        percentage[1] = 0;
			    		        percentage[2] = 0;
			    		        msgPriceType = resP.getString("SPECIALCHARGE"); 
			    		        break;    
			    	    case 12: // special size charge, read from column percspecialsizecharge
			    		        st = stmtSpecialSizeCharge;
			    		        percentage[0] = rs.getDouble(delta - 1 + priceType);
			    		        percentage[1] = 0;
			    		        percentage[2] = 0;
			    		        msgPriceType = resP.getString("SPECIALSIZECHARGE"); 
	    		                break;
			    	    // Unknown price types only set a descriptive text.
			    	    default: msgPriceType = "not specified - " + priceType; 
			    	}
			    	
			    	// Slots with a zero percentage are skipped, so no unchanged price rows are
			    	// copied.
			    	for(i = 0; i < maxIndex; i++) {   
				    	if(percentage[i] != 0) {
					    	rowsUpd = 0;
					    	// Clears the values left from the previous row before the reused
					    	// statement is bound again.
					    	st.clearParameters();
				    	    try {
				    	    	// For emblem, slot 0 writes general emblem prices, slot 1 contract
				    	    	// template rent prices and slot 2 contract template line prices.
				    	    	// Each slot gets its own message text.
				    	    	if(priceType == 7) {
				    	    		msgPriceType = emblemTypeMsg[i];
			    	    	    	if(i == 1) {
			    	    	    		st = stmtContractEmbTempPrice;
			    	    	    	} else if (i == 2) {
			    	    	    		st = stmtContractEmbTempLinePrice; 
			    	    	    	} else { 
			    	    	    		st = stmtEmblem;
			    	    	    	}
				    	    	}
				    	    	
				    	    	int idx = 1;    	    	
					    		
				    	    	// The first three values feed round(price*(100 + p)*f/100)/f. With
				    	    	// p = 3 and f = 100, a price of 12.345 gives round(1271.535) =
				    	    	// 1272, and 1272 / 100 = 12.72. The fourth value is today as the
				    	    	// new start date.
				    	    	st.setDouble(idx++, percentage[i]);
				    	    		    	    	    
				    	        st.setInt(idx++, roundFactor);
				    	        st.setInt(idx++, roundFactor);
			
				    	        st.setDate(idx++, today);
			    		    		    	        
				    	        // Repair rows also raise PRICEPERMINUTE with the same percentage
				    	        // and rounding, which adds three more parameters before the user
				    	        // ID.
				    	        if(priceType == 6) {  // repair		    	    
				    	            st.setDouble(idx++, percentage[i]);
				    	    		    
							        st.setInt(idx++, roundFactor);
							        st.setInt(idx++, roundFactor);   
					    		        
				    	        }
			    	    	 	    	        
				            	if(priceType == 1) {
				            		// For wash, the fifth parameter is the PRICETYPE value written
				            		// into the new rows.
				            		st.setInt(idx++, washCOGorLOG[i]);
				        	        msgPriceType = washTypeMsg[i];
				            	}
				        	    
				        	    st.setLong(idx++, sysUserID);
				        	    st.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));
			
				        	    // Today is also the cut-off: only the latest rows dated before
				        	    // today are copied, so prices already started today are not raised
				        	    // again.
				        	    st.setDate(idx++, today);
			    	        
				            	// Where condition
				        	    if(priceType == 7 && i > 0) { // contract_id
			    		            // The template statements filter by contract instead of price
			    		            // list. For slot 1 the extra "Y" is the RENTEMBLEM value.
			    		            st.setLong(idx++, contractID);
			    		            if(i == 1) {
			    		            	st.setString(idx++, "Y"); // agreed = 'Y'
			    		            }
			    	            } else { 
			        	 	        st.setLong(idx++, gplID); // generalpricelist_id
			    	            }
			    	    			        	    
			        	    	if(priceType == 1) { // wash type is bound once more at parameter 10
							        // Parameter 10 of the wash statement is the w.pricetype filter
							        // on the source rows, so LOG, split and COG rows are each
							        // raised separately.
							        st.setInt(10, washCOGorLOG[i]);
			            		}
			            	    
				                // rowsUpd is the number of price rows inserted, and it is printed
				                // in the log line.
				                rowsUpd = st.executeUpdate();
				                priceListUpd++;
				                msg = getMessageUpdateContractPrices(rs.getString(2), rs.getString(6), msgPriceType, percentage[i], 
				                		                             rowsUpd, nextScheduledDate, rs.getString(4));
								logOk.addMessageLinePlusNewLine(msg);
				    	    } catch(SQLException sqle) {
				                // Error code 1 is treated as a duplicate price row: it is logged
				                // with getMessageDuplicateIndex and the run continues. Any other
				                // SQL error closes the statements and result set and is rethrown
				                // to the outer handler.
				                if(sqle.getErrorCode() != 1) {  
									ExceptionHandlerServer.addToLogOnly("msgPriceType = " + msgPriceType);
									DbUtils.close(rs);
									if (st != null) st.close();
									DbUtils.close(stmt);
									if (stmtUpd != null) stmtUpd.close();
									if (stmtWash != null) stmtWash.close();		
									if (stmtRent != null) stmtRent.close();	
									if (stmtRepl != null) stmtRepl.close();	
									if (stmtSales != null) stmtSales.close();	
									if (stmtWeight != null) stmtWeight.close();
									if (stmtRepair != null) stmtRepair.close();
									if (stmtEmblem != null) stmtEmblem.close();
									if (stmtInsurance != null) stmtInsurance.close();
									if (stmtSpecial != null) stmtSpecial.close();
									throw sqle; 
								}
			            	    msg = getMessageDuplicateIndex(rs.getString(2), rs.getString(6), msgPriceType);
								logOk.addMessageLinePlusNewLine(msg);
				            }
				    	}
				    }
		    	} // if(rs.getObject(9) != null)
			} // end while 
		    
			// The totals are padded to 35 characters so that their values line up in the log.
			logOk.addMessageLinePlusNewLine(getLineUpdateContractPrices());
			logOk.addMessageLinePlusNewLine(ABSStringUtils.rightPad(resContract.getString("msgNumber_of_contracts_updated") + ":", 35, ' ') + contractUpd);
			logOk.addMessageLinePlusNewLine(ABSStringUtils.rightPad(resContract.getString("msgNumber_of_price_lists_updated") + ":", 35, ' ') + priceListUpd);
			logOk.addMessageLinePlusNewLine(ABSStringUtils.rightPad(resContract.getString("msgNumber_of_contracts_skipped") + ":", 35, ' ') + contractSkipped);
			
		} catch(Exception e) {
			// Any failure, including a rethrown SQL error, goes to ExceptionHandlerServer. The
			// finally block below then closes the log and every statement.
			ExceptionHandlerServer.handle(e);
		} finally {
			try {
				// The log is ended before the statements are closed.
				logOk.end();
				DbUtils.close(rs);
				if (st != null) st.close();
				DbUtils.close(stmt);
				if (stmtUpd != null) stmtUpd.close();
				if (stmtWash != null) stmtWash.close();		
				if (stmtRent != null) stmtRent.close();	
				if (stmtRepl != null) stmtRepl.close();	
				if (stmtSales != null) stmtSales.close();	
				if (stmtWeight != null) stmtWeight.close();
				if (stmtRepair != null) stmtRepair.close();
				if (stmtEmblem != null) stmtEmblem.close();
				if (stmtInsurance != null) stmtInsurance.close();
				if (stmtSpecial != null) stmtSpecial.close();
				DbUtils.close(stmtSpecialSizeCharge);
				DbUtils.close(stmtBudgetProtection);
				DbUtils.close(stmtContractEmbTempPrice);
				DbUtils.close(stmtContractEmbTempLinePrice);
			} catch(Exception e) {
				ExceptionHandlerServer.handle(e);
		    }
		}
	}
	
	private PreparedStatement prepareWashUpdateContractPrices(Connection con) throws Exception{
		// Copies each wash price row that has the latest start date before the cut-off for its
		// price list, product, size, finishing method and price type, raising the price and giving
		// it a new sequence ID. Parameters: percentage, factor, factor, new start date, new price
		// type, user, timestamp, cut-off, price list ID and source price type.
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
	
	private PreparedStatement prepareRentUpdateContractPrices(Connection con) throws Exception{
		// Rent rows also keep changes per week, rent type, invoice frequency and size billing
		// group, and these are part of the key used to find the latest row. Parameters:
		// percentage, factor, factor, start date, user, timestamp, cut-off and price list ID.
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
		// Replacement prices are keyed by price list, product and size and keep their size billing
		// group. Parameters: percentage, factor, factor, start date, user, timestamp, cut-off and
		// price list ID.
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
		// Sales prices use the same key and parameter order as replacement prices.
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
		// Weight prices are keyed by price list, weighing category and soil, and keep the soil
		// value.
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
	private PreparedStatement prepareRepairUpdateContractPrices(Connection con) throws Exception{
	    // Repair prices raise both PRICE and PRICEPERMINUTE. That needs eleven parameters:
	    // percentage, factor, factor, start date, then percentage, factor, factor again, then
	    // user, timestamp, cut-off and price list ID.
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
	    // Emblem prices are keyed by price list, product and size, with the standard
	    // eight-parameter order.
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
	    // Insurance prices are keyed by price list, product, size and finishing method, with the
	    // standard eight-parameter order.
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
		// Special charge rows raise only PRICE and copy PERCENTAGE, MINIMUMAMOUNT and
		// MAXIMUMAMOUNT unchanged.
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
		// Keyed by price list, product and size, with the same eight parameters as the other
		// simple price types.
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
	
	   private PreparedStatement prepareBudgetProtectionUpdateContractPrices(Connection con) throws Exception{
	        // Budget protection rows keep their PRICECOMPONENT, but the latest-row key is price
	        // list, product and size only. It takes the same eight parameters as the insurance
	        // insert it replaces.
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
	   
	   private PreparedStatement prepareContractEmbTempPrices(Connection con) throws SQLException {
	        // Raises the rent prices of the contract's emblem templates. It filters by contract ID
	        // and by CET.RENTEMBLEM instead of a price list, so it takes nine parameters, the last
	        // being the RENTEMBLEM value.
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
	   
	   private PreparedStatement prepareContractEmbTempLinePrices(Connection con) throws SQLException {
	       // Raises the line prices of every emblem template line of the contract. It filters by
	       // contract ID, and its eighth parameter is that ID.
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
		// Returns 10 to the power of decimals. 0 or a negative count gives 1 and 3 gives 1000.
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
		// Log line for a price row rejected as a duplicate, formatted as contract/price list/price
		// type.
		return getResourceBundle("Contract_Res").getString("msgDuplicatePrice")+ " " + contractCode + "/" + priceListCode + "/" + priceType;
	}
	
	private String getMessageUpdateContractPrices(String contractCode, String priceListCode, String priceType, double perc, int rows, Date nextDate, String agreed){
	    // A null price list code marks a contract without index percentages, and only the contract
	    // code with the "no percentages" text is returned.
	    if (priceListCode == null){
	        return contractCode + " " + getResourceBundle("Contract_Res").getString("msgNo_percentages");
	    }
        // The column widths 15, 10, 6, 12, 12, 6 and 20 match getHeaderUpdateContractPrices, so
        // the lines sit under the header.
        return ABSStringUtils.rightPad(contractCode, 15, ' ') + " " + ABSStringUtils.rightPad(priceListCode, 10, ' ') + " " + ABSStringUtils.rightPad("  " + agreed, 6, ' ') +  " " + ABSStringUtils.rightPad(priceType, 12, ' ') + " " + ABSStringUtils.LeftPad(ABSDateUtils.formatDoubleValue(perc, 2, 4) + "%", 12, ' ') + " " +  ABSStringUtils.LeftPad(""+rows, 6, ' ')  + " " + ABSStringUtils.LeftPad(""+nextDate, 20, ' ');
	}

	private String getMessageSkipContractPrices(String contractCode, String priceListCode, String priceType, String agreed){
        // Same leading columns as the update line, with a fixed "skipped" marker in place of
        // percentage, rows and date.
        return ABSStringUtils.rightPad(contractCode, 15, ' ') + " " + ABSStringUtils.rightPad(priceListCode, 10, ' ') + " " + ABSStringUtils.rightPad("  " + agreed, 6, ' ') +  " " + ABSStringUtils.rightPad(priceType, 12, ' ') + " ===== skipped ===== ";
    }

	private String getHeaderUpdateContractPrices(){
		ABSResourceBundle res = getResourceBundle("Contract_Res");
	    // Header with the same widths as the log lines.
	    return ABSStringUtils.rightPad(res.getString("msgContract"), 15, ' ') + " " + ABSStringUtils.rightPad(res.getString("msgPrice_List"), 10, ' ') + " " + ABSStringUtils.rightPad(res.getString("colAgreed"), 6, ' ') +  " " + ABSStringUtils.rightPad(res.getString("msgPrice_Type"), 12, ' ') + " " + ABSStringUtils.LeftPad(res.getString("msgPercentage"), 12, ' ') + " " +  ABSStringUtils.LeftPad(res.getString("msgNo_rows"), 6, ' ')  + " " + ABSStringUtils.rightPad(res.getString("msgNext_Scheduled_Date"), 20, ' ');
	}
	
	private String getLineUpdateContractPrices(){
		// The separator is 87 characters long, the sum of the seven column widths (81) plus the
		// six separating spaces.
		return  ABSStringUtils.rightPad("-", 87, '-');
	}

    /**
     * Scheduled extension of contracts that are not terminated and whose notice point has been
     * reached, meaning the end date minus the term of notice is not after today. For each one, the
     * new end date is computed in SQL, the renegotiation date keeps its distance to the end date,
     * and ContractService performs the extension. Each contract is logged, followed by a count.
     */
    public void automaticExtendContracts(PlantProcess plantprocess) throws ServerArchipelException {
		ABSResourceBundle res = getResourceBundle("Contract_Res");
		Connection con = Transaction.getConnection();
		ScheduledProcessLogFile processLog = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        Date today = Date.valueOf(LocalDate.now());
        String msg = "";
        int contractsUpd = 0;
        AbsLogProcessJob absLogProcessJob = plantprocess.getAbsLogProcessJob();
    	long absLogProcessJobID = -1;
    	int systemSettingLogDestination = 1;
    	try {
	    	if (absLogProcessJob != null) {
	    		absLogProcessJobID = absLogProcessJob.getID();
	    		systemSettingLogDestination = absLogProcessJob.isWriteAlsoInFile() ? 2 : 0;
	    	}
			// CONTRACTAUTOEXTEND = 2 limits the job to contracts with a positive extension period.
			// CONTRACTENDDATECONTROL = 0 moves every new end date to the last day of its month.
			int ssCONTRACTAUTOEXTEND = systemSettingsAndModulesMgr.getIntSettingValue(plantprocess.getPlant(), "CONTRACTAUTOEXTEND");
			int ssCONTRACTENDDATECONTROL = systemSettingsAndModulesMgr.getIntSettingValue(plantprocess.getPlant(), "CONTRACTENDDATECONTROL");

        	processLog = new ScheduledProcessLogFile(
        			plantprocess.getProcess().getLogFileName(),
        			ABSStringUtils.getTimestampToString(plantprocess.getLastRun()), null, 3, absLogProcessJobID, systemSettingLogDestination);

            processLog.addMessageLinePlusNewLine("");
            processLog.addMessageLinePlusNewLine(getHeaderAutomaticExtendContracts());
            processLog.addMessageLinePlusNewLine(getLineAutomaticExtendContracts());
            // NEW_ENDDATE adds whole extension periods (1 month when the period is 0) until the
            // end date passes today plus the term of notice. With a 12-month period, a 3-month
            // notice and an end date 2 months away, MONTHS_BETWEEN gives 1, and TRUNC(1 + 1/12) =
            // 1 adds 12 months. If the end lies 13 months behind that point, TRUNC(1 + 13/12) = 2
            // adds 24 months.
            String sqlStatement = 
					"     select c.CONTRACT_ID, c.CODE, c.STARTDATE, c.DURATION, c.TERMOFNOTICE, c.AUTEXTENSIONPERIOD, c.ENDDATE, c.RENEGOTIATIONDATE, " +
					(ssCONTRACTENDDATECONTROL == 0 ? "     LAST_DAY(" : "") +
					"                         ADD_MONTHS(c.ENDDATE, " +
					"                                    (case c.AUTEXTENSIONPERIOD when 0 then 1 else c.AUTEXTENSIONPERIOD end) " +
					"                                    * TRUNC(1 + MONTHS_BETWEEN(ADD_MONTHS(?, c.TERMOFNOTICE) , c.ENDDATE) " +
					"                                   / (case c.AUTEXTENSIONPERIOD when 0 then 1 else c.AUTEXTENSIONPERIOD end))) " +
					(ssCONTRACTENDDATECONTROL == 0 ? "              )" : "") + " as NEW_ENDDATE " +
					"       from CONTRACT c " +
					"     where c.TERMINATIONDATE = ? " +
					"        and ADD_MONTHS(c.ENDDATE, -c.TERMOFNOTICE) <= ? " +
					(ssCONTRACTAUTOEXTEND == 2 ? " and c.AUTEXTENSIONPERIOD > 0 " : "") +
					"   order by c.CODE, c.STARTDATE";
					stmt = con.prepareStatement(sqlStatement);
	            int idx = 1;
	            // Parameters: today for the notice calculation, the max date for "not terminated",
	            // and today for the notice check.
	            stmt.setDate(idx++, today);
	            stmt.setDate(idx++, ABSDateUtils.getABSMaxDate());
	            stmt.setDate(idx++, today);
	            rs = stmt.executeQuery();
	            while (rs.next()) {
	            	long contractID = rs.getLong(1);
	            	// The contract's current DURATION column is passed on to extendContract as the
	            	// duration.
	            	int newDuration = rs.getInt(4);
					Date currEndDate = rs.getDate(7);
	            	Date currRenegociationDate = rs.getDate(8);
					// NEW_ENDDATE is column 9. With the old renegotiation date 90 days before the
					// old end date, the new renegotiation date is 90 days before the new end date.
					Date newEndDate =  rs.getDate(9);
					// keeps the same distance between renegotiation date and end date
					Date newRenegotiatedDate = Date.valueOf(newEndDate.toLocalDate().minusDays(ChronoUnit.DAYS.between(currRenegociationDate.toLocalDate(), currEndDate.toLocalDate())));

					// At this stage, it should already be a bl object
					Contract contract = new Contract(contractID);
					// The contract is fully loaded before the service gets it, so the extension
					// works on the stored values.
					genericLoadInfo(contract);
					// The first argument is null and the process log is passed along. All dates
					// are handed over as longs from ABSDateUtils.fromDateToLong.
					contractService.extendContract(null, processLog, contract, ABSDateUtils.fromDateToLong(currEndDate),
							newDuration, ABSDateUtils.fromDateToLong(newEndDate), ABSDateUtils.fromDateToLong(newRenegotiatedDate));
					// The log line uses the contract's code, start date, duration, notice and
					// period together with the new end date.
					contractsUpd++;
	            	msg = getMessageAutomaticExtendContracts(rs.getString(2), rs.getDate(3), rs.getInt(4), rs.getInt(5),
	            			rs.getInt(6), newEndDate);
	                processLog.addMessageLinePlusNewLine(msg);
	            }
	            processLog.addMessageLinePlusNewLine(getLineAutomaticExtendContracts());
	            processLog.addMessageLinePlusNewLine(ABSStringUtils.rightPad(res.getString("msgNumber_of_contracts_updated") + ":", 35, ' ') + contractsUpd);
	        } catch (Exception e) {
	            ExceptionHandlerServer.handle(e);
	        } finally {
	            // The log may still be null if reading the settings failed before it was created.
	            if (processLog != null) {
	                processLog.end();
	            }
	            DbUtils.close(rs, stmt);
	        }
	}

    private String getMessageAutomaticExtendContracts(String contractCode, Date startDate, int duration,
    		int termsOfNotice, int autExt, Date endDate) {
    	ABSResourceBundle res = getResourceBundle("Contract_Res");

    	// Column widths 15, 10, 15, 15, 15 and 15 match the header below.
    	return ABSStringUtils.rightPad(contractCode, 15, ' ') + " " +
               ABSStringUtils.rightPad( "" + startDate, 10, ' ') + " " +
               ABSStringUtils.LeftPad(duration + " " + res.getString("lblMonths"), 15, ' ') + " " +
               ABSStringUtils.LeftPad(termsOfNotice + " " + res.getString("lblMonths"), 15, ' ') + " " +
               ABSStringUtils.LeftPad(autExt + " " + res.getString("lblMonths"), 15, ' ') + " " +
               ABSStringUtils.LeftPad(""+ endDate, 15, ' ');
    }

    private String getHeaderAutomaticExtendContracts() {
    	ABSResourceBundle res = getResourceBundle("Contract_Res");
    	// Header for the extension log, with the same widths as the message lines.
    	return ABSStringUtils.rightPad(res.getString("msgContract"), 15, ' ') + " " +
    		   ABSStringUtils.rightPad(res.getString("lblStartDate"), 10, ' ') + " " +
               ABSStringUtils.LeftPad( res.getString("lblDuration"), 15, ' ') + " " +
    		   ABSStringUtils.LeftPad(res.getString("lblTermOfNotice"), 15, ' ') + " " +
    		   ABSStringUtils.LeftPad(res.getString("msgAutomatic_ext"), 15, ' ') + " " +
    		   ABSStringUtils.LeftPad(res.getString("msgNew_End_Date"), 15, ' ');
    }

    private String getLineAutomaticExtendContracts() {
    	// The separator is 90 characters: the column widths (85) plus five spaces.
    	return  ABSStringUtils.rightPad("-", 90, '-');
    }

    /**
	 * Ends the price lists of the contract at its termination date
	 */
	public void endContractPriceList(Contract contract) throws ServerArchipelException {
		// Sets ENDDATE to the termination date on each contract price list that still ends after
		// it. For example, a list ending after the termination date is cut back to that date,
		// while a list already ending earlier is left alone.
		Connection conn = Transaction.getConnection();
		PreparedStatement stmt = null;
		long sysUserID = getSession().getSysUserProfile().getID();
		try {
			stmt = conn.prepareStatement(
				"update CONTRACTPRICELIST " +
		        "set ENDDATE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? " +
		        "where CONTRACT_ID = ? and ENDDATE > ?");

		    stmt.setDate(1, contract.getTerminationDate());
		    stmt.setLong(2, sysUserID);
		    stmt.setTimestamp(3, Timestamp.valueOf(LocalDateTime.now()));
		    stmt.setLong(4, contract.getID());
		    stmt.setDate(5, contract.getTerminationDate());

		    stmt.executeUpdate();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
		    DbUtils.close(stmt);
		}
	}

	/**
	 * Touches the general price lists linked to the contract price lists still running after the termination date
	 */
	public void updateGeneralPriceListWhenContractPriceListEnded(Contract contract) throws ServerArchipelException {
		// Stamps the user and time on usage-1 general price lists that are linked to contract
		// price lists of this contract ending after the termination date. Because it tests ENDDATE
		// > termination date, it finds these lists only if it runs before endContractPriceList has
		// cut them back.
		Connection conn = Transaction.getConnection();
		PreparedStatement stmt = null;
		long sysUserID = getSession().getSysUserProfile().getID();
		try {
			stmt = conn.prepareStatement(
					"update GENERALPRICELIST " +
					"set SYSTEMUSER_ID = ?, TIMESTAMP = ? " +
					"where USAGE = ? and " +
					"      exists (select 1 from CONTRACTPRICELIST CP " +
					"              where CP.CONTRACT_ID = ? and " +
					"                    CP.ENDDATE > ? and " +
					"                    CP.GENERALPRICELIST_ID = GENERALPRICELIST.GENERALPRICELIST_ID)");

			stmt.setLong(1, sysUserID);
			stmt.setTimestamp(2, Timestamp.valueOf(LocalDateTime.now()));
			// Usage 1 is the same price list usage that updateContractPrices works on.
			stmt.setInt(3, 1);
		    stmt.setLong(4, contract.getID());
		    stmt.setDate(5, contract.getTerminationDate());

		    stmt.executeUpdate();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
		    DbUtils.close(stmt);
		}
	}

	/**
	 * Ends the customers of the contract at its termination date
	 */
	public void endContractCustomers(Contract contract) throws ServerArchipelException {
		// Sets ENDDATE to the termination date on each customer link of the contract that ends
		// after it.
		Connection conn = Transaction.getConnection();
		PreparedStatement stmt = null;
		long sysUserID = getSession().getSysUserProfile().getID();
		try {
			stmt = conn.prepareStatement(
				"update CONTRACTCUSTOMER " +
		        "set ENDDATE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? " +
		        "where CONTRACT_ID = ? and ENDDATE > ?");

		    stmt.setDate(1, contract.getTerminationDate());
		    stmt.setLong(2, sysUserID);
		    stmt.setTimestamp(3, Timestamp.valueOf(LocalDateTime.now()));
		    stmt.setLong(4, contract.getID());
		    stmt.setDate(5, contract.getTerminationDate());

		    stmt.executeUpdate();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
		    DbUtils.close(stmt);
		}
	}

	/**
	 * Ends the amendments of the contract at its termination date
	 */
	public void endContractAmendments(Contract contract) throws ServerArchipelException {
		// Sets DATEINACTIVE to the termination date on each amendment still active after it.
		Connection conn = Transaction.getConnection();
		PreparedStatement stmt = null;
		long sysUserID = getSession().getSysUserProfile().getID();
		try {
			stmt = conn.prepareStatement(
				"update CONTRACTAMENDMENT " +
		        "set DATEINACTIVE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? " +
		        "where CONTRACT_ID = ? and DATEINACTIVE > ?");

		    stmt.setDate(1, contract.getTerminationDate());
		    stmt.setLong(2, sysUserID);
		    stmt.setTimestamp(3, Timestamp.valueOf(LocalDateTime.now()));
		    stmt.setLong(4, contract.getID());
		    stmt.setDate(5, contract.getTerminationDate());

		    stmt.executeUpdate();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
		    DbUtils.close(stmt);
		}
	}

	/**
	 * Ends the customer price lists that come from the contract at its termination date
	 */
	public void endPriceListPerCustomers(Contract contract) throws ServerArchipelException {
		// Sets DATEINACTIVE to the termination date on customer price lists that come from one of
		// the contract's price lists and belong to one of its linked customers. It uses >= here,
		// so rows already ending exactly on that date are stamped again.
		Connection conn = Transaction.getConnection();
		PreparedStatement stmt = null;
		long sysUserID = getSession().getSysUserProfile().getID();
		try {
		    stmt = conn.prepareStatement(
					"update PRICELISTPERCUSTOMER " +
					"set DATEINACTIVE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? " +
					"where DATEINACTIVE >= ? and " +
					"      exists (select 1 from CONTRACTPRICELIST CP, CONTRACTCUSTOMER CC " +
					"              where CP.CONTRACT_ID = ? and " +
					"                    CP.GENERALPRICELIST_ID = PRICELISTPERCUSTOMER.GENERALPRICELIST_ID and " +
					"                    CP.CONTRACT_ID = CC.CONTRACT_ID and " +
					"                    CC.CUSTOMER_LINK_ID = PRICELISTPERCUSTOMER.CUSTOMER_ID)");

			stmt.setDate(1, contract.getTerminationDate());
		    stmt.setLong(2, sysUserID);
		    stmt.setTimestamp(3, Timestamp.valueOf(LocalDateTime.now()));
		    stmt.setDate(4, contract.getTerminationDate());
			stmt.setLong(5, contract.getID());

		    stmt.executeUpdate();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
		    DbUtils.close(stmt);
		}
	}
	
	/**
	 * Returns a list of contract containing the sales commission to calculate
	 * @param customerID sale customer
	 * @param artDate current date
	 * @return contract list of contract
	 */
	public ArrayList getContractsForCommissionExtension(long customerID, Date artDate) throws ServerArchipelException {
		// Returns, as a raw ArrayList of Contract, the contracts linked to the customer on artDate
		// (link start on or before it, end after it) with commission payable for sales.
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList contractsList = new ArrayList();
		try {
			String sqlStatement = "select con.contract_id\n" +
					"  from contract con, contractcustomer cc\n" +
					" where cc.customer_link_id = ?\n" +
					"   and cc.contract_id = con.contract_id\n" +
					"   and cc.startdate <= ?\n" +
					"   and cc.enddate > ?\n" +
					"   and con.commisionpayablesales = 'Y'";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, customerID);
			stmt.setDate(2, artDate);
			stmt.setDate(3, artDate);
			rs = stmt.executeQuery();
			while (rs.next()) {
				// objects should be loaded
				Contract contract = new Contract(rs.getLong(1));
				// Each contract goes through the generic load, one full load per ID found.
				load(contract);
				contractsList.add(contract);
			}
		} catch (ProcessCancelledException pce) {
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return contractsList;
	}

	/**
     * Replaces the contact person of the contracts by another contact person
     */
    public void updateContractForReplacedPerson(long contactPersonID, long replaceContactPersonID) throws ServerArchipelException {
        // Moves every contract from one contact person to another and copies the new person's name
        // into CONTACTPERSONNAME. If no person with the replacement ID exists, the name subquery
        // yields NULL.
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        String sqlStatement = null;
        try {
            sqlStatement = "update contract c\n" +
                    "   set c.contactperson_id  = ?,\n" +
                    "       c.contactpersonname = (select cp.name\n" +
                    "                                from contactperson cp\n" +
                    "                               where cp.contactperson_ID = ?)\n" +
                    " where c.contactperson_id = ?";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, replaceContactPersonID);
            stmt.setLong(2, replaceContactPersonID);
            stmt.setLong(3, contactPersonID);
            stmt.executeUpdate();
    	} catch (SQLException e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }
    }

	/**
	 * Verify if there is some contract linked to the master agreement and with old scheduled end date.
	 */
    public boolean existsContractsWithOldScheduledEndDate(long masterAgreementID, long oldScheduledEndDateLong) throws ServerArchipelException {
		// True if any contract of the master agreement has exactly the given end date. The long
		// value is converted with ABSDateUtils.fromLongToDate.
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			String sqlStatement = " select 1 " +
								  " from contract c " +
								  " where c.masteragreement_id = ? " +
								  " and c.enddate = ? ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, masterAgreementID);
			stmt.setDate(2, ABSDateUtils.fromLongToDate(oldScheduledEndDateLong));
			rs = stmt.executeQuery();
			if (rs.next()) {
				return true;
			} else {
				return false;
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return false;
	}

	/**
	 * Verify if there is some contract still active linked to the master agreement
	 */
    public boolean existsActiveContractsWithOldScheduledEndDate(long masterAgreementID, long oldScheduledEndDateLong) throws ServerArchipelException {
    	// True if any contract of the master agreement ends after the given date.
    	Connection con = Transaction.getConnection();
    	PreparedStatement stmt = null;
    	ResultSet rs = null;
    	try {
    		String sqlStatement = " select 1 " +
							      " from contract c " +
							      " where c.masteragreement_id = ? " +
							      " and c.enddate > ? ";
    		stmt = con.prepareStatement(sqlStatement);
    		stmt.setLong(1, masterAgreementID);
    		stmt.setDate(2, ABSDateUtils.fromLongToDate(oldScheduledEndDateLong));
    		rs = stmt.executeQuery();
    		if (rs.next()) {
    			return true;
    		} else {
    			return false;
    		}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return false;
	}

	/**
	 * Updates all contracts linked to a master agreement with old scheduled end date
	 */
    public void updateContractsWithNewScheduledEndDate(long masterAgreementID, Date oldScheduledEndDate, Date scheduledEndDate) throws ServerArchipelException {
        // Moves the end date of each contract of the master agreement that ends exactly on the old
        // date to the new date. Contracts with any other end date keep theirs.
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        String sqlStatement = null;
        try {
            sqlStatement = " update contract c " +
            			   " set c.enddate = ? " +
            			   " where c.masteragreement_id = ? " +
            			   " and c.enddate = ? ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setDate(1, scheduledEndDate);
            stmt.setLong(2, masterAgreementID);
            stmt.setDate(3, oldScheduledEndDate);
            stmt.executeUpdate();
        } catch (SQLException e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
		}
	}    

	/**
	 * Updates the end date and duration of the contract
	 */
	public void updateExtendedContract(long contractID, long contractStartDateLong, int newDuration, long newEndDateLong, long renegotiatedDateLong) throws ServerArchipelException{
      // Writes the result of an extension: the new end date and duration, the status with code
      // "30", the transaction type, the user, the time and the renegotiation date.
      Connection con = Transaction.getConnection();
      PreparedStatement stmt = null;
      String sqlStatement = null;
      try {
          int index = 1;
          Date newEndDate = ABSDateUtils.fromLongToDate(newEndDateLong);
          Date startDate = ABSDateUtils.fromLongToDate(contractStartDateLong);
          Date renegotiatedDate = ABSDateUtils.fromLongToDate(renegotiatedDateLong);
          // The status ID comes from the application server cache for group "CO", code "30", using
          // the default locale.
          long extendedStatusID = appServerCache.getStatusID("CO", "30", Locale.getDefault());
          // Fixed transaction type ID written with every extension.
          long transactionTypeExtensionID = 705;
          sqlStatement = 
        	  "\tupdate contract c  " + 
        	  "\tset c.enddate = ?, c.duration = ?, c.status_id = ?, c.transactiontype_id = ?, c.systemuser_id = ?, c.timestamp = ?, c.renegotiationdate = ? " +
        	  " where c.contract_id = ? ";
          stmt = con.prepareStatement(sqlStatement);
          // the end date never goes before the start date
          stmt.setDate(index++, ABSDateUtils.compareSQLDates(newEndDate, startDate) >= 0 ? newEndDate : startDate);
          // Rows to update: one, selected by contract ID; an unknown ID updates nothing without an
          // error.
          stmt.setInt(index++, newDuration);
          stmt.setLong(index++, extendedStatusID);
          stmt.setLong(index++, transactionTypeExtensionID);
          stmt.setLong(index++, getSession().getSysUserProfile().getID());
          stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
          stmt.setDate(index++, renegotiatedDate);
          stmt.setLong(index++, contractID);
          stmt.executeUpdate();
      } catch (SQLException e) {
          ExceptionHandlerServer.handle(e);
      } finally {
          try {DbUtils.close(stmt);} catch(Exception e) {ExceptionHandlerServer.handle(e);}
    	}			
	}

  /**
   * Writes a termination: the termination date, an end date no earlier than the start date, the
   * status with code "50", a fixed transaction type, the optional lost reason and competitor, the
   * user and the time.
   */
  public void updateTerminatedContract( 
                             long contractID,
                             long contractStartDateLong,
                             long lostReasonCodeID,
                             long lostCompetitorID,
                             long newTerminationDateLong ) throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    String sqlStatement = null;

    try {
      int index = 1;
      Date newTerminationDate = ABSDateUtils.fromLongToDate(newTerminationDateLong);
      Date startDate = ABSDateUtils.fromLongToDate(contractStartDateLong);
      
      // The status ID for code "50" comes from the cache with the default locale.
      long terminatedStatusID = appServerCache.getStatusID("CO", "50", Locale.getDefault());
      long transactionTypeTerminationID = 704L;      
 
      sqlStatement =
      "\tupdate contract c " + 
      " \tset c.terminationdate = ?, " + 
      "c.enddate = ?, " + 
      "c.status_id = ?, " + 
      "c.transactiontype_id = ?, " + 
      "c.lostreason_id = ?, " + 
      "c.lostcompetitor_id = ?, " + 
      "c.systemuser_id = ?, " + 
      "c.timestamp = ? " + 
      " where c.contract_id = ? ";
      
      stmt = con.prepareStatement(sqlStatement);
      stmt.setDate(index++, newTerminationDate);
      // the end date never lies before the start date
      stmt.setDate(index++, ABSDateUtils.compareSQLDates(newTerminationDate, startDate) >= 0 ?  newTerminationDate : startDate);

      stmt.setLong(index++, terminatedStatusID);
      stmt.setLong(index++, transactionTypeTerminationID);
      // IDs of 0 or below are written as NULL, so callers pass 0 when no lost reason or competitor
      // applies.
      if (lostReasonCodeID > 0) stmt.setLong(index++, lostReasonCodeID); else stmt.setNull(index++, java.sql.Types.NUMERIC);
      if (lostCompetitorID > 0) stmt.setLong(index++, lostCompetitorID); else stmt.setNull(index++, java.sql.Types.NUMERIC);
      stmt.setLong(index++, getSession().getSysUserProfile().getID());
      stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
      stmt.setLong(index++, contractID);

      stmt.executeUpdate();
    } catch (SQLException e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      try {
        DbUtils.close(stmt);
      } catch (Exception e) {
          ExceptionHandlerServer.handle(e);
      }
    }
  }

	
	/**
	 * Sets the flag that allows non-contract products on one contract and stamps the user and
	 * time.
	 */
	public void updateContractForComponentsProducts( 
                             long contractID,
                             boolean allowNonContractProducts ) throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    String sqlStatement = null;
		
    try {
      int index = 1;
			sqlStatement = 
			"\tupdate contract c " + 
			" \tset c.allownoncontractproducts = ?, " +
      "c.systemuser_id = ?, " + 
      "c.timestamp = ? " + 
			" where c.contract_id = ? ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setString(index++, allowNonContractProducts ? "Y" : "N");
      stmt.setLong(index++, getSession().getSysUserProfile().getID());
      stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
			stmt.setLong(index++, contractID);
			stmt.executeUpdate();
    } catch (SQLException e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      try {
        DbUtils.close(stmt);
      } catch (Exception e) {
          ExceptionHandlerServer.handle(e);
      }
    }
	}
	
	/**
	 * Sets the flag that allows non-contract emblem templates on one contract and stamps the user
	 * and time.
	 */
	public void updateContractForEmblemTemplate( 
                             long contractID,
                             boolean allowNonContractEmbTemp ) throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    String sqlStatement = null;
		
    try {
			sqlStatement = 
			"update CONTRACT C " + 
			"   set C.ALLOWNONCONTRACTEMBTEMP = ?, " +
      "C.SYSTEMUSER_ID = ?, " + 
      "C.TIMESTAMP = ? " +
			" where C.CONTRACT_ID = ? ";
			stmt = con.prepareStatement(sqlStatement);
      int index = 1;
			stmt.setString(index++, allowNonContractEmbTemp ? "Y" : "N");
      stmt.setLong(index++, getSession().getSysUserProfile().getID());
      stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
			stmt.setLong(index++, contractID);
			stmt.executeUpdate();
    } catch (SQLException e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      try {
        DbUtils.close(stmt);
      } catch (Exception e) {
          ExceptionHandlerServer.handle(e);
      }
    }
	}


	/**
	 * True when the given user belongs to a user group linked to the contract through
	 * CONTRACTUSERGROUP. The canEditSpecialCharges, isContractAttributeEnforced and
	 * isCommentFromContractCompliancyRuleBased checks rely on it.
	 */
	public boolean isSystemUserInMaintenanceGroup( long contractID, 
									               long systemUserID ) throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    String sqlStatement = "";

		try {
		
			sqlStatement = 
			"select 1"
			+ "\r\n"
			+ "  from CONTRACTUSERGROUP CUG"
			+ "\r\n"
			+ "  join CONTRACT CON"
			+ "\r\n"
			+ "    on CUG.CONTRACT_ID = CON.CONTRACT_ID"
			+ "\r\n"
			+ "  join SYSTEMUSER SU"
			+ "\r\n"
			+ "    on SU.USERGROUP_ID = CUG.USERGROUP_ID"
			+ "\r\n"
			+ " where CON.CONTRACT_ID = ?"
			+ "\r\n"
			+ "   and SU.SYSTEMUSER_ID = ?";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, contractID);
			stmt.setLong(2, systemUserID);
			
		    rs = stmt.executeQuery();
		    // The first row found is enough, so the loop returns on its first pass.
		    while(rs.next()) 
		    {
				return true;
			}
		} catch(Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
		    DbUtils.close(rs, stmt);
		}
		return false;
	}
	
  /**
   * Returns the first contract linked to the customer whose link has already started, measured
   * against the later of now and the customer's active date, and has not yet ended. Only ID, code
   * and description are filled; null means none was found.
   */
  public Contract getActiveBillingOrAllInclusiveContractIDForCustomer(long customerID) throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    String sqlStatement = "";

    try {
      
      sqlStatement =
      "select c.contract_id, c.code, c.description " + 
      "  from contract c, contractcustomer cc " +
      " where cc.customer_link_id = ? " +  
      "   and cc.startdate <= (select greatest(sysdate, c2.dateactive) " + 
      "                          from customer c2 " + 
      "                         where c2.customer_id = ?) " + 
      "   and cc.enddate > sysdate " + 
      "   and cc.contract_id = c.contract_id ";
      
      stmt = con.prepareStatement(sqlStatement);
      int index = 1;
      stmt.setLong(index++, customerID);
      // The customer ID is bound twice: once for the link and once for the customer whose active
      // date is used.
      stmt.setLong(index++, customerID);
  
      rs = stmt.executeQuery();
      if (rs.next()) {
        
        Contract contract = new Contract(rs.getLong(1));
        contract.setCode(rs.getString(2));
        contract.setDescription(rs.getString(3));
        return contract;
      }
      return null;
    } catch(ProcessCancelledException pce) {
    } catch(Exception e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(rs, stmt);
    }
    return null;
  }
  
  /**
   * Gets for the given customers the contracts that are not route service contracts and
   * that hold at least one product outside the customer's product list, valid on routeDate,
   * followed by the route service contracts awarded from plant plantID.
   */
  public List<RSContractsDTO> getAllRSContractsForRA(final List<Long> customerIDList, Date routeDate, long plantID) throws ServerArchipelException{
    
    // Builds the route planning list in two parts. The first holds contracts other than route
    // service contracts that are linked to one of the given customers on routeDate, have status
    // code 20 or 30, and hold a product outside the owning customer's product list. The second
    // part, appended after them, holds the route service contracts from
    // getRSContractsFromPlantForRA.
    Connection con = Transaction.getConnection();
    String sqlStatement1 = "";
    PreparedStatement stmt = null;
    ResultSet rs = null;

    List<RSContractsDTO> rsAllContractsList = new ArrayList<RSContractsDTO>();

    try {
      // Each "can be edited" column is 'Y' unless the contract has a compliancy row with rule '2'
      // for the listed fixed attribute IDs. A product counts as listed when product and finishing
      // method match and the size matches or the customer list uses the size with code '*'.
      sqlStatement1 =

              "select CT.CONTRACT_ID,\n"
              + "       CT.CODE,\n"
              + "       CT.DESCRIPTION,\n"
              + "       (case\n"
              + "         when CT.CATEGORY = ? then\n"
              + "          'Y'\n"
              + "         else\n"
              + "          'N'\n"
              + "       end) as ROUTESERVICECONTRACT,\n"
              + "       (case\n"
              + "         when not exists (select 1\n"
              + "                 from CONTRACTCOMPLIANCY CPL\n"
              + "                where CPL.CONTRACT_ID = CT.CONTRACT_ID\n"
              + "                  and CPL.CONTRACTATTRIBUTE_ID = 101\n"
              + "                  and CPL.COMPLIANCYRULE = '2') then\n"
              + "          'Y'\n"
              + "         else\n"
              + "          'N'\n"
              + "       end) as BILLINGCANBEEDITED,\n"
              + "       (case\n"
              + "         when not exists (select 1\n"
              + "                 from CONTRACTCOMPLIANCY CPL\n"
              + "                where CPL.CONTRACT_ID = CT.CONTRACT_ID\n"
              + "                  and CPL.CONTRACTATTRIBUTE_ID = 102\n"
              + "                  and CPL.COMPLIANCYRULE = '2') then\n"
              + "          'Y'\n"
              + "         else\n"
              + "          'N'\n"
              + "       end) as LOGISTICSCANBEEDITED,\n"
              + "       (case "
		      + "         when not exists (select 1 "
		      + "                 from CONTRACTCOMPLIANCY CPL "
		      + "                where CPL.CONTRACT_ID = CT.CONTRACT_ID "
		      + "                  and (CPL.CONTRACTATTRIBUTE_ID = 101 or "
		      + "                       CPL.CONTRACTATTRIBUTE_ID = 106 or "
		      + "                       CPL.CONTRACTATTRIBUTE_ID = 174) "
		      + "                  and CPL.COMPLIANCYRULE = '2') then "
		      + "           'Y' "
              + "         else "
              + "\t\t\t\t\t 'N' "
              + "       end) as INSURANCECANBEEDITED, "
              + "\t\t\t\tCC.CUSTOMER_LINK_ID\n"
              + "  from CONTRACT CT, STATUS S, CONTRACTCUSTOMER CC\n"
              + " where CT.STARTDATE <= ?\n"
              + "   and CT.ENDDATE >= ?\n"
      		  + "   and CC.STARTDATE <= ?\n"
      		  + "   and CC.ENDDATE >= ?\n"
              + "   and CT.STATUS_ID = S.STATUS_ID\n"
      		  + "   and CC.CONTRACT_ID = CT.CONTRACT_ID\n"
              + "   and (CT.CATEGORY <> ? and exists\n"
              + "        (select 1\n"
              + "           from CONTRACTPRODUCT CP\n"
              + "          where CP.CONTRACT_ID = CT.CONTRACT_ID\n"
              + "            and CP.PRODUCT_ID not in\n"
              + "                (select CP2.PRODUCT_ID\n"
              + "                   from CONTRACTPRODUCT CP2, PRODUCTLISTPERCUSTOMER PLPC\n"
              + "                  where CP2.CONTRACT_ID = CT.CONTRACT_ID\n"
              + "                    and PLPC.CUSTOMER_ID = CT.CUSTOMER_LINK_ID\n"
              + "                    and CP2.PRODUCT_ID = PLPC.PRODUCT_ID\n"
              + "                    and CP2.FINISHINGMETHOD_ID = PLPC.FINISHINGMETHOD_ID\n"
              + "                    and (CP2.SIZEDEFINITION_ID = PLPC.SIZEDEFINITION_ID or\n"
              + "                        PLPC.SIZEDEFINITION_ID =\n"
              + "                        (select SIZEDEFINITION_ID\n"
              + "                            from SIZEDEFINITION\n"
              + "                           where CODE = '*')))) and\n"
              + prepareConditionsForSqlInSplitted("CC.CUSTOMER_LINK_ID", customerIDList, customerIDList.size()) + ") \n"
              + "   and S.CODE in (20, 30)\n";       
      
      // The customer ID condition is built from the list itself by
      // prepareConditionsForSqlInSplitted, so it adds no placeholders; the six bound values below
      // are all.
      stmt = con.prepareStatement(sqlStatement1);
      int index = 1;

      stmt.setInt(index++, 4); // 4: route service contract category

      stmt.setDate(index++, routeDate);
      stmt.setDate(index++, routeDate);
      stmt.setDate(index++, routeDate);
      stmt.setDate(index++, routeDate);

      stmt.setInt(index++, 4); // 4: route service contract category

      rs = stmt.executeQuery();

      while (rs.next()) {
        index = 1;
        RSContractsDTO rsContract = new RSContractsDTO();
        rsContract.setContract_id(rs.getLong(index++));
        rsContract.setCode(rs.getString(index++));
        rsContract.setDescription(rs.getString(index++));
        rsContract.setRouteServiceContract("Y".equals(rs.getString(index++)));
        rsContract.setBillingCanBeEdited("Y".equals(rs.getString(index++)));
        rsContract.setLogisticsCanBeEdited("Y".equals(rs.getString(index++)));
        rsContract.setInsuranceCanBeEdited("Y".equals(rs.getString(index++)));
        rsContract.setCustomerID(rs.getLong(index++));
        
        // Each DTO gets a one-element per-customer list holding its own contract and customer ID.
        List<RSCPerCustomerDTO> rscPerCustomer = new ArrayList<RSCPerCustomerDTO>();
        RSCPerCustomerDTO rscPerCustomerDTO = new RSCPerCustomerDTO();
        rscPerCustomerDTO.setRsContractsDto_id(rsContract.getContract_id());
        rscPerCustomerDTO.setCustomer_id(rsContract.getCustomerID());
        rscPerCustomer.add(rscPerCustomerDTO);
        rsContract.setRscPerCustomerList(rscPerCustomer);
	    
	    rsAllContractsList.add(rsContract);
        
      }

      // all RS contracts whose RS is awarded from plant plantID
      rsAllContractsList.addAll(getRSContractsFromPlantForRA(routeDate, plantID));
    } catch (Exception e) {
        ExceptionHandlerServer.handle(e);
    } finally {
    	DbUtils.close(rs, stmt);
    }
    return rsAllContractsList;
  }
  
  /**
   * Gets the route service contracts with status code 20 or 30 that are valid on routeDate,
   * are awarded from plant plantID and hold products of the activities invoiced by the plant's
   * business units.
   */
  public List<RSContractsDTO> getRSContractsFromPlantForRA(final Date routeDate, long plantID) throws ServerArchipelException{
    
    // Returns route service contracts with status code 20 or 30 that run over routeDate and are
    // assigned to the plant in PLANTSPERRSCONTRACT. They must also hold at least one product whose
    // product group's activity is invoiced by a business unit of that plant.
    Connection con = Transaction.getConnection();
    String sqlStatement = "";
    PreparedStatement stmt = null;
    ResultSet rs = null;

    List<RSContractsDTO> rsContractsDTOs = new ArrayList<RSContractsDTO>();

    try {
      // Parameters in order: category 4 for the flag column, routeDate twice, category 4 for the
      // filter, then plantID three times: for the plant assignment, the plant product test and the
      // business unit test.
      sqlStatement =

              "select CT.CONTRACT_ID, "
              + "       CT.CODE, "
              + "       CT.DESCRIPTION,  "
              + "\t\t\tCT.CUSTOMER_LINK_ID, "
              + "       (case "
              + "         when CT.CATEGORY = ? then "
              + "          'Y' "
              + "         else "
              + "          'N' "
              + "       end) as ROUTESERVICECONTRACT, "
              + "       (case "
              + "         when not exists (select 1 "
              + "                 from CONTRACTCOMPLIANCY CPL "
              + "                where CPL.CONTRACT_ID = CT.CONTRACT_ID "
              + "                  and CPL.CONTRACTATTRIBUTE_ID = 101 "
              + "                  and CPL.COMPLIANCYRULE = '2') then "
              + "          'Y' "
              + "         else "
              + "          'N' "
              + "       end) as BILLINGCANBEEDITED, "
              + "       (case "
              + "         when not exists (select 1 "
              + "                 from CONTRACTCOMPLIANCY CPL "
              + "                where CPL.CONTRACT_ID = CT.CONTRACT_ID "
              + "                  and CPL.CONTRACTATTRIBUTE_ID = 10 "
              + "                  and CPL.COMPLIANCYRULE = '2') then "
              + "          'Y' "
              + "         else "
              + "          'N' "
              + "       end) as LOGISTICSCANBEEDITED, "
              + "       (case "
		      + "         when not exists (select 1 "
		      + "                 from CONTRACTCOMPLIANCY CPL "
		      + "                where CPL.CONTRACT_ID = CT.CONTRACT_ID "
		      + "                  and (CPL.CONTRACTATTRIBUTE_ID = 101 or "
		      + "                       CPL.CONTRACTATTRIBUTE_ID = 106 or "
		      + "                       CPL.CONTRACTATTRIBUTE_ID = 174) "
		      + "                  and CPL.COMPLIANCYRULE = '2') then "
		      + "           'Y' "
              + "         else "
              + "\t\t\t\t\t 'N' "
              + "       end) as INSURANCECANBEEDITED  "      		  
              + "  from CONTRACT CT, STATUS S "
              + " where CT.STARTDATE <= ? "
              + "   and CT.ENDDATE >= ? "
              + "   and CT.STATUS_ID = S.STATUS_ID "
              + "   and (CT.CATEGORY = ? and exists "
              + "        (select 1 "
              + "           from PLANTSPERRSCONTRACT PRS "
              + "          where PRS.CONTRACT_ID = CT.CONTRACT_ID "
              + "            and PRS.PLANT_ID = ?) and exists "
              + "        (select 1 "
              + "           from PRODUCT P "
              + "           left outer join PLANTPRODUCT PP "
              + "             on P.PRODUCT_ID = PP.PRODUCT_ID "
              + "          where (P.PRODUCT_ID is not null or not exists "
              + "                 (select 1 from PLANTPRODUCT PP2 where PP2.PLANT_ID = ?)) "
              + "            and exists "
              + "          (select 1 "
              + "                   from PRODUCTGROUP PG "
              + "                  where P.PRODUCTGROUP_ID = PG.PRODUCTGROUP_ID "
              + "                    and PG.ACTIVITY_ID in "
              + "                        (select CA.ACTIVITY_ID "
              + "                           from CUSTOMERACTIVITIES CA, BUSINESSUNIT BU "
              + "                          where CA.INVOICEBUSINESSUNIT_ID = BU.BUSINESSUNIT_ID "
              + "                            and BU.PLANT_ID = ?)) "
              + "            and P.PRODUCT_ID in "
              + "                (select CP3.PRODUCT_ID "
              + "                   from CONTRACTPRODUCT CP3 "
              + "                  where CP3.CONTRACT_ID = CT.CONTRACT_ID))) "
              + "   and S.CODE in (20, 30) ";        
      
      stmt = con.prepareStatement(sqlStatement);
      int index = 1;

      stmt.setInt(index++, 4); // 4: route service contract category

      stmt.setDate(index++, routeDate);
      stmt.setDate(index++, routeDate);
      
      stmt.setInt(index++, 4); // 4: route service contract category
      stmt.setLong(index++, plantID);
      stmt.setLong(index++, plantID);
      stmt.setLong(index++, plantID);
      
      rs = stmt.executeQuery();

      while (rs.next()) {
        index = 1;
        RSContractsDTO rsContract = new RSContractsDTO();
        rsContract.setContract_id(rs.getLong(index++));
        rsContract.setCode(rs.getString(index++));
        rsContract.setDescription(rs.getString(index++));
        // Unlike the first list, these DTOs carry the contract's owning customer and no
        // per-customer list.
        rsContract.setCustomerID(rs.getLong(index++));
        rsContract.setRouteServiceContract("Y".equals(rs.getString(index++)));
        rsContract.setBillingCanBeEdited("Y".equals(rs.getString(index++)));
        rsContract.setLogisticsCanBeEdited("Y".equals(rs.getString(index++)));
        rsContract.setInsuranceCanBeEdited("Y".equals(rs.getString(index++)));
        rsContractsDTOs.add(rsContract);
      }
    } catch (Exception e) {
        ExceptionHandlerServer.handle(e);
    } finally {
    	DbUtils.close(rs, stmt);
    }
    return rsContractsDTOs;
  }
  
  public String getContractDescriptionFromProductContractID(long contractProductID) throws ServerArchipelException {
	 // Returns the description of the contract that owns the given contract product, or "" when
	 // there is none or when the handler returns after an error.
	 Connection con = Transaction.getConnection();
	 PreparedStatement stmt = null;
	 ResultSet rs = null;
	 
	 try {
		String sql = "select c.description from contractproduct cp, contract c where cp.contract_id = c.contract_id and cp.contractproduct_id = ?";
		stmt = con.prepareStatement(sql);
		stmt.setLong(1, contractProductID);
		rs = stmt.executeQuery();
		if (!rs.next()) return "";
		return rs.getString(1);
	} catch (SQLException sqe) {
        ExceptionHandlerServer.handle(sqe);
    } finally {
    	DbUtils.close(rs, stmt);
    }
	 return "";
  }

    /**
     * Given a PLPC_ID, this function returns the contract description for the product.
     *
     * @param plpcID
     * @return The contract description for that contract product.
     */
    public String getContractDescriptionFromProductPLPC_ID(long plpcID) throws ServerArchipelException {
        // Follows the PLPC link to its contract product and contract. Returns "" when nothing is
        // linked or when the handler returns after an error.
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            String sql = "SELECT c.description\n" +
                "  FROM contractproductplpc cpplpc, contractproduct cp, contract c\n" +
                " WHERE cpplpc.contractproduct_id = cp.contractproduct_id\n" +
                "   AND cp.contract_id = c.contract_id\n" +
                "   AND cpplpc.productlistpercustomer_id = ?\n"; // 1

            stmt = con.prepareStatement(sql);
            stmt.setLong(1, plpcID);

            rs = stmt.executeQuery();
            if (rs.next())
                return rs.getString(1);
            else
                return "";
        } catch (SQLException sqe) {
          ExceptionHandlerServer.handle(sqe);
            return "";
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    /**
     * Gets a List<Boolean> for the 3 fields on Contract Adjustment.
     * <p>
     * First boolean will tell if the A field is editable.
     * Second boolean will tell if the B field is editable.
     * Third boolean will tell if the Insurance field can be edited.  (True if not disabled because of a module)
     * <p>
     * This is for the Contract contract adjustment.
     *
     * @param contract_ID
     * @return The al with 3 booleans.
     */
    public ArrayList<Boolean> getEditableValuesFromContractForContractAdjustmentOnRouteCheckIn(long contract_ID) throws ServerArchipelException {
        // Selecting from dual guarantees one row. Each outer join that finds nothing leaves its
        // rule NULL, getInt turns that into 0, and 0 != 2 gives true, so a missing setting counts
        // as editable. The given ID is bound to all four contractproduct_id joins.
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList<Boolean> al = new ArrayList<>();

        try {
            String sql = "SELECT cpb.compliancyrulepricing, \n" +
                "                 cpd.compliancyrule, \n" +
                "                 cpp.compliancyrule, \n" +
                "                 cpi.compliancyrule \n" +
                "            FROM dual \n" +
                "            LEFT OUTER JOIN contractproductbilling cpb \n" +
                "              on cpb.contractproduct_id = ? \n" +
                "            LEFT OUTER JOIN contractproductorderdelivery cpd \n" +
                "              on cpd.contractproduct_id = ? \n" +
                "            LEFT OUTER JOIN contractproductimagecare cpi \n" +
                "              on cpi.contractproduct_id = ?\n" +
                "            LEFT OUTER JOIN Contractproductbgprotection cpp \n" +
                "              on cpp.contractproduct_id = ? "; // 4 params...

            stmt = con.prepareStatement(sql);
            stmt.setLong(1, contract_ID);
            stmt.setLong(2, contract_ID);
            stmt.setLong(3, contract_ID);
            stmt.setLong(4, contract_ID);

            rs = stmt.executeQuery();
            if (rs.next()) {
                // Rules are read from the selected columns in order: 1 billing pricing, 2 order
                // delivery. The third value comes from the module-dependent helper below.
                al.add(rs.getInt(1) != 2);
                al.add(rs.getInt(2) != 2);
                al.add(getInsuranceEditableValueFromResultSet(rs));
            }
            return al;
        } catch (SQLException sqe) {
            ExceptionHandlerServer.handle(sqe);
            return al;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    /**
     * Gets a List<Boolean> for the 3 fields on Contract Adjustment.
     * <p>
     * First boolean will tell if the A field is editable.
     * Second boolean will tell if the B field is editable.
     * Third boolean will tell if the Insurance field can be edited.  (True if not disabled because of a module)
     * <p>
     * This is for the PLPC contract adjustment.
     *
     * @param plpc_id
     * @return The al with 3 booleans.
     */
    public ArrayList<Boolean> getEditableValuesFromPLPCForContractAdjustmentOnRouteCheckIn(long plpc_id) throws ServerArchipelException {
        // Same three values, found through the PLPC's contract product. When the PLPC has no
        // contract product row, the list stays empty.
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList<Boolean> al = new ArrayList<>();

        try {
            String sql = "SELECT cpb.compliancyrulepricing,\n" +
                "       cpd.compliancyrule,\n" +
                "       cpp.compliancyrule,\n" +
                "       cpi.compliancyrule\n" +
                "  FROM contractproductplpc        cp\n" +
                "  LEFT OUTER JOIN contractproductbilling cpb\n" +
                "    ON cpb.contractproduct_id = cp.contractproduct_id\n" +
                "  LEFT OUTER JOIN contractproductorderdelivery cpd\n" +
                "    ON cpd.contractproduct_id = cp.contractproduct_id\n" +
                "  LEFT OUTER JOIN Contractproductimagecare cpi\n" +
                "    ON cpi.contractproduct_id = cp.contractproduct_id\n" +
                "  LEFT OUTER JOIN Contractproductbgprotection cpp\n" +
                "    ON cpp.contractproduct_id = cp.contractproduct_id\n" +
                "WHERE cp.productlistpercustomer_id = ?\n"; // 1 param...

            stmt = con.prepareStatement(sql);
            stmt.setLong(1, plpc_id);

            rs = stmt.executeQuery();
            if (rs.next()) {
                al.add(rs.getInt(1) != 2);
                al.add(rs.getInt(2) != 2);
                al.add(getInsuranceEditableValueFromResultSet(rs));
            }
            return al;
        } catch (SQLException sqe) {
            ExceptionHandlerServer.handle(sqe);
            return al;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    /**
     * Gets a List<Boolean> for the 3 fields on Contract Adjustment.
     * <p>
     * First boolean will tell if the A field is editable.
     * Second boolean will tell if the B field is editable.
     * Third boolean will tell if the Insurance field can be edited.  (True if not disabled because of a module)
     * <p>
     * This is for the PLDP contract adjustment.
     *
     * @param pldp_id
     * @return The al with 3 booleans.
     */
    public ArrayList<Boolean> getEditableValuesFromPLDPForContractAdjustmentOnRouteCheckIn(long pldp_id) throws ServerArchipelException {
        // Same three values, found by matching the distribution point line to the customer's
        // product list on product, size and finishing method. When nothing matches, the list stays
        // empty.
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList<Boolean> al = new ArrayList<>();

        try {
            String sql = "SELECT cpb.compliancyrulepricing,\n" +
                "       cpd.compliancyrule,\n" +
                "       cpp.compliancyrule,\n" +
                "       cpi.compliancyrule\n" +
                "  FROM productlistpercustomer     plpc,\n" +
                "       distributionpoint          dp,\n" +
                "       department                 d,\n" +
                "       productlistperdistribpoint pldp,\n" +
                "       contractproductplpc        cp\n" +
                "  LEFT OUTER JOIN contractproductbilling cpb\n" +
                "    ON cpb.contractproduct_id = cp.contractproduct_id\n" +
                "  LEFT OUTER JOIN contractproductorderdelivery cpd\n" +
                "    ON cpd.contractproduct_id = cp.contractproduct_id\n" +
                "  LEFT OUTER JOIN Contractproductimagecare cpi\n" +
                "    ON cpi.contractproduct_id = cp.contractproduct_id\n" +
                "  LEFT OUTER JOIN Contractproductbgprotection cpp\n" +
                "    ON cpp.contractproduct_id = cp.contractproduct_id\n" +
                " WHERE pldp.distributionpoint_id = dp.distributionpoint_id\n" +
                "   AND dp.department_id = d.department_id\n" +
                "   AND d.customer_id = plpc.customer_id\n" +
                "   AND plpc.product_id = pldp.product_id\n" +
                "   AND plpc.sizedefinition_id = pldp.sizedefinition_id\n" +
                "   AND plpc.finishingmethod_id = pldp.finishingmethod_id\n" +
                "   AND cp.productlistpercustomer_id = plpc.productlistpercustomer_id\n" +
                "   AND pldp.productlistperdistribpoint_id = ?\n"; // 1

            stmt = con.prepareStatement(sql);
            stmt.setLong(1, pldp_id);

            rs = stmt.executeQuery();
            if (rs.next()) {
                al.add(rs.getInt(1) != 2);
                al.add(rs.getInt(2) != 2);
                al.add(getInsuranceEditableValueFromResultSet(rs));
            }
            return al;
        } catch (SQLException sqe) {
            ExceptionHandlerServer.handle(sqe);
            return al;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }


    /**
     * Decides insurance editability from the module setup. The checks run in order: with IMAGECARE
     * the third selected rule decides, else with BUDGETPROTECTION the fourth, and with neither
     * module the first (billing pricing) rule. A rule of 2 means not editable, and NULL reads as
     * 0, which counts as editable.
     */
    private Boolean getInsuranceEditableValueFromResultSet(ResultSet rs) throws SQLException {
        boolean hasIMAGECARE = false;
        boolean hasBUDGETPROTECTION = false;

        hasIMAGECARE = systemSettingsAndModulesMgr.hasModule(ABSModules.IMAGECARE);
        hasBUDGETPROTECTION = systemSettingsAndModulesMgr.hasModule(ABSModules.BUDGETPROTECTION);

        if (hasIMAGECARE)
            return rs.getInt(3) != 2;
        else if (hasBUDGETPROTECTION)
            return rs.getInt(4) != 2;
        else if (!hasIMAGECARE && !hasBUDGETPROTECTION)
            return rs.getInt(1) != 2;
        else {
            // Has both bg & IC
            return rs.getInt(3) != 2 && rs.getInt(4) != 2;
        }
    }

    /**
     * True when the customer has a link valid now to a contract that allows non-contract products,
     * runs now, is not yet terminated and has status code 20, 30 or 50. The codes are bound as
     * strings.
     */
    public boolean isContractAllowNotContractProductsForPLPC(long customerID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        boolean allow = false;

        try {
            String sql = "select 1" +
                "    from CONTRACT CO " +
                "\t\tjoin CONTRACTCUSTOMER CC " +
                "ON CC.CONTRACT_ID = CO.CONTRACT_ID " +
                " where CO.ALLOWNONCONTRACTPRODUCTS = ?  " + // 1
                "\t and SYSDATE between CC.STARTDATE and CC.ENDDATE " +
                "    and SYSDATE between CO.STARTDATE and CO.ENDDATE " +
                "    and SYSDATE < CO.TERMINATIONDATE " +
                "    and CO.STATUS_ID in " +
                "\t\t\t\t\t (SELECT S.STATUS_ID FROM STATUS S WHERE S.CODE IN (?, ?, ?)) " + // 2, 3, 4
                "    and CC.CUSTOMER_LINK_ID = ? "; // 5

            stmt = con.prepareStatement(sql);
            stmt.setString(1, "Y");
            stmt.setString(2, "20");
            stmt.setString(3, "30");
            stmt.setString(4, "50");
            stmt.setLong(5, customerID);

            rs = stmt.executeQuery();
            allow = rs.next();
        } catch (SQLException sqe) {
            ExceptionHandlerServer.handle(sqe);
            return allow;
        } finally {
            DbUtils.close(rs, stmt);
        }
        return allow;
    }

    /**
     * Same test as above for the BRANDED flag, but only status codes 20 and 30 count.
     */
    public boolean customerHasBrandedContract(long customerID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        boolean result = false;

        try {
            String sql = "select 1" +
                "    from CONTRACT CO " +
                "\t\tjoin CONTRACTCUSTOMER CC " +
                "ON CC.CONTRACT_ID = CO.CONTRACT_ID " +
                " where CO.BRANDED = ?  " + // 1
                "\t and SYSDATE between CC.STARTDATE and CC.ENDDATE " +
                "    and SYSDATE between CO.STARTDATE and CO.ENDDATE " +
                "    and SYSDATE < CO.TERMINATIONDATE " +
                "    and CO.STATUS_ID in " +
                "\t\t\t\t\t (SELECT S.STATUS_ID FROM STATUS S WHERE S.CODE IN (?, ?)) " + // 2, 3
                "    and CC.CUSTOMER_LINK_ID = ? "; // 4

            stmt = con.prepareStatement(sql);
            stmt.setString(1, "Y");
            stmt.setString(2, "20");
            stmt.setString(3, "30");
            stmt.setLong(4, customerID);

            rs = stmt.executeQuery();
            result = rs.next();
        } catch (SQLException sqe) {
            ExceptionHandlerServer.handle(sqe);
            return result;
        } finally {
            DbUtils.close(rs, stmt);
        }
        return result;
    }

    /**
     * Returns the contract's category, or -1 when the contract does not exist or after a handled
     * SQL error.
     */
    public int getContractCategory(long contractID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            String sql = "select C.CATEGORY from CONTRACT C where C.CONTRACT_ID = ?";
            stmt = con.prepareStatement(sql);
            stmt.setLong(1, contractID);
            rs = stmt.executeQuery();
            if (rs.next())
                return rs.getInt(1);
            return -1;
        } catch (SQLException sqe) {
            ExceptionHandlerServer.handle(sqe);
            return -1;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    /**
     * Returns a ContractDTO with code, description, dates, duration, renegotiation date and audit
     * fields, or null when no contract has that ID.
     */
    public ContractDTO getContractMinimalInfo(long id) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            String sql = " select CONTRACT.CODE,\n" +
                "          CONTRACT.DESCRIPTION,\n" +
                "          CONTRACT.STARTDATE,\n" +
                "          CONTRACT.ENDDATE,\n" +
                "          CONTRACT.DURATION,\n" +
                "          CONTRACT.RENEGOTIATIONDATE,\n" +
                "          CONTRACT.SYSTEMUSER_ID,\n" +
                "          CONTRACT.TIMESTAMP\n" +
                "     from CONTRACT\n" +
                "    where CONTRACT.CONTRACT_ID = ?";
            stmt = con.prepareStatement(sql);
            stmt.setLong(1, id);
            rs = stmt.executeQuery();
            if (!rs.next())
                return null;

            int index = 1;
            ContractDTO c = new ContractDTO();
            c.setID(id);
            c.setCode(rs.getString(index++));
            c.setDescription(rs.getString(index++));
            c.setStartDate(rs.getDate(index++));
            c.setEndDate(rs.getDate(index++));
            c.setDuration(rs.getShort(index++));
            c.setRenegotiationDate(rs.getDate(index++));
            c.setSystemUserID(rs.getLong(index++));
            c.setTimestamp(rs.getTimestamp(index++));
            return c;
        } catch (SQLException sqe) {
            ExceptionHandlerServer.handle(sqe);
            return null;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    /**
     * Lists the employees linked as sales leads, with their function description and plant name
     * from subqueries; either can be null when the link is missing.
     */
    public ArrayList<DTOEmployee> getSalesLeadsForContract(long contractID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList<DTOEmployee> result = new ArrayList<>();
        try {
            String sqlStatement = "select E.EMPLOYEE_ID, " +
                "       E.EMPLOYEENUMBER, " +
                "       E.NAME, " +
                "       (select EF.DESCRIPTION " +
                "          from EMPLOYEEFUNCTION EF " +
                "         where EF.EMPLOYEEFUNCTION_ID = E.EMPLOYEEFUNCTION_ID), " +
                "       (select P.NAME from PLANT P where P.PLANT_ID = E.PLANT_ID) " +
                "  from EMPLOYEE E " +
                "  join CONTRACTSALESLEADS CSL " +
                "    on CSL.EMPLOYEE_ID = E.EMPLOYEE_ID " +
                " where CSL.CONTRACT_ID = ? "; // 1

            stmt = con.prepareStatement(sqlStatement);

            stmt.setLong(1, contractID);
            rs = stmt.executeQuery();

            while (rs.next()) {
                int index = 1;
                DTOEmployee employee = new DTOEmployee(rs.getLong(index++));
                employee.setNumber(rs.getLong(index++));
                employee.setName(rs.getString(index++));
                employee.setFunctionDesc(rs.getString(index++));
                employee.setPlantName(rs.getString(index++));
                result.add(employee);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return result;
        } finally {
            DbUtils.close(rs, stmt);
        }
        return result;
    }

    /**
     * Removes all sales lead links of the contract. addSalesLeads only inserts, so replacing the
     * set means calling this first.
     */
    public void deleteSalesLeads(long contractID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        try {
            String sqlStatement = "delete from CONTRACTSALESLEADS CSL " +
                " where CSL.CONTRACT_ID = ? "; // 1

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, contractID);
            stmt.executeUpdate();
        } catch (SQLException e) {
            ExceptionHandlerServer.handle(e);
            return;
        } finally {
            DbUtils.close(stmt);
        }
    }

    /**
     * Inserts one CONTRACTSALESLEADS row per employee with the current user and time. It returns
     * at once when ABSCollectionsUtils.isEmpty reports the list empty.
     */
    public void addSalesLeads(long contractID, List<DTOEmployee> employeeList) throws ServerArchipelException {
        if (ABSCollectionsUtils.isEmpty(employeeList))
            return;
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        try {
            String sqlStatement = " insert into CONTRACTSALESLEADS " +
                " (CONTRACT_ID, EMPLOYEE_ID, SYSTEMUSER_ID, TIMESTAMP) " +
                " values ( " + getParams(4) + " )";

            int index = 1;
            for (DTOEmployee employee : employeeList) {
                // A new statement is prepared and closed for each employee; the close in finally
                // covers one left open by an exception.
                stmt = con.prepareStatement(sqlStatement);
                index = 1;
                stmt.setLong(index++, contractID);
                stmt.setLong(index++, employee.getID());
                stmt.setLong(index++, getSysUserID());
                stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
                stmt.executeUpdate();
                DbUtils.close(stmt);
            }
        } catch (SQLException e) {
            ExceptionHandlerServer.handle(e);
            return;
        } finally {
            DbUtils.close(stmt);
        }
    }

    /**
     * Returns the highest PURCHASEORDERTYPE among contracts linked to the customer today. With no
     * such link, max yields NULL and getInt returns 0.
     */
    public int getPurchaseOrderTypeForCustomer(long customerID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        int result = 0;
        try {
            String sqlStatement = "select max(C.PURCHASEORDERTYPE) " +
                "  from CONTRACTCUSTOMER CC " +
                "  join CONTRACT C " +
                "    on CC.CONTRACT_ID = C.CONTRACT_ID " +
                " where CC.CUSTOMER_LINK_ID = ? " + // 1
                "   and ? between CC.STARTDATE and CC.ENDDATE "; // 2

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, customerID);
            stmt.setDate(2, Date.valueOf(LocalDate.now()));

            rs = stmt.executeQuery();
            if (rs.next())
                result = rs.getInt(1);
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return result;
        } finally {
            DbUtils.close(rs, stmt);
        }
        return result;
    }

    public boolean isContractUsingSurchargePricing(long customerID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String result = "";
        try {
            // The argument is matched against CUSTOMERNUMBER, not CUSTOMER_ID. rownum <= 1 stops
            // after one row, and only the value 'Y' gives true.
            String sqlStatement = "select CON.USEPRODSIZESURCHARGEPRICING\n" +
                "from CUSTOMER C,\n" +
                "CUSTOMER_LINK CL,\n" +
                "CONTRACT CON,\n" +
                "PRODUCTLISTPERCUSTOMER PLPC\n" +
                "where CON.OWNER = CL.NAME\n" +
                "and PLPC.CUSTOMER_ID = C.CUSTOMER_ID\n" +
                "and C.CUSTOMERNUMBER = ?\n" + // 1
                "and rownum <= 1";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, customerID);
            rs = stmt.executeQuery();
            if (rs.next())
                result = rs.getString(1);
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        if ("Y".equals(result))
            return true;
        else
            return false;
    }

    public boolean isContractAllowNonContractProducts(long customerID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String result = "";
        try {
            // True when any contract linked to the customer today has ALLOWNONCONTRACTPRODUCTS =
            // 'Y'; it ignores contract dates and status.
            String sqlStatement = "    select c.allownoncontractproducts\n" +
                "                      from CONTRACTCUSTOMER CC   \n" +
                "                              join CONTRACT C   \n" +
                "                                on CC.CONTRACT_ID = C.CONTRACT_ID   \n" +
                "                             where CC.CUSTOMER_LINK_ID = ? \n" + // 1
                "                               and c.allownoncontractproducts = 'Y'  \n" +
                "                               and sysdate between CC.STARTDATE and CC.ENDDATE ";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, customerID);
            rs = stmt.executeQuery();
            if (rs.next())
                result = rs.getString(1);
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        if ("Y".equals(result))
            return true;
        else
            return false;
    }

    /**
     * Counts contracts that are linked now, run now, are not terminated, have status code 20 or
     * 30, and do not allow non-contract emblem templates. Any such contract makes the result true.
     */
    public boolean isContractNotAllowNonContractEmbTemp(long customerID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        int result = 0;

        try {
            String sqlStatement = "    select count(1) \n                      from CONTRACTCUSTOMER CC   \n                              join CONTRACT C   \n                                on CC.CONTRACT_ID = C.CONTRACT_ID   \n                             where CC.CUSTOMER_LINK_ID = ? \n                               and C.ALLOWNONCONTRACTEMBTEMP = 'N'  \n \t\t\t\t\t\t\t\t\t\t\t\t\t\t\tand SYSDATE between CC.STARTDATE and CC.ENDDATE\n                               and SYSDATE between C.STARTDATE and C.ENDDATE\n                               and SYSDATE < C.TERMINATIONDATE\n                               and C.STATUS_ID in \n\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t (SELECT S.STATUS_ID FROM STATUS S WHERE S.CODE IN (20, 30))";

            stmt = con.prepareStatement(sqlStatement);

            stmt.setLong(1, customerID);

            rs = stmt.executeQuery();

            if (rs.next()) {
                result = rs.getInt(1);
            }

        }
        catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        }
        finally {
            DbUtils.close(rs, stmt);
        }

        return (result > 0);
    }

	/**
	 * Returns the compliancy rule that the contract's compliancy template sets for attribute 180,
	 * or 0 when the template has no such line.
	 */
	public int getCompliancyAttributeRuleForContractEmblemTemplate(long id) throws ServerArchipelException {

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		int result = 0;

		try {
			try {

				String sqlStatement = "    select CTL.COMPLIANCYRULE\n" + "from COMPLIANCYTEMPLATELINE CTL, COMPLIANCYTEMPLATE CT, CONTRACT C\n"
						+ "where CTL.CONTRACTATTRIBUTE_ID = ? \n" + "and CTL.COMPLIANCYTEMPLATE_ID = CT.COMPLIANCYTEMPLATE_ID\n"
						+ "and CT.COMPLIANCYTEMPLATE_ID = C.COMPLIANCYTEMPLATE_ID\n" + "and C.CONTRACT_ID = ? ";

				stmt = con.prepareStatement(sqlStatement);

				// contract attribute of the emblem template
				stmt.setInt(1, 180);
				stmt.setLong(2, id);

				rs = stmt.executeQuery();

				if (rs.next()) {
					result = rs.getInt(1);
				}

			}
			catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}

		}
		finally {
			DbUtils.close(rs, stmt);
		}
		return result;

	}

  /**
   * Same test as the emblem template check above, for ALLOWNONCONTRACTWEARERFUNC.
   */
  public boolean isContractNotAllowNonContractWearerFunc(long customerID) throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;

    int result = 0;

    try {
      String sqlStatement = "    select count(1) \n                      from CONTRACTCUSTOMER CC   \n                              join CONTRACT C   \n                                on CC.CONTRACT_ID = C.CONTRACT_ID   \n                             where CC.CUSTOMER_LINK_ID = ? \n                               and C.ALLOWNONCONTRACTWEARERFUNC = 'N'  \n \t\t\t\t\t\t\t\t\t\t\t\t\t\t\t and SYSDATE between CC.STARTDATE and CC.ENDDATE\n                               and SYSDATE between C.STARTDATE and C.ENDDATE\n                               and SYSDATE < C.TERMINATIONDATE\n                               and C.STATUS_ID in \n\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t (SELECT S.STATUS_ID FROM STATUS S WHERE S.CODE IN (20, 30))";

      stmt = con.prepareStatement(sqlStatement);

      stmt.setLong(1, customerID);

      rs = stmt.executeQuery();

      if (rs.next())
        result = rs.getInt(1);
    }
    catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    }
    finally {
      DbUtils.close(rs, stmt);
    }

    return (result > 0);
  }


  /**
   * Sets the flag that allows non-contract wearer functions on one contract and stamps the user
   * and time.
   */
  public void updateContractForWearerFunctions(long contractID, boolean allowNonContractWearerFunction) throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    String sqlStatement = null;

    try {
      sqlStatement = "update CONTRACT C    set C.ALLOWNONCONTRACTWEARERFUNC = ?, C.SYSTEMUSER_ID = ?, C.TIMESTAMP = ?  where C.CONTRACT_ID = ? ";

      stmt = con.prepareStatement(sqlStatement);

      int index = 1;
      stmt.setString(index++, allowNonContractWearerFunction ? "Y" : "N");
      stmt.setLong(index++, getSession().getSysUserProfile().getID());
      stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
      stmt.setLong(index++, contractID);

      stmt.executeUpdate();
    }
    catch (SQLException e) {
      ExceptionHandlerServer.handle(e);
    }
    finally {
      try {
        DbUtils.close(stmt);
      }
      catch (Exception e2) {
        ExceptionHandlerServer.handle(e2);
      }
    }
  } // updateContractForWearerFunctions




   /**
    * True when a contract linked to the customer has a compliancy row for the attribute with a
    * rule that applies to the current user. Rule 2 always applies, and rule 1 applies only to
    * users outside the maintenance group.
    */
   public boolean isCommentFromContractCompliancyRuleBased(long customerId, long contractAttributeId, int customerBillingCommentType) throws ServerArchipelException {
    final Connection con = Transaction.getConnection();
    PreparedStatement ps = null;
    ResultSet rs = null;

    // users of the contract's maintenance group are only bound by mandatory rules
    boolean isSameUserGroup = false;
    // The group check uses the customer's first active contract; without one, the user is treated
    // as outside any maintenance group.
    Contract contract = getActiveBillingOrAllInclusiveContractIDForCustomer(customerId);
    if (contract != null) {
      long contractID = contract.getID();
      long systemUserID = ServerSessionMgr.getCurrentSysUserID();
      isSameUserGroup = isSystemUserInMaintenanceGroup(contractID, systemUserID);
    }

    try {
      // The comment type sits in the ON clause of the left join, so it chooses which comments join
      // but does not remove customers. The optional "or rule = ?" part decides whether one or two
      // rule parameters follow.
      final String query = "select 1   from CONTRACT               C,        CONTRACTCOMPLIANCY     CC,        CUSTOMER               CUST  left join CUSTOMERBILLINGCOMMENT CBC on CBC.CUSTOMER_ID = CUST.CUSTOMER_ID and CBC.TYPE =  ?,       CONTRACTCUSTOMER       CCUST  where CC.CONTRACT_ID = C.CONTRACT_ID    and C.CONTRACT_ID = CCUST.CONTRACT_ID    and CCUST.CUSTOMER_LINK_ID = CUST.CUSTOMER_ID    and CC.CONTRACTATTRIBUTE_ID = ?    and ( CC.COMPLIANCYRULE = ? "
                           + (isSameUserGroup ? " ) " : " or CC.COMPLIANCYRULE = ? ) ") + "   and CUST.CUSTOMER_ID = ?";

      ps = con.prepareStatement(query);

      int index = 1;

      ps.setInt(index++, customerBillingCommentType);
      ps.setLong(index++, contractAttributeId);
      // Rule 2 is always bound, and rule 1 only for users outside the group, keeping the
      // placeholder count equal to the SQL built above.
      ps.setInt(index++, 2);
      if (!isSameUserGroup) {
        ps.setInt(index++, 1);
      }
      ps.setLong(index, customerId);

      rs = ps.executeQuery();

      return rs.next();
    }
    catch (SQLException e) {
      ExceptionHandlerServer.handle(e);
    }
    finally {
      DbUtils.close(rs, ps);
    }
    return false;
  }

  /**
   * True when another customer link of the same contract already has an install date.
   */
  public boolean hasOtherCustomersWithInstallDate(long contractCustomerID, long contractID) throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;

    int result = 0;

    try {
      String sqlStatement =   "select count(CC.CONTRACTCUSTOMER_ID)\n" +
                              "     from CONTRACT CO\n" +
                              "     join CONTRACTCUSTOMER CC\n" +
                              "       on CC.CONTRACT_ID = CO.CONTRACT_ID\n" +
                              "    where CC.CONTRACTCUSTOMER_ID <> ?\n" +
                              "      and CO.CONTRACT_ID = ?\n" +
                              "      and CC.INSTALLDATE is not null\n";

      stmt = con.prepareStatement(sqlStatement);

      stmt.setLong(1, contractCustomerID);
      stmt.setLong(2, contractID);

      rs = stmt.executeQuery();

      if (rs.next())
        result = rs.getInt(1);
    }
    catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    }
    finally {
      DbUtils.close(rs, stmt);
    }

    return (result > 0);
  }

 /**
  * Moves contract dates after a first invoice. The start date becomes the first invoice date. The
  * end date becomes that date plus the contract's duration in months. The renegotiation date moves
  * by the day gap ABSDateUtils.getDaysBetween reports between the old end and renegotiation dates.
  * The renewal date, when enabled, equals the new end date.
  */
 public void updateContractDates(ContractDTO contract, long firstInvoiceDateLong, boolean updateStartDate, boolean updateEndRenegotiationDates) throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    String sqlStatement = null;
    // The renewal date is written only when end dates are updated and the UNFCUSTOM module is on.
    boolean updateRenewalDate = (updateEndRenegotiationDates && systemSettingsAndModulesMgr.hasModule(ABSModules.UNFCUSTOM));

    try {
      // The SET list is assembled from the flags. With both flags true it reads STARTDATE,
      // ENDDATE, RENEGOTIATIONDATE, then the user and time. The placeholders bound below follow
      // the same flags in the same order.
      sqlStatement = " update CONTRACT CO set \n" +
                     (updateStartDate ?
                     " CO.STARTDATE = ?\n" : "") +
                     ((updateStartDate && updateEndRenegotiationDates) ? ",\n" : "") +
                     (updateEndRenegotiationDates ?
                     " CO.ENDDATE = ?, CO.RENEGOTIATIONDATE = ?\n" : "") +
                     (updateRenewalDate ?
                     ", CO.RENEWALDATE = ?\n" : "") +
                     ", CO.SYSTEMUSER_ID = ?, CO.TIMESTAMP = ? \n" +
                     "where CO.CONTRACT_ID = ?";
      stmt = con.prepareStatement(sqlStatement);

      int index = 1;
      if (updateStartDate)
        stmt.setDate(index++, ABSDateUtils.fromLongToDate(firstInvoiceDateLong));
      // For example, a 36-month duration puts the new end date 36 months after the first invoice
      // date.
      Date newEndDate = ABSDateUtils.getDatePlusMonths(ABSDateUtils.fromLongToDate(firstInvoiceDateLong), contract.getDuration());
      if (updateEndRenegotiationDates) {
        stmt.setDate(index++, newEndDate);
        stmt.setDate(index++, ABSDateUtils.getDatePlusDays(newEndDate, -ABSDateUtils.getDaysBetween(contract.getEndDate(), contract.getRenegotiationDate())));
      }
      if (updateRenewalDate)
        stmt.setDate(index++, newEndDate);

      stmt.setLong(index++, getSession().getSysUserProfile().getID());
      stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
      stmt.setLong(index++, contract.getID());
      stmt.executeUpdate();
    }
    catch (SQLException e) {
      ExceptionHandlerServer.handle(e);
    }
    finally {
      try {
        DbUtils.close(stmt);
      }
      catch (Exception e2) {
        ExceptionHandlerServer.handle(e2);
      }
    }
  } // updateContractDates

  /**
   * After a contract is created, a category 3 contract gets default garment and non-garment charge
   * components built from system settings and modules. Every new contract then has its flex fields
   * and user groups stored.
   */
  @Override
  protected void actionsAfterCreatePO(Contract contract) throws ServerArchipelException{
	// garment contracts get default charge components
	if (contract.getCategory() == 3) {
	  ContractComponentGrmCharges cgc = new ContractComponentGrmCharges(contract.getID());
      // SETTLEMENTACTIVE chooses garment rent specification 1, otherwise 4.
      if (systemSettingsAndModulesMgr.getBooleanSettingValue("SETTLEMENTACTIVE"))
        cgc.setGarmentRentSpecification(1);
      else
        cgc.setGarmentRentSpecification(4);
      cgc.setSpecialSizeCharge(systemSettingsAndModulesMgr.hasModule(ABSModules.ONEOFFSPECIALSIZECHARGE));
	  cgc.setMerchandiseBuyoutCharge(systemSettingsAndModulesMgr.hasModule(ABSModules.MERCHANDISEBUYOUTCHARGE));
      cgc.setUseProdSizeSurchargePricing(systemSettingsAndModulesMgr.hasModule(ABSModules.CHARGESPECIALSIZE));
      // Exchange charges are on only when the module is present and the GARMENTEXCHANGECHARGE
      // setting equals 1.
      cgc.setChargeExchangeCharge(systemSettingsAndModulesMgr.hasModule(ABSModules.GARMENTEXCHANGECHARGE) &&
          (systemSettingsAndModulesMgr.getIntSettingValue("GARMENTEXCHANGECHARGE") == 1));
      // This must stay after setMerchandiseBuyoutCharge, because the budget protection defaults
      // read that flag from cgc.
      if (systemSettingsAndModulesMgr.hasModule(ABSModules.BUDGETPROTECTION))
        initializeDefaultBudgetProtection(cgc);
      cgc.setNoPrepCharge1stInvoice(systemSettingsAndModulesMgr.getIntSettingValue("NOPREPCHARGE1STINVOICE") == 1);
      cgc.setNoEmblemCharge1stInvoice(systemSettingsAndModulesMgr.getIntSettingValue("NOEMBLEMCHARGE1STINVOICE") == 1);
      cgc.setChargeResidualValue(systemSettingsAndModulesMgr.getBooleanSettingValue("CHARGERESIDUALVALUE"));
      cgc.setChargeLossCharge(systemSettingsAndModulesMgr.getBooleanSettingValue("CHARGELOSSCHARGE"));
      cgc.setChargeRentForLoss(systemSettingsAndModulesMgr.getBooleanSettingValue("CHARGERENTFORLOSS"));
	  // The garment charge component, with any budget protection default attached, is created
	  // before the non-garment one.
	  genericCreate(cgc);

      // create contractComponentNonGrmCharges
      createContractComponentNonGrmCharges(contract.getID());
	}

    // Flex fields and user groups are stored for every category, not only for garment contracts.
    dialogFlexFieldPDHelper.storeFlexFields(contract, "Contract");
    storeContractUserGroup(contract);
  }

  private void createContractComponentNonGrmCharges(long contractID) throws ServerArchipelException {
    // Residual value and loss charges for non-garment items come from their own NONGRM settings.
    ContractComponentNonGrmCharges nonGarmentCharges = new ContractComponentNonGrmCharges(contractID);
    nonGarmentCharges.setChargeResidualValue(systemSettingsAndModulesMgr.getBooleanSettingValue("CHARGERESIDUALVALUENONGRM"));
    nonGarmentCharges.setChargeLossCharge(systemSettingsAndModulesMgr.getBooleanSettingValue("CHARGELOSSCHARGENONGRM"));
    genericCreate(nonGarmentCharges);
  }

	private void storeContractUserGroup(Contract contract) throws ServerArchipelException {
		// User groups are written only when the list is non-empty, so an empty or null list leaves
		// existing rows untouched.
		if(contract.getContractUserGroup() != null && ! contract.getContractUserGroup().isEmpty())
			genericStoreAll(contract.getID(), contract.getContractUserGroup());
	}

  /**
   * Attaches a budget protection component to cgc only when BUDGETPROTECTIONDEFAULT holds at least
   * one 'Y'. Characters 0 to 7 stand for material maintenance percentage, setup, maintenance,
   * loss, repair, emblem, merchandise buyout percentage and material loss percentage. Characters 6
   * and 7 are read only when their module conditions hold.
   */
  private void initializeDefaultBudgetProtection(ContractComponentGrmCharges cgc) throws ServerArchipelException {
    ContractComponentBgProtection componentBgProtection = null;
    // each position of the setting holds a 'Y'/'N' default for one protection type
    String ssBudgetProtectionDefault = systemSettingsAndModulesMgr.getStringSettingValue("BUDGETPROTECTIONDEFAULT");
    if (ssBudgetProtectionDefault.contains("Y")) {
      int ssBUDGETPROTECTIONGLPPERC = systemSettingsAndModulesMgr.getIntSettingValue("BUDGETPROTECTIONGLPPERC");
      componentBgProtection = new ContractComponentBgProtection(cgc.getID());
      // A 'Y' in position 0 takes the DEFAULTMMPPERCENTAGE setting, and anything else gives 0.
      componentBgProtection.setMaterialMaintenancePercentage(
        ((ssBudgetProtectionDefault.charAt(0) == 'Y' ? systemSettingsAndModulesMgr.getFloatSettingValue("DEFAULTMMPPERCENTAGE") : 0.0f))
      );
      componentBgProtection.setGarmentSetup(ssBudgetProtectionDefault.charAt(1) == 'Y');
      componentBgProtection.setGarmentMaintenance(ssBudgetProtectionDefault.charAt(2) == 'Y');
      componentBgProtection.setGarmentLoss(ssBudgetProtectionDefault.charAt(3) == 'Y');
      componentBgProtection.setGarmentRepair(ssBudgetProtectionDefault.charAt(4) == 'Y');
      // Emblem protection also needs the BPGARMENTEMBLEMPROTECTION setting.
      componentBgProtection.setGarmentEmblem((ssBudgetProtectionDefault.charAt(5) == 'Y') && systemSettingsAndModulesMgr.getBooleanSettingValue("BPGARMENTEMBLEMPROTECTION"));
      // A 'Y' in position 3 with a positive BUDGETPROTECTIONGLPPERC uses that setting, and every
      // other case uses 100. For example, "YNYYNNNN" with a setting of 80 gives 80.
      componentBgProtection.setGarmentLossPercentage((ssBudgetProtectionDefault.charAt(3) == 'Y' && ssBUDGETPROTECTIONGLPPERC > 0) ? ssBUDGETPROTECTIONGLPPERC : 100.0);
      // The buyout percentage is set only with the module and when cgc charges merchandise buyout.
      if (systemSettingsAndModulesMgr.hasModule(ABSModules.MERCHANDISEBUYOUTCHARGE) && cgc.isMerchandiseBuyoutCharge()) {
        componentBgProtection.setMBYOPercentage((ssBudgetProtectionDefault.charAt(6) == 'Y' ? systemSettingsAndModulesMgr.getIntSettingValue("DEFAULTMBYOPPERCENTAGE") : 0.0));
      }
      if (systemSettingsAndModulesMgr.hasModule(ABSModules.BUDGETPROTECTIONMLP)) {
        componentBgProtection.setMaterialLossPercentage(
          (ssBudgetProtectionDefault.charAt(7) == 'Y' ? systemSettingsAndModulesMgr.getFloatSettingValue("DEFAULTMLPPERCENTAGE") : 0.0f)
        );
      }
      // The component is flagged with 'I' and hangs on cgc, so it is written when cgc is created
      // by genericCreate.
      componentBgProtection.setDbFlag('I');
      cgc.setBudgetProtectionComponent(componentBgProtection);
    }
  }

  @Override
  protected void actionsAfterStorePO(Contract contract) throws ServerArchipelException{
    // Each store rewrites the flex fields and user groups, the same as after create.
    dialogFlexFieldPDHelper.storeFlexFields(contract, "Contract");
    storeContractUserGroup(contract);
  }



  /**
   * True when the customer owns a contract that is also linked to at least one other customer.
   */
  public boolean isCustomerContractOwner(long customerID) throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;

    int index = 1;

    try {
        String sqlStatement = "select 1\r\n" +
                "  from CONTRACT C\r\n" +
                " where C.CUSTOMER_LINK_ID = ?\r\n" +
                "   and exists (select 1\r\n" +
                "          from CONTRACTCUSTOMER CC\r\n" +
                "         where CC.CONTRACT_ID = C.CONTRACT_ID\r\n" +
                "           and CC.CUSTOMER_LINK_ID <> ?)";

      stmt = con.prepareStatement(sqlStatement);

      stmt.setLong(index++, customerID);
      stmt.setLong(index++, customerID);

      rs = stmt.executeQuery();

      if (!rs.next())
          return false;
      else
          return true;
    }
    catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    }
    finally {
      DbUtils.close(rs, stmt);
    }

    return false;
  }

	/**
	 * Reads BRANDED for one contract. A missing contract, NULL or any value other than 'Y' gives
	 * false.
	 */
	public boolean isContractBranded(final long contractID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		boolean isBranded = false;
		try{
			String sqlStmt = "select C.BRANDED"
									 	  + " from CONTRACT C"
										   + " where C.CONTRACT_ID = ?\n";
			stmt = con.prepareStatement(sqlStmt);
			stmt.setLong(1, contractID);
			rs = stmt.executeQuery();
			if (rs.next()) {
				isBranded = "Y".equals(rs.getString(1)) ? true : false;
			}
		}catch(SQLException sqe){
			ExceptionHandlerServer.handle(sqe);
		}finally{
			DbUtils.close(rs,stmt);
		}
		return isBranded;
	}
	
	
	/**
	 * Undoes a termination. It sets the new end date, the status with code "20", a fixed
	 * transaction type, and NULL lost reason and competitor. The termination date goes back to the
	 * ABS max date, the value the extension and price jobs read as "not terminated".
	 */
	public void reactivateTerminatedContract(Contract contract, long newEndDate) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		String sqlStatement = null;
		try{
			int index = 1;
			Date newContractEndDate = ABSDateUtils.fromLongToDate(newEndDate);
			// The renegotiation date lies the term of notice in months before the new end date; a
			// notice of 3 puts it three months earlier.
			Date newRenegociationDate = ABSDateUtils.getDatePlusMonths(newContractEndDate, -contract.getTermOfNotice());
			long reactivatedStatusID = appServerCache.getStatusID("CO", "20", Locale.getDefault());
			long transactionTypeTerminationID = 703;
			sqlStatement = "update CONTRACT C \n"
									 + "   set C.ENDDATE            = ?,\n"
									 + "       C.STATUS_ID          = ?,\n"
									 + "       C.TRANSACTIONTYPE_ID = ?,\n"
									 + "       C.LOSTREASON_ID    = ?,\n"
									 + "       C.LOSTCOMPETITOR_ID  = ?,\n"
									 + "       C.TERMINATIONDATE    = ?,\n"
									 + "       C.RENEGOTIATIONDATE  = ?,\n"
									 + "       C.SYSTEMUSER_ID      = ?,\n"
									 + "       C.TIMESTAMP        = ?\n"
									 + " where C.CONTRACT_ID = ?";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setDate(index++, newContractEndDate);
			stmt.setLong(index++, reactivatedStatusID);
			stmt.setLong(index++, transactionTypeTerminationID);
			stmt.setNull(index++, Types.NUMERIC);
			stmt.setNull(index++, Types.NUMERIC);
			stmt.setDate(index++, ABSDateUtils.getABSMaxDate());
			stmt.setDate(index++, newRenegociationDate);
			stmt.setLong(index++, getSession().getSysUserProfile().getID());
			stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
			stmt.setLong(index++, contract.getID());
			stmt.executeUpdate();
		}catch(SQLException e){
			ExceptionHandlerServer.handle(e);
		}finally{
			DbUtils.close(stmt);
		}
	}
	
	/**
	 * Finds the contract linked to the customer on the given date through the link with the latest
	 * start date that is valid then. The contract itself must also run on that date; null means
	 * none.
	 */
	public DTOCode getContractByCustomerAndDate(final long customerID, final Date date) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		String sqlStatement = null;
		ResultSet rs = null;
		DTOCode contractDTO = null;
		try{
			sqlStatement = "select C.CONTRACT_ID, C.CODE\n"
									 + "  from CONTRACT C, CONTRACTCUSTOMER CC\n"
									 + " where C.CONTRACT_ID = CC.CONTRACT_ID\n"
									 + "   and CC.CUSTOMER_LINK_ID = ?\n"
									 + "   and ? between C.STARTDATE and C.ENDDATE\n"
									 + "   and CC.STARTDATE =\n"
									 + "       (select max(CC2.STARTDATE)\n"
									 + "          from CONTRACTCUSTOMER CC2\n"
									 + "         where CC2.CUSTOMER_LINK_ID = CC.CUSTOMER_LINK_ID\n"
									 + "           and ? between CC2.STARTDATE and CC2.ENDDATE)";
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setLong(index++, customerID);
			stmt.setDate(index++, date);
			stmt.setDate(index, date);
			rs = stmt.executeQuery();
			if(rs.next()) {
				contractDTO = new DTOCode(rs.getLong(1), rs.getString(2));
			}
		}catch(SQLException e){
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return contractDTO;
	}
	
	/**
	 * True when the customer has a link valid today to a contract that does not allow non-contract
	 * special charges.
	 */
	public boolean isContractNotAllowingNonContractSpecialCharges(final long customerID) throws ServerArchipelException {
		PreparedStatement stmt = null;
		Connection con = Transaction.getConnection();
		ResultSet rs = null;
		String sqlStatment = null;
		try{
			sqlStatment = "select 1\n"
							    + "  from CONTRACT C\n"
							    + " inner join CONTRACTCUSTOMER CC\n"
							    + "    on CC.CONTRACT_ID = C.CONTRACT_ID\n"
							    + " where C.ALLOWNONCONTRACTSPECCHRG = 'N'\n"
							    + "   and CC.CUSTOMER_LINK_ID = ?\n"
							    + "\t\tand CC.STARTDATE <= ?\n"
							    + "\t\tand CC.ENDDATE > ?\n";
			stmt = con.prepareStatement(sqlStatment);
			int index = 1;
			stmt.setLong(index++, customerID);
			stmt.setDate(index++, Date.valueOf(LocalDate.now()));
			stmt.setDate(index, Date.valueOf(LocalDate.now()));
			rs = stmt.executeQuery();
			return rs.next();
		} catch(Exception e){
			ExceptionHandlerServer.handle(e);
			return false;
		}finally{
			DbUtils.close(rs,stmt);
		}
	}
	
	/**
	 * Returns the contract holding the special charge for this customer through a link valid now,
	 * or 0 when there is none or after a handled error.
	 */
	public long getContractForCustomerAndSpecialCharge(final long customerID, final long specialChargeID) throws ServerArchipelException {
		PreparedStatement stmt = null;
		Connection con = Transaction.getConnection();
		ResultSet rs = null;
		String sqlStatment = null;
		try{
			sqlStatment = "select CSC.CONTRACT_ID"
						  + "  from CONTRACTSPECIALCHARGECUST CSC"
						  + "  join CONTRACTCUSTOMER CC"
						  + "    on CSC.CONTRACT_ID = CC.CONTRACT_ID"
						  + "   and CSC.SPECIALCHARGE_ID = ?"
						  + "   and CSC.CUSTOMER_ID = ?"
						  + "   and CC.ENDDATE >= sysdate"
					      + "   and CC.STARTDATE <= sysdate";
			stmt = con.prepareStatement(sqlStatment);
			stmt.setLong(1, specialChargeID);
			stmt.setLong(2, customerID);
			rs = stmt.executeQuery();
			if(!rs.next()){
			  return 0;
			}else{
			 return rs.getLong(1);
			}
		} catch(Exception e){
			ExceptionHandlerServer.handle(e);
			return 0;
		}finally{
			DbUtils.close(rs,stmt);
		}
	}
	
	/**
	 * True when special charges may be edited for this customer and contract. No contract, or no
	 * rule 1 or 2 for attribute 261, allows editing. Rule 2 blocks editing, and rule 1 allows it
	 * only to members of the contract's maintenance group. After a handled error the result is
	 * true.
	 */
	public boolean canEditSpecialCharges(final long customerID, final long contractID) throws ServerArchipelException {
		PreparedStatement stmt = null;
		Connection con = Transaction.getConnection();
		ResultSet rs = null;
		String sqlStatment = null;
		boolean isInMaintenanceUserGroup = false;
		// The group check runs before the query, so it is done even when the rule does not need
		// it.
		if(contractID <= 0){
			return true;
		}else{
			isInMaintenanceUserGroup = isSystemUserInMaintenanceGroup(contractID, getSysUserID());
		}
		try{
			sqlStatment = "select CC.COMPLIANCYRULE"
						  + "  from CONTRACTCOMPLIANCY CC"
						  + " inner join CONTRACTCUSTOMER CCUST"
						  + "    on CCUST.CONTRACT_ID = CC.CONTRACT_ID"
						  + " where CC.CONTRACTATTRIBUTE_ID = ?"
						  + "   and (CC.COMPLIANCYRULE = ? or CC.COMPLIANCYRULE = ?)"
						  + "   and CC.CONTRACT_ID = ?"
						  + "   and CCUST.CUSTOMER_LINK_ID = ?";
			stmt = con.prepareStatement(sqlStatment);
			int index = 1;
			stmt.setInt(index++, 261);
			stmt.setInt(index++, 2);
			stmt.setInt(index++, 1);
			stmt.setLong(index++, contractID);
			stmt.setLong(index++, customerID);
			rs = stmt.executeQuery();
			if(!rs.next()){
			  return true;
			}else{
			 int compliancyRule = rs.getInt(1);
			 if (compliancyRule == 2) {
			  return false;
			 } else if (compliancyRule != 1) {
			  return true;
			 }
			 else {
			  return isInMaintenanceUserGroup;
			 }
			}
		} catch(Exception e){
			ExceptionHandlerServer.handle(e);
			return true;
		}finally{
			DbUtils.close(rs,stmt);
		}
	}
	
	
	/**
	 * True when the attribute is enforced for this user. The query matches by customer over all
	 * linked contracts; the contract ID only decides the maintenance group check and the early
	 * true for IDs of 0 or below. Rule 2 is enforced for everyone, rule 1 only outside the group,
	 * and no rule means not enforced.
	 */
	public boolean isContractAttributeEnforced(final long customerID, final long contractID, final long contractAttributeID) throws ServerArchipelException {
		PreparedStatement stmt = null;
		Connection con = Transaction.getConnection();
		ResultSet rs = null;
		String sqlStatment = null;
		boolean isInMaintenanceUserGroup = false;
		if(contractID <= 0){
			return true;
		}else{
			isInMaintenanceUserGroup = isSystemUserInMaintenanceGroup(contractID, getSysUserID());
		}
		try{
			sqlStatment = "select CC.COMPLIANCYRULE"
						  + "  from CUSTOMER CUST"
						  + " inner join CONTRACTCUSTOMER CCUST"
						  + "    on CCUST.CUSTOMER_LINK_ID = CUST.CUSTOMER_ID"
						  + " inner join CONTRACT C"
						  + "    on C.CONTRACT_ID = CCUST.CONTRACT_ID"
						  + " inner join CONTRACTCOMPLIANCY CC"
						  + "    on CC.CONTRACT_ID = C.CONTRACT_ID"
						  + " where CC.CONTRACTATTRIBUTE_ID = ?"
						  + "   and (CC.COMPLIANCYRULE = ? or CC.COMPLIANCYRULE = ? )"
					  	  + "    and CUST.CUSTOMER_ID = ?";
			stmt = con.prepareStatement(sqlStatment);
			int index = 1;
			stmt.setLong(index++, contractAttributeID);
			stmt.setInt(index++, 2);
			stmt.setInt(index++, 1);
			stmt.setLong(index++, customerID);
			rs = stmt.executeQuery();
			if(!rs.next()){
			  return false;
			}else{
				int compliancyRule = rs.getInt(1);
				if (compliancyRule == 2) {
					return true;
				} else return compliancyRule == 1 &&
					 !isInMaintenanceUserGroup;
			}
		} catch(Exception e){
			ExceptionHandlerServer.handle(e);
			return false;
		}finally{
			DbUtils.close(rs,stmt);
		}
	}
	
	
	
	public Map<String, String> getDescriptionAndCodeForContract(final long contractID) throws ServerArchipelException {
		PreparedStatement stmt = null;
		Connection con = Transaction.getConnection();
		ResultSet rs = null;
		String sqlStatment = null;
		try{
			sqlStatment = "select C.DESCRIPTION, C.CODE from CONTRACT C where C.CONTRACT_ID = ?";
			stmt = con.prepareStatement(sqlStatment);
			stmt.setLong(1, contractID);
			rs = stmt.executeQuery();
			if(rs.next()) {
				// The one-entry map has the description as key and the code as value; an unknown
				// contract gives an empty map.
				return Collections.singletonMap(rs.getString(1), rs.getString(2));
			}
		}catch(Exception e){
			ExceptionHandlerServer.handle(e);
		}finally{
			DbUtils.close(rs,stmt);
		}
		return Collections.emptyMap();
	}
	
	/**
	 * Sets the flag that allows non-contract special charges on one contract and stamps the user
	 * and time.
	 */
	public void updateContractForSpecialCharges(long contractID, boolean allowNonContractSpecialCharges) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		String sqlStatement = null;
		try{
			sqlStatement = "update CONTRACT C" 
						  + "    set C.ALLOWNONCONTRACTSPECCHRG = ?, C.SYSTEMUSER_ID = ?, C.TIMESTAMP = ? "
						  + " where C.CONTRACT_ID = ? ";
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			String noNonContractSpecialCharges = allowNonContractSpecialCharges ? "Y" : "N";
			stmt.setString(index++, noNonContractSpecialCharges);
			stmt.setLong(index++, getSession().getSysUserProfile().getID());
			stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
			stmt.setLong(index++, contractID);
			stmt.executeUpdate();
		}catch(SQLException e){
			ExceptionHandlerServer.handle(e);
		}finally{
			DbUtils.close(stmt);
		}
	}

	/**
	 * Returns the earliest-ending category 3 contract linked to the customer that ends after the
	 * given invoice date, or 0 when there is none.
	 */
	public long getPrimaryContractForCustomerID(final long customerID, final Date originalInvoiceDate) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		String sqlStatement = null;
		ResultSet rs = null;
		long contractID = 0;
		try {
			sqlStatement = 
				"select C.CONTRACT_ID"
				+"   from CONTRACT C"
				+"  inner join CONTRACTCUSTOMER CC"
				+"     on CC.CONTRACT_ID = C.CONTRACT_ID"
				+"  where CC.CUSTOMER_LINK_ID = ? "
				+"   and C.ENDDATE > ? "
				+"   and C.CATEGORY = ?" 
				+" order by C.ENDDATE";
			stmt = con.prepareStatement(sqlStatement);
			int index=1;
			stmt.setLong(index++, customerID);
			// Parameters 2 and 3 are bound by their fixed positions, so the index variable only
			// covers parameter 1.
			stmt.setDate(2, originalInvoiceDate);
			stmt.setInt(3, 3);
			rs = stmt.executeQuery();
			if (rs.next()) {
				contractID = rs.getLong(1);
			} 
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return contractID;
	}

	
	/**
	 * Copies the contract's gain and lost reasons, competitors and both sales employees into a new
	 * ContractCustomerGainLoss, with null for unset IDs. It returns null when the contract does
	 * not exist.
	 */
	public ContractCustomerGainLoss createContractCustomerGainLossFromContractInfo(long id) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sql = null;
		try{
			sql = "select C.GAINREASON_ID,       \r\n" +
				  		"       C.GAINCOMPETITOR_ID,  \r\n" +
				  		"       C.LOSTREASON_ID,      \r\n" + 
				  		"       C.LOSTCOMPETITOR_ID,  \r\n" +
				  		"       C.SALESEMPLOYEE_ID,   \r\n" +
				  		"       C.SALESEMPLOYEE2_ID   \r\n" +
				  		"  from CONTRACT C            \r\n" +
				  		" where C.CONTRACT_ID = ? ";
			stmt = con.prepareStatement(sql);
			stmt.setLong(1, id);
			rs = stmt.executeQuery();
			if(!rs.next())
				return null;
			int index = 1;
			ContractCustomerGainLoss contractcustomergainloss = new ContractCustomerGainLoss();
			long id1 = rs.getLong(index++);
			if(rs.wasNull())
				contractcustomergainloss.setGainReason(null);
			else
				contractcustomergainloss.setGainReason(new GainLostReason(id1));
			long id2 = rs.getLong(index++);
			if(rs.wasNull())
                contractcustomergainloss.setGainCompetitor(null);
            else
                contractcustomergainloss.setGainCompetitor(new Competitor(id2));
			long id3 = rs.getLong(index++);
			if(rs.wasNull())
                contractcustomergainloss.setLostReason(null);
            else
                contractcustomergainloss.setLostReason(new GainLostReason(id3));
			long id4 = rs.getLong(index++);
			if(rs.wasNull())
				contractcustomergainloss.setLostCompetitor(null);
			else
				contractcustomergainloss.setLostCompetitor(new Competitor(id4));
			long id5 = rs.getLong(index++);
			if(rs.wasNull())
            	contractcustomergainloss.setSalesEmployee(null);
            else
            	contractcustomergainloss.setSalesEmployee(new Employee(id5));
			long id6 = rs.getLong(index++);
			if(rs.wasNull())
				contractcustomergainloss.setSalesEmployee2(null);
			else
				contractcustomergainloss.setSalesEmployee2(new Employee(id6));   
			return contractcustomergainloss;
		}catch(SQLException sqe){
			ExceptionHandlerServer.handle(sqe);
			return null;
		}finally{
			DbUtils.close(rs,stmt);
		}
	}
	
	public int callResetCompliancyLinksProcedure(String contractCode) throws ServerArchipelException {
		CallableStatement stmt = null;
		Connection conn = Transaction.getConnection();
		int errorsNumber = 0;
		try {
			// Calls the stored procedure with the contract code and the current user. It reads
			// back an error count from out parameter 3 and a message from out parameter 4.
			stmt = conn.prepareCall("{call recreate_contract_cust_links(?, ?, ?, ?)}");
			int idx = 1;
			stmt.setString(idx++, contractCode);
			stmt.setLong(idx++, getSysUserID());
			stmt.registerOutParameter(idx++, Types.NUMERIC);
			stmt.registerOutParameter(idx, Types.VARCHAR);
			stmt.execute();
			errorsNumber = stmt.getInt(3);
			// A non-zero error count is only logged, with the procedure's message. The count is
			// still returned so that the caller can react.
			if (errorsNumber != 0) {
				ExceptionHandlerServer.handleWithLogOnly(new Exception(),
						"Error calling PDContract.callResetCompliancyLinksProcedure(" + contractCode
								+ "), error message: " + stmt.getString(4));
			}
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(stmt);
		}
		return errorsNumber;
	}
	
	/**
	 * Lists ID, code and description of all contracts with status code "20", ordered by code.
	 */
	public List<ContractDTO> getAllContractsForContractPriceUpdateComboBox() throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		String sqlStatement = null;
		ResultSet rs = null;
		List<ContractDTO> result = new ArrayList<>();
		try{
			sqlStatement = "select C.CONTRACT_ID, C.CODE, C.DESCRIPTION\r\n" + 
						   "  from CONTRACT C\r\n" + 
						   " where C.STATUS_ID = ?\r\n" + 
						   " order by C.CODE";
			stmt = con.prepareStatement(sqlStatement);
			// The status ID is looked up with the session locale here, while other methods in this
			// class use the default locale.
			stmt.setLong(1, appServerCache.getStatusID("CO", "20", getSession().getLocale()));
			rs = stmt.executeQuery();
			while (rs.next()) {
				int index = 1;
				ContractDTO contract = new ContractDTO();
				contract.setID(rs.getLong(index++));
				contract.setCode(rs.getString(index++));
				contract.setDescription(rs.getString(index));
				result.add(contract);
			}
		}catch(SQLException e){
			ExceptionHandlerServer.handle(e);
		}finally{
			DbUtils.close(rs,stmt);
		}
		return result;
	}

}
