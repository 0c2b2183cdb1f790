package obvatia.bl.invgen.line;

import java.sql.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.context.annotation.Primary;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.InvoiceLine;
import obvatia.bl.customer.Customer;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.invgen.cust.CustomerCollection;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.scan.IssueHistory;
import obvatia.bl.customer.GenericPrice;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSNumberUtils;

/**
 * Charges on issued garments (line type 34): the prep charges of the customer's issues not invoiced yet, summed per process business
 * unit (and per wearer when detailed). The steps are hooks, so other charges on issues (custom garment charge) reuse the flow.
 */
@Service
@Primary
@Scope("prototype")
public class InvoiceLineEmblem extends AbstractInvoiceLineGenerator {

	protected List<IssueHistory> issueHistories;
	protected GenericPrice genericPrice;

	protected InvoiceLineEmblem() {
		super(34, 0);
	}

	protected InvoiceLineEmblem(int invoiceLineType, int invoiceLineSubType) {
		super(invoiceLineType, invoiceLineSubType);
	}

	@Override
	public void doGenerateDirectLines(InvoiceHeader invoiceHeader) throws ServerArchipelException {
		if (!lineIsDefined()) {
			return;
		}
		getDataToInvoice();
		if (issueHistories == null || issueHistories.isEmpty()) {
			return;
		}
		Customer customer = invoiceHeader.getCustomer();
		Date endFreeDate = setEndFreeDate(customer);
		boolean excludeBP = verifyIfExcludeBugdetProtection(customer);
		boolean detailed = isDetailed(customer);
		Map<WearerEmployment, Map<Long, Integer>> quantities = new LinkedHashMap<>();
		Map<WearerEmployment, Map<Long, Double>> amounts = new LinkedHashMap<>();
		Map<Long, BusinessUnit> businessUnits = new HashMap<>();
		Map<Long, Double> prices = new HashMap<>();
		boolean firstFreePrep = true;
		for (IssueHistory ih : issueHistories) {
			double price = getPriceForIssueHistory(invoiceHeader, findPrice(invoiceHeader, ih), ih);
			setStatusAndAmountOnIssueHistory(invoiceHeader, endFreeDate, price, ih, excludeBP, firstFreePrep);
			firstFreePrep = false;
			setPrepCharge(price, ih);
			BusinessUnit processBU = getProcessBU(ih);
			if (processBU == null) {
				processBU = invoiceHeader.getInvoiceBusinessUnit();
			}
			businessUnits.put(processBU.getID(), processBU);
			prices.put(processBU.getID(), price);
			WearerEmployment key = detailed ? ih.getWearerEmployment() : null;
			setBillQtyAndAmount(processBU, quantities.computeIfAbsent(key, k -> new HashMap<>()), amounts.computeIfAbsent(key, k -> new HashMap<>()), ih,
					excludeBP, price);
			addToProcessedEntitiesIssueHistory(ih);
		}
		for (Map.Entry<WearerEmployment, Map<Long, Integer>> perWearer : quantities.entrySet()) {
			for (Map.Entry<Long, Integer> perBU : perWearer.getValue().entrySet()) {
				double amount = amounts.get(perWearer.getKey()).getOrDefault(perBU.getKey(), 0.0);
				InvoiceLine line = createInvoiceLineIssueHistoryPrepCharge(invoiceHeader, perWearer.getKey(), perBU.getValue(), amount,
						businessUnits.get(perBU.getKey()), prices.get(perBU.getKey()));
				if (line == null) {
					continue;
				}
				setInvoiceLineTypeAndSubtype(line, customer);
				if (shouldAuditForSpecialSizeCharge() || shouldAuditForReasonCodes()) {
					addAuditInvoiceLineExtraInfo(line);
				}
			}
		}
	}

	/** The issues of the customer not invoiced yet. */
	@SuppressWarnings("unchecked")
	protected void getDataToInvoice() throws ServerArchipelException {
		issueHistories = (List<IssueHistory>) custInvGen.getInitialCollection(CustomerCollection.ISSUEHISTORY);
	}

	protected boolean lineIsDefined() throws ServerArchipelException {
		return custInvGen.isInvoiceLineTypeDefined(invoiceLineType);
	}

	/** @return whether the customer's issues are left uncharged because budget protection covers them; prep charges are not covered */
	protected boolean verifyIfExcludeBugdetProtection(Customer customer) {
		return false;
	}

	protected void setInvoiceLineTypeAndSubtype(InvoiceLine invLine, Customer customer) throws ServerArchipelException {
		invLine.setLineNumber(invoiceEntities.getAndIncrementLastLineNumber());
		invLine.setInvoiceLineSubType(invoiceLineSubType);
		invLine.setInvoiceLineType(invoiceEntities.getInvoiceLineTypes().get(invoiceLineType));
		invLine.setDescription(getInvLineDescription(customer.getLanguage(), invoiceEntities.getPlantLanguage()));
		invLine.setSubjectToMinimum(invoiceEntities.getInvoiceLineTypes().get(invoiceLineType).isIncludeInMinimumCalc());
	}

	/** @return the prep charge recorded on the issue */
	public double findPrice(InvoiceHeader invoiceHeader, IssueHistory ih) throws ServerArchipelException {
		genericPrice = null;
		return ih.getPrepCharge();
	}

	protected double getPriceForIssueHistory(InvoiceHeader invoiceHeader, double price, IssueHistory ih) throws ServerArchipelException {
		return price;
	}

	/** The issue's amount is its quantity at the price; issues before the end of the free period are free. */
	protected void setStatusAndAmountOnIssueHistory(InvoiceHeader invoiceHeader, Date endFreeDate, double price, IssueHistory ih, boolean excludeBP,
			boolean firstFreePrep) {
		boolean free = excludeBP || price <= 0 || (endFreeDate != null && ih.getAssignDate() != null && ih.getAssignDate().before(endFreeDate));
		ih.setAmount(free ? 0 : ABSNumberUtils.round(price * ih.getQuantity(), invoiceHeader.getCurrency().getInvoiceAmountDecimals()));
	}

	/** @return the end of the customer's free prep charge period: its activation date */
	protected Date setEndFreeDate(Customer customer) {
		return customer.getDateActive();
	}

	protected void setBillQtyAndAmount(BusinessUnit processBU, Map<Long, Integer> billedQtyForProcessBU, Map<Long, Double> amountForProcessBU,
			IssueHistory ih, boolean excludeBP, double price) {
		if (ih.getAmount() == 0) {
			return;
		}
		billedQtyForProcessBU.merge(processBU.getID(), ih.getQuantity(), Integer::sum);
		amountForProcessBU.merge(processBU.getID(), ih.getAmount(), Double::sum);
	}

	protected void addToProcessedEntitiesIssueHistory(IssueHistory ih) {
		invoiceEntities.getProcessedInvoiceEntities().getIssueHistories().add(ih);
	}

	/** Prep charges are listed per wearer when the customer's invoices are detailed per wearer (garment rent specification 1 to 3). */
	protected boolean isDetailed(Customer customer) {
		return customer.getGarmentRentSpecification() == 1 || customer.getGarmentRentSpecification() == 2 || customer.getGarmentRentSpecification() == 3;
	}

	protected void setPrepCharge(double price, IssueHistory ih) {
		ih.setPrepCharge((int) Math.round(price));
	}

	protected BusinessUnit getProcessBU(IssueHistory ih) {
		return ih.getProcessBusinessUnit();
	}

	/** @return the line of the quantity and amount of the wearer (null when not detailed) in the business unit, added to the invoice */
	protected InvoiceLine createInvoiceLineIssueHistoryPrepCharge(InvoiceHeader invoiceHeader, WearerEmployment wEmployment, int billQty, double amount,
			BusinessUnit processBU, double price) throws ServerArchipelException {
		if (billQty <= 0 && amount == 0) {
			return null;
		}
		InvoiceLine line = createProductInvoiceLineDummyPLPC(invoiceHeader, wEmployment, null, null, 0, price, 0, 0, billQty, 0, true, null,
				invoiceEntities.getInvLineTypeCustSpecCharges(invoiceHeader.getCustomer()).get(invoiceLineType),
				(HashMap) invoiceEntities.getCustSpecChargeAmounts(invoiceHeader.getCustomer()), 0, processBU.getID(), false);
		line.setAmount(amount);
		invoiceHeader.getInvoiceLines().add(line);
		return line;
	}

	protected boolean shouldAuditForSpecialSizeCharge() {
		return false;
	}

	protected boolean shouldAuditForReasonCodes() {
		return false;
	}

	/** Records on the line the price list its price came from (invoice price audit). */
	protected void addAuditInvoiceLineExtraInfo(InvoiceLine invLine) {
		setInvoiceLineExtraInfoPriceInformation(invLine, 1, -1);
	}

	protected void setInvoiceLineExtraInfoPriceInformation(InvoiceLine invLine, int priceListType, long generalPriceListId) {
		invoicePriceMessagingService.setInvoiceLineExtraInfoPriceInformation(invLine, priceListType, generalPriceListId);
	}
}
