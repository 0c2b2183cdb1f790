package obvatia.rest.gateway.dtos.customer;

/**
 * TODO
 */
public class CustomerContainerInfo {
}//class closure
