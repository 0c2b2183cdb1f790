package obvatia.rest.gateway.dtos;

/**
 * TODO
 */
public class DeleteProductSizeRequestDTO {
}//class closure
