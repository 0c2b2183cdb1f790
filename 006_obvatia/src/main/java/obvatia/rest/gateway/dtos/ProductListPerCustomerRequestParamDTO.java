package obvatia.rest.gateway.dtos;

/**
 * TODO
 */
public class ProductListPerCustomerRequestParamDTO {
}//class closure
