package obvatia.rest.gateway.dtos;

/**
 * TODO
 */
public class AddProductSizeDTO {
}//class closure
