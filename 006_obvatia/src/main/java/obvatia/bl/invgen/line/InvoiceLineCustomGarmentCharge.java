/*
 * Builds the special size charge invoice lines out of issue histories by overriding hooks of
 * InvoiceLineEmblem, and bills them as one total per business unit rather than one line per
 * history. doGenerateDirectLines first checks whether the customer is set up for the charge. If it
 * is not, it marks the pending histories and stops; otherwise it hands control to the parent. Two
 * fields are shared between calls. specialSizeChargePriceLists is loaded lazily once per run, and
 * genericPrice is set by findPrice and read later when the audit details are written, so a price
 * lookup must come before auditing.
 */
package obvatia.bl.invgen.line;

import obvatia.bl.ABSModules;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.InvoiceLine;
import obvatia.bl.billing.InvoiceLineType;
import obvatia.bl.billing.LastProductPriceUsed;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.PriceListPerCustomer;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.invgen.cust.CustomerCollection;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.scan.IssueHistory;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSCollectionsUtils;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSNumberUtils;

import java.sql.Date;
import java.util.List;
import java.util.Map;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope("prototype")
public class InvoiceLineCustomGarmentCharge extends InvoiceLineEmblem {

    List<PriceListPerCustomer> specialSizeChargePriceLists;

    protected InvoiceLineCustomGarmentCharge() {
        super(34, 1);
    }

    @Override
    public void doGenerateDirectLines(InvoiceHeader invoiceHeader) throws ServerArchipelException {
        // Clears the cached price lists so that setSpecialSizeChargePriceList loads them fresh for
        // this invoice header instead of reusing lists from an earlier run of this
        // prototype-scoped bean.
        specialSizeChargePriceLists = null;
        custInvGen.writeDebugMessage(3, "CUSTOM_GARMENT_CHARGE Line");
        // All four conditions must hold: line type 34 is defined, the module is licensed, extra
        // info exists and its special size charge flag is set. The null test comes before
        // isSpecialSizeCharge, so short-circuiting avoids calling it on null.
        boolean createCustomGarmentCharge = (custInvGen.isInvoiceLineTypeDefined(34)) && (settingsAndModules.hasModule(ABSModules.ONEOFFSPECIALSIZECHARGE))
                && !(invoiceHeader.getCustomer().getCustomerExtraInfo() == null) && !(invoiceHeader.getCustomer().getCustomerExtraInfo().isSpecialSizeCharge() == false);

        if (!createCustomGarmentCharge) {
            custInvGen.writeDebugMessage(3, "customer is not set up for specialsizecharge : module " + (settingsAndModules.hasModule(ABSModules.ONEOFFSPECIALSIZECHARGE))
                    + " customer.isSpecialSizeCharge: " + (invoiceHeader.getCustomer().getCustomerExtraInfo() != null && invoiceHeader.getCustomer().getCustomerExtraInfo().isSpecialSizeCharge()));
            // Even when no charge is created, the histories are loaded and each one is given
            // status 6. A null or empty collection leaves nothing to mark.
            this.issueHistories = (List<IssueHistory>) custInvGen.getInitialCollection(CustomerCollection.ISSUEHISTORY_FOR_SPECIALSIZECHARGE);
            if (!ABSCollectionsUtils.isEmpty(this.issueHistories)) {
                this.issueHistories.forEach((ih) -> {
                    ih.setSpecialSizeChargeStatus((byte) 6);
                });
            }
            return;
        }
        super.doGenerateDirectLines(invoiceHeader);
    }

    @Override
    protected void getDataToInvoice() throws ServerArchipelException {
        this.issueHistories = (List<IssueHistory>) custInvGen.getInitialCollection(CustomerCollection.ISSUEHISTORY_FOR_SPECIALSIZECHARGE);
    }

    @Override
    protected boolean lineIsDefined() throws ServerArchipelException {
        return (custInvGen.isInvoiceLineTypeDefined(34));
    }

    @Override
    protected boolean verifyIfExcludeBugdetProtection(Customer cu) {
        return false;
    }

    @Override
    protected void setInvoiceLineTypeAndSubtype(InvoiceLine invLine, Customer customer) throws ServerArchipelException {
        invLine.setLineNumber(invoiceEntities.getAndIncrementLastLineNumber());
        invLine.setInvoiceLineSubType(1L);
        invLine.setInvoiceLineType(invoiceEntities.getInvoiceLineTypes().get(invoiceLineType));
        invLine.setDescription(getInvLineDescription(customer.getLanguage(), null));
        invLine.setSubjectToMinimum(invoiceEntities.getInvoiceLineTypes().get(invoiceLineType).isIncludeInMinimumCalc());
        invLine.setCode("SPECIAL CHARGE");
    }

    @Override
    public double findPrice(InvoiceHeader invoiceHeader, IssueHistory ih) throws ServerArchipelException {
        setSpecialSizeChargePriceList(invoiceHeader);
        // Looks up price type 12 across the cached lists for this history on the invoice date and
        // keeps the result in genericPrice so that addAuditInvoiceLineExtraInfo can read it later.
        this.genericPrice = pdPrices.findPriceForPriceLists(12, specialSizeChargePriceLists, ih, invoiceHeader.getInvoiceDate(), false);
        // -999 is the "no price defined" marker that setStatusAndAmountOnIssueHistory and
        // setBillQtyAndAmount test for.
        return (genericPrice != null ? genericPrice.getPrice() : -999);
    }

    private void setSpecialSizeChargePriceList(InvoiceHeader invoiceHeader) throws ServerArchipelException {
        if (this.specialSizeChargePriceLists == null) {
            this.specialSizeChargePriceLists = pdPrices.getAllActivePriceLists(invoiceHeader.getCustomer(), 12, invoiceHeader.getInvoiceDate(), PriceListPerCustomer.class);
        }

    }

    @Override
    protected void setStatusAndAmountOnIssueHistory(InvoiceHeader invoiceHeader, Date endFreeDate, double price, IssueHistory ih, boolean excludeBP, boolean firstFreePrep) {
        // The amount is the price times the quantity, rounded to the currency's invoice decimals.
        // For example, price 2.5 and quantity 3 with 2 decimals gives 7.50. The amount is 0 when
        // no price exists or when budget protection excludes the history.
        ih.setAmount((price == -999 || excludeBP) ? 0 : ABSNumberUtils.round(price * ih.getQuantity(), invoiceHeader.getCurrency().getInvoiceAmountDecimals()));
        ih.setSpecialSizeChargePrice(ih.getAmount());
        // The checks run in order and the first match wins. A reason code without the flag, on a
        // history still at status 0, gets 3. Otherwise, an assign date before endFreeDate gets 4.
        // Otherwise, a price of 0 or -999 gets 5. A history left at 5 from an earlier run whose
        // price is now positive goes back to 0, which makes it billable again.
        if (!ih.getReasonCode().isSpecialSizeCharge() && (ih.getSpecialSizeChargeStatus() == 0)) {
            ih.setSpecialSizeChargeStatus((byte) 3);
        } else if (ABSDateUtils.compareSQLDates(ih.getAssignDate(), endFreeDate) < 0) {
            ih.setSpecialSizeChargeStatus((byte) 4);
        } //ASSIGN DATE < ACTIVE DATE CUSTOMER
        else if //IF PRICE IS 0 => FREEPERIOD, IF PRICE=-999 => not defined
                ((price != -999 && Double.compare(price, 0.0) != 0) == false) { //FREEPERIOD OR NO PRICE
            ih.setSpecialSizeChargeStatus((byte) 5);
        } else if (ih.getSpecialSizeChargeStatus() == 5) {
            ih.setSpecialSizeChargeStatus((byte) 0);
        }
    }

    @Override
    protected Date setEndFreeDate(Customer customer) {
        //we don't support free days in special size charge
        Date endFreeDate = customer.getDateActive();
        custInvGen.writeDebugMessage(2, "End Free Date=" + endFreeDate);
        return endFreeDate;
    }

    @Override
    protected void setBillQtyAndAmount(BusinessUnit processBU, Map<Long, Integer> billedQtyForProcessBU, Map<Long, Double> amountForProcessBU, IssueHistory ih, boolean excludeBP, double price) {
        // Without a price nothing is added to the per-business-unit totals.
        if (price == -999) {
            return;
        }
        custInvGen.writeDebugMessage(3, "Issue History ID=" + ih.getID() + ", QTY=" + ih.getQuantity() + " ,processBU " + (processBU != null ? processBU.getID() : -1) + ", Price=" + price + ", ReasonCodeID=" + (ih.getReasonCode() == null ? -999 : ih.getReasonCode().getID()) + ", STATUS=" + ih.getSpecialSizeChargeStatus() + ", ASSIGNDATE=" + ih.getAssignDate());
        int billQty = 0;
        double amount = 0;

        // Only status 0 histories are billed. Totals are kept per business unit ID. For example,
        // stored values of 2 and 10.0 plus a history with quantity 1 and amount 5.0 become 3 and
        // 15.0. When excludeBP is set the quantity is not added, and the amount added is 0,
        // because setStatusAndAmountOnIssueHistory zeroed it.
        if (ih.getSpecialSizeChargeStatus() == 0) {

            if (billedQtyForProcessBU.get(processBU.getID()) != null) {
                billQty = billedQtyForProcessBU.get(processBU.getID());
                amount = amountForProcessBU.get(processBU.getID());
            } else {
                billQty = 0;
                amount = 0;
            }
            amount = amount + ih.getAmount();
            billQty = (billQty + (excludeBP ? 0 : ih.getQuantity()));

            billedQtyForProcessBU.put(processBU.getID(), billQty);
            amountForProcessBU.put(processBU.getID(), amount);
        }
    }

    @Override
    protected void addToProcessedEntitiesIssueHistory(IssueHistory ih) {
        //empty as we dont create distinct lines for every issue history
    }

    @Override
    protected boolean isDetailed(Customer customer) {
        //Lines created per processbu
        //as multiple issuehistories can be involved
        //we can just use one code and description for that case
        return true;
    }

    @Override
    protected void setPrepCharge(double price, IssueHistory ih) {
    }

    @Override
    protected BusinessUnit getProcessBU(IssueHistory ih) {
        // The business unit the item is for takes priority, and the process business unit is used
        // only when that is null.
        BusinessUnit processBU = ih.getForBusinessUnit();
        if (processBU == null) {
            processBU = ih.getProcessBusinessUnit();
        }
        return processBU;
    }

    @Override
    protected double getPriceForIssueHistory(InvoiceHeader invoiceHeader, double price, IssueHistory ih) throws ServerArchipelException {
        // The price passed in is ignored and a fresh lookup is done for each issue history, which
        // also refreshes genericPrice.
        return findPrice(invoiceHeader, ih);
    }

    @Override
    protected InvoiceLine createInvoiceLineIssueHistoryPrepCharge(InvoiceHeader invoiceHeader, WearerEmployment wEmployment, int billQty, double amount, BusinessUnit processBU, double price) throws ServerArchipelException {
        //no unit price is passed on once a quantity is billed
        if (billQty > 0) {
            // The unit price is dropped to 0 only when a quantity is billed; the total still
            // travels in amount.
            price = 0;
        }
        return super.createInvoiceLineIssueHistoryPrepCharge(invoiceHeader, wEmployment, billQty, amount, processBU, price);
    }

    @Override
    protected boolean shouldAuditForSpecialSizeCharge() {
        return true;
    }

    @Override
    protected boolean shouldAuditForReasonCodes() {
        return false;
    }

    @Override
    protected void addAuditInvoiceLineExtraInfo(InvoiceLine invLine) {
        if (settingsAndModules.isModuleInvoicePriceAudit()) {
            LastProductPriceUsed lppu = new LastProductPriceUsed();
            int priceListType = lppu.getPriceListType(genericPrice);
            // The ID is -1 when the price list type is 1 or no general price list is attached.
            // This relies on genericPrice from the most recent findPrice call.
            long generalPriceListId = (priceListType == 1 || (genericPrice.getGeneralPriceList() == null) ? -1L : genericPrice.getGeneralPriceList().getID());
            setInvoiceLineExtraInfoPriceInformation(invLine, priceListType, generalPriceListId);
        }
    }
}
