/*
 * Describes a delivery route: its code, number and description; the plant, depot, district plant,
 * truck, driver and manager it uses; its packing and driving days and times; and many print and
 * report options. Stops are kept in two lists, the route stops and the inactive stops, each
 * replaced as a whole by its setter and returned by reference from its getter. Every field is
 * plain state and no method derives one value from another, so callers must keep related fields,
 * such as start and end times, consistent themselves.
 */
package obvatia.bl.delivery;

import java.util.ArrayList;
import obvatia.bl.billing.Stop;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Day;
import obvatia.bl.customer.DeliveryScheme;
import obvatia.bl.plant.Depot;
import obvatia.bl.plant.DistrictPlant;
import obvatia.bl.plant.Employee;
import obvatia.bl.plant.Plant;

import java.sql.Time;
import java.util.List;

public class Route extends PersistentObject {

	/**
	 * Flatwork and garment bundle tag settings are plain ints with no range check, and both
	 * default to 0.
	 */
	private int bundleTagsFlatw;
	private int bundleTagsGarm;
	private String codeOnLabel;
	private String color;
	/**
	 * Stored as given; the setter accepts any int, including zero and negative values.
	 */
	private int daysBeforeToGenerateGarmDelN;
	private DeliveryScheme deliveryScheme;
	private Depot depot;
	private String description;
	private DistrictPlant districtPlant;
	private Employee driver;
	/**
	 * Driving day and packing day are separate Day references, so a route can hold different days
	 * for the two; nothing here checks how they relate.
	 */
	private Day drivingDay;
	/**
	 * Start time and end time are independent java.sql.Time values, and no method checks that the
	 * end comes after the start.
	 */
	private Time endTime;
	private String loadingDock;
	private Day packingDay;
	/**
	 * Time without a date; it is not compared with startTime or endTime here.
	 */
	private Time packingDeadLine;
	private Plant plant;
	/**
	 * These three are ints, while the other print and put-up options are booleans, so values other
	 * than 0 and 1 pass through unchanged.
	 */
	private int printOrderForm;
	private int putUpReportPerCustomer;
	private int putUpReportPerRouteStop;
	/**
	 * Stored on its own; the truck's capacity is neither read nor changed by this class.
	 */
	private int qtyDeductFromTruckCapa;
	private String routeCode;
	/**
	 * RouteExtraInfo holds a Route of its own as main route, so a route and its extra info can
	 * form a reference cycle that any code walking the object graph must allow for.
	 */
	private RouteExtraInfo routeExtraInfo;
	private int routeHandling;
	private Employee routeManager;
	private int routeNumber;
	private SortBatchDefinition sortBatchDefinition;
	private Time startTime;
	/**
	 * An int, independent of the String color field; setting one leaves the other as it was.
	 */
	private int textColor;
	private Truck truck;
	/**
	 * Like every boolean here, false until its setter is called.
	 */
	private boolean active;
	private boolean autoSettle;
	private boolean commisionPayableDriver;
	private boolean mainRoute;
	private boolean printDismountingOrders;
	private boolean printMoutingOrders;
	private boolean printPickListRSC;
	private boolean printSalesNotes;
	private boolean printSoilTicket;
	private boolean printTransportLabels;
	private boolean putUpReportPerDepot;
	private boolean putUpReportPerRoute;
	private boolean spareRoute;
	private boolean splitPerPackingDept;
	private boolean twoWeeklySoilTurnaround;
	/**
	 * Null until setAllRouteStops is called; the list passed in is stored as is, so later changes
	 * to it show through getAllRouteStops.
	 */
	private List<RouteStop> allRouteStops;
	/**
	 * These four fields have setters only, so their values cannot be read back through this class.
	 */
	private String dummy;
	private boolean visitedByCustomerOnDate;
	private String name;
	private long number;

	/**
	 * Declared as ArrayList rather than List, so setAllInactiveStops needs that concrete type;
	 * null until set.
	 */
	private ArrayList<Stop> allInactiveStops;
	/**
	 * Passes -1 to the id constructor.
	 */
	public Route() {
		this(-1);
	}

	public Route(long id) {
		super(id);
	}

	/** The flag is kept for callers that ask for no defaults; a route sets none. */
	public Route(long id, boolean useFillDefault) {
		// Makes the same super call as Route(long), so for a given id both constructors give the
		// same starting state whatever the flag is.
		super(id);
	}

	public int getBundleTagsFlatw() {
		return bundleTagsFlatw;
	}

	public void setBundleTagsFlatw(int bundleTagsFlatw) {
		this.bundleTagsFlatw = bundleTagsFlatw;
	}

	public int getBundleTagsGarm() {
		return bundleTagsGarm;
	}

	public void setBundleTagsGarm(int bundleTagsGarm) {
		this.bundleTagsGarm = bundleTagsGarm;
	}

	public String getCodeOnLabel() {
		return codeOnLabel;
	}

	public void setCodeOnLabel(String codeOnLabel) {
		this.codeOnLabel = codeOnLabel;
	}

	public String getColor() {
		return color;
	}

	public void setColor(String color) {
		this.color = color;
	}

	public int getDaysBeforeToGenerateGarmDelN() {
		return daysBeforeToGenerateGarmDelN;
	}

	public void setDaysBeforeToGenerateGarmDelN(int daysBeforeToGenerateGarmDelN) {
		this.daysBeforeToGenerateGarmDelN = daysBeforeToGenerateGarmDelN;
	}

	public DeliveryScheme getDeliveryScheme() {
		return deliveryScheme;
	}

	public void setDeliveryScheme(DeliveryScheme deliveryScheme) {
		this.deliveryScheme = deliveryScheme;
	}

	public Depot getDepot() {
		return depot;
	}

	public void setDepot(Depot depot) {
		this.depot = depot;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public DistrictPlant getDistrictPlant() {
		return districtPlant;
	}

	public void setDistrictPlant(DistrictPlant districtPlant) {
		this.districtPlant = districtPlant;
	}

	public Employee getDriver() {
		return driver;
	}

	public void setDriver(Employee driver) {
		this.driver = driver;
	}

	public Day getDrivingDay() {
		return drivingDay;
	}

	public void setDrivingDay(Day drivingDay) {
		this.drivingDay = drivingDay;
	}

	public Time getEndTime() {
		return endTime;
	}

	public void setEndTime(Time endTime) {
		this.endTime = endTime;
	}

	public String getLoadingDock() {
		return loadingDock;
	}

	public void setLoadingDock(String loadingDock) {
		this.loadingDock = loadingDock;
	}

	public Day getPackingDay() {
		return packingDay;
	}

	public void setPackingDay(Day packingDay) {
		this.packingDay = packingDay;
	}

	public Time getPackingDeadLine() {
		return packingDeadLine;
	}

	public void setPackingDeadLine(Time packingDeadLine) {
		this.packingDeadLine = packingDeadLine;
	}

	public Plant getPlant() {
		return plant;
	}

	public void setPlant(Plant plant) {
		this.plant = plant;
	}

	public int getPrintOrderForm() {
		return printOrderForm;
	}

	public void setPrintOrderForm(int printOrderForm) {
		this.printOrderForm = printOrderForm;
	}

	public int getPutUpReportPerCustomer() {
		return putUpReportPerCustomer;
	}

	public void setPutUpReportPerCustomer(int putUpReportPerCustomer) {
		this.putUpReportPerCustomer = putUpReportPerCustomer;
	}

	public int getPutUpReportPerRouteStop() {
		return putUpReportPerRouteStop;
	}

	public void setPutUpReportPerRouteStop(int putUpReportPerRouteStop) {
		this.putUpReportPerRouteStop = putUpReportPerRouteStop;
	}

	public int getQtyDeductFromTruckCapa() {
		return qtyDeductFromTruckCapa;
	}

	public void setQtyDeductFromTruckCapa(int qtyDeductFromTruckCapa) {
		this.qtyDeductFromTruckCapa = qtyDeductFromTruckCapa;
	}

	public String getRouteCode() {
		return routeCode;
	}

	public void setRouteCode(String routeCode) {
		this.routeCode = routeCode;
	}

	public RouteExtraInfo getRouteExtraInfo() {
		return routeExtraInfo;
	}

	public void setRouteExtraInfo(RouteExtraInfo routeExtraInfo) {
		this.routeExtraInfo = routeExtraInfo;
	}

	public int getRouteHandling() {
		return routeHandling;
	}

	public void setRouteHandling(int routeHandling) {
		this.routeHandling = routeHandling;
	}

	public Employee getRouteManager() {
		return routeManager;
	}

	public void setRouteManager(Employee routeManager) {
		this.routeManager = routeManager;
	}

	public int getRouteNumber() {
		return routeNumber;
	}

	public void setRouteNumber(int routeNumber) {
		this.routeNumber = routeNumber;
	}

	public SortBatchDefinition getSortBatchDefinition() {
		return sortBatchDefinition;
	}

	public void setSortBatchDefinition(SortBatchDefinition sortBatchDefinition) {
		this.sortBatchDefinition = sortBatchDefinition;
	}

	public Time getStartTime() {
		return startTime;
	}

	public void setStartTime(Time startTime) {
		this.startTime = startTime;
	}

	public int getTextColor() {
		return textColor;
	}

	public void setTextColor(int textColor) {
		this.textColor = textColor;
	}

	public Truck getTruck() {
		return truck;
	}

	public void setTruck(Truck truck) {
		this.truck = truck;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public boolean isAutoSettle() {
		return autoSettle;
	}

	public void setAutoSettle(boolean autoSettle) {
		this.autoSettle = autoSettle;
	}

	public boolean isCommisionPayableDriver() {
		return commisionPayableDriver;
	}

	public void setCommisionPayableDriver(boolean commisionPayableDriver) {
		this.commisionPayableDriver = commisionPayableDriver;
	}

	public boolean isMainRoute() {
		return mainRoute;
	}

	public void setMainRoute(boolean mainRoute) {
		this.mainRoute = mainRoute;
	}

	public boolean isPrintDismountingOrders() {
		return printDismountingOrders;
	}

	public void setPrintDismountingOrders(boolean printDismountingOrders) {
		this.printDismountingOrders = printDismountingOrders;
	}

	public boolean isPrintMoutingOrders() {
		return printMoutingOrders;
	}

	public void setPrintMoutingOrders(boolean printMoutingOrders) {
		this.printMoutingOrders = printMoutingOrders;
	}

	public boolean isPrintPickListRSC() {
		return printPickListRSC;
	}

	public void setPrintPickListRSC(boolean printPickListRSC) {
		this.printPickListRSC = printPickListRSC;
	}

	public boolean isPrintSalesNotes() {
		return printSalesNotes;
	}

	public void setPrintSalesNotes(boolean printSalesNotes) {
		this.printSalesNotes = printSalesNotes;
	}

	public boolean isPrintSoilTicket() {
		return printSoilTicket;
	}

	public void setPrintSoilTicket(boolean printSoilTicket) {
		this.printSoilTicket = printSoilTicket;
	}

	public boolean isPrintTransportLabels() {
		return printTransportLabels;
	}

	public void setPrintTransportLabels(boolean printTransportLabels) {
		this.printTransportLabels = printTransportLabels;
	}

	public boolean isPutUpReportPerDepot() {
		return putUpReportPerDepot;
	}

	public void setPutUpReportPerDepot(boolean putUpReportPerDepot) {
		this.putUpReportPerDepot = putUpReportPerDepot;
	}

	public boolean isPutUpReportPerRoute() {
		return putUpReportPerRoute;
	}

	public void setPutUpReportPerRoute(boolean putUpReportPerRoute) {
		this.putUpReportPerRoute = putUpReportPerRoute;
	}

	public boolean isSpareRoute() {
		return spareRoute;
	}

	public void setSpareRoute(boolean spareRoute) {
		this.spareRoute = spareRoute;
	}

	public boolean isSplitPerPackingDept() {
		return splitPerPackingDept;
	}

	public void setSplitPerPackingDept(boolean splitPerPackingDept) {
		this.splitPerPackingDept = splitPerPackingDept;
	}

	public boolean isTwoWeeklySoilTurnaround() {
		return twoWeeklySoilTurnaround;
	}

	public void setTwoWeeklySoilTurnaround(boolean twoWeeklySoilTurnaround) {
		this.twoWeeklySoilTurnaround = twoWeeklySoilTurnaround;
	}

	public void setAllRouteStops(List<RouteStop> allRouteStops) {
		this.allRouteStops = allRouteStops;
	}

	public void setDummy(String dummy) {
		this.dummy = dummy;
	}

	public void setVisitedByCustomerOnDate(boolean visitedByCustomerOnDate) {
		this.visitedByCustomerOnDate = visitedByCustomerOnDate;
	}

	/**
	 * Returns the stored list itself, so adding or removing stops through it changes this route's
	 * list.
	 */
	public List<RouteStop> getAllRouteStops() {
		return allRouteStops;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setNumber(long number) {
		this.number = number;
	}

	/**
	 * Returns the stored list itself, or null if setAllInactiveStops was never called.
	 */
	public ArrayList<Stop> getAllInactiveStops() {
		return allInactiveStops;
	}

	public void setAllInactiveStops(ArrayList<Stop> allInactiveStops) {
		this.allInactiveStops = allInactiveStops;
	}
}
