package obvatia.bl.webservices.ra;

import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.RouteControlRADownload;
import obvatia.bl.billing.Stop;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.dal.applicationaccess.PDRouteAssistantSyncRequest;
import obvatia.dal.billing.PDRouteControlContainer;
import obvatia.dal.billing.PDRouteControlExtraInfo;
import obvatia.dal.billing.PDRouteControlRADownload;
import obvatia.dal.customer.PDSeason;
import obvatia.dal.delivery.PDMatCarryUnit;
import obvatia.dal.delivery.PDMatCarryUnitContents;
import obvatia.dal.garment.PDGarmentSalesHistory;
import obvatia.dto.ra.RouteDTO;
import obvatia.dto.ra.TransactionDTO;
import obvatia.server.ServerVersionCheckMgr;
import obvatia.util.ABSDateUtils;

import java.sql.Date;
import java.util.ArrayList;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Prototype scope makes Spring build a new instance for each injection or lookup. The counters and
 * lists below hold per-instance state, so under the default singleton scope every caller would
 * share and overwrite them.
 */
@Service
@Scope("prototype")
public class RouteAssistantMobileWS extends RouteAssistantMobileBasicWS {
	
	/**
	 * the following persistence objects
	 */
	private PDMatCarryUnit pdMatCarryUnit;
	private PDMatCarryUnitContents pdMatCarryUnitContents;
	private PDRouteControlContainer pdRouteControlContainer;
	private PDRouteControlExtraInfo pdRouteControlExtraInfo;
	private PDRouteAssistantSyncRequest pdRouteAssistantSyncRequest;
	private PDRouteControlRADownload pdRouteControlRADownload;

	/**
	 * the following managers
	 */
	private ServerVersionCheckMgr serverVersionCheckMgr;
	private ServerSessionMgr serverSessionMgr;
	private PDSeason pdSeason;
	private PDGarmentSalesHistory pdGarmentSalesHistory;

	private int numberOfInvoicesPerRoute;
	private boolean isAtLeastOneStopDifferentFromStatusNoInvoice;
	private int countRentLinesForGarmentPerRoute;
	private List<RouteDTO> rentLinesForGarmentRoutes;
	private int countSoilCountMethodManual;
	private int countSoilTiketLinePerRoute;
	private int settledStops;
	private int undeliveredStops;
	private List<RouteControl> routeControlList;
	private List<RouteControlRADownload> routeControlRADownloadList;
	/**
	 * These start empty only when the instance is created.
	 */
	private List<Stop> allStopsForAllRoutes = new ArrayList<Stop>();
	private List<TransactionDTO> invLineLossAdjustDecreasedGarmentTransList = new ArrayList<TransactionDTO>();
	/**
	 * Starts at the latest date ABSDateUtils provides, so it is a starting value for a running
	 * minimum rather than a real route date.
	 */
	protected Date minRouteDate = ABSDateUtils.getABSMaxDate();
	private long currentRouteControl_Id;
	
}
