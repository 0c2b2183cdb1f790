package obvatia.rest.gateway.dtos;

/**
 * TODO
 */
public class AddProductDTO {
}//class closure
