package obvatia.bl.webservices.ra;

import obvatia.bl.garment.MobileDevice;
import obvatia.bl.plant.Plant;
import obvatia.dal.billing.BillingSql;
import obvatia.dal.contract.PDContractProduct;
import obvatia.dal.product.PDProduct;
import obvatia.dto.ra.CustomerProductDTO;
import obvatia.dto.ra.DeliveryPickUpDTO;
import obvatia.dto.ra.MobileDeviceDataDTO;
import obvatia.dto.ra.ProductDTO;
import obvatia.dto.ra.RSContractProdDTO;
import obvatia.dto.ra.RSContractsDTO;
import obvatia.dto.ra.RouteDTO;
import obvatia.dto.ra.TransactionDTO;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSDateUtils;

import java.sql.Date;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * The product lists (contracts) of the customers a Route Assistant downloads, and the contract
 * changes it sends back.
 */
@Service
@Scope("prototype")
public class RAMobileContractManagement extends RouteAssistantMobileBasicWS {

	private PDProduct pdProduct;
	private PDContractProduct pdContractProduct;

	/**
	 * The product list lines of the customers with a stop on the route controls (IDs separated by
	 * commas) that are active on or after the first route date.
	 */
	public List<CustomerProductDTO> getAllCustomerPlpcForRA(String routeControlIDs, Plant plant, Date minRouteDate, MobileDevice mobileDevice)
			throws ServerArchipelException {
		// A null or blank text gives no IDs. Every part between commas must be a whole number
		// after trimming: "12,,13" has an empty part, and Long.valueOf throws
		// NumberFormatException out of the method.
		List<Long> ids = routeControlIDs == null || routeControlIDs.isBlank() ? new ArrayList<>()
				: Arrays.stream(routeControlIDs.split(",")).map(String::trim).map(Long::valueOf).collect(Collectors.toList());
		// Returning here keeps an empty "in ()" out of the query, which is not valid SQL.
		if (ids.isEmpty()) {
			return new ArrayList<>();
		}
		// A line whose inactive date is the first route date itself is left out, since the
		// comparison is strictly later. Lines without an inactive date are always kept.
		return BillingSql.list("select PLPC.PRODUCTLISTPERCUSTOMER_ID, PLPC.CUSTOMER_ID, PLPC.PRODUCT_ID, PLPC.SIZEDEFINITION_ID,"
				+ " PLPC.FINISHINGMETHOD_ID, PLPC.DATEACTIVE, PLPC.DATEINACTIVE from PRODUCTLISTPERCUSTOMER PLPC"
				+ " where (PLPC.DATEINACTIVE is null or PLPC.DATEINACTIVE > ?)"
				+ " and PLPC.CUSTOMER_ID in (select S.CUSTOMER_LINK_ID from STOP S where S.ROUTECONTROL_ID in (" + BillingSql.marks(ids) + "))", rs -> {
					CustomerProductDTO dto = new CustomerProductDTO();
					dto.setPlpc_id(rs.getLong(1));
					dto.setCustomer_id(rs.getLong(2));
					dto.setProduct_id(rs.getLong(3));
					dto.setSize_id(rs.getLong(4));
					dto.setFinMethod_id(rs.getLong(5));
					dto.setDateActive(ABSDateUtils.fromDateToLong(rs.getDate(6)));
					// A null inactive date goes to the device as 0, so 0 stands for "no inactive
					// date".
					dto.setDateInactive(rs.getDate(7) == null ? 0 : ABSDateUtils.fromDateToLong(rs.getDate(7)));
					return dto;
				}, BillingSql.params(ids, minRouteDate));
	}

	/**
	 * The products of the customers, of the products of their route service contracts and of the
	 * packing notes to deliver.
	 */
	public void setContractsData(MobileDeviceDataDTO mobileDeviceData, List<Long> customerIDs, Date minRouteDate, long plantID, List<RouteDTO> routes)
			throws ServerArchipelException {
		// Stays null when there are no customers; the last line turns that into an empty list.
		List<ProductDTO> products = null;
		if (customerIDs != null && !customerIDs.isEmpty()) {
			// Duplicates are removed before the IDs feed the next query, and the same is done for
			// the product IDs.
			List<Long> contractIDs = pdContract.getAllRSContractsForRA(customerIDs, minRouteDate, plantID).stream().map(RSContractsDTO::getContract_id)
					.distinct().collect(Collectors.toList());
			List<Long> rsProductIDs = pdContractProduct.getAllRSContractProductsForRA(contractIDs, minRouteDate, plantID).stream()
					.map(RSContractProdDTO::getProduct_id).distinct().collect(Collectors.toList());
			// This reads the delivery and pick-up list already on the device data. That list has
			// to be set before this call for its packing note products to count. Without a list
			// the IDs stay null rather than empty, and IDs of 0 or less are dropped.
			List<Long> packingNoteIDs = mobileDeviceData.getDeliveryPickUpList() == null ? null : mobileDeviceData.getDeliveryPickUpList().stream()
					.map(DeliveryPickUpDTO::getDeliveryNoteId).filter(id -> id > 0).distinct().collect(Collectors.toList());
			products = pdProduct.getAllProductsForRA(customerIDs, rsProductIDs, packingNoteIDs);
		}
		// The device always gets a list, empty when there are no customers.
		mobileDeviceData.setProductList(products != null ? products : new ArrayList<>());
	}

	/**
	 * Stores the contract changes made on the device as route transactions; the office approves
	 * them before the product lists change.
	 */
	public void processAllContractTrans(List<TransactionDTO> contractTransactions) throws ServerArchipelException {
		// A null or empty list only logs the message and stores nothing.
		if (contractTransactions == null || contractTransactions.isEmpty()) {
			writeMessage("No Contract Transactions found to import!");
			return;
		}
		storeRouteTransactions(contractTransactions);
		writeMessage(contractTransactions.size() + " Contract Transactions imported");
	}
}
