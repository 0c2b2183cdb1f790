package obvatia.rest.gateway.dtos;

/**
 * TODO
 */
public class DeletePackContentTypeDTO {
}//class closure
