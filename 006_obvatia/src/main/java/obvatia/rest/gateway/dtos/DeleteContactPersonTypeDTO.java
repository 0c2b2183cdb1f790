package obvatia.rest.gateway.dtos;

/**
 * TODO
 */
public class DeleteContactPersonTypeDTO {
}//class closure
