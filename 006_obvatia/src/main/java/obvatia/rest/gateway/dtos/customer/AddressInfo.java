package obvatia.rest.gateway.dtos.customer;

/**
 * TODO
 */
public class AddressInfo {
}//class closure
