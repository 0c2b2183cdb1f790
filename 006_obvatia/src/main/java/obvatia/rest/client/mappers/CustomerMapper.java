/*
 * Maps customers to and from their REST resource, keeping only a few summary fields. Debtor and
 * master account travel as IDs, with -1 meaning none. The visit address is reduced to its city.
 * Smart-search origins are also filtered through this mapper.
 */
package obvatia.rest.client.mappers;

import obvatia.bl.customer.Address;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Debtor;
import obvatia.bl.customer.MasterAccount;
import obvatia.exceptions.ServerArchipelException;
import obvatia.rest.client.entities.CustomerResource;

import org.springframework.stereotype.Service;

@Service
public class CustomerMapper implements GenericSmartSearchMapper<CustomerResource, Customer> {
		
	@Override
	public void updateResourceFromPO(CustomerResource customerResource, Customer customer) throws ServerArchipelException {
		customerResource.setNumber(customer.getNumber());
		customerResource.setName(customer.getName());
		customerResource.setOwnedContainer(customer.getOwnedContainer());
		// The -1 sentinel is read back in the reverse direction by the "> 0" check, which turns it
		// into null.
		customerResource.setDebtorID(customer.getDebtor() != null ? customer.getDebtor().getID() : -1l);
		customerResource.setMasterAccountID(customer.getMasterAccount() != null ? customer.getMasterAccount().getID() : -1l);
		customerResource.setShortName(customer.getSearchName());
		// With no visit address the city is sent as an empty string rather than null.
		customerResource.setCity(customer.getVisitAddress() !=null ? customer.getVisitAddress().getCity() : "");
		customerResource.setCustomerRelated(customer.getCustomerRelated());
	}

	@Override
	public void updatePOFromResource(Customer customer, CustomerResource customerResource) throws ServerArchipelException {
		customer.setNumber(customerResource.getNumber());
		customer.setName(customerResource.getName());
		customer.setOwnedContainer(customerResource.getOwnedContainer());
		customer.setDebtor(customerResource.getDebtorID() > 0l ? new Debtor(customerResource.getDebtorID()) : null);
		customer.setMasterAccount(customerResource.getMasterAccountID() > 0l ? new MasterAccount(customerResource.getMasterAccountID()) : null);
		customer.setSearchName(customerResource.getShortName());
		// The existing address is reused so that its other fields survive when only the city is
		// updated. A new Address is created only when the customer has none.
		Address visitAddress = customer.getVisitAddress();
		if(visitAddress == null) {
			visitAddress = new Address();
		}
		visitAddress.setCity(customerResource.getCity());
		customer.setVisitAddress(visitAddress);
		customer.setCustomerRelated(customerResource.getCustomerRelated());
	}

	@Override
	public int getTypeFromOrigin(int origin) {
		// Only the recent, route and current-customer origins pass through unchanged; every other
		// value maps to 0. For example, passing the ROUTE_CUSTOMERS type returns that same number,
		// while an unlisted origin such as 99 returns 0.
		return ((origin == CustomerResource.SmartSearchOrigin.RECENT_CUSTOMERS.getType()) ||
				(origin == CustomerResource.SmartSearchOrigin.ROUTE_CUSTOMERS.getType()) ||
				(origin == CustomerResource.SmartSearchOrigin.CURRENT_CUSTOMER.getType()))
				? origin : 0;
	}
}
