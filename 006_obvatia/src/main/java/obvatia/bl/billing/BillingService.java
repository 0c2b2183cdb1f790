/*
 * Groups the server's billing work in one Spring service built on persistence helpers held as
 * fields, the settings manager and the inherited session. Invoice readers load a header or line
 * and add customer, debtor, tax, client and contract purchase order data. Aging methods sort open
 * AR amounts into current, 30, 60, 90 and 120 buckets according to the ARAGINGMETHOD setting. Cash
 * application records applications, write-offs, discounts and overpayments for one credit. Soil
 * count, route control, loss charge, card schedule and work order methods load, adjust and store
 * records. WebX route transaction changes recompute special charges, the minimum invoice and taxes
 * before header totals, in that order.
 */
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
import obvatia.bl.HelperService;
import obvatia.bl.billing.bm6.FactorsBM6;
import obvatia.bl.customer.Country;
import obvatia.bl.customer.GenericPrice;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.delivery.PackingNote;
import obvatia.dal.customer.PricesPDHelper;
import obvatia.exceptions.ExhaustedResultSetException;
import obvatia.util.ABSNumberUtils;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import obvatia.bl.garment.ReasonCode;
import obvatia.dal.Transaction;
import obvatia.dto.billing.DTOInvoiceHeaderForPrint;
import java.sql.SQLException;
import java.sql.Types;
import obvatia.bl.applicationaccess.Contact;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerBillingInfo;
import obvatia.bl.customer.CustomerLink;
import obvatia.bl.customer.DepartmentLink;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.scan.BatchJob;
import obvatia.bl.scan.BatchJobContent;
import obvatia.exceptions.RecordChangedException;
import obvatia.util.ABSResourceBundle;
import java.text.SimpleDateFormat;
import java.util.Locale;
import obvatia.bl.applicationaccess.AbsLogProcessJob;
import obvatia.bl.applicationaccess.ContextAbsLogProcessJobCreation;
import obvatia.bl.applicationaccess.LogProcessJob;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.customer.CustomerActivities;
import obvatia.bl.plant.Plant;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.ProductSize;
import obvatia.bl.product.SizeDefinition;
import obvatia.mail.MailSender;
import obvatia.util.ABSFolders;
import obvatia.util.ProxyCallbackProgressListener;
import java.io.File;
import java.time.format.DateTimeFormatter;
import java.util.Comparator;
import obvatia.bl.delivery.PackingNoteLine;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.invgen.cust.CustomerInvoiceGeneratorRouteControlUS;
import obvatia.bl.session.Session;
import obvatia.dto.billing.DTOLossChargesMonitor;
import obvatia.util.ABSStringUtils;
import obvatia.util.HelperTools;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import obvatia.bl.delivery.RouteStop;
import obvatia.bl.garment.WorkOrder;
import obvatia.dal.customer.PDResponseCodeTranslation;
import obvatia.dto.billing.DTOCashInSummary;
import obvatia.dto.webx.WorkOrderLineRouteCheckInDTO;
import obvatia.proxy.MobileAppCode;
import obvatia.util.ABSMobileUtils;
import java.time.DayOfWeek;
import java.time.YearMonth;
import java.time.temporal.TemporalAdjuster;
import java.time.temporal.TemporalAdjusters;
import obvatia.bl.customer.ResValSchemeDefinition;
import obvatia.bl.customer.ResidualValueScheme;
import obvatia.bl.garment.DTOWorkOrderSalesNotesTable;
import obvatia.dto.DTOAccountsReceivable;
import obvatia.dto.unf.PriceApprovalDTO;
import obvatia.exceptions.UniqueConstrainedException;
import obvatia.util.ExceptionHandler;
import obvatia.util.ProxyCallbackProgressListenerWithLogger;
import java.util.concurrent.atomic.AtomicInteger;
import obvatia.bl.customer.PriceListPerCustomer;
import obvatia.dto.billing.DTOBlockSettlement;
import obvatia.dto.billing.DTOMinInvoiceAmount;
import java.util.Arrays;
import java.util.Optional;
import obvatia.bl.customer.GenericSpecialChargePrice;
import obvatia.dto.billing.DTOInvoiceHeaderForInvoiceAdj;
import obvatia.dto.billing.DTOInvoiceLineForInvoiceAdj;
import obvatia.bl.applicationaccess.ReportParam;

/**
 * Registered as a Spring service; getSession, getResourceBundle, the generic load helpers and the
 * other service references used below come from the superclass chain, since they are not declared
 * here.
 */
@Service
public class BillingService extends GenericService {
    /**
     * Persistence helpers, one per table or table family the service touches. The instance keeps
     * no other per-call state, so every method works from what these helpers return and from the
     * session and settings at call time.
     */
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

    /**
     * Session, cache and settings managers. systemSettingsAndModulesMgr decides most branches in
     * this class through integer settings such as ARAGINGMETHOD and through module checks such as
     * VERTEXTAX or WSP.
     */
    private ServerSessionMgr serverSessionMgr;
    private AppServerCache appServerCache;
    private DatabaseSettingsCache databaseSettingsCache;
    private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

    /**
     * Pattern for timestamped log names: eight date digits, an underscore, the two-digit hour, the
     * letter h and the minutes.
     */
    private static final String DATE_TIME_FORMATTER_PATTERN = "yyyyMMdd'_'HH'h'mm";

    /**
     * Builds a fully populated invoice header for display or editing. Any exception goes to
     * ExceptionHandlerServer and the method then returns null, so callers such as the tax
     * recalculation must cope with a null header.
     */
    public PersistentObject getInvoiceHeader(final long id) throws ServerArchipelException{
        try{
            //to check whether invoice needs Manual Maintenance refresh
            InvoiceHeader invoiceHeader = new InvoiceHeader(id);
            // The manual maintenance bean holds cached plant and settings data; it is refreshed
            // before loading so that the later refreshTaxableCountry call and other users of the
            // bean see current values.
            InvoiceManualMaintenance invoiceManualMaintenance = Main.getBean(InvoiceManualMaintenance.class);
            invoiceManualMaintenance.refreshDBInfoForManualIH();

            // load fills the header, including the customer object it references, which the next
            // call completes with the customer fields needed on an invoice.
            pdInvoiceHeader.load(invoiceHeader);
            pdCustomer.loadCustomerInfoForInvoice(invoiceHeader.getCustomer());

            // Payment terms are loaded only when the customer has a debtor with billing info;
            // without that guard the chained getters would throw on a null.
            if(invoiceHeader.getCustomer().getDebtor() != null && invoiceHeader.getCustomer().getDebtor().getCustomerBillingInfo() != null) {
                pdPaymentTerms.loadInfo(invoiceHeader.getCustomer().getDebtor().getCustomerBillingInfo().getPaymentTerms());
            }

            pdCustomer.loadDebtorInfoForInvoice(invoiceHeader.getDebtor());

            // Special charges and the invoice comment are attached to the customer object so later
            // printing and line editing can use them without further queries.
            invoiceHeader.getCustomer().setAllSpecialCharges(pdCustomerSpecialCharge.loadAll(invoiceHeader.getCustomer().getID(), false, false, false, true, false, null));
            invoiceHeader.getCustomer().setInvoiceComment(pdCustomerBillingComment.loadInvoiceComment(invoiceHeader.getCustomer().getID()));

            // States and the city and county tax authorities are optional references; each is
            // loaded only when the customer points to one.
            if(invoiceHeader.getCustomer().getStates() != null)
                pdStates.load(invoiceHeader.getCustomer().getStates());

            if(invoiceHeader.getCustomer().getCityTaxAuthority() != null)
                pdCityCounty.load(invoiceHeader.getCustomer().getCityTaxAuthority());

            if(invoiceHeader.getCustomer().getCountyTaxAuthority() != null)
                pdCityCounty.load(invoiceHeader.getCustomer().getCountyTaxAuthority());

            // Client invoices only. The residential settings of the customer are loaded first,
            // then the client is looked up fresh instead of trusting the snapshot stored on the
            // header.
            if (invoiceHeader.getInvoiceHeaderClient() != null){
                pdCustomer.loadCustomerResidentialSettings(invoiceHeader.getCustomer());
                Client clientFromIH = invoiceHeader.getInvoiceHeaderClient().getClient();
                Client client;
                // The client and its billing info are read from the client tables by the ID kept
                // on the invoice.
                try{
                    client = pdClient.getClientByID(clientFromIH.getID());
                    client.setBillingInfo(new ClientBillingInfo(client.getID()));
                    pdClientBillingInfo.loadInfo(client.getBillingInfo());
                } catch(NoDataFoundException e){
                    // The client row no longer exists: a bare client with the same ID and empty
                    // billing info stands in, and the header carries a ClientNotFoundException
                    // with the localized clientDeleted text instead of the whole load failing.
                    client = new Client(clientFromIH.getID());
                    client.setBillingInfo(new ClientBillingInfo(client.getID()));
                    invoiceHeader.setException(new ClientNotFoundException(MessageFormat.format(getResourceBundle().getString("clientDeleted"),
                            clientFromIH.getName())));
                }
                // Name and number are taken from the header's own client data in both branches, so
                // a deleted client still prints with the identity it had on the invoice.
                client.setName(clientFromIH.getName());
                client.setClientNumber(clientFromIH.getClientNumber());
                if (client.getBillingInfo().getInvoiceCategory() != null){
                    pdClientInvoiceCategory.loadInfo(client.getBillingInfo().getInvoiceCategory());
                }
                // The client receives the invoice date, then replaces the snapshot client on the
                // header.
                client.setInvDate(invoiceHeader.getInvoiceDate());
                invoiceHeader.getInvoiceHeaderClient().setClient(client);
            }

            // Contract purchase order data is attached only when the customer uses contracts, the
            // CONTRACTPO module is present and SIMPLEINVOICEPO is 0. Any non-zero value of that
            // setting skips it.
            int ssSimpleInvoicePO = systemSettingsAndModulesMgr.getIntSettingValue("SIMPLEINVOICEPO");
            if (invoiceHeader.getCustomer() != null && invoiceHeader.getCustomer().getContractUsage() != 0 && systemSettingsAndModulesMgr.hasModule(ABSModules.CONTRACTPO) && ssSimpleInvoicePO == 0)
                setDummyPOAndContractPOList(invoiceHeader);
            // Refreshes the taxable country for this customer in the manual maintenance bean
            // before the header is returned.
            invoiceManualMaintenance.refreshTaxableCountry(invoiceHeader.getCustomer().getID());
            return invoiceHeader;
        } catch(Exception e){
            ExceptionHandlerServer.handle(e);
        }
        return null;
    }

    /**
     * Reads the customer's contract purchase order type and stores it on the customer. For types 0
     * and 3 the header also gets the purchase order linked to this invoice and the list of
     * contract purchase orders with their remaining values at the invoice date; other types leave
     * both unset.
     */
    public void setDummyPOAndContractPOList(final InvoiceHeader invoiceHeader) throws ServerArchipelException {
        int contractPOType = pdContract.getPurchaseOrderTypeForCustomer(invoiceHeader.getCustomer().getID());
        invoiceHeader.getCustomer().setContractPurchaseOrderType(contractPOType);

        if (contractPOType == 0 || contractPOType == 3) {
            invoiceHeader.setDummyPurchaseOrder(pdContractPurchaseOrder.getPurchaseOrderForInvoice(invoiceHeader.getID()));
            invoiceHeader.setContractPOList(pdContractPurchaseOrder.getListDtoContractPOWithRemainedValues(invoiceHeader.getCustomer().getID(), invoiceHeader.getInvoiceDate()));
        }
    }

    /**
     * Delegates the export lookup to the invoice header helper; the object passed in determines
     * what is filled.
     */
    public PersistentObject getInvoiceInfoForExport(PersistentObject obj) throws ServerArchipelException {
        return pdInvoiceHeader.getInvoiceInfoForExport(obj);
    }

    /**
     * True or false from the appendix helper for garment charges of one invoice header.
     */
    public boolean checkAppendixGarmentCharges(long invHeaderID) throws ServerArchipelException{
        return pdInvoiceAppendix.checkAppendixGarmentCharges(invHeaderID);
    }

    /**
     * Same check but returns the list of appendix rows, with texts in the given language.
     */
    public ArrayList checkAppendixGarmentCharges(long invHeaderID, String languageCode) throws ServerArchipelException{
        return pdInvoiceAppendix.checkAppendixGarmentCharges(invHeaderID,languageCode);
    }

    /**
     * Computes aging buckets for a selection. The pseudo conditions
     * from_date_report_delinquency_letter (epoch long), from_date (LocalDate) and lowerDateOnly
     * are read and removed first, because the AR query cannot use them as columns. An empty or
     * failed query gives an empty DTO, and a ServerArchipelException raised here gives null after
     * handling.
     */
    public ARAgingControlDTO getFinancialAggingInformation(final SelectionCriteria sc) throws ServerArchipelException {
        ArrayList data = null;
        Date refferenceDate = null;
        // when set, transactions dated after the reference date are left out of the aging
        boolean lowerDateOnly = false;

        try {
            // Removing the condition keeps it out of the query built from sc further down.
            SelectionCriteria.ConditionObject co = sc.getConditionForField("from_date_report_delinquency_letter");
            if (co != null) {
                refferenceDate = ABSDateUtils.fromLongToDate((Long) co.getValue());
                sc.removeCondition(co);
            }

            // Read after the delinquency letter date, so from_date wins when both are given.
            co = sc.getConditionForField("from_date");
            if (co != null) {
                refferenceDate = Date.valueOf((LocalDate) co.getValue());
                sc.removeCondition(co);
            }
            // The Boolean is unboxed directly; a non-Boolean value would fail the cast.
            co = sc.getConditionForField("lowerDateOnly");
            if (co != null) {
                lowerDateOnly = ((Boolean) co.getValue()).booleanValue();
                sc.removeCondition(co);
            }

            // A handled query failure returns null here, which the next test treats like no data.
            data = getARTransForAragingControl(sc);

            if(data == null || data.isEmpty()) return new ARAgingControlDTO();

            // A null reference date makes populateAgeAmounts age against today.
            return populateAgeAmounts(data, refferenceDate, lowerDateOnly);
        } catch (ServerArchipelException e) {
            ExceptionHandlerServer.handle(e);
            return null;
        }
    }

    /**
     * Same aging as getFinancialAggingInformation but on transactions already fetched by the
     * caller, so no query runs. This lets getOpenDebitARTransactions age one customer's list twice
     * with different reference dates. The conditions are removed from sc as they are read.
     */
    public ARAgingControlDTO getFinancialAggingInformationForWebRCI(SelectionCriteria sc, List<ARTransaction> data) throws ServerArchipelException {
        if(ABSCollectionsUtils.isEmpty(data)) return new ARAgingControlDTO();

        Date refferenceDate = null;
        // when set, transactions dated after the reference date are left out of the aging
        boolean lowerDateOnly = false;

        try {
            // from_date must hold a LocalDate; it becomes the SQL reference date.
            SelectionCriteria.ConditionObject co = sc.getAndRemoveCondition("from_date");
            if (co != null) refferenceDate = Date.valueOf((LocalDate)co.getValue());

            co = sc.getAndRemoveCondition("lowerDateOnly");
            if (co != null) lowerDateOnly = ((Boolean) co.getValue()).booleanValue();

            return populateAgeAmounts(data, refferenceDate, lowerDateOnly);
        } catch (ServerArchipelException e) {
            ExceptionHandlerServer.handle(e);
            return (ARAgingControlDTO) Collections.emptyList();
        }
    }

    /**
     * Reads aging balances for one customer from an external AR source. Any failure is only
     * logged, and null is returned to the caller.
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

    /**
     * Adds the open part of each transaction to one DTO. The reference date defaults to today.
     * ARAGINGMETHOD picks the rule: 1 ages by days since the transaction date, 2 by calendar month
     * starts, any other value by days past the payment terms due date. Credits that pass the
     * filters add to the unapplied amount instead of a bucket.
     */
    public ARAgingControlDTO populateAgeAmounts(List data, Date refferenceDate, boolean lowerDateOnly) throws ServerArchipelException {
        if(data == null || data.isEmpty()) return new ARAgingControlDTO();
        // With no reference date the buckets are computed as of today.
        Date currentDate = refferenceDate == null ? Date.valueOf(LocalDate.now()) : refferenceDate;
        Date dueDateMin = null;

        // Only for the AMM company code is the earliest due date collected and returned as
        // dueDateMin.
        boolean isAMM = CustomerCode.AMM.getCode().equalsIgnoreCase(databaseSettingsCache.getCompanyShortName());

        ARAgingControlDTO arAgingControlDTO = new ARAgingControlDTO();

        Date startDate = null;
        Date startDate30 = null;
        Date startDate60 = null;
        Date startDate90 = null;

        // Month and year of the reference date feed the month-based boundaries; the setting is
        // read once per call.
        int currentMonth = ABSDateUtils.getMonthNumber(currentDate);
        int currentYear = ABSDateUtils.getYearNumber(currentDate);
        int settingAragingMethod = getARAggingMethod();

        // 2: month based aging
        if(settingAragingMethod == 2){
            startDate = getStartDate(1,currentMonth,currentYear);
            startDate30 = getStartDate(2,currentMonth,currentYear);
            startDate60 = getStartDate(3,currentMonth,currentYear);
            startDate90 = getStartDate(4,currentMonth,currentYear);
        }

        // The list is raw, so each element is cast to ARTransaction; other element types would
        // throw here.
        for(Iterator it = data.iterator();it.hasNext();){
            ARTransaction at = (ARTransaction)it.next();
            // Open part of the transaction: a 100.00 debit with 40.00 applied puts 60.00 into a
            // bucket.
            double amount = at.getAmount() - at.getTotalAppliedAmount();
            boolean continueLoop = true;
            // 1: linear aging
            if(settingAragingMethod == 1) {
                long age;

                if(currentDate != null && at.getArtransactionDate() != null) {
                    // Age in whole days: the millisecond difference divided by 86,400,000. A
                    // transaction dated after the reference date gets a negative age, and a
                    // missing date on either side gives age 0.
                    age = (currentDate.getTime() - at.getArtransactionDate().getTime()) / (1000 * 60 * 60 *24);
                }
                else {
                    age = 0;
                }

                // With lowerDateOnly a negative age means the transaction lies after the reference
                // date, so it is left out entirely, its unapplied credit included. Without the
                // flag a negative age is below 30 and counts as current.
                if(!(lowerDateOnly && age < 0)){ // exclude open invoiced
                    setArAgingControlAmountsMethodLinear(age, amount, arAgingControlDTO, at);
                }else
                    continueLoop = false;
            } else if(settingAragingMethod == 2) {
                // Month-based buckets take debits only; credits still reach the unapplied total
                // below.
                if("D".equals(at.getDebitCredit())) { // only debit
                    setArAgingControlAmountsMethodMonthBased(amount, arAgingControlDTO, startDate, startDate30, startDate60, startDate90, at);
                }
            } else {
                Date dueDate = null;

                // Transactions without an invoice are due on their own transaction date; invoice
                // transactions use the invoice's payment terms due date.
                if(at.getInvoiceHeader() == null)
                    dueDate = at.getArtransactionDate();
                else
                    dueDate = at.getInvoiceHeader()!=null?((InvoiceHeader)at.getInvoiceHeader()).getPaymentTermsDueDate():null;

                // No due date at all: the transaction is skipped, including the unapplied credit
                // total.
                if(dueDate == null) continueLoop = false;
                else {
                    // The minimum is taken before the debit test, so credit due dates also count
                    // toward dueDateMin; a failure while comparing is ignored and keeps the
                    // previous minimum.
                    if(isAMM) {
                        try {
                            Date dueDateSql = new Date(dueDate.getTime());
                            dueDateMin = dueDateMin == null ? dueDateSql : ABSServerUtils.getMinDate(dueDateMin, dueDateSql);
                        } catch (Exception e) {}
                    }
                    // days is the span between the reference and due dates; currentDayMinor is
                    // true when the reference date is on or before the due date, meaning nothing
                    // is overdue yet.
                    long days = (long) ABSDateUtils.getNoDaysInBetween(currentDate, dueDate);
                    boolean currentDayMinor = ABSDateUtils.compareSQLDates(currentDate, dueDate) <= 0;
                    if("D".equals(at.getDebitCredit())) // only debit
                        setArAgingControlAmountsBasedOnCurrentDayMinor(amount, arAgingControlDTO, days, currentDayMinor);
                }
            }

            // Only transactions that were not skipped above add their credit part to the unapplied
            // amount.
            if (continueLoop) {
                if("C".equals(at.getDebitCredit()))
                    arAgingControlDTO.setAmountUnapplied(arAgingControlDTO.getAmountUnapplied() + amount);
            }
        }

        // dueDateMin stays null for other company codes.
        if(isAMM) {
            arAgingControlDTO.setDueDateMin(dueDateMin);
        }
        return arAgingControlDTO;
    }

    /**
     * Due-date buckets: an amount not yet due goes to current. Overdue amounts go by days past
     * due: up to 30 to amount30, 31 to 60 to amount60, 61 to 90 to amount90, above 90 to
     * amount120. A debit 45 days overdue adds to amount60. Every setter runs and adds 0 to the
     * buckets not chosen.
     */
    private void setArAgingControlAmountsBasedOnCurrentDayMinor(double amount, ARAgingControlDTO arAgingControlDTO, long days, boolean currentDayMinor) {
        arAgingControlDTO.setAmountCurrent(arAgingControlDTO.getAmountCurrent() +  (currentDayMinor ? amount : 0));
        arAgingControlDTO.setAmount30(arAgingControlDTO.getAmount30() + ((!currentDayMinor && days <= 30)? amount : 0));
        arAgingControlDTO.setAmount60(arAgingControlDTO.getAmount60() + ((!currentDayMinor && days > 30 && days <= 60)? amount : 0));
        arAgingControlDTO.setAmount90(arAgingControlDTO.getAmount90() + ((!currentDayMinor && days > 60 && days <= 90)? amount : 0));
        arAgingControlDTO.setAmount120(arAgingControlDTO.getAmount120() + ((!currentDayMinor && days > 90)? amount : 0));
    }

    /**
     * A transaction later than startDate is current; later than startDate30 and up to startDate is
     * amount30; likewise for 60 and 90; on or before startDate90 is amount120. The else-if chain
     * places each transaction in exactly one bucket.
     */
    private void setArAgingControlAmountsMethodMonthBased(double amount, ARAgingControlDTO arAgingControlDTO, Date startDate, Date startDate30, Date startDate60, Date startDate90, ARTransaction at) {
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

    /**
     * Age buckets for debits only: below 30 days current, 30 to 59 amount30, 60 to 89 amount60, 90
     * to 119 amount90, 120 and more amount120. An age of 75 adds the amount to amount60; a
     * negative age lands in current.
     */
    private void setArAgingControlAmountsMethodLinear(long age, double amount,
            ARAgingControlDTO arAgingControlDTO, ARTransaction at) {

        if ("D".equals(at.getDebitCredit())) {

            arAgingControlDTO.setAmountCurrent(arAgingControlDTO.getAmountCurrent() + (age < 30 ? amount : 0));
            arAgingControlDTO.setAmount30(arAgingControlDTO.getAmount30() + ((age >= 30 && age < 60) ? amount : 0));
            arAgingControlDTO.setAmount60(arAgingControlDTO.getAmount60() + ((age >= 60 && age < 90) ? amount : 0));
            arAgingControlDTO.setAmount90(arAgingControlDTO.getAmount90() + ((age >= 90 && age < 120) ? amount : 0));
            arAgingControlDTO.setAmount120(arAgingControlDTO.getAmount120() + (age >= 120 ? amount : 0));
        }
    }

    /**
     * Runs the aging query for the selection; on a ServerArchipelException the error is handled
     * and null is returned, which the callers treat as no data.
     */
    public ArrayList getARTransForAragingControl(SelectionCriteria sc) throws ServerArchipelException {
        ArrayList data = null;
        try {
            data = pdARTransaction.getARTransForAragingControl(sc);
        } catch (ServerArchipelException e) {
            data = null;
            ExceptionHandlerServer.handle(e);
        }
        return data;
    }

    /**
     * Typed variant of the aging query for WebRCI; it fails the same way, with null after
     * handling.
     */
    public List<ARTransaction> getARTransForAragingControlForWebRCI(SelectionCriteria sc) throws ServerArchipelException {
        List<ARTransaction> data = null;
        try {
            data = pdARTransaction.getARTransForAragingControlForWebRCI(sc);
        } catch (ServerArchipelException e) {
            data = null;
            ExceptionHandlerServer.handle(e);
        }
        return data;
    }

    /**
     * Reads ARAGINGMETHOD; any failure is reported and the method falls back to 1, the day-based
     * linear aging.
     */
    public int getARAggingMethod() throws ServerArchipelException {
        try {
            return (systemSettingsAndModulesMgr.getIntSettingValue("ARAGINGMETHOD"));
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex, "Error getting ARAGINGMETHOD System setting");
            return 1;
        }

    }

    /**
     * Steps back minus months from currentMonth and wraps once into the previous year: month 2
     * with minus 4 gives -2, corrected to 10 of currentYear - 1. The helper then receives month -
     * 1 and day 1. One wrap covers the minus values 1 to 4 used by populateAgeAmounts.
     */
    public Date getStartDate(int minus, int currentMonth, int currentYear) {

        int month = currentMonth - minus;
        int year = currentYear;
        if (month <= 0) {
            month = 12 + month;
            year = currentYear - 1;
        }

        return ABSDateUtils.getDateFromYearMonthDay(year, month - 1, 1);
    }

    /**
     * Log writes are skipped when no log file was given, so callers can pass null.
     */
    public void writeInLog(RALogFile log, String msg, int priority) {
        if (log != null) {
            log.write(msg, priority);
        }
    }

    /**
     * Loads the route control of a route for a delivery date. When one exists it gets its truck
     * load status from ROUTECONTROLEXTRAINFO and the totals summed from its invoice headers;
     * otherwise null is returned unchanged.
     */
    public RouteControl getRouteControlForRouteAndDate(long routeID,
            Date deliveryDate) throws ServerArchipelException {
        RouteControl routecontrol = pdRouteControl.getRouteControlForRouteAndDate(routeID,
                deliveryDate);
        if (routecontrol != null) {
            try {
                // A missing extra info row throws and the empty catch below skips both setters, so
                // the route control then carries no extra info object.
                int truckLoadStatus = (int) HelperService.getIDByCode(
                        "ROUTECONTROLEXTRAINFO", "ROUTECONTROL_ID",
                        "TRUCKLOADSTATUS", routecontrol.getID());

                routecontrol.setRouteControlExtraInfo(new RouteControlExtraInfo());
                routecontrol.getRouteControlExtraInfo().setTruckLoadStatus(truckLoadStatus);

            } catch (Exception e) {
            }
            // fill with invoice header totals
            routecontrol = pdInvoiceHeader.fillRouteControlTotalAmountsFromInvoiceHeader(routecontrol);
        }

        return routecontrol;
    }

    /**
     * Loads one invoice line and completes it for editing. A missing line throws
     * NoDataFoundException with the same text as message and detail.
     */
    public PersistentObject getInvoiceLine(long id) throws ServerArchipelException {
        InvoiceLine obj = pdInvoiceLine.getInvoiceLine(id);
        if (obj == null) {
            throw new NoDataFoundException("Invoice line does not exist!", "Invoice line does not exist!");
        }
        // The sub type description is read separately only when the line query left it empty.
        if (obj.getInvoicelineSubTypeDescription() == null) {
            obj.setInvoicelineSubTypeDescription(pdInvoiceLine.getInvoiceLineSubTypeDescription(obj.getID()));
        }
        // The manual maintenance bean is refreshed to learn whether settlement is active; the cost
        // center is loaded only when it is not.
        InvoiceManualMaintenance invoiceManualMaintenance = Main.getBean(InvoiceManualMaintenance.class);
        invoiceManualMaintenance.refreshDBInfoForManualIH();
        if (!invoiceManualMaintenance.isSettlementActive()) {
            obj.setCostCenter(pdInvoiceLine.getCostCenter(obj.getID()));
        }

        // Outside the US tax definition the stored tax group code is resolved again for the
        // taxable country, so the country-specific group replaces the stored one. If the country
        // or that group is missing, the stored group stays.
        boolean isTaxDefinitionUS = systemSettingsAndModulesMgr.isTaxDefinitionUS(getSession());
        if (obj.getTaxGroup() != null && !isTaxDefinitionUS) {
            Country country = pdCountry.getTaxableCountry();
            if (country != null) {
                TaxGroup taxGroup = pdTaxGroup.getTaxGroupForCode(obj.getTaxGroup().getCode(),
                        country.getID());
                if (taxGroup != null) {
                    obj.setTaxGroup(taxGroup);
                }
            }
        }

        // With VERTEXTAX the total tax from the line's extra info is attached as well.
        if (systemSettingsAndModulesMgr.hasModule(ABSModules.VERTEXTAX)) {
            obj.setTotalTaxInvoiceLineExtraInfo(pdInvoiceLineExtraInfo.getTotalTax(id));
        }
        return obj;
    }

    /**
     * Convenience overload that always refreshes the manual maintenance data first.
     */
    public boolean isInvoiceLineTypeDefinedForPlant(int type) throws ServerArchipelException {
        return isInvoiceLineTypeDefinedForPlant(type, true);
    }

    /**
     * Answers for the line types the manual maintenance bean tracks: 17 by its minimum invoice
     * amount method, 16 by its special charge method, 18 by its tax method. Any other type throws.
     * Passing refresh false lets a caller that has just refreshed skip the reload.
     */
    public boolean isInvoiceLineTypeDefinedForPlant(int type, boolean refresh) throws ServerArchipelException {
        InvoiceManualMaintenance invoiceManualMaintenance = Main.getBean(InvoiceManualMaintenance.class);
        if (refresh) {
            invoiceManualMaintenance.refreshDBInfoForManualIH();
        }

        if (type == 17) {
            return invoiceManualMaintenance.isMinInvAmountInvoiceLineTypeDefinedForPlant();
        } else if (type == 16) {
            return invoiceManualMaintenance.isSpecialChargeInvoiceLineTypeDefinedForPlant();
        } else if (type == 18) {
            return invoiceManualMaintenance.isTaxInvoiceLineTypeDefinedForPlant();
        } else {
            throw new ServerArchipelException("Wrong parameter: invoice line type " + type + "!", "Wrong parameter: invoice line type " + type + "!");
        }
    }

    /**
     * Builds a second product line from an existing line for the same product list per customer
     * entry, filling newInvoiceLine in place. It gets line type 8, the custom or product code and
     * description, the price found with kind 3 at today's date, and a billed quantity that is a
     * percentage of the source line's quantity. Customer, tax and special charge data are loaded
     * as needed, and the quantity fields not relevant here are cleared.
     */
    public void fillInfoForInvoiceLineProduct(InvoiceLineProduct invLine,
            InvoiceLineProduct newInvoiceLine) throws ServerArchipelException {
        newInvoiceLine.setInvoiceHeader(invLine.getInvoiceHeader());
        newInvoiceLine.setInvoiceLineType(pdInvoiceLineType.getInvoiceLineTypeForType(8));
        newInvoiceLine.setInvoiceLineSubType(0);
        // The custom code of the product list entry wins over the product code.
        newInvoiceLine.setCode(invLine.getPLPC().getCustomCode() != null
                ? invLine.getPLPC().getCustomCode() : invLine.getPLPC().getProduct().getCode());
        if (invLine.getPLPC().getCustomDescription() != null) {
            newInvoiceLine.setDescription(invLine.getPLPC().getCustomDescription());
        } else {
            // The product is loaded only when it has no description in the session language yet;
            // the custom description, when present, takes precedence anyway.
            if (invLine.getPLPC().getProduct().getDescription(getSession().getCurrentLanguage()) == null) {
                pdProduct.load(invLine.getPLPC().getProduct());
            }
            newInvoiceLine.setDescription(invLine.getPLPC().getProduct().getDescription(
                    getSession().getCurrentLanguage()).getDescription());
        }
        newInvoiceLine.setExtend(true);
        newInvoiceLine.setDiscountPercentage(0.0);

        // If no price is found the new line's price is left unchanged, and the amount below is
        // computed from it.
        PricesPDHelper pdPrices = Main.getBean(PricesPDHelper.class);
        GenericPrice genericPrice = pdPrices.findPrice(3,
                invLine.getPLPC(), Date.valueOf(LocalDate.now()), false);

        if (genericPrice != null) {
            newInvoiceLine.setPrice(genericPrice.getPrice());
        }

        // The customer is loaded fresh because the currency, country and taxable flag are used
        // below.
        pdCustomer.load(newInvoiceLine.getInvoiceHeader().getCustomer());

        // States and tax authorities are loaded only when their code is an empty string; objects
        // already carrying a code are kept as they are.
        if ((newInvoiceLine.getInvoiceHeader().getCustomer().getStates() != null) && ("".equals(
                newInvoiceLine.getInvoiceHeader().getCustomer().getStates().getCode()))) {
            pdStates.load(newInvoiceLine.getInvoiceHeader().getCustomer().getStates());
        }

        if ((newInvoiceLine.getInvoiceHeader().getCustomer().getCityTaxAuthority() != null) && ("".equals(
                newInvoiceLine.getInvoiceHeader().getCustomer().getCityTaxAuthority().getTaxAuthorityCode()))) {
            pdCityCounty.load(newInvoiceLine.getInvoiceHeader().getCustomer().getCityTaxAuthority());
        }

        if ((newInvoiceLine.getInvoiceHeader().getCustomer().getCountyTaxAuthority() != null) && ("".equals(
                newInvoiceLine.getInvoiceHeader().getCustomer().getCountyTaxAuthority().getTaxAuthorityCode()))) {
            pdCityCounty.load(newInvoiceLine.getInvoiceHeader().getCustomer().getCountyTaxAuthority());
        }

        invLine.getPLPC().setCustomer(newInvoiceLine.getInvoiceHeader().getCustomer());//make sure customer is set correctly on plpc

        double billedQty;
        // With the BILLINGMETHOD6 module and billing method 6, the percentage is the inventory
        // maintenance percentage of the current BM6 factors, or 0 when any level is missing, which
        // bills 0. Otherwise the entry's SRC percentage applies: 12 billed at 25 percent gives
        // 3.0, before roundUpAutoReplQty.
        if (systemSettingsAndModulesMgr.hasModule(ABSModules.BILLINGMETHOD6)
                && (invLine.getBillingMethod() == 6)) {
            FactorsBM6 factorsBM6PLPCLevel = pdProductListPerCustomer.getBM6CurrentFactors(invLine.getPLPC().getID());
            double srcPercentageInventory =
                    (factorsBM6PLPCLevel != null
                    && factorsBM6PLPCLevel.getLevelBM6() != null
                    && factorsBM6PLPCLevel.getLevelBM6().getInventoryMaintPerc()
                    != null) ? factorsBM6PLPCLevel.getLevelBM6().getInventoryMaintPerc().doubleValue() : 0.0;
            billedQty = invLine.getBilledQty() * srcPercentageInventory / 100.0;
        } else {
            billedQty = invLine.getBilledQty() * invLine.getPLPC().getSrcPercentageBilledQty() / 100.0;
        }
        newInvoiceLine.setBilledQty(ABSNumberUtils.roundUpAutoReplQty(billedQty));

        // Amount is billed quantity times price, rounded to the invoice decimals of the customer's
        // currency.
        newInvoiceLine.setAmount(ABSNumberUtils.round(newInvoiceLine.getBilledQty() * newInvoiceLine.getPrice(),
                newInvoiceLine.getInvoiceHeader().getCustomer().getCurrency().getInvoiceAmountDecimals()));
        newInvoiceLine.setAdjustmentReason(invLine.getAdjustmentReason());
        // With an adjustment reason, the source line's billed plus adjustment quantity is
        // converted by the SRC percentage. The new adjustment quantity is that result minus the
        // new billed quantity, and the adjustment amount is the adjusted total quantity times
        // price. Source 12 billed, -4 adjusted at 25 percent gives 2 items, so the adjustment is
        // -1 against 3 billed.
        if (invLine.getAdjustmentReason() != null) {
            double noRemainingItems = invLine.getBilledQty() + invLine.getAdjustmentBilledQty();
            long noSrcItems = ABSNumberUtils.roundUpAutoReplQty(noRemainingItems * invLine.getPLPC().getSrcPercentageBilledQty() / 100.0);
            newInvoiceLine.setAdjustmentBilledQty(noSrcItems - newInvoiceLine.getBilledQty());
            newInvoiceLine.setAdjustmentAmount(ABSNumberUtils.round((newInvoiceLine.getBilledQty() + newInvoiceLine.getAdjustmentBilledQty())
                    * newInvoiceLine.getPrice(),
                    newInvoiceLine.getInvoiceHeader().getCustomer().getCurrency().getInvoiceAmountDecimals()));
        } else {
            newInvoiceLine.setAdjustmentBilledQty(0.0);
            newInvoiceLine.setAdjustmentAmount(0.0);
        }

        // A tax group is looked up only for taxable customers, by customer, product, country and
        // the new line type.
        if (newInvoiceLine.getInvoiceHeader().getCustomer().isTaxable()) {
            newInvoiceLine.setTaxGroup(
                    pdTaxGroup.getRelatedTaxGroupForAutoReplacementInvoiceLineType(
                            newInvoiceLine.getInvoiceHeader().getCustomer().getID(),
                            invLine.getPLPC().getProduct().getID(),
                            newInvoiceLine.getInvoiceHeader().getCustomer().getCountry().getID(),
                            newInvoiceLine.getInvoiceLineType().getID()));

        }

        // Tax type 0 for the EU tax definition and for non-taxable customers under US; otherwise
        // the line type's own tax type.
        String taxDefinition = "";
        taxDefinition = systemSettingsAndModulesMgr.getStringSettingValue("TAXDEFINITION");

        if ("EU".equals(taxDefinition) || ("US".equals(taxDefinition)
                && !newInvoiceLine.getInvoiceHeader().getCustomer().isTaxable())) {
            newInvoiceLine.setTaxType(0);
        } else {
            newInvoiceLine.setTaxType(newInvoiceLine.getInvoiceLineType().getTaxType());
        }

        // Whether the line counts toward the minimum invoice follows its line type.
        newInvoiceLine.setSubjectToMinimum(newInvoiceLine.getInvoiceLineType().isIncludeInMinimumCalc());
        newInvoiceLine.setRemark(null);
        newInvoiceLine.setProcessingBusinessUnit(invLine.getProcessingBusinessUnit());
        newInvoiceLine.setTurnoverGroup(invLine.getProduct().getReplacementTurnoverGroup());

        // The special charges are computed from the line with all the fields above already set.
        newInvoiceLine.setAllSpecialCharges(getSpecialChargeCollection(newInvoiceLine));

        newInvoiceLine.setPLPC(invLine.getPLPC());
        newInvoiceLine.setProduct(invLine.getPLPC().getProduct());
        newInvoiceLine.setFinishingMethod(invLine.getPLPC().getFinishingMethod());
        newInvoiceLine.setSizeDefinition(invLine.getPLPC().getSizeDefinition());
        newInvoiceLine.setProductListPerCustomer(new ProductListPerCustomer(invLine.getPLPC().getID()));

        // Fields that come from deliveries, inventory or weighing are reset so nothing is carried
        // over from the source line.
        newInvoiceLine.setWeighingCategory(null);
        newInvoiceLine.setWearerEmployment(null);
        newInvoiceLine.setInventoryQty(0.0);
        newInvoiceLine.setInvoiceQtyColumn(0);
        newInvoiceLine.setDeliveredQty(0.0);
        newInvoiceLine.setProductGroup(invLine.getProductGroup());
        newInvoiceLine.setAbusedQuantity(0);
        newInvoiceLine.setSoilQuantity(0);
        newInvoiceLine.setSoilCountMethod(0);
        newInvoiceLine.setDelayedEvenExchange(0);
        newInvoiceLine.setReplacementPrice(0.0);
        newInvoiceLine.setQtyOverUnderUse(0.0);
        newInvoiceLine.setPriceFactor(invLine.getPriceFactor());
        newInvoiceLine.setBillingMethod(invLine.getBillingMethod());
        // The line is stamped with the current time and the session user's ID.
        newInvoiceLine.setTimestamp(Timestamp.valueOf(LocalDateTime.now()));
        newInvoiceLine.setSystemUserID(getSession().getSysUserProfile().getID());
    }

    /**
     * Convenience overload that refreshes the manual maintenance data before computing.
     */
    public List<SpecialCharge> getSpecialChargeCollection(InvoiceLine invoiceLine) throws ServerArchipelException {
        return getSpecialChargeCollection(invoiceLine, true);
    }

    /**
     * The manual maintenance bean computes the charges; refresh false reuses data a caller has
     * just loaded.
     */
    public List<SpecialCharge> getSpecialChargeCollection(InvoiceLine invoiceLine, boolean refresh) throws ServerArchipelException {
        InvoiceManualMaintenance invoiceManualMaintenance = Main.getBean(InvoiceManualMaintenance.class);
        if (refresh) {
            invoiceManualMaintenance.refreshDBInfoForManualIH();
        }
        return invoiceManualMaintenance.getSpecialChargeCollection(invoiceLine);
    }

    /**
     * Cancels an invoice together with its split-up companions. For each invoice it deletes the
     * unrelated loans recorded against its packing note of origin 5. It then cleans additional
     * info, cancels the headers, updates route control amounts and resets route control invoice
     * status for the whole group. Credit links, rebill lines, soil tickets, finance charges and
     * wearer inventory are handled only for the invoice passed in.
     */
    public void cancelInvoiceHeader(InvoiceHeader invoiceHeaderToCancel) throws ServerArchipelException {
        ArrayList routeControls = new ArrayList();
        ArrayList<InvoiceHeader> addInvoices = null;

        // Companions are looked up only for invoices with a split-up code and a customer, by
        // customer, invoice date, frequency and business unit.
        if (invoiceHeaderToCancel.getSplitUpCode() != null && invoiceHeaderToCancel.getCustomer() != null) {
            addInvoices = pdInvoiceHeader.getAddSplitUpInvoices(invoiceHeaderToCancel.getID(),
                    invoiceHeaderToCancel.getCustomer().getID(),
                    invoiceHeaderToCancel.getInvoiceDate(),
                    invoiceHeaderToCancel.getInvoiceFrequency().getID(),
                    invoiceHeaderToCancel.getInvoiceBusinessUnit().getID());
        }

        if (addInvoices == null) {
            addInvoices = new ArrayList<>();
        }
        // The invoice itself is always part of the list, appended after its companions.
        addInvoices.add(invoiceHeaderToCancel);

        for (InvoiceHeader invoiceHeader : addInvoices) {
            if (invoiceHeader.getRouteControl() != null && !routeControls.contains(invoiceHeader.getRouteControl())) {
                routeControls.add(invoiceHeader.getRouteControl());
            }

            //check if one pack note exists for this invoice. If yes, delete unrelated loans
            long packingNoteID = -1;
            // A missing packing note surfaces as ExhaustedResultSetException; the ID then stays -1
            // and the loan cleanup is skipped.
            try {
                packingNoteID = pdPackingNote.getPackingNoteIDForinvoiceAndOrigin(invoiceHeader.getID(),
                        5);
            } catch (ExhaustedResultSetException e) {
            }

            if (packingNoteID > 0) {
                PackingNote packingNote = new PackingNote(packingNoteID);
                pdPackingNote.loadInfo(packingNote);

                //delete unrelated loans
                String referenceNumber = packingNote.getReferenceNumber();
                // A blank reference number on the packing note falls back to the invoice number as
                // the loan reference.
                if (referenceNumber == null || "".equals(referenceNumber.trim())) {
                    referenceNumber = String.valueOf(invoiceHeader.getInvoiceNumber());
                }
                if (invoiceHeader.getCustomer() != null) {
                    pdUnrelatedLoan.deleteUnrelatedLoans(packingNote.getDeliveryDate(),
                            referenceNumber, invoiceHeader.getCustomer().getID());
                }
            }

        }

        // Additional info of all headers is cleaned before they are cancelled.
        pdInvoiceHeader.cleanAdditionalInfo(addInvoices, false);

        pdInvoiceHeader.cancelInvoiceHeader(addInvoices);

        pdInvoiceLine.removeCreditInvoiceLineIDFromOriginalLines(invoiceHeaderToCancel.getID());

        pdInvoiceLine.resetReBillAdjustmentLinesForCancelInvoice(invoiceHeaderToCancel.getID());

        //update logic over Routecontrol object
        pdInvoiceHeader.updateRCPrebillAndPayThisAmount(addInvoices);
        pdSoilTicket.deleteSoilTickets(invoiceHeaderToCancel.getInvoiceNumber());
        // The finance charge is reversed only when the invoice has finance charge lines.
        if (pdInvoiceHeader.existsInvoiceLinesFinanceCharge(invoiceHeaderToCancel.getID())) {
            pdInvoiceHeader.updateFinanceChargeForCancel(invoiceHeaderToCancel);
        }

        pdInvoiceHeader.resetRCInvoiceStatus(addInvoices);

        pdWearerInventory.updateWearerInventoryForSwingSuitInvoicing(invoiceHeaderToCancel.getID());
    }


	
	/**
	 * If invoice splitup exists for the given invoice, the splitup invoices are credited
	 * together with the original invoice.
	 * 
	 * @return the ID returned for the last credited invoice
	 * @throws ServerArchipelException
	 */
	protected long addManualCreditInvoiceHeaderAndAddInvoices(InvoiceHeader originalInvoiceHeader, final boolean restoreCutOff, final boolean createCreditInvoice, final List<String> childComments, ReasonCode creditReasonCode) throws ServerArchipelException{
		// Raw list; it ends up holding the original invoice first, then any split-up companions.
		ArrayList addInvoices = new ArrayList();
		boolean addSplitUp = true;
		
		//add split up except when creditInvoice and there already exists a credited or a parentInvoiceHeader, 
		//then ignore split up. You only credit the invoice which is forced
		if(createCreditInvoice && (originalInvoiceHeader.getParentInvoiceHeaderID()>=0 || originalInvoiceHeader.getCreditedInvoiceHeader()!=null))
			addSplitUp = false;
				
		// Companions are fetched with the extra arguments 0 and "2", unlike the lookup in
		// cancelInvoiceHeader.
		if(originalInvoiceHeader.getSplitUpCode()!=null && originalInvoiceHeader.getCustomer()!=null && addSplitUp){
			addInvoices = pdInvoiceHeader.getAddSplitUpInvoices(originalInvoiceHeader.getID(), originalInvoiceHeader.getCustomer().getID(), originalInvoiceHeader.getInvoiceDate(),originalInvoiceHeader.getInvoiceFrequency().getID(),originalInvoiceHeader.getInvoiceBusinessUnit().getID(), 0, "2");
		}
		if(addInvoices==null)
			addInvoices = new ArrayList();
		
		// Index 0 puts the original first, which the comment handling below needs to build the XXX
		// pattern before any companion is processed.
		addInvoices.add(0, originalInvoiceHeader);//add same invoice also if no splitup at all 
		
		long idIH=-1;
		Iterator it = addInvoices.iterator();
		String commentPattern = null;
		String comment = null;
		while(it.hasNext()){ //this loop will run over all the invoices in the same splitup 
			InvoiceHeader ih = (InvoiceHeader)it.next();
			//reload the invoice
			pdInvoiceHeader.load(ih);
			//Add correct invoiceNumber to each comment for all the different invoices
			if(originalInvoiceHeader.getSplitUpCode()!=null && addSplitUp && childComments!=null && childComments.get(0)!=null){//there are already comments filled in, we need to regenerate that 
				// Example: child comment "Credit of 1005" for original 1005 gives the pattern
				// "Credit of XXX", and companion 1006 then gets "Credit of 1006". A companion
				// processed without a pattern keeps the previous comment.
				if(originalInvoiceHeader.getInvoiceNumber() == ih.getInvoiceNumber()){  //for the first original invoice replace the invoiceNumber with XXX String
					commentPattern = childComments.get(0).replace( String.valueOf(originalInvoiceHeader.getInvoiceNumber()),"XXX" );					
					comment = childComments.get(0).replace( String.valueOf(originalInvoiceHeader.getInvoiceNumber()),String.valueOf(ih.getInvoiceNumber()));
				}else{ //replace the XXX String of the pattern by the invoiceNumber of this invoice
					if(commentPattern!=null)
						comment = commentPattern.replace("XXX", String.valueOf(ih.getInvoiceNumber()));
				}
				// childComments is changed in place, so after the call its first entry holds the
				// comment of the last invoice credited.
				childComments.set(0, comment);
			}
			// Each invoice is credited in its own call; the ID from the last call is the one
			// returned.
			idIH = Main.getBean(CreditInvoiceService.class).addManualCreditInvoiceHeader(ih, restoreCutOff, createCreditInvoice, childComments, creditReasonCode);
		}
		return idIH;
	}
	
	/**
	 * Applies the credit transaction on the given debits, creating write offs, discounts
	 * and, if requested, an overpayment debit.
	 * 
	 * @throws ServerArchipelException
	 */
	public void applyCash(final List<ARTransaction> debits, long parentTransactionID, double difference, boolean discount, Date applyDate, final byte cashApplicationOrigin)	throws ServerArchipelException {
		// IDs of the AR transaction types with type number 4, debit and credit: the debit type is
		// used for the overpayment, the credit type for discounts.
		long typeDebit4ID = HelperService.getIDByCode("ARTRANSACTIONTYPE","ARTRANSACTIONTYPE_ID","DEBITCREDIT","D","TYPENUMBER",4);
		long typeCredit4ID = HelperService.getIDByCode("ARTRANSACTIONTYPE","ARTRANSACTIONTYPE_ID","DEBITCREDIT","C","TYPENUMBER",4);
		
		// The same apply date and timestamp stamp every cash application of this call; without
		// applyDate both are now. A session without a user profile records -1 as user.
		Timestamp applyTimestampToday = (applyDate!=null?new Timestamp(applyDate.getTime()):Timestamp.valueOf(LocalDateTime.now()));
		long currentSystemUserID = getSession().getSysUserProfile()!=null?getSession().getSysUserProfile().getID(): -1;
		Date applyDateToday = (applyDate!=null?applyDate:Date.valueOf(LocalDate.now()));
		List<Long> debitIDs = new ArrayList<Long>();
		
		//apply the cash for all the debits
		ARTransaction at = new ARTransaction(parentTransactionID);
		// The credit also provides the currency decimals for rounding and the remit batch and
		// identification copied below.
		pdARTransaction.load(at); //get fresh DTO to get the latest appliedAmount
		int decimals = at.getCurrency().getInvoiceAmountDecimals();
    	// With 2 invoice decimals the tolerance is 10^-3 = 0.001, so an open rest within 0.001 of
    	// zero gets no write off, for negative credits too.
    	double limit = Math.pow(10, -(decimals+1));
    	
    	
		// Each debit is reloaded so its applied amount, discount and write-off type are current
		// before the cash application is recorded.
		for(ARTransaction debitARTransaction : debits){
			//reload the debit
			pdARTransaction.load(debitARTransaction);
			
			debitIDs.add(debitARTransaction.getID());
			
			// An existing application for the same debit and credit pair is increased instead of a
			// second row being created, so each pair has one application.
			CashApplication ca = pdCashApplication.getExistingCashApplication(debitARTransaction.getID(), at.getID());		
			if(ca==null){
				ca = new CashApplication();
				ca.setCreditARTransaction(at);
				ca.setDebitARTransaction(debitARTransaction);
				ca.setApplyDate(applyDateToday);
				ca.setApplyTimestamp(applyTimestampToday);
				ca.setApplySystemUserID(currentSystemUserID);
				ca.setAmount(debitARTransaction.getAppliedAmount());
				ca.setUnapplyDate(null);
				ca.setUnapplyTimestamp(null);
				ca.setUnapplySystemUserID(-1);
				ca.setUnapplied_YN(false);
				ca.setOrigin(cashApplicationOrigin);
				pdCashApplication.create(ca);
				
			}else{ //cashApplication exists already for this combination debit-credit, so we need to add the appliedAmount to the existing ca
				
				ca.setAmount(ca.getAmount() + debitARTransaction.getAppliedAmount());
				pdCashApplication.store(ca);	
			}
			
			
			
			//SET REMIT BATCH
			pdARTransaction.load(debitARTransaction);
			// The debit is reloaded again above, so it reflects the application just written; the
			// remit batch is written to the database only when the credit has one.
			debitARTransaction.setRemitBatch(at.getRemitBatch());   
			if(at.getRemitBatch()!=null){
				pdARTransaction.updateRemitBatchForARTrans(debitARTransaction.getID(), at.getRemitBatch().getID());
			}
			                                                                                 
			
	    
	        //WRITE OFF
	        pdARTransaction.loadInfo(at);
	        // appliedAmount is the debit's total applied amount after the reloads. A write-off
	        // follows only when amount minus applied and discount lies outside plus or minus
	        // limit: with 2 decimals, a 100.00 debit with 99.95 applied leaves 0.05, above 0.001.
	        double appliedAmount = debitARTransaction.getTotalAppliedAmount();
			

			//check if there is something large (cent) left open, if so: then make write off for the remaining/open part of the debit:
	        if(!(debitARTransaction.getAmount() - (appliedAmount+debitARTransaction.getDiscount()) >  limit) && !(debitARTransaction.getAmount() - (appliedAmount+debitARTransaction.getDiscount()) <  -limit) ){ //not less then a cent left open
	        	//nothing to do, there is no writeoff to be applied
	        }else{  //more then a cent left open:
	        	// The debit amount is rounded to the currency decimals before the open difference
	        	// is taken.
	        	double openDiff = ABSNumberUtils.round(debitARTransaction.getAmount(), decimals) - (appliedAmount+debitARTransaction.getDiscount());            
		    	// A positive rest is written off; a negative rest only for a negative debit, so an
		    	// overapplied positive debit gets no write-off.
		    	if(openDiff > 0 || (openDiff < 0 && debitARTransaction.getAmount()<0)){
		    		// Without a write-off type the rest stays open on the debit.
		    		if(debitARTransaction.getWriteOff() != null){ // if writeoff is null, the openDiff is left open on the original debit invoice
		    			
		    			// The write-off is a copy of the debit turned into a credit of the debit's
		    			// write-off type for openDiff, with origin 6 and the credit's remit data
		    			// and date. Balance, parent and applied total are reset so the copy starts
		    			// unlinked, and it is applied to the debit through its own cash
		    			// application.
		    			ARTransaction arWriteOff = (ARTransaction)debitARTransaction.makeCopy();
		    			arWriteOff.setDebitCredit("C");
		    			arWriteOff.setRemitIdentification(at.getRemitIdentification());
		    			arWriteOff.setARTransactionType(debitARTransaction.getWriteOff());
		    			arWriteOff.setAmount(openDiff);
		    			arWriteOff.setOrigin(6);
		    			arWriteOff.setOriginalArtransaction(debitARTransaction.getOriginalArtransaction());
		    			arWriteOff.setARBalance(null);
		    			arWriteOff.setParentARTransaction(null);
		    			arWriteOff.setTotalAppliedAmount(0);
		    			arWriteOff.setRemitBatch(at.getRemitBatch());
		    			arWriteOff.setArtransactionDate(at.getArtransactionDate());
		    			pdARTransaction.create(arWriteOff);
			
		    			CashApplication caWriteOff = new CashApplication();
		    			caWriteOff.setCreditARTransaction(arWriteOff);
		    			caWriteOff.setDebitARTransaction(debitARTransaction);
		    			caWriteOff.setApplyDate(applyDateToday);
		    			caWriteOff.setApplyTimestamp(applyTimestampToday);
		    			caWriteOff.setApplySystemUserID(currentSystemUserID);
		    			caWriteOff.setAmount(openDiff);
		    			caWriteOff.setUnapplyDate(null);
		    			caWriteOff.setUnapplyTimestamp(null);
		    			caWriteOff.setUnapplySystemUserID(-1);
		    			caWriteOff.setUnapplied_YN(false);
		    			caWriteOff.setOrigin(cashApplicationOrigin);
		    			pdCashApplication.create(caWriteOff);
		    			
		    			
		    			// Both transactions are reloaded to pick up the amounts the new
		    			// application changed.
		    			pdARTransaction.loadInfo(debitARTransaction); //get the applied amount from cash application
		    			pdARTransaction.loadInfo(arWriteOff); //get the amounts from cashApplication
	    			}
		    	}
	        }
			
			//DISCOUNT
	        if((at.getAmount()>=0 && debitARTransaction.getDiscount()>0) || (at.getAmount()<0 && debitARTransaction.getDiscount()<0)){
	        	// A discount credit is created when the debit's discount has the same sign as the
	        	// credit: positive for a credit of 0 or more, negative for a negative credit. It
	        	// uses the type number 4 credit type and the discount rounded to the currency
	        	// decimals, applied through its own cash application.
	        	ARTransaction arDiscount = (ARTransaction)debitARTransaction.makeCopy();
	        	arDiscount.setDebitCredit("C");    	            	
	            arDiscount.setARTransactionType(new ARTransactionType(typeCredit4ID));
	            arDiscount.setAmount(ABSNumberUtils.round(debitARTransaction.getDiscount(), decimals));
	            arDiscount.setRemitBatch(at.getRemitBatch());
	            arDiscount.setARBalance(null);
	            arDiscount.setParentARTransaction(null);
	            arDiscount.setTotalAppliedAmount(0);
	            arDiscount.setRemitIdentification(at.getRemitIdentification());
	            pdARTransaction.create(arDiscount);    	            
	            
	            CashApplication caDiscount = new CashApplication();
	            caDiscount.setCreditARTransaction(arDiscount);
	            caDiscount.setDebitARTransaction(debitARTransaction);
	            caDiscount.setApplyDate(applyDateToday);
	            caDiscount.setApplyTimestamp(applyTimestampToday);
	            caDiscount.setApplySystemUserID(currentSystemUserID);
	            caDiscount.setAmount(ABSNumberUtils.round(debitARTransaction.getDiscount(), decimals));
	            caDiscount.setUnapplyDate(null);
	            caDiscount.setUnapplyTimestamp(null);
	            caDiscount.setUnapplySystemUserID(-1);
	            caDiscount.setUnapplied_YN(false);
	            caDiscount.setOrigin(cashApplicationOrigin);
	            pdCashApplication.create(caDiscount);    	            
	            
	            pdARTransaction.loadInfo(debitARTransaction); //get the applied amount from cash application
	            pdARTransaction.loadInfo(arDiscount); //get the amounts from cashApplication
	        }
		}
		
		
		//OVERPAYMENT
		if(discount) { 
			// When discount is true, an overpayment debit of type number 4 for difference,
			// rounded, is copied from the credit. It is linked to the credit by a cash application
			// in which the credit is the credit side.
			ARTransaction arOverpayment = (ARTransaction)at.makeCopy();
			
		
	        arOverpayment.setDebitCredit("D");
	        arOverpayment.setAmount(ABSNumberUtils.round(difference, decimals));
	        arOverpayment.setARTransactionType(new ARTransactionType(typeDebit4ID));
	        arOverpayment.setARBalance(null);
	        arOverpayment.setTotalAppliedAmount(0);
	        arOverpayment.setParentARTransaction(null);
	        
	        //use the highest invoiceNumber of the debits applied on this creditTransaction
	        if(debitIDs!=null && !debitIDs.isEmpty()){
	        	// The overpayment takes the highest invoice number among the debits handled in
	        	// this call; with no debits it keeps the credit's number.
	        	long maxInvoiceNumber = pdARTransaction.getMaxInvNumberForDebitsInApplyCash(debitIDs);
	        	arOverpayment.setInvoiceNumber(maxInvoiceNumber);	
	        }
	        
	        
	        // Example: remit id "R7" becomes "R7__1", "R7__1" becomes "R7__2", and a null id
	        // becomes "__1". Only one retry is made.
	        try{  //error code 1 means the remitIdentification already exists, retry with a numbered suffix
	        	pdARTransaction.create(arOverpayment);
	        }catch(Exception ex){
	        	if( ex instanceof SQLException  && ((SQLException)ex).getErrorCode()==1 ){
	        		int itemNo = 1;
	        		String remitIdentif = null;
	        		if(arOverpayment.getRemitIdentification()!=null){
	        			String ri = arOverpayment.getRemitIdentification();
	        			if(ri.lastIndexOf("__")!=-1){
	        				int suffixStart = ri.lastIndexOf("__")+2;
	        				String i =ri.substring(suffixStart,ri.length());
	        				itemNo = Integer.parseInt(i) + 1;
	        				remitIdentif = ri.substring(0, suffixStart) + itemNo;
	        				arOverpayment.setRemitIdentification(remitIdentif);
	        			}else{
	        				ri = ri + "__"+itemNo;
	        				remitIdentif = ""+ri;
	        				arOverpayment.setRemitIdentification(remitIdentif);
	        			}
	        		}else{
	        			remitIdentif = "__"+itemNo;
	        			arOverpayment.setRemitIdentification(remitIdentif);
	        		}
	        		pdARTransaction.create(arOverpayment);
	        	}else{
	        		// Any other failure rolls back the database transaction before the error is
	        		// handled.
	        		Transaction.rollback();
	        		ExceptionHandlerServer.handle(ex);	        		
	        	}	  	        	
			}
	        
	        
	        // The application uses the same rounded amount as the overpayment debit.
	        CashApplication caOverpayment = new CashApplication();
	        caOverpayment.setCreditARTransaction(at);
	        caOverpayment.setDebitARTransaction(arOverpayment);
	        caOverpayment.setApplyDate(applyDateToday);
	        caOverpayment.setApplyTimestamp(applyTimestampToday);
	        caOverpayment.setApplySystemUserID(currentSystemUserID);
	        caOverpayment.setAmount(ABSNumberUtils.round(difference, decimals));
	        caOverpayment.setUnapplyDate(null);
	        caOverpayment.setUnapplyTimestamp(null);
	        caOverpayment.setUnapplySystemUserID(-1);
	        caOverpayment.setUnapplied_YN(false);
	        caOverpayment.setOrigin(cashApplicationOrigin);
	        pdCashApplication.create(caOverpayment);
		}
	}
	

	/**
	 * @return the invoices of the statements, or null if there are none
	 * @throws ServerArchipelException
	 */
	public ArrayList<InvoiceHeader> getInvoicesToPrintForStatement(final ArrayList statements, final ArrayList<Date> printStatementCutOffDateList) 	throws ServerArchipelException {
		// Looks up each invoice number of the statements with document type argument 1 and keeps
		// the headers that load. Null numbers and failing lookups are skipped silently, so a
		// non-empty query whose lookups all fail returns an empty list, not null.
		List<Long> result = pdStatementLine.getInvoiceNumbersToPrintForStatement(statements,printStatementCutOffDateList);
		ArrayList<InvoiceHeader> invoices = null;
		if( result != null && !result.isEmpty() ){
			invoices =  new ArrayList<InvoiceHeader>();
			Iterator<Long> it = result.iterator();
			while(it.hasNext()){
				Long l = it.next();
				if(l !=null){
					long invNr = l.longValue();
					InvoiceHeader h = null;
					try{
						h = pdInvoiceHeader.getDocumentHeaderByNumber(invNr,1);
					}catch(Exception ex){
						h=null;
					}
					if(h !=null){
						invoices.add(h);	
					}				
				}												
			}
		}				
		return invoices; 
	}


	/**
	 * Statement invoices as print DTOs, with the same document type argument 1.
	 */
	public List<DTOInvoiceHeaderForPrint> getDTOInvoicesToPrintForStatement(final long statementNumber) 	throws ServerArchipelException {
		return pdInvoiceHeader.getInvoiceHeaderByStatementNumber(statementNumber,1);
	}
	
/*In the case that the user was already editing existing soilheaders and changes where made on the server side, the changes of the user would overwrite the changes made by others because it updated all properties of the header/lines where the changes of others where stored.
	 * The solution for this is only take over the changes made by the user on his screen by incrementing all changes in the lines and if individual properties of the header are modified, also for the header:
	 */	
	
	public void reloadSoilQuantities(final SoilHeader soilHeader, final int countMode)	throws ServerArchipelException {
		// Overload for the normal flow, in which bag tag handling is off.
		reloadSoilQuantities(soilHeader, countMode, false);
	}

	/**
	 * Reloads the stored header, as a soil count or soil ticket by the runtime type, together with
	 * its lines. The edited lines are merged onto the stored quantities, and the stored timestamp
	 * and user are copied onto the edited header, so a following store after a
	 * RecordChangedException can succeed.
	 */
	public void reloadSoilQuantities(final SoilHeader soilHeader, final int countMode, final boolean forBagTags)	throws ServerArchipelException {
		SoilHeader newSoilHeader = null;
		
		if(soilHeader instanceof SoilCount){
			newSoilHeader = new SoilCount(soilHeader.getID());
			pdSoilCount.loadInfo((SoilCount) newSoilHeader);
			
		}else{
			newSoilHeader = new SoilTicket(soilHeader.getID());
			pdSoilTicket.loadInfo((SoilTicket) newSoilHeader);
		}
		
		//reload the stored lines
		if(soilHeader.getAllSoilLines()!=null && !soilHeader.getAllSoilLines().isEmpty() ){ //skip this if there are no lines
			if(newSoilHeader instanceof SoilCount){
				((SoilCount)newSoilHeader).setAllSoilLines(pdSoilCountLine.loadAll(newSoilHeader.getID()));
			}else{
				newSoilHeader.setAllSoilLines(pdSoilTicketLine.loadAll(newSoilHeader.getID()));
			}
			
			//for each changed line: increment the changes on the stored quantities
			reloadSoilLines(newSoilHeader.getAllSoilLines(), soilHeader.getAllSoilLines(), 
					newSoilHeader, countMode, forBagTags);
		}
		
		soilHeader.setTimestamp(newSoilHeader.getTimestamp());
		soilHeader.setSystemUserID(newSoilHeader.getSystemUserID());
	}	
	/**
	 * For each edited line flagged 'U', finds the stored line with the same ID and rebuilds its
	 * counts. An entered value is added to the stored count, with -999 counting as 0 on either
	 * side: stored keypad 10 with 3 entered gives 13. Lines not flagged 'U' or without a stored
	 * match are left unchanged.
	 */
	public static void reloadSoilLines(List newSoilLines, List oldSoilLines, 
		SoilHeader newSoilHeader,	int countMode, boolean forBagTags){
		if(newSoilLines!=null && !newSoilLines.isEmpty()){
			SoilLine scl = null;
			SoilLine newScl = null;
			
			for(Iterator<SoilLine> it = oldSoilLines.iterator(); it.hasNext();){
				scl = it.next();
				if(scl.getDbFlag() == 'U'){
					boolean found = false;
					
					//search in the newly loaded lines the line with the same ID
					for(Iterator<SoilLine> it2 = newSoilLines.iterator(); it2.hasNext() && !found;){
						newScl = it2.next();
						// A matched stored line is removed from newSoilLines, so each stored line
						// is used once and the caller's list shrinks.
						found = newScl.getID() == scl.getID();
						if(found)
							it2.remove();
					}
					
					if (found) {
						
						// Timestamp and user come from the stored line so the edited line can be
						// stored without a record change conflict.
						scl.setSystemUserID(newScl.getSystemUserID());
						scl.setTimestamp(newScl.getTimestamp());
						if(newSoilHeader instanceof SoilCount){
							// In count mode 1 the stored abused and keypad counts replace the
							// edited ones entirely.
							if(countMode == 1){
								scl.setCountAbused(newScl.getCountAbused());
								scl.setCountKeyPad(newScl.getCountKeyPad());
							}else{
								// For soil counts the abused and keypad counts change only when a
								// value was entered; otherwise the edited line keeps its own
								// count, except that bag tags take the stored keypad count.
								if(scl.getAbused()!=-999 && scl.getAbused()!=0) //update abused cnt only if cnt is entered on screen
									scl.setCountAbused((newScl.getCountAbused()!=-999?newScl.getCountAbused():0)+(scl.getAbused()!=-999?scl.getAbused():0));
								
								if(scl.getCounted()!=-999 && scl.getCounted()!=0  ) //update counted cnt keypad only if cnt is entered on screen
									scl.setCountKeyPad((newScl.getCountKeyPad()!=-999?newScl.getCountKeyPad():0)+(scl.getCounted()!=-999?scl.getCounted():0));
								else if(forBagTags)
									scl.setCountKeyPad(newScl.getCountKeyPad());
									//NOTE: for bag tags the stored keypad count is taken over
								
								if(scl.getCountLightFrame()!=newScl.getCountLightFrame()) 
									scl.setCountLightFrame(newScl.getCountLightFrame());
								
								// For light frame and converted counts the stored value always
								// wins, so edits to these fields are replaced.
								if(scl.getCountConverted()!=newScl.getCountConverted())
									scl.setCountConverted(newScl.getCountConverted());
								
								// Heavy soil and clean return entries are added to the stored
								// counts whenever they are non-zero; -999 is not treated specially
								// here.
								if(scl.getHeavySoil()!=0)
									scl.setCountHeavySoil(newScl.getCountHeavySoil()+scl.getHeavySoil());
								
								if(scl.getCleanReturn()!=0)
									scl.setCountCleanReturn(newScl.getCountCleanReturn()+scl.getCleanReturn());
							}
						}
						else{
							// For soil tickets, when nothing was entered the stored counts are
							// taken over instead of keeping the edited ones.
							if(scl.getAbused()!=-999 && scl.getAbused()!=0) //update abused cnt only if cnt is entered on screen
								scl.setCountAbused((newScl.getCountAbused()!=-999?newScl.getCountAbused():0)+(scl.getAbused()!=-999?scl.getAbused():0));
							else
								scl.setCountAbused(newScl.getCountAbused());
							
							if(scl.getCounted()!=-999 && scl.getCounted()!=0) //update counted cnt keypad only if cnt is entered on screen
								scl.setCountKeyPad((newScl.getCountKeyPad()!=-999?newScl.getCountKeyPad():0)+(scl.getCounted()!=-999?scl.getCounted():0));
							else
							scl.setCountKeyPad(newScl.getCountKeyPad());
							
							if(scl.getCountLightFrame()!=newScl.getCountLightFrame()) 
								scl.setCountLightFrame(newScl.getCountLightFrame());
							
							if(scl.getCountConverted()!=newScl.getCountConverted())
								scl.setCountConverted(newScl.getCountConverted());
						}
					}
				}
			}
		}
	}
	
	/**
	 * Soil count routine (without garments ) 
	 * @param soilCount
	 * @param useBatchJob
	 * @param fromClient
	 * @param cleanroomBatchID
	 * @param customerContainer
	 * @param sterilizationDate
	 * @throws ServerArchipelException
	 */
    public void processCompleteSoilCount(SoilCount soilCount, boolean useBatchJob, boolean fromClient, long cleanroomBatchID, String customerContainer, long sterilizationDate) 
    throws ServerArchipelException {
        
        // Today's date is used later to test the planned delivery date and as the base for the
        // next delivery search.
        Date today = Date.valueOf(LocalDate.now());       
        try {
        	
        	// Only client calls read COUNTMODE; other callers use 0, which stores the count
        	// instead of merging it.
        	int countMode = 0;
			if (fromClient) {
				countMode = systemSettingsAndModulesMgr.getIntSettingValue("COUNTMODE");			
			}
			// Without INTERNALCALC the count is stored as one record. With it, consecutive lines
			// sharing a soil count ID form one group that is loaded and stored separately; a later
			// run of the same ID starts a new group.
			if (!hasInternalCalcModule()) {	
				this.storeOrReloadSoilCountQty(countMode, soilCount);		     	
			} else {
				// group the soil lines per soil count and store each soil count separately
				List allLines = soilCount.getAllSoilLines();
				if (allLines != null && !allLines.isEmpty()) {
					long soilCountID = -1L;
					ArrayList soilLinesTemp = new ArrayList();
					SoilCount soilCountTemp = null;
					for (int j=0 ; j<allLines.size() ;j++) {
						SoilCountLine sclTemp = (SoilCountLine)allLines.get(j);
						// A new soil count ID closes the previous group, which is stored or merged
						// before the next one is loaded.
						if (sclTemp.getSoilCount().getID() != soilCountID) {
							soilCountID = sclTemp.getSoilCount().getID();
							if (soilCountTemp != null) {
								// on a record change the quantities are reloaded from the database
								this.storeOrReloadSoilCountQty(countMode, soilCountTemp);																																					
							}							
							soilCountTemp = new SoilCount( sclTemp.getSoilCount().getID() );							 						
							pdSoilCount.loadInfo(soilCountTemp);					    															
							soilLinesTemp = new ArrayList();							
							soilCountTemp.setAllSoilLines(soilLinesTemp);
							soilLinesTemp.add(sclTemp);
						} else {
							soilLinesTemp.add(sclTemp);
						}						
					}
					// last soil count
					if (countMode != 1) {
						// The last group is stored directly, without the retry on a record change
						// used for the earlier groups.
						pdSoilCount.store(soilCountTemp);	
					} else {
						this.reloadSoilQuantities(soilCountTemp, countMode);	
					}																	
				}
			}
			// soil header processing
			Date date = Main.getBean(SettlementAndSoilCountProcessing.class).processCompleteSoilHeader(-999L, soilCount, useBatchJob && fromClient, false, cleanroomBatchID, customerContainer, ABSDateUtils.fromLongToDate(sterilizationDate));
			
			// create the batch job content			
			boolean useWsp = systemSettingsAndModulesMgr.hasModule(ABSModules.WSP);
			// Before this point the header processing has run and returned the date used below as
			// planned delivery date. With WSP, the first free batch job of the plant department
			// becomes the session's job; failing that, and only when the session has none, the
			// workstation's free job is used.
			if (useBatchJob && useWsp) {
				BatchJob bj = pdBatchJob.getFirstFreeBatchJob(getSession().getCurrentPlantDepartmentID(), -1L);						
				if (bj != null) {
					getSession().setCurrentBatchJob(bj);																
				}
				if (bj == null && getSession().getCurrentBatchJob() == null) {
					// no batch job on plant level: use the one of the current workstation
					bj = pdBatchJob.getFirstFreeBatchJob(getSession().getCurrentPlantDepartmentID(), getSession().getWorkstation().getID());
					getSession().setCurrentBatchJob(bj);
				}
				// No batch job at all throws msgNoBatchFound, which the outer catch passes to the
				// handler. A job without a workstation is given the current one and stored.
				if (getSession().getCurrentBatchJob() == null) {
				   throw new ServerArchipelException(getResourceBundle().getString("msgNoBatchFound"));					
				} else {
					// assign the current workstation to the batch job
					if (getSession().getCurrentBatchJob().getWorkstation() == null) {
						getSession().getCurrentBatchJob().setWorkstation(getSession().getWorkstation());
						pdBatchJob.store(getSession().getCurrentBatchJob());
					}
				}
			}			
			// The job is reloaded to read its current status; a closed job, status 3, only gets a
			// log line.
			if (useBatchJob && getSession().getCurrentBatchJob() != null) {
				// reload to get the current status of the batch job
				pdBatchJob.loadInfo(getSession().getCurrentBatchJob());
				// status 3 = closed
				if (getSession().getCurrentBatchJob().getStatus() != 3) {
					long id = 0L;
					try {
						// Looks up the content row for this job and the count's department; a
						// failed lookup is logged and leaves the ID at 0.
						id = HelperService.getIDByCode("BATCHJOBCONTENT", "BATCHJOBCONTENT_ID", 
								"BATCHJOB_ID", getSession().getCurrentBatchJob().getID(), "DEPARTMENT_LINK_ID", soilCount.getDistributionPoint().getDepartment().getID());
					} catch(Exception e) {			
						ExceptionHandlerServer.handleWithLogOnly(e, "Error");
					}
					BatchJobContent bjc = new BatchJobContent(id); 
					// An existing content row is marked bulk and stored; otherwise a new bulk row
					// with status 1 is created.
					if (id > 0) {
						pdBatchJobContent.load(bjc);
						bjc.setBulk(true);
						pdBatchJobContent.store(bjc);
					} else {
						bjc.setBatchJob(getSession().getCurrentBatchJob());
						bjc.setDepartment(soilCount.getDistributionPoint().getDepartment());
						bjc.setBulk(true);					
						// for client soil counts the planned delivery date has to lie after today
						if (date != null && fromClient && (ABSDateUtils.compareSQLDates(date, today) <= 0)) {
							date = null;
						}
						// Without a usable date, the next delivery date with a route stop from
						// tomorrow on, for the customer, department and delivery point, is used.
						bjc.setPlannedDeliveryDate( date != null ? date : 
							contractService.getNextDeliveryDateWithRouteStop( ABSDateUtils.getDatePlusDays(today, 1), 
									soilCount.getDistributionPoint().getDepartment().getCustomer().getID(), 
									soilCount.getDistributionPoint().getDepartment().getID(), 0, true, 
									soilCount.getDistributionPoint().getDeliveryPoint().getID()) );
						bjc.setStatus(1);
						pdBatchJobContent.create(bjc);	
					}		
				} else {
					ExceptionHandlerServer.addToLog("current batch job " + getSession().getCurrentBatchJob().getBatchNumber() + " has status closed, please check it ! ");
				}
			}						            
        } catch (ServerArchipelException ex) {
        	// Errors are handled here and not rethrown, so the caller is not told whether the
        	// count was stored.
        	ExceptionHandlerServer.handle(ex);
        }
    }
    
	/**
	 * Count mode 1 only merges the stored quantities into the edited count and stores nothing.
	 * Other modes store; on RecordChangedException the user's entries are merged onto fresh stored
	 * values and stored once more, so a second conflict propagates to the caller.
	 */
	private void storeOrReloadSoilCountQty(int countMode, SoilCount soilCountTemp)
			throws ServerArchipelException {
		if (countMode != 1) {
			try {
				pdSoilCount.store(soilCountTemp);
			} catch (RecordChangedException rce) {
				this.reloadSoilQuantities(soilCountTemp, countMode);
				pdSoilCount.store(soilCountTemp);
			}
		} else {
			this.reloadSoilQuantities(soilCountTemp, countMode);	
		}
	}

	/**
	 * Completes a bag tag soil count: stores the count, marks the bag tag sorted, releases its
	 * scan stop, sets SOILCOUNTSTATUS 2 on its route control and processes the soil header. Every
	 * failure goes to the handler, so the caller is not informed.
	 */
	public void processCompleteSoilCountBagTag(SoilCount soilCount, long customerID) throws ServerArchipelException {
        
        try {
			try {
				// On a record change the stored quantities are merged in bag tag mode, which keeps
				// the stored keypad count where none was entered, and the count is stored once
				// more.
				pdSoilCount.store(soilCount);	
			} catch (RecordChangedException rce) {
				// need to reload soil count qty before store the soil count
				this.reloadSoilQuantities(soilCount, 0, true);
				pdSoilCount.store(soilCount);
			}			
			// mark the bag tag as sorted
			pdBagTag.updateSortedBagTag(soilCount.getBagTag().getID());	
			// release the scan stop too
			pdStop.processScanBagTag(soilCount.getBagTag().getID());
			// mark the soil count as done on the route control of the bag tag
			RouteControl rc = pdBagTag.getBagTagRouteControl(soilCount.getBagTag().getID());
			// A bag tag without a route control skips the status update.
			if (rc != null ) {
				pdRouteControl.updateColumn("ROUTECONTROL", "SOILCOUNTSTATUS", rc.getID(), 2);
			}
			
			// read the RECORDONSITEINVENTORY setting
			boolean recordOnSIteInventory = false;
			// An unreadable RECORDONSITEINVENTORY setting is reported and treated as false.
			try {
				recordOnSIteInventory = systemSettingsAndModulesMgr.getBooleanSettingValue("RECORDONSITEINVENTORY");			
			} catch (Exception ex) {
				ExceptionHandlerServer.handle(ex);
			}
			Main.getBean(SettlementAndSoilCountProcessing.class).processCompleteSoilHeaderBagTag(soilCount, recordOnSIteInventory, customerID);
           		            
        } catch (Exception ex) {
        	ExceptionHandlerServer.handle(ex);
        }
    }
	
	/**
	 * check if this is the module for internal calc used
	 * @return
	 * @throws ServerArchipelException
	 */
	public boolean hasInternalCalcModule() throws ServerArchipelException {
		// Checks the INTERNALCALC module for the plant of the session's business unit. Any failure
		// is reported and counts as no module.
		boolean hasInternalCalcModule = false;
		String plantCode = null;
				
		try {
			// The plant code is looked up by business unit ID when the loaded plant lacks it.
			plantCode = getSession().getCurrentBusinessUnit().getPlant().getCode();
			
			if (plantCode == null) {
				// the current business unit is not always fully loaded, so the plant code can be null
				plantCode = pdPlant.getPlantCodeForBusinessUnit(getSession().getCurrentBusinessUnit().getID());
			}
			
		    // check by plant code if module exists
			hasInternalCalcModule = systemSettingsAndModulesMgr.hasModuleForPlant(plantCode, ABSModules.INTERNALCALC);
		} catch (Exception e) {
			hasInternalCalcModule = false;
			ExceptionHandlerServer.handle(e);
		}

		return hasInternalCalcModule;
	}
	
	
	/**
     * delete invoice and additional info
     * @param actionType
     * @param invoiceID
     * @param restore
     * @throws ServerArchipelException
     */
    public void deleteOneInvoice(int actionType, long invoiceID, boolean restore) throws ServerArchipelException {
        
        // delete the additional info for draft (1), final (2) and old final (3) invoices
        switch (actionType) {
	        case 1:
	        	pdInvoiceHeader.cleanAdditionalInfo(invoiceID);
	            break;
	        case 2:
	        	pdInvoiceHeader.cleanAdditionalInfoFinal(invoiceID, restore);
	            break;
	        case 3:
	        	pdInvoiceHeader.cleanAdditionalInfoOldFinal(invoiceID);
        }
        // The header is removed for every action type, also for values other than 1 to 3, where no
        // additional info is cleaned first.
        pdInvoiceHeader.remove(invoiceID);        
    }
	
    /**
     * Appendix check for garments still to be returned, per customer number, language and invoice.
     */
    public boolean checkAppendixToBeReturnedGarments(long customerNumber, String languageCode, long invHeaderId) throws ServerArchipelException {
		return pdInvoiceAppendix.checkAppendixToBeReturnedGarments(customerNumber, languageCode, invHeaderId);		
	}

	/**
	 * The BNL company code uses a language-aware check; every other company checks by invoice ID
	 * only.
	 */
	public boolean checkAppendixInvoiceAdditions(long invHeaderID, String languageCode) throws ServerArchipelException {
		String companyShortName = databaseSettingsCache.getCompanyShortName();
		if (CustomerCode.BNL.getCode().equalsIgnoreCase(companyShortName)) {
			// separate check for BNL
			return pdInvoiceAppendix.checkAppendixInvoiceAdditionsBNL(invHeaderID, languageCode);
		} else {
			return pdInvoiceAppendix.checkAppendixInvoiceAdditions(invHeaderID);	
		}	
	}
	
	// return the last collected ARTransaction for a specific customer
	public ARTransaction getLastCollectedARTransaction(long customerID, boolean isWMU) throws ServerArchipelException {
		// Delegates with the isWMU flag, which the persistence helper uses to choose its query.
		return pdARTransaction.getLastCollectedARTransaction(customerID, isWMU);
	}
	
	/**
	 * get additional pwb data for invoice appendix
	 * @param invoiceID
	 * @return
	 * @throws ServerArchipelException
	 */
	public ArrayList getAdditionalPwbDataForInvoiceAppendix(long invoiceID) throws ServerArchipelException {
		// Delegates to the invoice header helper for the extra appendix data of client invoices.
		return pdInvoiceHeader.getAdditionalPwbDataForInvoiceAppendix(invoiceID);		
	}

	/**
	 * 
	 * @param obj
	 * @param quantity
	 * @param usedInDifferentForms for which forms to retrieve message. 0=soilcount; 1=inscan
	 */
	public Contact createContactForSoilCount(PersistentObject obj, Date date, String productCode, String sizeCode, String finishingMethodCode, int quantity, int usedInDifferentForms) 
	throws ServerArchipelException {
		// Creates and stores a contact record for the session's business unit, numbered from that
		// unit's SEQ_CONTACTMGR_ sequence, with notes describing a soil count or inscan problem.
		BusinessUnit bu = getSession().getCurrentBusinessUnit();
																									  
		Contact call = new Contact(); 
		long callNumber = pdContact.getSequenceNextVal("SEQ_CONTACTMGR_" + bu.getCode());
		call.setCallNumber(callNumber);
		
		// check if person is customer or department			
		if (usedInDifferentForms == 0) {
			// usedInDifferentForms 0 expects a DistributionPoint and links customer and
			// department; 1 expects a Customer and links only the customer; other values link
			// neither and add no customer notes.
			DistributionPoint dip= (DistributionPoint)obj;						
			call.setCustomerLink(new CustomerLink(dip.getDepartment().getCustomer().getID()));
			call.setDepartmentLink(new DepartmentLink(dip.getDepartment().getID()));
		} else if (usedInDifferentForms == 1) {
			Customer customer = (Customer)obj;
			call.setCustomerLink(new CustomerLink(customer.getID()));
			call.setDepartmentLink(null);
		}		
		
		call.setBusinessUnit(bu);
		call.setContactCategory(bu.getContactCategory());
		call.setCreatedByUser(getSession().getSysUserProfile());
		call.setFollowUpByUser(bu.getFollowUpUser());
		call.setNewDate(Timestamp.valueOf(LocalDateTime.now()));
		// Follow-up, in-progress and close dates get the maximum timestamp, and the record starts
		// with status 2 and priority 2.
		call.setFollowUpDate(ABSDateUtils.getABSMaxTimestamp());
		call.setInProgressDate(ABSDateUtils.getABSMaxTimestamp());
		call.setCloseDate(ABSDateUtils.getABSMaxTimestamp());
		call.setStatus(2);
		call.setContactPersonName(null);
		call.setContactPerson(null);
		call.setFollowUpByUserName(null);		
		call.setCreatedByUserName(getSession().getSysUserProfile().getName());
		call.setFollowUpNotes(null);
		call.setAttachment(null);		
		call.setShowOnRouteAssistant(false);
		call.setInProgressByUser(null);
		call.setClosedByUser(null);		
		call.setPriority(2);
		// add some extra information about customer
		pdPlant.loadInfo(bu.getPlant());
		pdLanguage.loadInfo(bu.getPlant().getLanguage());
		
		// The language code is split into locale parts: its first two characters lowercased as
		// language and characters 3 and 4 uppercased as country, so en_US gives the locale en_US.
		// Codes shorter than five characters make substring throw.
		String langCode = (bu.getPlant().getLanguage().getCode()).substring(0, 2).toLowerCase();
		String country = (bu.getPlant().getLanguage().getCode()).substring(3, 5).toUpperCase();					
		ABSResourceBundle myResources = ABSResourceBundle.getBundle("ServerMessages_Res", new Locale(langCode, country));
		
		// Dates in the notes use day-month-year with dashes.
		SimpleDateFormat df = new SimpleDateFormat("dd-MM-yyyy");
		
		String notes = myResources.getString("contactNotesDate") + " " + df.format(date) + "\n";
		if (usedInDifferentForms == 0) {
			DistributionPoint dip = (DistributionPoint)obj;						
			notes += myResources.getString("contactNotesCustomer") + " " + dip.getDepartment().getCustomer().getNumber() + "\n" +
			         myResources.getString("contactNotesDepartment") + " " + dip.getDepartment().getNumber() + "\n" +
			         myResources.getString("contactNotesConsumptionPoint") + " " + dip.getDistributionPointNumber() + "\n";			
		} else if (usedInDifferentForms == 1) {
			Customer customer = (Customer)obj;
			notes += myResources.getString("contactNotesCustomer") + " " + customer.getNumber() + "\n";
		}		
		
		notes += myResources.getString("contactNotesProduct") + " " + productCode + "\n" +
				 myResources.getString("contactNotesSize") + " " + sizeCode + "\n" +
				 myResources.getString("contactNotesFinishingMethod") + " " + finishingMethodCode + "\n";
		if (usedInDifferentForms == 0) {
			// A quantity of -999 means none was given, so the quantity line is left out.
			notes += (quantity == -999 ? "" : myResources.getString("contactNotesQuantity") + " " + quantity + "\n") + 
				myResources.getString("contactNotesMessageForSoilCount");
		} else if (usedInDifferentForms == 1) {
			notes += myResources.getString("contactNotesMessageForInscan");
		}
		call.setContactNotes(notes);
				
		// create returns the new ID, which is set on the returned contact.
		call.setID(pdContact.create(call));
		return call;	
		}
    

    
    /**
     * Bank institutions for a combo box, filtered by sc.
     */
    public ArrayList getAllBankInstitutionsForCombo(SelectionCriteria sc) throws ServerArchipelException {
    	return pdBankInstitution.getCollectionForCombo(sc);
    }

    /**
     * Payment terms due date of one invoice; a failure is handled and null is returned.
     */
    public Date getARAgingDueDate(long invoiceHeaderID) throws ServerArchipelException {
        Date dueDate = null;
        try {        	
        	dueDate = pdInvoiceHeader.getPaymentTermsDueDate(invoiceHeaderID);
        } catch (ServerArchipelException e) {
        	dueDate = null;
        	ExceptionHandlerServer.handle(e);
        }
        
        return dueDate;
    }
    
	/**
	 * Wraps the debtor ID in a customer with its billing info, or with null when none is stored,
	 * so the overload can choose between customer and pay-by selection.
	 */
	public ArrayList getFinancialAmounts(long debtorID) throws ServerArchipelException {
		Customer cust = new Customer(debtorID);
		CustomerBillingInfo cbi = null;
		try {
			cbi = new CustomerBillingInfo();
			cbi.setID(debtorID);
			pdCustomerBillingInfo.loadInfo(cbi, false);
		} catch(NoDataFoundException e) {
			cbi = null;
		}						
		
		cust.setCustomerBillingInfo(cbi);
		
	    return getFinancialAmounts(cust);
	}	
	
	/**
     * get the open amounts per age on debtor level:
     * {current, age30, age60, age90 + age120}
	 * @param cust
	 * @return
	 */
	public ArrayList getFinancialAmounts(Customer cust) {
		// Result positions: 0 current, 1 thirty, 2 sixty, 3 ninety plus one hundred twenty days.
		// On an error the list holds only the entries added before it, possibly none.
		ArrayList arr = new ArrayList(4);
		ARAgingControlDTO arAgingControlDTO = null;
		ArrayList data = new ArrayList();
		            
		try {     
			SelectionCriteria sc = new SelectionCriteria();
			// Only open transactions that are not children of a consolidation are selected.
			sc.addCondition("open", 1, "null", 9);
			sc.addCondition("not_child_consolid", 1, "null", 9);			
			long customerId = cust == null ? -1 : cust.getID();
			CustomerBillingInfo cbi = cust == null ? null : cust.getCustomerBillingInfo();
			
			// Customers without billing info or with pay-by type 0 select their own transactions;
			// others select by debtor or pay-by customer.
			if (cbi == null || cbi.getPayByCustomerType() == 0) {
				sc.addCondition("customer", 1,  customerId, 9);
			} else {				
				sc.addCondition("debtorOrPayByCust", 1,  customerId, 9);		
			}
			Date refferenceDate = null;
			SelectionCriteria.ConditionObject co = sc.getConditionForField("from_date_report_delinquency_letter");
			if (co != null) {
				refferenceDate = ABSDateUtils.fromLongToDate((Long)co.getValue());
				sc.removeCondition(co);
			}
			data = getARTransForAragingControl(sc);       

	        //***** calculate the amount columns                      
            if (data != null && !data.isEmpty()) {       
        		// Aged with lowerDateOnly false, so transactions after the reference date are not
        		// excluded.
        		arAgingControlDTO = populateAgeAmounts(data, refferenceDate, false);
            } else {
            	arAgingControlDTO = new ARAgingControlDTO();
            }
            arr.add(0, arAgingControlDTO.getAmountCurrent());
			arr.add(1, arAgingControlDTO.getAmount30());
			arr.add(2, arAgingControlDTO.getAmount60());
			// The last position sums the 90 and 120 day buckets.
			arr.add(3, arAgingControlDTO.getAmount90() + arAgingControlDTO.getAmount120());
			
        } catch (Exception ex) {
        	 ExceptionHandlerServer.handleWithLogOnly(ex,"Error Printing Direct Invoice");        
        } finally {           
        	data = null;
        }	
		return arr;
	}

	/**
	 * Expands size-breakdown products so every size of the product's size ratio has a line: their
	 * lines are taken out, missing sizes get new 'I' lines, the set passes through
	 * getSoilLinesSizeRatio and the other lines are appended back. Then every 'I' line is stored
	 * and flagged 'X'. Exceptions go to the handler.
	 */
	public void calculateSoilCountLines(SoilCount soilCount, long customerID) throws ServerArchipelException {
		try {
			// Sorting by product and finishing method makes lines of one pair adjacent, which the
			// skip test below relies on.
			Collections.sort(soilCount.getAllSoilLines(), new MySoilCountLinesComparator());
			List<SoilCountLine> allSoilCountLines = soilCount.getAllSoilLines();
			ArrayList<SoilCountLine> allLinesSizeBreakDown = new ArrayList<>();
			Iterator<SoilCountLine> itLines = allSoilCountLines.iterator();
			while (itLines.hasNext()) {
				SoilCountLine scl = itLines.next();
				// Lines of size-breakdown products are removed from the count's own list and
				// handled separately.
				if (scl.getProduct().isSizeBreakDown()) {
					allLinesSizeBreakDown.add(scl);
					itLines.remove();
				}
			}
			if (!allLinesSizeBreakDown.isEmpty()) {
				ArrayList<SoilCountLine> newLines = new ArrayList<>();
				Iterator<SoilCountLine> itLinesSZ = allLinesSizeBreakDown.iterator();
				long productID = -1;
				long fmID = -1;
				while (itLinesSZ.hasNext()) {
					SoilCountLine scl = itLinesSZ.next();
					// lines are sorted, so each product / finishing method pair is handled once
					if (productID == scl.getProduct().getID() && fmID == scl.getFinishingMethod().getID()) {
						continue;
					}
					productID = scl.getProduct().getID();
					fmID = scl.getFinishingMethod().getID();
					// Sizes defined in the size ratio of this product for the soil count.
					ArrayList<ProductSize> allSizes = pdSoilCount.getSizeRatioLines(soilCount, scl.getProduct().getID());
					Iterator<ProductSize> itSize = allSizes.iterator();
					while (itSize.hasNext()) {
						ProductSize ps = itSize.next();
						Iterator<SoilCountLine> itLinesSZ1 = allLinesSizeBreakDown.iterator();
						boolean sizeFound = false;
						// Searches all size-breakdown lines for one with this product, finishing
						// method and size.
						while (itLinesSZ1.hasNext() && !sizeFound) {
							SoilCountLine lineSize = itLinesSZ1.next();
							if (lineSize.getProduct().getID() == scl.getProduct().getID()
									&& lineSize.getFinishingMethod().getID() == scl.getFinishingMethod().getID()
									&& lineSize.getSizeDefinition() != null
									&& ps.getID() == lineSize.getSizeDefinition().getID()) {
								sizeFound = true;
								break;
							}
						}
						// add a new line for every size that has no line yet
						if (!sizeFound) {
							// The new line is a copy of the pair's current line, given the missing
							// size, -1 as delayed even exchange to be resolved later, flag 'I' and
							// ID -1.
							SoilCountLine newLine = (SoilCountLine) scl.makeCopy();
							scl.setCountKeyPad(0);
							scl.setProcessedSoilCount(0);
							scl.setCountCleanReturn(0);
							scl.setCleanReturn(0);
							scl.setProcessedCleanReturn(0);
							scl.setCountHeavySoil(0);
							scl.setCountHeavySoil(0);
							scl.setProcessedHeavySoil(0);
							newLine.setSizeDefinition(new SizeDefinition(ps.getID()));
							newLine.getSizeDefinition().setCode(ps.getCode());
							newLine.setDelayedEvenExchange(-1);
							newLine.setDbFlag('I');
							newLine.setID(-1);
							newLines.add(newLine);
						}
					}
					// A pair line without a size definition is dropped after its sizes are
					// generated, so only sized lines remain.
					if (scl.getSizeDefinition() == null) {
						itLinesSZ.remove();
					}
				}
				allLinesSizeBreakDown.addAll(newLines);
				// New lines are merged and sorted again before the size ratio is applied.
				Collections.sort(allLinesSizeBreakDown, new MySoilCountLinesComparator());
				soilCount.setAllSoilLines(allLinesSizeBreakDown);
				if (!allLinesSizeBreakDown.isEmpty()) {
					// getSoilLinesSizeRatio returns the soil count to continue with, so the local
					// reference is replaced.
					soilCount = pdSoilCount.getSoilLinesSizeRatio(soilCount, customerID);
				}
				// The lines of products without size breakdown are appended after the
				// size-breakdown lines.
				soilCount.getAllSoilLines().addAll(allSoilCountLines);
			}
			Iterator<SoilCountLine> it = soilCount.getAllSoilLines().iterator();
			while (it.hasNext()) {
				SoilCountLine scl = it.next();
				if (scl.getDbFlag() == 'I') {
					// A delayed even exchange of -1 is taken from the product list per customer,
					// and a -1 from there becomes 0.
					if (scl.getDelayedEvenExchange() == -1) {
						int delayedEvenExchange = pdProductListPerCustomer.getDelayedEvenExchangeFromPLPC(customerID,
								scl.getProduct().getID(), scl.getSizeDefinition().getID(),
								scl.getFinishingMethod().getID(), false);
						scl.setDelayedEvenExchange(delayedEvenExchange == -1 ? 0 : delayedEvenExchange);
					}
					// create returns the new ID; on any failure the existing line's unique ID is
					// looked up and the line is stored over it instead.
					try {
						scl.setID(pdSoilCountLine.create(scl));
					}
					catch (Exception e) {
						// the line already exists: update it instead
						long id = pdSoilCountLine.getUnique(scl);
						scl.setID(id);
						pdSoilCountLine.store(scl);
					}
					// 'X' marks the line as written so a later pass does not create it again.
					scl.setDbFlag('X');
				}
			}
		}
		catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		}
	}

	/**
	 * Orders lines by product code, then finishing method code, then puts lines holding a quantity
	 * first, testing counted, keypad, heavy soil and clean return in turn, with 0 and -999 meaning
	 * none. Lines without any quantity are finally ordered by size code.
	 */
	private static class MySoilCountLinesComparator implements Comparator<SoilCountLine> {

		@Override
		public int compare(SoilCountLine o1, SoilCountLine o2) {
			Product prod1 = o1.getProduct();
			Product prod2 = o2.getProduct();
			int val = prod1.getCode().compareTo(prod2.getCode());
			if (val != 0) {
				return val;
			}
			FinishingMethod fm1 = o1.getFinishingMethod();
			FinishingMethod fm2 = o2.getFinishingMethod();
			val = fm1.getCode().compareTo(fm2.getCode());
			if (val != 0) {
				return val;
			}
			// lines holding a quantity come first
			int qty1 = o1.getCounted();
			// When both lines hold a quantity in the same field, the first argument is reported as
			// smaller.
			int qty2 = o2.getCounted();
			if (qty1 != 0 && qty1 != -999) {
				return -1;
			}
			if (qty2 != 0 && qty2 != -999) {
				return 1;
			}
			qty1 = o1.getCountKeyPad();
			qty2 = o2.getCountKeyPad();
			if (qty1 != 0 && qty1 != -999) {
				return -1;
			}
			if (qty2 != 0 && qty2 != -999) {
				return 1;
			}
			qty1 = o1.getCountHeavySoil();
			qty2 = o2.getCountHeavySoil();

			if (qty1 != 0 && qty1 != -999) {
				return -1;
			}
			if (qty2 != 0 && qty2 != -999) {
				return 1;
			}
			qty1 = o1.getCountCleanReturn();
			qty2 = o2.getCountCleanReturn();
			if (qty1 != 0 && qty1 != -999) {
				return -1;
			}
			if (qty2 != 0 && qty2 != -999) {
				return 1;
			}
			SizeDefinition sz1 = o1.getSizeDefinition();
			SizeDefinition sz2 = o2.getSizeDefinition();
			// Reaching this point requires both lines to have a size definition with a code.
			return sz1.getCode().compareTo(sz2.getCode());
		}

	}

	/**
	 * Builds a mail sender from plant-level settings. A missing SMTP server name, user name or
	 * password, or a port of 0, throws an Exception with a localized message naming the setting
	 * and the plant code. EMAILVIASECURESMTPS switches STARTTLS on or off.
	 */
	public MailSender getMailSender(long plantID) throws Exception {
		Plant plant = new Plant(plantID);
		pdPlant.load(plant);
		MailSender mailSender = new MailSender();
		String smtpServerName = null;
		int mailPort = 0;
		String mailUserName = null;
		String mailUserPass = null;
		boolean emailViaSecureSMTPs = false;
		ABSResourceBundle bundle = getResourceBundle("SendInvoice_Res");
		// Each message is built before its setting is read so the exception text names the setting
		// that failed.
		String msg = bundle.getString("System_Setting") + " SMTPSERVERNAME "
				+ bundle.getString("for_plant") + " " + plant.getCode() + " " + bundle.getString("not_defined_process");
		smtpServerName = systemSettingsAndModulesMgr.getStringSettingValue(plant, "SMTPSERVERNAME");
		if (smtpServerName == null) {
			throw new Exception(msg);
		}
		msg = bundle.getString("System_Setting") + " MAILUSERNAME "
				+ bundle.getString("for_plant") + " " + plant.getCode() + " " + bundle.getString("not_defined_process");
		mailUserName = systemSettingsAndModulesMgr.getStringSettingValue(plant, "MAILUSERNAME");
		if (mailUserName == null) {
			throw new Exception(msg);
		}
		msg = bundle.getString("System_Setting") + " MAILUSERPASSWORD "
				+ bundle.getString("for_plant") + " " + plant.getCode() + " " + bundle.getString("not_defined_process");
		mailUserPass = systemSettingsAndModulesMgr.getStringSettingValue(plant, "MAILUSERPASSWORD");
		if (mailUserPass == null) {
			throw new Exception(msg);
		}
		msg = bundle.getString("System_Setting") + " MAILPORT "
				+ bundle.getString("for_plant") + " " + plant.getCode() + " " + bundle.getString("not_defined_process");
		mailPort = systemSettingsAndModulesMgr.getIntSettingValue(plant, "MAILPORT");
		if (mailPort == 0) {
			throw new Exception(msg);
		}
		emailViaSecureSMTPs = systemSettingsAndModulesMgr.getBooleanSettingValue(plant,
				"EMAILVIASECURESMTPS");
		mailSender.setSmtpServer(smtpServerName);
		mailSender.setMailPort(mailPort);
		mailSender.setUserName(mailUserName);
		mailSender.setPassword(mailUserPass);
		mailSender.setUseSTARTTLS(emailViaSecureSMTPs);

		return mailSender;
	}

	/**
	 * Prepares the CSV export for one invoice by appendix CSV type: 30 and 36 always, 37 only with
	 * WEARERINVOICECATEGORY, 48 only with PWBBASIS. Any other type does nothing.
	 */
	public void prepareCSVExport(InvoiceHeader invoiceHeader, long csvExportSessionNo, int decimals,
			int appendixCsvType) throws ServerArchipelException {
		ExportInvoiceAppendixToCSV exportInvoiceAppendixToCSV = Main.getBean(ExportInvoiceAppendixToCSV.class);
		if (appendixCsvType == 30) {
			exportInvoiceAppendixToCSV.prepareInvoiceExportWithinTrans(invoiceHeader, csvExportSessionNo, decimals);
		} else if (appendixCsvType == 36) {
			exportInvoiceAppendixToCSV.prepareClientCSVExportWithinTrans(invoiceHeader, csvExportSessionNo, decimals);
		} else if (systemSettingsAndModulesMgr.hasModule(ABSModules.WEARERINVOICECATEGORY)
				&& appendixCsvType == 37) {
			exportInvoiceAppendixToCSV.prepareCostsPerWearerCSVExportWithinTrans(invoiceHeader, csvExportSessionNo,
					decimals);
		} else if (systemSettingsAndModulesMgr.hasModule(ABSModules.PWBBASIS)
				&& appendixCsvType == 48) {
			exportInvoiceAppendixToCSV.prepareWashCostsPerClientCSVExportWithinTrans(invoiceHeader, csvExportSessionNo,
					decimals);
		}
	}

	/**
	 * Resolves the credit card transaction ID through HelperService.getIDByCode with the AR
	 * transaction ID, then loads it.
	 */
	public CreditCardTransaction findCreditCardTransaction(long arTransactionID) throws ServerArchipelException {
		long id = HelperService.getIDByCode("CREDITCARDTRANSACTION", "ARTRANSACTION_ID",
				"CREDITCARDTRANSACTION_ID", arTransactionID);
		CreditCardTransaction obj = new CreditCardTransaction(id);
		pdCreditCardTransaction.loadInfo(obj);
		return obj;
	}

	/**
	 * Writes one line per customer activity, with customer number and name, activity code and
	 * cut-off date, to a NotInvoicedCustomerActivities log in the INVOICE folder.
	 */
	public void logCustomerActivitiesNotInvoced(ArrayList<CustomerActivities> custActiv) {
		long absLogProcessJobID = -1;
		ProxyCallbackProgressListener proxyPL = new ProxyCallbackProgressListener();
		// The destination is fixed at 1, so the branch below never creates a log process job and
		// the job ID passed on stays -1.
		int settingLogDestination = 1;
		String folder = null;
		// INVOICE is placed under the configured log folder, or used as a relative path when none
		// is set.
		if (ABSFolders.getInstance().getLogFolder().length() > 0) {
			folder = ABSFolders.getInstance().getLogFolder() + File.separatorChar + "INVOICE";
		} else {
			folder = "INVOICE";
		}
		if (settingLogDestination > -1
				&& settingLogDestination != 1) {
			LogProcessJob logProcessJob = Main.getBean(LogProcessJob.class);
			ContextAbsLogProcessJobCreation contextAbsLogprocess = new ContextAbsLogProcessJobCreation(
					"MaintainInvoices");
			AbsLogProcessJob absLogProcessJob = logProcessJob.createAbsLogProcessJobObject(contextAbsLogprocess);
			if (absLogProcessJob != null) {
				absLogProcessJobID = absLogProcessJob.getID();
			}
		}
		ScheduledProcessLogFile logProcessing;
		try {
			logProcessing = new ScheduledProcessLogFile("NotInvoicedCustomerActivities",
					DateTimeFormatter.ofPattern("yyyyMMdd'_'HH'h'mm").format(LocalDateTime.now()), absLogProcessJobID,
					settingLogDestination, folder);
			if (!custActiv.isEmpty()) {
				custActiv.forEach(x -> {
					String msg = "Customer: " + x.getCustomer().getNumber() + " | " + x.getCustomer().getName()
							+ "; Activity code: " + x.getActivity().getCode() + "; CutOffDate: "
							+ x.getCutOffDate().toString();
					addToLog(proxyPL, logProcessing, msg, 1);
				});
			}
		} catch (ServerArchipelException e) {
			ExceptionHandlerServer.addToLog(e.getMessage());
		}
	}

	/**
	 * Mirrors a message to the progress listener, when given, and to the log; log failures are
	 * only logged.
	 */
	private void addToLog(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile fw, String message,
			int priority) {
		try {
			if (proxyPL != null) {
				proxyPL.setMessage(message);
			}
			fw.addMessageLine(message, priority, true);
		}
		catch (ServerArchipelException ex) {
			ExceptionHandlerServer.handleWithLogOnly(ex, "");
		}
	}

	/**
	 * True when no route controls for special orders exist on rc's driving date for the invoice's
	 * customer and rc's route. The last flag is set only when assigning a route to an invoice of
	 * type 2.
	 */
	private boolean checkNoRouteControlsForSpecialOrders(RouteControl rc, InvoiceHeader invoiceHeader, boolean assignRoute)
			throws ServerArchipelException {
		SelectionCriteria sc = new SelectionCriteria();
		sc.addCondition("drivingDate", 1, rc.getDrivingDate(), 9);
		ArrayList<RouteControl> ar = pdRouteControl.getAllRouteControlsForSpecialOrders(sc, invoiceHeader.getCustomer().getID(), rc.getRoute().getID(),
				assignRoute, assignRoute && invoiceHeader.getInvoiceType() == 2);
		return ABSCollectionsUtils.isEmpty(ar);
	}

	/**
	 * Moves invoices to route control rc. Each invoice is loaded, its stop found and checked; it
	 * either adds an error or updates invoice, soil tickets, soil ticket completion and packing
	 * note. Errors are joined with newlines. Returns an empty string for an empty list and null
	 * when every invoice succeeds.
	 */
	protected String updateInvoiceHeaderRouteControl(List invoiceHeaders, RouteControl rc, boolean checkInvoiceDate, boolean assignRoute,
			boolean isMoved) throws ServerArchipelException {
		final String EMPTY = "";
		if (ABSCollectionsUtils.isEmpty(invoiceHeaders)) {
			return EMPTY;
		}
		// Status ID of a settled invoice in the session locale, read once for the loop.
		long statusIdSettled = appServerCache.getStatusID("IN", "2", getSession().getLocale());
		StringBuilder errorMsgToShow = new StringBuilder();
		boolean isFirstIH = true;
		for (Object ih : invoiceHeaders) {
			InvoiceHeader invoiceHeader = (InvoiceHeader) ih;
			pdInvoiceHeader.load(invoiceHeader);
			// Only the first invoice is checked; if rc has no special order route controls,
			// msgErrorRoute2 is returned and no invoice is changed.
			if (isFirstIH) {
				if (checkNoRouteControlsForSpecialOrders(rc, invoiceHeader, assignRoute)) {
					return getResourceBundle().getString("msgErrorRoute2");
				}
				isFirstIH = false;
			}
			long packingNoteID = getPackingNoteIdForInvoiceHeaderAndSpecialOrder(invoiceHeader);
			// A packing note of origin 5 marks a special order; an ID of 0 means none.
			boolean isSpecialOrder = packingNoteID != 0L;
			Stop stop = getStopWhenUpdateInvoiceHeaderRouteControl(rc, invoiceHeader, checkInvoiceDate, isMoved, isSpecialOrder);
			String errorMsg = checkStopWhenUpdateInvoiceHeaderRouteControl(statusIdSettled, invoiceHeader, stop);
			if (errorMsg != null) {
				if (!errorMsgToShow.isEmpty()) {
					errorMsgToShow.append("\n");
				}
				errorMsgToShow.append(errorMsg);
			} else {
				pdInvoiceHeader.updateInvoiceHeaderRouteControl(invoiceHeader, rc, stop);
				pdSoilTicket.updateRouteControl(invoiceHeader.getInvoiceNumber(), rc, stop);
				checkSoilTicketCompleted(rc, invoiceHeader, errorMsgToShow);
				updatePackingNoteWithStop(rc, packingNoteID, stop);
			}
		}
		// StringBuilder.isEmpty is used; null signals success to the caller.
		return errorMsgToShow.isEmpty() ? null : errorMsgToShow.toString();
	}

	/**
	 * Updates the special order's packing note with the stop after giving the stop's route control
	 * rc's route. Failures are only logged.
	 */
	private void updatePackingNoteWithStop(RouteControl rc, long packingNoteID, Stop stop) {
		try {
			if (packingNoteID > 0) {
				if (stop != null && stop.getRouteControl() != null) {
					stop.getRouteControl().setRoute(rc.getRoute());
				}
				pdPackingNote.updatePackingNoteWithStop(packingNoteID, stop);
			}
		}
		catch (Exception erse) {
			ExceptionHandlerServer.handleWithLogOnly(erse, erse.getMessage());
		}
	}

	/**
	 * When rc's soil count status is 3, the unprocessed soil tickets of the invoice are completed
	 * on rc, and a localized message is added when there were any.
	 */
	private void checkSoilTicketCompleted(RouteControl rc, InvoiceHeader invoiceHeader, StringBuilder errorMsgToShow)
			throws ServerArchipelException {
		boolean soilTicketCompleted = false;
		if (rc != null && rc.getSoilcountstatus() == 3) {
			SelectionCriteria sc = new SelectionCriteria();
			sc.addCondition("invoiceNumber", 1, invoiceHeader.getInvoiceNumber(), 9);
			sc.addCondition("processed", 1, "N", 9);
			ArrayList soilTickets = pdSoilTicket.getCollection(sc);
			if (soilTickets != null && !soilTickets.isEmpty()) {
				soilTicketCompleted = true;
			}
			SettlementAndSoilCountProcessing settlementAndSoilCountProcessing = getBean(SettlementAndSoilCountProcessing.class);
			settlementAndSoilCountProcessing.completeSoilTickets(null, soilTickets, rc);
		}
		if (soilTicketCompleted) {
			if (!errorMsgToShow.isEmpty()) {
				errorMsgToShow.append("\n");
			}
			errorMsgToShow.append(getResourceBundle().getString("msgSoil") + " " + invoiceHeader.getInvoiceNumber() + " "
					+ getResourceBundle().getString("msgIsCompleted"));
		}
	}

	/**
	 * Finds the invoice's stop on rc. With checkInvoiceDate the invoice date takes part in the
	 * search, using the moved-stop lookup for moved invoices and the RO variant with AUSCUSTOM;
	 * without it a plain customer lookup is used.
	 */
	private Stop getStopWhenUpdateInvoiceHeaderRouteControl(RouteControl rc, InvoiceHeader invoiceHeader, boolean checkInvoiceDate,
			boolean isMoved, boolean isSpecialOrder) throws ServerArchipelException {
		Stop stop = null;
		if (checkInvoiceDate) {
			if (isMoved) {
				stop = getBean(ManualInvoiceService.class).getMovedStopForRouteControlAndCustomer(invoiceHeader.getCustomer(), rc,
						null, invoiceHeader.getInvoiceDate(), isSpecialOrder);
			} else if (systemSettingsAndModulesMgr.hasModule(ABSModules.AUSCUSTOM)) {
				stop = getBean(ManualInvoiceService.class).getStopForRouteControlAndCustomerRO(invoiceHeader.getCustomer(), rc,
						null, invoiceHeader.getInvoiceDate(), isSpecialOrder, false, true);
			} else {
				stop = getBean(ManualInvoiceService.class).getStopForRouteControlAndCustomer(invoiceHeader.getCustomer(), rc,
						null, invoiceHeader.getInvoiceDate(), isSpecialOrder, false, true);
			}
		} else {
			stop = getBean(ManualInvoiceService.class).getStopForRouteControlAndCustomer(invoiceHeader.getCustomer(), rc, isSpecialOrder);
		}
		return stop;
	}

    /**
     * A settled invoice gives one message; a stop with status 1 or 2 replaces it with the stop
     * message. Status 2 needs the move-to stop with its route control and route loaded, since its
     * route and driving date are named.
     */
    private String checkStopWhenUpdateInvoiceHeaderRouteControl(long statusIdSettled, InvoiceHeader invoiceHeader, Stop stop) {
        String errorMsg = null;
        if (invoiceHeader.getStatus().getID() == statusIdSettled) {
            errorMsg = getResourceBundle().getString("msgInvoice") + " "
                    + invoiceHeader.getInvoiceNumber() + " "
                    + "is already settled. "
                    + getResourceBundle().getString("msgBilling10") + ". ";

        }
        if (stop != null) {
            if (stop.getStatus() == 1) {
                errorMsg = getResourceBundle().getString("msgInvoice") + " "
                        + invoiceHeader.getInvoiceNumber() + " "
                        + getResourceBundle().getString("msgNotAssigned") + " "
                        + getResourceBundle().getString("msgBilling10") + ". " + getResourceBundle().getString("msgBilling1");
            } else if (stop.getStatus() == 2) {
                errorMsg = getResourceBundle().getString("msgInvoice") + " "
                        + invoiceHeader.getInvoiceNumber() + " "
                        + getResourceBundle().getString("msgNotAssigned") + " "
                        + getResourceBundle().getString("msgBilling2") + " "
                        + stop.getMoveToStop().getRouteControl().getRoute().getRouteNumber() + " "
                        + stop.getMoveToStop().getRouteControl().getRoute().getDescription() + " "
                        + getResourceBundle().getString("msgBilling3") + " "
                        + String.valueOf(stop.getMoveToStop().getRouteControl().getDrivingDate()) + " . "
                        + getResourceBundle().getString("msgBilling8");
            }
        }
        return errorMsg;
    }

    /**
     * Special order packing note ID for the invoice, or 0 when none exists or the lookup fails.
     */
    private long getPackingNoteIdForInvoiceHeaderAndSpecialOrder(InvoiceHeader invoiceHeader) {
        long packingNoteID = 0;
        try {
            packingNoteID = pdPackingNote.getPackingNoteIDForinvoiceAndOrigin(invoiceHeader.getID(), 5);
        } catch (Exception e) {
        }
        return packingNoteID;
    }

    protected boolean isSplitUpInvoice(InvoiceHeader ih, InvoiceHeader ih1) {
        // True for two different invoices of the same customer where ih is not a child (parent ID
        // 0 or less), both have non-empty split-up codes and equal start and end dates. The two
        // codes need not be equal.
        return ih.getID() != ih1.getID()
                && ih.getCustomer().getID() == ih1.getCustomer().getID()
                && ih.getParentInvoiceHeaderID() <= 0
                && ih.getSplitUpCode() != null
                && !ih.getSplitUpCode().isEmpty()
                && ih1.getSplitUpCode() != null
                && !ih1.getSplitUpCode().isEmpty()
                && ABSDateUtils.compareSQLDates(ih.getStartDate(), ih1.getStartDate()) == 0
                && ABSDateUtils.compareSQLDates(ih.getEndDate(), ih1.getEndDate()) == 0;
    }

    protected ArrayList resetExportedFlag(ArrayList transactions) throws ServerArchipelException {
        ArrayList result = new ArrayList();
        if (transactions == null) {
            return new ArrayList();
        }
        // With BOOKKEEPINGSYSTEM 1, exported flags are reset per parent group and the result lists
        // parents that could not be reset; other systems reset every given transaction with flag
        // true and return null. An empty result is also returned as null.
        int bookKeepingSystem = systemSettingsAndModulesMgr.getIntSettingValue("BOOKKEEPINGSYSTEM");
        if (bookKeepingSystem == 1) {
            ArrayList all = new ArrayList();
            ArrayList childs = new ArrayList();
            ArrayList selectedChilds = new ArrayList();
            ArrayList allChilds = new ArrayList();
            Iterator it = transactions.iterator();
            ARTransaction a = null;
            ARTransaction c = null;
            while (it.hasNext()) {
                a = (ARTransaction) it.next();
                pdARTransaction.loadInfo(a);
                // A parent points to itself; a transaction without parent stands alone and is
                // reset directly.
                if (a.getParentARTransaction() != null) {
                    if (a.getParentARTransaction().getID() == a.getID()) {
                        //This is a parent transaction
                        childs = pdARTransaction.getAllChildTransactions(a.getID(), 0);
                        // A parent for which the level 0 child query finds nothing is reset
                        // together with all its children, as fresh ARTransaction objects.
                        if (childs == null || childs.isEmpty()) { //A parent without children
                            all.add(a);
                            childs = pdARTransaction.getAllChildTransactions(a.getID(), -1);
                            if (childs == null) {
                                childs = new ArrayList();
                            }
                            Iterator itC = childs.iterator();
                            while (itC.hasNext()) {
                                c = (ARTransaction) itC.next();
                                all.add(new ARTransaction(c.getID()));
                                allChilds.add(new ARTransaction(c.getID()));
                            }
                        } else { //A parent that has children
                            // A parent that has level 0 children is not reset; its ID goes into
                            // the result so the caller can report it.
                            result.add(a.getID());
                            childs = pdARTransaction.getAllChildTransactions(a.getID(), -1);
                            if (childs == null) {
                                childs = new ArrayList();
                            }
                            Iterator itC = childs.iterator();
                            while (itC.hasNext()) {
                                c = (ARTransaction) itC.next();
                                allChilds.add(new ARTransaction(c.getID()));
                            }
                        }
                    } else {
                        //This is a child transaction
                        selectedChilds.add(a.getID());
                    }
                } else {
                    all.add(a);
                }
            }
            // Selected children whose parent was also selected are dropped, matched through
            // contains on fresh ARTransaction objects built from the IDs.
            it = selectedChilds.iterator();
            long id = 0;
            while (it.hasNext()) {
                id = (Long) it.next();
                a = new ARTransaction(id);
                if (allChilds.contains(a)) {
                    it.remove();
                }
            }
            // A 0 in the result tells the caller that children were selected without their
            // parents.
            if (selectedChilds != null && !selectedChilds.isEmpty()) {
                result.add(0L); //This parameter indicates the fact that transactions have been selected independently from their parents
            }
            pdARTransaction.resetExportedFlag(all, false);
        } else {
            pdARTransaction.resetExportedFlag(transactions, true);
            result = null;
        }
        if (result != null && result.isEmpty()) {
            result = null;
        }
        return result;
    }

    /**
     * Appends one line ending with CRLF.
     */
    public static void addToLog(FileWriter fw, String message) throws IOException {
        fw.write(message + "\r\n");
    }

    /**
     * Sends the message to the listener, as error or plain text, then writes it to the file; an
     * IOException is only logged.
     */
    public static void showMessage(ProxyCallbackProgressListener proxyPL, FileWriter fw, String message, boolean error) {
        try {
            if (proxyPL != null) {
                if (error) {
                    proxyPL.setErrorMessage(message);
                } else {
                    proxyPL.setMessage(message);
                }
            }
            addToLog(fw, message);
        } catch (IOException ex) {
            ExceptionHandlerServer.handleWithLogOnly(ex, "Cannot write to invoice log");
        }
    }

    /**
     * Closes the writer when one exists; close failures are only logged.
     */
    public static void closeLog(FileWriter logProcessing) {
        try {
            if (logProcessing != null) {
                logProcessing.close();
            }
        } catch (Exception ex) {
            ExceptionHandlerServer.handleWithLogOnly(ex, "Error closing log files");
        }
    }

    /**
     * File name is the given name, an underscore, a timestamp down to the minute and .log, inside
     * the INVOICE folder, which is created first.
     */
    public static File createLogFile(String fileName) {
        fileName = fileName + "_" + DateTimeFormatter.ofPattern("yyyyMMdd'_'HH'h'mm").format(LocalDateTime.now()) + ".log";
        String folder = null;
        if (ABSFolders.getInstance().getLogFolder().length() > 0) {
            folder = ABSFolders.getInstance().getLogFolder() + File.separatorChar + "INVOICE";
        } else {
            folder = "INVOICE";
        }
        HelperTools.makeFolder(folder);
        return new File(folder, fileName);
    }

    /*
     * Checks whether all packing note lines belong to the same invoice header.
     */
    public boolean checkInvoiceHeader(List pnlLines) {
        // False for null or empty input and when the first line has no invoice header; later lines
        // are read without that null check.
        if (pnlLines != null && !pnlLines.isEmpty()) {
            Iterator it = pnlLines.iterator();
            InvoiceHeader ih = ((PackingNoteLine) it.next()).getInvoiceHeader();
            if (ih == null) {
                return false;
            }
            long prevLineInvoiceID = ih.getID();
            long lineInvoiceID;
            while (it.hasNext()) {
                lineInvoiceID = ((PackingNoteLine) it.next()).getInvoiceHeader().getID();
                if (prevLineInvoiceID != lineInvoiceID) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    public String formatStringWithNewLine(String s) {
        StringBuilder result = new StringBuilder("");
        // The regex matches a backslash followed by n as two characters, not a real newline; each
        // part is joined with CRLF through the string helper.
        for (String line : s.split("\\\\n")) {
            ABSStringUtils.concatenateStringsToStringBuilder(result, line, "\r\n");
        }
        return result.toString();
    }

    public boolean isUNDERUSEPerWeek() throws ServerArchipelException {
        int underuseMethod = systemSettingsAndModulesMgr.getIntSettingValue("UNDERUSEMETHOD");
        boolean hasUnderUseModule = systemSettingsAndModulesMgr.hasModule(ABSModules.UNDERUSE);
        // Both the UNDERUSE module and UNDERUSEMETHOD 2 are required.
        return hasUnderUseModule && underuseMethod == 2;
    }

    /**
     * Creates a session for the unit's plant and sets the business unit on it.
     */
    public Session makeDummySession(BusinessUnit businessUnit) throws ServerArchipelException {
        Session ds = serverSessionMgr.createDummySession(businessUnit.getPlant());
        ds.setBusinessUnit(businessUnit);
        return ds;
    }

    /**
     * Errors are written with priority 3; listener and log are each optional.
     */
    public void showErrorMessage(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile fw, String message) {
        if (proxyPL != null) {
            proxyPL.setErrorMessage(message);
        }
        if (fw != null) {
            addToLog(fw, message, 3);
        }
    }

    /**
     * Warnings are written with priority 2.
     */
    public void showWarningMessage(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile fw, String message) {
        if (proxyPL != null) {
            proxyPL.setWarningMessage(message);
        }
        if (fw != null) {
            addToLog(fw, message, 2);
        }
    }

    public void addToLog(ScheduledProcessLogFile fw, String message) {
        addToLog(fw, message, -1);
    }

    public void addToLog(ScheduledProcessLogFile fw, String message, int priority) {
        // The message always goes to the logger; the log file write needs a non-null fw, and its
        // failures are only logged.
        logger.info(message);
        try {
            fw.addMessageLinePlusNewLine(message, priority);
        } catch (ServerArchipelException ex) {
            ExceptionHandlerServer.handleWithLogOnly(ex, "");
        }
    }

    /**
     * Plain messages are written with priority 1.
     */
    public void showMessage(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile fw, String message) {
        if (proxyPL != null) {
            proxyPL.setMessage(message);
        }
        if (fw != null) {
            addToLog(fw, message, 1);
        }
    }
    
    /**
     * Converts the long date, finds the route control ID for the route and driving date, and loads
     * it as for the settlement form.
     */
    public RouteControl getRouteControlForRouteAndDateC(long routeID, long ldeliveryDate) throws ServerArchipelException {
        Date deliveryDate = ABSDateUtils.fromLongToDate(ldeliveryDate);
        long rcID = HelperService.getIDByCode("ROUTECONTROL", "ROUTECONTROL_ID", "ROUTE_ID", routeID, "DRIVINGDATE", deliveryDate);
        return getRouteControlForSettlementForm(rcID);
    }
    
    /**
     * Loads the route control with its plant and the plant country's default currency, fills
     * totals from the invoice headers, then copies the summed invoice totals into the route
     * control's own total fields.
     */
    public RouteControl getRouteControlForSettlementForm(long rcID) throws ServerArchipelException {
        RouteControl routecontrol = new RouteControl(rcID);
        pdRouteControl.load(routecontrol);
        pdPlant.load(routecontrol.getPlant());
        pdCurrency.load(routecontrol.getPlant().getCountry().getDefaultCurrency());
        routecontrol = pdInvoiceHeader.fillRouteControlTotalAmountsFromInvoiceHeader(routecontrol);
        routecontrol.setTotalCodPlusAdj(routecontrol.getSumInvoicesTotalCODPlusAdj());
        routecontrol.setTotalCodMinusAdj(routecontrol.getSumInvoicesTotalCODMinusAdj());
        routecontrol.setTotalCodPayThisAmnt(routecontrol.getSumInvoicesCODPayThisAmnt());
        routecontrol.setTotalChargePayThisAmnt(routecontrol.getSumInvoicesChargePayThisAmnt());
        routecontrol.setTotalChargeCollections(routecontrol.getSumInvoicesTotalChargeCollections());
        routecontrol.setTotalCodUndelivered(routecontrol.getSumInvoicesTotalCODUndelivered());
        routecontrol.setTotalCodDelayed(routecontrol.getSumInvoicesTotalCODDelayed());
        return routecontrol;
    }
    
    /**
     * Builds loss charge monitor rows from filtered invoice lines, each with a pre-filled DTO,
     * matched to wearer inventories. For each pair the DTO is completed with the wearer, loss
     * type, loss date, quantity, price and total value.
     */
    public List<DTOLossChargesMonitor> getCollectionForLossChargesMonitor(SelectionCriteria sc) throws ServerArchipelException {
        Map<InvoiceLineProduct, DTOLossChargesMonitor> invoiceLinesWithDTO = filteredInvoiceLinesForLossChargesMonitor(sc);
        Map<WearerInventory, List<InvoiceLineProduct>> allWearerInventories = new HashMap<>();
        if (!invoiceLinesWithDTO.isEmpty()) {
            allWearerInventories = getAllWearerInventories(invoiceLinesWithDTO.keySet(), new ArrayList<>(invoiceLinesWithDTO.values()));
        }
        List<DTOLossChargesMonitor> lossChargesMonitorResultList = new ArrayList<>();
        for (Map.Entry<WearerInventory, List<InvoiceLineProduct>> entry : allWearerInventories.entrySet()) {
            WearerInventory wearerInv = entry.getKey();
            DTOLossChargesMonitor lcmWearerInv;
            List<InvoiceLineProduct> invLineList = entry.getValue();
            for (InvoiceLineProduct invLine : invLineList) {
                lcmWearerInv = invoiceLinesWithDTO.get(invLine);
                lcmWearerInv.setID(wearerInv.getID());
                lcmWearerInv.setTypeOfLoss((int) invLine.getInvoiceLineSubType());
                lcmWearerInv.setLossDate(getLossDate(wearerInv, invLine));
                lcmWearerInv.setWearerNumber(wearerInv.getWearerEmployment().getWearer().getWearerNumber());
                lcmWearerInv.setWearerName(wearerInv.getWearerEmployment().getWearer().getFullName());
                lcmWearerInv.setQuantity(calculateLossQuantity(wearerInv, invLine));
                lcmWearerInv.setLossPrice(invLine.getPrice());
                // Total value is quantity times loss price: 3 items at 12.50 give 37.50.
                lcmWearerInv.setTotalValue(lcmWearerInv.getQuantity() * lcmWearerInv.getLossPrice());
                lcmWearerInv.setInvoiceLineID(invLine.getID());
                lossChargesMonitorResultList.add(lcmWearerInv);
            }
        }
        return lossChargesMonitorResultList;
    }
    
    /**
     * Inventory inactive after the invoice end date: the flagged items for the line's sub type are
     * counted; inactive before it: circulating inventory; same date: 0. A positive count is used
     * for full credit lines or when below a debit line's adjustment, else capped at that
     * adjustment. Count 5 with adjustment -3 gives 3.
     */
    private int calculateLossQuantity(WearerInventory wearerInv, InvoiceLineProduct invLine) throws ServerArchipelException {
        int foundQty = 0;
        if (ABSDateUtils.compareSQLDates(wearerInv.getDateInActive(), invLine.getInvoiceHeader().getEndDate()) == 1) {
            int flag = LossChargesService.getAutomaticFlag((int) invLine.getInvoiceLineSubType());
            foundQty = getBean(LossChargesService.class).getQtyOfFlaggedItems(wearerInv.getID(), flag);
        } else if (ABSDateUtils.compareSQLDates(wearerInv.getDateInActive(), invLine.getInvoiceHeader().getEndDate()) == -1) {
            foundQty = wearerInv.getCircInventory();
        }
        if (foundQty > 0) {
            if (invLine.isFullCreditAmount() || (!invLine.isCredit() && foundQty < -invLine.getAdjustmentBilledQty())) {
                return foundQty;
            } else if (!invLine.isCredit() && foundQty >= -invLine.getAdjustmentBilledQty()) {
                return (int) -invLine.getAdjustmentBilledQty();
            }
        }
        // Otherwise fall back to the quantity billed on the invoice line
        return invLine.isCredit() ? (int) invLine.getBilledQty() : (int) -invLine.getAdjustmentBilledQty();
    }
    
    /**
     * The loss date depends on the invoice line sub type: 33 the product list entry's inactive
     * date, 34 the inventory's, 35 the wearer's, 36 and 39 the inventory's dummy flag dates,
     * otherwise the invoice date.
     */
    private Date getLossDate(WearerInventory wearerInv, InvoiceLineProduct invLine) {
        switch ((int) invLine.getInvoiceLineSubType()) {
            case 33:
                return invLine.getProductListPerCustomer().getDateInactive();
            case 34:
                return wearerInv.getDateInActive();
            case 35:
                return wearerInv.getWearerEmployment().getWearer().getDateInactive();
            case 36:
                return wearerInv.getDummyFlagStartDate();
            case 39:
                return wearerInv.getDummyFlagDecreaseStartDate();
            default:
                return invLine.getInvoiceHeader().getInvoiceDate();
        }
    }
    
    private Map<InvoiceLineProduct, DTOLossChargesMonitor> filteredInvoiceLinesForLossChargesMonitor(SelectionCriteria sc)
            throws ServerArchipelException {
        // Filter conditions are read without being removed; an absent filter passes -1 to the
        // query.
        long customerIdFromFilter = -1;
        long buIDFromFilter = -1;
        long depotIdFromFilter = -1;
        long routeNumberFromFilter = -1;
        long plantNumberFromFilter = -1;
        SelectionCriteria.ConditionObject coCustomer = sc.getConditionForField("FILTER_ON_CUSTOMER");
        SelectionCriteria.ConditionObject coBusinessUnit = sc.getConditionForField("FILTER_ON_BUSINESS_UNIT");
        SelectionCriteria.ConditionObject coDepot = sc.getConditionForField("FILTER_ON_DEPOT");
        SelectionCriteria.ConditionObject coRoute = sc.getConditionForField("FILTER_ON_ROUTE");
        SelectionCriteria.ConditionObject coPlant = sc.getConditionForField("FILTER_ON_PLANT");
        if (coCustomer != null) {
            customerIdFromFilter = Long.parseLong(String.valueOf(coCustomer.getValue()));
        }
        if (coBusinessUnit != null) {
            buIDFromFilter = Long.parseLong(String.valueOf(coBusinessUnit.getValue()));
        }
        if (coDepot != null) {
            depotIdFromFilter = Long.parseLong(String.valueOf(coDepot.getValue()));
        }
        if (coRoute != null) {
            // The route filter is parsed as an int, the others as longs.
            routeNumberFromFilter = Integer.parseInt(String.valueOf(coRoute.getValue()));
        }
        if (coPlant != null) {
            plantNumberFromFilter = Long.parseLong(String.valueOf(coPlant.getValue()));
        }
        return pdLossChargeMonitor.getInvLinesForLossChargesMonitor(plantNumberFromFilter, depotIdFromFilter, routeNumberFromFilter, buIDFromFilter, customerIdFromFilter);
    }
    
    private Map<WearerInventory, List<InvoiceLineProduct>> getAllWearerInventories(Set<InvoiceLineProduct> invoiceLineSet, ArrayList<DTOLossChargesMonitor> dtoList)
            throws ServerArchipelException {
        // CHARGELOSSUSINGSTAY 1 is passed as a flag to both inventory queries below.
        int chargeLossUsingStay = systemSettingsAndModulesMgr.getIntSettingValue("CHARGELOSSUSINGSTAY");
        Map<WearerInventory, List<InvoiceLineProduct>> allWearerInventories = new HashMap<>();
        // Group InvoiceLineProduct per customer
        Map<Long, List<InvoiceLineProduct>> invLinesPerCustomer = invoiceLineSet.stream().collect(Collectors.groupingBy(ilp -> ilp.getInvoiceHeader().getCustomer().getID()));
        // Create list of customerIDs for query
        List<Long> customerIDs = new ArrayList<>();
        // Only customers that have a DTO are queried.
        getListOfCustomerIDs(dtoList, invLinesPerCustomer, customerIDs);
        // Query wearerinventories for all customers
        List<WearerInventory> listOfWearerInventoriesForAllCustomers = pdLossChargeMonitor.getOldWearerInvOrWithReplacedItemsToInvoiceForLossChargeMonitor(customerIDs, chargeLossUsingStay == 1);
        // Loop though invoice line products
        for (Map.Entry<Long, List<InvoiceLineProduct>> entry : invLinesPerCustomer.entrySet()) {
            long customerID = entry.getKey();
            // The first DTO of the customer supplies the next billing date.
            DTOLossChargesMonitor invLineDTO = dtoList
                    .stream()
                    .filter(dto -> dto.getCustomerID() == customerID)
                    .findFirst()
                    .orElse(null);
            // Get correct wearerinventories for customer
            List<WearerInventory> listOfWearerInventoriesForCustomer = listOfWearerInventoriesForAllCustomers.stream()
                    .filter(w -> w.getWearerEmployment() != null && w.getWearerEmployment().getWearer() != null
                    && w.getWearerEmployment().getWearer().getCustomer() != null
                    && w.getWearerEmployment().getWearer().getCustomer().getID() == customerID)
                    .collect(Collectors.toList());
            for (InvoiceLineProduct ilp : entry.getValue()) {
                // For sub type 33 lines the inventories to invoice at the next billing date are
                // added to the customer's list, where they stay for that customer's following
                // lines.
                if (ilp.getInvoiceLineSubType() == 33L) {
                    if (invLineDTO != null) {
                        boolean allGarmentRentSecification = CustomerInvoiceGeneratorRouteControlUS.isAllGarmentRentSpecification(ilp.getInvoiceHeader().getCustomer());
                        listOfWearerInventoriesForCustomer.addAll(pdLossChargeMonitor
                                .getWearerInvToInvoiceForLossChargeMonitor(
                                        customerID,
                                        invLineDTO.getNextBillingDate(),
                                        allGarmentRentSecification,
                                        chargeLossUsingStay == 1,
                                        ilp,
                                        pdProductListPerCustomer.getSpecialSizeID(),
                                        false));
                    }
                }
                // Each line is paired with the inventories of the same product, size, finishing
                // method, employment and wearer number.
                List<WearerInventory> tempList = filteredWearerInvListMatchingInvoiceLine(ilp, listOfWearerInventoriesForCustomer);
                addPairOfWearerInventoryAndInvoiceLineProductToMap(allWearerInventories, ilp, tempList);
            }
        }

        return allWearerInventories;
    }

	/**
	 * Collects the IDs of grouped customers that have a matching DTO, in map iteration order.
	 */
	private void getListOfCustomerIDs(ArrayList<DTOLossChargesMonitor> dtoList, Map<Long, List<InvoiceLineProduct>> invLinesPerCustomer, List<Long> customerIDs) {
		for(Map.Entry<Long, List<InvoiceLineProduct>> entry : invLinesPerCustomer.entrySet()) {
			long customerID = entry.getKey();

			// find its invoice line dto
			DTOLossChargesMonitor invLineDTO = dtoList.stream()
					.filter(dto -> dto.getCustomerID() == customerID)
					.findFirst()
					.orElse(null);

			if (invLineDTO != null)
				customerIDs.add(customerID);
		}
	}

	/**
	 * All five keys must match, so an inventory or line without size, finishing method or
	 * employment cannot be compared.
	 */
	private List<WearerInventory> filteredWearerInvListMatchingInvoiceLine(InvoiceLineProduct ilp, List<WearerInventory> wiList) {
		// get wearer inventory matching invoice line
		return wiList.stream()
				.filter(wInv -> wInv.getProduct().getID() == ilp.getProduct().getID()
						&& wInv.getSizeDefinition().getID() == ilp.getSizeDefinition().getID()
						&& wInv.getFinishingMethod().getID() == ilp.getFinishingMethod().getID()
						&& wInv.getWearerEmployment().getID() == ilp.getWearerEmployment().getID()
						&& wInv.getWearerEmployment().getWearer().getWearerNumber() == ilp.getWearerEmployment().getWearer().getWearerNumber())
				.collect(Collectors.toList());
	}

	/**
	 * Keeps inventories with stock left after loss-charged and COG quantities, or with a positive
	 * decrease when CHARGELOSSFORDECREASEMAX is 1. Circulating 10, loss charged 4 and COG 6 leaves
	 * 0, so that inventory is kept only under the decrease rule.
	 */
	private void addPairOfWearerInventoryAndInvoiceLineProductToMap(Map<WearerInventory, List<InvoiceLineProduct>> map,
																	InvoiceLineProduct ilp, List<WearerInventory> wiList) throws ServerArchipelException {
		// some of the wearer inventories will need to be charged
		int chargeLossForDecreaseMax = 0;
		// An unreadable setting is logged and treated as 0.
		try {
			chargeLossForDecreaseMax = systemSettingsAndModulesMgr.getIntSettingValue("CHARGELOSSFORDECREASEMAX");
		} catch (Exception e) {
			ExceptionHandlerServer.handleWithLogOnly(e, "Error getting system setting CHARGELOSSFORDECREASEMAX");
		}

		for (WearerInventory wi : wiList) {
			// check if either stock is positive or (setting ChargeLossForDecreaseMax is set to true and decrease is positive)
			if ((wi.getCircInventory() - wi.getLossChargedQty() - wi.getCircInvCOG() > 0)
					|| (chargeLossForDecreaseMax == 1 && wi.getDecreaseInventory() > 0)) {
				// add pair to return map
				// override lossChargedQuantity from DB
				wi.setLossChargedQty(0);
				// check if map already has this wearer inventory
				// extract this WI from the map and add the additional invoice line product
				if (map.get(wi) != null) {
					// The map lookup relies on WearerInventory equality, so one inventory matched
					// by several lines collects all of them.
					map.get(wi).add(ilp);
				}
				else {
					// create pair in map
					List<InvoiceLineProduct> ilpList = new ArrayList<>();
					ilpList.add(ilp);
					map.put(wi, ilpList);
				}
			}
		}
	}

	/**
	 * Writes a blank line, one line per cancelled item ID and a summary line naming product, size,
	 * customer and wearer to a new LossChargeMonitor log. The log is ended in finally, and log
	 * errors are only logged.
	 */
	public void writeLogForCancelingLossCharges(DTOLossChargesMonitor dtoLossCharges, List<Long> uiPrimaryIdList) throws ServerArchipelException {
		ScheduledProcessLogFile logProcessing = null;
		try {
			logProcessing = createAbsLogProcessJob("LossChargeMonitor", null);

			logProcessing.addMessageLineWithNoTimestamp("", -1, true);
			for (long uiPrimaryID : uiPrimaryIdList) {
				String message = "Loss charge for item " + uiPrimaryID + " for customer " + dtoLossCharges.getCustomerNumber() +
						", wearer " + dtoLossCharges.getWearerNumber() + " has been canceled!";
				logProcessing.addMessageLinePlusNewLine(message);
			}

			String message = "Loss charge for item with product " + dtoLossCharges.getProductCode() + " and size definition " +
					dtoLossCharges.getSizeCode() + " for customer " + dtoLossCharges.getCustomerNumber() +
					", wearer " + dtoLossCharges.getWearerNumber() + " has been canceled!";
			logProcessing.addMessageLinePlusNewLine(message);
		} catch (ServerArchipelException ex) {
			ExceptionHandlerServer.handleWithLogOnly(ex, "");
		} finally {
			if (logProcessing != null)
				logProcessing.end();
		}
	}

	/**
	 * Creates a log process job when none is given, and opens a timestamped log file with the
	 * destination set for the session's plant. A failed job creation leaves the job ID at -1.
	 */
	private ScheduledProcessLogFile createAbsLogProcessJob(String name, AbsLogProcessJob absLogProcessJob) throws ServerArchipelException  {
		if (absLogProcessJob == null) {
			LogProcessJob logProcessJob = Main.getBean(LogProcessJob.class);
			ContextAbsLogProcessJobCreation contextAbsLogprocess = new ContextAbsLogProcessJobCreation(name);
			absLogProcessJob = logProcessJob.createAbsLogProcessJobObject(contextAbsLogprocess);
		}
		long absLogProcessJobID = -1;
		if (absLogProcessJob != null) {
			absLogProcessJobID = absLogProcessJob.getID();
		}

		int settingLogDestination = ScheduledProcessLogFile.getSettingLogDestination(getSession().getCurrentBusinessUnit().getPlant());
		return new ScheduledProcessLogFile(name,
				DateTimeFormatter.ofPattern("yyyyMMdd'_'HH'h'mm").format(LocalDateTime.now()), absLogProcessJobID, settingLogDestination);
	}

	/************************************************************************************************************************************************************************
	 ********************************************************   ContractComponentCCChargeSch   ******************************************************************************
	 ************************************************************************************************************************************************************************/

	public long createCustomerCreditCardChargeSchedule(long customerID, CreditCardChargeSchedule cccSch) throws ServerArchipelException {
		// A schedule with a negative ID is matched to an existing equal schedule or created; a
		// given ID is used as it is. With customerID 0 or less only the schedule is resolved.
		long creditCardChargeScheduleID;
		if (cccSch.getID() < 0)
			creditCardChargeScheduleID = getCreditCardScheduleID(cccSch);
		else
			creditCardChargeScheduleID = cccSch.getID();

		if (customerID > 0) {
			// A customer that already has a schedule link gets it updated; otherwise a new link is
			// created.
			boolean customerLinkToCreditCardChargeSchedule = pdCreditCardChargeSchedule.existsCustomerCCChargeSchedule(customerID);
			if (customerLinkToCreditCardChargeSchedule)
				pdCreditCardChargeSchedule.storeCustomerCCChargeScheduleLink(customerID, creditCardChargeScheduleID);
			else
				pdCreditCardChargeSchedule.createCustomerCCChargeScheduleLink(customerID, creditCardChargeScheduleID);
		}

		return creditCardChargeScheduleID;
	}

	/**
	 * Reuses an equal stored schedule and creates one only when the lookup returns a negative ID.
	 */
	private long getCreditCardScheduleID(CreditCardChargeSchedule cccSch) throws ServerArchipelException {
		long creditCardChargeScheduleID = pdCreditCardChargeSchedule.getCreditCardChargeScheduleID(cccSch);
		if (creditCardChargeScheduleID < 0)
			creditCardChargeScheduleID = pdCreditCardChargeSchedule.create(cccSch);
		return creditCardChargeScheduleID;
	}

	public long createContractCreditCardChargeSchedule(long contractID, CreditCardChargeSchedule cccSch) throws ServerArchipelException {
		// Unlike the customer variant, the schedule is always resolved through the lookup, even
		// when it has an ID.
		long creditCardChargeScheduleID = getCreditCardScheduleID(cccSch);

		boolean contractLinkToCreditCardChargeSchedule = pdCreditCardChargeSchedule.existsContractCCCChargeSchedule(contractID);
		if (contractLinkToCreditCardChargeSchedule)
			pdCreditCardChargeSchedule.storeContractComponentCCChargeSchLink(contractID, creditCardChargeScheduleID);
		else
			pdCreditCardChargeSchedule.createContractComponentCCChargeSchLink(contractID, creditCardChargeScheduleID);

		return creditCardChargeScheduleID;
	}

	/**
	 * Next card charge date after the driving date by schedule type: 1 given day of month, 2 last
	 * day of month, 3 n-th weekday of month, 4 next given weekday, 5 day after the next billing
	 * day, 6 next fixed pay date. Returns -1 without a schedule or date.
	 */
	public long getNextCreditCardPaymentDateForStopDTO(Date drivingDate, long customerID, double routeAssistantVersion) throws ServerArchipelException {
		CreditCardChargeSchedule creditCardChargeSchedule = pdCreditCardChargeSchedule.getCustomerCCChargeSchedule(customerID);
		LocalDate nextDate = null;
		if (creditCardChargeSchedule != null) {
			LocalDate estimatedNextDate;
			LocalDate routeDate = (drivingDate).toLocalDate();
			switch (creditCardChargeSchedule.getType()) {
				case 1 : // day of month
					// Route date the 20th with day 15: the 15th of this month is not after it, so
					// the 15th of next month is used. A day beyond the month's length makes atDay
					// throw.
					estimatedNextDate = YearMonth.from(routeDate).atDay(creditCardChargeSchedule.getDayOfMonth());
					nextDate = (estimatedNextDate.isAfter(routeDate)) ?
							estimatedNextDate :
							YearMonth.from(routeDate.plusMonths(1)).atDay(creditCardChargeSchedule.getDayOfMonth());
					break;
				case 2 : // last day of month
					// On the last day of a month itself, the last day of the next month is used.
					estimatedNextDate = routeDate.with(TemporalAdjusters.lastDayOfMonth());
					nextDate = (estimatedNextDate.isAfter(routeDate)) ?
							estimatedNextDate :
							routeDate.plusMonths(1).with(TemporalAdjusters.lastDayOfMonth());
					break;
				case 3 : // n-th weekday in month
					// DayOfWeek.of needs a value from 1 for Monday to 7 for Sunday.
					TemporalAdjuster temporalAdjuster = TemporalAdjusters.dayOfWeekInMonth(creditCardChargeSchedule.getDayOfWeekInMonth(),
							DayOfWeek.of(creditCardChargeSchedule.getDayOfWeek()));
					estimatedNextDate = routeDate.with(temporalAdjuster);
					nextDate = (estimatedNextDate.isAfter(routeDate)) ?
							estimatedNextDate :
							routeDate.plusMonths(1).with(temporalAdjuster);
					break;
				case 4 : // next weekday
					// next is strictly after, so a route on the same weekday gets the date a week
					// later.
					nextDate = routeDate.with(TemporalAdjusters.next(DayOfWeek.of(creditCardChargeSchedule.getDayOfWeek())));
					break;
				case 5 : // day after billing day
					nextDate = getDateOfDayAfterBillingDay(customerID, nextDate, routeDate);
					break;
				case 6 : // fixed pay dates
					nextDate = pdCreditCardFixedPayDates.getNextCreditCardPaymentDate(drivingDate);
					break;
				default :
					break;
			}
		}

		// Version -1 returns the server long date format; other versions use the mobile format for
		// the RA app.
		if (routeAssistantVersion == -1)
			return (nextDate == null) ? -1 : ABSDateUtils.fromDateToLong(Date.valueOf(nextDate));
		else
			return (nextDate == null) ? -1 : ABSMobileUtils.fromDateToLongForMobile(Date.valueOf(nextDate), MobileAppCode.RA, routeAssistantVersion);
	}

	/**
	 * Billing days use the java.time numbering 1 Monday to 7 Sunday. A billing day on the driving
	 * day gives the next day. Otherwise the nearest later billing day in the week, or else the
	 * earliest one of next week, plus one day: driving Wednesday with billing days 1 and 5 gives
	 * Saturday. No billing days returns the incoming nextDate.
	 */
	private LocalDate getDateOfDayAfterBillingDay(long customerID, LocalDate nextDate, LocalDate routeDate) throws ServerArchipelException {
		List<Integer> billingDayList = pdCustomerDeliveryScheme.getAllBillingDaysForCustomer(customerID);
		int drivingDayID = routeDate.getDayOfWeek().getValue();
		if (billingDayList != null && !billingDayList.isEmpty()) {
			if (billingDayList.contains(drivingDayID))
				nextDate = routeDate.plusDays(1);
			else {
				int nextBillingDayID = billingDayList.stream()
						.filter(d -> d > drivingDayID)
						.min(Integer::compare)
						.orElse(billingDayList.stream()
								.filter(d -> d < drivingDayID)
								.min(Integer::compare)
								.orElse(-1));

				nextDate = (nextBillingDayID == -1) ?
						null :
						routeDate.with(TemporalAdjusters.next(DayOfWeek.of(nextBillingDayID))).plusDays(1);
			}
		}
		return nextDate;
	}

	/**
	 * Loads a credit card transaction for display. CREDITCARDGATEWAY 2 translates the numeric
	 * profile status into its remark text; a blank status leaves the message null.
	 */
	public CreditCardTransaction loadCreditCardTransaction(long creditCardTransactionID) throws ServerArchipelException {
		CreditCardTransaction creditCardTransaction = new CreditCardTransaction(creditCardTransactionID);
		pdCreditCardTransaction.load(creditCardTransaction);

		int ssCreditCardGateway = systemSettingsAndModulesMgr.getIntSettingValue("CREDITCARDGATEWAY");
		if (ssCreditCardGateway == 2) {
			String newProfileProcStatusMsg = null;
			if (!ABSStringUtils.isEmpty(creditCardTransaction.getProfileProcStatus())) {
				newProfileProcStatusMsg = Main.getBean(PDResponseCodeTranslation.class)
						.getFieldByCode("REMARK", Integer.parseInt(creditCardTransaction.getProfileProcStatus()));
			}
			creditCardTransaction.setProfileProcStatusMsg(newProfileProcStatusMsg);
		}

		// With gateway 2 or above, a zero-amount transaction for an invoice and without AR
		// transaction takes the open CHARGE amount of the invoice (document type 1) or statement
		// (document type 2).
		if (ssCreditCardGateway >= 2 && creditCardTransaction.getInvoiceHeader() != null && creditCardTransaction.getAmount() == 0.00
				&& creditCardTransaction.getArtransaction() == null) {
			if (creditCardTransaction.getInvoiceHeader().getDocumentType() == 1)
				creditCardTransaction.setAmount(pdARTransaction.getOpenDebitAmountPerInvoice(creditCardTransaction.getInvoiceHeader().getID())
						.get(ProcessCreditCardTransactionElectronicPayment.Amount.CHARGE));
			else if (creditCardTransaction.getInvoiceHeader().getDocumentType() == 2)
				creditCardTransaction.setAmount(pdARTransaction.getOpenDebitAmountPerStatement(creditCardTransaction.getInvoiceHeader().getID())
						.get(ProcessCreditCardTransactionElectronicPayment.Amount.CHARGE));
		}

		// A bill-to link becomes the transaction's customer, with only the ID and payment type
		// filled.
		if (creditCardTransaction.getBillToCustomerLink() != null) {
			creditCardTransaction.setCustomer(new Customer(creditCardTransaction.getBillToCustomerLink().getID()));
			creditCardTransaction.getCustomer()
					.setPaymentType(pdCustomer.getCustomerPaymentType(creditCardTransaction.getBillToCustomerLink().getID()));
		}

		return creditCardTransaction;
	}

	public DTOCashInSummary getDTOCashInSummary(long routeControlID) throws ServerArchipelException {
		DTOCashInSummary dto = new DTOCashInSummary(routeControlID);
		pdCashInSummary.loadDTOCashInSummaryForCOD(dto);
		pdCashInSummary.loadDTOCashInSummaryForCharge(dto);
		pdCashInSummary.loadDTOCashInSummaryForTotalSettled(dto);
		// computeTotals runs after the COD, charge and settled parts are loaded.
		dto.computeTotals();
		return dto;
	}

	public ArrayList<Stop> getAllStopsForMaps(SelectionCriteria sc, long deliveredForRcID, boolean isSettlementActive) throws ServerArchipelException {
		// The fromRS condition, removed while it is read, chooses route stops; otherwise stops of
		// the route controls are loaded and converted for maps.
		if (!isFilterForRS(sc)) {
			ArrayList<StopVO> stopsList = pdStop.getCollection(sc, true, deliveredForRcID, isSettlementActive);
			return pdStop.getStopsForMaps(stopsList);
		}
		return pdRouteStop.getCollectionForMaps(sc);
	}

	private boolean isFilterForRS(SelectionCriteria sc) {
		if (sc == null)
			return false;

		SelectionCriteria.ConditionObject co = sc.getConditionForField("fromRS");
		if (co != null) {
			// Remove from search criteria
			sc.removeCondition(co);
			// The condition value must be a Boolean, or the cast throws.
			return (boolean) co.getValue();
		}
		return false;
	}

	/**
	 * Groups the changed WebX lines per work order, reads the two settings once, then per work
	 * order updates the status and reservations and stores each line's reason code.
	 */
	public void updateWorkOrdersFromWebX(List<WorkOrderLineRouteCheckInDTO> linesChanged) throws ServerArchipelException {
		Map<WorkOrder, ArrayList<WorkOrderLineRouteCheckInDTO>> workOrdersAndLines = new HashMap<>();
		for (WorkOrderLineRouteCheckInDTO wol : linesChanged) {
			fillWorkOrderMap(workOrdersAndLines, wol);
		}
		int ssDefaultWorkOrderDelFrom = systemSettingsAndModulesMgr.getIntSettingValue("DEFAULTWORKORDERDELFROM");
		int ssWorkOrderReservation = systemSettingsAndModulesMgr.getIntSettingValue("WORKORDERRESERVATION");
		// now we have in workOrdersAndLines, a Map of work orders, and the work order lines that follow
		for (Map.Entry<WorkOrder, ArrayList<WorkOrderLineRouteCheckInDTO>> entry : workOrdersAndLines.entrySet()) {
			if (!entry.getValue().isEmpty()) {
				updateWorkOrderBasedOnSS(entry.getKey(), entry.getValue(), ssDefaultWorkOrderDelFrom, ssWorkOrderReservation);
				for (WorkOrderLineRouteCheckInDTO wol : entry.getValue()) {
					updateReasonCodes(wol);
				}
			}
		}
	}

	private void fillWorkOrderMap(Map<WorkOrder, ArrayList<WorkOrderLineRouteCheckInDTO>> workOrdersAndLines, WorkOrderLineRouteCheckInDTO wol) throws ServerArchipelException {
		try {
			// Lines are grouped under new WorkOrder objects built from the looked-up ID, so
			// grouping relies on WorkOrder equality; a failed lookup is handled and the line is
			// left out.
			workOrdersAndLines.computeIfAbsent(new WorkOrder(pdWorkOrder.findWOByNumberAndBusinessUnit(wol.getWorkOrderNumber(), getSession().getCurrentBusinessUnit().getID())), v -> new ArrayList<>())
					.add(wol);
		} catch (ServerArchipelException ex) {
			ExceptionHandlerServer.handle(ex);
		}
	}

	private void makeReservations(WorkOrderLineRouteCheckInDTO wol, int ssDefaultWorkOrderDelFrom) throws ServerArchipelException {
		try {
			// Reservations are made only for DEFAULTWORKORDERDELFROM 1 or 2.
			if (ssDefaultWorkOrderDelFrom == 2L || ssDefaultWorkOrderDelFrom == 1L) {
				garmentService.makeReservations(wol.getID(), ssDefaultWorkOrderDelFrom);
			}
		} catch (ServerArchipelException ex) {
			ExceptionHandlerServer.handle(ex);
		}
	}

	private void updateReasonCodes(WorkOrderLineRouteCheckInDTO wol) throws ServerArchipelException {
		try {
			pdWorkOrderLine.updateReasonCodeForWebX(wol);
		} catch (ServerArchipelException ex) {
			ExceptionHandlerServer.handle(ex);
		}
	}

	private void updateWorkOrderBasedOnSS(WorkOrder wol, ArrayList<WorkOrderLineRouteCheckInDTO> wols, int ssDefaultWorkOrderDelFrom, int ssWorkOrderReservation) throws ServerArchipelException {
		// 1 = approved, 2 = rejected
		if (wols.get(0).getStateApproveReject() == 1) {
			// The first line's state decides for the whole work order. WORKORDERRESERVATION 1 sets
			// status 10; 2 sets 10 for replacements and 05 otherwise; 3 and 4 set 05; other values
			// change no status, but reservations are still attempted.
			switch (ssWorkOrderReservation) {
				case 1:
					updateWorkOrderStatus(wol, "10", false);
					break;
				case 2:
					if (wols.get(0).isReplacement())
						updateWorkOrderStatus(wol, "10", false);
					else
						updateWorkOrderStatus(wol, "05", false);
					break;
				case 3:
				case 4:
					updateWorkOrderStatus(wol, "05", false);
					break;
			}
			for (WorkOrderLineRouteCheckInDTO line : wols) {
				makeReservations(line, ssDefaultWorkOrderDelFrom);
			}
		} else if (wols.get(0).getStateApproveReject() == 2) {
			// Rejected work orders get status 40 with the rejected remark flag.
			updateWorkOrderStatus(wol, "40", true);
		}
	}

	private void updateWorkOrderStatus(WorkOrder wol, String status, boolean rejectedRemark) throws ServerArchipelException {
		try {
			pdWorkOrder.updateWorkOrderFromWebClientX(wol.getID(), status, rejectedRemark);
		} catch (ServerArchipelException ex) {
			ExceptionHandlerServer.handle(ex);
		}
	}

	/**
	 * Delegates the stop lookup to the manual invoice service.
	 */
	public Stop getStopForRouteControlAndCustomer(Customer customer, RouteControl routeControl, RouteStop routeStop) throws ServerArchipelException {
		return Main.getBean(ManualInvoiceService.class).getStopForRouteControlAndCustomer(customer, routeControl, routeStop);
	}
	
	
	
	public void deleteCustomerSpecialCharge(long customerID, long specialchargeID) throws ServerArchipelException
	{
		// Removes the customer's special charge records and the charges connected to them.
		pdCustomerSpecialCharge.removeRecordsAndConnectedCharges(customerID, specialchargeID);
		
		// With BILLASSURE, the special charge definition is loaded and, when it has bill assure
		// enabled, the customer's loss charge and residual value settings are updated with false.
		if (systemSettingsAndModulesMgr.hasModule(ABSModules.BILLASSURE))
		{
			SpecialCharge deletedCustomerSpecialCharge = genericLoadInfo(specialchargeID, SpecialCharge.class);
			if (deletedCustomerSpecialCharge.isEnableBillAssure())	
				customerService.updateChargeLossChargeAndResidualValueForBillAssure(false, customerID);
		}
		
	}

	
	/**
	 * This method return true when we need billing to update the productlist perCustomer.<br>
	 * The following need to be fulfilled - 
	 * - invoiceline must have invoiceLineSubType = 0, and 
	 * - the invoiceline must have no related product, and - 
	 * - creditinvoice must be null, and 
	 * - (System setting value - ProcessLossManualInvoice = 0 or (ProcessLossManualInvoice = 1 and the line is not manual or has been credited)) 
	 * @param invoiceline 
	 * @param isManualInvoice 
	 * @param creditInvoice 
	 * @throws ServerArchipelException 
	 */
	public boolean hasToUpdateProductListPerCustomerForProcessLossInvoiceLine(InvoiceLineProduct invoiceline, boolean isManualInvoice, InvoiceHeader creditInvoice) throws ServerArchipelException {
		
		int processLossManualInvoice = systemSettingsAndModulesMgr.getIntSettingValue("PROCESSLOSSMANUALINVOICE");
		
		// && binds tighter than ||, so the last clause reads: PROCESSLOSSMANUALINVOICE 0, or 1
		// together with the manual or credited test. Any other setting value gives false.
		return (
				   (invoiceline.getInvoiceLineSubType() == 0) 
				&& (invoiceline.getRelatedProduct() == 0) 
				&& (creditInvoice == null)
				&& (
					   processLossManualInvoice == 0
					|| processLossManualInvoice == 1 
					&&(!isManualInvoice || pdInvoiceLine.isInvoiceLineCredited(invoiceline.getID()))	
				   )
			   );
		
	}


	/**
	 * Updates the route control of the linked records.
	 * Attention: We should always get a list of the same classes within - no mixing implied.
	 * <p>Internal - this method calls helper methods specific for each type</p>
	 * @param list (generic - mind the same type)
	 * @param checkInvoiceDate (if the invoice date falls out of the selection criteria we might not update the invoice) 
	 * @param assignRoute - is used to distinguish between assign and reassign route for the invoice
	 * @return String (empty, null or the error msg)
	 * 
	 * @throws ServerArchipelException
	 */
	public <T extends PersistentObject> String updateRouteControlForSelection(List<T> list, RouteControl rc, boolean checkInvoiceDate, boolean assignRoute) throws ServerArchipelException
	{
		if (list != null && !list.isEmpty() && rc != null)
		{
			// the type of the first element decides the type of the whole list
			T elem = list.get(0);
			// InvoiceHeader lists use the invoice update with isMoved false,
			// DTOWorkOrderSalesNotesTable lists the work order update; any other element type
			// returns an empty string.
			if (elem instanceof InvoiceHeader)
				return updateInvoiceHeaderRouteControl(list, rc, checkInvoiceDate, assignRoute, false);
			else if ((Object) elem instanceof DTOWorkOrderSalesNotesTable)
				return updateWorkorderRouteControl(list, rc);
		}
		
		return "";
	}
	
	/**
	 * Updates the Workorder route information.
	 * <p>Internal - this method calls helper methods specific for each type</p>
	 * @param list
	 * @param rc
	 */
    private <T extends PersistentObject> String updateWorkorderRouteControl(List<T> list, RouteControl rc)
    {
    	// Checks each work order's customer stop on rc. A stop with status 1 or 2 returns its
    	// message at once, leaving later work orders unchanged while earlier ones stay updated.
    	// Errors for one work order are logged and the loop continues. Returns null when all pass.
    	for(T obj: list)
    	{
    		try
			{
                DTOWorkOrderSalesNotesTable dto = (DTOWorkOrderSalesNotesTable) (Object) obj;
                // check if the stop was removed or moved - return the error message then
                Customer c = new Customer(dto.getCustomerID());
                c.setNumber(dto.getCustomerNumber());
                c.setName(dto.getCustomerName());
                Stop stop = getBean(ManualInvoiceService.class).getStopForRouteControlAndCustomer(c, rc, false);
                if (stop != null)
                {
                    String errorMsg = null;
                    if (stop.getStatus() == 1)
                    	errorMsg = getResourceBundle().getString("msgWo10") + getResourceBundle().getString("msgBilling1");
                    else if (stop.getStatus() == 2)
                    	errorMsg = getResourceBundle().getString("msgWo") + " " + dto.getWorkOrderNumber() + " " + getResourceBundle().getString("msgNotAssigned") + " " + getResourceBundle().getString("msgBilling2") + " " + stop.getMoveToStop().getRouteControl().getRoute().getRouteNumber() + " " + stop.getMoveToStop().getRouteControl().getRoute().getDescription() + " " + getResourceBundle().getString("msgBilling3") + " " + stop.getMoveToStop().getRouteControl().getDrivingDate() + " . " + getResourceBundle().getString("msgWo8");
                	if (errorMsg != null)
                		return errorMsg;
                }
                updateWorkorder(obj.getID(), rc);
			}
			catch (ServerArchipelException e)
			{
				ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());
			}
    	}
    	return null;
    }
    
    /**
     * Updates the workorder info based on <code>RouteControl attributes!</code>
     * @param woID (WOID)
     * @param rc (routecontrol)
     * @throws ServerArchipelException
     */
    private void updateWorkorder(long woID, RouteControl rc) throws ServerArchipelException
	{
		// ROUTE_ID is -1 when rc has no route.
		HashMap<String, Object> updatableFields = new HashMap<String, Object>();
		updatableFields.put("ROUTE_ID", (rc.getRoute() != null ? Long.valueOf(rc.getRoute().getID()) : Long.valueOf(-1)));
		updatableFields.put("TIMESTAMP", Timestamp.valueOf(LocalDateTime.now()));
		updatableFields.put("SYSTEMUSER_ID", getSession().getSysUserProfile().getID());
		// The driving date goes to EXPECTEDCOMPLETEDATE with FACILITYSERVICE, otherwise to
		// NEEDEDDATE.
		if (systemSettingsAndModulesMgr .hasModule(ABSModules.FACILITYSERVICE))
			updatableFields.put("EXPECTEDCOMPLETEDATE", rc.getDrivingDate()); 
        else
        	updatableFields.put("NEEDEDDATE", rc.getDrivingDate());
		// With TRADE the route control and the first stop found for the work order on it are
		// stored as well.
		if(systemSettingsAndModulesMgr.hasModule(ABSModules.TRADE))
        {
			updatableFields.put("ROUTECONTROL_ID", Long.valueOf(rc.getID()));
			List<Stop> stops = pdStop.getStopsForWorkOrderAndRouteControl(woID, rc.getID(), true);
			if (!stops.isEmpty())
    			updatableFields.put("STOP_ID", Long.valueOf(stops.get(0).getID()));
        }
		// Header columns are written first, then every work order line gets the driving date as
		// expected date.
		helperService.updateColumns("WORKORDER", "WORKORDER_ID", woID, updatableFields);
		
		// update the expected date of the work order lines to the driving date
        pdWorkOrderLine.updateExpectedDateForAll(woID, rc.getDrivingDate());
	}
    
    /**
     * Completes the settlement of the route control and returns the id of the process log.
     */
    public  long completeSettlementForWebX(long routeControlID, String dialogCode) throws ServerArchipelException {
    	ProxyCallbackProgressListenerWithLogger proxyPL = null;
    	long logId = -1;
    	try {
    		proxyPL = new ProxyCallbackProgressListenerWithLogger(null, dialogCode, "CompleteSettlement", getSession(), true);
    		proxyPL.startProcess();
    		// The log ID is taken right after startProcess, so it is returned even when the
    		// settlement fails; the listener is ended in every case.
    		logId = proxyPL.getAbsLogProcessJobID();
    		SettlementAndSoilCountProcessing settlementAndSoilCountProcessing = Main.getBean(SettlementAndSoilCountProcessing.class);
    		settlementAndSoilCountProcessing.completeSettlementWithCommit(proxyPL, routeControlID);
    	} catch (Exception e) {
    		if (proxyPL != null)
    			proxyPL.setErrorMessage("Error: " + e.getMessage());
    		ExceptionHandlerServer.handle(e);
    	} finally {
    		if (proxyPL != null)
    			proxyPL.endProcess(getSession());
    	}
    	return logId;
    }
    
    public void createRouteControl(RouteControl routeControl, boolean logUniqueConstrainedException) throws ServerArchipelException
	{
		// The passed route control is turned into next week's copy in place: both driving dates
		// move 7 days from the original date, the driver comes from the route, statuses reset,
		// print flags clear, times clear and all totals become 0. logUniqueConstrainedException is
		// handed to create.
		routeControl.setDrivingDate(ABSDateUtils.getDatePlusDays(routeControl.getOriginalDrivingDate(), 7));
		routeControl.setOriginalDrivingDate(ABSDateUtils.getDatePlusDays(routeControl.getOriginalDrivingDate(), 7));
		routeControl.setDriver(routeControl.getRoute().getDriver());
		routeControl.setPackingstatus(1);
		routeControl.setSettlementstatus(1);
		routeControl.setSoilcountstatus(1);
		routeControl.setInvoicesGenStatus(1);
		routeControl.setSoilTicketPrinted(false);
		routeControl.setRouteListPrinted(false);
		routeControl.setStartTime(null);
		routeControl.setReturnDate(null);
		routeControl.setReturnTime(null);
		routeControl.setTotalChargePreBilled(0d);
		routeControl.setTotalChargeMinusAdj(0d);
		routeControl.setTotalChargePlusAdj(0d);
		routeControl.setTotalChargeUndelivered(0d);
		routeControl.setTotalChargePayThisAmnt(0d);
		routeControl.setTotalCodPreBilled(0d);
		routeControl.setTotalCodMinusAdj(0d);
		routeControl.setTotalCodPlusAdj(0d);
		routeControl.setTotalCodUndelivered(0d);
		routeControl.setTotalCodPayThisAmnt(0d);
		routeControl.setTotalCodDelayed(0d);
		routeControl.setTotalCashCollected(0d);
		routeControl.setVoucherAmount(0d);
		routeControl.setOverageAmount(0d);
		routeControl.setTotalChargeCollections(0d);
		routeControl.setPocketPCStatus(0);
		routeControl.setStraightEvenReturnStatus(0);
		routeControl.setReturnStatus(1);
		
		pdRouteControl.create(routeControl, logUniqueConstrainedException);
	}
    
    /**
     * Generates route controls one week after the settled route controls that are due for auto generation.
     * This is a schedulled process method.
     * 
     * @param processingLog
     * @return (the number of generated/created records)
     * @throws ServerArchipelException 
     */
    public int generateRouteControlsSchedulledProcess(ScheduledProcessLogFile processingLog) throws ServerArchipelException
    {
    	// Settled route controls due for automatic generation; a null result returns 0.
    	List<RouteControl> routeControls = pdRouteControl.getSettledRouteControlsForAutoGeneration();
    	AtomicInteger counter = new AtomicInteger();
    	
    	if (routeControls == null) return counter.intValue();
    	
    	// AtomicInteger is used because the lambda cannot assign a local counter. A
    	// UniqueConstrainedException logs msgGenerateRCAlreadyExists and other errors are only
    	// logged, so one failure does not stop the run.
    	routeControls.forEach((routeControl)->{
    		try
			{	
				createRouteControl(routeControl, false); 
				counter.addAndGet(1);
				processingLog.addMessageLinePlusNewLine(" ");
				processingLog.addMessageLinePlusNewLine(MessageFormat.format(getResourceBundle().getString("msgGenerateRCCreated"), routeControl.getDrivingDate(), routeControl.getRoute().getRouteNumber(), routeControl.getRoute().getDescription()));
			}
			catch (UniqueConstrainedException e)
			{
				try
				{
					processingLog.addMessageLinePlusNewLine(MessageFormat.format(getResourceBundle().getString("msgGenerateRCAlreadyExists"), routeControl.getDrivingDate(), routeControl.getRoute().getRouteNumber(), routeControl.getRoute().getDescription()));
				}
				catch (ServerArchipelException e1)
				{
					ExceptionHandlerServer.handleWithLogOnly(e1, "");
				} 
			}
			catch (ServerArchipelException e)
			{
				ExceptionHandlerServer.handleWithLogOnly(e, "");
			}
		});
    	
    	return counter.intValue();
    }
	
    
    /**
     * Saves the route control and, when its packing status changed away from 1, updates the packing status column.
     * @param rc
     * @return
     * @throws ServerArchipelException
     */
    public long updatePackingStatusFromRCoperations(RouteControl rc) throws ServerArchipelException
    {
    	int originalPackingStatus = rc.getPackingstatus();
    	// update the whole record
    	long id = pdRouteControl.create(rc);
        // The packing status column is written again only when the status read before create was 1
        // and the route control now has another value.
        rc.setID(id);
        // Completion..update the specific fields
        if (originalPackingStatus == 1 && rc.getPackingstatus() != originalPackingStatus)
        	pdRouteControl.updateColumn("ROUTECONTROL", "PACKINGSTATUS", id, rc.getPackingstatus(), Types.NUMERIC);
        
        return id;
    }

    /**
	 * Recalculates the declining balance definitions of the scheme.
	 * When info other than the declining balance changed, the existing definitions
	 * of the scheme are returned unchanged. Otherwise the stored definitions are
	 * deleted and, if they are to be recalculated, created anew.
	 *    
	 * @param rvs
	 * @throws ServerArchipelException 
	 */
	public List<ResValSchemeDefinition> recalculateDefinitionsForDecliningBalance(ResidualValueScheme rvs) throws ServerArchipelException
	{
		List<ResValSchemeDefinition> newDefinitionList = new ArrayList<>();
		
		// A null scheme gives an empty list and deletes nothing.
		if (rvs == null) return newDefinitionList;
		
		if (rvs.isOtherThanDecliningBalanceInfoChanged())
			return rvs.getDefinitions();
		
		// Declining balance parameters: interval in weeks, percentage decrease per interval and
		// minimum percentage.
		int intervalWeeks = rvs.getDecliningBalanceInterval();
		double factor     = rvs.getDecliningBalanceFactor(); 
		double minimum    = rvs.getDecliningBalanceMinimum();
		
		// wipeout the resVal scheme definitions that exist for this scheme
		pdResValSchemeDefinition.deleteAllForResidualValueScheme(rvs);
		
		// The stored definitions are deleted above even when no recalculation follows.
		if (!rvs.isDefinitionsToBeRecalculated()) return newDefinitionList;

		double previous = 100.0d;
		// Ranges step by intervalWeeks from 1 up to 999, so the interval must be positive.
		// Interval 4, factor 20, minimum 50: 1-4 100, 5-8 80, 9-12 64, 13-16 51.2, then 17
		// computes 40.96, below 50, so 17-999 gets 50 and the loop ends.
		for (int i=1; i<=999; i+=intervalWeeks)
		{
			ResValSchemeDefinition resValSchemeDefinition = new ResValSchemeDefinition();
			resValSchemeDefinition.setResidualValueScheme(rvs);
			resValSchemeDefinition.setRangeStart(i);
			// The last range is cut off at 999.
			resValSchemeDefinition.setRangeEnd((i+intervalWeeks-1) > 999 ? 999: i+intervalWeeks-1);
			resValSchemeDefinition.setFixedPercentage( i == 1 ? previous : previous * (1.0d-factor/100.0d));
			resValSchemeDefinition.setDefinitionType(1);
			previous = resValSchemeDefinition.getFixedPercentage();
			if (resValSchemeDefinition.getFixedPercentage() < minimum)
			{
				resValSchemeDefinition.setFixedPercentage(minimum);
				resValSchemeDefinition.setRangeEnd(999);
			}
			pdResValSchemeDefinition.create(resValSchemeDefinition);
			newDefinitionList.add(resValSchemeDefinition);
			if (resValSchemeDefinition.getRangeEnd() == 999)
				break; //skip using an else statement that would add an extra 1/2 if stmt to the loop
		}
		
		return newDefinitionList;
	}
	
	
	/**
	 * Approves the price of the given record by setting its start date.
	 * The returned PriceApprovalDTO tells whether the record was found, whether the
	 * timestamps matched and whether the start date could be set within the next 30 days.
	 * @param tableName
	 * @param recordId
	 * @param timestamp
	 * @throws ServerArchipelException
	 */
	
	public PriceApprovalDTO approvePrice(String tableName, long recordId, long timestamp) throws ServerArchipelException
	{
		PriceApprovalDTO result = new PriceApprovalDTO();
		Timestamp timestampFromDatabase = null;
		try
		{
			// Reads the record's TIMESTAMP from the table named by the caller, keyed on
			// tableName_ID. No row, or a null timestamp, returns recordFound false.
			timestampFromDatabase = HelperService.getObjectByCode(tableName, "TIMESTAMP", 1, 
					                                              new String[] {tableName+"_ID"},
					                                              new Object[] {recordId}, Timestamp.class);
		}
		catch (ExhaustedResultSetException e)
		{
			result.setRecordFound(false);
			return result;
		}
		
		
		if (timestampFromDatabase == null)
		{
			result.setRecordFound(false);
			return result;
		}

		// If the timestamp was not the same, we can't complete the process
		if (ABSDateUtils.compareTimestampsBySeconds(timestampFromDatabase,ABSDateUtils.fromLongToTimestamp(timestamp)) != 0) 
		{
			// The caller's timestamp is compared to the second; a difference means the record
			// changed and nothing is updated.
			result.setTimestampMatch(false);
			return result;
		}
		
		// Start dates are tried from today; the search stops once the date reaches 30 days from
		// now.
		Date startDate   = Date.valueOf(LocalDate.now());
		Date dateIn30Days = Date.valueOf(LocalDate.now().plusDays(30));
		
		int rowsUpdated = 0;
		
		// A unique-constraint conflict means the start date is taken, so the date moves one day
		// ahead and is tried again. The loop ends when a row is updated, or when the date reaches
		// 30 days from today; if the update returns 0 without a conflict the loop stops at once.
		do //continue to search for a new date until no conflict occurs, or 1 month has passed.
		{
		   try
		   {
		  	  //try to set the start date
			  rowsUpdated = pdContractPrice.updateStartDate(tableName, recordId, startDate);
			  // An update returning 0 without a conflict ends the loop at once, giving allOk
			  // false.
			  if (rowsUpdated == 0)
				  break;
		   }
		   catch (UniqueConstrainedException uce)
		   {
		      // With conflicts on today and tomorrow, the start date set is the day after
		      // tomorrow.
		      startDate = ABSDateUtils.getDatePlusDays(startDate, 1);
		   }
		}
		while ((rowsUpdated == 0) && ABSDateUtils.compareSQLDates(startDate, dateIn30Days) < 0);
		
		result.setAllOk(rowsUpdated > 0);
		
		return result;
	}
	
	/**
	 * Method gets the open AR Debits for the RouteControl provided.
	 * @param rc
	 * @return
	 * @throws ServerArchipelException
	 */
	public List<DTOAccountsReceivable> getOpenDebitARTransactions(RouteControl rc) throws ServerArchipelException
	{
        List<DTOAccountsReceivable> arDebtList = new ArrayList<>();
        // Only stops with status normal or moved in are considered.
        List<Stop> stops = pdStop.getStopsForRouteControlAndStatusNormalOrMovedIn(rc.getID());
        
        Map<Long, List<ARTransaction>> custIdArTranssMap = new HashMap<>();
        // AR transactions are fetched once per customer and reused for both aging passes below.
        stops.stream().forEach(stop -> updateCustIdArTransactionsMap(stop.getCustomer().getID(), custIdArTranssMap));
        
        // The first pass ages only transactions up to RCIARDEBTDAYSOVERDUE days before the driving
        // date, which limits it to past due amounts.
        int rciArDebtDaysOverdue = systemSettingsAndModulesMgr.getIntSettingValue("RCIARDEBTDAYSOVERDUE");
        int arAgingMethod = systemSettingsAndModulesMgr.getIntSettingValue("ARAGINGMETHOD");
        DTOAccountsReceivable dtoARDebt;
        
        for(Stop stop : stops)
        {
            LocalDate drivingDate = stop.getRouteControl().getDrivingDate().toLocalDate();
            Customer cust = stop.getCustomer();
            // for only the past due amount
            dtoARDebt = calculateAgingValues(stop, cust, drivingDate.minusDays(rciArDebtDaysOverdue), true, custIdArTranssMap);
            // Only stops with past due amounts are listed, with buckets recomputed as of the
            // driving date.
            if (isOpenDebitArTransByAgingValues(arAgingMethod, dtoARDebt))
            {
                // recalculate with the driving date
                dtoARDebt = calculateAgingValues(stop, cust, drivingDate, false, custIdArTranssMap);
                arDebtList.add(dtoARDebt);
            }
        }	    
	    			
		return arDebtList;
	}

    /**
     * Method gets the open AR Debits count for the RouteControl provided.
     * @param routeControlId
     * @return
     * @throws ServerArchipelException
     */
    public int getOpenDebitARTransactionsCount(long routeControlId) throws ServerArchipelException {
        // Same past due test as getOpenDebitARTransactions, counting stops without the second
        // aging pass.
        int count = 0;
        List<Stop> stops = pdStop.getStopsForRouteControlAndStatusNormalOrMovedIn(routeControlId);
        Map<Long, List<ARTransaction>> custIdArTranssMap = new HashMap<>();
        stops.stream().forEach(stop -> updateCustIdArTransactionsMap(stop.getCustomer().getID(), custIdArTranssMap));

        int rciArDebtDaysOverdue = systemSettingsAndModulesMgr.getIntSettingValue("RCIARDEBTDAYSOVERDUE");
        int arAgingMethod = systemSettingsAndModulesMgr.getIntSettingValue("ARAGINGMETHOD");
        DTOAccountsReceivable dtoARDebt;
        for (Stop stop : stops) {
            LocalDate drivingDate = stop.getRouteControl().getDrivingDate().toLocalDate();
            Customer cust = stop.getCustomer();
            // for only the past due amount
            dtoARDebt = calculateAgingValues(stop, cust, drivingDate.minusDays(rciArDebtDaysOverdue), true, custIdArTranssMap);
            if (isOpenDebitArTransByAgingValues(arAgingMethod, dtoARDebt)) {
                count++;
            }
        }

        return count;
    }
    
    
    /**
     * Check if this type of aging has a different than zero value for one of the corresponding age fields
     */
    private boolean isOpenDebitArTransByAgingValues(int arAgingMethod, DTOAccountsReceivable dtoARDebt) {
        // Current counts only under aging method 1; a non-zero 30 to 120 bucket counts for every
        // method, since && binds before ||.
        if ((arAgingMethod == 1 && dtoARDebt.getCurrent() != 0d) || dtoARDebt.getAge30() != 0d
                || dtoARDebt.getAge60() != 0d || dtoARDebt.getAge90() != 0d || dtoARDebt.getAge120() != 0d) {
        	return true;
        }
        return false;
    }

	
	private void updateCustIdArTransactionsMap(long custId, Map<Long, List<ARTransaction>> custIdArTransactionsMap) 
	{
		// The customer's AR transactions for WebRCI aging; a failure is logged and the customer
		// gets no entry.
		SelectionCriteria sc = new SelectionCriteria();
		sc.addCondition("customer", 1, Long.valueOf(custId), 9);
        try
        {
            custIdArTransactionsMap.put(custId, billingService.getARTransForAragingControlForWebRCI(sc));
        }
        catch (ServerArchipelException e)
        {
            ExceptionHandler.handleWithLogOnly(e, "Error retrieving arAgingControl");
        }
    }

    /**
     * Calculate the aging values for the different fields of dtoAccountsReceivable
     * @param stop
     * @param cust
     * @param date
     * @param lowerDateOnly
     * @param custIdArTranssMap
     * @return DTOAccountsReceivable
     */
    private DTOAccountsReceivable calculateAgingValues(Stop stop, Customer cust, LocalDate date, boolean lowerDateOnly, Map<Long, List<ARTransaction>> custIdArTranssMap)
    {
        // A failed aging leaves the empty DTO, so the row shows zeros.
        ARAgingControlDTO arAgingControlDTO = new ARAgingControlDTO();
        try
        {
            SelectionCriteria sc = new SelectionCriteria();
            sc.addCondition("from_date", 1, date, 9);
            sc.addCondition("lowerDateOnly", 1, Boolean.valueOf(lowerDateOnly), 9);
            arAgingControlDTO = billingService.getFinancialAggingInformationForWebRCI(sc, custIdArTranssMap.get(cust.getID()));
        }
        catch (Exception ex)
        {
            ExceptionHandler.handleWithLogOnly(ex, "Error retrieving arAgingControl");
        }
        
        DTOAccountsReceivable dtoAccountsReceivable = new DTOAccountsReceivable();
        dtoAccountsReceivable.setStopNumber(stop.getStopNumber());
        dtoAccountsReceivable.setCustomerNumber(cust.getNumber());
        dtoAccountsReceivable.setCustomerName(cust.getName());
        dtoAccountsReceivable.setCurrent(arAgingControlDTO.getAmountCurrent());
        dtoAccountsReceivable.setAge30(arAgingControlDTO.getAmount30());
        dtoAccountsReceivable.setAge60(arAgingControlDTO.getAmount60());
        dtoAccountsReceivable.setAge90(arAgingControlDTO.getAmount90());
        dtoAccountsReceivable.setAge120(arAgingControlDTO.getAmount120());
        // Unapplied credit is shown rounded to the customer's currency decimals, but the total
        // uses the unrounded value.
        dtoAccountsReceivable.setUnappliedCredit(ABSNumberUtils.round(arAgingControlDTO.getAmountUnapplied(), cust.getCurrency().getInvoiceAmountDecimals()));
        
        // Total is the five buckets minus the unapplied credit: buckets summing 500.00 with 120.00
        // unapplied give 380.00.
        double total = arAgingControlDTO.getAmountCurrent() + arAgingControlDTO.getAmount30() + arAgingControlDTO.getAmount60() 
        + arAgingControlDTO.getAmount90() + arAgingControlDTO.getAmount120() - arAgingControlDTO.getAmountUnapplied();
        dtoAccountsReceivable.setTotal(total);
        
        return dtoAccountsReceivable;
    }
    
	/**
	 * Update Route List Printed field in Route Control table to yes 
	 * @param routeControlId
	 * @throws ServerArchipelException 
	 */
	
	public void updateRouteListPrintedToYes(long routeControlId) throws ServerArchipelException
	{
		// Sets routeListPrinted to Y for the route control.
		pdRouteControl.updateColumn("ROUTECONTROL", "routeListPrinted", routeControlId, "Y");
	}
	
	/**
	 * Update Route Settlement Printed field in Route Control table to yes 
	 * @param routeControlId
	 * @throws ServerArchipelException 
	 */
	
	public void updateRouteSettlementPrintedToYes(long routeControlId) throws ServerArchipelException
	{
		// Sets routesettlementprinted to Y for the route control.
		pdRouteControl.updateColumn("ROUTECONTROL", "routesettlementprinted", routeControlId, "Y");
	}
	

	public boolean hasTransferredtoPDA(RouteControl routeControl) throws ServerArchipelException {

		// POCKETPCSTATUS is read fresh and stored on the object; status 1 or 2 counts as
		// transferred to the device.
		long pocketpcStatus = HelperService.getIDByCode("ROUTECONTROL", "ROUTECONTROL_ID",
				"POCKETPCSTATUS", Long.valueOf(routeControl.getID()));

		routeControl.setPocketPCStatus((int) pocketpcStatus);

		return pocketpcStatus == 1L
				|| pocketpcStatus == 2L;
	}

	

	public DTOBlockSettlement getDTOBlockSettlement(List<Long> routeControlIDList) throws ServerArchipelException {
		// Four independent checks over the route controls; the caller decides whether any of them
		// blocks settlement.
		DTOBlockSettlement dtoBlockSettlement = new DTOBlockSettlement();

		dtoBlockSettlement.setHasInvoiceAdjustmentsNotApproved(pdRouteTransaction.hasInvoiceAdjustmentsNotApproved(routeControlIDList));
		dtoBlockSettlement.setHasRoutesAlreadySettled(pdRouteControl.hasRoutesAlreadySettled(routeControlIDList));
		dtoBlockSettlement.setHasOpenTransactionsForContract(pdRouteTransaction.hasOpenTransactionsForContract(routeControlIDList));
		dtoBlockSettlement.setHasFirstAidTransactionsNotApproved(pdRouteTransaction.hasFirstAidTransactionsNotApproved(routeControlIDList));

		return dtoBlockSettlement;
	}

	public void updateRouteTransactionsFromWebXReasonCodeAndRebill(List<RouteTransaction> linesChanged)
			throws ServerArchipelException {
		if (ABSCollectionsUtils.isEmpty(linesChanged))
			return;

		// Reason codes and rebill flags are stored on the route transactions first.
		pdRouteTransaction.updateRouteTransactionsReasonCodeAndRebill(linesChanged);
		// With INVOICELINEADJAPPROVERULE 0 the reason codes are copied to the invoice lines too;
		// two transactions on the same invoice line make toMap throw.
		if (systemSettingsAndModulesMgr.getIntSettingValue("INVOICELINEADJAPPROVERULE") == 0) {
			Map<Long, Long> invoiceLineReasonCodeIds = linesChanged.stream()
					.collect(Collectors.toMap(rt -> rt.getInvoiceLine().getID(), rt -> rt.getReasonCode().getID()));
			pdInvoiceLine.updateInvoiceLineReasonCode(invoiceLineReasonCodeIds);
		}
	}

	public void updateRouteTransactionsFromWebXApproveReject(List<RouteTransaction> approveRejectRouteTransactionsChanged)
			throws ServerArchipelException {
		if (ABSCollectionsUtils.isEmpty(approveRejectRouteTransactionsChanged))
			return;
		
		// Only transactions whose status changed are grouped by their new status; one database
		// update runs per status.
		Map<Integer, List<RouteTransaction>> routeTransactions = approveRejectRouteTransactionsChanged.parallelStream()
				.filter(rt -> rt.getOldApprovalStatus() != rt.getApprovalStatus())
				.collect(Collectors.groupingBy(e -> e.getApprovalStatus()));
		
		for(Map.Entry<Integer, List<RouteTransaction>>  entry : routeTransactions.entrySet()) {
			pdRouteTransaction.updateRouteTransactionsApprovalStatus(entry.getValue(), entry.getKey());
		}
	}

	public void calculateMinimumInvoiceValue(List<RouteTransaction> routeTransactions, Map<Integer, Long> reasonCodesPerRTType, boolean changeApprovalStatus)
			throws ServerArchipelException {

		// With changeApprovalStatus, the invoices are those of changed transactions whose invoice
		// has minimum lines linked and whose line is subject to minimum. Otherwise only the first
		// transaction's invoice is used, when its line is absent or subject to minimum.
		List<Long> invoiceHeadersIDList = new ArrayList<>();

		if (changeApprovalStatus) {
			invoiceHeadersIDList = filterWebXTransactionsByStatusAndGroupByInvoiceHeader(routeTransactions);
		} else {
			RouteTransaction addedOrModifiedRTInWebX = routeTransactions.get(0);
			if (addedOrModifiedRTInWebX.getInvoiceLine() == null || addedOrModifiedRTInWebX.getInvoiceLine().isSubjectToMinimum())
				invoiceHeadersIDList = Arrays.asList(addedOrModifiedRTInWebX.getInvoiceHeader().getID());
		}

		List<DTOMinInvoiceAmount> routeTransactionsAndInvoiceLinesForProcessedInvoices = pdRouteTransaction
				.getRouteTransactionsAndInvoiceLinesForProcessedInvoices(invoiceHeadersIDList, true);

		// An empty ID list passes through and changes nothing.
		calculateMinimumInvoiceValue(invoiceHeadersIDList, routeTransactionsAndInvoiceLinesForProcessedInvoices, reasonCodesPerRTType);
		
	}

	private void calculateMinimumInvoiceValue(List<Long> invoiceHeadersIDList , List<DTOMinInvoiceAmount> routeTransactionsAndInvoiceLinesForProcessedInvoices, Map<Integer, Long> reasonCodesPerRTType) throws ServerArchipelException {
		
		for (Long invoiceHeaderID : invoiceHeadersIDList) {
			// Per invoice, difference is the customer minimum minus the total subject to minimum;
			// the type 17 line, when present, gets the resulting adjustment.
			List<DTOMinInvoiceAmount> allRouteTransactionsAndInvoiceLinesForInvoice = routeTransactionsAndInvoiceLinesForProcessedInvoices.stream()
					.filter(rt -> rt.getInvoiceHeaderID() == invoiceHeaderID).collect(Collectors.toList());
			double customerMinimumInvoiceAmount = getCustomerMinimumInvoiceAmount(routeTransactionsAndInvoiceLinesForProcessedInvoices, invoiceHeaderID);


			double totalSubjectToMin = calculateTotalSubjectToMinimum(allRouteTransactionsAndInvoiceLinesForInvoice);

			double difference = customerMinimumInvoiceAmount - totalSubjectToMin;

			// invoice line type 17 holds the minimum invoice amount line of this invoice
			Optional<DTOMinInvoiceAmount> routeTransactionForMinimumInvoiceAmount = allRouteTransactionsAndInvoiceLinesForInvoice
					.stream().filter(rt -> rt.getInvoiceLineTypeID() == 17).findFirst();

			if (routeTransactionForMinimumInvoiceAmount.isPresent())
				calculateMinimumInvoiceLineAmount(difference, routeTransactionForMinimumInvoiceAmount.get(), reasonCodesPerRTType);
				
			}
	}
	
	public void updateInvoiceHeaderAmounts(List<RouteTransaction> routeTransactions, boolean changeApprovalStatus) throws ServerArchipelException {
		// Header totals are recomputed for the invoices of the transactions, limited to changed
		// ones when changeApprovalStatus is set.
		List<Long> invoiceHeadersIDList = getInvoiceHeadersIDList(routeTransactions, changeApprovalStatus);

		List<DTOMinInvoiceAmount> routeTransactionsAndInvoiceLinesForProcessedInvoices = pdRouteTransaction
				.getRouteTransactionsAndInvoiceLinesForProcessedInvoices(invoiceHeadersIDList, false);

		updateInvoiceHeaderAmounts(invoiceHeadersIDList, routeTransactionsAndInvoiceLinesForProcessedInvoices);
	}

	/**
	 * Non-extended lines count only for type 9 with route transaction type 703 and status 1 or 0,
	 * as their adjustment value. Extended lines add the adjustment when a route transaction with
	 * status 1 or 0 exists, else only the amount: extended 50.00 with a status 1 adjustment of
	 * -10.00 adds 40.00.
	 */
	private double getPayThisAmountForCurrentLine(DTOMinInvoiceAmount currentInvLineRouteTrx) {

		if (!currentInvLineRouteTrx.isExtend()) {
			if (currentInvLineRouteTrx.getInvoiceLineTypeID() == 9
					&& currentInvLineRouteTrx.getRouteTransactionTypeID() == 703
					&& (currentInvLineRouteTrx.getApprovalStatus() == 1
							|| currentInvLineRouteTrx.getApprovalStatus() == 0))
				return currentInvLineRouteTrx.getDoubleValue1();
			else
				return 0;
		} else {
			if (currentInvLineRouteTrx.getRouteTransactionTypeID() > 0 && (currentInvLineRouteTrx.getApprovalStatus() == 1
					|| currentInvLineRouteTrx.getApprovalStatus() == 0))
				return currentInvLineRouteTrx.getAmount() + currentInvLineRouteTrx.getDoubleValue1();
			else
				return currentInvLineRouteTrx.getAmount();
		}
	}

	private void updateInvoiceHeaderAmounts(List<Long> invoiceHeadersIDList,
			List<DTOMinInvoiceAmount> routeTransactionsAndInvoiceLinesForProcessedInvoices) throws ServerArchipelException {
		
		for (Long invoiceHeaderID : invoiceHeadersIDList) 
			updateInvoiceHeaderAmounts(invoiceHeaderID, routeTransactionsAndInvoiceLinesForProcessedInvoices);
	}
	
	private double updateInvoiceHeaderAmounts(Long invoiceHeaderID ,List<DTOMinInvoiceAmount> routeTransactionsAndInvoiceLinesForProcessedInvoices) throws ServerArchipelException {
		
		List<DTOMinInvoiceAmount> allRouteTransactionsAndInvoiceLinesForInvoice = routeTransactionsAndInvoiceLinesForProcessedInvoices.stream()
					.filter(rt -> rt.getInvoiceHeaderID() == invoiceHeaderID).collect(Collectors.toList());
			// Pay this amount sums the per-line values of the invoice.
			double payThisAmount = allRouteTransactionsAndInvoiceLinesForInvoice.stream()
					.mapToDouble(rt -> getPayThisAmountForCurrentLine(rt)).sum();

			// Total excluding VAT sums amount plus adjustment of extended lines other than types
			// 18 and 14.
			double totalAmountExcludingVat = allRouteTransactionsAndInvoiceLinesForInvoice.stream()
					.filter(rt -> rt.isExtend() && rt.getInvoiceLineTypeID() != 18
									&& rt.getInvoiceLineTypeID() != 14)
					.mapToDouble(rt -> rt.getAmount() + rt.getDoubleValue1()).sum();
			
			// Minus and plus adjustment totals sum the negative and positive adjustment values
			// separately.
			double totalMinusAdjustments = allRouteTransactionsAndInvoiceLinesForInvoice.stream()
					.filter(rt -> rt.getDoubleValue1() < 0).mapToDouble(DTOMinInvoiceAmount::getDoubleValue1).sum();
			
			double totalPlusAdjustments = allRouteTransactionsAndInvoiceLinesForInvoice.stream()
					.filter(rt -> rt.getDoubleValue1() > 0).mapToDouble(DTOMinInvoiceAmount::getDoubleValue1).sum();
			
			// The stored totals are written with no reason code and -1.0 in the last argument; the
			// pay this amount is also returned.
			pdInvoiceHeader.updateInvoiceHeaderAmounts(payThisAmount,
                        totalAmountExcludingVat,
                        totalMinusAdjustments,
                        totalPlusAdjustments, invoiceHeaderID, null, -1.0);
			
			return payThisAmount;
		}

	protected static List<Long> getInvoiceHeadersIDList(List<RouteTransaction> routeTransactions,
			boolean changeApprovalStatus) {
		List<Long> invoiceHeadersIDList = new ArrayList<Long>();

		if (routeTransactions != null) {
			// Distinct invoice IDs; with changeApprovalStatus only transactions whose status
			// changed count.
			invoiceHeadersIDList = routeTransactions.stream()
					.filter(rt -> rt.getOldApprovalStatus() != rt.getApprovalStatus() || !changeApprovalStatus)
					.map(rt -> rt.getInvoiceHeader().getID()).distinct().collect(Collectors.toList());
		}
		return invoiceHeadersIDList;
	}

	private static double calculateTotalSubjectToMinimum(List<DTOMinInvoiceAmount> allRouteTransactionsAndInvoiceLinesForInvoice) {

		double totalSubjectToMin = 0;

		for (DTOMinInvoiceAmount rt : allRouteTransactionsAndInvoiceLinesForInvoice) {
			// The minimum line itself and lines not subject to minimum are skipped. Type 9 lines
			// count amount plus adjustment when extended without route transaction or with one of
			// status 1 or 0, and nothing otherwise. Other types go through
			// calculateTotalSubjectToMin.
			if (rt.getInvoiceLineTypeID() == 17 || !rt.isSubjectToMinimum())
				continue;
			else if (!rt.isRouteTransactionLinkedToExistingInvoiceLine())
				continue;
			else if (rt.getInvoiceLineTypeID() == 9
					&& (rt.getRouteTransactionID() <= 0 && rt.isExtend()
							|| (rt.getRouteTransactionID() > 0 && (rt.getApprovalStatus() == 1
											|| rt.getApprovalStatus() == 0))))
				totalSubjectToMin += (rt.getAmount() + rt.getDoubleValue1());
			else if (rt.getInvoiceLineTypeID() != 9)
				totalSubjectToMin += calculateTotalSubjectToMin(rt);
		}

		// Transactions not linked to an existing line, skipped in the loop, add only their
		// adjustment value here.
		totalSubjectToMin += allRouteTransactionsAndInvoiceLinesForInvoice.stream()
				.filter(rt -> rt.isSubjectToMinimum() && !rt.isRouteTransactionLinkedToExistingInvoiceLine())
				.mapToDouble(DTOMinInvoiceAmount::getDoubleValue1).sum();

		return totalSubjectToMin;
	}

	private static double calculateTotalSubjectToMin(DTOMinInvoiceAmount rt) {
		// Amount plus adjustment for a route transaction with status 1 or 0; otherwise only the
		// amount.
		return rt.getRouteTransactionID() > 0 && (rt.getApprovalStatus() == 1
				|| rt.getApprovalStatus() == 0) ? rt.getAmount() + rt.getDoubleValue1()
						: rt.getAmount();
	}

	private static double getCustomerMinimumInvoiceAmount(
			List<DTOMinInvoiceAmount> routeTransactionsAndInvoiceLinesForProcessedInvoices, Long invoiceHeaderID) {
		// The minimum amount from the invoice's first row, or 0 when the invoice has none.
		return routeTransactionsAndInvoiceLinesForProcessedInvoices.stream()
				.filter(rt -> rt.getInvoiceHeaderID() == invoiceHeaderID).mapToDouble(rt -> rt.getMinInvoiceAmount())
				.findFirst().orElse(0.0);
	}

	private static List<Long> filterWebXTransactionsByStatusAndGroupByInvoiceHeader(
			List<RouteTransaction> routeTransactions) {
		return routeTransactions.stream()
				.filter(rt -> rt.getOldApprovalStatus() != rt.getApprovalStatus() && rt.invoiceHasMinInvLinesLinked()
						&& rt.getInvoiceLine().isSubjectToMinimum())
				.map(rt -> rt.getInvoiceHeader().getID()).distinct().collect(Collectors.toList());
	}

	private void calculateMinimumInvoiceLineAmount(double difference,DTOMinInvoiceAmount minInvoiceAmountTrans, Map<Integer, Long> reasonCodesPerRTType) throws ServerArchipelException {
		
		// When the total reaches the minimum, the adjustment cancels the minimum line's amount;
		// otherwise it is difference minus that amount. Minimum 100, total 80, line amount 15:
		// difference 20, adjustment 5.
		double minAmountLineValue = difference <= 0 ? -(minInvoiceAmountTrans.getAmount()) : (difference - minInvoiceAmountTrans.getAmount());

		// Without a route transaction one is created unless the value is 0; an existing one is
		// always updated, also to 0.
		if (minInvoiceAmountTrans.getRouteTransactionID() == 0) {
			if (minAmountLineValue != 0) {
				InvoiceHeader ih = new InvoiceHeader(minInvoiceAmountTrans.getInvoiceHeaderID());
				ih.setStop(new Stop(minInvoiceAmountTrans.getStopID()));
				ih.setRouteControl(new RouteControl(minInvoiceAmountTrans.getRouteControlID()));
				
				InvoiceLine il = new InvoiceLineProduct();
				il.setID(minInvoiceAmountTrans.getInvoiceLineID());
				
				createRouteTransaction(ih, il, minAmountLineValue, reasonCodesPerRTType);
			}
		} else
			updateRouteTransaction(minInvoiceAmountTrans.getRouteTransactionID(), minAmountLineValue, reasonCodesPerRTType);
	}

	// zero or negative amounts use route transaction type 701, positive ones 702
	protected static int getRTType(double doubleValue1) {
		return doubleValue1 <= 0 ? 701 : 702;
	}

	protected void createRouteTransaction(InvoiceHeader ih, InvoiceLine il, double amount, Map<Integer, Long> reasonCodesPerRTType)
					throws ServerArchipelException {

		// The reason code is chosen by the transaction type; a missing map entry makes the
		// unboxing throw NullPointerException.
		long reasonCodeID = reasonCodesPerRTType.get(getRTType(amount));

		RouteTransaction rt = new RouteTransaction();
		rt.setRouteControl(ih.getRouteControl());
		rt.setReasonCode(new ReasonCode(reasonCodeID));
		rt.setStop(ih.getStop());
		rt.setInvoiceHeader(ih);
		rt.setInvoiceLine(il);
		rt.setDoubleValue1(amount);
		rt.setDoubleValue6((double)0);
		rt.setStringValue10("N");
		rt.setRouteTransactionType(new RouteTransactionType(getRTType(amount)));
		// New transactions are approved at once by the session user.
		rt.setApprovalStatus(1);
		rt.setApprovedBySystemUserID(getSession().getSysUserProfile().getID());
		rt.setApprovalTimestamp(LocalDateTime.now());

		pdRouteTransaction.create(rt);
	}

	private void updateRouteTransaction(long routeTransactionID, double amount, Map<Integer, Long> reasonCodesPerRTType) throws ServerArchipelException {

		// The type and reason code follow the sign of the new amount, so an update can switch
		// between 701 and 702.
		long reasonCodeID = reasonCodesPerRTType.get(getRTType(amount));
		
		HashMap<String, Object> updateColumns = new HashMap<String, Object>();
		updateColumns.put("DOUBLEVALUE1", amount);
		updateColumns.put("SYSTEMUSER_ID", ServerSessionMgr.getCurrentSysUserID());
		updateColumns.put("TIMESTAMP", Timestamp.valueOf(LocalDateTime.now()));
		updateColumns.put("REASONCODE_ID", reasonCodeID);
		updateColumns.put("ROUTETRANSACTIONTYPE_ID", getRTType(amount));

		helperService.updateColumns("ROUTETRANSACTION", "ROUTETRANSACTION_ID", routeTransactionID, updateColumns);
	}
	
	public void updateSpecialChargesFromWebX(List<RouteTransaction> approveRejectRouteTransactionsChanged, Map<Integer, Long> reasonCodesPerRTType, boolean changeApprovalStatus) throws ServerArchipelException {
		
		if (ABSCollectionsUtils.isEmpty(approveRejectRouteTransactionsChanged))
			return;

		List<InvoiceHeader> invoicesWithRTs = new ArrayList<>();

		if (changeApprovalStatus) {
			
			// With changeApprovalStatus, invoices of changed transactions that are linked to a
			// stored invoice line are processed.
			invoicesWithRTs = approveRejectRouteTransactionsChanged.stream()
					.filter(rt -> rt.getOldApprovalStatus() != rt.getApprovalStatus()
							&& rt.getInvoiceLine().getID() != -1)
					.map(rt -> rt.getInvoiceHeader()).distinct().collect(Collectors.toList());
		} else {
			RouteTransaction processedRouteTransInWebX = approveRejectRouteTransactionsChanged.get(0);
			// Otherwise only the first transaction counts, and only when it has a stored line and
			// type 16 is defined for the plant.
			if (processedRouteTransInWebX.getInvoiceLine() == null || processedRouteTransInWebX.getInvoiceLine().getID() == -1
					|| !pdPlantInvoiceLineType.isInvoiceLineTypeDefinedPerPlant(16))
				return;
			
			// The invoice header may lack a stop; it takes the transaction's stop.
			if (processedRouteTransInWebX.getInvoiceHeader().getStop() == null)
				processedRouteTransInWebX.getInvoiceHeader().setStop(processedRouteTransInWebX.getStop());
			
			invoicesWithRTs = Arrays.asList(processedRouteTransInWebX.getInvoiceHeader());
		}

		for (InvoiceHeader invoiceHeader : invoicesWithRTs) {
			updateRouteTransactionsForSpecialCharges(invoiceHeader, reasonCodesPerRTType);
		}
	}

	
	private void updateRouteTransactionsForSpecialCharges(InvoiceHeader invoiceHeader, Map<Integer, Long> reasonCodesPerRTType) throws ServerArchipelException {
		
		// Active special charge price lists of kind 10 at the invoice date, loaded once for both
		// passes.
		List<PriceListPerCustomer> specialChargePriceLists = Main.getBean(PricesPDHelper.class)
				.getAllActivePriceLists(invoiceHeader.getCustomer(),
						10,
						invoiceHeader.getInvoiceDate(), PriceListPerCustomer.class);
		
		// The charges are handled first for over amounts not applied over special charges, then
		// for those that are.
		updateRouteTransactionsForSpecialCharges(invoiceHeader, reasonCodesPerRTType, specialChargePriceLists, false);
		updateRouteTransactionsForSpecialCharges(invoiceHeader, reasonCodesPerRTType, specialChargePriceLists, true);
	}
	
	
	private void updateRouteTransactionsForSpecialCharges(InvoiceHeader invoiceHeader, Map<Integer, Long> reasonCodesPerRTType, List<PriceListPerCustomer> specialChargePriceLists, boolean appliedOverSpecialCharges) throws ServerArchipelException {
		
		// Over amounts per customer special charge for the invoice, as computed by the route
		// transaction helper.
		Map<CustomerSpecialChargeComparable, Double> getOverAmounts = pdRouteTransaction.getOverAmountsPerSpecialCharge(invoiceHeader.getID(), appliedOverSpecialCharges);
		
		for (Map.Entry<CustomerSpecialChargeComparable, Double> entry : getOverAmounts.entrySet()) {
            updateRouteTransactionForSpecialCharge(invoiceHeader, (CustomerSpecialCharge) entry.getKey(), entry.getValue(), reasonCodesPerRTType, specialChargePriceLists);
        }
	}

	/**
	 * After invoice header adjustment process -> update or remove route transaction for special charge
	 *
	 * @param invoiceHeader
	 * @param csc
	 * @param overAmount
	 * @param reasonCodesPerRTType
	 * @param specialChargePriceLists
	 * @throws ServerArchipelException
	 */
	private void updateRouteTransactionForSpecialCharge(InvoiceHeader invoiceHeader, CustomerSpecialCharge csc, Double overAmount,
			Map<Integer, Long> reasonCodesPerRTType, List<PriceListPerCustomer> specialChargePriceLists)
					throws ServerArchipelException {

		// 16: special charge invoice line type
		InvoiceLine specialChargeInvoiceLine = pdRouteTransaction.getInvoiceLineAndRouteTransaction(invoiceHeader.getID(), 16, csc.getCode());

		// An invoice without a type 16 line for this charge code needs no adjustment.
		if (specialChargeInvoiceLine == null) {
			return;
		}

		GenericSpecialChargePrice currentPrice = Main
				.getBean(PricesPDHelper.class).findSpecialChargePrice(specialChargePriceLists, csc, invoiceHeader.getCustomer(), invoiceHeader.getInvoiceDate());

		// The line carries the route transaction ID in its temporary dummy ID and the
		// transaction's stored value as its adjustment PDA amount.
		long routeTransactionID = specialChargeInvoiceLine.getTemporarDummyID();
		double routeTransactionDoubleValue1 = specialChargeInvoiceLine.getAdjustmentPDAAmount();

		double newSpecialChargeAmount = calculateSpecialChargeAmount(overAmount, csc, currentPrice, invoiceHeader.getInvoiceDate(),
				invoiceHeader.getCurrency().getInvoiceAmountDecimals());

		// The adjustment is the new charge minus the line amount: an over amount of 1,000 at 2
		// percent gives 20, so a line of 15 needs 5.
		double adjustedAmount = newSpecialChargeAmount - specialChargeInvoiceLine.getAmount();

		// A non-zero adjustment creates a transaction when none exists, or updates one whose value
		// differs; a zero adjustment resets an existing one to 0.
		if (ABSNumberUtils.compareDoubles(adjustedAmount, 0D) != 0) {
			if (routeTransactionID <= 0) {
				createRouteTransaction(invoiceHeader, specialChargeInvoiceLine, adjustedAmount, reasonCodesPerRTType);
			} else if (ABSNumberUtils.compareDoubles(adjustedAmount, routeTransactionDoubleValue1) != 0) {
				updateRouteTransaction(routeTransactionID, adjustedAmount, reasonCodesPerRTType);
			}
		} else if (routeTransactionID > 0) {
			updateRouteTransaction(routeTransactionID, 0, reasonCodesPerRTType);
		}
	}

	/**
	 * Special charge amount as percentage of the over amount, limited by the minimum and maximum amounts and rounded.
	 */
	private static double calculateSpecialChargeAmount(double overAmount, CustomerSpecialCharge csc, GenericSpecialChargePrice currentPrice,
			Date invoiceDate, int invoiceAmountDecimals) {

		// The percentage comes from the matching price, else from the charge's active percentage
		// at the invoice date.
		final double p = currentPrice != null ? currentPrice.getPercentage() : csc.getActivePercentage(invoiceDate);
		double amount = (overAmount * p) / 100;

		double spcMinAmount = 0D;
		double spcMaxAmount = 0D;
		// The minimum applies only to a positive over amount: 3 percent of 200 is 6, raised to a
		// minimum of 10.
		if (csc.isHasMinim() || (currentPrice != null && currentPrice.getMinimumAmount() > 0)) {
			spcMinAmount = currentPrice != null ? currentPrice.getMinimumAmount() : csc.getMinimumAmount();
			if (amount < spcMinAmount && overAmount > 0) {
				amount = spcMinAmount;
			}
		}

		// The maximum applies only when it is above the minimum: 3 percent of 2,000 is 60, capped
		// at a maximum of 50.
		if (csc.isHasMaxim() || (currentPrice != null && currentPrice.getMaximumAmount() > 0)) {
			spcMaxAmount = currentPrice != null ? currentPrice.getMaximumAmount() : csc.getMaximumAmount();
			if (amount > spcMaxAmount && overAmount > 0 && spcMaxAmount > spcMinAmount) {
				amount = spcMaxAmount;
			}
		}

		amount = ABSNumberUtils.round(amount, invoiceAmountDecimals);
		return amount;
	}

	/**
	 * Delete and recreate route transactions for adjust all to 0, then update the invoice header amounts
	 *
	 * @param routeTransaction
	 * @throws ServerArchipelException
	 */
	public void processAdjustAllTo0(RouteTransaction routeTransaction) throws ServerArchipelException {
		// The route transactions are deleted and recreated before the header totals are recomputed
		// from them.
		this.pdRouteTransaction.deleteAndRecreateRouteTransactionsForAdjustAllTo0(routeTransaction);

		List<Long> invoiceHeadersIDList = Arrays.asList(routeTransaction.getInvoiceHeader().getID());
		List<DTOMinInvoiceAmount> routeTransactionsAndInvoiceLinesForProcessedInvoices = pdRouteTransaction
				.getRouteTransactionsAndInvoiceLinesForProcessedInvoices(Arrays.asList(routeTransaction.getInvoiceHeader().getID()), false);

		updateInvoiceHeaderAmounts(invoiceHeadersIDList, routeTransactionsAndInvoiceLinesForProcessedInvoices);
	}
	
	/**
	 * After full credit transaction method saving, method should make some re-calculations (update on invoice header amount and rtm credit adjust on route transactions)
	 * 
	 * @param invoiceHeaderDto
	 * @return
	 * @throws ServerArchipelException
	 */
	public double cancelFullCreditTransaction(DTOInvoiceHeaderForInvoiceAdj invoiceHeaderDto) throws ServerArchipelException {

		this.pdRouteTransaction.deleteRouteTransactionsForFullCreditOnWebX(invoiceHeaderDto);
		
		// Header totals are recomputed after the full credit transactions are deleted; the new pay
		// this amount is returned.
		List<DTOMinInvoiceAmount> routeTransactionsAndInvoiceLinesForProcessedInvoices = pdRouteTransaction
				.getRouteTransactionsAndInvoiceLinesForProcessedInvoices(Arrays.asList(invoiceHeaderDto.getID()), false);
		
		return updateInvoiceHeaderAmounts(invoiceHeaderDto.getID(), routeTransactionsAndInvoiceLinesForProcessedInvoices);
	}
	
	/**
	 * Recalculate special charges, minimum invoice value and taxes for route transactions from WebX
	 *
	 * @param routeTransactions
	 * @param changeApprovalStatus
	 * @throws ServerArchipelException
	 */
	public void updateRouteTransactionAdditionalFromWebX(List<RouteTransaction> routeTransactions, boolean changeApprovalStatus)
			throws ServerArchipelException {

		List<Integer> routeTransactionTypeIDs = Arrays.asList(702, 701);
		// Reason codes for route transaction types 702 and 701, loaded once for all steps.
		Map<Integer, Long> reasonCodesPerRTType = pdRouteTransTypeReasonCode.getReasonCodeIDsPerRTTypes(routeTransactionTypeIDs);

		// Special charges, minimum invoice and taxes are recalculated in order, each writing route
		// transactions the later steps and the header totals read.
		updateSpecialChargesFromWebX(routeTransactions, reasonCodesPerRTType, changeApprovalStatus);

		calculateMinimumInvoiceValue(routeTransactions, reasonCodesPerRTType, changeApprovalStatus);
		
		updateTaxesFromWebX(routeTransactions, reasonCodesPerRTType, changeApprovalStatus);
		
		Main.getBean(VertexCalculateTaxService.class).calculateTaxesForVertexTax(routeTransactions, reasonCodesPerRTType, changeApprovalStatus);

		// Header totals come last so they include every route transaction written above.
		updateInvoiceHeaderAmounts(routeTransactions, changeApprovalStatus);
	}

	/**
	 * Re-calculate taxes from WebX, once per invoice
	 *
	 * @param approveRejectRouteTransactionsChanged
	 * @param reasonCodesPerRTType
	 * @param changeApprovalStatus
	 * @throws ServerArchipelException
	 */
	public void updateTaxesFromWebX(List<RouteTransaction> approveRejectRouteTransactionsChanged, Map<Integer, Long> reasonCodesPerRTType,
			boolean changeApprovalStatus) throws ServerArchipelException {

		// Returns without work when VERTEXTAX is present or the list is empty.
		if (systemSettingsAndModulesMgr.hasModule(ABSModules.VERTEXTAX) || ABSCollectionsUtils.isEmpty(approveRejectRouteTransactionsChanged)) {
			return;
		}

		// 18: tax invoice line type
		if (!pdPlantInvoiceLineType.isInvoiceLineTypeDefinedPerPlant(18)) {
			return;
		}

		List<RouteTransaction> approveRejectRouteTransactions = new ArrayList<>();
		if (changeApprovalStatus) {
			// Changed transactions are sorted by invoice ID, so the loop below recalculates each
			// invoice once by comparing with the previous ID.
			approveRejectRouteTransactions = approveRejectRouteTransactionsChanged.stream().filter(rt -> rt.getOldApprovalStatus() != rt.getApprovalStatus())
					.sorted(Comparator.comparingLong(rt -> rt.getInvoiceHeader().getID())).collect(Collectors.toList());
		} else {
			// Without changeApprovalStatus only the first transaction is processed.
			RouteTransaction processedRouteTransInWebX = approveRejectRouteTransactionsChanged.get(0);

			// the invoice header may have no stop: take it from the route transaction
			if (processedRouteTransInWebX.getInvoiceHeader().getStop() == null) {
				processedRouteTransInWebX.getInvoiceHeader().setStop(processedRouteTransInWebX.getStop());
			}

			approveRejectRouteTransactions.add(processedRouteTransInWebX);
		}
		long previousInvoiceID = -1;
		for (RouteTransaction routeTransaction : approveRejectRouteTransactions) {
			if (routeTransaction.getInvoiceHeader().getID() != previousInvoiceID) {
				updateTaxesFromWebX(routeTransaction, reasonCodesPerRTType);
				previousInvoiceID = routeTransaction.getInvoiceHeader().getID();
			}
		}
	}

	/**
	 * Re-calculate taxes from WebX
	 * 
	 * @param processedRouteTransInWebX
	 * @param reasonCodesPerRTType
	 * @throws ServerArchipelException
	 */
	public void updateTaxesFromWebX(RouteTransaction processedRouteTransInWebX, Map<Integer, Long> reasonCodesPerRTType) throws ServerArchipelException {

		// Without a type 18 line type for the plant there are no tax lines to adjust.
		if (!pdPlantInvoiceLineType.isInvoiceLineTypeDefinedPerPlant(18)) {
			return;
		}

		if (processedRouteTransInWebX.getInvoiceHeader() == null) {
			return;
		}

		// Loads the invoice with its lines through getInvoiceHeader, which also refreshes the
		// manual maintenance data.
		InvoiceHeader currentInvoiceHeader = (InvoiceHeader) getInvoiceHeader(processedRouteTransInWebX.getInvoiceHeader().getID());

		// load all invoice lines at this moment
		List<InvoiceLine> originalInvoiceLines = currentInvoiceHeader.getInvoiceLines();

		// take all inv lines, not only charged by approve/reject method
		List<InvoiceLine> allInvLines = ABSCollectionsUtils.cloneList(originalInvoiceLines);

		// The cloned lines receive the current approved adjustments; the returned line is the one
		// the virtual invoice is built around, and null stops the recalculation.
		InvoiceLine changedInvoiceLine = prepareLinesForVirtualInvoice(currentInvoiceHeader, processedRouteTransInWebX, allInvLines);

		if (changedInvoiceLine == null) {
			return;
		}

		// create a virtual invoice header with all data from invoice and taxes amount calculation
		InvoiceManualMaintenance invoiceManualMaintenance = Main.getBean(InvoiceManualMaintenance.class);
		// The manual maintenance bean builds an in-memory invoice with taxes recalculated from the
		// prepared lines.
		InvoiceHeader newInvoiceVirtualHeader = invoiceManualMaintenance.getVirtualInvoiceHeaderForWebX(currentInvoiceHeader, changedInvoiceLine, false, true, allInvLines);

		// Differences between the stored and recalculated tax lines become route transactions.
		createOrUpdateRouteTransactionForTaxes(processedRouteTransInWebX, currentInvoiceHeader, originalInvoiceLines, newInvoiceVirtualHeader, reasonCodesPerRTType);

	}

	/**
	 * @param strApprovalStatus
	 * @param pAdjValue
	 * @param currentInvoiceHeaderId
	 * @param elemInvoiceLineId
	 * @return approval status at index 0 and adjustment value at index 1
	 * @throws ServerArchipelException
	 */
	private double[] getApprovalStatusAndAdjValueForRt(String strApprovalStatus, double pAdjValue, long currentInvoiceHeaderId, long elemInvoiceLineId)
			throws ServerArchipelException {
		int aprovalStatus;
		double[] approvalStatusAndAdjValue = new double[] { 0.0d, 0.0d };
		// several approval statuses: the adjustment is spread over more route transactions
		if (strApprovalStatus != null && strApprovalStatus.indexOf(",") > 0) {
			// A comma means several transactions on the line: their summed adjustment is read.
			// When its first two entries are both 0 the status becomes 2, otherwise 0 with the
			// summed amount.
			double[] adjQtyAmtDelqty = pdRouteTransaction.getSumOfAdjustmentsForTaxRecalc(currentInvoiceHeaderId, elemInvoiceLineId);
			// no summed adjustment left for this invoice line
			if (ABSNumberUtils.compareDoubles(adjQtyAmtDelqty[0], 0.0d) == 0 && ABSNumberUtils.compareDoubles(adjQtyAmtDelqty[1], 0.0d) == 0) {
				aprovalStatus = 2;
			} else {
				aprovalStatus = 0;
				approvalStatusAndAdjValue[1] = adjQtyAmtDelqty[1];
			}
		} else {
			// A single status is parsed, null meaning 0, and the given adjustment value is kept.
			// Index 0 holds the status and index 1 the adjustment.
			aprovalStatus = strApprovalStatus != null ? Integer.valueOf(strApprovalStatus) : 0;
			approvalStatusAndAdjValue[1] = pAdjValue;
		}
		approvalStatusAndAdjValue[0] = aprovalStatus;
		return approvalStatusAndAdjValue;
	}

	/**
	 * @param approvalStatusAdjValue
	 * @param aprovalStatusNewLine
	 * @param dtoElem
	 * @return
	 */
	private boolean isTrxApprovedAndHasAdjustment(double[] approvalStatusAdjValue, int aprovalStatusNewLine, DTOInvoiceLineForInvoiceAdj dtoElem) {
		// Status 1 or 0, or a line without line number whose new-line status is 1 or 0, and the
		// line needs an ID and a route transaction type. Lines with a line number must also have a
		// non-zero adjustment.
		boolean trxApprovedWithAdj = (((int) approvalStatusAdjValue[0] == 1 || (int) approvalStatusAdjValue[0] == 0)
				|| (dtoElem.getLineNumber() <= 0 && (aprovalStatusNewLine == 1 || aprovalStatusNewLine == 0)))
				&& dtoElem.getID() > 0 && dtoElem.getRtTypeId() > 0;

		if (trxApprovedWithAdj && dtoElem.getLineNumber() > 0) {
			trxApprovedWithAdj = trxApprovedWithAdj && ABSNumberUtils.compareDoubles(approvalStatusAdjValue[1], 0.0d) != 0;
		}
		return trxApprovedWithAdj;
	}

	/**
	 * create dummy added invoice line
	 *
	 * @param dtoElem
	 * @param approvalStatusAdjValue
	 * @param currentInvoiceHeader
	 * @return
	 * @throws ServerArchipelException
	 */
	private InvoiceLineProduct addDummyInvLineToVirtualInv(DTOInvoiceLineForInvoiceAdj dtoElem, double[] approvalStatusAdjValue, InvoiceHeader currentInvoiceHeader)
			throws ServerArchipelException {
		InvoiceLineProduct newDummyInvoiceLine = new InvoiceLineProduct();
		newDummyInvoiceLine.setInvoiceHeader(currentInvoiceHeader);
		newDummyInvoiceLine.setBilledQty(dtoElem.getBilledQty());
		newDummyInvoiceLine.setAdjustmentBilledQty(dtoElem.getAdjQty());
		newDummyInvoiceLine.setAdjustmentDeliveredQty(dtoElem.getAdjDelQty());
		// Status 2 zeroes the adjustment in the caller's array too.
		if ((int) approvalStatusAdjValue[0] == 2) {
			approvalStatusAdjValue[1] = 0.0;
		}
		// For extended lines the DTO amount is added to the adjustment amount.
		newDummyInvoiceLine.setAdjustmentAmount(approvalStatusAdjValue[1] + (dtoElem.isExtend() ? dtoElem.getAmount() : 0.0));
		newDummyInvoiceLine.setAdjustmentReason(new ReasonCode(dtoElem.getRtReasonCodeId()));
		InvoiceLineType ilt = genericLoadInfo(dtoElem.getInvoiceLineTypeId(), InvoiceLineType.class);
		newDummyInvoiceLine.setInvoiceLineType(ilt);
		newDummyInvoiceLine.setExtend(true);
		newDummyInvoiceLine.setTaxType(ilt.getTaxType());
		// The product is the first one found with the DTO's code; without a product no tax group
		// is filled.
		SelectionCriteria sc = new SelectionCriteria();
		sc.addCondition("code", 1, dtoElem.getCode(), 9);
		ArrayList<Product> products = genericGetAll(sc, Product.class);
		if (!products.isEmpty()) {
			newDummyInvoiceLine.setProduct(products.get(0));
		}
		newDummyInvoiceLine.setPrice(Double.valueOf(dtoElem.getPrice()));
		InvoiceManualMaintenance invoiceManualMaintenance = Main.getBean(InvoiceManualMaintenance.class);
		// The taxable country is refreshed before the tax group is looked up.
		invoiceManualMaintenance.refreshTaxableCountry(currentInvoiceHeader.getCustomer().getID());
		if (newDummyInvoiceLine.getProduct() != null) {
			invoiceManualMaintenance.fillRelatedTaxGroup(newDummyInvoiceLine, newDummyInvoiceLine.getProduct().getID());
		}
		return newDummyInvoiceLine;
	}

	/**
	 * prepare invoice lines with adjustement for virtual invoice header
	 *
	 * @param currentInvoiceHeader
	 * @param processedRouteTransInWebX
	 * @param allInvLines
	 * @return the invoice line used for the virtual invoice calculation
	 * @throws ServerArchipelException
	 */
	private InvoiceLine prepareLinesForVirtualInvoice(InvoiceHeader currentInvoiceHeader, RouteTransaction processedRouteTransInWebX, List<InvoiceLine> allInvLines)
			throws ServerArchipelException {

		InvoiceLine chargedInvoiceLine = null;

		// remove all amount and adjustment on invoice line
		allInvLines.forEach(invoiceLine -> {
			// Every cloned line starts at amount and adjustment 0 before the approved adjustments
			// are applied.
			invoiceLine.setAmount(0.0);
			invoiceLine.setAdjustmentAmount(0d);
		});
		// load current adjustments with approve/reject detail, without tax lines
		List<DTOInvoiceLineForInvoiceAdj> invoiceLinesAndAdjWebXList = pdInvoiceHeader
				.getInvoiceLinesForInvoiceAdjustmentsFromWebX(processedRouteTransInWebX.getInvoiceHeader().getID(), false, false).stream()
				.filter(dto -> dto.getInvoiceLineTypeId() != 18L).collect(Collectors.toList());
		// DTOs without type 18 lines are loaded with both flags false.
		long currentInvoiceHeaderId = processedRouteTransInWebX.getInvoiceHeader() != null ? processedRouteTransInWebX.getInvoiceHeader().getID() : -1;
		for (DTOInvoiceLineForInvoiceAdj dtoElem : invoiceLinesAndAdjWebXList) {
			double[] approvalStatusAdjValue = getApprovalStatusAndAdjValueForRt(dtoElem.getApprovalStatus(), dtoElem.getAdjValue(), currentInvoiceHeaderId,
					dtoElem.getID());

			int aprovalStatusNewLine = dtoElem.getApprovalStatusNewLine() != null ? Integer.valueOf(dtoElem.getApprovalStatusNewLine()) : 0;
			if (isTrxApprovedAndHasAdjustment(approvalStatusAdjValue, aprovalStatusNewLine, dtoElem)) {
				// A matching clone takes the adjustment quantity, amount and reason code.
				InvoiceLine foundInvLine = allInvLines.stream().filter(il -> il.getID() == dtoElem.getID()).findFirst().orElse(null);

				if (foundInvLine != null) {
					foundInvLine.setAdjustmentBilledQty(dtoElem.getAdjQty());
					foundInvLine.setAdjustmentAmount(approvalStatusAdjValue[1]);
					foundInvLine.setAdjustmentReason(new ReasonCode(dtoElem.getRtReasonCodeId()));
					// Type 9 non-extended lines with route transaction type 703 and a non-zero
					// adjustment become extended.
					if (foundInvLine.getInvoiceLineType() != null && foundInvLine.getInvoiceLineType().getID() == 9L && !foundInvLine.isExtend()
							&& dtoElem.getRtTypeId() == 703L
							&& ABSNumberUtils.compareDoubles(approvalStatusAdjValue[1], 0.0d) != 0) {
						foundInvLine.setExtend(true);
					}
					// The line of the processed route transaction is the one returned.
					if (dtoElem.getRouteTransactionId() == processedRouteTransInWebX.getID()) {
						chargedInvoiceLine = foundInvLine;
						chargedInvoiceLine.setInvoiceHeader(currentInvoiceHeader);
					}
				} else if (dtoElem.getLineNumber() <= 0 && (aprovalStatusNewLine == 1 || aprovalStatusNewLine == 0)) {
					// it's a dummy line, no linenumber
					InvoiceLineProduct newDummyInvoiceLine = addDummyInvLineToVirtualInv(dtoElem, approvalStatusAdjValue, currentInvoiceHeader);
					// DTOs without a line number and with new-line status 1 or 0 are added as
					// dummy lines.
					allInvLines.add(newDummyInvoiceLine);
					if (dtoElem.getRouteTransactionId() == processedRouteTransInWebX.getID()) {
						chargedInvoiceLine = newDummyInvoiceLine;
						chargedInvoiceLine.setInvoiceHeader(currentInvoiceHeader);
					}
				}
			}
		}

		// no line charged by the processed route transaction: use the first regular line for the virtual invoice calculation
		if (chargedInvoiceLine == null) {
			// With no line of the processed transaction, the lowest-numbered line other than types
			// 16, 17 and 18 is used, or null when none exists.
			InvoiceLine foundInvLine = allInvLines.stream()
					.filter(il -> il.getLineNumber() > 0 && il.getInvoiceLineType() != null && il.getInvoiceLineType().getID() != 18L
							&& il.getInvoiceLineType().getID() != 16L && il.getInvoiceLineType().getID() != 17L)
					.sorted(Comparator.comparingInt(InvoiceLine::getLineNumber)).findFirst().orElse(null);

			chargedInvoiceLine = foundInvLine;
			if (chargedInvoiceLine != null) {
				chargedInvoiceLine.setInvoiceHeader(currentInvoiceHeader);
			}

		}
		return chargedInvoiceLine;
	}

	/**
	 * @param processedRouteTransInWebX
	 * @param currentInvoiceHeader
	 * @param originalInvoiceLines
	 * @param newInvoiceVirtualHeader
	 * @param reasonCodesPerRTType
	 * @throws ServerArchipelException
	 */
	private void createOrUpdateRouteTransactionForTaxes(RouteTransaction processedRouteTransInWebX, InvoiceHeader currentInvoiceHeader,
			List<InvoiceLine> originalInvoiceLines, InvoiceHeader newInvoiceVirtualHeader, Map<Integer, Long> reasonCodesPerRTType) throws ServerArchipelException {
		List<RouteTransaction> routeTrxList = pdRouteTransaction
				.getRouteTransactionForTaxRecalc(processedRouteTransInWebX.getInvoiceHeader() != null ? processedRouteTransInWebX.getInvoiceHeader().getID() : -1);

		List<InvoiceLine> newVirtualInvoiceTaxLines = newInvoiceVirtualHeader.getInvoiceLines().stream().filter(il -> il.getInvoiceLineType().getID() == 18L)
				.collect(Collectors.toList());

		List<InvoiceLine> originalInvoiceTaxLines = originalInvoiceLines.stream().filter(il -> il.getInvoiceLineType().getID() == 18L)
				.collect(Collectors.toList());

		// Each original tax line is compared with its virtual counterpart by ID; tax lines missing
		// from the virtual invoice are left alone.
		for (InvoiceLine origInvLineTax : originalInvoiceTaxLines) {
			InvoiceLine newVirtualInvoiceOneLine = newVirtualInvoiceTaxLines.stream().filter(il -> il.getID() == origInvLineTax.getID()).findFirst().orElse(null);
			if (newVirtualInvoiceOneLine != null) {
				RouteTransaction routeTrx = routeTrxList.stream()
						.filter(rt -> rt.getInvoiceLine() != null && rt.getInvoiceLine().getID() == newVirtualInvoiceOneLine.getID()).findFirst().orElse(null);
				double newVirtualAdjValue = newVirtualInvoiceOneLine.getAdjustmentAmount();
				// A non-zero virtual adjustment creates a route transaction or updates one whose
				// value differs; a zero one resets a non-zero existing transaction to 0.
				if (ABSNumberUtils.compareDoubles(newVirtualAdjValue, 0.0) != 0) {
					if (routeTrx == null) {
						createRouteTransaction(currentInvoiceHeader, newVirtualInvoiceOneLine, newVirtualAdjValue, reasonCodesPerRTType);
					} else if (ABSNumberUtils.compareDoubles(newVirtualAdjValue, routeTrx.getDoubleValue1()) != 0) {
						updateRouteTransaction(routeTrx.getID(), newVirtualAdjValue, reasonCodesPerRTType);
					}
				} else if (routeTrx != null && ABSNumberUtils.compareDoubles(routeTrx.getDoubleValue1(), 0.0) != 0) {
					updateRouteTransaction(routeTrx.getID(), 0d, reasonCodesPerRTType);
				}
			}
		}
	}

    public List<StopVO> getStopsForRCList(SelectionCriteria sc, List<Long> rcIds) throws ServerArchipelException {
        List<StopVO> ret = new ArrayList<>();
        int deleteNotVisitedStopsValue = systemSettingsAndModulesMgr.getIntSettingValue("DELETENOTVISITEDSTOPS");
        for (Long id : rcIds) {
            // Each route control gets a copy of sc with its own condition, so the caller's
            // criteria stay unchanged.
            SelectionCriteria localSC = (SelectionCriteria) sc.makeCopy();
            localSC.addCondition("routeControl", 1, id, 9);
            // With DELETENOTVISITEDSTOPS 4 the not visited stops are returned and the criteria are
            // not applied.
            if(deleteNotVisitedStopsValue == 4) {
                ret.addAll(pdStop.getNotVisitedStops(id));
            } else {
                ret.addAll(pdStop.getCollection(localSC, true, id, false));
            }
        }
        return ret;
    }

    /**
     * Builds report parameters for direct invoice printing from headers or, with passNumbers, from
     * invoice numbers, skipping null numbers. Each invoice is reloaded as document type 8 for
     * samples or by number otherwise.
     */
    public List<ReportParam> paramReportsPrintDirectInvoice(ArrayList invoices, boolean passNumbers, boolean useInvoiceCopies, int noOfCopies, boolean sampleInvoice) throws ServerArchipelException {
        List<ReportParam> parameters = new ArrayList<ReportParam>();
        Iterator it = invoices.iterator();
        InvoiceHeader invoiceHeader = null;
        HashMap custListAR = new HashMap();
        ReportParam rp = null;
        boolean isBillingTabEU = systemSettingsAndModulesMgr.getIntSettingValue("BILLINGTAB") == 1;
        String companyName = databaseSettingsCache.getCompanyShortName();
        while (it.hasNext()) {
            invoiceHeader = null;
            if (!passNumbers) {
                invoiceHeader = (InvoiceHeader) it.next();

            } else {
                Long invNr = (Long) it.next();
                if (invNr != null) {
                    invoiceHeader = new InvoiceHeader();
                    invoiceHeader.setInvoiceNumber(invNr);
                }
            }
            if(invoiceHeader != null) {
                int invoiceCopies = 0;
                rp = new ReportParam(invoiceHeader.getInvoiceNumber(), 0);
                // get invoice header
                if (sampleInvoice) {
                    invoiceHeader = pdInvoiceHeader.getDocumentHeaderByNumber(invoiceHeader.getInvoiceNumber(), 8);
                } else {
                    invoiceHeader = pdInvoiceHeader.getInvoiceHeaderByNumber(invoiceHeader.getInvoiceNumber());
                }
                //get customer
                Customer cust = (Customer) pdInvoiceHeader.getCustomerInfoForPrint(invoiceHeader.getID());
                CustomerBillingInfo customerBillingInfo = cust.getCustomerBillingInfo();
                // Printed when sample, when the customer has no billing info, or when the customer
                // has invoice copies and is not excluded by EU billing tab with print invoice 0.
                if (sampleInvoice || customerBillingInfo == null || ((!(isBillingTabEU && customerBillingInfo.getPrintInvoice() == 0)) && cust.getInvoiceCopies() != 0)) {
                    // Copies are counted only with useInvoiceCopies: noOfCopies when positive,
                    // else the customer's count.
                    invoiceCopies = useInvoiceCopies ? ((noOfCopies > 0) ? noOfCopies : cust.getInvoiceCopies()) : 0;
                    // For the HUE, WMU and AMM company codes the aging amounts are added per
                    // customer, cached by customer ID: Number7 current, Number3 thirty, Number5
                    // sixty, Number6 ninety and above.
                    boolean aplCompanies = CustomerCode.HUE.getCode().equalsIgnoreCase(companyName) || CustomerCode.WMU.getCode().equalsIgnoreCase(companyName) || CustomerCode.AMM.getCode().equalsIgnoreCase(companyName);
                    if (aplCompanies) {
                        //get the financial amounts, cached per customer
                        Long key = cust.getID();
                        ArrayList amnts;
                        if (!custListAR.containsKey(key)) {
                            amnts = billingService.getFinancialAmounts(cust.getID());
                            custListAR.put(key, amnts);
                        } else
                            amnts = (ArrayList) custListAR.get(key);
                        double amt00 = (Double) amnts.get(0);
                        double amt30 = (Double) amnts.get(1);
                        double amt60 = (Double) amnts.get(2);
                        double amt90 = (Double) amnts.get(3);
                        rp.setNumber3Value(amt30);
                        rp.setNumber5Value(amt60);
                        rp.setNumber6Value(amt90);
                        rp.setNumber7Value(amt00);
                    }
                    parameters.add(rp);
                    // Three copies give the original plus parameter copies numbered 1 and 2.
                    if (invoiceCopies > 1) {
                        for (int k = 1; k < invoiceCopies; k++) {
                            ReportParam rpCopy = (ReportParam) rp.makeCopy();
                            rpCopy.setCopyNumber(k);
                            parameters.add(rpCopy);
                        }
                    }
                }
            }
        }

        return parameters;
    }

    /**
     * Invoice numbers of the route controls.
     */
    public ArrayList getInvoiceNumbersForRouteControls(List<RouteControl> routeControls) throws ServerArchipelException {
        return pdInvoiceHeader.getInvoiceNumbersForRouteControls(routeControls);
    }

    public InvoiceHeader getInvoiceHeaderByNumber(long nr) throws ServerArchipelException {
        return pdInvoiceHeader.getInvoiceHeaderByNumber(nr);
    }

    /**
     * Soil ticket numbers of the route controls, with the flag true.
     */
    public ArrayList getSoilTicketIDsForRouteControls(List<RouteControl> routeControls) throws ServerArchipelException {
        return pdSoilTicket.getSoilTicketNumbersForRouteControls(routeControls, true);
    }

    public void markReadyForTransferToPDA(RouteControl routeControl) throws ServerArchipelException {
        // Only eligible route controls are marked; failures are handled with the route number in
        // the message.
        if (isRouteEligible(routeControl)) {
            try {
                pdRouteControl.updateMarkReadyForTransfer(routeControl.getID());
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e, "Error in marking route control as ready to transfer with number = " + routeControl.getRoute().getRouteNumber());
            }
        }
    }

    public boolean isRouteEligible(RouteControl routeControl) {
        // Eligible when the pocket PC status is 0, invoice generation status is 3 and the route's
        // driver has a mobile device.
        return routeControl.getPocketPCStatus() == 0 && (routeControl.getInvoicesGenStatus() == 3)
                && routeControl.getRoute().getDriver() != null
                && routeControl.getRoute().getDriver().getMobileDevice() != null;
    }

    private void putAllAdjustmentsToRejectForVisitUndeliver(long invoiceHeaderID, List<RouteTransaction> lstRtPerStop) throws ServerArchipelException {
        if(ABSCollectionsUtils.isEmpty(lstRtPerStop)) {
            return;
        }

        // Rejects the invoice's adjustments: all except those on tax, special charge and minimum
        // lines (18, 16, 17) get status 2 in memory, so only those count as changed in the
        // recalculation that follows.
        List<RouteTransaction> lstRTOnInv = lstRtPerStop.stream()
                .filter(rt -> rt.getInvoiceHeader().getID() == invoiceHeaderID)
                .collect(Collectors.toList());

        lstRTOnInv.forEach(rt -> {
            if ((rt.getInvoiceLine() != null) &&
                    (rt.getInvoiceLine().getInvoiceLineType().getID() != 18L) &&
                    (rt.getInvoiceLine().getInvoiceLineType().getID() != 16L) &&
                    (rt.getInvoiceLine().getInvoiceLineType().getID() != 17L)) {
                rt.setApprovalStatus(2);
            }
        });

        pdRouteTransaction.updateRouteTransactionsApprovalStatus(lstRTOnInv, 2);
        // The dependent amounts are recalculated with changeApprovalStatus true.
        updateRouteTransactionAdditionalFromWebX(lstRTOnInv, true);
    }

    private void putAllAdjustmentsToApproveForVisitDeliver(long invoiceHeaderID, List<RouteTransaction> lstRtPerStop) throws ServerArchipelException {
        if(ABSCollectionsUtils.isEmpty(lstRtPerStop)) {
            return;
        }

        List<RouteTransaction> lstRTOnInv = lstRtPerStop.stream()
                .filter(rt -> rt.getInvoiceHeader().getID() == invoiceHeaderID)
                .collect(Collectors.toList());

        // Rejected adjustments, status 2, become status 1; others keep their status and count as
        // unchanged in the recalculation.
        lstRTOnInv.forEach(rt -> {
            if (rt.getApprovalStatus() == 2) {
                rt.setApprovalStatus(1);
            }
        });

        pdRouteTransaction.updateRouteTransactionsApprovalStatus(lstRTOnInv, 1);
        updateRouteTransactionAdditionalFromWebX(lstRTOnInv, true);
    }

    private void calculateTotalAmtExclVatForVisit(long invoiceHeaderID, double payThisAmount) throws ServerArchipelException {
        // TOTALAMOUNTEXCLVAT is the pay this amount minus amount plus adjustment of the tax lines:
        // 121.00 to pay with 21.00 tax gives 100.00.
        List<DTOInvoiceLineForInvoiceAdj> invoiceLinesAndAdjWebXList = pdInvoiceHeader.getInvoiceLinesForInvoiceAdjustmentsFromWebX(invoiceHeaderID, false, true)
                .stream()
                .filter(dto -> dto.getInvoiceLineTypeId() == 18L)
                .collect(Collectors.toList());

        double amountAndAdjForTaxes = 0.0;
        for(DTOInvoiceLineForInvoiceAdj dtoElem : invoiceLinesAndAdjWebXList) {
            amountAndAdjForTaxes += (dtoElem.getAmount() + dtoElem.getAdjValue());
       }

        double totalAmtExclVat = payThisAmount - amountAndAdjForTaxes;

        HashMap<String, Object> updateFields = new HashMap<>();
        updateFields.put("TOTALAMOUNTEXCLVAT", totalAmtExclVat);
        helperService.updateColumns("INVOICEHEADER", "INVOICEHEADER_ID", invoiceHeaderID, updateFields);
    }

    /**
     * Sets or clears the stop's reason, updates the stop and its soil tickets, switches each
     * invoice not locked for RA auto settlement to undeliverable or deliverable, then updates the
     * route control once. With UNFCUSTOM, an undeliverable stop also gets a type 202 route
     * transaction.
     */
    public void changeVisitStatusForStop(Stop stop, boolean unableToDeliver, ReasonCode reasonCode, long routeControlID, boolean rejectRTWearerMaintenance) throws ServerArchipelException {
        if(stop == null) {
            return;
        }

        SelectionCriteria conditions = new SelectionCriteria();
        conditions.addCondition("ROUTECONTROL_ID", 1, Long.valueOf(routeControlID), 9);
        conditions.addCondition("stop", 1, Long.valueOf(stop.getID()), 9);
        conditions.addCondition("showAdjustedSpecialChargeLines", 1, Boolean.TRUE, 9);
        conditions.addCondition("showAdjustedTaxLines", 1, Boolean.TRUE, 9);

        // The stop's adjustments, including adjusted special charge and tax lines, loaded once for
        // all its invoices.
        List<RouteTransaction> lstRtPerStop = pdRouteTransaction.getInvoiceAdjustmentsTransactionsForCheckInScreen(conditions);

        stop.setReasonCode(unableToDeliver ? reasonCode : null);

        long stopReasonId = -1;
        if(stop.getReasonCode() !=  null) {
            stopReasonId = stop.getReasonCode().getID();
        }

        // The last flag is true when there is no reason code, meaning a delivered visit.
        pdStop.updateStopReasonAndArrivalTime(stop.getID(), stopReasonId, stopReasonId <= 0);
        pdSoilTicket.cleanRouteStopInfo(stop.getID());

        //skip invoices that are locked and auto-settled on RA
       List<InvoiceHeader> lstIh = stop.getInvoiceHeaders()
               .stream()
               .filter(ih -> !ih.isLockAndAutoSettleOnRA())
               .collect(Collectors.toList());
       for(InvoiceHeader invoiceHeader : lstIh) {
            if(unableToDeliver) {
                changeVisitStatusToUndeliverable(stop, lstRtPerStop, invoiceHeader, rejectRTWearerMaintenance);
            } else {
                changeVisitStatusToDeliverable(stop, lstRtPerStop, invoiceHeader);
            }
       }

       if(ABSCollectionsUtils.isNotEmpty(lstIh)) {
           pdInvoiceHeader.updateRouteControlAfterChangeVisitStatusForStop(routeControlID);
       }

        if(unableToDeliver && systemSettingsAndModulesMgr.hasModule(ABSModules.UNFCUSTOM)){
            createUndeliverableRouteTransaction(stop, routeControlID);
        }
    }

    /**
     * Records the undeliverable visit as a route transaction with process status 2 and approval
     * status 1, stamped with the session user for creation, approval and processing.
     */
    private void createUndeliverableRouteTransaction(Stop stop, long routeControlID) throws ServerArchipelException {
        RouteTransaction routeTransaction = new RouteTransaction();
        routeTransaction.setRouteTransactionType(new RouteTransactionType(202L));
        routeTransaction.setStop(stop);
        routeTransaction.setRouteControl(new RouteControl(routeControlID));

        routeTransaction.setProcessStatus(2);
        routeTransaction.setReasonCode(stop.getReasonCode());
        routeTransaction.setApprovalStatus(1);

        long currentSysUserID = getSession().getSysUserProfile().getID();
        routeTransaction.setCreationSystemUserID(currentSysUserID);
        routeTransaction.setApprovedBySystemUserID(currentSysUserID);
        routeTransaction.setApprovalTimestamp(LocalDateTime.now());
        routeTransaction.setProcessedBySystemUserID(currentSysUserID);
        routeTransaction.setProcessedTimestamp(LocalDateTime.now());

        pdRouteTransaction.create(routeTransaction);
    }

    /**
     * Pay this amount goes back to the pre-billed amount and is stored with the stop's reason
     * code, or "-1".
     */
    private void changeVisitStatusToDeliverable(Stop stop, List<RouteTransaction> lstRtPerStop, InvoiceHeader invoiceHeader) throws ServerArchipelException {
        // put pre-billed amount as Pay This amount
        invoiceHeader.setPayThisAmount(invoiceHeader.getPreBilledAmount());
        pdInvoiceHeader.updateInvoiceHeaderAmounts(invoiceHeader.getPayThisAmount(),
                invoiceHeader.getTotalAmountExclVAT(), invoiceHeader.getTotalMinusAdjustment(), invoiceHeader.getTotalPlusAdjustment(),
                invoiceHeader.getID(), stop.getReasonCode() != null ? Long.toString(stop.getReasonCode().getID()) : "-1", invoiceHeader.getCashCollected());

        // Without a reason code the no-signature extra info is updated.
        if (stop.getReasonCode() == null){
            pdInvoiceHeader.updateInvoiceExtraInfoNoSignatureRA(invoiceHeader.getID());
        }

        // approve all adjustments
        putAllAdjustmentsToApproveForVisitDeliver(invoiceHeader.getID(), lstRtPerStop);
        // The stored pay this amount is read back after the approval recalculation and used for
        // the total excluding VAT.
        double payThisAmount = getInvoiceHeaderPayThisAmount(invoiceHeader.getID());
        calculateTotalAmtExclVatForVisit(invoiceHeader.getID(), payThisAmount);
    }

    /**
     * Adjustments are rejected and recalculated first; the pay this amount read then is kept for
     * the total excluding VAT, while the header is stored with cash collected, pay this amount and
     * adjustment totals at 0.
     */
    private void changeVisitStatusToUndeliverable(Stop stop, List<RouteTransaction> lstRtPerStop, InvoiceHeader invoiceHeader, boolean rejectRTWearerMaintenance) throws ServerArchipelException {
        // reject all invoice adjustments
        putAllAdjustmentsToRejectForVisitUndeliver(invoiceHeader.getID(), lstRtPerStop);
        // put zero as payThisAmount
        double payThisAmount = getInvoiceHeaderPayThisAmount(invoiceHeader.getID());

        invoiceHeader.setCashCollected(0.0);
        invoiceHeader.setPayThisAmount(0.0);
        invoiceHeader.setTotalMinusAdjustment(0.0);
        invoiceHeader.setTotalPlusAdjustment(0.0);
        pdInvoiceHeader.updateInvoiceHeaderAmounts(invoiceHeader.getPayThisAmount(),
                invoiceHeader.getTotalAmountExclVAT(), invoiceHeader.getTotalMinusAdjustment(), invoiceHeader.getTotalPlusAdjustment(),
                invoiceHeader.getID(), stop.getReasonCode() != null ? Long.toString(stop.getReasonCode().getID()) : "-1", invoiceHeader.getCashCollected());

        // The invoice line adjustments are rejected as well.
        pdInvoiceLine.rejectAllInvoiceLineAdjustments(invoiceHeader.getID());

        // recalculate amt excl vat field
        calculateTotalAmtExclVatForVisit(invoiceHeader.getID(), payThisAmount);

        // With UNFCUSTOM and the flag set, wearer maintenance transactions of the stop are
        // rejected too.
        if(systemSettingsAndModulesMgr.hasModule(ABSModules.UNFCUSTOM) && rejectRTWearerMaintenance) {
            pdRouteTransaction.rejectRTWearerMaintenance(stop.getID());
        }
    }

    /**
     * Reads PAYTHISAMOUNT of one invoice and parses it from its string form.
     */
    public double getInvoiceHeaderPayThisAmount(long invoiceHeaderId) throws ServerArchipelException {
        return Double.parseDouble(HelperService.getObjectByCode("INVOICEHEADER",
                "PAYTHISAMOUNT", 1, new String[]{"INVOICEHEADER_ID"}, new Long[]{Long.valueOf(invoiceHeaderId)}).toString());
    }

    /**
     * Removes the percentage special charge linked to the invoice line of the route transaction, if there is one.
     * @param routeTransaction route transaction whose invoice line is checked
     */
    public void processAdjustmentOnPercentageSpecialCharge(RouteTransaction routeTransaction) throws ServerArchipelException {
        long invoiceLineID = routeTransaction.getInvoiceLine().getID();
        // Only lines with a percentage special charge are processed; for them the charge is
        // deleted by invoice and code, and the percentage is removed from the various line.
        boolean isPercentageSpecialCharge = pdInvoiceLine.hasSpecialChargePerInvoiceLine(invoiceLineID);
        if(!isPercentageSpecialCharge) {
            return;
        }

        InvoiceLine invoiceLine = new InvoiceLineVarious(invoiceLineID);
        pdInvoiceLine.loadInfo(invoiceLine);
        pdInvoiceLine.deleteSpecialChargePerInvoiceLine(invoiceLine.getInvoiceHeader().getID(), invoiceLine.getCode());
        pdInvoiceLine.removePercentageOnInvoiceVariousLine(invoiceLineID);
    }

    /**
     * Delegates the new route update for the given route transaction IDs.
     */
    public void updateNewRouteForUndeliverableStop(List<Long> rtIds) throws ServerArchipelException {
        pdRouteTransaction.updateNewRouteForUndeliverableStop(rtIds);
    }

    public void updateRoutesReadyForMarkedTransfer(List<RouteControl> routes, int option, boolean packingNoteObligated) throws ServerArchipelException {
        List<Long> routeControlIDList = routes.stream().map(rc -> rc.getID()).collect(Collectors.toList());
        // All route controls are locked before any is updated.
        pdRouteControl.lockRouteControls(routeControlIDList);

        // Each route control is updated with the option, the packing note obligation and whether
        // it has only pick stops.
        for(Iterator it = routes.iterator(); it.hasNext();) {
            RouteControl rc = (RouteControl)it.next();
            pdRouteControl.updateMarkTransfer(rc.getID(),
                    option, packingNoteObligated, rc.hasOnlyPickStops());
        }
    }

}
