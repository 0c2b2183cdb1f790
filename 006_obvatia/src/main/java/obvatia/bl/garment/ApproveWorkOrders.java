package obvatia.bl.garment;

import obvatia.bl.ABSModules;
import obvatia.bl.Main;
import obvatia.bl.delivery.Status;
import obvatia.bl.session.AppServerCache;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.dal.customer.PricesPDHelper;
import obvatia.dal.garment.ReserveProductSizeGradeOnStock;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSDateUtils;
import obvatia.util.ProxyCallbackProgressListener;

import java.util.List;

import org.springframework.stereotype.Service;

/**
 * Approves work orders waiting for approval (status WO 05) one by one: each becomes new (WO 10),
 * delivered from stock (2, its lines reserved) or directly (1), with the start of rent, reason code,
 * sales prices and discount given; orders of internal purchase orders (origin 8) are processed
 * automatically when the plant setting AUTOMPROCINTPO is on.
 */
@Service
public class ApproveWorkOrders {

	private GarmentService garmentService;
	private AppServerCache appServerCache;
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

	/** @return the number of orders approved */
	public int approveWorkOrders(ProxyCallbackProgressListener proxyPL, List<WorkOrder> workOrders, long deliverFrom, int startRent, long startRentDate,
			ReasonCode reasonCode, boolean salesPriceDefined, double discount, boolean generatePO, boolean skipReasonCode) throws ServerArchipelException {
		// The status, reservation helper, price helper, setting and module flag are fetched once,
		// so every order in this call shares them. Reservations are made for the plant of the
		// session's current business unit.
		Status approved = new Status(appServerCache.getStatusID("WO", "10", ServerSessionMgr.getCurrentSession().getLocale()));
		ReserveProductSizeGradeOnStock reserve = Main.getBean(ReserveProductSizeGradeOnStock.class);
		reserve.initialize(ServerSessionMgr.getCurrentSession().getCurrentBusinessUnit().getPlant());
		PricesPDHelper pdPrices = Main.getBean(PricesPDHelper.class);
		int useAutomProcIntPO = systemSettingsAndModulesMgr.getIntSettingValue("AUTOMPROCINTPO");
		boolean hasExtendedCustomerService = systemSettingsAndModulesMgr.hasModule(ABSModules.EXTENDEDCUSTOMERSERVICE);
		int approvedCount = 0;
		// An empty list returns 0. An order for which approveOneWorkOrder returns false is not
		// counted but does not stop the rest. An exception stops the loop, and later orders are
		// not approved.
		for (WorkOrder wo : workOrders) {
			if (garmentService.approveOneWorkOrder(proxyPL, wo, deliverFrom, startRent, reasonCode, salesPriceDefined, discount, generatePO, skipReasonCode,
					ABSDateUtils.fromLongToDate(startRentDate), approved, reserve, useAutomProcIntPO, pdPrices, hasExtendedCustomerService)) {
				approvedCount++;
			}
		}
		return approvedCount;
	}
}
