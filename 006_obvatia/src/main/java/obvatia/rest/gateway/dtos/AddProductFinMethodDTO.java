package obvatia.rest.gateway.dtos;

/**
 * TODO
 */
public class AddProductFinMethodDTO {
}//class closure
