package obvatia.rest.gateway.dtos.customer;

/**
 * TODO
 */
public class CustomerAddressesInfo {
}//class closure
