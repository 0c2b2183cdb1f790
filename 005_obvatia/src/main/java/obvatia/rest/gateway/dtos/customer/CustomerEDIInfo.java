package obvatia.rest.gateway.dtos.customer;

/**
 * TODO
 */
public class CustomerEDIInfo {
}//class closure
