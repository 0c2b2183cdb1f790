package obvatia.rest.client.dtos.truckload;

/**
 * TODO
 */
public class TruckLoadManagerRouteInfo {
}//class closure
