/*
 * Builds and saves one invoice for one client of a customer. processClient is the entry point: it
 * stores the run's shared state (invoice entities, the client parameters DTO, the
 * direct-from-batch flag), and loadInitialInfo loads billing data and the uninvoiced delivery
 * notes and lines through collect. fillCDNForLabels then sorts the notes into label and
 * special-charge lists, a header is created, and doGenerateInvoiceLines runs the line generator
 * beans in a fixed order. saveInvoiceHeaderAndLines persists the result. The generators receive
 * this instance and read or change its state through the public accessors, so
 * setCustomerInvoiceGenerator must be called before processClient.
 */
package obvatia.bl.invgen.cust;

import obvatia.bl.ABSModules;
import obvatia.bl.Main;
import obvatia.bl.billing.InvoiceFrequency;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.customer.Customer;
import obvatia.bl.delivery.Status;
import obvatia.bl.invgen.InvoiceEntities;
import obvatia.bl.invgen.InvoiceParametersForClientDTO;
import obvatia.bl.invgen.line.InvoiceLineCappedExcessAmounts;
import obvatia.bl.invgen.line.InvoiceLineMinimum;
import obvatia.bl.invgen.line.InvoiceLineResidentialLabels;
import obvatia.bl.invgen.line.InvoiceLineResidentialRent;
import obvatia.bl.invgen.line.InvoiceLineResidentialRepair;
import obvatia.bl.invgen.line.InvoiceLineResidentialWash;
import obvatia.bl.invgen.line.InvoiceLineSoilClean_Weighing;
import obvatia.bl.invgen.line.InvoiceLineSpecialCharge;
import obvatia.bl.invgen.line.InvoiceLineTaxes;
import obvatia.bl.invgen.line.sales.InvoiceLineSales;
import obvatia.bl.pwb.Client;
import obvatia.bl.pwb.ClientBillingInfo;
import obvatia.bl.pwb.ClientContactPerson;
import obvatia.bl.pwb.ClientDeliveryNote;
import obvatia.bl.pwb.ClientDeliveryNoteLine;
import obvatia.bl.pwb.ClientResident;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.bl.session.Session;
import obvatia.dal.applicationaccess.PDPrintQueueResidentialItem;
import obvatia.dal.customer.PDPaymentTerms;
import obvatia.dal.pwb.PDClientBillingInfo;
import obvatia.dal.pwb.PDClientContactPerson;
import obvatia.dal.pwb.PDClientDeliveryNote;
import obvatia.dal.pwb.PDClientDeliveryNoteLine;
import obvatia.dal.pwb.PDClientDeliveryNoteSpecCharge;
import obvatia.dal.pwb.PDClientInvoiceCategory;
import obvatia.dal.pwb.PDClientInvoiceCategoryCharge;
import obvatia.dto.invgen.InvoiceParametersForPeriodicalInvoiceDTO;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSStringUtils;
import obvatia.util.SessionCache;

import java.sql.Date;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope("prototype")
public class ClientInvoiceGenerator{
/**
 * The session is read once, when the instance is built, and its current language picks the locale
 * of the message bundle used in every log line below.
 */
private Session session= ServerSessionMgr.getCurrentSession();
private ABSResourceBundle res = ABSResourceBundle.getBundle("InvoiceGenerator_Res", ABSStringUtils.getLocale(session.getCurrentLanguage().getCode()));
	
	private  PDClientDeliveryNoteLine pdClientDeliveryNoteLine;
	private  PDClientDeliveryNote pdClientDeliveryNote;
	private  PDClientContactPerson pdClientContactPerson;
	private  PDClientInvoiceCategory pdClientInvoiceCategory;
	private  PDClientBillingInfo pdClientBillingInfo;
	private  PDPaymentTerms pdPaymentTerms;
	
	private  InvoiceHeader invoiceHeader;
	private  InvoiceEntities invoiceEntities;
	
	/**
	 * Counter handed out by incrementCrtTemporarDummyID; loadInitialInfo resets it to 1 for each
	 * client.
	 */
	private  long crtTemporarDummyID = 1L;
	
	/**
	 * Used by fillClientInvoiceHeaderInfo when the header is saved; set to the first weighing
	 * header dropped in fillCDNForLabels, or by the line generators through the setter.
	 */
	private  ClientDeliveryNote latestClientDeliveryNote;
	
	private  Customer customer;
	
	private  InvoiceParametersForClientDTO clientDTO;
	
	private  PDClientDeliveryNoteSpecCharge pdClientDeliveryNoteSpecCharge;
	private  PDClientInvoiceCategoryCharge pdClientInvoiceCategoryCharge;
	private PDPrintQueueResidentialItem pdPrintQueueResidential;
	/**
	 * True when the DTO carries an explicit list of client delivery notes (invoicing straight from
	 * a batch), false for a periodical run over a date range.
	 */
	private boolean isInvoiceDirectFromBatch;
	
	private AbstractCustomerInvoiceGenerator custInvGen;
	
	/**
	 * Returns null, with nothing saved, when no lines were generated, when header creation returns
	 * null, or when direct finalization fails; only a saved invoice updates the parent generator's
	 * counters.
	 */
	protected InvoiceHeader  saveInvoiceHeaderAndLines() throws ServerArchipelException {
		InvoiceHeaderCreator invoiceHeaderCreator = Main.getBean(InvoiceHeaderCreator.class);
		if(invoiceHeader.getInvoiceLines() == null || invoiceHeader.getInvoiceLines().isEmpty()){
			custInvGen.writeErrorLOG(res.getString("msgClient") + " " + clientDTO.getClient().getClientNumber() + ", " + res.getString("no_invoice_created") +", " + res.getString("nothing_found_to"));
			return null;
		}else{
			invoiceHeaderCreator.fillClientInvoiceHeaderInfo(invoiceHeader, latestClientDeliveryNote, clientDTO.getClient() , customer, clientDTO.getClientContactPerson());
			
			// Status key "2" is set only on the direct path and before saving; processClient gives
			// periodical invoices key "1" instead.
			if(isInvoiceDirectFromBatch){//direct
				invoiceHeader.setStatus(invoiceEntities.getStatusInvoice().get("2"));
			}
			invoiceHeader = invoiceHeaderCreator.createInvoiceHeaderAndLinesEU(invoiceHeader, invoiceEntities,custInvGen, null);
			if(invoiceHeader==null) return null;
			else{
				if(isInvoiceDirectFromBatch){
					try{
						FinalizeDirectInvoiceEU finalizeDirectInvoiceEU = Main.getBean(FinalizeDirectInvoiceEU.class);
						finalizeDirectInvoiceEU.finalizeInvoiceHeader(custInvGen, invoiceHeader, true);
					}catch (ServerArchipelException ex) {
						// A failed direct finalization records every batch of this client's
						// delivery notes as not invoiced and returns before the source rows are
						// marked invoiced.
						setBatchesNotInvoices();
						return null;
					}
				}
			}
			boolean settingStoreTestInvoiceJob = custInvGen.getSettingOrModule().getBooleanSystemSetting("STORETESTINVINVOICEJOB");
			// Source rows are marked invoiced only for non-revenue invoices, and during a
			// simulation job only when the STORETESTINVINVOICEJOB setting is on. Example:
			// simulation job with the setting off leaves the notes uninvoiced, so a real run can
			// pick them up again.
			if(!clientDTO.isGenerateRevenueInvoices() && (!custInvGen.getInvoiceEntities().isSimulationJob() || settingStoreTestInvoiceJob))
				updateProcessedInvoiceEntities(invoiceEntities.getProcessedInvoiceEntities());
			custInvGen.writeMessageLOG(res.getString("msgInvCreatedClient") + " " + invoiceHeader.getInvoiceHeaderClient().getClient().getClientNumber() + ", " + res.getString("invoice_amount")+ " "+ invoiceHeader.getPreBilledAmount()+ ".");
			custInvGen.writeMessageLOG("\r\n");
			custInvGen.writeMessageLOG("\r\n");
			//actualizare nr de facturi generate, incrementare
			custInvGen.getParentInvoiceGenerator().incrementNoOfInvoicesGenerated();
			custInvGen.getParentInvoiceGenerator().incrementGeneratedAmount(invoiceHeader.getPreBilledAmount());
			// Revenue invoices skip the invoiced marking above but are collected in the entities'
			// created-invoice list.
			if(clientDTO.isGenerateRevenueInvoices()) invoiceEntities.getInvoiceCreated().add(invoiceHeader);
			return invoiceHeader;
		}
	}
	
	/**
	 * Merges the batch of each of this client's delivery notes into the DTO's not-invoiced list,
	 * keeping existing entries and skipping duplicates; it reads the explicit note list, so it
	 * only works on the direct path where that list is non-null.
	 */
	private void setBatchesNotInvoices(){
		ArrayList batchesNotInvoiced = clientDTO.getBatchesNotInvoiced();
		if(batchesNotInvoiced==null) batchesNotInvoiced = new ArrayList();
		for(int i=0;i<clientDTO.getClientDeliveryNotesPerClient().size();i++){
			ClientDeliveryNote cdn = (ClientDeliveryNote)clientDTO.getClientDeliveryNotesPerClient().get(i);
			if(!batchesNotInvoiced.contains(cdn.getBatch()))
				batchesNotInvoiced.add(cdn.getBatch());
		}
		clientDTO.setBatchesNotInvoiced(batchesNotInvoiced);
	}
	
	/**
	 * Fills the header with lines; rent lines are periodic and are left out when invoicing
	 * directly from a batch.
	 */
	protected void doGenerateInvoiceLines() throws ServerArchipelException{
		if(!isInvoiceDirectFromBatch) {//the order is important -- DO NOT INTERCHANGE
			InvoiceLineResidentialRent invoiceLineRent = Main.getBean(InvoiceLineResidentialRent.class);
			invoiceLineRent.doGeneratePeriodicalLines(custInvGen,this,invoiceHeader);
		}
		
		InvoiceLineSoilClean_Weighing invoiceLineSoilClean = Main.getBean(InvoiceLineSoilClean_Weighing.class);
		invoiceLineSoilClean.doGenerateResidentialLines(custInvGen, this, invoiceHeader, invoiceEntities);

		InvoiceLineResidentialWash invoiceLineWash = Main.getBean(InvoiceLineResidentialWash.class);
		invoiceLineWash.doGenerateDirectLines(this, invoiceHeader, invoiceEntities);
		
		InvoiceLineSales invoiceLineSales = Main.getBean(InvoiceLineSales.class);
		invoiceLineSales.doGenerateResidentialLines(custInvGen, this, invoiceHeader, invoiceEntities);
		
		InvoiceLineResidentialLabels invoiceLineLabels = Main.getBean(InvoiceLineResidentialLabels.class);
		invoiceLineLabels.doGenerateDirectLines(custInvGen, this, invoiceHeader);
		
		InvoiceLineSpecialCharge invoiceLineSpecialCharge = Main.getBean(InvoiceLineSpecialCharge.class);
		invoiceLineSpecialCharge.doGenerateResidentialClientInvoiceLines(custInvGen, this, invoiceHeader, invoiceEntities);
		
	// Repair lines need the PWBREPAIR module, residential settings on the customer with repair
	// allowed (non-zero), and invoice line type 6 defined; a missing settings object simply skips
	// them.
	if( custInvGen.hasModule(ABSModules.PWBREPAIR) && invoiceHeader.getCustomer().getCustomerResidentialSettings()!=null
			&&invoiceHeader.getCustomer().getCustomerResidentialSettings().getAllowRepair() !=0
			&& custInvGen.isInvoiceLineTypeDefined(6)){
			InvoiceLineResidentialRepair invoiceResidentialRepair = Main.getBean(InvoiceLineResidentialRepair.class);
			invoiceResidentialRepair.doGeneratePeriodicalLines(invoiceHeader,clientDTO.getClient().getID());
		}

		// Taxes are attached after all charge lines above exist; the capped-excess credit line and
		// the minimum line follow, and the per-line TAX lines are built last, after both.
		InvoiceLineTaxes invoiceLineTaxes = Main.getBean(InvoiceLineTaxes.class);
		invoiceLineTaxes.attachTaxesToInvoiceLinesEU(custInvGen, invoiceHeader, invoiceEntities);
		
		InvoiceLineCappedExcessAmounts invoiceLineCappedExcess = Main.getBean(InvoiceLineCappedExcessAmounts.class);
		invoiceLineCappedExcess.createCreditLine(custInvGen, invoiceHeader);
		InvoiceLineMinimum invoiceLineMinimum = Main.getBean(InvoiceLineMinimum.class);
		invoiceLineMinimum.doGenerateResidentialLine(custInvGen,invoiceHeader,null,invoiceEntities);
		//TAX by Invoice Line
		invoiceLineTaxes.createTAXInvoiceLinesForClientInvoice(custInvGen,invoiceHeader);
	}
	
    /**
     * Copies the run's start and end dates into the parameters before the header is built from
     * them, and keeps the new header in the field as well as returning it.
     */
    protected InvoiceHeader createInvoiceHeader(AbstractCustomerInvoiceGenerator<?> custInvGen, InvoiceParametersForClientDTO parameters, Customer customer, InvoiceHeaderCreator invoiceHeaderCreator, InvoiceFrequency invoiceFrequency) throws ServerArchipelException {
		parameters.setStartDate(invoiceEntities.getStartDate());
		parameters.setEndDate(invoiceEntities.getEndDate());
		invoiceHeader = invoiceHeaderCreator.createClientInvoiceHeader(custInvGen, customer, parameters, invoiceFrequency);
		return invoiceHeader;
	}
	
	/**
	 * Loads one source collection for the current client from its DAO. Requires clientDTO's client
	 * and the customer to be set, so it is only usable after loadInitialInfo has assigned them; an
	 * unhandled collection name throws IllegalArgumentException.
	 */
	public List<?> collect(ClientCollection name) throws ServerArchipelException {
		Client client=clientDTO.getClient();
		Date startDate = custInvGen.getInvoiceEntities().getStartDate();
		Date endDate = custInvGen.getInvoiceEntities().getEndDate();
		boolean checkInvoicedBU = custInvGen.getSettingOrModule().isCheckInvoicedBU();
		int clientInvoicedBasedOn=custInvGen.getSettingOrModule().getIntSystemSetting("CLIENTINVOICEDBASEDON");
		// -1 stands for "no business unit filter" when the invoiced-BU check is off; with the
		// check on, the DTO must carry an invoice BU or this line fails.
		long invoiceBuId = checkInvoicedBU ? clientDTO.getInvoiceBU().getID() : -1L;

		// Either module switches the delivery note queries to their capped-client variants.
		boolean customerIsCappedClientInvoice = custInvGen.hasModule(ABSModules.CAPPEDCLIENTINVOICES) || custInvGen.hasModule(ABSModules.CLIENTCEILINGAMOUNT);
		// Forecast generation is false when there is no global parameter; when there is one it is
		// assumed to be the periodical parameters DTO.
		boolean tgForecastGen = custInvGen.getGlobalParam()!=null && ((InvoiceParametersForPeriodicalInvoiceDTO)custInvGen.getGlobalParam()).isTgForecastGen();
		
		switch (name) {
			case CLIENTDELIVERYNOTELINES:
				// Direct runs query by the explicit note list and ignore the date range, BU and
				// customer filters.
				if(isInvoiceDirectFromBatch)
					return pdClientDeliveryNoteLine.getNotInvoicedLinesDirect(clientDTO.getClientDeliveryNotesPerClient(), tgForecastGen);
				else
					if(customerIsCappedClientInvoice)
						return pdClientDeliveryNoteLine.getNotInvoicedLinesForCappedClient(invoiceBuId, customer.getID(), client.getID(), startDate, endDate, tgForecastGen, clientInvoicedBasedOn);
					else
						return pdClientDeliveryNoteLine.getNotInvoicedLines(invoiceBuId, customer.getID(), client.getID(), startDate, endDate, tgForecastGen, clientInvoicedBasedOn);
			case CLIENTDELIVERYNOTES:
				if(isInvoiceDirectFromBatch)
					return pdClientDeliveryNote.getNotInvoicedClientDelNotesDirect(clientDTO.getClientDeliveryNotesPerClient(), tgForecastGen);
				else
					if(customerIsCappedClientInvoice)
						return pdClientDeliveryNote.getNotInvoicedClientDelNotesForCappedClient(invoiceBuId, customer.getID(), client.getID(), startDate, endDate, tgForecastGen, false);
					else
						return pdClientDeliveryNote.getNotInvoicedClientDelNotes(invoiceBuId, customer.getID(), client.getID(), startDate, endDate, 1, tgForecastGen);
			// The print queue is filtered by BU only when the BU check is on, and by the label
			// note list built in fillCDNForLabels.
			case PRINTQUEUERESIDENTIAL: 
				return pdPrintQueueResidential.getLinesToInvoice(checkInvoicedBU?clientDTO.getInvoiceBU():null, clientDTO.getClientDelNoteForLabels(), false);
			case CLIENTDELIVERYNOTESPECIALCHARGE:
				// Reads the invoice BU and the special-charge note list prepared in
				// fillCDNForLabels; it is only called once that list is filled.
				return pdClientDeliveryNoteSpecCharge.getLinesToInvoice(clientDTO.getInvoiceBU(), clientDTO.getClientDelNoteForSpCharges(), false, 1, true);
			case SPECIALCHARGEPERINVCATEGORY:
				// Depends on loadInitialInfo having replaced and loaded the client's billing info
				// and invoice category.
				return pdClientInvoiceCategoryCharge.getLinesToInvoice(clientDTO.getClient().getBillingInfo().getInvoiceCategory().getID());
				
			default:
				throw new IllegalArgumentException("Collection " + name + " not implemented!!! Check " + getClass().getName() + ".collect method");
		}
	}


	/**
	 * Runs the whole flow for one client and returns the saved header, or null when
	 * saveInvoiceHeaderAndLines produced no invoice.
	 */
	public InvoiceHeader processClient(Client client, InvoiceEntities invoiceEntities, InvoiceParametersForClientDTO parameters) throws ServerArchipelException {
		try {
			this.invoiceEntities=invoiceEntities;
			this.clientDTO=parameters;
			// The customer generator gets the same entities so collect and the line generators
			// read the same period dates.
			this.custInvGen.setInvoiceEntities(invoiceEntities);
			isInvoiceDirectFromBatch = clientDTO.getClientDeliveryNotesPerClient()!=null;
			// Must precede loadInitialInfo, because collect and fillCDNForLabels read the client
			// from the DTO.
			clientDTO.setClient(client);
			loadInitialInfo(client);
			// Publishes the customer generator in the session cache for code run during this
			// client; the finally block clears it even when an exception escapes.
			SessionCache.setSessionVariable(AbstractCustomerInvoiceGenerator.class, "CustomerInvoiceGenerator", custInvGen);
			InvoiceHeaderCreator invoiceHeaderCreator = Main.getBean(InvoiceHeaderCreator.class);
			// Direct runs use the entities' direct frequency; periodical runs take it from the
			// global periodical parameters.
			invoiceHeader = createInvoiceHeader(custInvGen, this.clientDTO, this.customer, invoiceHeaderCreator, 
					isInvoiceDirectFromBatch ? 
							invoiceEntities.getDirectInvoiceFrequency()
							: ((InvoiceParametersForPeriodicalInvoiceDTO)custInvGen.getGlobalParam()).getInvoiceFrequency());
			if(!isInvoiceDirectFromBatch){
				invoiceHeader.setStatus(invoiceEntities.getStatusInvoice().get("1"));
			}
			doGenerateInvoiceLines();
			invoiceHeader = saveInvoiceHeaderAndLines();
		}finally{
			SessionCache.setSessionVariable(AbstractCustomerInvoiceGenerator.class, "CustomerInvoiceGenerator", null);
		}//finally
		return invoiceHeader;
	}
	
	/**
	 * Resets per-client state and loads everything the line generators read from the DTO; it must
	 * run before the header is created.
	 */
	private void loadInitialInfo(Client client) throws ServerArchipelException
	{
		crtTemporarDummyID = 1L;
		latestClientDeliveryNote = null;
		customer = client.getCustomer();
		// Contact person lookup uses type -1; the result may be null, which skips the e-mail merge
		// below.
		ClientContactPerson clientContactPerson = this.pdClientContactPerson.getContactPersonForType(client.getID(), -1);
		// A fresh billing info object replaces whatever the client held, so the data comes from
		// this load.
		client.setBillingInfo(new ClientBillingInfo(client.getID()));
		pdClientBillingInfo.loadInfo(client.getBillingInfo());
		pdClientInvoiceCategory.loadInfo(client.getBillingInfo().getInvoiceCategory());
		if(client.getBillingInfo()!=null && client.getBillingInfo().getInvoiceCategory()!=null 
				&& client.getBillingInfo().getInvoiceCategory().getPaymentTerms()!=null){
			// Payment terms are loaded only when the invoice category references one.
			pdPaymentTerms.loadInfo(client.getBillingInfo().getInvoiceCategory().getPaymentTerms());
		}
		if(clientContactPerson != null) {
			String eMail = null;
			// Sending by e-mail is coded as 1. The address list is rebuilt and written back to the
			// contact person, overwriting its own address.
			if(client.getBillingInfo().getSendInvoiceBy()==1) {
				eMail = client.getEmail();
			}
			if(clientContactPerson.getSendInvoiceBy()==1 && clientContactPerson.getEmail() != null) {
				// Example: client address a with billing by e-mail and contact address b with
				// e-mail sending gives "a;b"; billing not by e-mail gives "b"; neither gives null.
				eMail = (eMail == null || eMail.isEmpty()) ? clientContactPerson.getEmail() : eMail + ";" + clientContactPerson.getEmail();
			}
			clientContactPerson.setEmail(eMail);
		}
		clientDTO.setClientContactPerson(clientContactPerson);
		// Lines and headers are loaded before fillCDNForLabels, which sorts them; the label and
		// special-charge lists are cleared first so nothing from a previous client remains.
		this.clientDTO.setCdnLines((ArrayList<ClientDeliveryNoteLine>)this.collect(ClientCollection.CLIENTDELIVERYNOTELINES));
		this.clientDTO.setCdnHeaders((ArrayList<ClientDeliveryNote>)this.collect(ClientCollection.CLIENTDELIVERYNOTES));
		this.clientDTO.setClientDelNoteForLabels(null);
		this.clientDTO.setClientDelNoteForSpCharges(null);
		// Only residential clients with a category pass its ID on to the DTO.
		if(client instanceof ClientResident cr && cr.getClientCategory()!=null)
			this.getInvoiceParametersForClientDTO().setClientCategoryID(cr.getClientCategory().getID());
		fillCDNForLabels();
	}
	
	
	/**
	 * Post-increment: the first call after a reset returns 1, the next 2.
	 */
	public long incrementCrtTemporarDummyID() {return crtTemporarDummyID++;}
	public ClientDeliveryNote getLatestClientDeliveryNote() { return latestClientDeliveryNote;}
	
	public void setLatestClientDeliveryNote(ClientDeliveryNote latestClientDeliveryNote) {this.latestClientDeliveryNote = latestClientDeliveryNote;}
	
	public Customer getCustomer(){return this.customer;}

	public InvoiceParametersForClientDTO getInvoiceParametersForClientDTO() {return this.clientDTO;}
	
	/**
	 * Marks each processed collection as invoiced through its DAO; a null collection is skipped,
	 * so only the kinds actually used are touched.
	 */
	protected void updateProcessedInvoiceEntities(ProcessedCustomerCollections processedInvoiceEntities) throws ServerArchipelException {
		if(processedInvoiceEntities.getProcessedCDN()!=null){ 
			pdClientDeliveryNote.setNotesToInvoiced(processedInvoiceEntities.getProcessedCDN());
		}
		if(processedInvoiceEntities.getProcessedCDNLines()!=null){ 
			pdClientDeliveryNoteLine.setLinesToInvoiced(processedInvoiceEntities.getProcessedCDNLines());
		}
		if(processedInvoiceEntities.getProcessedLabelResidential()!=null) {
			pdPrintQueueResidential.setLinesToInvoiced(processedInvoiceEntities.getProcessedLabelResidential());
		}
		if(processedInvoiceEntities.getProcessedCDNSPCharges()!=null) {
			pdClientDeliveryNoteSpecCharge.setLinesToInvoiced(processedInvoiceEntities.getProcessedCDNSPCharges());
		}

	}
	
	public void setCustomerInvoiceGenerator(AbstractCustomerInvoiceGenerator custInvGen){
		this.custInvGen=custInvGen;
	}

	public AbstractCustomerInvoiceGenerator getCustomerInvoiceGenerator() {
		return custInvGen;
	}
	
	@SuppressWarnings("unchecked")
	private void fillCDNForLabels() throws ServerArchipelException {
		// Labels are invoiced when the category flag equals 1, weight when its value equals
		// exactly 1.00.
		boolean isInvoicingLabels = clientDTO.getClient().getBillingInfo().getInvoiceCategory().getInvoiceLabels() == 1 ;
		boolean isInvoicingWeight = clientDTO.getClient().getBillingInfo().getInvoiceCategory().getInvoiceWeight() == 1.00d;

		//1. if labels, party charges, sp charges need to be calculated, load the CDN - first, from par - for sp chargres is also required all cdns with lines   
		if( custInvGen.hasModule(ABSModules.CAPPEDCLIENTINVOICES) || custInvGen.hasModule(ABSModules.CLIENTCEILINGAMOUNT) ){
			long invoiceBuId = custInvGen.getSettingOrModule().isCheckInvoicedBU() ? clientDTO.getInvoiceBU().getID() : -1L;
			Date startDate = custInvGen.getInvoiceEntities().getStartDate();
			Date endDate = custInvGen.getInvoiceEntities().getEndDate();
			// Capped clients start the label list from a separate query over the period, instead
			// of only the notes found below.
			clientDTO.setClientDelNoteForLabels(pdClientDeliveryNote.getNotInvoicedClientDelNotesForCappedClient(invoiceBuId, customer.getID(), clientDTO.getClient().getID(), startDate, endDate, false, true));
		}
		//from local
		if(clientDTO.getCdnLines() !=null && ( custInvGen.isInvoiceLineTypeDefined(27) || custInvGen.isInvoiceLineTypeDefined(16) )) {
			for(Iterator it = clientDTO.getCdnLines().iterator();it.hasNext();){
				ClientDeliveryNoteLine cdnl = (ClientDeliveryNoteLine)it.next();
				// Each note is bound to the current client so the invoice-category checks below
				// read that client's billing info.
				cdnl.getClientDeliveryNote().setClient(clientDTO.getClient());
				if(!clientDTO.getClientDelNoteForLabels().contains(cdnl.getClientDeliveryNote()) && isInvoicingLabels) clientDTO.getClientDelNoteForLabels().add(cdnl.getClientDeliveryNote());
				// Lines add their note to the special-charge list when the category's invoice-to
				// value is anything but 0.
				if(cdnl.getClientDeliveryNote().getClient().getBillingInfo().getInvoiceCategory().getInvoiceTo() != 0 && !clientDTO.getClientDelNoteForSpCharges().contains(cdnl.getClientDeliveryNote())) clientDTO.getClientDelNoteForSpCharges().add(cdnl.getClientDeliveryNote());
			}
			
			//not direct: also add this client's delivery notes found in the customer's delivery note lines
			if(!isInvoiceDirectFromBatch){
				ArrayList<ClientDeliveryNoteLine> cdnLinesForCustomer = (ArrayList<ClientDeliveryNoteLine>)custInvGen.getInitialCollection(CustomerCollection.CLIENTDELIVERYNOTELINES);
				for(Iterator it = cdnLinesForCustomer.iterator(); it.hasNext();){
					ClientDeliveryNoteLine cdnl =  (ClientDeliveryNoteLine)it.next();
					// Customer-level lines count only when their note belongs to this client; the
					// contains check prevents duplicates.
					if(cdnl.getClientDeliveryNote().getClient().getBillingInfo().getInvoiceCategory().getInvoiceTo() != 0 && clientDTO.getClient().equals(cdnl.getClientDeliveryNote().getClient()) && !clientDTO.getClientDelNoteForSpCharges().contains(cdnl.getClientDeliveryNote())) clientDTO.getClientDelNoteForSpCharges().add(cdnl.getClientDeliveryNote());//sp charges collection
				}
			}
		}
		if(clientDTO.getCdnHeaders() !=null ) {
			for(Iterator it = clientDTO.getCdnHeaders().iterator();it.hasNext();){
				ClientDeliveryNote cdn = (ClientDeliveryNote)it.next();
				cdn.setClient(clientDTO.getClient());
				//labels
				if(custInvGen.isInvoiceLineTypeDefined(27) && !clientDTO.getClientDelNoteForLabels().contains(cdn) && isInvoicingLabels) clientDTO.getClientDelNoteForLabels().add(cdn);
				//sp charges
				if(clientDTO.getClient().getBillingInfo().getInvoiceCategory().getInvoiceTo() == 1 && !clientDTO.getClientDelNoteForSpCharges().contains(cdn))	clientDTO.getClientDelNoteForSpCharges().add(cdn);
				//keep only client delivery note headers with a weighing category set, when weight is invoiced
				if(cdn.getWeighingCategory()==null || !custInvGen.isInvoiceLineTypeDefined(3) || !isInvoicingWeight){
					// Removing through the iterator keeps the loop valid. Example: weight not
					// invoiced, so every header is dropped and the first one becomes
					// latestClientDeliveryNote.
					it.remove();
					if(latestClientDeliveryNote==null) latestClientDeliveryNote = cdn;
				}
			}
		}
		
		//2. smart labels
		if(custInvGen.isInvoiceLineTypeDefined(27)) clientDTO.setPrintResidentialLabelLines((ArrayList)this.collect(ClientCollection.PRINTQUEUERESIDENTIAL));
		
		//3. special charge per header and per line
		if(custInvGen.isInvoiceLineTypeDefined(16)){
			// An empty special-charge list takes every label note; otherwise label notes are added
			// only when invoice-to is 1.
			if(clientDTO.getClientDelNoteForSpCharges().isEmpty()) {
				clientDTO.getClientDelNoteForSpCharges().addAll(clientDTO.getClientDelNoteForLabels());
			}else {
				for(Iterator it = clientDTO.getClientDelNoteForLabels().iterator();it.hasNext();){
					ClientDeliveryNote cdn = (ClientDeliveryNote)it.next();
					if(clientDTO.getClient().getBillingInfo().getInvoiceCategory().getInvoiceTo() == 1 && !clientDTO.getClientDelNoteForSpCharges().contains(cdn))	clientDTO.getClientDelNoteForSpCharges().add(cdn);
				}
			}
			// Per-note special charges are loaded only when delivery note lines were found;
			// per-category charges are loaded whenever type 16 is defined.
			if(clientDTO.getCdnLines()!=null) clientDTO.setClientDelNoteSpCharges((ArrayList) this.collect(ClientCollection.CLIENTDELIVERYNOTESPECIALCHARGE));
			clientDTO.setSpChargesPerInvCategory((ArrayList) this.collect(ClientCollection.SPECIALCHARGEPERINVCATEGORY));
		}
	}

	

	
}
