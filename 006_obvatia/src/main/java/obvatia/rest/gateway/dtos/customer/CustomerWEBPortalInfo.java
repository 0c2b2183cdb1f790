package obvatia.rest.gateway.dtos.customer;

/**
 * TODO
 */
public class CustomerWEBPortalInfo {
}//class closure
