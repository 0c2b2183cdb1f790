/*
 * Holds the settings and source data for building the invoice of one customer: the customer and
 * invoice business unit, the period, the route and stop context, the delivery or sales notes to
 * invoice, and flags that steer which extra lines are built. For sales note invoices,
 * InvoiceGeneratorSalesNote.setParameters fills the customer, the business unit, the notes,
 * invoice type 1, the route control and route, and both extra names. Getters return stored lists
 * and maps themselves, so these are shared with whoever set them.
 */
package obvatia.bl.invgen;

import obvatia.bl.billing.InvoiceLine;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.Cluster;
import obvatia.bl.customer.CostCenter;
import obvatia.bl.customer.Customer;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.delivery.Route;
import obvatia.bl.delivery.RouteStop;
import obvatia.bl.invgen.line.rent.InvoiceLineRentInvoiceEntities;
import obvatia.bl.plant.BusinessUnit;

import java.sql.Date;
import java.util.ArrayList;
import obvatia.bl.garment.WorkOrder;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/**
 * Plain mutable holder with no validation; every object setter accepts null.
 */
public class InvoiceParametersForCustomerDTO {
	private boolean alwaysAttachTaxes;
	private boolean checkFreeOfCharge;
	private Cluster cluster;
	/**
	 * These two flags start true, while every other boolean here starts false.
	 */
	private boolean createMinInvAmountLines = true;
	private boolean createSpecialChargeLines = true;
	private Customer customer;
	private boolean customerChanged;
	private boolean customerWithSalesNotesNotVisited;
	private CostCenter defaultCostCenter;
	private HashSet<Date> deliveryDates;
	private ArrayList<PackingNote> deliveryNotes;
	private ArrayList<Long> deliveryNotesIDs;
	private boolean differentInvoiceFromSalesFromRSC;
	private boolean direct;
	private Date endDate;
	private boolean excludeSPforSplitByReference;
	private String extraName1;
	private String extraName2;
	private boolean fromDeliveryNote;
	private boolean generateRevenueInvoices;
	private BusinessUnit invoiceBU;
	private InvoiceLineRentInvoiceEntities invoiceLineRentInvoiceEntities;
	/**
	 * Stays 0 until set; setParameters sets 1 for sales note invoices.
	 */
	private int invoiceType;
	private int noOfDeliveries;
	/**
	 * Stays 0 until a route ID is set.
	 */
	private long originalRouteID;
	/**
	 * Rebill entities are grouped under an Integer key; the map is null until set and is stored
	 * and returned as is.
	 */
	private Map<Integer, List<InvoiceLine.RebillInvoiceLineEntities>> reBillEntities;
	private Route route;
	/**
	 * setParameters fills routeControl and route from the first sales note that has a route
	 * control, and leaves both untouched when none has one.
	 */
	private RouteControl routeControl;
	private RouteStop routeStop;
	private boolean sampleInvoice;
	private Date startDate;
	private Stop stop;
	/** the sales and credit notes (work orders) to invoice, for sales note invoices */
	private ArrayList<WorkOrder> salesNotes = new ArrayList<>();

	public void setAlwaysAttachTaxes(boolean alwaysAttachTaxes) {
		this.alwaysAttachTaxes = alwaysAttachTaxes;
	}

	public boolean isCheckFreeOfCharge() {
		return checkFreeOfCharge;
	}

	/**
	 * setParameters sets this to false for sales note invoices.
	 */
	public void setCheckFreeOfCharge(boolean checkFreeOfCharge) {
		this.checkFreeOfCharge = checkFreeOfCharge;
	}

	public void setCluster(Cluster cluster) {
		this.cluster = cluster;
	}

	public boolean isCreateMinInvAmountLines() {
		return createMinInvAmountLines;
	}

	public void setCreateSpecialChargeLines(boolean createSpecialChargeLines) {
		this.createSpecialChargeLines = createSpecialChargeLines;
	}

	public Customer getCustomer() {
		return customer;
	}

	public void setCustomer(Customer customer) {
		this.customer = customer;
	}

	public boolean isCustomerChanged() {
		return customerChanged;
	}

	/**
	 * setParameters sets this to true for every sales note invoice it fills.
	 */
	public void setCustomerChanged(boolean customerChanged) {
		this.customerChanged = customerChanged;
	}

	public boolean isCustomerWithSalesNotesNotVisited() {
		return customerWithSalesNotesNotVisited;
	}

	public void setCustomerWithSalesNotesNotVisited(boolean customerWithSalesNotesNotVisited) {
		this.customerWithSalesNotesNotVisited = customerWithSalesNotesNotVisited;
	}

	public CostCenter getDefaultCostCenter() {
		return defaultCostCenter;
	}

	public void setDefaultCostCenter(CostCenter defaultCostCenter) {
		this.defaultCostCenter = defaultCostCenter;
	}

	public HashSet<Date> getDeliveryDates() {
		return deliveryDates;
	}

	public ArrayList<PackingNote> getDeliveryNotes() {
		return deliveryNotes;
	}

	public void setDeliveryNotes(ArrayList<PackingNote> deliveryNotes) {
		this.deliveryNotes = deliveryNotes;
	}

	public ArrayList<Long> getDeliveryNotesIDs() {
		return deliveryNotesIDs;
	}

	/**
	 * The IDs are held apart from the delivery note objects, and nothing here keeps the two lists
	 * in step.
	 */
	public void setDeliveryNotesIDs(ArrayList<Long> deliveryNotesIDs) {
		this.deliveryNotesIDs = deliveryNotesIDs;
	}

	public boolean isDifferentInvoiceFromSalesFromRSC() {
		return differentInvoiceFromSalesFromRSC;
	}

	public void setDifferentInvoiceFromSalesFromRSC(boolean differentInvoiceFromSalesFromRSC) {
		this.differentInvoiceFromSalesFromRSC = differentInvoiceFromSalesFromRSC;
	}

	public boolean isDirect() {
		return direct;
	}

	public void setEndDate(Date endDate) {
		this.endDate = endDate;
	}

	public void setExcludeSPforSplitByReference(boolean excludeSPforSplitByReference) {
		this.excludeSPforSplitByReference = excludeSPforSplitByReference;
	}

	/**
	 * setParameters takes both extra names from the customer when it has an invoice address or has
	 * no debtor, and otherwise from the debtor.
	 */
	public void setExtraName1(String extraName1) {
		this.extraName1 = extraName1;
	}

	public void setExtraName2(String extraName2) {
		this.extraName2 = extraName2;
	}

	public boolean isFromDeliveryNote() {
		return fromDeliveryNote;
	}

	public void setGenerateRevenueInvoices(boolean generateRevenueInvoices) {
		this.generateRevenueInvoices = generateRevenueInvoices;
	}

	public BusinessUnit getInvoiceBU() {
		return invoiceBU;
	}

	/**
	 * For sales notes this is the note's own invoice business unit, or the session's current one
	 * when the note has none.
	 */
	public void setInvoiceBU(BusinessUnit invoiceBU) {
		this.invoiceBU = invoiceBU;
	}

	public InvoiceLineRentInvoiceEntities getInvoiceLineRentInvoiceEntities() {
		return invoiceLineRentInvoiceEntities;
	}

	public void setInvoiceLineRentInvoiceEntities(InvoiceLineRentInvoiceEntities invoiceLineRentInvoiceEntities) {
		this.invoiceLineRentInvoiceEntities = invoiceLineRentInvoiceEntities;
	}

	public int getInvoiceType() {
		return invoiceType;
	}

	public void setInvoiceType(int invoiceType) {
		this.invoiceType = invoiceType;
	}

	public void setNoOfDeliveries(int noOfDeliveries) {
		this.noOfDeliveries = noOfDeliveries;
	}

	public long getOriginalRouteID() {
		return originalRouteID;
	}

	public void setOriginalRouteID(long originalRouteID) {
		this.originalRouteID = originalRouteID;
	}

	public Map<Integer, List<InvoiceLine.RebillInvoiceLineEntities>> getReBillEntities() {
		return reBillEntities;
	}

	public void setReBillEntities(Map<Integer, List<InvoiceLine.RebillInvoiceLineEntities>> reBillEntities) {
		this.reBillEntities = reBillEntities;
	}

	public void setRoute(Route route) {
		this.route = route;
	}

	public RouteControl getRouteControl() {
		return routeControl;
	}

	public void setRouteControl(RouteControl routeControl) {
		this.routeControl = routeControl;
	}

	public void setRouteStop(RouteStop routeStop) {
		this.routeStop = routeStop;
	}

	public boolean isSampleInvoice() {
		return sampleInvoice;
	}

	public Date getStartDate() {
		return startDate;
	}

	public void setStartDate(Date startDate) {
		this.startDate = startDate;
	}

	public Stop getStop() {
		return stop;
	}

	public void setStop(Stop stop) {
		this.stop = stop;
	}

	public boolean isCreateSpecialChargeLines() {
		return createSpecialChargeLines;
	}

	public boolean isGenerateRevenueInvoices() {
		return generateRevenueInvoices;
	}

	public boolean isAlwaysAttachTaxes() {
		return alwaysAttachTaxes;
	}

	public boolean isExcludeSPforSplitByReference() {
		return excludeSPforSplitByReference;
	}

	public Date getEndDate() {
		return endDate;
	}

	/**
	 * Starts as an empty list rather than null, but setSalesNotes can replace it with any list,
	 * including null.
	 */
	public ArrayList<WorkOrder> getSalesNotes() {
		return salesNotes;
	}

	/**
	 * Keeps the given list itself; setParameters passes the list from the generator's per-customer
	 * map, so the holder and that map share one list.
	 */
	public void setSalesNotes(ArrayList<WorkOrder> salesNotes) {
		this.salesNotes = salesNotes;
	}
}
