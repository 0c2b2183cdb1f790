package obvatia.rest.gateway.dtos;

/**
 * TODO
 */
public class ProductGroupDTO {
}//class closure
