package obvatia.rest.gateway.dtos.customer;

/**
 * TODO
 */
public class ContactPersonInfoDTO {
}//class closure
