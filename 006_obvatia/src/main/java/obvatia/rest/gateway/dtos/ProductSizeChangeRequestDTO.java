package obvatia.rest.gateway.dtos;

/**
 * TODO
 */
public class ProductSizeChangeRequestDTO {
}//class closure
