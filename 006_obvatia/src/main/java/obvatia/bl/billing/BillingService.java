package obvatia.bl.billing;

import obvatia.bl.ABSModules;
import obvatia.bl.GenericService;
import obvatia.bl.Main;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.CustomerCode;
import obvatia.bl.pwb.Client;
import obvatia.bl.pwb.ClientBillingInfo;
import obvatia.bl.session.AppServerCache;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.dal.applicationaccess.PDContact;
import obvatia.dal.billing.PDARBalance;
import obvatia.dal.billing.PDARTransaction;
import obvatia.dal.billing.PDBankInstitution;
import obvatia.dal.billing.PDCashApplication;
import obvatia.dal.billing.PDCashInSummary;
import obvatia.dal.billing.PDCityCounty;
import obvatia.dal.billing.PDCreditCardTransaction;
import obvatia.dal.billing.PDCustomerBillingComment;
import obvatia.dal.billing.PDCustomerSpecialCharge;
import obvatia.dal.billing.PDInvoiceAppendix;
import obvatia.dal.billing.PDInvoiceHeader;
import obvatia.dal.billing.PDInvoiceLine;
import obvatia.dal.billing.PDInvoiceLineExtraInfo;
import obvatia.dal.billing.PDInvoiceLineType;
import obvatia.dal.billing.PDLossChargeMonitor;
import obvatia.dal.billing.PDPlantInvoiceLineType;
import obvatia.dal.billing.PDRouteControl;
import obvatia.dal.billing.PDRouteTransTypeReasonCode;
import obvatia.dal.billing.PDRouteTransaction;
import obvatia.dal.billing.PDSoilCount;
import obvatia.dal.billing.PDSoilCountLine;
import obvatia.dal.billing.PDSoilTicket;
import obvatia.dal.billing.PDSoilTicketLine;
import obvatia.dal.billing.PDStatementLine;
import obvatia.dal.billing.PDStates;
import obvatia.dal.billing.PDStop;
import obvatia.dal.billing.PDTaxGroup;
import obvatia.dal.contract.PDContract;
import obvatia.dal.contract.PDContractPrice;
import obvatia.dal.contract.PDContractPurchaseOrder;
import obvatia.dal.contract.PDCreditCardChargeSchedule;
import obvatia.dal.customer.PDCountry;
import obvatia.dal.customer.PDCurrency;
import obvatia.dal.customer.PDCustomer;
import obvatia.dal.customer.PDCustomerBillingInfo;
import obvatia.dal.customer.PDCustomerDeliveryScheme;
import obvatia.dal.customer.PDLanguage;
import obvatia.dal.customer.PDPaymentTerms;
import obvatia.dal.customer.PDProductListPerCustomer;
import obvatia.dal.customer.PDResValSchemeDefinition;
import obvatia.dal.delivery.PDBagTag;
import obvatia.dal.delivery.PDPackingNote;
import obvatia.dal.delivery.PDRouteStop;
import obvatia.dal.delivery.PDUnrelatedLoan;
import obvatia.dal.garment.PDWearerInventory;
import obvatia.dal.garment.PDWorkOrder;
import obvatia.dal.garment.PDWorkOrderLine;
import obvatia.dal.plant.PDCreditCardFixedPayDates;
import obvatia.dal.plant.PDPlant;
import obvatia.dal.product.PDProduct;
import obvatia.dal.pwb.PDClient;
import obvatia.dal.pwb.PDClientBillingInfo;
import obvatia.dal.pwb.PDClientInvoiceCategory;
import obvatia.dal.scan.PDBatchJob;
import obvatia.dal.scan.PDBatchJobContent;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.NoDataFoundException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.DatabaseSettingsCache;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSCollectionsUtils;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSServerUtils;
import obvatia.util.SelectionCriteria;
import java.sql.Date;
import java.text.MessageFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.springframework.stereotype.Service;

@Service
public class BillingService extends GenericService {
    private PDStates pdStates;
    private PDCityCounty pdCityCounty;
    private PDTaxGroup pdTaxGroup;
    private PDCustomerSpecialCharge pdCustomerSpecialCharge;
    private PDCustomerBillingComment pdCustomerBillingComment;
    private PDInvoiceLineType pdInvoiceLineType;
    private PDRouteControl pdRouteControl;
    private PDRouteStop pdRouteStop;
    private PDInvoiceHeader pdInvoiceHeader;
    private PDInvoiceLine pdInvoiceLine;
    private PDRouteTransaction pdRouteTransaction;
    private PDARTransaction pdARTransaction;
    private PDCustomer pdCustomer;
    private PDProductListPerCustomer pdProductListPerCustomer;
    private PDStatementLine pdStatementLine;
    private PDSoilTicket pdSoilTicket;
    private PDSoilTicketLine pdSoilTicketLine;
    private PDSoilCount pdSoilCount;
    private PDSoilCountLine pdSoilCountLine;
    private PDLanguage pdLanguage;
    private PDCountry pdCountry;
    private PDClient pdClient;
    private PDClientBillingInfo pdClientBillingInfo;
    private PDClientInvoiceCategory pdClientInvoiceCategory;
    private PDInvoiceAppendix pdInvoiceAppendix;
    private PDBankInstitution pdBankInstitution;
    private PDStop pdStop;
    private PDUnrelatedLoan pdUnrelatedLoan;
    private PDPaymentTerms pdPaymentTerms;
    private PDPlant pdPlant;
    private PDPackingNote pdPackingNote;
    private PDProduct pdProduct;
    private PDContact pdContact;
    private PDCustomerBillingInfo pdCustomerBillingInfo;
    private PDBatchJobContent pdBatchJobContent;
    private PDBatchJob pdBatchJob;
    private PDWorkOrder pdWorkOrder;
    private PDCashApplication pdCashApplication;
    private PDBagTag pdBagTag;
    private PDWearerInventory pdWearerInventory;
    private PDCreditCardTransaction pdCreditCardTransaction;
    private PDCurrency pdCurrency;
    private PDContractPurchaseOrder pdContractPurchaseOrder;
    private PDContract pdContract;
    private PDCreditCardChargeSchedule pdCreditCardChargeSchedule;
    private PDCreditCardFixedPayDates pdCreditCardFixedPayDates;
    private PDCustomerDeliveryScheme pdCustomerDeliveryScheme;
    private PDCashInSummary pdCashInSummary;
    private PDWorkOrderLine pdWorkOrderLine;
    private PDInvoiceLineExtraInfo pdInvoiceLineExtraInfo;
    private PDARBalance pdArBalance;
    private PDResValSchemeDefinition pdResValSchemeDefinition;
    private PDContractPrice pdContractPrice;
    private PDLossChargeMonitor pdLossChargeMonitor;
    private PDRouteTransTypeReasonCode pdRouteTransTypeReasonCode;
    private PDPlantInvoiceLineType pdPlantInvoiceLineType;

    private ServerSessionMgr serverSessionMgr;
    private AppServerCache appServerCache;
    private DatabaseSettingsCache databaseSettingsCache;
    private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

    private static final String DATE_TIME_FORMATTER_PATTERN = "yyyyMMdd'_'HH'h'mm";

    public PersistentObject getInvoiceHeader(final long id) throws ServerArchipelException{
        try{
            //to check whether invoice needs Manual Maintenance refresh
            InvoiceHeader invoiceHeader = new InvoiceHeader(id);
            InvoiceManualMaintenance invoiceManualMaintenance = Main.getBean(InvoiceManualMaintenance.class);
            invoiceManualMaintenance.refreshDBInfoForManualIH();

            pdInvoiceHeader.load(invoiceHeader);
            pdCustomer.loadCustomerInfoForInvoice(invoiceHeader.getCustomer());

            // Payment terms are loaded only when both the debtor and its billing info exist.
            if(invoiceHeader.getCustomer().getDebtor() != null && invoiceHeader.getCustomer().getDebtor().getCustomerBillingInfo() != null) {
                pdPaymentTerms.loadInfo(invoiceHeader.getCustomer().getDebtor().getCustomerBillingInfo().getPaymentTerms());
            }

            pdCustomer.loadDebtorInfoForInvoice(invoiceHeader.getDebtor());

            invoiceHeader.getCustomer().setAllSpecialCharges(pdCustomerSpecialCharge.loadAll(invoiceHeader.getCustomer().getID(), false, false, false, true, false, null));
            invoiceHeader.getCustomer().setInvoiceComment(pdCustomerBillingComment.loadInvoiceComment(invoiceHeader.getCustomer().getID()));

            if(invoiceHeader.getCustomer().getStates() != null)
                pdStates.load(invoiceHeader.getCustomer().getStates());

            if(invoiceHeader.getCustomer().getCityTaxAuthority() != null)
                pdCityCounty.load(invoiceHeader.getCustomer().getCityTaxAuthority());

            if(invoiceHeader.getCustomer().getCountyTaxAuthority() != null)
                pdCityCounty.load(invoiceHeader.getCustomer().getCountyTaxAuthority());

            // The header's client is replaced with a freshly loaded one. Name and client number
            // are still copied from the header's own client, so the invoice shows the values it
            // was issued with.
            if (invoiceHeader.getInvoiceHeaderClient() != null){
                pdCustomer.loadCustomerResidentialSettings(invoiceHeader.getCustomer());
                Client clientFromIH = invoiceHeader.getInvoiceHeaderClient().getClient();
                Client client;
                try{
                    client = pdClient.getClientByID(clientFromIH.getID());
                    client.setBillingInfo(new ClientBillingInfo(client.getID()));
                    pdClientBillingInfo.loadInfo(client.getBillingInfo());
                } catch(NoDataFoundException e){
                    client = new Client(clientFromIH.getID());
                    client.setBillingInfo(new ClientBillingInfo(client.getID()));
                    invoiceHeader.setException(new ClientNotFoundException(MessageFormat.format(getResourceBundle().getString("clientDeleted"),
                            clientFromIH.getName())));
                }
                client.setName(clientFromIH.getName());
                client.setClientNumber(clientFromIH.getClientNumber());
                if (client.getBillingInfo().getInvoiceCategory() != null){
                    pdClientInvoiceCategory.loadInfo(client.getBillingInfo().getInvoiceCategory());
                }
                client.setInvDate(invoiceHeader.getInvoiceDate());
                invoiceHeader.getInvoiceHeaderClient().setClient(client);
            }

            int ssSimpleInvoicePO = systemSettingsAndModulesMgr.getIntSettingValue("SIMPLEINVOICEPO");
            // Purchase order data is loaded only when the customer uses contracts, the contract PO
            // module is present, and the simple invoice PO setting is 0.
            if (invoiceHeader.getCustomer() != null && invoiceHeader.getCustomer().getContractUsage() != 0 && systemSettingsAndModulesMgr.hasModule(ABSModules.CONTRACTPO) && ssSimpleInvoicePO == 0)
                setDummyPOAndContractPOList(invoiceHeader);
            // This dereferences the customer without the null check used just above.
            invoiceManualMaintenance.refreshTaxableCountry(invoiceHeader.getCustomer().getID());
            return invoiceHeader;
        } catch(Exception e){
            ExceptionHandlerServer.handle(e);
        }
        return null;
    }

    public void setDummyPOAndContractPOList(final InvoiceHeader invoiceHeader) throws ServerArchipelException {
        int contractPOType = pdContract.getPurchaseOrderTypeForCustomer(invoiceHeader.getCustomer().getID());
        invoiceHeader.getCustomer().setContractPurchaseOrderType(contractPOType);

        // Only purchase order types 0 and 3 get the invoice's purchase order and the list of
        // contract POs with remaining values. Other types only have the type recorded on the
        // customer.
        if (contractPOType == 0 || contractPOType == 3) {
            invoiceHeader.setDummyPurchaseOrder(pdContractPurchaseOrder.getPurchaseOrderForInvoice(invoiceHeader.getID()));
            invoiceHeader.setContractPOList(pdContractPurchaseOrder.getListDtoContractPOWithRemainedValues(invoiceHeader.getCustomer().getID(), invoiceHeader.getInvoiceDate()));
        }
    }

    public PersistentObject getInvoiceInfoForExport(PersistentObject obj) throws ServerArchipelException {
        return pdInvoiceHeader.getInvoiceInfoForExport(obj);
    }

    public boolean checkAppendixGarmentCharges(long invHeaderID) throws ServerArchipelException{
        return pdInvoiceAppendix.checkAppendixGarmentCharges(invHeaderID);
    }

    public ArrayList checkAppendixGarmentCharges(long invHeaderID, String languageCode) throws ServerArchipelException{
        return pdInvoiceAppendix.checkAppendixGarmentCharges(invHeaderID,languageCode);
    }

    public ARAgingControlDTO getFinancialAggingInformation(final SelectionCriteria sc) throws ServerArchipelException {
        ArrayList data = null;
        Date refferenceDate = null;
        // when set, transactions dated after the reference date are left out of the aging
        boolean lowerDateOnly = false;

        try {
            // If both date conditions are present, from_date wins because it is read second. Each
            // recognised condition is removed from the criteria before the AR transactions are
            // queried with it. The delinquency letter date arrives as a long, while from_date
            // arrives as a LocalDate.
            SelectionCriteria.ConditionObject co = sc.getConditionForField("from_date_report_delinquency_letter");
            if (co != null) {
                refferenceDate = ABSDateUtils.fromLongToDate((Long) co.getValue());
                sc.removeCondition(co);
            }

            co = sc.getConditionForField("from_date");
            if (co != null) {
                refferenceDate = Date.valueOf((LocalDate) co.getValue());
                sc.removeCondition(co);
            }
            co = sc.getConditionForField("lowerDateOnly");
            if (co != null) {
                lowerDateOnly = ((Boolean) co.getValue()).booleanValue();
                sc.removeCondition(co);
            }

            data = getARTransForAragingControl(sc);

            // With no transactions this returns an empty DTO rather than null. On a handled
            // exception it returns null.
            if(data == null || data.isEmpty()) return new ARAgingControlDTO();

            return populateAgeAmounts(data, refferenceDate, lowerDateOnly);
        } catch (ServerArchipelException e) {
            ExceptionHandlerServer.handle(e);
            return null;
        }
    }

    public ARAgingControlDTO getFinancialAggingInformationForWebRCI(SelectionCriteria sc, List<ARTransaction> data) throws ServerArchipelException {
        if(ABSCollectionsUtils.isEmpty(data)) return new ARAgingControlDTO();

        Date refferenceDate = null;
        // when set, transactions dated after the reference date are left out of the aging
        boolean lowerDateOnly = false;

        try {
            // The data is supplied by the caller here, so the date conditions are only stripped
            // from the criteria and not used to query anything.
            SelectionCriteria.ConditionObject co = sc.getAndRemoveCondition("from_date");
            if (co != null) refferenceDate = Date.valueOf((LocalDate)co.getValue());

            co = sc.getAndRemoveCondition("lowerDateOnly");
            if (co != null) lowerDateOnly = ((Boolean) co.getValue()).booleanValue();

            return populateAgeAmounts(data, refferenceDate, lowerDateOnly);
        } catch (ServerArchipelException e) {
            ExceptionHandlerServer.handle(e);
            // This cast from an empty list to the DTO type fails at runtime whenever this path is
            // reached.
            return (ARAgingControlDTO) Collections.emptyList();
        }
    }

    /**
     * Errors are only logged, so the caller receives null both on failure and when nothing is
     * found.
     */
    public ARAgingControlDTO getFinancialAggingInformationForExternalARTable(final long customerId){
        ARAgingControlDTO arbalance = null;
        try {
            arbalance = pdArBalance.getARAgingBalanceFromExternalSource(customerId);
        } catch (Exception ex) {
            ExceptionHandlerServer.handleWithLogOnly(ex, "Error getting ARAging Data for customerID "+customerId);
        }

        return arbalance;
    }

    public ARAgingControlDTO populateAgeAmounts(List data, Date refferenceDate, boolean lowerDateOnly) throws ServerArchipelException {
        if(data == null || data.isEmpty()) return new ARAgingControlDTO();
        // Without a reference date the aging runs against today. The reference date also only sets
        // the month for the month based start dates.
        Date currentDate = refferenceDate == null ? Date.valueOf(LocalDate.now()) : refferenceDate;
        Date dueDateMin = null;

        boolean isAMM = CustomerCode.AMM.getCode().equalsIgnoreCase(databaseSettingsCache.getCompanyShortName());

        ARAgingControlDTO arAgingControlDTO = new ARAgingControlDTO();

        Date startDate = null;
        Date startDate30 = null;
        Date startDate60 = null;
        Date startDate90 = null;

        int currentMonth = ABSDateUtils.getMonthNumber(currentDate);
        int currentYear = ABSDateUtils.getYearNumber(currentDate);
        // Any method value other than 1 or 2 falls through to due date based aging.
        int settingAragingMethod = getARAggingMethod();

        // 2: month based aging
        if(settingAragingMethod == 2){
            startDate = getStartDate(1,currentMonth,currentYear);
            startDate30 = getStartDate(2,currentMonth,currentYear);
            startDate60 = getStartDate(3,currentMonth,currentYear);
            startDate90 = getStartDate(4,currentMonth,currentYear);
        }

        for(Iterator it = data.iterator();it.hasNext();){
            ARTransaction at = (ARTransaction)it.next();
            // The open amount is the original amount minus what has already been applied. Debits
            // and credits both go through this, and a fully applied transaction adds zero to its
            // bucket.
            double amount = at.getAmount() - at.getTotalAppliedAmount();
            boolean continueLoop = true;
            // 1: linear aging
            if(settingAragingMethod == 1) {
                long age;

                if(currentDate != null && at.getArtransactionDate() != null) {
                    // Age in whole days between the reference date and the transaction date, using
                    // integer division of the millisecond difference. For example, a transaction
                    // 45 days before the reference date gives an age of 45. A transaction dated
                    // after the reference date gives a negative age.
                    age = (currentDate.getTime() - at.getArtransactionDate().getTime()) / (1000 * 60 * 60 *24);
                }
                else {
                    age = 0;
                }

                // A negative age means the transaction is dated after the reference date. It is
                // skipped only when lowerDateOnly is set, and then the credit tally below is
                // skipped too.
                if(!(lowerDateOnly && age < 0)){ // exclude open invoiced
                    setArAgingControlAmountsMethodLinear(age, amount, arAgingControlDTO, at);
                }else
                    continueLoop = false;
            } else if(settingAragingMethod == 2) {
                // Under month based aging only debits are bucketed. Credits reach only the
                // unapplied total below.
                if("D".equals(at.getDebitCredit())) { // only debit
                    setArAgingControlAmountsMethodMonthBased(amount, arAgingControlDTO, startDate, startDate30, startDate60, startDate90, at);
                }
            } else {
                Date dueDate = null;

                // A transaction without an invoice ages from its own date. One with an invoice
                // ages from the invoice's payment terms due date, and it is skipped entirely,
                // including the credit tally, when that due date is null.
                if(at.getInvoiceHeader() == null)
                    dueDate = at.getArtransactionDate();
                else
                    dueDate = at.getInvoiceHeader()!=null?((InvoiceHeader)at.getInvoiceHeader()).getPaymentTermsDueDate():null;

                if(dueDate == null) continueLoop = false;
                else {
                    // The earliest due date is tracked only for this company, and it is set on the
                    // result at the end. Failures while comparing are swallowed, so a bad date
                    // leaves the running minimum unchanged.
                    if(isAMM) {
                        try {
                            Date dueDateSql = new Date(dueDate.getTime());
                            dueDateMin = dueDateMin == null ? dueDateSql : ABSServerUtils.getMinDate(dueDateMin, dueDateSql);
                        } catch (Exception e) {}
                    }
                    long days = (long) ABSDateUtils.getNoDaysInBetween(currentDate, dueDate);
                    // A due date on or after the reference date counts as current. Only an overdue
                    // debit is spread into the 30/60/90/120 buckets by its day count.
                    boolean currentDayMinor = ABSDateUtils.compareSQLDates(currentDate, dueDate) <= 0;
                    if("D".equals(at.getDebitCredit())) // only debit
                        setArAgingControlAmountsBasedOnCurrentDayMinor(amount, arAgingControlDTO, days, currentDayMinor);
                }
            }

            // Credits are summed as unapplied regardless of aging method. This only happens when
            // the transaction was not excluded above.
            if (continueLoop) {
                if("C".equals(at.getDebitCredit()))
                    arAgingControlDTO.setAmountUnapplied(arAgingControlDTO.getAmountUnapplied() + amount);
            }
        }

        if(isAMM) {
            arAgingControlDTO.setDueDateMin(dueDateMin);
        }
        return arAgingControlDTO;
    }

    private void setArAgingControlAmountsBasedOnCurrentDayMinor(double amount, ARAgingControlDTO arAgingControlDTO, long days, boolean currentDayMinor) {
        // Exactly one bucket receives the amount. When the debit is not overdue, it goes to
        // current. Otherwise it goes to 30 for up to 30 days, 60 for 31 to 60, 90 for 61 to 90,
        // and 120 beyond that. For example, a debit 45 days past due lands in the 60 bucket.
        arAgingControlDTO.setAmountCurrent(arAgingControlDTO.getAmountCurrent() +  (currentDayMinor ? amount : 0));
        arAgingControlDTO.setAmount30(arAgingControlDTO.getAmount30() + ((!currentDayMinor && days <= 30)? amount : 0));
        arAgingControlDTO.setAmount60(arAgingControlDTO.getAmount60() + ((!currentDayMinor && days > 30 && days <= 60)? amount : 0));
        arAgingControlDTO.setAmount90(arAgingControlDTO.getAmount90() + ((!currentDayMinor && days > 60 && days <= 90)? amount : 0));
        arAgingControlDTO.setAmount120(arAgingControlDTO.getAmount120() + ((!currentDayMinor && days > 90)? amount : 0));
    }

    private void setArAgingControlAmountsMethodMonthBased(double amount, ARAgingControlDTO arAgingControlDTO, Date startDate, Date startDate30, Date startDate60, Date startDate90, ARTransaction at) {
        // The start dates must run from newest to oldest, with startDate after startDate30 and so
        // on. A transaction dated after a boundary falls into the younger bucket, and a
        // transaction dated on the boundary falls into the older one. A null transaction date
        // depends on what compareSQLDates does with null.
        if (ABSDateUtils.compareSQLDates(at.getArtransactionDate(), startDate) > 0) {
            arAgingControlDTO.setAmountCurrent(arAgingControlDTO.getAmountCurrent() + amount);
        }else if(ABSDateUtils.compareSQLDates(at.getArtransactionDate(), startDate30) > 0 &&
                ABSDateUtils.compareSQLDates(at.getArtransactionDate(), startDate) <= 0) {
            arAgingControlDTO.setAmount30(arAgingControlDTO.getAmount30() + amount);
        }else if(ABSDateUtils.compareSQLDates(at.getArtransactionDate(), startDate60) > 0 &&
                ABSDateUtils.compareSQLDates(at.getArtransactionDate(), startDate30) <= 0) {
            arAgingControlDTO.setAmount60(arAgingControlDTO.getAmount60() + amount);
        }else if(ABSDateUtils.compareSQLDates(at.getArtransactionDate(), startDate90) > 0 &&
                ABSDateUtils.compareSQLDates(at.getArtransactionDate(), startDate60) <= 0) {
            arAgingControlDTO.setAmount90(arAgingControlDTO.getAmount90() + amount);
        }else if(ABSDateUtils.compareSQLDates(at.getArtransactionDate(), startDate90) <= 0) {
            arAgingControlDTO.setAmount120(arAgingControlDTO.getAmount120() + amount);
        }
    }

}
