package obvatia.dal.contract;
import obvatia.bl.Main;
import obvatia.bl.PersistentObject;
import obvatia.bl.contract.ContractCompliancyEmblemTemplateProcessing;
import obvatia.bl.contract.ContractCompliancyWearerFunctionProcessing;
import obvatia.bl.contract.ContractCustomer;
import obvatia.bl.customer.CustomerCashDelayCharge;
import obvatia.bl.customer.CustomerExchangeCharge;
import obvatia.bl.customer.CustomerPrepCharge;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.dal.billing.PDCustomerSpecialCharge;
import obvatia.dal.customer.PDCustomerCashDelayCharge;
import obvatia.dal.customer.PDCustomerExchangeCharge;
import obvatia.dal.customer.PDCustomerPrepCharge;
import obvatia.dto.DTOActiveDesc;
import obvatia.dto.contract.DTOCustomerContractCompliancy;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSCollectionsUtils;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.stereotype.Repository;

@Repository
public class PDContractCustomer extends PDPOChild<ContractCustomer> {

    private PDCustomerSpecialCharge pdCustomerSpecialCharge;
    private PDCustomerExchangeCharge pdCustomerExchangeCharge;
    private PDCustomerPrepCharge pdCustomerPrepCharge;
    
    /**
     * Checks for compliancy for all customers in the contract with the contract's
     * configuration.
     * @param contractID
     * @return Compliancy list of customers.
     * @throws ServerArchipelException
     */
    public ArrayList<DTOCustomerContractCompliancy> getCustomerContractCompliancyList(long contractID)
            throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList<DTOCustomerContractCompliancy> customerCompliancyList = new ArrayList<>();
        List<DTOCustomerContractCompliancy> custWithPrepCharge = new ArrayList<>();
        List<DTOCustomerContractCompliancy> custWithCashDelayCharge = new ArrayList<>();
        List<DTOCustomerContractCompliancy> custWithExchangeCharge = new ArrayList<>();
        try {
            long languageID = getSession().getCurrentLanguage().getID();
            String sqlStatement = "  \tselect CC.CUSTOMER_LINK_ID, CC.ENDDATE, CC.STARTDATE, C.CUSTOMERNUMBER, C.NAME, CBI.SENDSTATEMENTBYEMAIL, CBI.PAYMENTTERMS_ID, "
                    + "\t\t\t\t(select PT.CODE from PAYMENTTERMS PT where PT.PAYMENTTERMS_ID = CBI.PAYMENTTERMS_ID),    "
                    + "\t\tCBI.FINANCECHARGEPUTON, CBI.SENDSTATEMENT, CBI.STATEMENTFREQUENCY_ID, "
                    + "\t\t\t\t(select SFR.INVOICEFREQUENCYNUMBER from INVOICEFREQUENCY SFR where SFR.INVOICEFREQUENCY_ID = CBI.STATEMENTFREQUENCY_ID), "
                    + "\t\t\t\tCBI.ATTACHINVOICECOPIES, CBI.STATEMENTPERCUSTOMER, CBI.FINANCECHARGEDAYS, C.INVOICEFREQUENCY_ID, "
                    + "\t\t\t\t(select IFR.INVOICEFREQUENCYNUMBER from INVOICEFREQUENCY IFR where IFR.INVOICEFREQUENCY_ID = C.INVOICEFREQUENCY_ID), "
                    + getCFsDescriptionSubSelect("C.INVOICEFREQUENCY_ID", "INVOICEFREQUENCY", String.valueOf(languageID)) + ", "
                    + "\t\t\t\tC.MINIMUMINVOICEAMOUNT, CBCI.STARTDATE, CBCI.ENDDATE, CBCI.DESCRIPTION, CBCS.STARTDATE, CBCS.ENDDATE, CBCS.DESCRIPTION, "
                    + "\t\t\t\tCC.SYSTEMUSER_ID, CC.TIMESTAMP, "
                    + "\t\t\tCBI.CUSTOMER_ID, CBCI.CUSTOMER_ID, CBCS.CUSTOMER_ID, "
                    + "\t\t\tC.ALLOWAUTOMATICSALES, C.NAMELABELLAYOUT_ID, C.SPLITINVOICESPERACTIVITY, C.CHARGELOSSFORPOOLITEMS, C.CHARGELOSSUNIQUEPOOLDAYS, "
                    + "\t\t\tC.CUSTOMERRELATED, C.SOILCOUNT, C.INTERNETORDERING, CEI.RAATEMPLATEHEADER_ID,"
                    + "\t\t (select MAATH.CODE from MAATEMPLATEHEADER MAATH where MAATH.MAATEMPLATEHEADER_ID = CEI.RAATEMPLATEHEADER_ID),  "
                    + "\t\tC.CUSTOMGARMENTCHARGE, C.CHARGEREPAIRS, C.CHARGEREPAIRCOG, C.VARIABLESERVICES, C.CHARGERESIDUALVALUE, C.CHARGELOSSCHARGE, C.USEPRODSIZESURCHARGEPRICING, "
                    + "\t\t\tCBP.MATERIALMAINTENANCEPERCENTAGE, CBP.MATERIALLOSSPERCENTAGE, CBP.MBYOPPERCENTAGE, CBP.GARMENTLOSSPERCENTAGE, CBP.GARMENTSETUP, CBP.GARMENTMAINTENANCE, CBP.GARMENTLOSS, CBP.GARMENTREPAIR, CBP.GARMENTEMBLEM, "
                    + "     C.AUTOSOILPERCENTAGE, C.POREQUIRED, C.GARMENTRENTSPECIFICATION, CEI.SPECIALSIZECHARGE, CEI.MERCHANDISEBUYOUTCHARGE, "
                    + "\t\t\tC.PAYMENTTYPE, CBI.GENERATEPAYMENT, CUSTCCCS.CREDITCARDCHARGESCHEDULE_ID, C.CHARGEPRECHARGES, C.CASHDELAYCHARGE, CEI.CHARGEEXCHANGECHARGE, CGC.NOEMBLEMCHARGE1STINVOICE, CGC.NOPREPCHARGE1STINVOICE, "
                    + "\t\t\tCGEN.NONGARMENTCHARGERESIDUALVALUE, CGEN.NONGARMENTCHARGELOSSCHARGE, "
                    + "\t\t\tCGC.CHARGERENTFORLOSS " + "   from CONTRACTCUSTOMER CC, CUSTOMER C "
                    + "\t\t\t\t\t\tleft outer join CUSTOMERBILLINGINFO CBI on C.CUSTOMER_ID = CBI.CUSTOMER_ID "
                    + "\t\t\t\t\t\tleft outer join CUSTOMERBILLINGCOMMENT CBCI on C.CUSTOMER_ID = CBCI.CUSTOMER_ID and CBCI.TYPE = ? "
                    + "\t\t\t\t\t\tleft outer join CUSTOMERBILLINGCOMMENT CBCS on C.CUSTOMER_ID = CBCS.CUSTOMER_ID and CBCS.TYPE = ? "
                    + "\t\t\t\t\t\tleft outer join CUSTOMERBUDGETPROTECTION CBP on C.CUSTOMER_ID = CBP.CUSTOMER_ID "
                    + "\t\t\t\t\t\tleft outer join CUSTOMEREXTRAINFO CEI on C.CUSTOMER_ID = CEI.CUSTOMER_ID "
                    + "\t\t\t\t\t\tleft outer join CUSTOMERGARMENTCHARGES CGC on C.CUSTOMER_ID = CGC.CUSTOMER_ID "
                    + "\t\t\t\t\t\tleft outer join CUSTOMERGENERAL CGEN on C.CUSTOMER_ID = CGEN.CUSTOMER_ID "
                    + "\t\t\t\t\t\tleft outer join CUSTOMERCCCHARGESCHEDULE CUSTCCCS on CUSTCCCS.CUSTOMER_ID = C.CUSTOMER_ID     "
                    + "\twhere CC.CONTRACT_ID = ?  "
                    + "\t\t\tand CC.CUSTOMER_LINK_ID = C.CUSTOMER_ID and CC.ENDDATE >= ?";
            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            // billing comment types: 1 for the invoice comment, 2 for the statement comment
            stmt.setInt(index++, 1);
            stmt.setInt(index++, 2);
            stmt.setLong(index++, contractID);
            // Only links whose end date is today or later are returned, so links that have already
            // ended are skipped.
            stmt.setDate(index++, Date.valueOf(LocalDate.now()));
            rs = stmt.executeQuery();
            while (rs.next()) {
                // Each row adds one entry to the main list and may also add the same entry to the
                // per-charge lists, so setting prices on those lists updates the returned objects.
                readFromRSforCompliancy(rs, customerCompliancyList, custWithPrepCharge, custWithCashDelayCharge,
                        custWithExchangeCharge);
            }
        } catch (Exception e) {
            // Errors go to the handler; if it does not throw, the steps below still run on
            // whatever rows were read before the failure.
            ExceptionHandlerServer.handle(e);
        } finally {
            // The connection comes from the transaction and is not closed here; only the result
            // set and statement are.
            DbUtils.close(rs, stmt);
        }
        // Charge prices are loaded with one query per charge type for all collected customers, not
        // one per row. The lists are filled by readFromRSforCompliancy, so these steps must follow
        // the read loop.
        if (!ABSCollectionsUtils.isEmpty(custWithPrepCharge)) {
            List<Long> custIds = custWithPrepCharge.stream().map(PersistentObject::getID)
                    .collect(Collectors.toList());
            Map<Long, List<CustomerPrepCharge>> customerPrepChargeMap = pdCustomerPrepCharge
                    .loadAllByCustomerIds(custIds);
            custWithPrepCharge.stream()
                    .forEach(c -> c.setCustomerPrepChargePrices(customerPrepChargeMap.get(c.getID())));
        }
        if (!ABSCollectionsUtils.isEmpty(custWithCashDelayCharge)) {
            List<Long> custIds = custWithCashDelayCharge.stream().map(PersistentObject::getID)
                    .collect(Collectors.toList());
            Map<Long, List<CustomerCashDelayCharge>> customerDelayChargeMap = PDCustomerCashDelayCharge
                    .loadAllByCustomerIds(custIds);
            custWithCashDelayCharge.stream()
                    .forEach(c -> c.setCustomerCashDelayChargePrices(customerDelayChargeMap.get(c.getID())));
        }
        if (!ABSCollectionsUtils.isEmpty(custWithExchangeCharge)) {
            List<Long> custIds = custWithExchangeCharge.stream().map(PersistentObject::getID)
                    .collect(Collectors.toList());
            // Holds exchange charge prices despite the variable name.
            Map<Long, List<CustomerExchangeCharge>> customerDelayChargeMap = pdCustomerExchangeCharge
                    .loadAllByCustomerIds(custIds);
            custWithExchangeCharge.stream()
                    .forEach(c -> c.setCustomerExchangeChargePrices(customerDelayChargeMap.get(c.getID())));
        }
        // check for contract special charges
        List<Long> custIds = customerCompliancyList.stream().map(PersistentObject::getID).collect(Collectors.toList());
        // Every customer starts compliant with an empty description so that only customers named
        // in the special charge map are changed below; this must run before the map is applied.
        initializeCompliantForSpecialCharges(customerCompliancyList);
        Map<Long, DTOActiveDesc> nonCompliantSpecialChargesMap = pdCustomerSpecialCharge
                .hasCustomerSpecialChargePrice(custIds, contractID);
        if(!nonCompliantSpecialChargesMap.isEmpty()) {
        	// A map entry marks the customer with its active flag: active means non-compliant
        	// (group false, description shown); inactive means compliant but the description is
        	// not recorded. Customers absent from the map keep the compliant defaults.
        	customerCompliancyList.stream().forEach(c -> {
                DTOActiveDesc nonCompliantSpecialCharges = nonCompliantSpecialChargesMap.get(c.getID());
                if(nonCompliantSpecialCharges != null) {
                	c.setSpecialChargeGroup(!nonCompliantSpecialCharges.isActive());
                	if(nonCompliantSpecialCharges.isActive()) {
                    	c.setNotCompliantSpecialCharges(nonCompliantSpecialCharges.getDescription());
                	}
                }
            });
        }
        
        // check for contract emblem templates
        ContractCompliancyEmblemTemplateProcessing contractCompliancyEmblemTemplateProcessing = Main.getBean(ContractCompliancyEmblemTemplateProcessing.class);
        Map<Long, String> checkCompliancyStringByCustId = contractCompliancyEmblemTemplateProcessing.checkContractCompliancy(contractID, custIds);
        if(!checkCompliancyStringByCustId.isEmpty()) {
        	customerCompliancyList.stream().forEach(c -> {
                String checkCompliancyString = checkCompliancyStringByCustId.get(c.getID());
                c.setEmblemTemplateGroup(checkCompliancyString == null || checkCompliancyString.isEmpty());
                // A null result means the customer is left out of the compliancy table; an empty
                // string counts as compliant but is still shown.
                c.setNotCompliantInfoEmblemTemplate(checkCompliancyString == null ? "NOTSHOWINCOMPLIANCYTABLE" : checkCompliancyString);
            });
        } else {
        	// An empty result map means no customer has emblem template findings, so all are
        	// marked compliant and hidden from the table.
        	customerCompliancyList.stream().forEach(c -> {
        		c.setEmblemTemplateGroup(true);
                c.setNotCompliantInfoEmblemTemplate("NOTSHOWINCOMPLIANCYTABLE");
            });
        }
        
        // check for contract wearer functions
        ContractCompliancyWearerFunctionProcessing contractCompliancyWearerFunctionProcessing = Main.getBean(ContractCompliancyWearerFunctionProcessing.class);
        Map<Long, String> checkContractCompliancyWearerByCustId = contractCompliancyWearerFunctionProcessing.checkContractCompliancy(contractID, custIds);
        if(!checkContractCompliancyWearerByCustId.isEmpty()) {
        	customerCompliancyList.stream().forEach(c -> {
                String checkCompliancyString = checkContractCompliancyWearerByCustId.get(c.getID());
                c.setWearerFunctionGroup(checkCompliancyString == null || checkCompliancyString.isEmpty());
                // Same rule as for emblem templates: null hides the customer from the table, empty
                // counts as compliant.
                c.setNotCompliantInfoWearerFunction(checkCompliancyString == null ? "NOTSHOWINCOMPLIANCYTABLE" : checkCompliancyString);
            });
        } else {
        	// An empty result map marks every customer compliant for wearer functions and hides
        	// them from the table.
        	customerCompliancyList.stream().forEach(c -> {
        		c.setWearerFunctionGroup(true);
                c.setNotCompliantInfoWearerFunction("NOTSHOWINCOMPLIANCYTABLE");
            });
        }
        return customerCompliancyList;
    }
    
    /**
     * Sets each customer to compliant for special charges with an empty description, the state
     * kept when no special charge entry is found.
     */
    private void initializeCompliantForSpecialCharges(ArrayList<DTOCustomerContractCompliancy> customerCompliancyList) {
		customerCompliancyList.stream().forEach(c -> {
    		c.setSpecialChargeGroup(true);
            c.setNotCompliantSpecialCharges("");
        });
	}

}
