package obvatia.rest.gateway.dtos;

/**
 * TODO
 */
public class ProductListPerCustomerResponseDTO {
}//class closure
