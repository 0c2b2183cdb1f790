package obvatia.rest.gateway.dtos.customer;

/**
 * TODO
 */
public class CustomerBillInfo {
}//class closure
