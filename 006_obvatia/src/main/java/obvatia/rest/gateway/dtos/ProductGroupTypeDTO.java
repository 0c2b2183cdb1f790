package obvatia.rest.gateway.dtos;

/**
 * TODO
 */
public class ProductGroupTypeDTO {
}//class closure
