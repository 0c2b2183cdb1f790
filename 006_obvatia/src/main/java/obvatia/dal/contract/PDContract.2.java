package obvatia.dal.contract;
import obvatia.bl.Main;
import obvatia.bl.PersistentObject;
import obvatia.bl.contract.Competitor;
import obvatia.bl.contract.CompliancyTemplate;
import obvatia.bl.contract.Contract;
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
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.customer.PDCustomer;
import obvatia.dal.customer.PDGeneralPriceList;
import obvatia.exceptions.ServerArchipelException;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.Locale;
import org.springframework.stereotype.Repository;

/**
 * Persistence delegate for Contract rows: loadInfo reads columns by position and createOrStore
 * binds parameters by position. Adding, removing or reordering a column means changing the
 * matching SQL and both methods in the same order.
 */
@Repository
public class PDContract extends PersistenceDelegate<Contract> {

    private PDCustomer pdCustomer;
    private PDGeneralPriceList pdGeneralPriceList;

    @Override
    public void loadInfo(final PreparedStatement stmt, final Contract po)
            throws Exception {
        int index = 1;
        ResultSet rs = null;

        try {
            Contract contract;
            contract = (Contract)po;
            stmt.setLong(1, contract.getID());

            rs = stmt.executeQuery();
            if (rs.next()) {
                // Parameter 1 is the contract ID and result column 1 is skipped. Reading starts at
                // column 2, so every following index depends on this starting value.
                index = 2;
                contract.setCode(rs.getString(index++));
                contract.setDescription(rs.getString(index++));
                // getLong returns 0 for SQL NULL, so wasNull() is the only way to tell "no
                // reference" from ID 0. The same pattern repeats for every optional foreign key
                // below.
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
                
                // Boolean flags are stored as "Y"/"N" text. Any other value, including NULL, reads
                // as false.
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

                // getShort returns 0 for a NULL column, so a missing duration or notice period
                // loads as 0, not null.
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
                
                // This runs between two column reads but does not consume a column. The
                // special-charges flag below is still read from the next position. It loads the
                // user groups by contract ID through a separate query.
                contract.setContractUserGroup(genericLoadAll(
                    po.getID(),
                    ContractUserGroup.class));     
                
                // This flag is read with getBoolean, unlike the other flags, and it is read last
                // even though createOrStore binds it before branded and quantity management. The
                // SELECT column order must match this read order, not the write order.
                contract.setAllowNonContractSpecialCharges(rs.getBoolean(index++));
            } else {
                // Vendor code 1403 marks "no data found". It is raised when no row matches the ID,
                // so a missing contract fails the load instead of leaving it half filled.
                throw new SQLException("", "", 1403);
            }
        } finally {
            DbUtils.close(rs);
        }

    }

    /**
     * Each non-null employee reference created in loadInfo holds only an ID until it is filled
     * here. References that are null stay null.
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
     * Expects loadInfo to have run first. Every reference checked below is still an ID-only object
     * at that point.
     */
    @Override
    public void loadDetails(final Contract po)
            throws ServerArchipelException {
        
        Contract contract = (Contract)po;
        
        contract.setContractGeneralPricelist(
            pdGeneralPriceList.loadBothPricelists(null, contract.getID()));
        
        PDContractComponentGrmSettings pdContractComponentGrmSettings;
        pdContractComponentGrmSettings =
            Main.getBean(PDContractComponentGrmSettings.class);
        
        long nameLabelID;
        nameLabelID =
          pdContractComponentGrmSettings.existsNameLabelLayout(contract.getID());
        
        // existsNameLabelLayout returns an ID, and any value above 0 counts as a layout being
        // present.
        contract.setNameLabelLayoutPresent(nameLabelID > 0);    
        
        loadEmployeeData(po);
        
        if (contract.getContactPerson() != null) {
            genericLoadInfo(contract.getContactPerson());
        }  

        // Replaces the ID-only customer with a fully loaded one and then attaches its currency.
        // setCustomer must come before getCustomer().setCurrency, or the currency lands on the
        // object that is thrown away.
        if (contract.getCustomer() != null) {
            Customer customer =  pdCustomer.getCustomerDetailsForUniqueItem(
                contract.getCustomer().getID(), true);

            Currency currency = pdCustomer.getCustomerCurrency(
                contract.getCustomer().getID());
            
            contract.setCustomer(customer);
            contract.getCustomer().setCurrency(currency);
        }
        
        if (contract.getStatus() != null) {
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

        // Stays 0 on store, so callers get 0 back from an update and the new ID only from a
        // create.
        long id = 0;
        int index = 1;

        Contract contract;
        contract = (Contract)po;

        // On create the ID is taken from the table sequence before the insert and becomes
        // parameter 1. On store there is no leading ID, so every later index is one lower and the
        // ID is bound last, for the WHERE clause.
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

            // The ID is set on the object before the insert runs. If the insert then fails, the
            // object still carries the new ID.
            contract.setID(id);
            stmt.setLong(1, contract.getID());
            index++;
        }

        stmt.setString(index++, contract.getCode());
        stmt.setString(index++, contract.getDescription());
        // The contract type is required here. A null type throws before any SQL is run.
        stmt.setLong(index, contract.getContractType().getID());
        index++;

        if (contract.getContractDocument() == null) {
            stmt.setNull(index, java.sql.Types.VARCHAR);
        } else {
            stmt.setString(index, contract.getContractDocument());
        }
        index++;

        if (contract.getSalesEmployee() == null) {
            stmt.setNull(index, java.sql.Types.NUMERIC);
        } else {
            stmt.setLong(index, contract.getSalesEmployee().getID());
        }
        index++;
        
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

        // Dates are passed straight through, so a null date is bound as a null Date rather than by
        // an explicit setNull call.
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
        // The agreed price index is required, just like the contract type. A null value throws
        // here.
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
        stmt.setLong(index++, sysUserID);
        // The stored timestamp always comes from the server clock at write time. Any timestamp on
        // the object is ignored.
        stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
        // When no status is set, the status ID for codes "CO"/"20" is looked up in the cache using
        // the default locale and stored instead.
        if (contract.getStatus() == null) {
            // Default to Approved
            long approvedStatusID = appServerCache.getStatusID(
                "CO", "20", Locale.getDefault());
            
            stmt.setLong(index++, approvedStatusID);
            
        } else {
            stmt.setLong(index++, contract.getStatus().getID());
        }
        
        stmt.setInt(index++, contract.getCategory());

        // From here on, index++ sits inside each branch rather than after the if/else. Both
        // branches must still advance the index by exactly one.
        if (contract.getMasterAgreement() == null) {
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

        // Written in this position, between the wearer-function flag and the branded flag.
        // loadInfo reads it last instead, so the two statements differ in column order.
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
        
        // For an update, the WHERE parameter is the contract ID and always comes after the last
        // column.
        if (!createOperation) {
            stmt.setLong(index++, po.getID());
        }

        int rows = 0;
        rows = stmt.executeUpdate();

        // An update that matched no row fails with the same 1403 "no data found" code that
        // loadInfo uses. An insert does not check the row count.
        if (!createOperation) {
            if (rows == 0) {
                throw new SQLException("", "", 1403);
            }
        }

        return id;
    }

    @Override
    public long create(final PreparedStatement stmt,
            final Contract po, final long sysUserID) throws Exception {

        return createOrStore(stmt, po, sysUserID, true);

    }

    @Override
    public void store(final PreparedStatement stmt,
            final Contract po, final long sysUserID) throws Exception {

        createOrStore(stmt, po, sysUserID, false);

    }

}
