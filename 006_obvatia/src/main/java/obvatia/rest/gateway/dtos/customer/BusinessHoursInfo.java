package obvatia.rest.gateway.dtos.customer;

/**
 * TODO
 */
public class BusinessHoursInfo {
}//class closure
