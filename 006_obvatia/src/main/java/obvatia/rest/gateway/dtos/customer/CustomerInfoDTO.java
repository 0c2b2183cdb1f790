package obvatia.rest.gateway.dtos.customer;

/**
 * TODO
 */
public class CustomerInfoDTO {
}//class closure
