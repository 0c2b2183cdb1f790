package obvatia.rest.gateway.dtos;

/**
 * TODO
 */
public class GetProductDTO {
}//class closure
