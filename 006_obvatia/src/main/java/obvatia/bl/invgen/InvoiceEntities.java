/*
 * Holds the shared state of one invoice generation run: flags, periods and collections that
 * callers set, plus lookups that are loaded on first use through InvoiceUtilityBean,
 * InvoiceLineUtilityBean and other beans obtained from Main.getBean. Most lazy getters keep their
 * result in a field, so later calls return the stored value without asking the bean again. The
 * cached data has three lifetimes. Plant-wide lookups are never cleared here. Per-customer data is
 * dropped by resetInvoiceEntitiesForCustomer. The per product list values specialCharges and
 * standardDeliveryLines are dropped by resetInvoiceEntitiesFor_PLPC. Callers reset between
 * customers, because several per-customer loaders ignore their argument once filled, and some maps
 * exist only after the first reset.
 */
package obvatia.bl.invgen;

import obvatia.bl.DescriptionObject;
import obvatia.bl.Main;
import obvatia.bl.PersistentObjectDesc;
import obvatia.bl.billing.ARTransactionType;
import obvatia.bl.billing.AbstractLastPriceUsed;
import obvatia.bl.billing.InvoiceFrequency;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.InvoiceLineSubType;
import obvatia.bl.billing.InvoiceLineType;
import obvatia.bl.billing.InvoicePriceIncreaseMessage;
import obvatia.bl.billing.PlantInvoiceLineType;
import obvatia.bl.billing.SpecialCharge;
import obvatia.bl.billing.States;
import obvatia.bl.billing.TaxGroup;
import obvatia.bl.billing.TurnoverGroup;
import obvatia.bl.customer.CostCenter;
import obvatia.bl.customer.Country;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerActivities;
import obvatia.bl.customer.CustomerDownPayment;
import obvatia.bl.customer.CustomerDownPaymentInvLine;
import obvatia.bl.customer.Language;
import obvatia.bl.customer.PriceListPerCustomer;
import obvatia.bl.customer.ProductGroupPerCustomer;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.StandardDeliveryLine;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.delivery.Status;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.invgen.cust.AbstractCustomerInvoiceGenerator;
import obvatia.bl.invgen.cust.CustomerInvoiceUtillityBean;
import obvatia.bl.invgen.cust.ProcessedCustomerCollections;
import obvatia.bl.invgen.line.InvoiceLinePLPCAmounts;
import obvatia.bl.invgen.line.InvoiceLineUtilityBean;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.ProductGroup;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.pwb.Client;
import obvatia.bl.pwb.ClientDeliveryNote;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.bl.session.Session;
import obvatia.dal.customer.PricesPDHelper;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.NoDataFoundException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.Date;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class InvoiceEntities {
	protected boolean runGarbageCollector =false;
	private boolean invoiceCustomer;
	ArrayList visitDates =null;


	/**
	 * Captured once, when the object is built. The three status loaders and getTgCreditSqueeze
	 * pass this same session, so they use the session that was current at construction, not the
	 * one current at the time of the call.
	 */
	private Session session = ServerSessionMgr.getCurrentSession();


	private InvoiceFrequency invoiceFrequency;
	List<ReasonCode> allReasonCodes;
	private Map<String, Status> statusWeighingTicket;
	private Map<String, Status> statusPackingNote;
	private Map<String, Status> statusInvoice;

	/**
	 * Filled on first use by getPriceIncreaseMessagesSetup. The customer reset does not clear it,
	 * so it is loaded once for the object's lifetime.
	 */
	protected Map<Integer, String> priceIncreaseMessagesSetup;

	/**
	 * Per-customer special charge amounts. They are loaded by getCustSpecChargeAmounts and set
	 * back to null by resetInvoiceEntitiesForCustomer.
	 */
	private Map<SpecialCharge,Double> custSpecChargeAmounts;
	private ArrayList<PlantInvoiceLineType> plantInvoiceLineTypes;

	private TurnoverGroup tgCreditSqueeze;

	public boolean isFromInAdvToInArrear() {
		return fromInAdvToInArrear;
	}

	public void setFromInAdvToInArrear(boolean fromInAdvToInArrear) {
		this.fromInAdvToInArrear = fromInAdvToInArrear;
	}

	private boolean fromInAdvToInArrear;


	/**
	 * Returns null until setDeliveryDatesNoCorrTickets has run. The customer reset does not clear
	 * the map, so it keeps the last value that was set.
	 */
	public HashMap getDeliveryDatesNoCorrTickets() {
		return deliveryDatesNoCorrTickets;
	}

	private boolean cleanWeight;

	/**
	 * The correction period is held both as year/week ints, which default to 0, and as the Date
	 * fields below. Callers set them, and nothing in this class checks them or resets them.
	 */
	private int endYearCorrections;
	private int startWeekCorrections;
	private int startYearCorrections;
	private int endWeekCorrections;

	public boolean isCleanWeight() {
		return cleanWeight;
	}

	public void setCleanWeight(boolean cleanWeight) {
		this.cleanWeight = cleanWeight;
	}

	public Date getEndDateCorrections() {
		return endDateCorrections;
	}

	public void setEndDateCorrections(Date endDateCorrections) {
		this.endDateCorrections = endDateCorrections;
	}

	private Date endDateCorrections;

	private Date startDateCorrections;

	public ArrayList<CustomerActivities> getCustomerActivities() {
		return customerActivities;
	}

	public void setCustomerActivities(
			ArrayList<CustomerActivities> customerActivities) {
		this.customerActivities = customerActivities;
	}

	private ArrayList<CustomerActivities> customerActivities;
	private ArrayList<Date> helperDates;
	private boolean doNotProcessInArrearPeriod;

	public boolean isDoNotProcessInArrearPeriod() {
		return doNotProcessInArrearPeriod;
	}

	public void setDoNotProcessInArrearPeriod(boolean doNotProcessInArrearPeriod) {
		this.doNotProcessInArrearPeriod = doNotProcessInArrearPeriod;
	}


	public boolean isUseSQItemFromPreviousWeek() {
		return useSQItemFromPreviousWeek;
	}

	


	public void setUseSQItemFromPreviousWeek(boolean useSQItemFromPreviousWeek) {
		this.useSQItemFromPreviousWeek = useSQItemFromPreviousWeek;
	}


	private boolean useSQItemFromPreviousWeek;

	/**
	 * Creates the counter on the first call and moves it from 0 to 1, so a fresh or reset counter
	 * reports 1. Example: after a customer reset this returns 1. Two calls to
	 * getAndIncrementLastLineNumber then hand out 1 and 2, and this returns 3.
	 */
	public int getLastLineNumber() {
		if (lastLineNumber==null) {
			lastLineNumber = new AtomicInteger();
			lastLineNumber.getAndIncrement();
		}
		return lastLineNumber.get();
	}
	
	/**
	 * Returns the current value and then advances it, so each caller gets a distinct number. The
	 * null check goes through getLastLineNumber so the first number handed out is 1, not 0.
	 */
	public int getAndIncrementLastLineNumber() {
		if (this.lastLineNumber==null) {
			getLastLineNumber();
		}
		return this.lastLineNumber.getAndIncrement();
	}

	/**
	 * Set to null by resetInvoiceEntitiesForCustomer, so line numbering restarts at 1 for each
	 * customer.
	 */
	private AtomicInteger lastLineNumber;
	private boolean update;

	/**
	 * Raw Hashtable. getAllProcessingBUPerActivity creates it on demand, and the customer reset
	 * drops it.
	 */
	protected  Hashtable allProcessingBUPerActivity;

	private boolean createTaxInvoiceLines;



	private CostCenter lastInvoicedCostCenter;

	private CostCenter defaultCostCenter;

	/**
	 * Client delivery notes grouped under a Long key. Only the setter fills this map, and the
	 * getter returns null until the setter has been called.
	 */
	private HashMap<Long, ArrayList<ClientDeliveryNote>> allCDNPerClient;

	private boolean usedForCreditInv;

	private boolean runFromInvoiceJob;



	private boolean simulationJob;

	/**
	 * Every invoice header created in the run. The list is created lazily and is not cleared by
	 * the customer reset, so it keeps growing across all customers handled by this object.
	 */
	protected List<InvoiceHeader> invoiceCreated;

	public List<InvoiceHeader> getInvoiceCreated() {
		if (invoiceCreated==null) {
			invoiceCreated = new ArrayList<InvoiceHeader>();
		}
		return invoiceCreated;
	}

	public void setInvoiceCreated(ArrayList<InvoiceHeader> invoiceCreated) {
		this.invoiceCreated = invoiceCreated;
	}

	private boolean otherGenerateInvoiceForThisWeek;

	private HashMap deliveryDatesNoCorrTickets;

	public boolean isOtherGenerateInvoiceForThisWeek() {
		return otherGenerateInvoiceForThisWeek;
	}

	public void setOtherGenerateInvoiceForThisWeek(
			boolean otherGenerateInvoiceForThisWeek) {
		this.otherGenerateInvoiceForThisWeek = otherGenerateInvoiceForThisWeek;
	}

	/**
	 * These three maps, together with delQtysPerWearerEmployment, get fresh empty maps in
	 * resetInvoiceEntitiesForCustomer. Their getters never create them, so the getters return null
	 * until the first reset.
	 */
	protected Map<Long,Boolean> bm4PlpcBillingDay;
	protected Map<Long,Boolean> oneTimeOrderPLPCBillingDay;

	protected Map<Long,Boolean> bm4PlpcBillingDayForSales;

	protected Map<String,Integer> delQtysPerWearerEmployment;

	public boolean isBillJustAdditionsForBDEMaxSQ() {
		return billJustAdditionsForBDEMaxSQ;
	}

	public void setBillJustAdditionsForBDEMaxSQ(boolean billJustAdditionsForBDEMaxSQ) {
		this.billJustAdditionsForBDEMaxSQ = billJustAdditionsForBDEMaxSQ;
	}

	private boolean billJustAdditionsForBDEMaxSQ;


	protected List<PackingNote> packingNotesAlreadyInvoicedForSC;
	/**
	 * Lazily creates the list so callers can add to it directly. The return type is raw, although
	 * the list holds PackingNote elements.
	 */
	public List getPackingNotesAlreadyInvoicedForSC() {
		if (packingNotesAlreadyInvoicedForSC==null) {
			packingNotesAlreadyInvoicedForSC  = new ArrayList<PackingNote>() ;
		}
		return packingNotesAlreadyInvoicedForSC;
	}

	public void setPackingNotesAlreadyInvoicedForSC(ArrayList<PackingNote> packingNotesAlreadyInvoicedForSC) {
		this.packingNotesAlreadyInvoicedForSC = packingNotesAlreadyInvoicedForSC;
	}

	protected List<Date> deliveryDatesAlreadyInvoicedForSC;

	/**
	 * Created empty on demand. It is set back to null by the customer reset, so a new empty list
	 * appears on the next call.
	 */
	public List<Date> getDeliveryDatesAlreadyInvoicedForSC() {
		if (deliveryDatesAlreadyInvoicedForSC==null) {
			deliveryDatesAlreadyInvoicedForSC  = new ArrayList<Date>() ;
		}
		return deliveryDatesAlreadyInvoicedForSC;
	}

	/**
	 * Replaces the list with the delivery date of each packing note, in iteration order. Duplicate
	 * dates are kept. An empty argument gives an empty list.
	 */
	public void setDeliveryDatesAlreadyInvoicedForSC(ArrayList<PackingNote> packingNotes) {
		deliveryDatesAlreadyInvoicedForSC = new ArrayList<Date>() ;
		for (PackingNote pn : packingNotes) {
			deliveryDatesAlreadyInvoicedForSC.add(pn.getDeliveryDate());
		}
	}

	private boolean correctionInvoice;





	private boolean directInvoiceAllServices;
	/**
	 * Starts as an empty set, so the getter returns a non-null set unless the setter passes null.
	 * The customer reset does not clear it.
	 */
	private HashSet activitiesNotInvoiced = new HashSet();

	private Hashtable allInventoryCategory;

	private Client client;

	private Date startDate;
	private Date endDate;

	private HashSet<Date> deliveryDates;

	protected InvoiceHeader firstInvoiceCreated;

	private InvoiceHeader previousIH;

	public InvoiceHeader getPreviousIH() {
		return previousIH;
	}

	public void setPreviousIH(InvoiceHeader previousIH) {
		this.previousIH = previousIH;
	}



	public Client getClient() {
		return client;
	}

	public void setClient(Client client) {
		this.client = client;
	}


	/**
	 * This list and the finishing method, product group and product lists below are lookup caches
	 * matched by equals through indexOf. They only grow, and no reset method clears them.
	 */
	private ArrayList<SizeDefinition> sizeDefinitions = new ArrayList<SizeDefinition>();

	private ArrayList<FinishingMethod> finishingMethods = new ArrayList<FinishingMethod>();

	private ArrayList<ProductGroup> productGroups = new ArrayList<ProductGroup>();

	private ArrayList<Product> products = new ArrayList<Product>();

	private Language plantLanguage;

	/**
	 * Product group to customer-specific data, filled by fillPGDescription. It is keyed by product
	 * group alone, which is why resetInvoiceEntitiesForCustomer clears it.
	 */
	private HashMap<ProductGroup, ProductGroupPerCustomer> productGroupsPerCustomer = new HashMap<ProductGroup, ProductGroupPerCustomer>();

	private Map<Integer, InvoiceLineType> invoiceLineTypes;

	private Map<Integer, InvoiceLineSubType> invoiceLineSubtypeDescriptionHS;

	private Country taxableCountry;

	/**
	 * These six skip flags are plain switches set by callers. They are read through their getters
	 * and are not touched by either reset method.
	 */
	private boolean skipRepairLinesAccordingTo_DIRECTINVHANDLINGCHARGES;
	private boolean skipLinesAccordingTo_DIRECTINVHANDLINGCHARGES;

	private boolean skipResidualValueLinesAccordingTo_DIRECTINVHANDLINGCHARGES;

	private boolean skipLinesAccordingTo_DIRECTINVHANDLINGCHARGES_Garm;

	private boolean skipLinesAccordingTo_DIRECTINVHANDLINGCHARGES_Linen;

	private boolean skipLossCreditLinesAccordingTo_DIRECTINVHANDLINGCHARGES;

	private Map<Integer, ArrayList<SpecialCharge>> invLineTypeCustSpecCharges;

	private SpecialCharge spChargeAppliedToSpecialCharge;

	private ARTransactionType invARTransactionType;

	private List<AbstractLastPriceUsed> lastPricesUsed;
	
	private Map<Integer,InvoicePriceIncreaseMessage> priceIncreaseMessages;
	private boolean customerAlreadyInvoicedOnDate;

	/**
	 * Returns the delivered amounts for a product list, cached per plpc. Only the plpc is used as
	 * the key. For a plpc already in the map, the generator and deliveryNotes passed on later
	 * calls are ignored until the customer reset drops the map.
	 */
	public InvoiceLinePLPCAmounts getCalculatedAmountsPerPLPC(AbstractCustomerInvoiceGenerator<?> customerInvoiceGenerator,List<PackingNote> deliveryNotes, ProductListPerCustomer plpc) throws ServerArchipelException
	{
		// The eager initialiser at the field is not enough, because
		// resetInvoiceEntitiesForCustomer sets the map to null. This line recreates it.
		if (calculatedAmounts_perPLPC==null) {calculatedAmounts_perPLPC = new HashMap<ProductListPerCustomer , InvoiceLinePLPCAmounts>();}

		// A null result from the bean is stored as a null value, which fails this check, so a null
		// calculation is repeated on every call.
		if (calculatedAmounts_perPLPC.get(plpc)!=null)
			return calculatedAmounts_perPLPC.get(plpc);

		InvoiceLineUtilityBean invoiceLine_UtilityBean = Main.getBean(InvoiceLineUtilityBean.class);
		InvoiceLinePLPCAmounts calculatedAmounts = invoiceLine_UtilityBean.calculateDeliveredAmount(customerInvoiceGenerator,deliveryNotes, plpc);
		calculatedAmounts_perPLPC.put(plpc , calculatedAmounts);
		return calculatedAmounts_perPLPC.get(plpc);
	}

	/**
	 * Merges the bean's result for a state into one shared map and returns the whole map. If the
	 * bean's result has no entry for that state, the containsKey test keeps failing and the bean
	 * is queried on every call.
	 */
	private Map<States, List<TaxGroup>> getSuppressTaxesPerStatePerTaxGroup(States states) throws ServerArchipelException {
		if (suppressTaxesPerStatePerTaxGroup==null) {
			suppressTaxesPerStatePerTaxGroup = new HashMap<States, List<TaxGroup>>();
		}
		if (suppressTaxesPerStatePerTaxGroup.keySet().contains(states)) {
			return suppressTaxesPerStatePerTaxGroup;
		}
		InvoiceLineUtilityBean invoiceLine_UtilityBean = Main.getBean(InvoiceLineUtilityBean.class);
		// putAll adds to the existing entries rather than replacing them, so maps loaded for
		// earlier states stay available until the customer reset.
		suppressTaxesPerStatePerTaxGroup.putAll(invoiceLine_UtilityBean.retrieveSuppressTaxesPerStatePerTaxGroup(states));
		return suppressTaxesPerStatePerTaxGroup;
	}

	/**
	 * Returns null when no tax groups are stored for the state.
	 */
	public List<TaxGroup> getSuppressTaxesPerState(States states) throws ServerArchipelException {
		return getSuppressTaxesPerStatePerTaxGroup(states).get(states);
	}

	/**
	 * Keyed by ProductListPerCustomer, so lookups depend on that class's equals and hashCode.
	 */
	protected Map<ProductListPerCustomer , InvoiceLinePLPCAmounts > calculatedAmounts_perPLPC = new HashMap<ProductListPerCustomer , InvoiceLinePLPCAmounts>();

	private List<SpecialCharge> specialCharges;

	private HashMap<ProductListPerCustomer , List<SpecialCharge>> specialChargeMap;
	private ArrayList<StandardDeliveryLine> standardDeliveryLines;

	/**
	 * Invoice line type to sequence number, loaded once from the plant invoice line types and
	 * never cleared here.
	 */
	private Map<Integer , Integer> invoiceLineSequences;

	private Map<States, List<TaxGroup>> suppressTaxesPerStatePerTaxGroup;

	private ProcessedCustomerCollections processedInvoiceEntities;

	private ArrayList<InvoiceHeader> invoicesForClientExcessAmounts;

	private boolean garmentRentStop;
	private List<PriceListPerCustomer> replacementPriceLists;

	/**
	 * Loading this also loads the plant invoice line types through getPlantInvoiceLineTypes if
	 * they are not yet cached.
	 */
	public Map<Integer, Integer> getInvoiceLineSequences() throws ServerArchipelException {
		if (invoiceLineSequences==null) {
			InvoiceUtilityBean utilityBean = Main.getBean(InvoiceUtilityBean.class);
			invoiceLineSequences = utilityBean.retrieveInvoiceLineSequence(getPlantInvoiceLineTypes());
		}
		return invoiceLineSequences;
	}
	
	public Map<Integer, String> getPriceIncreaseMessagesSetup() throws ServerArchipelException {
		if (priceIncreaseMessagesSetup==null) {
			InvoiceUtilityBean utilityBean = Main.getBean(InvoiceUtilityBean.class);
			priceIncreaseMessagesSetup = utilityBean.retrievePriceIncreaseMessages(getPlantInvoiceLineTypes());
		}
		return priceIncreaseMessagesSetup;
	}

	/**
	 * Falls back to 0 both when the type has no sequence and when loading fails. Example: if the
	 * map has no entry for line type 5, seqNO is null and the result is 0. After a
	 * ServerArchipelException the field is still null, so the next call tries the load again.
	 */
	public int getInvoiceLineSequence(Integer linetype){
		Integer seqNO=null;
		try {
			seqNO = getInvoiceLineSequences().get(linetype);
		} catch (ServerArchipelException e) {
			return 0;
		}
		if (seqNO==null){
			return 0;
		}
		return seqNO;
	}

	/**
	 * Fills the caller's finishing method from the cache when an equal one is cached. Otherwise it
	 * loads the method through the bean, in the given language, and caches it. The customer
	 * language only matters on that first load, because later matches copy the cached descriptions
	 * whatever language is passed.
	 */
	public FinishingMethod getFinishingMethodFromList (FinishingMethod finishingMethod, Language customerLanguage)  throws ServerArchipelException {
		int finishingMethodIndex = finishingMethods.indexOf(finishingMethod);
		if (finishingMethodIndex >=0 ){
			FinishingMethod finMeth= finishingMethods.get(finishingMethodIndex);
			// Copies the code, the descriptions and the price factor onto the argument, rather
			// than returning the cached instance. The caller therefore keeps and gets back its own
			// reference.
			finishingMethod.setCode(finMeth.getCode());
			finishingMethod.setAllDescriptions(finMeth.getAllDescriptions());
			finishingMethod.setPriceFactor(finMeth.getPriceFactor());
		}
		else {
			InvoiceLineUtilityBean invoiceLine_UtilityBean = Main.getBean(InvoiceLineUtilityBean.class);
			invoiceLine_UtilityBean.loadFinishingMethodFromList(finishingMethod,customerLanguage);
			// The caller's own object becomes the cache entry. If the caller later changes it,
			// later lookups copy the changed values.
			finishingMethods.add(finishingMethod);
		}

		return finishingMethod;
	}

	/**
	 * Same pattern as the finishing methods, without a language. An equal cached entry supplies
	 * the code and the descriptions. Otherwise the bean loads the argument and the argument is
	 * cached.
	 */
	public SizeDefinition getSizeDefinitionFromList( SizeDefinition sizeDefinition ) throws ServerArchipelException{
		int sizeDefinitionIndex = sizeDefinitions.indexOf(sizeDefinition);
		if (sizeDefinitionIndex >=0 ){
			SizeDefinition sizeDef = sizeDefinitions.get(sizeDefinitionIndex);
			sizeDefinition.setCode(sizeDef.getCode());
			sizeDefinition.setAllDescriptions(sizeDef.getAllDescriptions());
		}
		else {
			InvoiceLineUtilityBean invoiceLine_UtilityBean = Main.getBean(InvoiceLineUtilityBean.class);
			invoiceLine_UtilityBean.loadSizeDefinitionFromList(sizeDefinition);
			sizeDefinitions.add(sizeDefinition);
		}

		return sizeDefinition;
	}

	/**
	 * Same pattern for products. A cached match copies eight attributes onto the argument, from
	 * the code through the sales turnover group. A miss loads the argument through the bean and
	 * caches that very object.
	 */
	public Product getProductFromList ( Product product )  throws ServerArchipelException  {
		int productIndex = products.indexOf(product);
		if (productIndex >= 0){
			Product existingProduct = products.get(productIndex);
			product.setCode(existingProduct.getCode());
			product.setProductGroup(existingProduct.getProductGroup());
			product.setShortDescription(existingProduct.getShortDescription());
			product.setAllDescriptions(existingProduct.getAllDescriptions());
			product.setTypeOfMerchandise(existingProduct.getTypeOfMerchandise());
			product.setAllPackContents(existingProduct.getAllPackContents());
			product.setParentProduct(existingProduct.getParentProduct());
			product.setSalesTurnoverGroup(existingProduct.getSalesTurnoverGroup());
		}
		else {
			InvoiceLineUtilityBean invoiceLine_UtilityBean  = Main.getBean(InvoiceLineUtilityBean.class);
			invoiceLine_UtilityBean.loadProductFromList(product);
			products.add(product);
		}

		return product;
	}

	/**
	 * Reloads when the map is null or empty. Only this getter fills the field;
	 * getInvoiceLineSubtypeDescriptionHS keeps its result in a local map.
	 */
	public Map<Integer, InvoiceLineSubType> getInvoiceLineSubtypeDescriptionHSOveruse() {
		if (invoiceLineSubtypeDescriptionHS==null || invoiceLineSubtypeDescriptionHS.isEmpty()) {
			InvoiceUtilityBean utilityBean = Main.getBean(InvoiceUtilityBean.class);
			invoiceLineSubtypeDescriptionHS = utilityBean.retrieveDescriptionForInvoiceLineSubtypeBasedOnTypesOverUse();
		}
		return invoiceLineSubtypeDescriptionHS;
	}

	/**
	 * Queries the bean on every call and looks the sub type up in the result. The return
	 * value is null if the sub type has no entry.
	 */
	public InvoiceLineSubType getInvoiceLineSubtypeDescriptionHS(int invoiceLineType, int invoiceLineSubType) throws ServerArchipelException {
		InvoiceUtilityBean utilityBean = Main.getBean(InvoiceUtilityBean.class);
		Map<Integer, InvoiceLineSubType> subtypeDescriptions = utilityBean.getDescriptionForInvoiceLineSubtypeBasedOnTypes( invoiceLineType, invoiceLineSubType);
		// The bean's map is used directly, so this call depends on the bean returning a map and
		// not null.
		return subtypeDescriptions.get(invoiceLineSubType);
	}

	/**
	 * Loaded once and never cleared, so every customer in the run shares the same taxable country.
	 */
	public Country getTaxableCountry()  throws ServerArchipelException {
		if (taxableCountry==null) {
			InvoiceUtilityBean utilityBean = Main.getBean(InvoiceUtilityBean.class);
			taxableCountry = utilityBean.retrieveTaxableCountry();
		}
		return taxableCountry;
	}

	public boolean isSkipRepairLinesAccordingTo_DIRECTINVHANDLINGCHARGES() {
		return skipRepairLinesAccordingTo_DIRECTINVHANDLINGCHARGES;
	}

	public boolean isSkipLinesAccordingTo_DIRECTINVHANDLINGCHARGES() {
		return skipLinesAccordingTo_DIRECTINVHANDLINGCHARGES;
	}

	public boolean isSkipResidualValueLinesAccordingTo_DIRECTINVHANDLINGCHARGES() {
		return skipResidualValueLinesAccordingTo_DIRECTINVHANDLINGCHARGES;
	}

	public boolean isSkipLinesAccordingTo_DIRECTINVHANDLINGCHARGES_Garm() {
		return skipLinesAccordingTo_DIRECTINVHANDLINGCHARGES_Garm;
	}

	public boolean isSkipLinesAccordingTo_DIRECTINVHANDLINGCHARGES_Linen() {
		return skipLinesAccordingTo_DIRECTINVHANDLINGCHARGES_Linen;
	}

	public boolean isSkipLossCreditLinesAccordingTo_DIRECTINVHANDLINGCHARGES() {
		return skipLossCreditLinesAccordingTo_DIRECTINVHANDLINGCHARGES;
	}

	/**
	 * This and the two status getters that follow each load a map once, keyed by String, using the
	 * session captured at construction. None of the three maps is cleared by either reset.
	 */
	public Map<String, Status> getStatusPackingNote() throws ServerArchipelException {
		if (statusPackingNote == null){
			InvoiceUtilityBean utilityBean = Main.getBean(InvoiceUtilityBean.class);
			statusPackingNote = utilityBean.retrieveStatusesPackingNote(session);
		}
		return statusPackingNote;
	}
	
	public Map<String, Status> getStatusWeighingTicket() throws ServerArchipelException {
		if (statusWeighingTicket == null){
			InvoiceUtilityBean utilityBean = Main.getBean(InvoiceUtilityBean.class);
			statusWeighingTicket = utilityBean.retrieveStatusesWeighingTicket(session);
		}
		return statusWeighingTicket;
	}

	public Map<String, Status> getStatusInvoice() throws ServerArchipelException {
		if (statusInvoice == null){
			InvoiceUtilityBean utilityBean = Main.getBean(InvoiceUtilityBean.class);
			statusInvoice = utilityBean.retrieveStatusesInvoice(session);
		}
		return statusInvoice;
	}

	/**
	 * The customer is used only on the first load. Until resetInvoiceEntitiesForCustomer sets the
	 * field to null, later calls return the first customer's map whatever customer is passed. This
	 * call also loads the invoice line types if needed.
	 */
	public Map<Integer, ArrayList<SpecialCharge>> getInvLineTypeCustSpecCharges(Customer customer) throws ServerArchipelException {
		if (invLineTypeCustSpecCharges==null){
			InvoiceLineUtilityBean invoiceLine_UtilityBean = Main.getBean(InvoiceLineUtilityBean.class);
			invLineTypeCustSpecCharges = invoiceLine_UtilityBean.initInvLineTypeSpecialCharges(customer, new ArrayList(getInvoiceLineTypes().values()));
		}
		return invLineTypeCustSpecCharges;
	}
	
	/**
	 * Reads the endDate field at the first load, so endDate should be set before this is first
	 * called for a customer. The customer argument is ignored once the map is filled.
	 */
	public Map<SpecialCharge, Double> getCustSpecChargeAmounts(Customer customer) throws ServerArchipelException {
		if (custSpecChargeAmounts==null){
			InvoiceLineUtilityBean invoiceLine_UtilityBean = Main.getBean(InvoiceLineUtilityBean.class);
			custSpecChargeAmounts = invoiceLine_UtilityBean.initSpecialChargesAmounts(customer,endDate);
		}
		return custSpecChargeAmounts;
	}

	public Map<Integer, InvoiceLineType> getInvoiceLineTypes() throws ServerArchipelException {
		if (invoiceLineTypes==null) {
			InvoiceUtilityBean utilityBean = Main.getBean(InvoiceUtilityBean.class);
			invoiceLineTypes = utilityBean.retrievePlantInvoiceLineTypes(getPlantInvoiceLineTypes());
		}
		return invoiceLineTypes;
	}

	/**
	 * Takes the first special charge stored under invoice line type 16 in the per-customer special
	 * charge map. If no list exists the result is null, and it is looked up again on the next
	 * call. A list that exists but is empty would make get(0) throw IndexOutOfBoundsException.
	 */
	public SpecialCharge getSpChargeAppliedToSpecialCharge(Customer customer) throws ServerArchipelException {
		if (spChargeAppliedToSpecialCharge==null)
		{
			Map<Integer, ArrayList<SpecialCharge>> invLineTypeCustSpecCh = getInvLineTypeCustSpecCharges(customer);

			ArrayList<SpecialCharge> specialChList=invLineTypeCustSpecCh.get(16);
			spChargeAppliedToSpecialCharge = specialChList != null ? specialChList.get(0) : null;
		}
		return spChargeAppliedToSpecialCharge;
	}

	/**
	 * Caches special charges per plpc in specialChargeMap, which neither reset method clears. The
	 * specialCharges field only holds the latest result. The invoice header supplies the customer
	 * only on a cache miss.
	 */
	public List<SpecialCharge> getSpecialCharges(AbstractCustomerInvoiceGenerator<?> customerInvoiceGenerator,InvoiceHeader invoiceHeader, ProductListPerCustomer plpc) throws ServerArchipelException
	{
		if (specialChargeMap==null) {specialChargeMap = new HashMap<ProductListPerCustomer , List<SpecialCharge>>();}
		specialCharges = specialChargeMap.get(plpc);
		if (specialCharges!=null) {
			return specialCharges;
		}
		
		InvoiceLineUtilityBean invoiceLine_UtilityBean = Main.getBean(InvoiceLineUtilityBean.class);

		specialCharges=invoiceLine_UtilityBean.retrieveSpecialChargesPerProductFM(customerInvoiceGenerator,invoiceHeader.getCustomer(),plpc);
		specialChargeMap.put(plpc , specialCharges);
		return specialCharges;
	}

	/**
	 * Not keyed by plpc. The first result is returned for any plpc until
	 * resetInvoiceEntitiesFor_PLPC or the customer reset sets the field to null, so callers reset
	 * before moving to another product list.
	 */
	public ArrayList<StandardDeliveryLine> getStandardDeliveryLines(AbstractCustomerInvoiceGenerator<?> customerInvoiceGenerator,InvoiceHeader invoiceHeader, ProductListPerCustomer plpc) throws ServerArchipelException {
		if (standardDeliveryLines==null) {
			InvoiceLineUtilityBean invoiceLine_UtilityBean = Main.getBean(InvoiceLineUtilityBean.class);
			standardDeliveryLines= invoiceLine_UtilityBean.retrieveStandardDeliveryLines(customerInvoiceGenerator,invoiceHeader.getInvoiceDate(),plpc);
		}
		return standardDeliveryLines;
	}

	/**
	 * Loaded once and used by updateStrDescription as the fallback language.
	 */
	public Language getPlantLanguage() throws ServerArchipelException {
		if (plantLanguage==null) {
			InvoiceUtilityBean utilityBean = Main.getBean(InvoiceUtilityBean.class);
			plantLanguage = utilityBean.retrievePlantLanguage();
		}
		return plantLanguage;
	}

	/**
	 * Same cache pattern as products. A match copies the code, the descriptions and the activity
	 * onto the argument. A miss loads the argument through the bean and caches that object.
	 */
	public ProductGroup getProductGroupFromList(ProductGroup productGroup) throws ServerArchipelException{

		int productGroupIndex = productGroups.indexOf(productGroup);
		if (productGroupIndex>=0){
			ProductGroup pg = productGroups.get(productGroupIndex);
			productGroup.setCode(pg.getCode());
			productGroup.setAllDescriptions(pg.getAllDescriptions());
			productGroup.setActivity(pg.getActivity());
		}
		else {
			InvoiceLineUtilityBean invoiceLine_UtilityBean= Main.getBean(InvoiceLineUtilityBean.class);
			invoiceLine_UtilityBean.loadProductGroupFromList(productGroup);
			productGroups.add(productGroup);
		}
		return productGroup;
	}

	/**
	 * setInvoiceFrequency replaces this cached value. Calling the setter before the first get
	 * means the bean is never asked.
	 */
	public InvoiceFrequency getDirectInvoiceFrequency() throws ServerArchipelException  {
		if (invoiceFrequency==null) {
			InvoiceUtilityBean utilityBean = Main.getBean(InvoiceUtilityBean.class);
			invoiceFrequency = utilityBean.retrieveDirectInvoiceFrequency();
		}
		return invoiceFrequency;
	}

	public void setInvoiceFrequency(InvoiceFrequency invoiceFrequency) {
		this.invoiceFrequency = invoiceFrequency;
	}

	/**
	 * Clears the per-customer state. Plant-wide caches stay loaded: line types, statuses,
	 * sequences, languages, the product and size lists, reason codes, the turnover and tax maps,
	 * specialChargeMap and the temporary dummy ID counter.
	 */
	public void resetInvoiceEntitiesForCustomer() {

		custSpecChargeAmounts=null;
		invLineTypeCustSpecCharges=null;
		spChargeAppliedToSpecialCharge=null;		
		suppressTaxesPerStatePerTaxGroup=null;
		specialCharges = null;
		standardDeliveryLines=null;
		calculatedAmounts_perPLPC=null;
		lastLineNumber = null;
		// Replaced with a new object rather than set to null, so the lazy getter does not have to
		// create it.
		processedInvoiceEntities = new ProcessedCustomerCollections();
		deliveryDates = null;
		useSQItemFromPreviousWeek =false;
		doNotProcessInArrearPeriod = false;
		customerActivities = null;
		allProcessingBUPerActivity = null;
		update = false;
		lastInvoicedCostCenter =null;
		defaultCostCenter = null;
		deliveryDatesAlreadyInvoicedForSC = null;
		otherGenerateInvoiceForThisWeek = false;
		// Clears the existing map rather than replacing it, so the map instance stays the same.
		productGroupsPerCustomer.clear();

		// These maps get new empty instances instead of null, because their getters return the
		// field without creating it.
		bm4PlpcBillingDay = new HashMap<Long,Boolean>();
		bm4PlpcBillingDayForSales = new HashMap<Long,Boolean>();
		oneTimeOrderPLPCBillingDay = new HashMap<Long,Boolean>();
		delQtysPerWearerEmployment = new HashMap<String , Integer>();	
		
		lastPricesUsed = new ArrayList<AbstractLastPriceUsed>();
		priceIncreaseMessages = new HashMap<Integer,InvoicePriceIncreaseMessage> ();
	
		this.replacementPriceLists = null;


	}

	/**
	 * Created lazily for the case where no customer reset has run yet.
	 */
	public ProcessedCustomerCollections getProcessedInvoiceEntities() {
		if (processedInvoiceEntities==null) {
			processedInvoiceEntities = new ProcessedCustomerCollections();
		}
		return processedInvoiceEntities;
	}

	public void setSkipLinesAccordingTo_DIRECTINVHANDLINGCHARGES(
			boolean skipLinesAccordingTo_DIRECTINVHANDLINGCHARGES) {
		this.skipLinesAccordingTo_DIRECTINVHANDLINGCHARGES = skipLinesAccordingTo_DIRECTINVHANDLINGCHARGES;
	}

	public void setSkipResidualValueLinesAccordingTo_DIRECTINVHANDLINGCHARGES(
			boolean skipResidualValueLinesAccordingTo_DIRECTINVHANDLINGCHARGES) {
		this.skipResidualValueLinesAccordingTo_DIRECTINVHANDLINGCHARGES = skipResidualValueLinesAccordingTo_DIRECTINVHANDLINGCHARGES;
	}

	public void setSkipLinesAccordingTo_DIRECTINVHANDLINGCHARGES_Garm(
			boolean skipLinesAccordingTo_DIRECTINVHANDLINGCHARGES_Garm) {
		this.skipLinesAccordingTo_DIRECTINVHANDLINGCHARGES_Garm = skipLinesAccordingTo_DIRECTINVHANDLINGCHARGES_Garm;
	}

	public void setSkipLinesAccordingTo_DIRECTINVHANDLINGCHARGES_Linen(
			boolean skipLinesAccordingTo_DIRECTINVHANDLINGCHARGES_Linen) {
		this.skipLinesAccordingTo_DIRECTINVHANDLINGCHARGES_Linen = skipLinesAccordingTo_DIRECTINVHANDLINGCHARGES_Linen;
	}

	public void setSkipLossCreditLinesAccordingTo_DIRECTINVHANDLINGCHARGES(
			boolean skipLossCreditLinesAccordingTo_DIRECTINVHANDLINGCHARGES) {
		this.skipLossCreditLinesAccordingTo_DIRECTINVHANDLINGCHARGES = skipLossCreditLinesAccordingTo_DIRECTINVHANDLINGCHARGES;
	}

	public void setSkipRepairLinesAccordingTo_DIRECTINVHANDLINGCHARGES(
			boolean skipRepairLinesAccordingTo_DIRECTINVHANDLINGCHARGES) {
		this.skipRepairLinesAccordingTo_DIRECTINVHANDLINGCHARGES = skipRepairLinesAccordingTo_DIRECTINVHANDLINGCHARGES;
	}



	public void setGarmentRentStop (boolean garmentRentStop) {
		this.garmentRentStop = garmentRentStop;
	}

	public boolean isGarmentRentStop() {
		return garmentRentStop;
	}

	/**
	 * Drops only the two values that are not keyed by product list, so the next product list loads
	 * its own. specialChargeMap and the calculated amounts stay.
	 */
	public void resetInvoiceEntitiesFor_PLPC() {
		specialCharges = null;
		standardDeliveryLines=null;
	}

	/**
	 * Shared source for the line types, the sequences and the price increase message setup. It is
	 * loaded once and never reset.
	 */
	private ArrayList<PlantInvoiceLineType> getPlantInvoiceLineTypes() throws ServerArchipelException {
		if (plantInvoiceLineTypes==null) {
			InvoiceUtilityBean utilityBean = Main.getBean(InvoiceUtilityBean.class);
			plantInvoiceLineTypes = utilityBean.getAllPlantInvoiceLineTypes();
		}
		return plantInvoiceLineTypes;
	}

	public boolean isInvoiceCustomer() {
		return invoiceCustomer;
	}

	public void setInvoiceCustomer(boolean invoiceCustomer) {
		this.invoiceCustomer = invoiceCustomer;
	}

	public ArrayList<InvoiceHeader> getInvoicesForClientExcessAmounts() {
		return invoicesForClientExcessAmounts;
	}

	public void setInvoicesForClientExcessAmounts(
			ArrayList<InvoiceHeader> invoicesForClientExcessAmounts) {
		this.invoicesForClientExcessAmounts = invoicesForClientExcessAmounts;
	}

	public HashMap<Long, ArrayList<ClientDeliveryNote>> getAllCDNPerClient() {
		return allCDNPerClient;
	}

	public void setAllCDNPerClient(
			HashMap<Long, ArrayList<ClientDeliveryNote>> allCDNPerClient) {
		this.allCDNPerClient = allCDNPerClient;
	}

	public boolean isUsedForCreditInv() {
		return usedForCreditInv;
	}

	public void setUsedForCreditInv(boolean usedForCreditInv) {
		this.usedForCreditInv = usedForCreditInv;
	}

	public boolean isRunFromInvoiceJob() {
		return runFromInvoiceJob;
	}

	public void setRunFromInvoiceJob(boolean runFromInvoiceJob) {
		this.runFromInvoiceJob = runFromInvoiceJob;
	}

	public boolean isUpdate() {
		return update;
	}

	public void setUpdate(boolean update) {
		this.update = update;
	}

	public boolean isCreateTaxInvoiceLines() {
		return createTaxInvoiceLines;
	}

	public void setCreateTaxInvoiceLines(boolean createTaxInvoiceLines) {
		this.createTaxInvoiceLines = createTaxInvoiceLines;
	}

	/**
	 * The customerID is used only on the first load. The customer reset sets the field to null, so
	 * the next customer loads its own default cost center.
	 */
	public CostCenter getDefaultCostCenter(long customerID) throws ServerArchipelException {
		if (defaultCostCenter==null) {
			InvoiceUtilityBean utilityBean = Main.getBean(InvoiceUtilityBean.class);
			defaultCostCenter = utilityBean.getDefaultCostCenter(customerID);
		}
		return defaultCostCenter;
	}

	/**
	 * Looks up the description in the customer language and falls back to the plant language.
	 * Whichever description it finds has its language set to null. If neither language has a
	 * description, nothing changes.
	 */
	public void updateStrDescription (PersistentObjectDesc poDesc , Language customerLanguage) throws ServerArchipelException
	{
		DescriptionObject dObj = poDesc.getDescription(customerLanguage);
		if (dObj == null)
		{
			dObj = poDesc.getDescription(getPlantLanguage());
		}
		if (dObj != null)
			dObj.setLanguage(null);
	}

	/**
	 * Applies customer-specific product group data when it has a custom code. Otherwise it fills
	 * the group from the shared product group cache and adjusts its description language.
	 */
	public void fillPGDescription(Customer c, ProductGroup pg) throws ServerArchipelException
	{
		ProductGroupPerCustomer pgpc = null;
		// The cache is keyed by product group only, not by customer, and it is cleared on a
		// customer reset.
		if(productGroupsPerCustomer.containsKey(pg))
			pgpc = productGroupsPerCustomer.get(pg);
		else
		{
			pgpc = new ProductGroupPerCustomer();
			pgpc.setCustomer(c);
			pgpc.setProductGroup(pg);
			try
			{
				InvoiceLineUtilityBean utilityBean = Main.getBean(InvoiceLineUtilityBean.class);
				utilityBean.loadProductGroupPerCustomer(pgpc);
				productGroupsPerCustomer.put(pg , pgpc);
			}
			catch(NoDataFoundException ndfe)
			{
				// A missing record is not cached. The bean is asked again the next time this
				// product group is seen.
				pgpc = null;
			}
		}

		// A custom code replaces the group's code and adds a description built from the custom
		// description. Without a custom code, the generic data is used.
		if (pgpc != null && pgpc.getCustomCode() != null)
		{
			pg.setCode(pgpc.getCustomCode());
			pg.addDescription(new DescriptionObject('X',null, pgpc.getCustomDescription()));
		}
		else
		{
			getProductGroupFromList(pg);
			updateStrDescription(pg , c.getLanguage());
		}
	}

	public ARTransactionType getInvARTransactionType() throws ServerArchipelException {
		if (invARTransactionType==null){
			InvoiceUtilityBean utilityBean= Main.getBean(InvoiceUtilityBean.class);
			return utilityBean.getInvARTransactionType();
		}
		return invARTransactionType;
	}

	/**
	 * A single current line type set by callers. Neither reset touches it.
	 */
	private int invoiceLineType;

	public int getInvoiceLineType() {
		return invoiceLineType;
	}

	public void setInvoiceLineType(int invoiceLineType) {
		this.invoiceLineType = invoiceLineType;
	}

	public CostCenter getLastInvoicedCostCenter() {
		return lastInvoicedCostCenter;
	}

	public void setLastInvoicedCostCenter(CostCenter lastInvoicedCostCenter) {
		this.lastInvoicedCostCenter = lastInvoicedCostCenter;
	}

	private Map<Integer, TurnoverGroup> turnoverGroupPerInvoiceLineType;

	/**
	 * Builds a map from invoice line type to turnover group from the line types the bean holds
	 * after retrieveInvoiceLineTypeForTurnoverGroups runs on the same bean instance. It is loaded
	 * once and not reset.
	 */
	public Map<Integer, TurnoverGroup> getTurnoverGroupPerInvoiceLineType() throws ServerArchipelException {
		if (turnoverGroupPerInvoiceLineType != null)
			return turnoverGroupPerInvoiceLineType;

		// The empty map is stored before the load. If the bean throws, later calls return this
		// empty map instead of retrying.
		turnoverGroupPerInvoiceLineType = new HashMap<Integer, TurnoverGroup>();
		InvoiceUtilityBean utilityBean = Main.getBean(InvoiceUtilityBean.class);
		utilityBean.retrieveInvoiceLineTypeForTurnoverGroups();

		ArrayList<InvoiceLineType> invoiceLineTypeForTurnoverGroups =utilityBean.getInvoiceLineTypes();
		for (Iterator<InvoiceLineType> it = invoiceLineTypeForTurnoverGroups.iterator(); it.hasNext();)
		{
			InvoiceLineType invLineType = it.next();
			// When a type appears twice, the later entry overwrites the earlier one.
			turnoverGroupPerInvoiceLineType.put(invLineType.getType(), invLineType.getTurnoverGroup());
		}
		return turnoverGroupPerInvoiceLineType;
	}

	public void setTurnoverGroupPerInvoiceLineType(
			Map<Integer, TurnoverGroup> turnoverGroupPerInvoiceLineType) {
		this.turnoverGroupPerInvoiceLineType = turnoverGroupPerInvoiceLineType;
	}

	private Map<Integer,Integer> taxTypesPerInvoiceLineType;

	/**
	 * Uses the same loading steps as the turnover map but keeps each line type's tax type. Each
	 * getter calls retrieveInvoiceLineTypeForTurnoverGroups on its own, and an empty map is
	 * likewise stored before the load.
	 */
	public Map<Integer, Integer> getTaxTypesPerInvoiceLineType() throws ServerArchipelException {
		if (taxTypesPerInvoiceLineType != null)
			return taxTypesPerInvoiceLineType;

		taxTypesPerInvoiceLineType = new HashMap<Integer, Integer>();
		InvoiceUtilityBean utilityBean = Main.getBean(InvoiceUtilityBean.class);
		utilityBean.retrieveInvoiceLineTypeForTurnoverGroups();


		ArrayList<InvoiceLineType> invoiceLineTypesForTG = utilityBean.getInvoiceLineTypes();
		for (Iterator<InvoiceLineType> it = invoiceLineTypesForTG.iterator(); it.hasNext();)
		{
			InvoiceLineType invLineType = it.next();
			taxTypesPerInvoiceLineType.put(invLineType.getType(), invLineType.getTaxType());
		}
		return taxTypesPerInvoiceLineType;
	}

	public void setTaxTypesPerInvoiceLineType(
			Map<Integer, Integer> taxTypesPerInvoiceLineType) {
		this.taxTypesPerInvoiceLineType = taxTypesPerInvoiceLineType;
	}

	public HashSet<Date> getDeliveryDates() {
		return deliveryDates;
	}

	public void setDeliveryDates(HashSet<Date> deliveryDates) {
		this.deliveryDates = deliveryDates;
	}

	/**
	 * A second counter with the same start-at-1 rule as lastLineNumber. The customer reset does
	 * not clear it, so its values keep rising for the object's whole lifetime.
	 */
	private AtomicInteger crtTemporarDummyID;
	public int getCrtTemporarDummyID() {

		if (crtTemporarDummyID == null) {
			crtTemporarDummyID = new AtomicInteger();
			crtTemporarDummyID.getAndIncrement();
		}
		return crtTemporarDummyID.get();
	}

	/**
	 * Returns the current value and advances it. Example: the first call returns 1 and leaves the
	 * counter at 2.
	 */
	public int getAndIncrementCrtTemporarDummyID() {
		if (this.crtTemporarDummyID==null) {
			getCrtTemporarDummyID();
		}
		return this.crtTemporarDummyID.getAndIncrement();
	}

	public ArrayList<Date> getHelperDates() {
		return helperDates;
	}

	public void setHelperDates(ArrayList<Date> helperDates) {
		this.helperDates = helperDates;
	}

	private ArrayList<CustomerDownPayment> customerDownPayments;

	public ArrayList<CustomerDownPayment> getCustomerDownPayments() {
		return customerDownPayments;
	}

	public void setCustomerDownPayments(
			ArrayList<CustomerDownPayment> customerDownPayments) {
		this.customerDownPayments = customerDownPayments;
	}


	private ArrayList<CustomerDownPaymentInvLine> customerDownPaymentInvLines;

	/**
	 * Created empty on demand. Neither reset clears it.
	 */
	public ArrayList<CustomerDownPaymentInvLine> getCustomerDownPaymentInvLines() {
		if (customerDownPaymentInvLines==null) {
			customerDownPaymentInvLines = new ArrayList<CustomerDownPaymentInvLine>();
		}
		return customerDownPaymentInvLines;
	}

	public void setCustomerDownPaymentInvLines(
			ArrayList<CustomerDownPaymentInvLine> customerDownPaymentInvLines) {
		this.customerDownPaymentInvLines = customerDownPaymentInvLines;
	}

	public Date getStartDate() {
		return startDate;
	}

	public void setStartDate(Date startDate) {
		this.startDate = startDate;
	}

	public Date getEndDate() {
		return endDate;
	}

	public void setEndDate(Date endDate) {
		this.endDate = endDate;
	}

	public boolean isRunGarbageCollector() {
		return runGarbageCollector;
	}

	public void setRunGarbageCollector(boolean runGarbageCollector) {
		this.runGarbageCollector = runGarbageCollector;
	}

	public void setVisitDates(ArrayList<Date> tempList) {
		visitDates  = tempList;
	}

	/**
	 * Created empty on demand. The customer reset sets it to null, so a new empty table appears on
	 * the next call.
	 */
	public Hashtable getAllProcessingBUPerActivity() {
		if (allProcessingBUPerActivity==null) {
			allProcessingBUPerActivity = new Hashtable();
		}
		return allProcessingBUPerActivity;
	}


	public void setAllProcessingBUPerActivity(Hashtable allProcessingBUPerActivity) {
		this.allProcessingBUPerActivity = allProcessingBUPerActivity;
	}

	public InvoiceHeader getFirstInvoiceCreated() {
		return firstInvoiceCreated;
	}

	public void setFirstInvoiceCreated(InvoiceHeader firstInvoiceCreated) {
		this.firstInvoiceCreated = firstInvoiceCreated;
	}

	/**
	 * Stores whatever CustomerInvoiceUtillityBean derives from the notes and the given flag,
	 * replacing any previous map.
	 */
	public void setDeliveryDatesNoCorrTickets(ArrayList<PackingNote> deliveryNotes, int ssSpcChargePerDelNot) {
		CustomerInvoiceUtillityBean utility = Main.getBean(CustomerInvoiceUtillityBean.class);
		this.deliveryDatesNoCorrTickets = utility.getDistinctDeliveryDatesNoCorrTickets(deliveryNotes,ssSpcChargePerDelNot);
	}

	public ArrayList getVisitDates() {
		return visitDates;
	}

	public Hashtable getAllInventoryCategory() {
		return allInventoryCategory;
	}

	public void setAllInventoryCategory(Hashtable allInventoryCategory) {
		this.allInventoryCategory = allInventoryCategory;
	}

	public void setDirectInvoiceAllServices(boolean directInvoiceAllServices) {
		this.directInvoiceAllServices = directInvoiceAllServices;
	}

	public boolean isDirectInvoiceAllServices() {
		return directInvoiceAllServices;
	}

	public HashSet getActivitiesNotInvoiced() {
		return activitiesNotInvoiced;
	}

	public void setActivitiesNotInvoiced(HashSet activitiesNotInvoiced) {
		this.activitiesNotInvoiced = activitiesNotInvoiced;
	}

	/**
	 * A failed load is only logged, and the method then returns null. The field stays null, so the
	 * next call tries again.
	 */
	public TurnoverGroup getTgCreditSqueeze() {
		if (tgCreditSqueeze==null) {
			InvoiceUtilityBean utilityBean = Main.getBean(InvoiceUtilityBean.class);
			try {
				tgCreditSqueeze = utilityBean.getTgCreditSqueeze(session);
			} catch (ServerArchipelException e) {
				ExceptionHandlerServer.handleWithLogOnly(e,"An exception has occurred: "+e.getMessage());
			}
		}
		return tgCreditSqueeze;
	}

	public boolean isCorrectionInvoice() {
		return correctionInvoice;
	}

	public void setCorrectionInvoice(boolean correctionInvoice) {
		this.correctionInvoice = correctionInvoice;
	}

	public boolean isSimulationJob() {
		return simulationJob;
	}

	public void setSimulationJob(boolean simulationJob) {
		this.simulationJob = simulationJob;
	}

	/**
	 * The selection criteria are used only on the first load. The list is never cleared here, so
	 * later calls return the first result whatever criteria they pass.
	 */
	public List<ReasonCode> getAllReasonCodes(SelectionCriteria sc) throws ServerArchipelException{
		if (allReasonCodes == null){
			InvoiceLineUtilityBean utilityBean = Main.getBean(InvoiceLineUtilityBean.class);
			allReasonCodes = utilityBean.getAllReasonCodes(sc);
		}
		return allReasonCodes;
	}

	public void setInvLineTypeCustSpecCharges(
			Map<Integer, ArrayList<SpecialCharge>> invLineTypeCustSpecCharges) {
		this.invLineTypeCustSpecCharges = invLineTypeCustSpecCharges;
	}

	/**
	 * This getter and the three that follow return null until resetInvoiceEntitiesForCustomer has
	 * run once.
	 */
	public  Map<Long,Boolean> getBm4PlpcBillingDay() {
		return bm4PlpcBillingDay;
	}

	public Map<Long,Boolean> getBm4PlpcBillingDayForSales() {
		return bm4PlpcBillingDayForSales;
	}


	public Map<Long,Boolean> getOneTimeOrderPLPCBillingDay() {
		return oneTimeOrderPLPCBillingDay;
	}

	public Map<String,Integer> getDelQtysPerWearerEmployment() {
		return delQtysPerWearerEmployment;
	}

	public int getStartYearCorrections() {
		return startYearCorrections;
	}

	public void setStartYearCorrections(int startYearCorrections) {
		this.startYearCorrections = startYearCorrections;
	}

	public int getStartWeekCorrections() {
		return startWeekCorrections;
	}

	public void setStartWeekCorrections(int startWeekCorrections) {
		this.startWeekCorrections = startWeekCorrections;
	}

	public int getEndWeekCorrections() {
		return endWeekCorrections;
	}

	public void setEndWeekCorrections(int endWeekCorrections) {
		this.endWeekCorrections = endWeekCorrections;
	}

	public int getEndYearCorrections() {
		return endYearCorrections;
	}

	public void setEndYearCorrections(int endYearCorrections) {
		this.endYearCorrections = endYearCorrections;
	}

	public Date getStartDateCorrections() {
		return startDateCorrections;
	}

	public void setStartDateCorrections(Date startDateCorrections) {
		this.startDateCorrections = startDateCorrections;
	}

	public void setInvoiceLineTypes(Map<Integer, InvoiceLineType> invoiceLineTypes) {
		this.invoiceLineTypes = invoiceLineTypes;
	}

	/**
	 * Null until the first customer reset, which gives this list and the price increase messages
	 * map fresh empty instances.
	 */
	public List<AbstractLastPriceUsed> getLastPricesUsed() {
		return lastPricesUsed;
	}
	
	public Map<Integer , InvoicePriceIncreaseMessage> getPriceIncreaseMessages() {
		return priceIncreaseMessages;
	}

	public boolean isCustomerAlreadyInvoicedOnDate() {
		return customerAlreadyInvoicedOnDate;
	}

	public void setCustomerAlreadyInvoicedOnDate(
			boolean customerAlreadyInvoicedOnDate) {
		this.customerAlreadyInvoicedOnDate = customerAlreadyInvoicedOnDate;
	}

	/**
	 * Loads the customer's active price lists, using 3 as the type argument, as of the header's
	 * end date. They are cached until the customer reset, so later headers for the same customer
	 * reuse the first result.
	 */
	public List<PriceListPerCustomer> getReplacementPriceList(InvoiceHeader invoiceHeader) throws ServerArchipelException {
		
		if (this.replacementPriceLists==null) {
			this.replacementPriceLists = (ArrayList<PriceListPerCustomer>)Main.getBean(PricesPDHelper.class).getAllActivePriceLists(invoiceHeader.getCustomer(), 3,invoiceHeader.getEndDate(), PriceListPerCustomer.class);
		}
		return this.replacementPriceLists;
	}
}
