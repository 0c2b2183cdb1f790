package obvatia.rest.gateway.dtos.customer;

/**
 * TODO
 */
public class CustomerOrderingInfo {
}//class closure
