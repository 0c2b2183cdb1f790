package obvatia.rest.gateway.dtos;

/**
 * TODO
 */
public class RetrieveOrRemoveContactTypeDTO {
}//class closure
