package obvatia.rest.gateway.dtos;

/**
 * TODO
 */
public class AddProductResponseDTO {
}//class closure
