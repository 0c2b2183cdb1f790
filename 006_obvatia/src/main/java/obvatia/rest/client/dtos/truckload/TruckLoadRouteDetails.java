package obvatia.rest.client.dtos.truckload;

/**
 * TODO
 */
public class TruckLoadRouteDetails {
}//class closure
