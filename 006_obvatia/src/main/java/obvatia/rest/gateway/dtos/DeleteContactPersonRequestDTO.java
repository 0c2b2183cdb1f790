package obvatia.rest.gateway.dtos;

/**
 * TODO
 */
public class DeleteContactPersonRequestDTO {
}//class closure
