package obvatia.rest.gateway.dtos.customer;

/**
 * TODO
 */
public class CustomerDeliveryDaysInfo {
}//class closure
