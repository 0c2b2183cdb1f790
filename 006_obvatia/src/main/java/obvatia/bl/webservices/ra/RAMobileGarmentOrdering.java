package obvatia.bl.webservices.ra;

import obvatia.bl.billing.RouteControl;
import obvatia.dal.billing.BillingSql;
import obvatia.dto.ra.GarmentIDDTO;
import obvatia.dto.ra.InactiveWearerDTO;
import obvatia.dto.ra.WearerDTO;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSDateUtils;

import java.sql.Date;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * The wearers and garments a Route Assistant needs to order garments for wearers on its route.
 */
@Service
@Scope("prototype")
public class RAMobileGarmentOrdering extends RouteAssistantMobileBasicWS {

	private static final String ACTIVE_ON_DATE = " W.DATEACTIVE <= ? and (W.DATEINACTIVE is null or W.DATEINACTIVE > ?)";

	/** The most wearers a customer may have for its wearers to be sent to the device; 0 for no limit. */
	private int maxWearersPDA;

	public void setMaxWearersPDA(int maxWearersPDA) {
		this.maxWearersPDA = maxWearersPDA;
	}

	/**
	 * The customers whose number of wearers active on the date does not exceed the maximum the
	 * device may hold (all of them without a maximum).
	 */
	public List<Long> getCustomerListWithMaxPermittedNumberOfWearers(List<Long> customerIDs, Date date) throws ServerArchipelException {
		if (customerIDs == null || customerIDs.isEmpty() || maxWearersPDA <= 0) {
			return customerIDs;
		}
		List<Long> tooMany = BillingSql.list("select W.CUSTOMER_ID from WEARER W where" + ACTIVE_ON_DATE
				+ " and W.CUSTOMER_ID in (" + BillingSql.marks(customerIDs) + ") group by W.CUSTOMER_ID having count(*) > ?",
				rs -> rs.getLong(1), withMax(BillingSql.params(customerIDs, date, date)));
		if (!tooMany.isEmpty()) {
			writeMessage("Wearers not exported for " + tooMany.size() + " customers: more than " + maxWearersPDA + " wearers", 2);
		}
		return customerIDs.stream().filter(id -> !tooMany.contains(id)).collect(Collectors.toList());
	}

	private Object[] withMax(Object[] params) {
		Object[] all = new Object[params.length + 1];
		System.arraycopy(params, 0, all, 0, params.length);
		all[params.length] = maxWearersPDA;
		return all;
	}

	/**
	 * The wearers of the customers active on the date.
	 */
	public List<WearerDTO> exportWearersAndWearerInvForRA(List<Long> customerIDs, Date date, long routeControlID, double raVersion) throws ServerArchipelException {
		if (customerIDs == null || customerIDs.isEmpty()) {
			return new ArrayList<>();
		}
		return BillingSql.list("select W.WEARER_ID, W.CUSTOMER_ID, W.WEARERNUMBER, W.FULLNAME, W.FIRSTNAME, W.EMBLEMNAME, W.REMARK,"
				+ " W.CUSTOMEREMPLOYEENUMBER, W.DATEACTIVE, W.DATEINACTIVE from WEARER W where" + ACTIVE_ON_DATE
				+ " and W.CUSTOMER_ID in (" + BillingSql.marks(customerIDs) + ") order by W.CUSTOMER_ID, W.WEARERNUMBER", rs -> {
					WearerDTO wearer = new WearerDTO();
					wearer.setWearerID(rs.getLong(1));
					wearer.setCustomerID(rs.getLong(2));
					wearer.setWearerNumber(rs.getLong(3));
					wearer.setFullName(rs.getString(4));
					wearer.setFirstName(rs.getString(5));
					wearer.setEmblemName(rs.getString(6));
					wearer.setRemark(rs.getString(7));
					wearer.setAdminNumber(rs.getString(8));
					wearer.setDateActive(ABSDateUtils.fromDateToLong(rs.getDate(9)));
					wearer.setDateInactive(rs.getDate(10) == null ? 0 : ABSDateUtils.fromDateToLong(rs.getDate(10)));
					return wearer;
				}, BillingSql.params(customerIDs, date, date));
	}

	/**
	 * The wearers of the customers that are no longer active on the date, so that the device
	 * removes them.
	 */
	public List<InactiveWearerDTO> exportInactiveWearersForRA(List<Long> customerIDs, Date date) throws ServerArchipelException {
		if (customerIDs == null || customerIDs.isEmpty()) {
			return new ArrayList<>();
		}
		return BillingSql.list("select W.WEARER_ID, W.CUSTOMER_ID, W.WEARERNUMBER from WEARER W where W.DATEINACTIVE <= ?"
				+ " and W.CUSTOMER_ID in (" + BillingSql.marks(customerIDs) + ")", rs -> {
					InactiveWearerDTO wearer = new InactiveWearerDTO();
					wearer.setId(rs.getLong(1));
					wearer.setCustomerID(rs.getLong(2));
					wearer.setWearerNumber(rs.getLong(3));
					return wearer;
				}, BillingSql.params(customerIDs, date));
	}

	/**
	 * The ID codes of the garments of the wearer inventories of the customers on the routes, so
	 * that the device recognises a scanned garment.
	 */
	public List<GarmentIDDTO> fillGarmentIdDTOBasedOnRAVersion(List<RouteControl> routeControls, Date date) throws ServerArchipelException {
		if (routeControls == null || routeControls.isEmpty()) {
			return new ArrayList<>();
		}
		List<Long> routeControlIDs = routeControls.stream().map(RouteControl::getID).collect(Collectors.toList());
		return BillingSql.list("select distinct W.CUSTOMER_ID, C.WEARERINVENTORY_ID, A.IDCODE from UNIQUEITEM A"
				+ " join UNIQUEITEMNONPOOL C on C.UNIQUEITEM_ID = A.UNIQUEITEM_ID"
				+ " join WEAREREMPLOYMENT E on E.WEAREREMPLOYMENT_ID = C.WEAREREMPLOYMENT_ID"
				+ " join WEARER W on W.WEARER_ID = E.WEARER_ID"
				+ " where W.CUSTOMER_ID in (select S.CUSTOMER_LINK_ID from STOP S where S.ROUTECONTROL_ID in (" + BillingSql.marks(routeControlIDs) + "))",
				rs -> {
					GarmentIDDTO garment = new GarmentIDDTO();
					garment.setCustomerID(rs.getLong(1));
					garment.setWearerInventoryID(rs.getLong(2));
					garment.setIdCode(rs.getString(3));
					return garment;
				}, routeControlIDs.toArray());
	}
}
