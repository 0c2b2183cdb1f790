package obvatia.rest.gateway.dtos.customer;

/**
 * TODO
 */
public class CustomerGarmentInfo {
}//class closure
