/*
 * Generates one customer's invoice inside a larger invoice run, as a template whose fixed sequence
 * in doGenerate calls abstract steps that subclasses fill in: reset entities, validate, build a
 * header, optionally build a sales invoice, generate and save lines, then build a further header
 * for credit loss. Per-customer source data is fetched lazily through collect and cached by
 * CustomerCollection in getInitialCollection, so repeated reads reuse one result until a reset.
 * Logging, progress reporting and module checks are delegated to the parent generator, which must
 * be set before doGenerate or any of these helpers run. While a generation runs, the instance is
 * registered in the SessionCache under a fixed key, and a second generator waits until that key is
 * free.
 */
package obvatia.bl.invgen.cust;

import obvatia.bl.ABSModules;
import obvatia.bl.DescriptionObject;
import obvatia.bl.Main;
import obvatia.bl.MethodObject;
import obvatia.bl.PersistentObject;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.SpecialCharge;
import obvatia.bl.customer.Customer;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.delivery.Status;
import obvatia.bl.delivery.WeighingTicket;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.invgen.AbstractInvoiceGenerator;
import obvatia.bl.invgen.InvoiceEntities;
import obvatia.bl.invgen.InvoiceGeneratorPeriodical;
import obvatia.bl.invgen.InvoiceLogger;
import obvatia.bl.invgen.InvoiceParametersForCustomerDTO;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.pwb.ClientDeliveryNote;
import obvatia.bl.session.AppServerCache;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.bl.session.Session;
import obvatia.dal.billing.PDARTransaction;
import obvatia.dal.billing.PDCustomerBillingComment;
import obvatia.dal.billing.PDCustomerSpecialCharge;
import obvatia.dal.billing.PDInvoiceHeader;
import obvatia.dal.billing.PDLastCustomerPriceUsed;
import obvatia.dal.billing.PDLastEmblemPriceUsed;
import obvatia.dal.billing.PDLastPrepChargePriceUsed;
import obvatia.dal.billing.PDLastProductPriceUsed;
import obvatia.dal.billing.PDLastRepairPriceUsed;
import obvatia.dal.billing.PDLastSpecialChargePriceUsed;
import obvatia.dal.billing.PDMiscellaneousCharge;
import obvatia.dal.billing.PDRouteControl;
import obvatia.dal.billing.PDStop;
import obvatia.dal.customer.PDCostCenter;
import obvatia.dal.customer.PDCostCenterGroup;
import obvatia.dal.customer.PDCustomer;
import obvatia.dal.customer.PDCustomerBillingInfo;
import obvatia.dal.customer.PDProductListPerCustomer;
import obvatia.dal.customer.PDWeighingCategoryPerCustomer;
import obvatia.dal.delivery.PDPackingNote;
import obvatia.dal.delivery.PDPackingNoteLine;
import obvatia.dal.delivery.PDRoute;
import obvatia.dal.delivery.PDRouteStop;
import obvatia.dal.delivery.PDWeighingTicket;
import obvatia.dal.delivery.PDWeighingTicketLine;
import obvatia.dal.garment.PDGarmentSalesHistory;
import obvatia.dal.garment.PDSQItemInCirculation;
import obvatia.dal.garment.PDSQLease;
import obvatia.dal.garment.PDSQMatInCirculation;
import obvatia.dal.garment.PDSQMaxItemInCirculation;
import obvatia.dal.garment.PDSQSetInCirculation;
import obvatia.dal.garment.PDSQStockCharge;
import obvatia.dal.garment.PDWearerInventory;
import obvatia.dal.garment.PDWearerInventoryMovement;
import obvatia.dal.garment.PDWorkOrder;
import obvatia.dal.garment.PDWorkOrderLine;
import obvatia.dal.pwb.PDClient;
import obvatia.dal.pwb.PDClientDeliveryNote;
import obvatia.dal.pwb.PDClientDeliveryNoteSpecCharge;
import obvatia.dal.scan.PDDeliveryScan;
import obvatia.dal.scan.PDEmblemHistory;
import obvatia.dal.scan.PDIssueHistory;
import obvatia.dal.scan.PDNonGarmentMBYO;
import obvatia.dal.scan.PDNonUniqueItemMBYO;
import obvatia.dal.scan.PDOutOfCirculationHistory;
import obvatia.dal.scan.PDRepairHistory;
import obvatia.dal.scan.PDUniqueItemMBYO;
import obvatia.dto.invgen.InvoiceParametersForGlobalUseDTO;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSStringUtils;
import obvatia.util.SessionCache;

import java.sql.Date;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * T is the persistent object given to doGenerate and handed on to validateCustomerAndLogInfo and
 * doGenerateInvoiceLines. Fields such as parameters, invoiceEntities and invoiceHeader hold
 * per-call state that each doGenerate overwrites, so values from one customer stay visible until
 * the next call replaces them.
 */
public abstract class AbstractCustomerInvoiceGenerator<T extends PersistentObject> implements MethodObject {
	/**
	 * Separators for log lines: LOG_SEPARATOR splits packing-note and client-delivery-note
	 * entries, COMMA splits weighing-ticket entries, and TAB indents the invoice-number message.
	 */
	protected static final String SPACE = " ";
    protected static final String TAB = "\t";
    protected static final String COMMA = ",";
    protected static final String LOG_SEPARATOR = ";";
    
    /**
     * For every customer that has been processed we collect the data (invoice
     * lines) in the related maps:
     */
    private Map<CustomerCollection, Collection<?>> dataToProcess = new HashMap<CustomerCollection, Collection<?>>();
    /**
     * Marks a collection as already fetched even when collect returned null, so a null result is
     * not fetched again; resetDataToProcess clears this map together with dataToProcess.
     */
    private Map<CustomerCollection, Boolean> readFromDatabase = new HashMap<CustomerCollection, Boolean>();
    
    /**
     * Hashmap containing every type of SpecialCharge that need to invoiced in
     * order.
     */
    private HashMap<SpecialCharge, ArrayList<?>> invLinesCharged;
    /**
     * Must be set through setParentAbstractInvoiceGenerator before use, because every log,
     * progress, proxy PL and module call dereferences it.
     */
    protected AbstractInvoiceGenerator<? extends PersistentObject> parentInvoiceGenerator;
    /**
     * Captured when the instance is built; the resource bundle below takes its locale from this
     * session's language at that moment, so later language changes are not seen.
     */
    protected Session session = ServerSessionMgr.getCurrentSession();
    protected CustomerInvoiceUtillityBean utilityBean;
    protected ABSResourceBundle res = ABSResourceBundle.getBundle("InvoiceGenerator_Res",
            ABSStringUtils.getLocale(session.getCurrentLanguage().getCode()));
    
    protected InvoiceHeader invoiceHeader;
    protected PDCustomer pdCustomer;
    protected InvoiceEntities invoiceEntities;
    protected PDWorkOrderLine pdWorkOrderLine;
    protected PDWorkOrder pdWorkOrder;
    protected PDWeighingTicket pdWeighingTicket;
    protected PDWeighingTicketLine pdWeighingTicketLine;
    protected PDWeighingCategoryPerCustomer pdWeighingCategoryPerCustomer;
    protected PDWearerInventory pdWearerInventory;
    protected InvoiceParametersForGlobalUseDTO globalParam;
    protected InvoiceParametersForCustomerDTO parameters;
    protected PDGarmentSalesHistory pdGarmentSalesHistory;
    protected PDInvoiceHeader pdInvoiceHeader;
    protected PDRouteControl pdRouteControl;
    protected PDPackingNote pdPackingNote;
    protected PDCostCenter pdCostCenter;
    protected PDLastProductPriceUsed pdLastProductPriceUsed;
    protected PDLastCustomerPriceUsed pdLastCustomerPriceUsed;
    protected PDLastEmblemPriceUsed pdLastEmblemPriceUsed;
    protected PDLastSpecialChargePriceUsed pdLastSpecialChargePriceUsed;
	protected PDLastRepairPriceUsed pdLastRepairPriceUsed;
	protected PDLastPrepChargePriceUsed pdLastPrepChargePriceUsed;
	protected PDProductListPerCustomer pdProductListPerCustomer;
	protected PDPackingNoteLine pdPackingNoteLine;
	protected PDSQLease pdSQLease;
	protected PDStop pdStop;
	protected PDIssueHistory pdIssueHistory;
	protected PDNonGarmentMBYO pdNonGarmentMBYO;
	protected PDUniqueItemMBYO pdUniqueItemMBYO;
	protected PDNonUniqueItemMBYO pdNonUniqueItemMBYO;
	protected PDClient pdClient;
	protected PDSQMaxItemInCirculation pdSQMaxItemInCirculation;
	protected PDOutOfCirculationHistory pdOutOfCirculationHistory;
	protected PDWearerInventoryMovement pdWearerInventoryMovement;
	protected PDCostCenterGroup pdCostCenterGroup;
	protected PDCustomerBillingComment pdCustomerBillingComment;
	protected PDCustomerSpecialCharge pdCustomerSpecialCharge;
	protected PDSQMatInCirculation pdSQMatInCirculation;
	protected PDSQStockCharge pdSQStockCharge;
	protected PDSQSetInCirculation pdSQSetInCirculation;
	protected PDEmblemHistory pdEmblemHistory;
	protected PDMiscellaneousCharge pdMiscellaneousCharge;
	protected PDRepairHistory pdRepairHistory;
	protected PDSQItemInCirculation pdSQItemInCirculation;
	protected PDRouteStop pdRouteStop;
	protected PDCustomerBillingInfo pdCustomerBillingInfo;
	protected PDARTransaction pdARTransaction;
	protected PDDeliveryScan pdDeliveryScan;
	protected PDRoute pdRoute;
	protected PDClientDeliveryNoteSpecCharge pdClientDeliveryNoteSpecCharge;
	

	protected SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;
	
    private PDClientDeliveryNote pdClientDeliveryNote;
	private AppServerCache appServerCache;
    
    public HashMap<SpecialCharge, ArrayList<?>> getInvLinesCharged() {
        return invLinesCharged;
    }

    /**
     * @param invLinesCharged the invLinesCharged to set
     */
    public void setInvLinesCharged(HashMap<SpecialCharge, ArrayList<?>> invLinesCharged) {
        this.invLinesCharged = invLinesCharged;
    }

    /**
     * Reads a boolean setting for the plant of the session's current business unit. Any exception
     * is passed to ExceptionHandlerServer and the result is false, so a failing lookup behaves
     * like the setting being off.
     */
    protected boolean getBooleanSystemSetting(String settingName) throws ServerArchipelException {
		try {
			return systemSettingsAndModulesMgr.getBooleanSettingValue(
					session.getCurrentBusinessUnit().getPlant(), settingName);
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
			return false;
		}
	}
    
	/**
	 * Runs the whole generation for one customer. It returns early without an invoice when
	 * validation fails, when no header is built, when a sales step flags a customer with unvisited
	 * sales notes, or when the customer is already invoiced on the date. Only InterruptedException
	 * and ServerArchipelException are caught; other exceptions reach the caller after the finally
	 * block clears the session registration.
	 */
	public final void doGenerate(T po, InvoiceEntities invoiceEntities, InvoiceParametersForCustomerDTO parameters) throws ServerArchipelException {
        Customer customer = parameters.getCustomer();
        try {
        	this.parameters = parameters;
        	// Both flags are cleared first so that only a flag raised during this call can end it
        	// early at the sales-note check below.
        	parameters.setDifferentInvoiceFromSalesFromRSC(false);
        	parameters.setCustomerWithSalesNotesNotVisited(false);
            Date invoiceDate = globalParam.getInvoiceDate();

            setInvoiceEntities(invoiceEntities);

            // Registration may block until no other generator holds the session key; it sits
            // inside the try so the finally block releases it on every exit path.
            setThisOnSession();
            resetInvoiceEntities();
            // The default validation accepts every customer; a subclass returning false stops here
            // before any header exists.
            if (!validateCustomerAndLogInfo(po, customer, invoiceDate)) {
                return;
            }
            InvoiceHeaderCreator invoiceHeaderCreator = Main.getBean(InvoiceHeaderCreator.class);
            invoiceHeaderCreator.setInvoiceDate(invoiceDate);
            // A null header from the subclass means there is nothing to invoice for this customer
            // and ends the call.
            invoiceHeader = createInvoiceHeaderObject(parameters, customer, invoiceHeaderCreator);
            if (invoiceHeader == null) {
                return;
            }
            // When the setting is on and the month comparison of the header date with today is
            // negative, the header date is replaced by today and a warning naming both dates is
            // logged; otherwise the date is left as built.
            boolean isRestrictInvoiceDateSS = getBooleanSystemSetting("RESTRICTINVOICEDATE");        
            Date currentDate = Date.valueOf(LocalDate.now());
            if (isRestrictInvoiceDateSS) {
                if (ABSDateUtils.compareSQLDateMonths(invoiceHeader.getInvoiceDate(), currentDate) < 0) {
                    String msg = res.getString("msgInvoiceDateChange1") + " "
                            + ABSStringUtils.getABSDateFormatted(Locale.getDefault(), invoiceHeader.getInvoiceDate())
                            + " " + res.getString("msgInvoiceDateChange2") + " "
                            + ABSStringUtils.getABSDateFormatted(Locale.getDefault(), currentDate) + " " + res.getString("msgInvoiceDateChange3");
                    writeWarningLOG(msg);
                    invoiceHeader.setInvoiceDate(currentDate);
                }
            }

            // The sales step runs only when a route control is given and the TRADE module is
            // present. The default createSalesInvoice returns the current header unchanged, so
            // only an overriding subclass can replace it here.
            if (parameters.getRouteControl() != null && hasModule(ABSModules.TRADE)) {
                invoiceHeader = createSalesInvoice(invoiceEntities, parameters);
            }
            if (parameters.isCustomerWithSalesNotesNotVisited()) {
                return;
            }
            
            // Cleared again after the sales step so a value it set does not carry into the direct
            // invoice.
            parameters.setDifferentInvoiceFromSalesFromRSC(false);
            // This flag is set by checkIfExistsAnOtherGenerateInvoiceForThisWeek in its
            // delivery-days branch; when true, no direct invoice is created.
            if (invoiceEntities.isCustomerAlreadyInvoicedOnDate()) {
                return;
            }
            // The returned copy was taken before lines were generated. If saving produced no
            // header, invoiceHeader is null and the copy takes its place, so the credit-loss step
            // still has a header to work from.
            InvoiceHeader creditLossInvoiceHeader = createStandardDirectInvoice(po, invoiceEntities,parameters);
            if (invoiceHeader == null) {
                invoiceHeader = creditLossInvoiceHeader;
            }
            createAnOtherInvoiceHeader_for_CREDIT_LOSS();            
        } catch (InterruptedException e) {
            // Restores the interrupt flag that wait cleared, then ends without an invoice.
            Thread.currentThread().interrupt();
            return;
        } catch (ServerArchipelException e) {
            // Logged with its original message and handled, but not rethrown to the caller.
            writeErrorLOG(e.getOriginalMessage());
            ExceptionHandlerServer.handle(e);
            return;
        } finally {
            removeThisFromSession();
        }
    }

	/**
	 * Copies the header, generates lines for po, then saves through the subclass and replaces
	 * invoiceHeader with the saved result.
	 */
	private InvoiceHeader createStandardDirectInvoice(T po, InvoiceEntities invoiceEntities,
			InvoiceParametersForCustomerDTO parameters) throws ServerArchipelException {
		// Taken before line generation and saving, so it reflects the header as built up to this
		// point.
		InvoiceHeader creditLossInvoiceHeader = (InvoiceHeader) invoiceHeader.makeCopy();
		doGenerateInvoiceLines(po);
		
		invoiceHeader = saveInvoiceHeaderAndLines(invoiceEntities, parameters);
		if (invoiceHeader != null) {
		    // Only a saved header updates the processed collections, the proxy PL and the parent's
		    // list of generated invoices. The invoice number is logged only when positive, yet it
		    // is added to the proxy PL in every case, including zero.
		    updateProcessedCustomerCollection(invoiceHeader, invoiceEntities.getProcessedInvoiceEntities());
		    if (invoiceHeader.getInvoiceNumber() > 0) {
		        writeMessageLOG(TAB + TAB + "Create invoice with invoice number :" + invoiceHeader.getInvoiceNumber());
		    }
		    addObjectToProxyPL(invoiceHeader.getInvoiceNumber());
		    parentInvoiceGenerator.addInvoiceGenerated(invoiceHeader);
		}
		return creditLossInvoiceHeader;
	}

    /**
     * Sets the key back to null without notifying; a waiting setThisOnSession sees the change at
     * its next 5-second wake-up.
     */
    private synchronized void removeThisFromSession() {
        SessionCache.setSessionVariable(AbstractCustomerInvoiceGenerator.class, "CustomerInvoiceGenerator", null);
    }

    /**
     * Only one customer generator at a time may be registered under this session key. While
     * another one is registered, this call polls every 5 seconds on a monitor shared by all
     * instances, and it can throw InterruptedException while waiting.
     */
    private synchronized void setThisOnSession() throws InterruptedException {
        // The class object is the shared monitor, so the check and the set below are one atomic
        // step across all instances; wait releases only this monitor while sleeping.
        synchronized (AbstractCustomerInvoiceGenerator.class) {
            while(SessionCache.getSessionVariable(AbstractCustomerInvoiceGenerator.class, "CustomerInvoiceGenerator", null) != null) {
                AbstractCustomerInvoiceGenerator.class.wait(5000);
            }
            SessionCache.setSessionVariable(AbstractCustomerInvoiceGenerator.class, "CustomerInvoiceGenerator", this);
        }
    }

    /**
     * Abstract steps that doGenerate calls in this order: resetInvoiceEntities,
     * createInvoiceHeaderObject, doGenerateInvoiceLines, saveInvoiceHeaderAndLines,
     * updateProcessedCustomerCollection (only for a saved header), then
     * createAnOtherInvoiceHeader_for_CREDIT_LOSS.
     */
    protected abstract void updateProcessedCustomerCollection(InvoiceHeader invoiceHeader, ProcessedCustomerCollections processedCustomerCollections) throws ServerArchipelException;

    protected abstract void resetInvoiceEntities();

    protected abstract void createAnOtherInvoiceHeader_for_CREDIT_LOSS() throws ServerArchipelException;

    /**
     * A null result means no invoice was saved; doGenerate then uses the pre-save copy of the
     * header.
     */
    protected abstract InvoiceHeader saveInvoiceHeaderAndLines(InvoiceEntities invoiceEntities, InvoiceParametersForCustomerDTO parameters) throws ServerArchipelException;

    protected abstract void doGenerateInvoiceLines(T po) throws ServerArchipelException;

    /**
     * Returning null stops doGenerate before any lines are produced.
     */
    protected abstract InvoiceHeader createInvoiceHeaderObject(InvoiceParametersForCustomerDTO parameters, Customer customer, InvoiceHeaderCreator invoiceHeaderCreator) throws ServerArchipelException;

    /**
     * Hook for subclasses; this default accepts every customer.
     */
    protected boolean validateCustomerAndLogInfo(T po, Customer customer, Date invoiceDate) throws ServerArchipelException {
        return true;
    }

    /**
     * Fetches a collection once and serves later calls from the cache. Example: the first call for
     * a name runs collect, stores a 12-element list and logs "Number of <name> : 12"; a second
     * call skips collect and gets a fresh copy of the same 12 elements. When collect returned
     * null, the name is still marked as read, so later calls return null without querying again.
     */
    public ArrayList<?> getInitialCollection(CustomerCollection name) throws ServerArchipelException {
        ArrayList<?> data = (ArrayList<?>)dataToProcess.get(name);
        if (data == null && (readFromDatabase.get(name) == null || !readFromDatabase.get(name).booleanValue())) {
            data = (ArrayList<?>) collect(name);
            dataToProcess.put(name, data);
            readFromDatabase.put(name, true);
            writeDebugMessage(1, "Number of " + name + " : " + (data != null ? data.size() : "0"));
        }
        // A shallow clone, so callers may add or remove entries without changing the cached list,
        // though the elements themselves are shared.
        ArrayList<?> newCollectionForKeepingImutable = data == null ? null : (ArrayList<?>) data.clone();
        return newCollectionForKeepingImutable;
    }

    /**
     * After this, every collection is fetched again through collect on its next request.
     */
    public void resetDataToProcess() {
        readFromDatabase.clear();
        dataToProcess.clear();
    }
    
    /**
     * Returns the settings and modules reader of the parent invoice generator.
     */
    public InvoiceSettingAndModulesReader getSettingOrModule() {
    	// Depends on parentInvoiceGenerator being set.
    	return parentInvoiceGenerator.getInvoiceSettingAndModulesReader();
    }
    
    public void setParentAbstractInvoiceGenerator(AbstractInvoiceGenerator<? extends PersistentObject> parent) {
        this.parentInvoiceGenerator = parent;
    }
    
    public AbstractInvoiceGenerator<? extends PersistentObject> getParentInvoiceGenerator() {
        return parentInvoiceGenerator;
    }
    
    @Override
    public boolean hasModule(ABSModules moduleName) {
        // Module availability comes from the parent's reader, not from this instance.
        return parentInvoiceGenerator.getInvoiceSettingAndModulesReader().hasModule(moduleName);
    }

    /**
     * Called at most once per name between resets, from getInitialCollection.
     */
    protected abstract Collection<?> collect(CustomerCollection name) throws ServerArchipelException;
    
    /**
     * Uses the garment rule when the customer has garment delivery days and the garment insurance
     * bill day setting is 1, otherwise the linen rule. When the date qualifies and routes are
     * obligatory, the result also requires a route stop for this customer on that date and its day
     * of week, with -1 passed for the other two arguments. Reads the utilityBean field directly,
     * so it must already be set, for example through getUtilityBean.
     */
    public boolean isBilledOnDay(Customer customer, Date date) throws ServerArchipelException {        
        if (!customer.getGarmentDeliveryDays().isEmpty() && getSettingOrModule().getGarmentInsuranceBillDay() == 1) {
            if (utilityBean.isFirstOfWeekBilledGarmentOnDate(date, customer)) {
                if (getSettingOrModule().isRouteObligated()) {
                    return pdRouteStop.checkIfExistsRouteStop(-1, date, -1, customer.getID(), ABSDateUtils.getABSDayOfWeek(date));
                }                
                return true;
            } else {
                return false;
            }
        } else {
            if (utilityBean.isFirstOfWeekBilledLinenOnDate(date, customer)) {
                if (getSettingOrModule().isRouteObligated()) {
                    return pdRouteStop.checkIfExistsRouteStop(-1, date, -1, customer.getID(), ABSDateUtils.getABSDayOfWeek(date));
                }
                return true;
            } else {
                return false;
            }
        }        
    }
    
    /**
     * It checks if is any another generate invoice for passed in param week ,
     * if there is, is set in invoiceEntities var othersGenerateInvoiceForThisWeek otherwise is not.
     * 
     * @param customer
     * @param invoiceDate
     * @throws ServerArchipelException
     */
    public void checkIfExistsAnOtherGenerateInvoiceForThisWeek(Customer customer, Date invoiceDate) throws ServerArchipelException {
        // Without delivery-days US, another invoice exists when the lookup over the week's first
        // to last day returns a value above -1. With it, the lookup uses the current route
        // control, so parameters and its route control must be non-null, and only this branch also
        // sets whether the customer is already invoiced on the date.
        boolean existsAnotherInvoice = false;
        
        if (!getSettingOrModule().isDeliveryDaysUS()) {
            // check if exists another deliver for current week
            existsAnotherInvoice = pdInvoiceHeader.existsGeneratedInvoice(customer.getID(), session.getCurrentBusinessUnit().getID(), ABSDateUtils.getDateFirstDayOfWeek(invoiceDate),
                    ABSDateUtils.getDateLastDayOfWeek(invoiceDate)) > -1;
        } else {
            // Check if exist another delivery/ses
            existsAnotherInvoice = pdInvoiceHeader.existsGeneratedInvoice(customer.getID(), session.getCurrentBusinessUnit().getID(), parameters.getRouteControl().getID());
            invoiceEntities.setCustomerAlreadyInvoicedOnDate(pdRouteStop.isCustomerAlreadyInvoicedOnDate(customer.getID(), invoiceDate));
        }
        if (existsAnotherInvoice) {
        	parentInvoiceGenerator.writeDebugMessage(2, "Another invoice found ");
        }
        
        // Always written, so a false result clears any earlier true from a previous customer.
        invoiceEntities.setOtherGenerateInvoiceForThisWeek(existsAnotherInvoice);
    }

    public CustomerInvoiceUtillityBean getUtilityBean() {
        // Created lazily from the bean container on first use; code that reads the field directly
        // depends on this having run.
        if (utilityBean == null) {
            utilityBean = Main.getBean(CustomerInvoiceUtillityBean.class);
        }
        return utilityBean;
    }
    
    public void writeDebugMessage(int level, String message) {
    	parentInvoiceGenerator.writeDebugMessage(level, message);
    }
    
    public void writeMessageLOG(String message) {
    	parentInvoiceGenerator.writeMessage(message);
    }

    /**
     * The message is dropped when the parent's invoice log is null, because addToLog checks for
     * null.
     */
    public void writeProcessLOG(int priority, String message) {
        addToLog(parentInvoiceGenerator.getInvoiceLog(), message, priority);
    }
    
    public void writeWarningLOG(String message) {
    	parentInvoiceGenerator.writeWarningLOG(message);
    }

    public void writeErrorLOG(String message) {
    	parentInvoiceGenerator.writeErrorLOG(message);
    }
    
    /**
     * Write a message into Invoice LOG (Process LOG)
     * Also add it into proxy PL
     * @param il
     * @param message
     * @param priority
     */
    public void addToLog(InvoiceLogger il, String message, int priority) {
        // A null logger makes this a no-op rather than an error.
        if (il != null) {
        	parentInvoiceGenerator.addToLog(il, message, priority);
        }
    }
    
    /**
     * Write a message into the given log without adding it into proxy PL.
     * @see obvatia.bl.invgen.cust.AbstractCustomerInvoiceGenerator#addToLog(obvatia.bl.invgen.InvoiceLogger, java.lang.String, int)
     * 
     */
    public void addToLogWithoutProxyPL(InvoiceLogger il, String message, int priority) {
        if (il != null) {
        	parentInvoiceGenerator.addToLogWithoutProxyPL(il, message, priority);
        }
    }
    
    /**
     * This method validates if for this customer we have define in billing an
     * invoice line of type passed in param.
     * 
     * @param lineType
     *            -- invoice line type
     * @return --true/false
     * @throws ServerArchipelException
     */
    public boolean isInvoiceLineTypeDefined(int lineType) throws ServerArchipelException {
        // A type counts as defined when the entities' line-type map has an entry for it; the value
        // itself is not examined.
        return getInvoiceEntities().getInvoiceLineTypes().get(lineType) != null;
    }

    public void incrementProgressBar() {
        parentInvoiceGenerator.incrementProgressBar();
    }

    public void addObjectToProxyPL(long no) {
        parentInvoiceGenerator.addObjectToProxyPL(no);
    }

    public void setNoOfSubunitsBar(int size) {
        parentInvoiceGenerator.setNoOfSubunitsBar(size);
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    public void reduceDataToProcess(CustomerCollection index, List<?> poList) throws ServerArchipelException {
        if (poList != null) {
            ArrayList obj = (ArrayList) dataToProcess.get(index);
            if (obj == null) {
                dataToProcess.put(index, poList);
            } else {
                if (!obj.isEmpty() && !poList.isEmpty()) {
                    if (obj.get(0).getClass() != poList.get(0).getClass()) {
                        throw new ServerArchipelException("mismatch of data types in dataToProcess collection for " + obj.get(0).getClass() + " can not be cast to " + poList.get(0).getClass());
                    }
                    dataToProcess.put(index, poList);
                } else
                    dataToProcess.put(index, poList);
            }
        }
    }

    /**
     * True for exactly the six listed values; for example 121 gives true and 151 gives false.
     */
    public static boolean isMonthlyPrice1(long invoiceFrequencyNumber) {
        if (invoiceFrequencyNumber == 111
        || invoiceFrequencyNumber == 121
        || invoiceFrequencyNumber == 131
        || invoiceFrequencyNumber == 141
        || invoiceFrequencyNumber == 161
        || invoiceFrequencyNumber == 171) {
            return true;
        }
        return false;
    }
    
    /**
     * This method load into list records from WI passed as param.
     * @param wInv
     * @throws ServerArchipelException
     */
    public void loadWearerInvntoryFromLists(WearerInventory wInv) throws ServerArchipelException {
        // The three lookups are called for their side effect of loading these records into the
        // entity lists; their return values are ignored.
        getInvoiceEntities().getProductFromList(wInv.getProduct());
        getInvoiceEntities().getSizeDefinitionFromList(wInv.getSizeDefinition());
        getInvoiceEntities().getFinishingMethodFromList(wInv.getFinishingMethod(), null);
    }

	public InvoiceEntities getInvoiceEntities() {
		return invoiceEntities;
	}

	public void setInvoiceEntities(InvoiceEntities invoiceEntities) {
		this.invoiceEntities = invoiceEntities;
	}
	
	public InvoiceParametersForCustomerDTO getParam() {
		return parameters;
	}
	
	public InvoiceParametersForGlobalUseDTO getGlobalParam() {
		return globalParam;
	}

	public void setGlobalParam(InvoiceParametersForGlobalUseDTO globalParam) {
		this.globalParam = globalParam;
	}

	public void setParameters(InvoiceParametersForCustomerDTO parameters) {
		this.parameters = parameters;
	}
	
    /**
     * This method is used to display in Process LOG the notes / tickets not
     * processed for given customer. We use in this method "logNotProcessedNotes"
     * (the LOG for this is different from Process Log LOG)
     * 
     * @param customer
     * @throws ServerArchipelException 
     */
    protected void checkNotProcessedNotes(Customer customer, BusinessUnit invoiceBU, Date startDate, Date endDate, boolean pwbCustomers, boolean pwbClients, boolean directEU, boolean customerChanged) throws ServerArchipelException {        
        // Runs only when customerChanged is true. Packing notes and weighing tickets are listed
        // for PWB customers by line type, and client delivery notes are listed for residential PWB
        // customers or for PWB clients, with the later check skipped when notes were already
        // listed. Each listed note adds one line to the not-processed-notes log and increments the
        // parent's counter.
        boolean checkInvoicedBU = getSettingOrModule().isCheckInvoicedBU();

        // The weighing-ticket status "20" must exist in the entities' map, since both ticket
        // queries and their log lines read its ID and description.
        Status statusWNoteInProgress = getInvoiceEntities().getStatusWeighingTicket().get("20");
        if (customerChanged) {
        	boolean isCDNAlreadyAdded = false;
	        if (pwbCustomers) {
	        	//---------------------------------------------------------------------------------------------------------
	            //--------------------------------------------PACKING NOTES------------------------------------------------
	            //---------------------------------------------------------------------------------------------------------
                if (isInvoiceLineTypeDefined(2) || isInvoiceLineTypeDefined(4)) {
                	// Packing notes are fetched when line type 2 or 4 is defined, restricted to PN
                	// statuses "10" and "20"; the business unit filter becomes -1 when
                	// checkInvoicedBU is off.
                	ArrayList<Status> statuses = new ArrayList<Status>();
                	statuses.add(new Status(appServerCache.getStatusID("PN", "10", session.getLocale())));
                	statuses.add(new Status(appServerCache.getStatusID("PN", "20", session.getLocale())));
	                @SuppressWarnings("unchecked")
					ArrayList<PackingNote> notInvoicedNotes = pdPackingNote.getNotesInfo(customer.getID(), statuses, checkInvoicedBU ? invoiceBU.getID() : -1, startDate, endDate, directEU);
	                if (notInvoicedNotes != null) {
	                	Iterator<?> it = notInvoicedNotes.iterator();
	                	while (it.hasNext()) {
	                		PackingNote packingNote = (PackingNote)it.next();
	                		// Origin 3 is labelled CORRECTION; any other origin is labelled
	                		// DELIVERY. A missing status description leaves an empty last column.
	                		String noteType = (packingNote.getOrigin() == 3 ? "CORRECTION" : "DELIVERY");
	                		DescriptionObject dObj = packingNote.getStatus().getDescription(session.getCurrentLanguage());
	                		String statusDescr = "";
	                		if (dObj != null) {
	                			statusDescr = dObj.getDescription();
	                		}
		                    addToLogWithoutProxyPL(parentInvoiceGenerator.getLogNotProcessedNotes(), noteType + LOG_SEPARATOR + packingNote.getNoteNumber() + LOG_SEPARATOR + customer.getNumber() + LOG_SEPARATOR + ABSDateUtils.getDefaultDateFormat().format(packingNote.getDeliveryDate()) + LOG_SEPARATOR + statusDescr, 3);
		                    parentInvoiceGenerator.incrementNoOfNotProcessedNotes();
	                	}
	                }
                }
                if (isInvoiceLineTypeDefined(3)) {
	                @SuppressWarnings("unchecked")
					ArrayList<WeighingTicket> notInvoicedNotes = pdWeighingTicket.getNotInvoicedTickets(customer.getID(), statusWNoteInProgress.getID(), true, checkInvoicedBU ? invoiceBU.getID() : -1, startDate, endDate, directEU);
	                if (notInvoicedNotes != null) {
	                	Iterator<?> it = notInvoicedNotes.iterator();
	                	while (it.hasNext()) {
	                		WeighingTicket weighingTicket = (WeighingTicket)it.next();
	                		String noteType = (weighingTicket.getOrigin() == 2 ? "CORRECTION" : "SOIL");
		                    addToLogWithoutProxyPL(parentInvoiceGenerator.getLogNotProcessedNotes(), noteType + COMMA + weighingTicket.getTicketNumber() + COMMA + customer.getNumber() + COMMA + ABSDateUtils.getDefaultDateFormat().format(weighingTicket.getWeighingDate()) + COMMA + statusWNoteInProgress.getDescription(session.getCurrentLanguage()), 3);
		                    parentInvoiceGenerator.incrementNoOfNotProcessedNotes();
	                	}
	                }
                }
                if (isInvoiceLineTypeDefined(4)) {
	                @SuppressWarnings("unchecked")
					ArrayList<WeighingTicket> notInvoicedNotes = pdWeighingTicket.getNotInvoicedTickets(customer.getID(), statusWNoteInProgress.getID(), false, checkInvoicedBU ? invoiceBU.getID() : -1, startDate, endDate, directEU);
	                if (notInvoicedNotes != null) {
	                	Iterator<?> it = notInvoicedNotes.iterator();
                		while (it.hasNext()) {
                			WeighingTicket weighingTicket = (WeighingTicket)it.next();
	                		String noteType = (weighingTicket.getOrigin() == 2 ? "CORRECTION" : "CLEAN");
		                    addToLogWithoutProxyPL(parentInvoiceGenerator.getLogNotProcessedNotes(), noteType + COMMA + weighingTicket.getTicketNumber() + COMMA + customer.getNumber() + COMMA + ABSDateUtils.getDefaultDateFormat().format(weighingTicket.getWeighingDate()) + COMMA + statusWNoteInProgress.getDescription(session.getCurrentLanguage()), 3);
		                    parentInvoiceGenerator.incrementNoOfNotProcessedNotes();
	                	}
	                }
                }
                // Residential customers also get client delivery notes listed when any of line
                // types 3, 26, 5 or 27 is defined; the result stops the pwbClients branch below
                // from listing the same notes twice.
                if (customer.getCustomerResidentialSettings() != null) {
                	if (isInvoiceLineTypeDefined(3) || isInvoiceLineTypeDefined(26) || isInvoiceLineTypeDefined(5) || isInvoiceLineTypeDefined(27)) {
    	            	isCDNAlreadyAdded = checkCDN(customer, startDate, endDate);
                	}
                }
	        }
            if (pwbClients && !isCDNAlreadyAdded) {
            	checkCDN(customer, startDate, endDate);
            }
        }
    }

	/**
	 * @param customer
	 * @param startDate
	 * @param endDate
	 * @throws ServerArchipelException
	 */
	private boolean checkCDN(Customer customer, Date startDate, Date endDate)
			throws ServerArchipelException {
		//---------------------------------------------------------------------------------------------------------
		//----------------------------------Client delivery NOTES--------------------------------------------------
		//---------------------------------------------------------------------------------------------------------
		@SuppressWarnings("unchecked")
		ArrayList<ClientDeliveryNote> notClosedClientDeliveryNotes = pdClientDeliveryNote.getNotesInfo(customer.getID(), startDate, endDate);
		// Lists unclosed client delivery notes and writes one not-closed-batch line per run of
		// consecutive notes sharing a batch ID, so the query's order decides the grouping.
		// Example: batch IDs A, A, B give numberNotes 1 then 2; at B the A line is written with 2
		// and the count restarts at 1; after the loop the B line is written with 1, and the batch
		// counter rises twice. The parent must be an InvoiceGeneratorPeriodical or the casts fail.
		boolean isCDNAlreadyAdded = false;
		if (notClosedClientDeliveryNotes != null) {
		    Iterator<?> it = notClosedClientDeliveryNotes.iterator();
		    long batch_id = -1;
		    int numberNotes = 0;
		    boolean firstTime = true;
		    ClientDeliveryNote prevClientDN = null;
		    while (it.hasNext()) {
		        ClientDeliveryNote cdn = (ClientDeliveryNote)it.next();
		        // On the first note batch_id is still -1, so firstTime keeps it from flushing a
		        // batch that does not exist.
		        if (batch_id != cdn.getBatch().getID() && !firstTime) {
		            writeMsgNotClosedBatch(customer, numberNotes, prevClientDN);
		            numberNotes = 1;
		            ((InvoiceGeneratorPeriodical)parentInvoiceGenerator).incrementNoOfNotClosedBatches();
		        } else {
		            numberNotes++;
		        }
		        if (firstTime) {
		            ((InvoiceGeneratorPeriodical)parentInvoiceGenerator).incrementNoOfNotClosedBatches();
		        }
		        
		        // Reads the utilityBean field directly, so it must already be set.
		        String noteType = "Client delivery note, " + utilityBean.getOriginForCDN(cdn.getOrigin());
                addToLogWithoutProxyPL(parentInvoiceGenerator.getLogNotProcessedNotes(), noteType + LOG_SEPARATOR + cdn.getNoteNumber() + LOG_SEPARATOR + customer.getNumber() + LOG_SEPARATOR + ABSDateUtils.getDefaultDateFormat().format(cdn.getDeliveryDate()), 3);
                parentInvoiceGenerator.incrementNoOfNotProcessedNotes();
                isCDNAlreadyAdded = true;
		        firstTime = false;
		        prevClientDN = cdn;
		        batch_id = cdn.getBatch().getID();
		    }
		    // Flushes the last batch, which the loop never writes because no following note
		    // changes the batch ID.
		    if (prevClientDN != null) {
		        writeMsgNotClosedBatch(customer, numberNotes, prevClientDN);
		    }
		}
		return isCDNAlreadyAdded;
	}
    
    private void writeMsgNotClosedBatch(Customer customer, int numberNotes, ClientDeliveryNote prevClientDN) {
		// Fixed-width row padded to columns of 16, 6, 5, 10, 12, 30 and 10 characters: business
		// unit code, year, week, batch number, day of week, customer number and note count.
		String msg = ABSStringUtils.rightPad(prevClientDN.getBatch().getBusinessUnit().getCode(), 16, ' ') + ABSStringUtils.rightPad(String.valueOf(prevClientDN.getBatch().getYear()), 6, ' ')
			+ ABSStringUtils.rightPad(String.valueOf(prevClientDN.getBatch().getWeek()), 5, ' ') + ABSStringUtils.rightPad(String.valueOf(prevClientDN.getBatch().getBatchNumber()), 10, ' ')
			+ ABSStringUtils.rightPad(String.valueOf(ABSDateUtils.getDayOfTheWeek((int)prevClientDN.getBatch().getDay().getID())), 12, ' ') 
			+ ABSStringUtils.rightPad(String.valueOf(customer.getNumber()), 30, ' ') + ABSStringUtils.rightPad(String.valueOf(numberNotes), 10, ' ');
		addToLogWithoutProxyPL(parentInvoiceGenerator.getLogNotClosedBatches(), msg, 3);
	}

	/**
	 * Hook for sales invoices; this default returns the current header unchanged.
	 */
	protected InvoiceHeader createSalesInvoice(InvoiceEntities invoiceEntities, InvoiceParametersForCustomerDTO parameters) throws ServerArchipelException {
		return invoiceHeader;
    }
	
    /**
     * this method remove data to process info from cache. 
     * @param name
     */

	protected void resetDataToProcess(CustomerCollection name) {
		// Removing both entries makes the next getInitialCollection for this name call collect
		// again.
		dataToProcess.remove(name);
		readFromDatabase.remove(name);
	}
}
