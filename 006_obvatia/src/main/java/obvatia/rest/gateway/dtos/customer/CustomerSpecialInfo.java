package obvatia.rest.gateway.dtos.customer;

/**
 * TODO
 */
public class CustomerSpecialInfo {
}//class closure
