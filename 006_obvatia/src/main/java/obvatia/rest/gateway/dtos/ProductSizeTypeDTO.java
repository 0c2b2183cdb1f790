package obvatia.rest.gateway.dtos;

/**
 * TODO
 */
public class ProductSizeTypeDTO {
}//class closure
