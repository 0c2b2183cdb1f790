/*
 * Client for the EBiz SOAP service. The constructor builds the service proxy from a WSDL on the
 * classpath, and a security token from decrypted plant credentials, using the production or the
 * test set. Both are shared by every later call. Each public method converts a domain object with
 * an adapter, calls the service with the token, and wraps any failure in a
 * WebPaymentProcessException with a message from the resource bundle.
 */
package obvatia.ws.usaepay.web;

import obvatia.bl.customer.Customer;
import obvatia.bl.plant.PlantCreditCardEBC;
import obvatia.exceptions.WebPaymentProcessException;
import obvatia.util.ABSCripto;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSServerUtils;
import obvatia.ws.usaepay.web.adapter.CustomerAdapter;
import obvatia.ws.usaepay.web.adapter.EbizWebFormAdapter;
import obvatia.ws.usaepay.web.adapter.PaymentAdapter;
import obvatia.ws.usaepay.web.domain.EbizWebFormDto;
import obvatia.ws.usaepay.web.domain.PaymentDto;

import java.net.URL;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import soap.servicemodel.ebizcharge.ArrayOfPayment;
import soap.servicemodel.ebizcharge.ArrayOfSearchFilter;
import soap.servicemodel.ebizcharge.CustomerResponse;
import soap.servicemodel.ebizcharge.EBizService;
import soap.servicemodel.ebizcharge.EbizWebForm;
import soap.servicemodel.ebizcharge.IeBizService;
import soap.servicemodel.ebizcharge.Payment;
import soap.servicemodel.ebizcharge.SearchFilter;
import soap.servicemodel.ebizcharge.SecurityToken;

public class USAEPayWebClient
{
	/**
	 * addCustomer treats this service error code as "customer already exists" and fetches the
	 * existing record instead of failing.
	 */
	public static final int ERROR_CODE_CUSTOMER_EXISTS = 2;
	
	private IeBizService eBizService;
	private SecurityToken securityToken;
	private ABSResourceBundle res;
	
	public USAEPayWebClient(PlantCreditCardEBC plantCreditCardEBC) throws Exception
	{
		// The WSDL is loaded through EBizService's class loader, so the file must be on that
		// classpath.
		URL wsdlLocation = EBizService.class.getClassLoader().getResource("eBizService.wsdl");
		EBizService service = new EBizService(wsdlLocation);
		this.eBizService = service.getEBizService();
		
		securityToken = new SecurityToken();
		// Environment 1 uses the production credentials, anything else the test ones
		if (plantCreditCardEBC.getEnvironment() == 1)
		{
			// The stored credentials are encrypted and are decrypted before being placed in the
			// token.
			securityToken.setSecurityId(ABSCripto.decryptPassword(plantCreditCardEBC.getSecurityID()));
			securityToken.setUserId(ABSCripto.decryptPassword(plantCreditCardEBC.getUserID()));
			securityToken.setPassword(ABSCripto.decryptPassword(plantCreditCardEBC.getPassword()));
		}
		else
		{
			securityToken.setSecurityId(ABSCripto.decryptPassword(plantCreditCardEBC.getTestSecurityID()));
			securityToken.setUserId(ABSCripto.decryptPassword(plantCreditCardEBC.getTestUserID()));
			securityToken.setPassword(ABSCripto.decryptPassword(plantCreditCardEBC.getTestPassword()));
		}
		
		// Supplies the localized exception texts used by the methods below.
		res = ABSResourceBundle.getBundle("CreditCardTransaction_Res");
	}
	
	/**
	 * Returns the service's internal id for the customer, whether newly created or already
	 * present.
	 */
	public String addCustomer(Customer customer) throws WebPaymentProcessException
	{
		CustomerAdapter customerAdapter = new CustomerAdapter();
		String customerInternalId = null;
		
		soap.servicemodel.ebizcharge.Customer webCustomer = customerAdapter.convert(customer);
		
		try
		{
			CustomerResponse response = eBizService.addCustomer(securityToken, webCustomer);
			
			// The call counts as a success when the error text is null or empty.
			if (response.getError() == null || response.getError().isEmpty())
			{
				customerInternalId = response.getCustomerInternalId();
			}
			else
			{
				// Any error code other than "customer exists" is fatal.
				if (response.getErrorCode() != ERROR_CODE_CUSTOMER_EXISTS)
				{
					throw new WebPaymentProcessException(res.getString("msgExceptionOccurredWhileTryingToAddCustomer"), response.getErrorCode() + " / " + response.getError());
				}
				else
				{
					// The existing customer is looked up by its customer number as a string, and
					// its internal id is reused.
					soap.servicemodel.ebizcharge.Customer ebizCustomer =  eBizService.getCustomer(securityToken, String.valueOf(customer.getNumber()), null);
					customerInternalId = ebizCustomer.getCustomerInternalId();
				}
			}
			
			return customerInternalId;
		}
		catch(Exception exc)
		{
			// The exception thrown a few lines above is also caught here and wrapped again,
			// keeping only its message.
			throw new WebPaymentProcessException(exc.getMessage(), exc);
		}
	}
	
	public String getEbizWebFormURL(EbizWebFormDto ebizWebFormDto) throws WebPaymentProcessException
	{
		EbizWebFormAdapter ebizWebFormAdapter = new EbizWebFormAdapter();
		EbizWebForm ebizWebForm = ebizWebFormAdapter.convert(ebizWebFormDto);
		
		try
		{
			// Returns the form URL string that the service generates.
			return eBizService.getEbizWebFormURL(securityToken, ebizWebForm);
		}
		catch(Exception exc)
		{
			throw new WebPaymentProcessException(res.getString("msgExceptionOccurredWhileTryingToGetEbizWebFormURL"), exc.getMessage(), exc);
		}
	}

	/**
	 * Searches payments for the customer within a window that runs from the given timestamp to one
	 * minute after now. Results are filtered to the given lookup key, and at most the first 1000
	 * are returned.
	 */
	public List<PaymentDto> searchEbizWebFormReceivedPayments(long customerNumber, Timestamp fromPaymentRequestDateTime, long transactionLookupKey) throws WebPaymentProcessException
	{
		List<PaymentDto> paymentList = new ArrayList<PaymentDto>();
		
		try
		{
			ArrayOfSearchFilter searchFilters = new ArrayOfSearchFilter();
			SearchFilter searchFilter = new SearchFilter();
			// Matches only payments whose TransactionLookupKey equals the given key.
			searchFilter.setFieldName("TransactionLookupKey");
			searchFilter.setComparisonOperator("eq");
			searchFilter.setFieldValue(String.valueOf(transactionLookupKey));
			searchFilters.getSearchFilter().add(searchFilter);
			
			//To a time limit of 1 minutes
			ArrayOfPayment payments = eBizService.searchEbizWebFormReceivedPayments(securityToken, String.valueOf(customerNumber), ABSServerUtils.fromTimestampToXMLGregorianCalendar(fromPaymentRequestDateTime), ABSServerUtils.fromTimestampToXMLGregorianCalendar(Timestamp.valueOf(LocalDateTime.now().plusMinutes(1))), searchFilters, 0, 1000, null);
			
			PaymentAdapter paymentAdapter = new PaymentAdapter();
			
			// Each service Payment is converted to a PaymentDto, keeping the order the service
			// returned.
			for (Payment payment : payments.getPayment())
			{
				paymentList.add(paymentAdapter.convert(payment));
			}
			
			return paymentList;
		}
		catch(Exception exc)
		{
			// The bundle text and the exception message are joined with no separator.
			throw new WebPaymentProcessException(res.getString("msgExceptionOccurredWhileTryingToSearchEbizWebFormReceivedPayments") + exc.getMessage(), exc);
		}
	}
}
