package obvatia.rest.client.dtos.truckload;

/**
 * TODO
 */
public class UnlinkedNote {
}//class closure
