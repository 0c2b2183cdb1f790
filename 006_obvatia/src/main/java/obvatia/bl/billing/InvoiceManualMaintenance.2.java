package obvatia.bl.billing;

import obvatia.bl.MethodObject;
import obvatia.bl.contract.ContractCustomer;
import obvatia.bl.contract.ContractsPerCustomer;
import obvatia.bl.customer.Address;
import obvatia.bl.customer.ContactPerson;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerBillingInfo;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.delivery.Status;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.pwb.Client;
import obvatia.bl.pwb.ClientContactPerson;
import obvatia.bl.pwb.ClientPrivatePerson;
import obvatia.bl.pwb.ClientResident;
import obvatia.bl.session.AppServerCache;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.bl.session.Session;
import obvatia.dal.contract.PDContractCustomer;
import obvatia.dal.contract.PDContractsPerCustomer;
import obvatia.dal.customer.PDAddress;
import obvatia.dal.customer.PDContactPerson;
import obvatia.dal.customer.PDCurrency;
import obvatia.dal.customer.PDCustomer;
import obvatia.dal.customer.PDCustomerActivities;
import obvatia.dal.customer.PDCustomerBillingInfo;
import obvatia.dal.customer.PDDeliveryPoint;
import obvatia.dal.customer.PDPaymentTerms;
import obvatia.dal.plant.PDBusinessUnit;
import obvatia.dal.pwb.PDClient;
import obvatia.dal.pwb.PDClientBillingInfo;
import obvatia.dal.pwb.PDClientContactPerson;
import obvatia.dal.pwb.PDClientInvoiceCategory;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSCalendar;
import obvatia.util.ABSDateUtils;
import java.sql.Date;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope("prototype")
public class InvoiceManualMaintenance implements MethodObject {

	private PDCustomer 					pdCustomer;
	private PDCustomerBillingInfo 		pdCustomerBillingInfo;
	private PDContactPerson 				pdContactPerson;
	private PDContractsPerCustomer 		pdContractsPerCustomer;
	protected PDClientContactPerson 		pdClientContactPerson;
	protected PDClient 					pdClient;
	protected PDClientBillingInfo 		pdClientBillingInfo;	
	protected PDClientInvoiceCategory 	pdClientInvoiceCategory;
	protected PDDeliveryPoint 			pdDeliveryPoint;
	private PDAddress 					pdAddress;
	private PDCustomerActivities			pdCustomerActivities;
	protected PDPaymentTerms 			pdPaymentTerms;
	protected PDBusinessUnit 			pdBusinessUnit;
	protected PDContractCustomer 			pdContractCustomer;
	protected PDCurrency 				pdCurrency;
	
	private Session session = ServerSessionMgr.getCurrentSession();
	protected boolean useLegalNameBillTo = true;
	private int roundTotalAmntInvoice;
	
	protected boolean hasInvoiceCurrency;
	private AppServerCache appServerCache;
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;
	public void fillManualInvoiceHeaderInfo(InvoiceHeader invoiceHeader, BusinessUnit invoiceBU) throws ServerArchipelException {
		
		Customer customer 						= invoiceHeader.getCustomer();					
		// Only the minimal debtor record is fetched. Just these fields are copied onto the
		// customer's debtor before anything reads them.
		Customer debtor 						= pdCustomer.getCustomerMinimalInfo(customer.getDebtor().getID());		
		customer.getDebtor().setEMail(debtor.getEMail());
		customer.getDebtor().setNumber(debtor.getNumber());
		// useLegalNameBillTo selects the debtor's legal name or its plain name for the bill-to
		// legal name. It starts as true.
		customer.getDebtor().setLegalName(useLegalNameBillTo ? debtor.getLegalName() : debtor.getName());
		customer.getDebtor().setPaymentType(debtor.getPaymentType());			
		CustomerBillingInfo cbi = null;
		
		// When the customer is its own debtor, the debtor's billing info object is loaded in
		// place. Later lines read payment terms from the debtor, so they see the loaded values.
		// Otherwise a fresh object is built for the debtor's ID.
		if(customer.getID()  == customer.getDebtor().getID() ){
			cbi=customer.getDebtor().getCustomerBillingInfo();
		}else{
			cbi=new CustomerBillingInfo(customer.getDebtor().getID());
		}
		
		pdCustomerBillingInfo.load(cbi);	
		// The rounding method is stored only when invoice currency handling is on.
		if(hasInvoiceCurrency){
			setRoundTotalAmntInvoice(customer);
		}
		Date sqlToday = new Date(ABSCalendar.getInstance().getTime().getTime());
		
		invoiceHeader.setOriginalCollectionType(customer.getPaymentMethod());				
		invoiceHeader.setExported(false);
		invoiceHeader.setEmailStatus(0);
		invoiceHeader.setInvoiceType(2);
		
		// With no business unit given, the unit from the debtor's activities is used. -1 means
		// none was found, and the debtor's default unit is used instead.
		if(invoiceBU == null){
			long invoiceBUID = pdCustomerActivities.getInvoiceBUForCustomer(customer.getDebtor().getID());
			if(invoiceBUID != -1){
				invoiceHeader.setInvoiceBusinessUnit(pdBusinessUnit.loadMinimalInfo(invoiceBUID));
			}else{
				invoiceHeader.setInvoiceBusinessUnit(pdBusinessUnit.loadMinimalInfo(customer.getDebtor().getDefaultBU().getID()));
			}
		}else{
			invoiceHeader.setInvoiceBusinessUnit(invoiceBU);
		}
		
		invoiceHeader.setDebtor(customer.getDebtor());								
		// The customer's own invoice address wins over the debtor's. The client branch also falls
		// back to this value.
		Address invAddress = customer.getInvoiceAddress()!=null ? customer.getInvoiceAddress() : customer.getDebtor().getInvoiceAddress();		
		
		int useBillToAddress = systemSettingsAndModulesMgr.getIntSettingValue(session.getCurrentBusinessUnit().getPlant(), "USBILLTOADDRESS");
		// Under settlement, the setting value 1 picks the visit address; any other value picks the
		// debtor's invoice address.
		if(isSettlementActive()){
			invoiceHeader.setAddress(useBillToAddress == 1 ? customer.getVisitAddress() : customer.getDebtor().getInvoiceAddress());
		}else{
			// The cost center's invoice address is used only when the customer is its own debtor;
			// otherwise the customer or debtor invoice address is used.
			if(invoiceHeader.getCostCenter() != null && invoiceHeader.getCostCenter().getInvoiceAddress() != null && invoiceHeader.getDebtor().getID() == invoiceHeader.getCustomer().getID()){
				invoiceHeader.setAddress(invoiceHeader.getCostCenter().getInvoiceAddress());	
			}else{
				invoiceHeader.setAddress(invAddress);
			}
			
		}
		
		invoiceHeader.setInvoiceFrequency(new InvoiceFrequency(200L));
		
		// take the customer's invoice comment when none is set and the comment is valid today
		if(invoiceHeader.getInvoiceComments() == null || "".equals(invoiceHeader.getInvoiceComments().trim())){
			CustomerBillingComment customerBillingComment = customer.getInvoiceComment();	
			if(customerBillingComment != null && customerBillingComment.getStartDate() != null &&  customerBillingComment.getEndDate() !=null &&
					customerBillingComment.getStartDate().before(sqlToday) && sqlToday.before(customerBillingComment.getEndDate())){				
					invoiceHeader.setInvoiceComments(customerBillingComment.getDescription());								
			}
		}
		
				
		long statusID = appServerCache.getStatusID("IN", "1", session.getLocale());		
		invoiceHeader.setStatus(new Status(statusID));
		invoiceHeader.setCurrency(customer.getCurrency());
		// A positive credit squeeze percentage takes precedence. Zero or less falls back to the
		// payment discount of the billing info's payment terms.
		if(cbi.getCreditSqueezePerc() > 0){
			invoiceHeader.setCreditLimitPerc(cbi.getCreditSqueezePerc());
		}else{	
		 	invoiceHeader.setCreditLimitPerc(cbi.getPaymentTerms().getPaymentDiscount());
		}
		
		invoiceHeader.setConvertedFromLegacy(false);
		// No cluster is set while settlement is active.
		invoiceHeader.setCluster(isSettlementActive() ? null : customer.getInvoiceCluster());		
		// Contract fields are filled only when contract usage is 1. Both lookups are made for the
		// invoice date.
		if(customer.getContractUsage() == 1){
			ContractsPerCustomer custContract 					=  pdContractsPerCustomer.getActiveContract(customer.getID(), invoiceHeader.getInvoiceDate());
			ContractCustomer custContractMasterAcc 				= pdContractCustomer.getActiveContractCustomer(customer.getID(), invoiceHeader.getInvoiceDate());
			
			if(custContractMasterAcc != null){
				//reference to the correct PO number
				if(systemSettingsAndModulesMgr.getIntSettingValue("SIMPLEINVOICEPO") == 0){
					invoiceHeader.setPurchaseOrder(custContractMasterAcc.getPurchaseOrder());
				}				
				invoiceHeader.setContractCode(custContractMasterAcc.getCode());		
												
				invoiceHeader.setContractStartDate(custContractMasterAcc.getStartDate());
				
				
				if(custContract != null){
					//take the earlier of the two end dates
					invoiceHeader.setContractEndDate(ABSDateUtils.compareSQLDates(custContractMasterAcc.getEndDate(), custContract.getDateInactive()) <= 0 ? custContractMasterAcc.getEndDate() : custContract.getDateInactive());					
				}else{
					invoiceHeader.setContractEndDate(custContractMasterAcc.getEndDate());

				}
				
			}else{
				if(systemSettingsAndModulesMgr.getIntSettingValue("SIMPLEINVOICEPO") == 0){
					invoiceHeader.setPurchaseOrder(null);
				}
				invoiceHeader.setContractCode(null);
				invoiceHeader.setContractStartDate(null);
				invoiceHeader.setContractEndDate(null);
				
			}
		}
		
		// The extra names follow the same source as the address: the debtor's when the customer
		// has no invoice address of its own.
		if(customer.getInvoiceAddress() == null){
			invoiceHeader.setExtraName1(customer.getDebtor().getExtraname1());
			invoiceHeader.setExtraName2(customer.getDebtor().getExtraname2());
		}else{
			invoiceHeader.setExtraName1(customer.getExtraname1());
			invoiceHeader.setExtraName2(customer.getExtraname2());
		}
		invoiceHeader.setParentInvoiceHeaderID(-999L);
		
		invoiceHeader.setPaymentDiscountDays(customer.getDebtor().getCustomerBillingInfo().getPaymentTerms().getDiscountDays());
		invoiceHeader.setNetPaymentDays(customer.getDebtor().getCustomerBillingInfo().getPaymentTerms().getNetPaymentDays());
		invoiceHeader.setDeliveryAddress(customer.getVisitAddress());
		invoiceHeader.setPaymentType(customer.getDebtor().getPaymentType());
		invoiceHeader.setPaymentDiscountDays(customer.getDebtor().getCustomerBillingInfo().getPaymentTerms().getDiscountDays());
		invoiceHeader.setPaymentTermsType(customer.getDebtor().getCustomerBillingInfo().getPaymentTerms().getPaymentTermType());
		// The description in the customer's language is tried first, then the session language,
		// and finally an empty string.
		if(customer.getDebtor().getCustomerBillingInfo().getPaymentTerms().getDescription(customer.getLanguage()) !=  null){
			invoiceHeader.setPaymentTermsDescription(changePaymentTermsDescValues(customer.getDebtor().getCustomerBillingInfo().getPaymentTerms().getDescription(customer.getLanguage()).toString(), invoiceHeader));
		}else if(customer.getDebtor().getCustomerBillingInfo().getPaymentTerms().getDescription(session.getCurrentLanguage()) != null){		
			invoiceHeader.setPaymentTermsDescription(changePaymentTermsDescValues(customer.getDebtor().getCustomerBillingInfo().getPaymentTerms().getDescription(session.getCurrentLanguage()).toString(), invoiceHeader));
		}else{
			invoiceHeader.setPaymentTermsDescription("");
		}
		invoiceHeader.setPaymentDiscount(customer.getDebtor().getCustomerBillingInfo().getPaymentTerms().getPaymentDiscount());
		invoiceHeader.setDiscountdays2(customer.getDebtor().getCustomerBillingInfo().getPaymentTerms().getDiscountDays2());
		invoiceHeader.setPaymentDiscount2(customer.getDebtor().getCustomerBillingInfo().getPaymentTerms().getPaymentDiscount2());
		
		if(isTaxDefinitionUS()) {
			InvoiceHeaderUS ihUS = new InvoiceHeaderUS();
			ihUS.setTaxStates(customer.getStates());
			ihUS.setTaxCity(customer.getCityTaxAuthority());
			ihUS.setTaxCounty(customer.getCountyTaxAuthority());
			invoiceHeader.setInvoiceHeaderUS(ihUS);
		}
		
		// Client invoices override the customer-level address, credit percentage, payment terms,
		// payment type and e-mail set above.
		if(invoiceHeader.getInvoiceHeaderClient() != null) {
			
			invoiceHeader.setDocumentType(3);
			Client client = invoiceHeader.getInvoiceHeaderClient().getClient();
			Address address = null;
			
			pdClient.loadClientExtraInfoForInvoicing(client);
			pdCustomer.loadCustomerResidentialSettings(customer);	
				
			ClientContactPerson clientContactPerson = null;
			
			clientContactPerson=pdClientContactPerson.getInvoiceContactPerson(client.getID());
						
			// A private-person client without a delivery point gets a placeholder address of "-"
			// for city and zip code, so the header always carries an address in that case.
			if(customer.getCustomerResidentialSettings().getCustomerClients() == 1 &&  
				  client instanceof ClientPrivatePerson  && ((ClientPrivatePerson)client).getDeliveryPoint() == null	){
			  address = new Address();
			  address.setCity("-");
			  address.setZipCode("-");
			  
		  }else{
			  
			  if(client.getBillingInfo().getSendInvoiceTo() == 0 ){ //invoice address of customer.
				  address = invAddress;
			  }else if(client.getBillingInfo().getSendInvoiceTo() == 1 && clientContactPerson != null){ //send to person
				  invoiceHeader.setContactPerson(new ContactPerson());
				  invoiceHeader.getContactPerson().setName(clientContactPerson.getName());
				  invoiceHeader.getContactPerson().setPhone(clientContactPerson.getPhone());
				  invoiceHeader.getContactPerson().setFax(clientContactPerson.getFax());
				  
				  address = clientContactPerson.getAddress();	
				  if(address == null){
					  address = invAddress;
				  }
			  }else if(client.getBillingInfo().getSendInvoiceTo() == 2 || (client.getBillingInfo().getSendInvoiceTo() == 1 && clientContactPerson  == null ) ){ 
				  //send to the delivery point, also when sending to a person without a contact person
				 
				  DeliveryPoint deliveryPoint = null;
				  // With customer clients set to 0, a resident client's delivery point comes from
				  // its department room's distribution point. With 1, a private person's own
				  // delivery point is used.
				  if(customer.getCustomerResidentialSettings().getCustomerClients() == 0 &&  client instanceof ClientResident) {
					  deliveryPoint = ((ClientResident)client).getDepartmentRoom().getDistributionPoint().getDeliveryPoint();				
				  }
				  
				  if(customer.getCustomerResidentialSettings().getCustomerClients() == 1 &&  client instanceof ClientPrivatePerson  ){
					  deliveryPoint = ((ClientPrivatePerson)client).getDeliveryPoint();				
				  }
				  
				  if(deliveryPoint != null){
					  
					  // The delivery point and its address are loaded before the address is read,
					  // so the header gets the full data.
					  pdDeliveryPoint.load(deliveryPoint);
					  pdAddress.loadInfo(deliveryPoint.getDeliveryAddress());
					  address = deliveryPoint.getDeliveryAddress();							  
				  }
			  }
		  }
			
			// This overwrites the address chosen earlier for the customer. It can be null when the
			// send-to value matches no branch or no delivery point is found.
			invoiceHeader.setAddress(address);
			pdClientBillingInfo.loadInfo(client.getBillingInfo());
			
			if(client.getBillingInfo().getInvoiceCategory() != null){										
				pdClientInvoiceCategory.loadInfo(client.getBillingInfo().getInvoiceCategory());
				if(client.getBillingInfo().getInvoiceCategory().getPaymentTerms() !=  null){
					pdPaymentTerms.loadInfo(client.getBillingInfo().getInvoiceCategory().getPaymentTerms());				
				}			
			}
			
			// The credit percentage is taken in this order: a positive invoice category squeeze, a
			// positive debtor squeeze, the category's payment discount, then the debtor's payment
			// discount. If none applies, the value set earlier is kept.
			if(client.getBillingInfo().getInvoiceCategory() != null && client.getBillingInfo().getInvoiceCategory().getCreditSqueezePerc() > 0) {
				invoiceHeader.setCreditLimitPerc(client.getBillingInfo().getInvoiceCategory().getCreditSqueezePerc()); //take share from credit invoice cat.
					
			}else if(customer.getDebtor().getCustomerBillingInfo().getCreditSqueezePerc() > 0) {
				invoiceHeader.setCreditLimitPerc(customer.getDebtor().getCustomerBillingInfo().getCreditSqueezePerc()); //take from debtor.
					
			}else{
				if(client.getBillingInfo().getInvoiceCategory() != null && client.getBillingInfo().getInvoiceCategory().getPaymentTerms() != null){
						invoiceHeader.setCreditLimitPerc(client.getBillingInfo().getInvoiceCategory().getPaymentTerms().getPaymentDiscount()); //or discount from invoice category.
					
				}else if(customer.getDebtor().getCustomerBillingInfo().getPaymentTerms() != null){
						invoiceHeader.setCreditLimitPerc(customer.getDebtor().getCustomerBillingInfo().getPaymentTerms().getPaymentDiscount()); //or discount from debtor.
						
				}
			}
			
			// The invoice category's payment terms replace the debtor terms set earlier. Its
			// description is looked up only in the session language.
			if(client.getBillingInfo().getInvoiceCategory() != null && client.getBillingInfo().getInvoiceCategory().getPaymentTerms() !=  null){					
				invoiceHeader.setPaymentDiscountDays(client.getBillingInfo().getInvoiceCategory().getPaymentTerms().getDiscountDays());
				invoiceHeader.setPaymentTermsType(client.getBillingInfo().getInvoiceCategory().getPaymentTerms().getPaymentTermType());
				if(client.getBillingInfo().getInvoiceCategory().getPaymentTerms().getDescription(session.getCurrentLanguage()) != null){		
					invoiceHeader.setPaymentTermsDescription(changePaymentTermsDescValues(client.getBillingInfo().getInvoiceCategory().getPaymentTerms().getDescription(session.getCurrentLanguage()).toString(), invoiceHeader));
				}else{
					invoiceHeader.setPaymentTermsDescription("");
				}
				invoiceHeader.setPaymentDiscount(client.getBillingInfo().getInvoiceCategory().getPaymentTerms().getPaymentDiscount());
				invoiceHeader.setDiscountdays2(client.getBillingInfo().getInvoiceCategory().getPaymentTerms().getDiscountDays2());
				invoiceHeader.setPaymentDiscount2(client.getBillingInfo().getInvoiceCategory().getPaymentTerms().getPaymentDiscount2());
			}	
			
			invoiceHeader.setPaymentType(client.getBillingInfo().getPaymentType());			
			
			invoiceHeader.getInvoiceHeaderClient().setSendInvoiceTo(client.getBillingInfo().getSendInvoiceTo());
			if(client instanceof ClientResident) {
				invoiceHeader.getInvoiceHeaderClient().setRoomNumber(((ClientResident)client).getDepartmentRoom().getRoomNumber());
			}
			
			// Resident clients are type 0. Private persons are type 1 with a delivery point and
			// type 2 without one.
			if(client instanceof ClientResident) {
				invoiceHeader.getInvoiceHeaderClient().setClientType(0);
			}else if(client instanceof ClientPrivatePerson){
				if(((ClientPrivatePerson)client).getDeliveryPoint() != null){
					invoiceHeader.getInvoiceHeaderClient().setClientType(1);
				}else{
					invoiceHeader.getInvoiceHeaderClient().setClientType(2);
				}					
			}
			
			invoiceHeader.getInvoiceHeaderClient().getClient().setName(client.getName());
			
			String eMail = null;
			
			// With send-by 1, the client's e-mail is read from a fresh lookup by ID.
			if(invoiceHeader.getInvoiceHeaderClient().getClient().getBillingInfo().getSendInvoiceBy() == 1) { //take the client's e-mail address
				Client cl = pdClient.getClientByID(invoiceHeader.getInvoiceHeaderClient().getClient().getID());
				eMail = cl.getEmail();
			}
						
			if(clientContactPerson != null && clientContactPerson.getSendInvoiceBy() == 1 && clientContactPerson.getEmail() != null){
				// The contact person's e-mail is appended after a semicolon, or used alone when no
				// client e-mail exists. Example: "a@x" and "b@y" give "a@x;b@y".
				eMail = (eMail == null || eMail.isEmpty()) ? clientContactPerson.getEmail() : eMail + ";" + clientContactPerson.getEmail();
				
			}
			
			invoiceHeader.setEmailAddress(eMail);
			// The contact person's e-mail is kept equal to the header e-mail.
			if(invoiceHeader.getContactPerson() != null){
				invoiceHeader.getContactPerson().setEMail(eMail);
			}							
				
		}else{ //contact person of the cost center or the customer
			
			if(invoiceHeader.getCostCenter() != null && invoiceHeader.getCostCenter().getContactPerson() != null){
				invoiceHeader.setContactPerson(invoiceHeader.getCostCenter().getContactPerson());
			}else{
				// With send-to 1, the contact person is looked up under the debtor; otherwise
				// under the customer.
				invoiceHeader.setContactPerson(pdContactPerson.getInvoiceContactPerson(customer.getSendInvoiceTo() == 1 ? customer.getDebtor().getID() : customer.getID()));
			}
		}	
		
		// The invoice number is set to -999 only when settlement is not active.
		if(!isSettlementActive()){	
			invoiceHeader.setInvoiceNumber(-999L);
		}
		
		// The pay-by customer is copied only when present, so an existing value is not cleared by
		// null.
		if(cbi.getPayByCustomer() != null){
			invoiceHeader.setPayByCustomer(cbi.getPayByCustomer());
		}
		
		invoiceHeader.setSendInvoiceBy(cbi.getSendInvoiceBy());
				

	}

	public void setRoundTotalAmntInvoice(Customer customer)
			throws ServerArchipelException {
		pdCurrency.load(customer.getCurrency());
		roundTotalAmntInvoice = customer.getCurrency().getRoundingMethod();
	}
}
