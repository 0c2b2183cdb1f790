package obvatia.bl.webservice;

import static org.assertj.core.api.Assertions.assertThat;

import obvatia.JobServer;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Department;
import obvatia.bl.webservice.blweb.InterfaceBOSDepartmentDeliveryDistribution;
import obvatia.util.SelectionCriteria;
import obvatia.webservice.generated.xmlbindings.absserviceheader.ABSServiceHeader;
import obvatia.webservice.generated.xmlbindings.departmentrequest.DepartmentRequest;

import java.sql.Date;
import java.util.List;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.junit.jupiter.api.Test;

/**
 * The department web service on the started server: a request (read from its message) adds two departments
 * to a customer, a second issue of the same message is answered from the web service log, and a retrieve
 * without a department number answers with the customer's departments.
 */
class WebServiceInterfacesJobTest {

	private static final ObjectMapper MESSAGE = new ObjectMapper().setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY);

	private static String processDepartment(String transaction, String messageID, String departments) throws Exception {
		ABSServiceHeader header = MESSAGE.readValue("{\"transactionType\":{\"description\":\"" + transaction + "\"},\"messageID\":\"" + messageID
				+ "\",\"function\":\"Department\",\"application\":\"WSJT\"}", ABSServiceHeader.class);
		DepartmentRequest request = MESSAGE.readValue("{\"department\":[" + departments + "]}", DepartmentRequest.class);
		return JobServer.get().inServerTransaction(mgr -> JobServer.get().bean(InterfaceBOSDepartmentDeliveryDistribution.class).processDepartment(request, header));
	}

	@Test
	void departmentsAddedAndRetrieved() throws Exception {
		JobServer server = JobServer.get();
		Customer customer = new Customer();
		customer.setNumber(8801);
		customer.setName("Customer 8801");
		customer.setActive(true);
		customer.setDateActive(Date.valueOf("2020-01-01"));
		customer.setDateInactive(Date.valueOf("2099-12-31"));
		customer.setDefaultBU(server.businessUnit);
		server.inServerSession(mgr -> mgr.genericCreate(customer));
		String departments = "{\"customerNumber\":8801,\"departmentNumber\":1,\"description\":\"Kitchen\",\"costCenterCode\":\"1\"},"
				+ "{\"customerNumber\":8801,\"departmentNumber\":2,\"description\":\"Laundry\",\"costCenterCode\":\"2\"}";

		String added = processDepartment("New", "WSJT-1", departments);
		assertThat(added.split("<DepartmentID>")).hasSize(3);
		assertThat(processDepartment("New", "WSJT-1", departments)).isEqualTo(added);
		assertThat(processDepartment("Retrieve", "WSJT-2", "{\"customerNumber\":8801}")).contains("<Description>Kitchen</Description>",
				"<Description>Laundry</Description>");
		SelectionCriteria ofCustomer = new SelectionCriteria();
		ofCustomer.addCondition("customernumber", 1, 8801L, 9);
		List<Department> stored = server.client().getCustomerMgr(null).genericGetAll(ofCustomer, Department.class);
		assertThat(stored).extracting(Department::getDescription).containsExactlyInAnyOrder("Kitchen", "Laundry");
	}
}
