package obvatia.bl.truckload;

/**
 * Loading progress of a route at the truck load station, from packing to departure.
 */
public enum TruckLoadRouteStatus {
	/**
	 * Keep the declaration order: it follows the route from packing to departure.
	 */
	PACKING,
	PACKED,
	LOADING,
	LOADED,
	DEPARTED
}
