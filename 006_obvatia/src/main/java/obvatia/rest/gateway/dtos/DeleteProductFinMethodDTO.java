package obvatia.rest.gateway.dtos;

/**
 * TODO
 */
public class DeleteProductFinMethodDTO {
}//class closure
