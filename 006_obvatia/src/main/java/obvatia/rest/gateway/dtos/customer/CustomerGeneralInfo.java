package obvatia.rest.gateway.dtos.customer;

/**
 * TODO
 */
public class CustomerGeneralInfo {
}//class closure
