package obvatia.rest.gateway.dtos.customer;

/**
 * TODO
 */
public class CustomerDeliveryInfo {
}//class closure
