/*
 * Moves the invoicing of two customers from the server's business unit to a new unit of the same
 * plant, then checks the move. A single server transaction creates the unit, a monthly frequency
 * and both customers. Each transfer then runs in its own transaction and is read back through the
 * client.
 */
package obvatia.bl.customer;

import static org.assertj.core.api.Assertions.assertThat;

import obvatia.JobServer;
import obvatia.bl.billing.InvoiceFrequency;
import obvatia.bl.plant.BusinessUnit;

import org.junit.jupiter.api.Test;

/**
 * Two customers whose invoicing is transferred to another business unit of the plant by the transfer
 * procedures, read back through the client's customer manager.
 */
class TransferCustomerJobTest {

	@Test
	void customersAreTransferredToAnotherInvoicingUnit() throws Exception {
		JobServer server = JobServer.get();
		CustomerJobTest.days(server);
		CustomerJobTest.statuses(server, "IN 1");
		// The lambda returns one value, so the unit and both customers travel in one array: the
		// unit at index 0 and the customers at 1 and 2, which is why the loop below runs i over 1
		// and 2.
		Object[] made = server.inServerTransaction(mgr -> {
			BusinessUnit unit = new BusinessUnit();
			unit.setCode("B9800");
			unit.setDescription("Business unit 9800");
			unit.setPlant(server.plant);
			mgr.genericCreate(unit);
			InvoiceFrequency monthly = new InvoiceFrequency();
			monthly.setInvoiceFrequencyNumber(4);
			monthly.setDescription("Monthly");
			mgr.genericCreate(monthly);
			Customer[] customers = new Customer[2];
			for (int i = 0; i < 2; i++) {
				customers[i] = mgr.genericLoad(CustomerJobTest.customer(mgr, server, 9800 + i, 1).getID(), Customer.class);
				customers[i].setInvoiceFrequency(monthly);
				// Both customers start at the server's business unit, which is the unit the
				// transfer below names as its source.
				customers[i].setDefaultInvoiceBU(server.businessUnit);
				mgr.genericUpdate(customers[i]);
			}
			return new Object[] { unit, customers[0], customers[1] };
		});
		BusinessUnit to = (BusinessUnit) made[0];
		TransferCustomerProcedures procedures = server.bean(TransferCustomerProcedures.class);
		for (int i = 1; i < 3; i++) {
			Customer customer = (Customer) made[i];
			boolean transferred = server.inServerTransaction(mgr -> procedures.transferCustomer(null, customer, server.businessUnit, to, null, false, false));
			assertThat(transferred).isTrue();
			// Loads through the client rather than the transaction's manager, so the check reads
			// the customer as stored after the transfer.
			assertThat(server.client().getCustomerMgr(null).genericLoad(customer.getID(), Customer.class).getDefaultInvoiceBU().getID()).isEqualTo(to.getID());
		}
	}
}
