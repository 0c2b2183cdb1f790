package obvatia.rest.client.dtos.truckload;

/**
 * TODO
 */
public class TruckLoadManagerPNContainer {
}//class closure
