package obvatia.rest.gateway.dtos;

/**
 * TODO
 */
public class ProductListPerCustomerRequestDTO {
}//class closure
