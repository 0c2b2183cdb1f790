/*
 * Finalizes one invoice header in a fixed sequence. It checks line prices and turnover groups,
 * assigns an invoice number, stamps the finalizing user and time, optionally fills accept-giro
 * fields, then exports the invoice PDF and appendixes and runs the invoice script. When turnover
 * groups are in use, it then persists a debit AR transaction with one detail per turnover group
 * and business unit. finalizeInvoiceHeader drives the flow and stores the generator in cig, which
 * the other steps read for settings, modules, entities and logging. createHashMapTurnoverGroups
 * and updateTGAmounts sum line amounts into a map keyed "turnoverGroupID||businessUnitID", which
 * createARTransaction splits back into details.
 */
package obvatia.bl.invgen.cust;

import obvatia.bl.ABSModules;
import obvatia.bl.Main;
import obvatia.bl.billing.ARTransaction;
import obvatia.bl.billing.ARTransactionDetail;
import obvatia.bl.billing.AcceptGiroReferenceProcedures;
import obvatia.bl.billing.InvoiceAppendix;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.InvoiceLine;
import obvatia.bl.billing.InvoiceLineActivity;
import obvatia.bl.billing.InvoiceLineProduct;
import obvatia.bl.billing.RunInvoiceDatabaseScripts;
import obvatia.bl.billing.TaxAuthoritiesDTO;
import obvatia.bl.billing.TurnoverGroup;
import obvatia.bl.billing.TurnoverGroupForInvoiceLineProcessing;
import obvatia.bl.billing.TurnoverGroupForInvoiceLineProcessingDTO;
import obvatia.bl.customer.Country;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerLink;
import obvatia.bl.invgen.InvoiceGenerationException;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.bl.session.Session;
import obvatia.dal.billing.PDARTransaction;
import obvatia.dal.billing.PDInvoiceHeader;
import obvatia.dal.billing.PDInvoiceLine;
import obvatia.dal.billing.PDTaxGroup;
import obvatia.dal.customer.PDCountry;
import obvatia.dal.customer.PDCurrency;
import obvatia.dal.customer.PDCurrencyExchangeRate;
import obvatia.dal.customer.PDCustomer;
import obvatia.dal.plant.PDPlant;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSNumberUtils;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSStringUtils;
import obvatia.util.SendReportsFromServer;

import java.io.IOException;
import java.sql.Date;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Prototype scope gives each caller a new instance, so per-invoice state held in cig and
 * tgRoundInvoiceAmnt is not shared between concurrent finalizations.
 */
@Service
@Scope("prototype")
public class FinalizeDirectInvoiceEU {
       
	 
	/**
	 * SPACE and POINTS only assemble log messages of the form "Customer 123: text".
	 */
	private static final String SPACE = " " ;
	private static final String POINTS = ":" ;
	/**
	 * Compared against the tax definition setting; a match makes the turnover group step load US
	 * info and tax authorities once per invoice.
	 */
	private static final String TAX_US = "US";
	/**
	 * Supplies the PDF export path and the INVOICESCRIPT module check in exportPDF.
	 */
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;
	private Session session;
	private ABSResourceBundle res ;
	/**
	 * Data-access helpers for headers, AR transactions, customers, lines, tax groups, countries,
	 * currencies, plants and exchange rates; each call goes straight to these, none are created
	 * here.
	 */
	private PDInvoiceHeader pdInvoiceHeader;
	private PDARTransaction pdARTransaction;

	private PDCustomer pdCustomer;
	/**
	 * Set by finalizeInvoiceHeader or setCig and read by all methods except the accessors and
	 * fillAcceptGiroFields, so it must be set before any of them is called.
	 */
	private AbstractCustomerInvoiceGenerator cig;
	private PDInvoiceLine pdInvoiceLine;
	/**
	 * Assigned only in createARTransaction when invoice total rounding is on;
	 * createHashMapTurnoverGroups null-checks it, while updateHashMapTurnoverGroups requires it to
	 * be set whenever rounding applies.
	 */
	private TurnoverGroup tgRoundInvoiceAmnt;
	private PDTaxGroup pdTaxGroup;
	private PDCountry pdCountry;
	private PDCurrency pdCurrency;
	private PDPlant pdPlant;
	private PDCurrencyExchangeRate pdCurrencyExchangeRate;

	/**
	 * Needs a current server session: the session is captured once and its language picks the
	 * locale of the InvoiceGenerator_Res bundle used for every message.
	 */
	public FinalizeDirectInvoiceEU() {
		super();
		session = ServerSessionMgr.getCurrentSession();
		res = ABSResourceBundle.getBundle("InvoiceGenerator_Res",
				ABSStringUtils
				.getLocale(session.getCurrentLanguage().getCode()));

	}
	/**
	 * Returns true or throws; it has no false path. Validation runs first because it may delete
	 * zero lines and update turnover groups before the number, export and AR steps read the lines.
	 */
	protected boolean finalizeInvoiceHeader(AbstractCustomerInvoiceGenerator customerInvoiceGenerator,	InvoiceHeader invoiceHeader,boolean calledFromBatchDialog)
	throws ServerArchipelException {
		cig = customerInvoiceGenerator;		
		
		// The specific reason (missing price, no value, turnover group error) was already logged
		// by the check, so only a generic exception is thrown here.
		if (!checkPricesAndTurnoverGroups(customerInvoiceGenerator,invoiceHeader, calledFromBatchDialog)) {
			cig.writeDebugMessage(1,"Error checking prices and turnover groups");
			throw new InvoiceGenerationException("Error checking prices and turnover groups"); //delayed exception handling
		}
		else {
			// A number is skipped only when zero-amount finalization is enabled and the prebilled
			// amount is exactly 0.0; the sequence prefix depends on whether the batch dialog
			// called this.
			if (!cig.getSettingOrModule().isbFinalizeZeroAmount() || invoiceHeader.getPreBilledAmount()!=0.0)
			pdInvoiceHeader.updateInvoiceNumber(invoiceHeader,(calledFromBatchDialog)?"SEQ_CLIENTINVOICE_":"SEQ_INVOICE_");
		}
		// The finalization user and timestamp are recorded even when no invoice number was
		// assigned.
		pdInvoiceHeader.updateFinalizationSystemUserAndTimestamp(invoiceHeader);
		//accept giro
		if (cig.getSettingOrModule().getAcceptGiroFormat() != 0 &&
			(invoiceHeader.getPayThisAmount() > 0)) {
			// Requires a non-zero accept-giro format and a positive amount to pay, so an invoice
			// with payThisAmount of -10 or 0 gets no accept-giro fields.
			fillAcceptGiroFields(invoiceHeader,cig);
		}
		// Export errors are logged inside exportPDF and not rethrown, so the AR transaction is
		// still created when the PDF fails.
		exportPDF(invoiceHeader);
		if (cig.getSettingOrModule().isUseTurnoverGroup()) {
			// Plant info is loaded first because createARTransaction reads the rounding turnover
			// group from this plant.
			pdPlant.loadInfo(invoiceHeader.getInvoiceBusinessUnit().getPlant());
			//making ARTransaction for invoiceHeader
			createARTransaction(invoiceHeader);
		}
		return true;
	}
	
	/**
	 * Customer billing info decides whether the PDF is produced; everything in the try only logs
	 * failures, and the email status is updated only when a file name came back.
	 */
	private void exportPDF(InvoiceHeader invoiceHeader)
	throws ServerArchipelException {
		Customer cust = (Customer)pdInvoiceHeader.getCustomerInfoForPrint(invoiceHeader.getID());
		String sysSettingWeighingUnit = cig.getSettingOrModule().getWeightUnit();
		String pdfInvoiceFileName = null;
		try {
			//eerst factuur PDF, dan andere PDFs
			if (cust.getCustomerBillingInfo().isSendInvoiceByEmail()) {
				// The export path is read for the plant of the session's business unit, not the
				// invoice's business unit.
				String pdfExportPath = systemSettingsAndModulesMgr.getStringSettingValue(session.getCurrentBusinessUnit().getPlant(), "PDFEXPORTPATH");
				SendReportsFromServer sendReportsFromServer = Main.getBean(SendReportsFromServer.class);
				sendReportsFromServer.initialize(pdfExportPath,0);

				// A report run ID is created for this invoice and passed to the invoice export so
				// the report picks up its parameters.
				long reportRunID = sendReportsFromServer.createReportParamForPeriodicalInvoice(invoiceHeader.getID(),0);
				pdfInvoiceFileName = sendReportsFromServer.exportDirectInvoiceEU(invoiceHeader,reportRunID,session.getCurrentLanguage().getCode(),true,"directInvoiceEUR");

				//also export the appendixes of the invoice
				ArrayList appendixes = pdInvoiceHeader.getAppendixesToPrintForInvoice(invoiceHeader.getID(),0,false,false,true);
				// Appendixes are exported after the main invoice, each with the debtor number and
				// the system weighing unit.
				if (appendixes!=null && !appendixes.isEmpty()) {
					Iterator it = appendixes.iterator();
					while (it.hasNext()) {
						InvoiceAppendix ia = (InvoiceAppendix)it.next();
						sendReportsFromServer.exportInvoiceAppendix(invoiceHeader,ia,session.getCurrentLanguage(),false,invoiceHeader.getDebtor().getNumber(),sysSettingWeighingUnit,"DeliveryNoteAppendix");
					}
				}
			}
			// The script runs whether or not the invoice is emailed, but it sits inside the outer
			// try, so an exception during PDF export skips it.
			boolean hasInvoiceScript = systemSettingsAndModulesMgr.hasModule(ABSModules.INVOICESCRIPT);
			if (hasInvoiceScript) {
				try {
			        // The script has its own catch so its failure logs msgScriptExecutionFailed
			        // instead of the export error message.
			        boolean runOK = Main.getBean(RunInvoiceDatabaseScripts.class).runInvoiceScript(cig.getParentInvoiceGenerator().getProxyPL(), invoiceHeader,
			        		session.getCurrentLanguage().getCode(), null, null, null, '\0');
			        if (runOK) {
			        	cig.writeMessageLOG(res.getString("msgScriptSuccess"));
			        } else {
			        	cig.writeErrorLOG(res.getString("msgScriptExecutionFailed"));
			        }
			    }catch (Exception ex){
					ExceptionHandlerServer.handleWithLogOnly(ex,res.getString("msgScriptExecutionFailed"));
				}
			}
		}catch(Exception e){
			// Any failure, including while reading the customer's email flag, is logged with the
			// invoice number and the method carries on.
			ExceptionHandlerServer.handleWithLogOnly(e,res.getString("msgErrorExportInvoice") + " " + invoiceHeader.getInvoiceNumber());
		}
		// EMAILSTATUS is set to 1 only when a PDF file name was produced and the customer is still
		// flagged for email.
		if (pdfInvoiceFileName != null) {
			if (cust.getCustomerBillingInfo().isSendInvoiceByEmail()) {
				pdCustomer.updateColumn("INVOICEHEADER", "EMAILSTATUS", invoiceHeader.getID(), Integer.valueOf(1), Types.INTEGER);
			}

		}
		// AXAPTADK export needs an invoice number above zero; only the first header returned by
		// the lookup is exported.
		if (cig.getSettingOrModule().hasModule(ABSModules.AXAPTADK) && invoiceHeader.getInvoiceNumber()>0) {
			List<InvoiceHeader> ihList = pdInvoiceHeader.getExportResendPostingToAxapta(invoiceHeader.getID());
			if(ihList != null && !ihList.isEmpty())
				pdInvoiceHeader.export_AxaptaDK(ihList.get(0));
		}
	}
	public AbstractCustomerInvoiceGenerator getCig() {
		return cig;
	}
	/**
	 * Lets callers of the public helpers, such as updateHashMapTurnoverGroups or
	 * computeArTransactionDate, provide the generator without calling finalizeInvoiceHeader.
	 */
	public void setCig(AbstractCustomerInvoiceGenerator cig) {
		this.cig = cig;
	}


	/**
	 * Builds an open debit AR transaction for the invoice, adds a detail per map entry, sets
	 * exchange rate fields under the invoice currency module, then persists it.
	 */
	private void createARTransaction(InvoiceHeader invoiceHeader)
	throws ServerArchipelException {
		//invoice currency module
		boolean hasInvoiceCurrency = cig.getSettingOrModule().hasModule(ABSModules.INVOICECURRENCY);
		//rounding on invoice total needs its own turnover group
		if (cig.getSettingOrModule().getRoundTotalAmntInvoice() > 0) {
			// With rounding enabled, the plant must define a rounding turnover group; otherwise
			// the localized message is thrown as both text and detail. Setting the field here
			// makes rounding part of the map built below.
			tgRoundInvoiceAmnt = invoiceHeader.getInvoiceBusinessUnit().getPlant().getRoundAmntTurnoverGroup();
			if (tgRoundInvoiceAmnt == null) {
				throw new ServerArchipelException(res.getString("Turnover_Group_for_round"),res.getString("Turnover_Group_for_round"));
			}
		}
		ARTransaction arTransaction = new ARTransaction();
		arTransaction.setBusinessUnit(invoiceHeader.getInvoiceBusinessUnit());
		// The bill-to link uses the debtor, the delivery-to link uses the customer.
		arTransaction.setBillToCustomerLinK(new CustomerLink(invoiceHeader.getDebtor().getID()));
		arTransaction.setDelToCustomerLink(new CustomerLink(invoiceHeader.getCustomer().getID()));
		arTransaction.setArtransactionDate(computeArTransactionDate(invoiceHeader));
		arTransaction.setDebitCredit("D");
		arTransaction.setARTransactionType(cig.getInvoiceEntities().getInvARTransactionType());
		arTransaction.setCurrency(invoiceHeader.getCurrency());
		//create arTransaction for the prebilled amount
		double arAmount = invoiceHeader.getPreBilledAmount();
		// With credit squeeze posted to AR, the credit limit amount is added: prebilled 100.00
		// plus 5.00 gives 105.00, rounded to the currency's invoice decimals.
		if (cig.getSettingOrModule().isCreditSqueezeToAR()) {
			//credit squeeze
			arAmount += invoiceHeader.getCreditLimitAmount();
		}
		arTransaction.setAmount(ABSNumberUtils.round(arAmount, invoiceHeader.getCurrency().getInvoiceAmountDecimals()));
		arTransaction.setRoute(null);
		//payment type depends on the real collection type
		if (invoiceHeader.getRealCollectionType() == 1) {
			// Real collection type 1 maps to payment type 0; every other value maps to 1.
			arTransaction.setPaymenttype(0);
		} else {
			arTransaction.setPaymenttype(1);
		}
		arTransaction.setRemitIdentification(null);
		arTransaction.setInvoiceNumber(invoiceHeader.getInvoiceNumber());
		// A new transaction starts open with nothing applied against it.
		arTransaction.setTotalAppliedAmount(0.0);
		arTransaction.setIsOpen_YN(true);
		arTransaction.setRemark(null);
		arTransaction.setRemitBatch(null);
		arTransaction.setInvoiceHeader(invoiceHeader);
		arTransaction.setExportStatus(0);
		arTransaction.setParentARTransaction(null);
		// The process business unit is looked up for the invoice, with the customer's default
		// business unit as input; null falls back to that default unit.
		BusinessUnit processBU = pdInvoiceHeader.getProcessBUForARTransaction(invoiceHeader.getID(),true,invoiceHeader.getCustomer().getDefaultBU().getID());
		if (processBU == null) {
			processBU = invoiceHeader.getCustomer().getDefaultBU(); 
		}
		arTransaction.setProcessBusinessUnit(processBU);
		//setting details for arTransaction, one per turnover group and business unit
		if (invoiceHeader.getInvoiceLines() != null && !invoiceHeader.getInvoiceLines().isEmpty()) {
			// Built only when lines exist; otherwise the transaction is persisted without a detail
			// list set here.
			HashMap htable = createHashMapTurnoverGroups(invoiceHeader);		
			Iterator it;
			arTransaction.setAllARTransactionDetails(new ArrayList());	
			for (it = htable.keySet().iterator(); it.hasNext();) {
				String key=(String)it.next();
				double amount=(Double)htable.get(key);
				ARTransactionDetail arTransactionDetail = new ARTransactionDetail();
				arTransactionDetail.setArtransaction(arTransaction);
				//key is "turnoverGroupID||businessUnitID"
				arTransactionDetail.setTurnoverGroup(new TurnoverGroup(Long.parseLong(key.substring(0,key.indexOf("||")))));
				// The part after "||" (offset +2 skips both pipes) is the business unit: key
				// "12||3" yields turnover group 12 and business unit 3.
				arTransactionDetail.setBusinessUnit(new BusinessUnit(Long.parseLong(key.substring(key.indexOf("||") + 2))));
				arTransactionDetail.setAmount(ABSNumberUtils.round(amount, invoiceHeader.getCurrency().getInvoiceAmountDecimals()));
				//per detail calculate the amount in plant currency
					if (hasInvoiceCurrency) {
						//if plant has invoice currency, set Exchange rate value to the Exchange Rate of the Plant Currency
						Currency plantCountryCurrency = pdCurrency.getPlantCurrencyByBU(session.getCurrentBusinessUnit().getID());
						// Under the invoice currency module the already rounded amount is
						// multiplied by the session plant currency's rate and not rounded again,
						// e.g. 100.00 at rate 0.5 gives 50.0.
						arTransactionDetail.setAmountInPlantCurrency(arTransactionDetail.getAmount()*plantCountryCurrency.getExchangeRate());
					} else {
						// Otherwise the unrounded amount times the invoice currency's rate is
						// rounded to the invoice decimals.
						arTransactionDetail.setAmountInPlantCurrency(ABSNumberUtils.round((amount*invoiceHeader.getCurrency().getExchangeRate()), invoiceHeader.getCurrency().getInvoiceAmountDecimals()));
					}
				// Each detail is flagged 'I' so it is saved along with the new transaction.
				arTransactionDetail.setDbFlag('I');
				arTransaction.getAllARTransactionDetails().add(arTransactionDetail);
			}	
		}
		//Exchange rate if Plant has invoice currency
		if (hasInvoiceCurrency) {
			int exchangeRateDetermination = cig.getSettingOrModule().getIntSystemSetting("EXCHANGERATEDETERMINATION");
			int exchangeRateDateDetermination = cig.getSettingOrModule().getIntSystemSetting("EXCHRATEDATEDETERMINATION");
			// Date setting 0 uses the invoice date; any other value uses the day before the
			// invoice date.
			Date exchangeRateDate =  exchangeRateDateDetermination==0?invoiceHeader.getInvoiceDate():ABSDateUtils.getDatePlusDays(invoiceHeader.getInvoiceDate(),-1);
			//if plant has invoice currency, set Exchange rate value to the Exchange Rate of the Plant Currency
			Currency plantCountryCurrency = pdCurrency.getPlantCurrencyByBU(session.getCurrentBusinessUnit().getID());
			// Stays 1.0 if the currency pair lookup below returns nothing.
			double exchangeRate = 1.0;
			// The plant currency's own rate is used when determination is 0 or the transaction is
			// already in plant currency; otherwise a pair rate for the date is looked up.
			if (exchangeRateDetermination==0 || plantCountryCurrency.getID()==arTransaction.getCurrency().getID()) {
				exchangeRate = plantCountryCurrency.getExchangeRate();
			} else {
				//from perspective of the second currency, the most relevant exchange rate
				ArrayList exchangeRateValues = pdCurrencyExchangeRate.getExchangeRateForCurrenciesAndDate(arTransaction.getCurrency().getID(),plantCountryCurrency.getID(),exchangeRateDate);
				if (!exchangeRateValues.isEmpty()) {
					// The lookup list holds the rate at index 0 and its effective date at index 1;
					// that date replaces the computed one.
					exchangeRate = ((Double)exchangeRateValues.get(0)).doubleValue(); 
					//adjusting date as well to store with the arTransaction
					exchangeRateDate = ((Date)exchangeRateValues.get(1));
				}
			}
			arTransaction.setExchangeRate(exchangeRate);
			arTransaction.setExchangeRateDate(exchangeRateDate);
			arTransaction.setPlantCountryCurrency(plantCountryCurrency);
		}
		// Persists the transaction with its details; the generated ID only exists after this call,
		// which is why the debug log follows it.
		pdARTransaction.create(arTransaction);
		cig.getParentInvoiceGenerator().getLogger().debug("Created ARTransaction "+arTransaction.getID()+" for invoice "+invoiceHeader.getID());
	}
	

	// ****************************************************************
	// * private methods 
	// ****************************************************************

	// a) checking if all the prices for the lines are entered
	// b) if the all invoice line has the turnovergroup 
	private boolean checkPricesAndTurnoverGroups(
			AbstractCustomerInvoiceGenerator<?> customerInvoiceGenerator,
			InvoiceHeader invoiceHeader, boolean calledFromBatchDialog) throws ServerArchipelException {

		// Becomes true once any line has a non-zero value (adjustment amount if adjusted, else
		// amount); the whole check is bypassed with the HTS stock transactions module.
		boolean found = false;
		String taxDefinition = customerInvoiceGenerator.getSettingOrModule().getTaxDefinition();
		for (Iterator it = invoiceHeader.getInvoiceLines().iterator(); it.hasNext();) {

			InvoiceLine invLine = (InvoiceLine) it.next();
			// The first unpriced line stops the loop, so earlier zero lines may already have been
			// deleted from the database.
			if (invLine.getPrice() == -999) { // -999 - the value for the lines
												// without prices
				showInvoiceLineMessage(invoiceHeader, calledFromBatchDialog,
						invLine);
				return false;
			}
			//delete zero price lines
			if(cig.getSettingOrModule().isDeleteZeroLines() && !cig.getSettingOrModule().hasModule(ABSModules.HTSSTOCKTRANSACTIONS)){
				if (invLine.getAdjustmentReason() != null && invLine.getAdjustmentAmount()==0.0){
					 pdInvoiceLine.remove(invLine.getID());
					 it.remove();
				} else if(invLine.getAdjustmentReason() == null && invLine.getAmount()==0.0){
					 pdInvoiceLine.remove(invLine.getID());
					 it.remove();
				}				
			}
			// A line just deleted has zero value by the same test, so it never sets found.
			if (!found
					&& !cig.getSettingOrModule().hasModule(ABSModules.HTSSTOCKTRANSACTIONS)) {
				// look for any line with a value, instead of only positive lines
				if (invLine.getAdjustmentReason() != null) {
					found = invLine.getAdjustmentAmount() != 0;
				}else{
					found = invLine.getAmount() != 0;
				}
			}
			//invoicing with zero amount is permitted
			if(!found && cig.getSettingOrModule().isbFinalizeZeroAmount() &&
					!cig.getSettingOrModule().hasModule(ABSModules.HTSSTOCKTRANSACTIONS))
				found = true;
		}
		
		// During the loop found is also forced true when zero-amount finalization is allowed, but
		// only if at least one line exists; an invoice with no lines always fails here unless HTS
		// applies.
		if (!found && !cig.getSettingOrModule().hasModule(ABSModules.HTSSTOCKTRANSACTIONS)) {
			cig.parentInvoiceGenerator.writeErrorLOG(res
					.getString("Customer1")
					+ SPACE
					+ invoiceHeader.getCustomer().getNumber()
					+ POINTS
					+ SPACE
					+ res.getString("Invoice_has_no"));
			return false;
		}
			// US tax info and tax authorities are loaded once and shared by every line's DTO.
			if (cig.getSettingOrModule().isUseTurnoverGroup()) {
			TaxAuthoritiesDTO taxAuthoritiesUS = null;
			if(TAX_US.equals(taxDefinition)){
				pdInvoiceHeader.loadUSInfo(invoiceHeader);
				taxAuthoritiesUS = pdInvoiceHeader.getTaxAuthorities(invoiceHeader);
				
			}
			
			try {
				// determine turnover groups and tax groups per line
				TurnoverGroupForInvoiceLineProcessing turnoverGroupForInvoiceLineProcessing = Main.getBean(TurnoverGroupForInvoiceLineProcessing.class);
				for (Iterator it1 = invoiceHeader.getInvoiceLines().iterator(); it1.hasNext();) {
					InvoiceLine invLine = (InvoiceLine) it1.next();
					TurnoverGroupForInvoiceLineProcessingDTO data = new TurnoverGroupForInvoiceLineProcessingDTO();
					data.setInvoiceline(invLine);
					data.setTaxes(pdTaxGroup.loadTaxGroupsForCountry(invoiceHeader.getCustomer().getCountry().getID()));
					data.setTaxDefinitionUS("US".equals(taxDefinition));
					
					data.setCustomer(invoiceHeader.getCustomer());
					data.setCurrency(invoiceHeader.getCurrency());
					data.setTurnoverGroupObligated(true);
					data.setShouldDetermineTurnoverGroupOnCustomerLevel(true);
					data.setUpdateInvoiceLine(true);
					data.setTaxAuthoritiesUS(taxAuthoritiesUS);
					data.setLoadProduct(false);
					
		        	turnoverGroupForInvoiceLineProcessing.updateTurnoverGroupForInvoiceLine(data);
				}
			} catch (ServerArchipelException sae) {
				// The first line that fails stops processing; the error is logged with the
				// customer number and false makes the caller throw.
				customerInvoiceGenerator.writeErrorLOG(res.getString("Customer1")+ SPACE+ invoiceHeader.getCustomer().getNumber() 
						+ POINTS + SPACE	+ sae.getMessage());
				return false;
			}
		}
		return true;
	}

	/**
	 * Picks a log text by line type ID: 1, 2 and 5 log as a product, 3 and 4 as a weighing
	 * category; 26 and 27 are logged only from the batch dialog; other types log nothing.
	 */
	private void showInvoiceLineMessage(InvoiceHeader invoiceHeader,
			boolean calledFromBatchDialog, InvoiceLine invLine) {
		// log which line has no price, depending on the invoice line type
		long invoiceLineTyoeID = invLine.getInvoiceLineType().getID();

		if (invoiceLineTyoeID == 2L
				|| invoiceLineTyoeID == 5L
				|| invoiceLineTyoeID == 1L) {

			cig.parentInvoiceGenerator.writeErrorLOG(res.getString("Customer1")
					+ SPACE + invoiceHeader.getCustomer().getNumber() + POINTS
					+ SPACE + res.getString("Product") + SPACE + invLine.getCode()
					+ SPACE + res.getString("has_no_price"));
		} else if (invoiceLineTyoeID == 4L 
				|| invoiceLineTyoeID == 3L) {

			cig.parentInvoiceGenerator.writeErrorLOG(res.getString("Customer1")
					+ SPACE + invoiceHeader.getCustomer().getNumber() + POINTS
					+ SPACE + res.getString("Weighing_category") + SPACE
					+ invLine.getCode() + SPACE + res.getString("has_no_price"));
		}

		if (calledFromBatchDialog
				&& (invoiceLineTyoeID == 26L)) {
			// Type 26 lines are cast to InvoiceLineProduct to add the finishing method code to the
			// message.
			cig.parentInvoiceGenerator.writeErrorLOG(res.getString("Customer1")
					+ SPACE + invoiceHeader.getCustomer().getNumber() + POINTS
					+ SPACE + res.getString("Product") + SPACE + invLine.getCode()
					+ SPACE + res.getString("Finishing_Method") + SPACE
					+ ((InvoiceLineProduct) invLine).getFinishingMethod()
					.getCode() + SPACE + res.getString("has_no_price"));
		}

		if (calledFromBatchDialog
				&& (invoiceLineTyoeID == 27L)) {
			cig.parentInvoiceGenerator.writeErrorLOG(res.getString("Customer1")
					+ SPACE + invoiceHeader.getCustomer().getNumber() + POINTS
					+ SPACE + res.getString("Product") + SPACE + invLine.getCode()
					+ SPACE + res.getString("has_no_price"));
		}
	}
	
	/**
	 * Returns a map from "turnoverGroupID||businessUnitID" to summed amounts, plus credit squeeze
	 * and rounding entries under the session business unit.
	 */
	protected HashMap createHashMapTurnoverGroups(InvoiceHeader invoiceHeader) throws ServerArchipelException {
		//hashmap to save turnovergroups and its totals associated with the invoice
		boolean creditSqueezeToAR = cig.getSettingOrModule().isCreditSqueezeToAR();
		// Looked up before the null-lines check, but the missing-group exception below is only
		// reached when lines exist.
		TurnoverGroup tgCreditSqueeze = (TurnoverGroup)pdPlant.creditSqueezeTGOfBU(session.getCurrentBusinessUnit().getID());
		HashMap htable = new HashMap();
		if (invoiceHeader.getInvoiceLines() == null){
			return htable;
		}
		for (Iterator it = invoiceHeader.getInvoiceLines().iterator(); it.hasNext();) {// add up amount for each Turnover Group
			InvoiceLine invoiceLine = (InvoiceLine) it.next();
			// Type 15 lines without a turnover group and with zero amount are skipped; other lines
			// without a group are skipped by the check below.
			if (invoiceLine.getInvoiceLineType().getID() == 15L && invoiceLine.getTurnoverGroup()==null && invoiceLine.getAmount()==0) {
				continue;
			}
			//only extended lines with a turnover group are added
			if (invoiceLine.isExtend()) {
				if (invoiceLine.getTurnoverGroup()!=null){
					updateTGAmounts(htable, invoiceLine.getAmountPerCustomerTurnoverGroupAndBU(), invoiceLine.getAllInvoiceLineActivities(), invoiceLine.getTurnoverGroup().getID());
				}
			}
		}
		// Throws whenever credit squeeze to AR is on and the business unit has no such group, even
		// if the credit limit amount is zero.
		if(creditSqueezeToAR && tgCreditSqueeze==null) {
			throw new InvoiceGenerationException(res.getString("Turnover_Group_for"));
		}
		//credit squeeze into the credit squeeze turnover group
		if (tgCreditSqueeze != null && creditSqueezeToAR && invoiceHeader.getCreditLimitAmount() != 0) {
			//Add Credit Squeeze
			String creditSqueezeKey = tgCreditSqueeze.getID()+"||"+session.getCurrentBusinessUnit().getID();
			// Merges with any line total already under that key: existing 20.0 plus credit limit
			// 5.0 stores 25.0.
			Double amount = (Double)htable.get(creditSqueezeKey);
			if (amount == null) {
				amount = invoiceHeader.getCreditLimitAmount();
			} else {
				amount+=invoiceHeader.getCreditLimitAmount();
			}
			htable.put(creditSqueezeKey,amount);
		}
		//rounding on invoice total
		if (tgRoundInvoiceAmnt!=null && cig.getSettingOrModule().getRoundTotalAmntInvoice() > 0 && invoiceHeader.getRoundingAmount() != 0) {
			//Add into round total turnover group
			String roundKey = tgRoundInvoiceAmnt.getID()+"||"+session.getCurrentBusinessUnit().getID();
			// Rounding is added only when createARTransaction set the rounding group and the
			// invoice has a non-zero rounding amount.
			Double amount = (Double)htable.get(roundKey);
			if (amount == null) {
				amount = invoiceHeader.getRoundingAmount();
			} else {
				amount+=invoiceHeader.getRoundingAmount();
			}
			htable.put(roundKey,amount);
		}
		return htable;
	}
	
	/**
	 * Adds into a map supplied by the caller instead of building a new one, and takes the credit
	 * squeeze group from the invoice entities. Every extended line must have a turnover group
	 * here, the line list must be non-null, and the rounding group must be set when rounding
	 * applies.
	 */
	public void updateHashMapTurnoverGroups (HashMap htable , InvoiceHeader invoiceHeader) {
		for (Iterator it = invoiceHeader.getInvoiceLines().iterator(); it.hasNext();) {// add up amount for each Turnover Group
			InvoiceLine invoiceLine = (InvoiceLine) it.next();
			if (invoiceLine.getInvoiceLineType().getID() == 15L && 
				invoiceLine.getTurnoverGroup()==null && invoiceLine.getAmount()==0) {
				continue;
			}
			if (invoiceLine.isExtend()) {
				updateTGAmounts(htable, invoiceLine.getAmountPerCustomerTurnoverGroupAndBU(), invoiceLine.getAllInvoiceLineActivities(), invoiceLine.getTurnoverGroup().getID());
			}
		}
		
		/*
		 * Credit Squeeze
		 */
		boolean creditSqueezeToAR = cig.getSettingOrModule().isCreditSqueezeToAR();
		TurnoverGroup tgCreditSqueeze = cig.getInvoiceEntities().getTgCreditSqueeze();
		int roundTotalAmntInvoice = cig.getSettingOrModule().getRoundTotalAmntInvoice();

		//credit squeeze into the credit squeeze turnover group
		if (creditSqueezeToAR && invoiceHeader.getCreditLimitAmount() != 0) {
			//Add Credit Squeeze
			String creditSqueezeKey = tgCreditSqueeze.getID()+"||"+session.getCurrentBusinessUnit().getID();
			Double amount = (Double)htable.get(creditSqueezeKey);
			if (amount == null) {
				amount = invoiceHeader.getCreditLimitAmount();
			} else {
				amount+=invoiceHeader.getCreditLimitAmount();
			}
			htable.put(creditSqueezeKey,amount);
		}
		
		if(roundTotalAmntInvoice > 0 && invoiceHeader.getRoundingAmount() != 0) {
			//Add into round total turnover group
			String roundKey = tgRoundInvoiceAmnt.getID()+"||"+session.getCurrentBusinessUnit().getID();
			Double amount = (Double)htable.get(roundKey);
			if (amount == null) {
				amount = invoiceHeader.getRoundingAmount();
			} else {
				amount+=invoiceHeader.getRoundingAmount();
			}
			htable.put(roundKey,amount);
		}
		
	}
	
	/**
	 * A null line map adds nothing, even when activities exist. With activities, each activity
	 * amount goes under this turnover group and the activity's processing business unit; without
	 * them, the line map is merged key by key.
	 */
	protected void updateTGAmounts(HashMap tgTotalAmounts, Map<String,Double> tgLineAmounts, List invoiceLineActivities, long turnoverGroupID) {
		if (tgLineAmounts==null) {
			return;
		}
		Iterator it = tgLineAmounts.keySet().iterator();
		String key;
		Double amount ;
		Double totalAmount ;
		// Starts at the session business unit but is replaced by each activity's unit in the loop.
		long buID = session.getCurrentBusinessUnit().getID();
		if (invoiceLineActivities !=null && !invoiceLineActivities.isEmpty()){
			Iterator itILA = invoiceLineActivities.iterator();
			//all keys with the processing business unit of the activity
			while (itILA.hasNext()){
				InvoiceLineActivity ilA = (InvoiceLineActivity)itILA.next();
				buID = ilA.getProcessingBusinessUnit().getID();
				// A business unit ID of -1 or 0 is logged with line details and replaced by the
				// session business unit, so the amount is still counted.
				if (buID==-1 || buID==0){
					ExceptionHandlerServer.addToLogOnly("ILA with no bu attached !!!!" + ilA.getInvoiceLine() + ",linetype:" + ilA.getInvoiceLine().getInvoiceLineType() ); 
					if(ilA.getInvoiceLine() instanceof InvoiceLineProduct){
						ExceptionHandlerServer.addToLogOnly("ILA with no bu attached is a product invoiceline!!!! ProductCode "+((InvoiceLineProduct)ilA.getInvoiceLine()).getProduct().getCode() +", SizeCode "+((InvoiceLineProduct)ilA.getInvoiceLine()).getSizeDefinition().getCode()+" ,FinishingMethod "+ ((InvoiceLineProduct)ilA.getInvoiceLine()).getFinishingMethod().getCode());
					}else{
						ExceptionHandlerServer.addToLogOnly("ILA with no bu attached is not a product invoiceline!!!! InvoicelineNumber "+ ilA.getInvoiceLine().getLineNumber());
					}
					buID = session.getCurrentBusinessUnit().getID();
				}

	            if(tgTotalAmounts.get(turnoverGroupID+"||"+buID)!=null){
	            	// Activities sharing a unit accumulate: 10.0 and 5.0 for group 12 at unit 3
	            	// give "12||3" = 15.0.
	            	tgTotalAmounts.put(turnoverGroupID+"||"+buID,(ilA.getAmount()+(Double)tgTotalAmounts.get(turnoverGroupID+"||"+buID)));
	            }else{
	                tgTotalAmounts.put(turnoverGroupID+"||"+buID,ilA.getAmount());
	            }
			}
		}else{
			while (it.hasNext()) {
				
				key = (String)it.next();
				amount = tgLineAmounts.get(key);
				totalAmount = (Double)tgTotalAmounts.get(key);
				if (totalAmount == null) {
					totalAmount = amount;
				} else {
					totalAmount+=amount;
				}
				tgTotalAmounts.put(key,totalAmount);
			}
		}
	}

	/**
	 * With FILLARTRANSACTIONDATE above 0 the date is the end date, else the next period start
	 * date, else the invoice date; a setting of 0 or less always uses the invoice date.
	 */
	public final Date computeArTransactionDate(InvoiceHeader invoiceHeader) throws ServerArchipelException {
		Date arTransactionDate = invoiceHeader.getInvoiceDate();
		if (cig.getSettingOrModule().getIntSystemSetting("FILLARTRANSACTIONDATE")>0) {
			//use the end date of the invoiceheader when entered
			if (invoiceHeader.getEndDate()==null) {
				//otherwise the next period start date, if any
				if (invoiceHeader.getNextPeriodStartDate() == null) {
					arTransactionDate = invoiceHeader.getInvoiceDate();
				} else {
					arTransactionDate = invoiceHeader.getNextPeriodStartDate(); 
				}
			} else {
				arTransactionDate = invoiceHeader.getEndDate();
			}
		}
		return arTransactionDate;
	}
	
	//accept giro fields
	public void fillAcceptGiroFields(InvoiceHeader ih, AbstractCustomerInvoiceGenerator cig) throws ServerArchipelException {
		pdPlant.loadInfo(session.getCurrentBusinessUnit().getPlant());
		Country plantCountry = session.getCurrentBusinessUnit().getPlant().getCountry();
		pdCountry.loadInfo(plantCountry);
		Currency plantCurrency = plantCountry.getDefaultCurrency();
		AcceptGiroReferenceProcedures acceptGiroReferenceProcedures = Main.getBean(AcceptGiroReferenceProcedures.class);
		try {
			// An IOException from the procedure is printed and not rethrown, so finalization
			// continues without accept-giro fields.
			acceptGiroReferenceProcedures.fillAcceptGiroFields(res,ih, cig.getSettingOrModule().getAcceptGiroFormat(), cig.getParentInvoiceGenerator().getInvoiceLog().getLogProcessing(),plantCurrency);
		}catch (IOException e){
			e.printStackTrace();
		}
	}
}
