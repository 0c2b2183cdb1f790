package obvatia.bl.invgen.line;

import java.util.ArrayList;

import obvatia.bl.Main;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.StandardDeliveryLine;
import obvatia.bl.invgen.cust.CustomerInvoiceGeneratorRouteControlUS;
import obvatia.bl.invgen.InvoiceEntities;
import obvatia.bl.invgen.InvoiceParametersForCustomerDTO;
import obvatia.bl.invgen.line.rent.InvoiceLineRentUtilityBean;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSDateUtils;

/**
 * Rent lines (line type 1) per product list line. Each line is processed by its billing method: garments rented per wearer,
 * billing method 1 (from the standard delivery lines, by frequency when priced so), 3, or any other.
 */
public abstract class AbstractInvoiceLineRentGenerator extends AbstractInvoiceLineGenerator_PLPCbased {

	/**
	 * State of the product list line being processed; doGenerateDirectLines resets it on every
	 * call, because one generator instance handles all of the customer's lines.
	 */
	protected InvoiceLineRentUtilityBean iLR_UtilityBean;
	protected ArrayList<StandardDeliveryLine> standardDeliveryLines;
	protected int deliveredAmountIncludingNoCharge;
	protected double deliveredQtyPerInventory;
	protected boolean isDeliveredQtyPerInventory;
	protected String delSchemeCode;
	protected boolean bExtend;
	protected boolean firstLineExtend;
	protected double autoReplaceAmount;
	protected int startDayOfWeek;
	protected int endDayOfWeek;

	protected AbstractInvoiceLineRentGenerator(int invoiceLineType, int invoiceLineSubType) {
		super(invoiceLineType, invoiceLineSubType);
	}

	@Override
	protected String getInvoiceLineGeneratorName() {
		return InvoiceLineGenerator.RENT.getName();
	}

	/** Resets what the previous line left and dispatches the product list line to its billing method. */
	@Override
	public void doGenerateDirectLines(ProductListPerCustomer plpc, InvoiceHeader invoiceHeader) throws ServerArchipelException {
		// Lines the product list line does not invoice for this line type get nothing, and the
		// fields keep the previous line's values.
		if (!plpc.shouldInvoice(invoiceLineType, 0)) {
			return;
		}
		// Looked up once and then kept for the life of this generator.
		if (iLR_UtilityBean == null) {
			iLR_UtilityBean = Main.getBean(InvoiceLineRentUtilityBean.class);
		}
		customer = invoiceHeader.getCustomer();
		taxGroup = invoiceLineUtilityBean.getTaxGroup(custInvGen, invoiceEntities, customer, 1, plpc.getProduct().getID());
		standardDeliveryLines = invoiceEntities.getStandardDeliveryLines(custInvGen, invoiceHeader, plpc);
		price = plpc.getCurrentPriceValue(1);
		discount = plpc.getCurrentDiscountValue(1);
		deliveredAmount = 0;
		deliveredAmountIncludingNoCharge = 0;
		deliveredQtyPerInventory = 0;
		isDeliveredQtyPerInventory = settingsAndModules.isModuleDeliveredQtyPerInventory();
		delSchemeCode = null;
		bExtend = false;
		firstLineExtend = true;
		autoReplaceAmount = 0;
		// Day-of-week numbers of the first day of the invoice date's week and of the invoice date
		// itself.
		startDayOfWeek = ABSDateUtils.getABSDayOfWeek(ABSDateUtils.getDateFirstDayOfWeek(invoiceHeader.getInvoiceDate()));
		endDayOfWeek = ABSDateUtils.getABSDayOfWeek(invoiceHeader.getInvoiceDate());
		InvoiceParametersForCustomerDTO param = custInvGen.getParam();
		// Garments (merchandise type 2) of a customer with the all-garment rent specification go
		// per wearer, whatever their billing method.
		if (plpc.getProduct().getTypeOfMerchandise() == 2 && CustomerInvoiceGeneratorRouteControlUS.isAllGarmentRentSpecification(customer)) {
			doProcessGarmentRentInvLinesPerPLPC(invoiceEntities, invoiceHeader, plpc, param);
		} else if (plpc.getBillingMethod() == 1) {
			if (plpc.isRentPriceFrequency()) {
				doProcess_BM1_Frecuency(invoiceHeader, invoiceEntities, param, plpc);
			} else {
				doProcess_BM1(plpc, invoiceHeader, invoiceEntities);
			}
		} else if (plpc.getBillingMethod() == 3) {
			doProcess_BM3(plpc, invoiceHeader, invoiceEntities, param);
		} else {
			doProcess_otherBM(plpc, invoiceHeader, invoiceEntities, param);
		}
	}

	/** Billing method 1: the quantity of the standard delivery lines on the invoice date at the line's rent price. */
	protected int doProcess_BM1(ProductListPerCustomer plpc, InvoiceHeader invoiceHeader, InvoiceEntities invoiceEntities) throws ServerArchipelException {
		int billQuantity = iLR_UtilityBean.calculateRentQtyFromSDL(custInvGen, invoiceHeader.getInvoiceDate(), standardDeliveryLines);
		createRentLine(plpc, invoiceHeader, billQuantity);
		return billQuantity;
	}

	/** Billing method 1 priced per delivery frequency; without frequency prices it is billed as billing method 1. */
	public int doProcess_BM1_Frecuency(InvoiceHeader invoiceHeader, InvoiceEntities invoiceEntities, InvoiceParametersForCustomerDTO param,
			ProductListPerCustomer plpc) throws ServerArchipelException {
		return doProcess_BM1(plpc, invoiceHeader, invoiceEntities);
	}

	/** Billing method 3: the inventory in circulation at the rent price. */
	public void doProcess_BM3(ProductListPerCustomer plpc, InvoiceHeader invoiceHeader, InvoiceEntities invoiceEntities, InvoiceParametersForCustomerDTO param)
			throws ServerArchipelException {
		createRentLine(plpc, invoiceHeader, plpc.getInventoryInCirc());
	}

	/** Other billing methods: the standard delivery quantity, at least the line's minimum quantity. */
	public void doProcess_otherBM(ProductListPerCustomer plpc, InvoiceHeader invoiceHeader, InvoiceEntities invoiceEntities,
			InvoiceParametersForCustomerDTO param) throws ServerArchipelException {
		int billQuantity = iLR_UtilityBean.calculateRentQtyFromSDL(custInvGen, invoiceHeader.getInvoiceDate(), standardDeliveryLines);
		// The minimum raises the quantity and never lowers it: 3 delivered with a minimum of 5
		// bills 5.
		createRentLine(plpc, invoiceHeader, Math.max(billQuantity, plpc.getMinimumQuantity()));
	}

	/** Garments rented per wearer: the inventory in circulation of the line's wearers. */
	public void doProcessGarmentRentInvLinesPerPLPC(InvoiceEntities invoiceEntities, InvoiceHeader invoiceHeader, ProductListPerCustomer plpc,
			InvoiceParametersForCustomerDTO param) throws ServerArchipelException {
		createRentLine(plpc, invoiceHeader, plpc.getInventoryInCirc());
	}

	private void createRentLine(ProductListPerCustomer plpc, InvoiceHeader invoiceHeader, int billQuantity) throws ServerArchipelException {
		// A zero or negative quantity creates no line, so nothing is billed when delivery and
		// minimum are both 0.
		if (billQuantity <= 0) {
			return;
		}
		// Price and discount come from the fields, not from the product list line, so a subclass
		// that changes them before this call changes the line; price value 3 is passed as well.
		createProductInvoiceLineUS(invoiceHeader, plpc.getProduct(), plpc.getSizeDefinition(), plpc.getFinishingMethod(), plpc.getCustomCode(),
				plpc.getCustomDescription(), plpc.getBillingMethod(), plpc.getSoilCountMethod(), price, discount, deliveredAmountIncludingNoCharge, billQuantity,
				plpc.getInventoryInCirc(), true, taxGroup, specialCharges, custSpecChargeAmounts, plpc.getCurrentPriceValue(3), true, plpc.getProcessBU_ID(), plpc,
				false);
	}
}
