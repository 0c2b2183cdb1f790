/*
 * Generates two billing outputs for the customers of the current plant: finance-charge records
 * from overdue open AR transactions, and statements that gather a customer's open or
 * previous-month AR transactions into a saved statement header with lines. The finance-charge run
 * walks business units, then customers, then each customer's open transactions, and saves one
 * charge per customer in its own new transaction. The statement run selects customer ids, then
 * handles each customer in a nested transaction. Each customer's statement is built in memory
 * first (header, lines, pending finance charges), checked, and then saved, followed by the AR,
 * credit-card, tax and period-statement records that refer to the saved header. Progress and skip
 * reasons go to the ProxyCallbackProgressListener passed in.
 */
package obvatia.bl.billing;

import obvatia.bl.ABSModules;
import obvatia.bl.MethodObject;
import obvatia.bl.contract.ContractCustomer;
import obvatia.bl.contract.ContractsPerCustomer;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerBillingInfo;
import obvatia.bl.customer.CustomerCode;
import obvatia.bl.customer.CustomerLink;
import obvatia.bl.customer.Debtor;
import obvatia.bl.delivery.Status;
import obvatia.bl.invgen.InvoiceEntities;
import obvatia.bl.plant.BusinessUnit;
import obvatia.dal.AbsPropagation;
import obvatia.dal.AbsTransactional;
import obvatia.dal.billing.PDARTransaction;
import obvatia.dal.billing.PDARTransactionType;
import obvatia.dal.billing.PDCreditCardTransaction;
import obvatia.dal.billing.PDFinanceCharge;
import obvatia.dal.billing.PDInvoiceFrequency;
import obvatia.dal.billing.PDInvoiceHeader;
import obvatia.dal.billing.PDInvoiceLine;
import obvatia.dal.billing.PDInvoiceLineType;
import obvatia.dal.billing.PDStatementHeader;
import obvatia.dal.billing.PDStatementLine;
import obvatia.dal.billing.PDTaxGroup;
import obvatia.dal.contract.PDContractCustomer;
import obvatia.dal.contract.PDContractsPerCustomer;
import obvatia.dal.customer.PDCurrency;
import obvatia.dal.customer.PDCurrencyExchangeRate;
import obvatia.dal.customer.PDCustomer;
import obvatia.dal.customer.PDCustomerBillingInfo;
import obvatia.dal.customer.PDPaymentTerms;
import obvatia.dal.delivery.PDRouteStop;
import obvatia.dal.delivery.PDStatus;
import obvatia.dal.plant.PDBusinessUnit;
import obvatia.dal.plant.PDPlant;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.exceptions.UniqueConstrainedException;
import obvatia.util.ABSCalendar;
import obvatia.util.ABSCollectionsUtils;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSNumberUtils;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.util.SelectionCriteria;

import java.math.BigDecimal;
import java.sql.Date;
import java.text.MessageFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.stereotype.Service;

/**
 * Registered as a Spring service. Its fields hold only data-access objects, so every run passes
 * its listener, filter and dates as arguments and no run state is kept between calls.
 */
@Service
public class StatementGenerator implements MethodObject {
    private static final String SPACE = " ";
    /**
     * Data-access objects through which every read and write of statements, AR transactions,
     * finance charges, customers, contracts, currencies and tax groups goes.
     */
    private PDStatus pdStatus;
    private PDRouteStop pdRouteStop;
    private PDInvoiceLineType pdInvoiceLineType;
    private PDInvoiceFrequency pdInvoiceFrequency;
    private PDStatementLine pdStatementLine;
    private PDStatementHeader pdStatementHeader;
    private PDCustomer pdCustomer;
    private PDARTransaction pdARTransaction;
    private PDARTransactionType pdARTransactionType;
    private PDContractsPerCustomer pdContractsPerCustomer;
    private PDBusinessUnit pdBusinessUnit;
    private PDFinanceCharge pdFinanceCharge;
    private PDPlant pdPlant;
    private PDCreditCardTransaction pdCreditCardTransaction;
    private PDPaymentTerms pdPaymentTerms;
    private PDInvoiceHeader pdInvoiceHeader;
    private PDCustomerBillingInfo pdCustomerBillingInfo;
    private PDContractCustomer pdContractCustomer;
    private PDTaxGroup pdTaxGroup;
    private PDInvoiceLine pdInvoiceLine;
    private PDCurrency pdCurrency;
    private PDCurrencyExchangeRate pdCurrencyExchangeRate;

    /**
     * Convenience entry point: loads the business units of the current plant that the current
     * system user may see, then runs the full finance-charge generation over them.
     */
    public void generateFinanceChargesOnTrans(ProxyCallbackProgressListener proxyPL, Date cutOffDateFinance)
            throws ServerArchipelException {
        List<BusinessUnit> bus = pdBusinessUnit.getCollectionPerSystemUserAndPlant(
                getCurrentPlant().getID());

        generateFinanceChargesOnTrans(proxyPL, cutOffDateFinance, bus);

    }

    /**
     * Processes each business unit's customers in turn. For each customer it decides whether a new
     * charge is due, reloads the customer with its billing data, sums the chargeable open AR
     * amount and saves a FinanceCharge when that sum is positive. The three settings read below
     * pick which customers are scanned, how due dates are aged and whether the AR balance is split
     * between bill-to and del-to customers.
     */
    public void generateFinanceChargesOnTrans(ProxyCallbackProgressListener proxyPL, Date cutOffDateFinance,
            List<BusinessUnit> bus) throws ServerArchipelException {
        ABSResourceBundle res = ABSResourceBundle.getBundle("ServerMessages_Res");
        int ssFinanceChargeAppliesTo = getIntSettingValue("FINANCECHARGEAPPLIESTO");
        int ssArAgingMethod = getIntSettingValue("ARAGINGMETHOD");
        int ssFinanceChargeBasedARBalance = getIntSettingValue("FINCHARGEBASEDARBALANCE");

        // Loads the current plant's details here because createFinanceCharge later reads the
        // finance-charge percentage from getCurrentPlant().
        pdPlant.loadInfo(getCurrentPlant());

        proxyPL.setMessage(res.getString(" proxyPL_WarningMessage"));
        // With a null or empty business-unit list nothing is processed and the progress bar is
        // never sized.
        if (ABSCollectionsUtils.isNotEmpty(bus)) {
            proxyPL.setNoOfUnitsBar(bus.size());

            for (BusinessUnit bu : bus) {

                proxyPL.setMessage("Process customers of Business Unit " + bu.getCode() + SPACE
                        + bu.getDescription() + ".");

                // The customer list depends on the "applies to" setting; with value 2 it holds
                // debtors plus some of their child customers, otherwise only debtors.
                List<Customer> custList = loadCustomersList(ssFinanceChargeAppliesTo, bu);

                if (ABSCollectionsUtils.isNotEmpty(custList)) {
                    proxyPL.setNoOfSubunitsBar(custList.size());
                    int financeChargeDays = 0;
                    for (Customer customer : custList) {
                        proxyPL.incrementSubUnitsBar();
                        proxyPL.setMessage(
                                res.getString(" proxyPL_Message59") + SPACE + customer.getNumber() + SPACE +
                                        customer.getName());
                        // The latest cut-off date of an existing charge decides whether this
                        // customer is due again.
                        Date lastDate = pdFinanceCharge.getMaxCutOffDateForCustomer(customer.getID());
                        boolean generate = lastDate == null;
                        // A new charge is generated when none exists yet or when the last cut-off
                        // plus 25 days is strictly before the requested cut-off. Example: last
                        // cut-off Jan 1 gives Jan 26, so a cut-off of Jan 27 generates and Jan 26
                        // does not.
                        if (!generate && ABSDateUtils.getDatePlusDays(lastDate, 25)
                                .compareTo(cutOffDateFinance) < 0) {
                            generate = true;
                        }

                        if (generate) {
                            // Reloads the customer with the debtor and billing data that the
                            // checks below read; a null result skips the customer with a message.
                            customer =
                                    pdCustomer.getCustomerForStatement(customer.getID());
                            if (customer != null) {
                                financeChargeDays = customer.getDebtor().getCustomerBillingInfo()
                                        .getFinanceChargeDays();

                                // A zero or negative number of finance-charge days means this
                                // debtor is never charged, so the customer is skipped with a
                                // message.
                                if (financeChargeDays <= 0) {
                                    proxyPL.setMessage(
                                            "\t" + res.getString("proxyPL_Message13722"));
                                } else {
                                    // charges will be applied to bill to customer - if FC put on = "Per Bill To
                                    // Customer"
                                    // if setting value "Finance Charges applies to" = "Customer and Contact
                                    // Customer", but "Statement per customer" = "Yes", charges will be applied to
                                    // bill
                                    // to customer
                                    long custID =
                                            areFinanceChargesAppliedToTheBillToOrCustomerIsADebtor(ssFinanceChargeAppliesTo, customer, customer.getID())
                                                    ? -1L
                                                    : customer.getID();
                                    // In the boolean calls below, && binds tighter than ||, so
                                    // each method body combines its settings as written: the
                                    // balance-based mode (setting 1) must be on, and for bill-to
                                    // either "applies to" is 1, or it is 2 with put-on 2 and no
                                    // statement per customer.
                                    boolean financeChargesAreAppliedToBillToCustomer = areFinanceChargesAppliedToBillToCustomer(
                                            ssFinanceChargeAppliesTo, ssFinanceChargeBasedARBalance, customer);
                                    boolean financeChargesAreAppliedToDelToCustomer = areFinanceChargesAppliedToDelToCustomer(
                                            ssFinanceChargeAppliesTo, ssFinanceChargeBasedARBalance, customer);
                                    // When the unapplied credits of the debtor total below zero,
                                    // those credits are left out of the sum in the loop below.
                                    boolean hasNegativeTotalForUnappliedCredits =
                                            pdARTransaction.hasNegativeTotalForUnappliedCredits(customer.getDebtor().getID());
                                    ArrayList<ARTransaction> transactions =
                                            pdARTransaction.getAllOpenTransactions(customer.getDebtor().getID(),
                                                    financeChargesAreAppliedToDelToCustomer ? -1L : custID, null, false,
                                                    false);
                                    if (ABSCollectionsUtils.isNotEmpty(transactions)) {
                                        double amount = 0.0;
                                        double paymentAmount = 0.0;
                                        double sumOfAllPastDueDebitsForDelTo = 0.0;
                                        double sumOfAllPastDueDebitsForBillTo = 0.0;
                                        for (ARTransaction arTrans : transactions) {
                                            if (hasNegativeTotalForUnappliedCredits && isUnappliedCredit(arTrans) ||
                                                    arTrans.getAmount() - arTrans.getTotalAppliedAmount() == 0.0) {
                                                continue;
                                            }
                                            // Setting value 0: every transaction past due under
                                            // the aging method adds its open amount if a debit, or
                                            // subtracts it if a credit.
                                            if (ssFinanceChargeBasedARBalance == 0) {
                                                amount = calculateFinanceChargeAmountDue(cutOffDateFinance,
                                                        ssArAgingMethod, financeChargeDays, arTrans, amount);
                                            } else {
                                                // Bill-to mode: payments count regardless of age,
                                                // while other transactions count only once past due.
                                                if (financeChargesAreAppliedToBillToCustomer) {
                                                    amount =
                                                            isPayment(arTrans)
                                                                    ? computeAmount(arTrans, amount)
                                                                    : calculateFinanceChargeAmountDue(cutOffDateFinance,
                                                                            ssArAgingMethod, financeChargeDays, arTrans, amount);
                                                } else if (financeChargesAreAppliedToDelToCustomer) {
                                                    // Del-to mode: payment open amounts are summed
                                                    // without regard to debit or credit. Past-due debits
                                                    // are split by whether the del-to link is this
                                                    // customer or not.
                                                    if (isPayment(arTrans)) {
                                                        paymentAmount += arTrans.getAmount() -
                                                                arTrans.getTotalAppliedAmount();
                                                    } else {
                                                        if (arTrans.getDelToCustomerLink() != null &&
                                                                arTrans.getDelToCustomerLink().getID() == customer.getID()) {
                                                            sumOfAllPastDueDebitsForDelTo =
                                                                    calculateFinanceChargeAmountDue(
                                                                            cutOffDateFinance, ssArAgingMethod, financeChargeDays,
                                                                            arTrans, sumOfAllPastDueDebitsForDelTo);
                                                        } else {
                                                            sumOfAllPastDueDebitsForBillTo =
                                                                    calculateFinanceChargeAmountDue(
                                                                            cutOffDateFinance, ssArAgingMethod, financeChargeDays,
                                                                            arTrans, sumOfAllPastDueDebitsForBillTo);
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                        // Gives the del-to customer its share of past-due debits
                                        // after payments. Example: del-to debits 300, bill-to
                                        // debits 100, payments 200 gives 300 * (1 - 200/400) =
                                        // 150. If payments exceed all past-due debits the result
                                        // is negative and no charge is made.
                                        if (financeChargesAreAppliedToDelToCustomer) {
                                            // A negative payment sum is treated as no payment, so
                                            // it cannot enlarge the del-to share.
                                            paymentAmount = paymentAmount < 0 ? 0.0 : paymentAmount;
                                            double sumOfOpenDebitsForBillToAndDelTo =
                                                    sumOfAllPastDueDebitsForDelTo + sumOfAllPastDueDebitsForBillTo;
                                            amount = sumOfOpenDebitsForBillToAndDelTo > 0.0 ?
                                                    sumOfAllPastDueDebitsForDelTo *
                                                            (1 - paymentAmount / sumOfOpenDebitsForBillToAndDelTo)
                                                    :
                                                    0.0;
                                        }

                                        // Only a positive chargeable balance creates a charge;
                                        // zero or net-credit balances create nothing.
                                        if (amount > 0.0) {
                                            FinanceCharge fc = createFinanceCharge(cutOffDateFinance, customer,
                                                    amount);
                                            // Called through runThroughProxy instead of directly
                                            // so that the annotated createFinanceCharge is entered
                                            // through its proxy and each charge is committed in
                                            // its own new transaction.
                                            runThroughProxy(this).createFinanceCharge(fc);
                                        }

                                    } else {
                                        proxyPL.setMessage("\t" + res.getString(" proxyPL_Message61"));
                                    }
                                }
                            } else {
                                proxyPL.setMessage("\t" + res.getString(" proxyPL_Message62"));
                            }
                        } else {
                            proxyPL.setMessage("\t" + res.getString(" proxyPL_Message63"));
                        }
                    }
                    /* Finance Charge Loop ends here */
                }
                proxyPL.incrementBar();
            }
        }
    }

    /**
     * Checks if an arTransaction is a payment
     */
    private static boolean isPayment(ARTransaction arTrans) {
        // A payment is either the AR transaction type with id 9, or any credit whose type is not
        // predefined; && binds before ||, so the credit test and the not-predefined test apply
        // together.
        return arTrans.getARTransactionType().getID() == 9L ||
                "C".equals(arTrans.getDebitCredit()) &&
                        !arTrans.getARTransactionType().isPredefined();
    }

    /**
     * Checks if an arTransaction is unapplied credit
     */
    private static boolean isUnappliedCredit(ARTransaction arTrans) {
        // An unapplied credit is a credit transaction that is still flagged open.
        return "C".equals(arTrans.getDebitCredit()) && arTrans.isIsOpen_YN();
    }

    /**
     * Returns true when "applies to" is 1. It also returns true when the customer is its own
     * debtor, the debtor's put-on value is not 1, and not put-on 2 combined with statement per
     * customer. A true result makes the caller pass -1 instead of the customer id.
     */
    private static boolean areFinanceChargesAppliedToTheBillToOrCustomerIsADebtor(
            int financeChargeAppliesTo, Customer customer, long custID) {
        return financeChargeAppliesTo == 1 || customer.getDebtor().getID() == custID &&
                customer.getDebtor().getCustomerBillingInfo()
                        .getFinanceChargePutOn() != 1 &&
                !(customer.getDebtor().getCustomerBillingInfo()
                        .getFinanceChargePutOn() == 2 &&
                        customer.getDebtor().getCustomerBillingInfo()
                                .isStatementPerCustomer());
    }

    /**
     * True only in balance-based mode with "applies to" 2, and when the debtor puts charges on per
     * customer (1) or on 2 together with statement per customer; this is the case where past-due
     * debits are split between del-to and bill-to.
     */
    private static boolean areFinanceChargesAppliedToDelToCustomer(int financeChargeAppliesTo,
            int financeChargeBasedARBalance, Customer customer) {
        return financeChargeBasedARBalance == 1 &&
                financeChargeAppliesTo == 2 &&
                (
                        customer.getDebtor().getCustomerBillingInfo()
                                .getFinanceChargePutOn() == 1 ||
                                customer.getDebtor().getCustomerBillingInfo()
                                        .getFinanceChargePutOn() == 2
                                        &&
                                        customer.getDebtor().getCustomerBillingInfo()
                                                .isStatementPerCustomer());
    }

    /**
     * True in balance-based mode when charges go to the bill-to, either by "applies to" 1 or by
     * "applies to" 2 with put-on 2 and no statement per customer. This and the del-to test cannot
     * both be true for one customer.
     */
    private static boolean areFinanceChargesAppliedToBillToCustomer(int financeChargeAppliesTo,
            int financeChargeBasedARBalance, Customer customer) {
        return financeChargeBasedARBalance == 1 &&
                (
                        financeChargeAppliesTo == 1 ||
                                financeChargeAppliesTo == 2
                                        &&
                                        customer.getDebtor().getCustomerBillingInfo()
                                                .getFinanceChargePutOn() == 2
                                        &&
                                        !customer.getDebtor().getCustomerBillingInfo()
                                                .isStatementPerCustomer());
    }

    /**
     * Adds the transaction's signed open amount to the running total only when the transaction is
     * past due at the cut-off, and otherwise returns the total unchanged. Aging method 3 uses the
     * invoice's payment-terms due date, or the transaction date when there is no invoice. Method 1
     * adds financeChargeDays days to the transaction date, and method 2 adds that same count as
     * months.
     */
    private double calculateFinanceChargeAmountDue(Date cutOffDateFinance, int settingAragingMethod,
            int financeChargeDays, ARTransaction arTrans, double amount) {
        Date transactionDate = null;
        if (settingAragingMethod == 3) {
            if (arTrans.getInvoiceHeader() != null) {
                transactionDate = ((InvoiceHeader) arTrans.getInvoiceHeader())
                        .getPaymentTermsDueDate();
            } else {
                transactionDate = arTrans.getArtransactionDate();
            }
            // Strictly after: a transaction due exactly on the cut-off date is not yet charged.
            if (ABSDateUtils.compareSQLDates(cutOffDateFinance, transactionDate) > 0) {
                amount = computeAmount(arTrans, amount);
            }
        } else {
            // Example for method 1: a transaction on Mar 1 with 30 days gives Mar 31, so only a
            // cut-off from Apr 1 onward counts it.
            if (settingAragingMethod == 1) {
                transactionDate =
                        ABSDateUtils.getDatePlusDays(arTrans.getArtransactionDate(), financeChargeDays);
            } else if (settingAragingMethod == 2) {
                transactionDate = ABSDateUtils
                        .getDatePlusMonths(arTrans.getArtransactionDate(), financeChargeDays);
            }

            if (ABSDateUtils.compareSQLDates(cutOffDateFinance, transactionDate) > 0) {
                amount = computeAmount(arTrans, amount);
            }
        }

        return amount;
    }

    /**
     * Credits reduce the running total and debits raise it, in both cases by the unapplied part.
     * Example: a total of 100 with a credit of 50 of which 20 is applied gives 70.
     */
    private static double computeAmount(ARTransaction arTrans, double amount) {
        // add negative and positive amount
        if ("C".equals(arTrans.getDebitCredit())) {
            amount -= arTrans.getAmount() - arTrans.getTotalAppliedAmount();
        } else {
            amount += arTrans.getAmount() - arTrans.getTotalAppliedAmount();
        }
        return amount;
    }

    /**
     * Builds the list of customers to scan for one business unit. With "applies to" 2 each debtor
     * is added once, followed by its children only when the debtor's charges go per customer
     * (put-on 1, or put-on 2 with statement per customer). Any other value uses the plain debtor
     * list.
     */
    private List<Customer> loadCustomersList(int financeChargeAppliesTo, BusinessUnit bu)
            throws ServerArchipelException {
        List<Customer> custList = new ArrayList<>();
        if (financeChargeAppliesTo == 2) {

            /* get parents list */
            HashMap<Customer, ArrayList<Customer>> customersMap =
                    pdCustomer.getDebtorsForFinanceChargeGenerationMap(bu.getID(), true);

            for (Customer debtor : customersMap.keySet()) {
                if (!custList.contains(debtor)) {
                    custList.add(debtor);
                }
                if (debtor.getCustomerBillingInfo().getFinanceChargePutOn() == 1
                        ||
                        debtor.getCustomerBillingInfo().getFinanceChargePutOn() == 2 &&
                                debtor.getCustomerBillingInfo().isStatementPerCustomer()) {
                    ArrayList<Customer> children = customersMap.get(debtor);

                    if (children != null && !children.isEmpty()) {
                        custList.addAll(children);
                    }
                }
            }
        } else {
            custList = pdCustomer.getDebtorsForFinanceChargeGeneration(bu.getID(), true);
        }
        return custList;
    }

    /**
     * The charge records the customer, cut-off, the chargeable balance as amount due and the
     * current plant's percentage. The percentage is applied later, when the charge is put on a
     * statement. The processed date starts at the maximum date and is replaced with today's date
     * in addFinanceChargeAmountOnStatement.
     */
    private FinanceCharge createFinanceCharge(Date cutOffDateFinance, Customer customer, double amount) {
        FinanceCharge fc = new FinanceCharge();

        fc.setCustomerLink(new CustomerLink(customer.getID()));
        fc.setCutOffDate(cutOffDateFinance);
        fc.setAmountDue(amount);
        fc.setPercentage(getCurrentPlant().getFinanceChargePercentage());
        fc.setDateProcessed(ABSDateUtils.getABSMaxDate());

        return fc;
    }

    /**
     * Runs in a new transaction that commits on return, so a saved charge stays saved even if a
     * later customer fails.
     */
    @AbsTransactional(doCommit = true, propagation = AbsPropagation.REQUIRES_NEW)
    public void createFinanceCharge(FinanceCharge fc) throws ServerArchipelException {
        pdFinanceCharge.create(fc);
    }

    /**
     * Wrapper that runs the whole statement generation in a new, committing transaction.
     */
    @AbsTransactional(doCommit = true, propagation = AbsPropagation.REQUIRES_NEW)
    public void generateStatementsOnDifferentTransaction(ProxyCallbackProgressListener proxyPL,
            DTOGenerateStatementsDlgFilter genStatementsFilterDTO, long layoutID, int calledFromProcess)
            throws ServerArchipelException {
        generateStatementsOnTrans(proxyPL, genStatementsFilterDTO, layoutID, calledFromProcess);
    }

    /**
     * Checks the preconditions once for the run, then generates one statement per selected
     * customer id. A missing turnover group for invoice line type 13 (when turnover groups are
     * used) or an empty selection stops the run with a message. With the period-statement module,
     * any customer with an unsettled invoice at the cut-off aborts the whole run before any
     * statement is made.
     */
    public void generateStatementsOnTrans(ProxyCallbackProgressListener proxyPL,
            DTOGenerateStatementsDlgFilter generateStatementsDlgFilterDTO, long layoutID, int calledFromProcess)
            throws ServerArchipelException {
        ABSResourceBundle res = ABSResourceBundle.getBundle("ServerMessages_Res");
        boolean useTurnoverGroup = getBooleanSettingValue("USETURNOVERGROUP");
        boolean hasPeriodStatment = hasModule(ABSModules.PERIODSTATEMENT);

        Date cutOffDate =
                ABSDateUtils.fromLongToDate(generateStatementsDlgFilterDTO.getLcutOffDate());
        proxyPL.setMessage(res.getString(" proxyPL_WarningMessage1"));
        proxyPL.setMessage(".");

        /* ids of the customers selected for statement generation */
        ArrayList<Long> custList = pdCustomer.getSelectedCustomersForStatement(generateStatementsDlgFilterDTO,
                layoutID);

        // Looked up once and passed to every customer, because finance-charge AR details are
        // booked on this turnover group.
        TurnoverGroup chargeTurnoverGroup =
                pdInvoiceLineType.getTurnoverGroupOfInvoiceLineType(13);

        if (chargeTurnoverGroup == null && useTurnoverGroup) {
            proxyPL.setErrorMessage(res.getString(" proxyPL_ErrorMessage"));
            proxyPL.setMessage("\t" + res.getString(" proxyPL_Message64"));
        } else if (custList == null || custList.isEmpty()) {
            proxyPL.setMessage(res.getString(" proxyPL_Message70"));
        } else {
            if (hasPeriodStatment) {

                // A positive customer number means some selected customer still has an unsettled
                // invoice; the number is shown in the error.
                long custNumber =
                        pdInvoiceHeader.getCustomerWithNotSettledInvoice(custList, cutOffDate);
                if (custNumber > 0) {
                    proxyPL.setErrorMessage(res.getString("msgErrorUnsettled") + SPACE + custNumber + SPACE +
                            res.getString(
                                    "msgErrorUnsettled2"));
                    return;
                }

            }
            proxyPL.setNoOfUnitsBar(custList.size());
            for (Long l : custList) {
                long custID = l;
                Customer cust = pdCustomer.getCustomerForStatement(custID);

                boolean setStatementEmailStatusOnNeedsToCreatePDF = cust.getDebtor()
                        .getCustomerBillingInfo()
                        .isSendStatementByEMail();
                int emailStatus =
                        (setStatementEmailStatusOnNeedsToCreatePDF) ? 3 :
                                0;

                // Goes through the proxy so the NESTED transaction on generateStatementForCustomer
                // applies to each customer separately.
                runThroughProxy(this).generateStatementForCustomer(proxyPL, cust,
                        generateStatementsDlgFilterDTO,
                        emailStatus, chargeTurnoverGroup);

                proxyPL.incrementBar();

            }
        }
    }

    /**
     * Generates the statement of a single customer in a nested transaction.
     */
    @AbsTransactional(propagation = AbsPropagation.NESTED)
    public void generateStatementForCustomer(ProxyCallbackProgressListener proxyPL, Customer cust,
            DTOGenerateStatementsDlgFilter generateStatementsDlgFilterDTO, int emailStatus,
            TurnoverGroup chargeTurnoverGroup)
            throws ServerArchipelException {
        // Builds, checks and saves one customer's statement. Any early return (existing statement
        // under the credit-card gateway, no transactions, no statement frequency, zero pre-billed
        // amount) leaves nothing saved for this customer and only writes a message. The cut-off is
        // decoded from the filter again because this method can be called on its own.
        Date cutOffDate =
                ABSDateUtils.fromLongToDate(generateStatementsDlgFilterDTO.getLcutOffDate());

        if (!validateCustomerCreditCardInterface(proxyPL, cust, cutOffDate)) {
            return;
        }

        ABSResourceBundle res = ABSResourceBundle.getBundle("ServerMessages_Res");

        // Padded to 53 characters so the progress messages line up in columns.
        String formattedCustomerInfo = formatCustomer(cust.getNumber() + SPACE + cust.getName());

        // check if there are open transactions for the dates selected
        ArrayList<ARTransaction> transactions;
        // Statement type 2 takes all of the previous calendar month's transactions; any other type
        // takes the open transactions up to the cut-off.
        int statementType = generateStatementsDlgFilterDTO.getStatementType();
        if (statementType == 2) {
            transactions = gettAllTransactionsPreviousMonth(cust);
        } else {
            transactions = getAllOpenTransactions(cust, cutOffDate);
        }

        if (transactions.isEmpty()) {
            proxyPL.setMessage(res.getString(" proxyPL_Message65") + SPACE + formattedCustomerInfo + SPACE +
                    res.getString(" proxyPL_Message68"));
            return;
        }

        // determine whether finance charge amount should be included on the statement -
        // only for
        // non-monthly statements
        boolean isFinanceChargeOnStatement = cust.getDebtor().getCustomerBillingInfo()
                .getFinanceChargePutOn() == 2;

        // Flags the customer before the invoice-info load, so that load sees it is working for
        // statement generation.
        cust.setCustomerUsedForStatementGeneration(true);
        pdCustomer.loadCustomerInfoForInvoice(cust);

        setUpCustomerLegalName(cust);

        Date statementDate =
                ABSDateUtils.fromLongToDate(generateStatementsDlgFilterDTO.getLstatementDate());
        // A null result means no statement frequency period covers the statement date, and the
        // customer is skipped.
        InvoiceHeader ihForStatementFreq =
                getCustomerStatementFrequency(proxyPL, cust, statementDate, statementType);
        if (ihForStatementFreq == null) {
            return;
        }

        // create statement header
        InvoiceHeader statement = createStatementHeaderObject(cust, emailStatus, statementDate, cutOffDate,
                ihForStatementFreq, statementType);

        // create statement lines for AR transactions
        ArrayList<StatementLine> statementLines = createStatementLineObjects(statement, transactions,generateStatementsDlgFilterDTO.isIncludeZeroAmount());

        // include finance charge amount on statement
        ArrayList<ARTransaction> arTransFinanceChargeList = new ArrayList<>();
        // Type 2 statements never carry finance charges, even when the debtor puts them on the
        // statement.
        if (isFinanceChargeOnStatement && statementType != 2) {
            double amountFinance = addFinanceChargeAmountOnStatement(cust, statement, statementLines,
                    statementDate, arTransFinanceChargeList, chargeTurnoverGroup);

            // The finance-charge total is added after the AR lines, so the zero check below sees
            // the full statement total.
            statement.setPreBilledAmount(statement.getPreBilledAmount() + amountFinance);
        }

        // A pre-billed amount of exactly zero means there is nothing to bill, so nothing is saved.
        if (!validatePreBilledAmount(proxyPL, statement, cust)) {
            return;
        }

        try {
            // save statement
            pdStatementHeader.create(statement);
            // Creates the finance-charge AR transactions before the statement lines because each
            // finance-charge line holds a reference to its AR transaction, which needs its id
            // first.
            createChargeLines(arTransFinanceChargeList, statement);

            // save statement lines
            for (StatementLine sl : statementLines) {
                pdStatementLine.create(sl);
            }

            createCreditCardTransaction(cust, statement, statementDate, statementLines);

            addTaxGroupLines(statement);

            updateStatementInfoForPeriodStatement(cust, cutOffDate, statement.getID());

            // PDF creation is flagged only for statements not sent by e-mail (status 0), and only
            // when the setting asks for PDF statements.
            if (getIntSettingValue("CREATEPDFSTATEMENT") == 1 &&
                    statement.getEmailStatus() == 0) {
                pdInvoiceHeader.updatePdfCreatedStatus(statement.getID(), 0, 1);
            }

            proxyPL.setMessage(
                    res.getString(" proxyPL_Message65") + SPACE + formattedCustomerInfo + SPACE +
                            res.getString(" proxyPL_Message66") + SPACE + statement.getInvoiceNumber());
            proxyPL.addProcessedObject(statement.getInvoiceNumber());

            // Runs after the statement exists so the NSF fee transactions can point at its id.
            linkNSFFeeARTransactionsToStatement(transactions, statement.getID());
        } catch (ServerArchipelException e) {
            String msg = formatCustomer(cust.getNumber() + SPACE + cust.getName());
            proxyPL.setErrorMessage(res.getString(" proxyPL_Message65") + SPACE + msg + ": " + e.getMessage());
            ExceptionHandlerServer.handle(e);
        }
    }

    /**
     * Turns each AR transaction into a statement line. A transaction whose open amount is exactly
     * zero is kept only when the filter asks to include zero amounts. The comparison uses the
     * unrounded difference, so only an exact zero is treated as zero.
     */
    private ArrayList<StatementLine> createStatementLineObjects(InvoiceHeader statement,
            ArrayList<ARTransaction> transactions, boolean includeZeroAmount) {
        ArrayList<StatementLine> statementLines = new ArrayList<>();
        for (ARTransaction arTransaction : transactions) {
            double arTransAmountDiff =
                    arTransaction.getAmount() - arTransaction.getTotalAppliedAmount();
            boolean zeroAmountAllowed =
                    BigDecimal.ZERO.compareTo(BigDecimal.valueOf(arTransAmountDiff)) == 0
                            && includeZeroAmount;
            if (BigDecimal.ZERO.compareTo(BigDecimal.valueOf(arTransAmountDiff)) == 0
                    && !zeroAmountAllowed) {
                continue;
            }
            StatementLine sl = createStatementLine(statement, arTransaction);

            statementLines.add(sl);
        }
        return statementLines;
    }

    /**
     * Only with the period-statement module: records the cut-off on the customer's billing info
     * and updates the due dates of the invoices covered by this statement.
     */
    private void updateStatementInfoForPeriodStatement(Customer cust, Date cutOffDate, long idStatement)
            throws ServerArchipelException {
        if (!hasModule(ABSModules.PERIODSTATEMENT)) {
            return;
        }
        pdCustomerBillingInfo.updateStatementCutOffDate(cust.getID(), cutOffDate);
        pdInvoiceHeader.updateDueDateForInvoicesAfterGenerateStatement(cutOffDate, cust, idStatement);

    }

    /**
     * Returns the debtor's transactions from the first day of the previous month up to the first
     * day of the current month. Without the monthly-statement module the list is empty, so the
     * caller skips the customer with its "no transactions" message.
     */
    private ArrayList<ARTransaction> gettAllTransactionsPreviousMonth(Customer cust)
            throws ServerArchipelException {
        ArrayList<ARTransaction> transactions;
        transactions = new ArrayList<>();
        boolean hasMonthlyStatement = hasModule(ABSModules.MONTHLYSTATEMENT);
        if (hasMonthlyStatement) {
            Calendar cd = getFirstDayOfPreviousMonth();
            Date firstDayPrevMonth = new Date(cd.getTime().getTime());
            cd = ABSCalendar.getInstance();
            // Moves the calendar to day 1 of the current month to form the upper bound of the
            // range.
            cd.set(Calendar.DAY_OF_MONTH, cd.getActualMinimum(Calendar.DAY_OF_MONTH));
            Date firstDayCurrentMonth = new Date(cd.getTime().getTime());
            transactions = pdARTransaction.getAllTransactionsPreviousMonth(cust.getDebtor().getID(),
                    firstDayPrevMonth, firstDayCurrentMonth);
        }
        return transactions;
    }

    /**
     * Returns a calendar set to the first day of the previous month. In January (month 0) it sets
     * month 11 and the previous year; for example January 2024 gives December 1, 2023.
     */
    private static Calendar getFirstDayOfPreviousMonth() {
        Calendar cd = ABSCalendar.getInstance();
        int currentMonth = cd.get(Calendar.MONTH);
        if (currentMonth - 1 >= 0) {
            // previous month is in same year
            cd.set(Calendar.MONTH, currentMonth - 1);
        } else {
            // previous month is in previous year
            int currentYear = cd.get(Calendar.YEAR);

            cd.set(Calendar.MONTH, currentMonth + 11);
            cd.set(Calendar.YEAR, currentYear - 1);
        }
        cd.set(Calendar.DAY_OF_MONTH, cd.getActualMinimum(Calendar.DAY_OF_MONTH));
        return cd;
    }

    /**
     * Returns a calendar set to the last day of the previous month, used as the end date of type 2
     * statements.
     */
    private static Calendar getLastDayOfPreviousMonth() {
        Calendar cd = ABSCalendar.getInstance();
        // Setting day 1 first keeps the month change from rolling over. For example, on March 31
        // moving to February with day 31 still set would land in March.
        cd.set(Calendar.DAY_OF_MONTH, 1);
        int currentMonth = cd.get(Calendar.MONTH);
        if (currentMonth - 1 >= 0) {
            // previous month is in same year
            cd.set(Calendar.MONTH, currentMonth - 1);
        } else {
            // previous month is in previous year
            int currentYear = cd.get(Calendar.YEAR);

            cd.set(Calendar.MONTH, currentMonth + 11);
            cd.set(Calendar.YEAR, currentYear - 1);
        }
        // The actual maximum depends on the month and the year, for example 29 for February in a
        // leap year.
        cd.set(Calendar.DAY_OF_MONTH, cd.getActualMaximum(Calendar.DAY_OF_MONTH));
        return cd;
    }

    /**
     * Without statement per customer the open transactions are read for the whole debtor (flag
     * false). With it they are read for this customer's id (flag true). The fifth argument is true
     * only when the period-statement module is on and a statement cut-off date is stored.
     */
    private ArrayList<ARTransaction> getAllOpenTransactions(Customer cust, Date cutOffDate)
            throws ServerArchipelException {
        ArrayList<ARTransaction> transactions;
        Debtor customerDebtor = cust.getDebtor();
        boolean hasPeriodStatment = hasModule(ABSModules.PERIODSTATEMENT);
        if (!customerDebtor.getCustomerBillingInfo().isStatementPerCustomer()) {
            transactions = pdARTransaction.getAllOpenTransactions(customerDebtor.getID(),
                    -1L,
                    cutOffDate,
                    false, hasPeriodStatment &&
                            customerDebtor.getCustomerBillingInfo().getStatementCutOffDate() != null, true);
        } else {
            transactions = pdARTransaction.getAllOpenTransactions(cust.getID(), -1L,
                    cutOffDate,
                    true, hasPeriodStatment &&
                            customerDebtor.getCustomerBillingInfo().getStatementCutOffDate() != null, true);
        }

        return transactions;
    }

    /**
     * Type 2 statements use an empty header because their period comes from the previous month.
     * Other types need the frequency period that covers the statement date, and return null with a
     * message when there is none.
     */
    private InvoiceHeader getCustomerStatementFrequency(ProxyCallbackProgressListener proxyPL, Customer cust,
            Date statementDate, int statementType)
            throws ServerArchipelException {
        ABSResourceBundle res = ABSResourceBundle.getBundle("ServerMessages_Res");
        InvoiceHeader ihForStatementFreq;
        String formattedCustomerInfo = formatCustomer(cust.getNumber() + SPACE + cust.getName());
        if (statementType == 2) {
            ihForStatementFreq = new InvoiceHeader();
        } else {
            ihForStatementFreq = pdInvoiceFrequency.getInvoiceHeaderStatementFreq(cust.getID(),
                    statementDate, null);

            if (ihForStatementFreq == null) {
                proxyPL.setMessage(res.getString(" proxyPL_Message65") + SPACE + formattedCustomerInfo +
                        SPACE + res.getString(" proxyPL_Message69"));
                return null;
            }
        }
        return ihForStatementFreq;
    }

    /**
     * Only with the credit-card interface module and gateway setting 1: a customer that already
     * has a statement for this cut-off is refused. This way a second credit-card payment is not
     * generated for it.
     */
    private boolean validateCustomerCreditCardInterface(ProxyCallbackProgressListener proxyPL,
            Customer cust, Date cutOffDate) throws ServerArchipelException {
        ABSResourceBundle res = ABSResourceBundle.getBundle("ServerMessages_Res");
        boolean hasCreditCardInterface = hasModule(ABSModules.CREDITCARDINTERFACE);
        int creditCardGateway = getIntSettingValue("CREDITCARDGATEWAY");

        if (hasCreditCardInterface && creditCardGateway == 1) {

            long existingStatement = getAlreadyStatement(cust, cutOffDate);

            if (existingStatement > 0) {
                String messageStatementExists = prepareMessageStatementExists(existingStatement, res);

                proxyPL.setMessage(messageStatementExists);
                return false;
            }
        }

        return true;
    }

    /**
     * Refuses a statement whose total is exactly zero and reports it with a message that differs
     * for active and inactive customers. Negative totals (net credit) pass.
     */
    private boolean validatePreBilledAmount(ProxyCallbackProgressListener proxyPL,
            InvoiceHeader statement, Customer cust) {
        ABSResourceBundle res = ABSResourceBundle.getBundle("ServerMessages_Res");
        // check pre billed amount - check if customer is active
        if (statement.getPreBilledAmount() == 0.0) {
            String msg = formatCustomer(cust.getNumber() + " " + cust.getName());
            if (cust.isActive()) {
                proxyPL.setMessage(res.getString(" proxyPL_Message65") + SPACE + msg + SPACE +
                        res.getString(" proxyPL_Message67"));
            } else {
                proxyPL.setMessage(res.getString(" proxyPL_Message65") + SPACE + msg + SPACE +
                        res.getString(" proxyPL_Message800"));
            }
            return false;
        }
        return true;
    }

    /**
     * Changes the in-memory customer only: when a setting is off, the legal name used on the
     * statement is replaced by the ordinary name, for the debtor (bill-to) and for the customer
     * (del-to) separately.
     */
    private void setUpCustomerLegalName(Customer cust) throws ServerArchipelException {
        boolean useLegalNameDelToStateM = getBooleanSettingValue("USELEGALNAMEDELTOSTATEM");
        boolean useLegalNameBillToStateM = getBooleanSettingValue("USELEGALNAMEBILLTOSTATEM");

        if (!useLegalNameBillToStateM) {
            cust.getDebtor().setLegalName(cust.getDebtor().getName());
        }

        if (!useLegalNameDelToStateM) {
            cust.setLegalName(cust.getName());
        }
    }

    /**
     * Links each pending finance-charge AR transaction to the saved statement and gives it the
     * statement's invoice number. It sets each turnover-group detail to the transaction amount
     * before saving.
     */
    private void createChargeLines(ArrayList<ARTransaction> arTransFinanceChargeList,
            InvoiceHeader statement)
            throws ServerArchipelException {
        for (ARTransaction ar : arTransFinanceChargeList) {
            ar.setInvoiceHeader(statement);
            ar.setInvoiceNumber(statement.getInvoiceNumber());

            List<ARTransactionDetail> arTransacDetailsList = ar.getAllARTransactionDetails();
            if (arTransacDetailsList != null && !arTransacDetailsList.isEmpty()) {
                for (ARTransactionDetail artd : arTransacDetailsList) {
                    artd.setAmount(ar.getAmount());
                }
            }
            insertARTransactionForFCLines(ar, arTransacDetailsList,
                    statement.getDebtor().getCurrency().getInvoiceAmountDecimals());
        }
    }

    /**
     * Records an automatic credit-card payment for the statement. This happens only with the
     * credit-card module, a debtor with payment type 2 and generate-payment 1, and a positive
     * total. The payment is the total minus any cash discount still available. Example: total 500
     * with discount 10 books a credit of 490 and a CreditCardTransaction with status 0.
     */
    private void createCreditCardTransaction(Customer cust, InvoiceHeader statement,
            Date statementDate, ArrayList<StatementLine> statementLines) throws ServerArchipelException {
        long arTransactionTypeC5 =
                pdARTransactionType.getARTransactionType("C", 5).getID();
        boolean hasCreditCardInterface = hasModule(ABSModules.CREDITCARDINTERFACE);

        boolean isCreditCardCustomer =
                cust.getDebtor() != null && cust.getDebtor().getPaymentType() == 2 && cust
                        .getDebtor()
                        .getCustomerBillingInfo().getGeneratePayment() == 1;

        if (hasCreditCardInterface && isCreditCardCustomer &&
                statement.getPreBilledAmount() > 0.0) {
            ARTransaction ar =
                    createARTransactionForPayment(statement, statementDate, arTransactionTypeC5,
                            cust.getDebtor().getPaymentMethod());
            boolean emptyStatementLines = statementLines == null || statementLines.isEmpty();
            double statementDiscountAmount = emptyStatementLines ? 0.0
                    :
                    computeStatementDiscountAmount(statement, statementLines, statementDate);
            ar.setAmount(statement.getPreBilledAmount() - statementDiscountAmount);
            ar.setID(pdARTransaction.create(ar));

            CreditCardTransaction cct = new CreditCardTransaction();
            // Origin 4 and status 0 are the same values used for the other AR records this class
            // creates; the last export time starts empty.
            cct.setCreationDate(Date.valueOf(LocalDate.now()));
            cct.setBusinessUnit(getCurrentBusinessUnit());
            cct.setOrigin(4);
            cct.setInvoiceHeader(statement);
            cct.setArtransaction(ar);
            cct.setProfileNumber(cust.getDebtor().getCustomerBillingInfo().getProfileNumber());
            cct.setMerchantID(getCurrentBusinessUnit().getMerchantId());
            cct.setStatus(0);
            cct.setLastExportTimestamp(null);

            pdCreditCardTransaction.create(cct);
        }
    }

    /**
     * Inserts a finance Charge ARTransaction but if there is a transaction from the
     * statement link it with the ar transaction.
     */
    private void insertARTransactionForFCLines(ARTransaction ar,
            List<ARTransactionDetail> arTransacDetailsList, int invoiceAmountDecimals)
            throws ServerArchipelException {
        try {
            ar.setID(pdARTransaction.create(ar));
        } catch (UniqueConstrainedException uce) {
            SelectionCriteria criteria = new SelectionCriteria();
            // Each condition uses operator code 1 with connector 9; the open and remit conditions
            // compare against "null".
            criteria.addCondition("open", 1, "null", 9,
                    0);
            criteria.addCondition("remit_null", 1, "null", 9);
            criteria.addCondition("BusinessUnit", 1, Long.valueOf(ar.getBusinessUnit().getID()), 9);
            criteria.addCondition("BillToCustomerLinK", 1,
                    Long.valueOf(ar.getBillToCustomerLinK().getID()), 9);
            criteria.addCondition("ArtransactionDate", 1, ar.getArtransactionDate(), 9);
            criteria.addCondition("DebitCredit", 1, ar.getDebitCredit(), 9);
            criteria.addCondition("ARTransactionType", 1, Long.valueOf(ar.getARTransactionType().getID()), 9);
            criteria.addCondition("InvoiceNumber", 1, Long.valueOf(ar.getInvoiceNumber()), 9);
            ArrayList<ARTransaction> existingTransactions = pdARTransaction.getCollection(criteria);

            if (existingTransactions != null && !existingTransactions.isEmpty()) {

                ARTransaction artrans = existingTransactions.get(0);
                ar.setID(artrans.getID());
                ar.setAmount(ABSNumberUtils.round(ar.getAmount() +
                        (artrans.getAmount() - artrans.getTotalAppliedAmount()), invoiceAmountDecimals));

                if (arTransacDetailsList != null && !arTransacDetailsList.isEmpty()) {
                    for (ARTransactionDetail artd : arTransacDetailsList) {
                        // the transaction amount already includes the existing open amount
                        artd.setAmount(ar.getAmount());
                        artd.setDbFlag('U');
                    }
                }

                pdARTransaction.store(ar);

            }

        }
    }

    /**
     * Puts each outstanding finance charge of the customer on the statement. It marks the charge
     * as processed today and adds a statement line and a matching debit AR transaction to the
     * lists passed in. It returns the total of the charge amounts. The charge records are stored
     * at once, but the AR transactions are saved later by createChargeLines.
     */
    private double addFinanceChargeAmountOnStatement(Customer cust, InvoiceHeader statement,
            ArrayList<StatementLine> statementLines, Date statementDate,
            ArrayList<ARTransaction> arTransFinanceChargeList, TurnoverGroup chargeTurnoverGroup)
            throws ServerArchipelException {
        double amountFinance = 0.0;
        double amount;
        long arTransactionTypeD3 =
                pdARTransactionType.getARTransactionType("D", 3).getID();
        ABSResourceBundle res = ABSResourceBundle.getBundle("ServerMessages_Res");
        boolean useTurnoverGroup = getBooleanSettingValue("USETURNOVERGROUP");

        List<FinanceCharge> financeChargeLines = pdFinanceCharge
                .getOutstandingFinanceChargesForCustomer(cust.getID(),
                        cust.getDebtor().getCustomerBillingInfo().isStatementPerCustomer());

        // An empty charge list returns 0 and adds no lines.
        for (FinanceCharge fc : financeChargeLines) {
            // process all finance charge records that relate to this customer

            fc.setDateProcessed(Date.valueOf(LocalDate.now()));
            pdFinanceCharge.store(fc);

            // calculate finance charge amount to be added
            amount = fc.getAmountDue() * fc.getPercentage() / 100;

            amount = ABSNumberUtils.round(amount,
                    statement.getDebtor().getCurrency().getInvoiceAmountDecimals());
            amountFinance += amount;

            // create statement line object for finance charge amount
            StatementLine statementLineFC =
                    createStatementLineForFinanceCharge(statement, fc, amount, arTransactionTypeD3,
                            res.getString(" sl_TransactionReference"));

            // create AR transaction object for finance charge amount
            ARTransaction arTransactionFinanceCharge =
                    createARTransactionForFinanceCharge(statement, statementDate, amount,
                            arTransactionTypeD3);

            // connect statement line to AR transaction
            statementLineFC.setARTransaction(arTransactionFinanceCharge);
            statementLines.add(statementLineFC);
            // With turnover groups, each charge gets one detail, flagged 'I' for insert, carrying
            // the full amount on the charge turnover group.
            if (useTurnoverGroup) {
                ARTransactionDetail arTransactionDetailFinanceCharge =
                        new ARTransactionDetail();
                arTransactionDetailFinanceCharge.setArtransaction(arTransactionFinanceCharge);
                arTransactionDetailFinanceCharge.setTurnoverGroup(chargeTurnoverGroup);
                arTransactionDetailFinanceCharge.setBusinessUnit(getCurrentBusinessUnit());
                arTransactionDetailFinanceCharge.setAmount(ABSNumberUtils.round(arTransactionFinanceCharge
                        .getAmount(),
                        statement.getDebtor().getCurrency().getInvoiceAmountDecimals()));
                arTransactionDetailFinanceCharge.setDbFlag('I');

                arTransactionFinanceCharge.addARTransactionDetail(arTransactionDetailFinanceCharge);
            }
            arTransFinanceChargeList.add(arTransactionFinanceCharge);

            // note : statement line for finance charge will be saved in
            // generateStatementForCustomer method
        }

        return amountFinance;
    }

    /**
     * Builds an AR statement line (line type 14) for the transaction's open amount. As a side
     * effect it adjusts the header's pre-billed amount: credits subtract and debits add. Example:
     * a debit of 100 and a credit of 30 give 70. Credits use the remit identification as reference
     * and debits use the invoice number.
     */
    private static StatementLine createStatementLine(InvoiceHeader statement, ARTransaction arTrans) {
        StatementLine sl = new StatementLine();

        sl.setInvoiceLineType(new InvoiceLineType(14L));
        sl.setAmount(ABSNumberUtils.round(arTrans.getAmount() - arTrans.getTotalAppliedAmount(),
                statement.getDebtor().getCurrency().getInvoiceAmountDecimals()));
        sl.setPercentage(0.0);
        sl.setDebitCredit(arTrans.getDebitCredit());
        sl.setTransaction(arTrans.getARTransactionType());
        sl.setTransactionDate(arTrans.getArtransactionDate());

        if ("C".equals(arTrans.getDebitCredit())) {
            sl.setTransactionReference(arTrans.getRemitIdentification());
            statement.setPreBilledAmount(statement.getPreBilledAmount() - sl.getAmount());
        } else {
            sl.setTransactionReference(Long.toString(arTrans.getInvoiceNumber()));
            statement.setPreBilledAmount(statement.getPreBilledAmount() + sl.getAmount());
        }
        sl.setDelToCustomer((CustomerLink) arTrans.getDelToCustomerLink());
        sl.setStatementHeader(statement);
        sl.setARTransaction(arTrans);

        return sl;
    }

    /**
     * Builds the finance-charge line (line type 13) as a debit dated at the charge's cut-off,
     * keeping the percentage used so the statement can show it.
     */
    private static StatementLine createStatementLineForFinanceCharge(InvoiceHeader statement, FinanceCharge fc,
            double amount, long arTransactionType, String transactionReference) {
        StatementLine sl = new StatementLine();

        sl.setInvoiceLineType(new InvoiceLineType(13L));
        sl.setAmount(amount);
        sl.setPercentage(fc.getPercentage());
        sl.setDebitCredit("D");
        sl.setTransaction(new ARTransactionType(arTransactionType));
        sl.setTransactionDate(fc.getCutOffDate());
        sl.setTransactionReference(transactionReference);
        sl.setDelToCustomer(fc.getCustomerLink());
        sl.setStatementHeader(statement);

        return sl;
    }

    /**
     * Builds the debit AR transaction for a finance charge, open and unapplied. The del-to link is
     * set only when the statement has a separate customer. Payment type is 0 for collection type 1
     * and 1 otherwise. The invoice number starts at 0 and is replaced by createChargeLines once
     * the statement is saved.
     */
    private ARTransaction createARTransactionForFinanceCharge(InvoiceHeader statement, Date statementDate,
            double amount, long arTransactionType) {
        ARTransaction ar = new ARTransaction();

        ar.setBusinessUnit(getCurrentBusinessUnit());
        ar.setBillToCustomerLinK(new CustomerLink(statement.getDebtor().getID()));
        if (statement.getCustomer() == null) {
            ar.setDelToCustomerLink(null);
        } else {
            ar.setDelToCustomerLink(new CustomerLink(statement.getCustomer().getID()));
        }
        ar.setArtransactionDate(statementDate);
        ar.setDebitCredit("D");
        ar.setARTransactionType(new ARTransactionType(arTransactionType));
        ar.setCurrency(statement.getCurrency());
        ar.setAmount(amount);
        ar.setRoute(null);
        if (statement.getRealCollectionType() == 1) {
            ar.setPaymenttype(0);
        } else {
            ar.setPaymenttype(1);
        }
        ar.setRemitIdentification(null);
        ar.setInvoiceNumber(0L);
        ar.setRemark(null);
        ar.setRemitBatch(null);
        ar.setInvoiceHeader(statement);
        ar.setTotalAppliedAmount(0.0);
        ar.setIsOpen_YN(true);
        ar.setOrigin(4);

        return ar;
    }

    /**
     * Builds the credit AR transaction for an automatic payment. It is not linked to the statement
     * header but carries the statement's invoice number as remit identification. Its amount is set
     * by the caller.
     */
    private ARTransaction createARTransactionForPayment(InvoiceHeader statement, Date statementDate,
            long arTransactionType, int paymentType) {
        ARTransaction ar = new ARTransaction();

        ar.setBusinessUnit(getCurrentBusinessUnit());
        ar.setBillToCustomerLinK(new CustomerLink(statement.getDebtor().getID()));
        ar.setDelToCustomerLink(null);
        ar.setArtransactionDate(statementDate);
        ar.setDebitCredit("C");
        ar.setARTransactionType(new ARTransactionType(arTransactionType));
        ar.setCurrency(statement.getCurrency());
        ar.setRoute(null);
        ar.setPaymenttype(paymentType);
        ar.setRemitIdentification(String.valueOf(statement.getInvoiceNumber()));
        ar.setInvoiceNumber(0L);
        ar.setRemark(null);
        ar.setRemitBatch(null);
        ar.setInvoiceHeader(null);
        ar.setTotalAppliedAmount(0.0);
        ar.setIsOpen_YN(true);
        ar.setOrigin(4);

        return ar;
    }

    /**
     * Builds the unsaved statement header from the customer's debtor, billing info and contract.
     * The customer is set only when it differs from its debtor, so a statement for a debtor itself
     * has no separate customer. The pre-billed amount starts at zero for the lines to fill.
     */
    private InvoiceHeader createStatementHeaderObject(Customer cust, int emailStatus, Date statementDate,
            Date cutOffDate, InvoiceHeader ihForStatementFreq, int statementType)
            throws ServerArchipelException {

        String companyName = getCompanyShortName();

        InvoiceHeader statement = new InvoiceHeader();
        // Loads the status with type "ST" and code "2" by its unique index, so the header refers
        // to that stored status.
        Status status = new Status();
        status.setStatusType("ST");
        status.setCode("2");
        pdStatus.loadByUniqueIndex(status);

        statement.setInvoiceDate(statementDate);
        statement.setDocumentType(2);
        statement.setInvoiceBusinessUnit(getCurrentBusinessUnit());
        statement.setDebtor(cust.getDebtor());
        long debtorID = cust.getDebtor().getID();
        if (debtorID != cust.getID()) {
            statement.setCustomer(cust);
        }
        statement.setAddress(cust.getMailAddress());
        statement.setRouteControl(null);
        statement
                .setRouteStop(pdRouteStop.getFirstRouteStopForCustomer(debtorID, statementDate));
        // The route number is filled only when the company short name equals the AMM customer
        // code, compared without regard to case.
        if (CustomerCode.AMM.getCode().equalsIgnoreCase(companyName)) {
            statement.setRouteNumber(pdStatementHeader.getRouteNumberForCustomer(debtorID));
        }
        statement.setEmailStatus(emailStatus);
        statement.setContactPerson(cust.getDebtor().getCustomerBillingInfo().getContactPerson());
        statement.setRealCollectionType(cust.getPaymentMethod());
        statement.setOriginalCollectionType(cust.getPaymentMethod());
        statement.setInvoiceType(1);
        statement.setAdjustmentReason(null);
        statement.setExported(false);

        setStatementContractParameters(statement);
        if (cust.getDebtor().getStatementComment() == null) {
            statement.setInvoiceComments(null);
        } else {
            statement.setInvoiceComments(cust.getDebtor().getStatementComment().getDescription());
        }

        statement.setTotalMinusAdjustment(0.0);
        statement.setTotalPlusAdjustment(0.0);

        statement.setCashCollected(0.0);
        statement.setPayThisAmount(0.0);

        statement.setPreBilledAmount(0.0);
        InvoiceFrequency statementFrequency;

        // Type 2 statements use the fixed invoice frequency with id 110; the others use the
        // debtor's configured statement frequency.
        if (statementType == 2) { // id for predefined invoicefrequency
            statementFrequency = new InvoiceFrequency(110L);
        } else {
            statementFrequency = cust.getDebtor().getCustomerBillingInfo().getStatementFrequency();
        }

        statement.setInvoiceFrequency(statementFrequency);
        // Must run before the billing-info block below, because a stored statement cut-off
        // replaces the start date set here with the day after that cut-off.
        setStatementStartEndDates(statement, ihForStatementFreq, cutOffDate, statementType);
        statement.setCurrency(cust.getDebtor().getCurrency());
        statement.setStatus(status);
        CustomerBillingInfo cbi = cust.getDebtor().getCustomerBillingInfo();
        if (cbi != null) {
            pdPaymentTerms.loadInfo(cbi.getPaymentTerms());
            statement.setNetPaymentDays(cbi.getPaymentTerms().getNetPaymentDays());
            // Example: a stored cut-off of Mar 31 makes the statement start on Apr 1.
            if (cbi.getStatementCutOffDate() != null) {
                statement.setStartDate(ABSDateUtils.getDatePlusDays(cbi.getStatementCutOffDate(), 1));
            }
        }
        statement.setDeliveryAddress(cust.getVisitAddress());

        return statement;
    }

    /**
     * Type 2 statements span the whole previous calendar month, with week numbers 0. Other types
     * end at the cut-off and copy year, week and month bounds from the frequency header; their
     * start date is set only by the billing-info cut-off in createStatementHeaderObject.
     */
    private static void setStatementStartEndDates(InvoiceHeader statement,
            InvoiceHeader ihForStatementFreq, Date cutOffDate, int statementType) {
        if (statementType == 2) {
            Calendar cdFirst = getFirstDayOfPreviousMonth();
            Calendar cdLast = getLastDayOfPreviousMonth();

            statement.setStartDate(new Date(cdFirst.getTime().getTime()));
            statement.setEndDate(new Date(cdLast.getTime().getTime()));
            statement.setStartYear(ABSDateUtils.getYearNumber(cdFirst.getTime()));
            statement.setEndYear(ABSDateUtils.getYearNumber(cdLast.getTime()));
            statement.setStartWeek(0);
            statement.setEndWeek(0);
            statement.setStartMonth(ABSDateUtils.getMonthNumber(cdFirst.getTime()));
            statement.setEndMonth(ABSDateUtils.getMonthNumber(cdLast.getTime()));
        } else {
            statement.setEndDate(cutOffDate);
            statement.setStartYear(ihForStatementFreq.getStartYear());
            statement.setEndYear(ihForStatementFreq.getEndYear());
            statement.setStartWeek(ihForStatementFreq.getStartWeek());
            statement.setEndWeek(ihForStatementFreq.getEndWeek());
            statement.setStartMonth(ihForStatementFreq.getStartMonth());
            statement.setEndMonth(ihForStatementFreq.getEndMonth());
        }
    }

    /**
     * With the master-account module and contract usage 1, the purchase order, code and dates come
     * from the active customer contract of the master account, or are cleared when there is none.
     * Otherwise only purchase order and code are taken from the active contract, or cleared.
     */
    private void setStatementContractParameters(InvoiceHeader statement) throws ServerArchipelException {

        boolean hasModuleMasterAccountManagement =
                hasModule(ABSModules.MASTERACCOUNTMANAGEMENT);

        ContractsPerCustomer cpc = pdContractsPerCustomer
                .getActiveContract(statement.getDebtor().getID(), statement.getInvoiceDate());

        ContractCustomer custContractMasterAcc =
                pdContractCustomer.getActiveContractCustomer(statement.getDebtor().getID(),
                        statement.getInvoiceDate());

        if (hasModuleMasterAccountManagement &&
                statement.getDebtor().getContractUsage() == 1) { // If contract usage yes
            if (custContractMasterAcc != null) {
                statement.setPurchaseOrder(custContractMasterAcc.getPurchaseOrder());
                statement.setContractCode(custContractMasterAcc.getCode());
                statement.setContractStartDate(custContractMasterAcc.getStartDate());

                if (cpc != null) {

                    // Takes the earlier of the master contract end and the contract's inactive
                    // date. Example: end Jun 30 and inactive May 31 give May 31.
                    statement.setContractEndDate(
                            ABSDateUtils.compareSQLDates(custContractMasterAcc.getEndDate(),
                                    cpc.getDateInactive()) <= 0
                                            ? custContractMasterAcc.getEndDate()
                                            :
                                            cpc.getDateInactive());
                } else {
                    statement.setContractEndDate(custContractMasterAcc.getEndDate());
                }
            } else {
                statement.setPurchaseOrder(null);
                statement.setContractCode(null);
                statement.setContractStartDate(null);
                statement.setContractEndDate(null);
            }
        } else {
            if (cpc == null) {
                statement.setPurchaseOrder(null);
                statement.setContractCode(null);
            } else {
                statement.setPurchaseOrder(cpc.getPurchaseOrder());
                statement.setContractCode(cpc.getCode());
            }
        }

    }

    /**
     * Sums the cash discount still available on this statement's lines. For each line the due date
     * and percentage come from its invoice, or for transactions without an invoice from the
     * statement's discount days and percentage. Each discount is capped by the MAXDISCOUNTCASHAPPL
     * setting. Example: 200 at 2 percent is 4.00, capped to 3 when the maximum is 3.
     */
    private double computeStatementDiscountAmount(InvoiceHeader statement,
            ArrayList<StatementLine> statementLines, Date statementDate) throws ServerArchipelException {
        double statementDiscountAmount = 0.0;
        double invoiceDiscountAmount = 0.0;
        double settingMaxDiscountCashAppl =
                getFloatSettingValue("MAXDISCOUNTCASHAPPL").floatValue();
        for (StatementLine sl : statementLines) {
            Date dueDate = null;
            double percentage = 0.0;
            if (sl.getStatementHeader().getID() == statement.getID()) {

                if (sl.getARTransaction().getInvoiceHeader() != null) {
                    // A failure to load discount info is only logged, and the due date and
                    // percentage are then read from the header as it is.
                    try {
                        pdInvoiceHeader.getDiscountInfoFromIHEI(
                                sl.getARTransaction().getInvoiceHeader());
                    } catch (ServerArchipelException e) {
                        ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());

                    }
                    dueDate = ((InvoiceHeader) sl.getARTransaction().getInvoiceHeader())
                            .getPaymentTermsDueDate();
                    percentage = ((InvoiceHeader) sl.getARTransaction().getInvoiceHeader())
                            .getPaymentDiscount();
                } else {
                    try {
                        pdInvoiceHeader.getDiscountInfoFromIHEI(statement);
                    } catch (ServerArchipelException e) {
                        ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());

                    }
                    dueDate = ABSDateUtils.getDatePlusDays(sl.getARTransaction().getArtransactionDate(),
                            statement.getDiscountdays2());
                    percentage = statement.getPaymentDiscount();

                }
                // The discount applies only while the due date is strictly after the statement
                // date; the discount is taken on the transaction's full amount, not its open
                // amount.
                if (ABSDateUtils.compareSQLDates(dueDate, statementDate) > 0) {
                    invoiceDiscountAmount = ABSNumberUtils.round(
                            sl.getARTransaction().getAmount() * percentage / 100.0,
                            statement.getCurrency().getInvoiceAmountDecimals());

                    if (invoiceDiscountAmount > settingMaxDiscountCashAppl) {
                        invoiceDiscountAmount = settingMaxDiscountCashAppl;
                    }
                    statementDiscountAmount += invoiceDiscountAmount;

                }
            }
        }

        return statementDiscountAmount;
    }

    /**
     * Links the NSF fee transactions among this statement's transactions that have no invoice
     * header yet to the new statement. If no transaction type is set up for usage 5, nothing is
     * linked.
     */
    private void linkNSFFeeARTransactionsToStatement(ArrayList<ARTransaction> transactions,
            long idStatement) throws ServerArchipelException {
        ARTransactionType nsfFeeTransType =
                pdARTransactionType.getARTransactionTypeForUsage(
                        5, null, -1L);
        if (nsfFeeTransType == null) {
            return;
        }
        List<ARTransaction> nsfARTransactionList = transactions.stream()
                .filter(p -> p.getARTransactionType().getID() == nsfFeeTransType.getID() &&
                        p.getInvoiceHeader() == null)
                .collect(Collectors.toList());

        for (ARTransaction ar : nsfARTransactionList) {
            pdARTransaction.updateInvoiceHeaderOnARTransaction(ar.getID(), idStatement);
        }
    }

    /**
     * Fills the statement number into placeholder {0} of the localized "statement exists" pattern.
     */
    protected String prepareMessageStatementExists(long existingStatement, ABSResourceBundle res) {
        String pattern = res.getString("msgStatementExists");
        MessageFormat messageFormat = new MessageFormat("");
        messageFormat.applyPattern(pattern);
        String messageStatementExists = messageFormat
                .format(new String[]{String.valueOf(existingStatement)});
        return messageStatementExists;
    }

    /* Fills string with blanks */
    private static String formatCustomer(String msg) {
        StringBuilder sb = new StringBuilder(msg);

        while (sb.length() < 53) {
            sb.append(" ");
        }

        return sb.toString();
    }

    /**
     * Returns the number of an existing statement for this cut-off, or 0 when none exists. With
     * statement per customer the search uses the debtor and customer ids. Otherwise it uses the
     * customer id with 0 as the second id.
     */
    protected long getAlreadyStatement(Customer cust, Date cutOffDate) throws ServerArchipelException {
        long statementNumber = 0;
        if (cust.getDebtor().getCustomerBillingInfo().isStatementPerCustomer()) {
            statementNumber = pdStatementHeader.getDelToCustomerExistingStatement(
                    cust.getDebtor().getID(), cust.getID(), cutOffDate);
        } else {
            statementNumber = pdStatementHeader.getDelToCustomerExistingStatement(cust
                    .getID(), 0L, cutOffDate);
        }
        return statementNumber;
    }

    /**
     * Adds tax lines only with both the period-statement and tax-on-statement modules and a debtor
     * payment method of 2. For each tax group code among the statement's invoice lines, the
     * group's rate active at the statement end date is applied to the summed amount. Example: 1000
     * at 8 percent gives a tax line of 80.00 over 1000.
     */
    private void addTaxGroupLines(InvoiceHeader statement) throws ServerArchipelException {
        if (!hasModule(ABSModules.PERIODSTATEMENT) || !hasModule(ABSModules.TAXONSTATEMENT)
                || statement.getDebtor()
                        .getPaymentMethod() != 2) {
            return;
        }
        Map<String, Double> amountPerTaxGroup =
                pdInvoiceLine.getSumInvoiceLinesAmountPerTaxGroupForStatement(statement.getID());

        if (amountPerTaxGroup.isEmpty()) {
            return;
        }
        List<InvoiceLine> invoiceLineList = new ArrayList<>();
        int invoiceDecimals = statement.getCurrency().getInvoiceAmountDecimals();
        int linenr = 0;
        for (Map.Entry<String, Double> entry : amountPerTaxGroup.entrySet()) {
            String taxGroupCode = entry.getKey();
            TaxGroup foundTaxGroup = pdTaxGroup.getTaxGroupForCode(taxGroupCode,
                    statement.getDebtor().getCountry().getID());
            if (foundTaxGroup == null) {
                // An unknown tax group code throws, which the caller's catch reports for this
                // customer.
                throw new ServerArchipelException("Tax group " + taxGroupCode + " not defined",
                        "Tax group " + taxGroupCode + " not defined");
            }
            double percentage = foundTaxGroup.getActiveTaxRate(statement.getEndDate());
            // Groups with a zero rate get no line and do not use up a line number.
            if (percentage != 0.0) {
                Double amount = entry.getValue();
                InvoiceLineVarious invoiceLineVarious = buildInvoiceLineVarious(statement);
                invoiceLineVarious.setCode(foundTaxGroup.getCode());
                invoiceLineVarious.setDescription(foundTaxGroup.getDescription());
                invoiceLineVarious.setTurnoverGroup(foundTaxGroup.getTurnoverGroup());
                invoiceLineVarious.setAmount(ABSNumberUtils.round(amount * percentage / 100,
                        invoiceDecimals));
                invoiceLineVarious.setPercentage(percentage);
                invoiceLineVarious.setOverAmount(ABSNumberUtils.round(amount, invoiceDecimals));
                // Tax lines are numbered from 9500 upward in the order the map returns the groups.
                invoiceLineVarious.setLineNumber(9500 + linenr++);
                pdInvoiceLine.create(invoiceLineVarious);
                invoiceLineList.add(invoiceLineVarious);
            }
        }
        if (!invoiceLineList.isEmpty()) {
            createARTransactionForTax(statement, invoiceLineList);
        }

        // The header's amount is updated with the tax total even when no line was created, in
        // which case the sum is 0.
        pdStatementHeader.updateAmountForTaxLineStatement(statement.getID(),
                invoiceLineList.stream().mapToDouble(InvoiceLine::getAmount).sum());
    }

    /**
     * Builds a generated various-type invoice line on the statement using the invoice line type at
     * index 18 and transaction type -999; the caller fills in the amounts, code and line number.
     */
    private static InvoiceLineVarious buildInvoiceLineVarious(InvoiceHeader invoiceHeader)
            throws ServerArchipelException {
        InvoiceLineVarious invoiceLineVarious = new InvoiceLineVarious();
        invoiceLineVarious.setInvoiceHeader(invoiceHeader);
        invoiceLineVarious.setInvoiceLineType(
                new InvoiceEntities().getInvoiceLineTypes()
                        .get(18));
        invoiceLineVarious.setProcessingBusinessUnit(invoiceHeader.getInvoiceBusinessUnit());
        invoiceLineVarious.setRemark(null);
        invoiceLineVarious.setTransactionType(-999);
        invoiceLineVarious.setGenerated(true);

        return invoiceLineVarious;
    }

    /**
     * Books the tax lines' total as one open debit AR transaction on the statement, with
     * exchange-rate data when invoice currencies are used. With turnover groups, it adds one
     * detail per turnover group with the summed line amounts; lines without a turnover group get
     * no detail.
     */
    private void createARTransactionForTax(InvoiceHeader statement, List<InvoiceLine> taxLines)
            throws ServerArchipelException {
        double amountTax = taxLines.stream().mapToDouble(InvoiceLine::getAmount).sum();
        ARTransaction ar = new ARTransaction();

        ar.setBusinessUnit(getCurrentBusinessUnit());
        ar.setBillToCustomerLinK(new CustomerLink(statement.getDebtor().getID()));

        if (statement.getCustomer() != null) {
            ar.setDelToCustomerLink(new CustomerLink(statement.getCustomer().getID()));
        }

        ar.setArtransactionDate(statement.getInvoiceDate());
        ar.setDebitCredit("D");
        ar.setARTransactionType(
                new ARTransactionType(pdARTransactionType.getARTransactionType("D", 3).getID()));
        ar.setCurrency(statement.getCurrency());
        ar.setAmount(amountTax);
        ar.setPaymenttype(1);

        ar.setInvoiceNumber(statement.getInvoiceNumber());
        ar.setRemark(null);
        ar.setInvoiceHeader(statement);
        ar.setIsOpen_YN(true);
        ar.setOrigin(4);
        ar.setOriginalArtransaction(-1L);

        setExachangeRateInfoOnARTransForStatement(statement, ar);

        if (getBooleanSettingValue("USETURNOVERGROUP")) {

            Map<Long, List<InvoiceLine>> linesPerTurnoverGroup =
                    taxLines.stream().filter(tl -> tl.getTurnoverGroup() != null)
                            .collect(Collectors
                                    .groupingBy(tl -> tl.getTurnoverGroup().getID()));
            for (Map.Entry<Long, List<InvoiceLine>> entry : linesPerTurnoverGroup
                    .entrySet()) {
                ARTransactionDetail arDet = new ARTransactionDetail();
                arDet.setArtransaction(ar);
                arDet.setBusinessUnit(getCurrentBusinessUnit());
                arDet.setDbFlag('I');
                arDet.setTurnoverGroup(new TurnoverGroup(entry.getKey()));
                arDet.setAmount(entry.getValue().stream()
                        .mapToDouble(InvoiceLine::getAmount).sum());
                if (hasModule(ABSModules.INVOICECURRENCY)) {
                    // With invoice currencies the plant-currency amount uses the rate just stored
                    // on the transaction; otherwise it uses the statement currency's own rate.
                    arDet.setAmountInPlantCurrency(arDet.getAmount() * ar.getExchangeRate());
                } else {
                    arDet.setAmountInPlantCurrency(
                            arDet.getAmount() * statement.getCurrency().getExchangeRate());
                }

                ar.addARTransactionDetail(arDet);
            }
        }
        pdARTransaction.create(ar);

    }

    /**
     * Only with the invoice-currency module. The rate date is the statement date, or one day
     * earlier when the date setting is not 0. Example: statement Apr 10 with setting 1 gives Apr
     * 9.
     */
    private void setExachangeRateInfoOnARTransForStatement(InvoiceHeader statement, ARTransaction ar)
            throws ServerArchipelException {

        if (hasModule(ABSModules.INVOICECURRENCY)) {
            int exchangeRateDetermination = getIntSettingValue("EXCHANGERATEDETERMINATION");
            int exchangeRateDateDetermination =
                    getIntSettingValue("EXCHRATEDATEDETERMINATION");
            Date exchangeRateDate =
                    exchangeRateDateDetermination == 0
                            ? statement.getInvoiceDate()
                            :
                            ABSDateUtils.getDatePlusDays(statement.getInvoiceDate(), -1);
            Currency plantCountryCurrency =
                    pdCurrency.getPlantCurrencyByBU(getCurrentBusinessUnit().getID());
            double exchangeRate = 1;
            // When a determination method is set and the statement currency differs from the plant
            // currency, a dated rate is looked up; element 0 is the rate and element 1 its date.
            // If nothing is found the rate stays 1 with the computed date.
            if (exchangeRateDetermination != 0
                    && plantCountryCurrency.getID() != statement.getCurrency().getID()) {
                ArrayList exchangeRateValues =
                        pdCurrencyExchangeRate.getExchangeRateForCurrenciesAndDate(
                                statement.getCurrency().getID(), plantCountryCurrency.getID(),
                                exchangeRateDate);
                if (!exchangeRateValues.isEmpty()) {
                    exchangeRate = (Double) exchangeRateValues.get(0);
                    exchangeRateDate = (Date) exchangeRateValues.get(1);
                }
            } else {
                // Same currency or no determination method: the plant currency's own exchange rate
                // is used.
                exchangeRate = plantCountryCurrency.getExchangeRate();
            }
            ar.setExchangeRate(exchangeRate);
            ar.setExchangeRateDate(exchangeRateDate);
            ar.setPlantCountryCurrency(plantCountryCurrency);
        }

    }
}
