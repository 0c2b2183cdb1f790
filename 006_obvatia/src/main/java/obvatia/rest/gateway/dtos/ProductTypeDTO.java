package obvatia.rest.gateway.dtos;

/**
 * TODO
 */
public class ProductTypeDTO {
}//class closure
