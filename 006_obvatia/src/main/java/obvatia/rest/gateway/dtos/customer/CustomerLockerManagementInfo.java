package obvatia.rest.gateway.dtos.customer;

/**
 * TODO
 */
public class CustomerLockerManagementInfo {
}//class closure
