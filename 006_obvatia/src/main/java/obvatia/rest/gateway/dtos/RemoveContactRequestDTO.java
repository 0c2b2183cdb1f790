package obvatia.rest.gateway.dtos;

/**
 * TODO
 */
public class RemoveContactRequestDTO {
}//class closure
