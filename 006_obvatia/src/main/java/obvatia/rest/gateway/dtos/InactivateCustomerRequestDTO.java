package obvatia.rest.gateway.dtos;

/**
 * TODO
 */
public class InactivateCustomerRequestDTO {
}//class closure
