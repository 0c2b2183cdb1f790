package obvatia.rest.gateway.dtos;

/**
 * TODO
 */
public class AddContactRequestDTO {
}//class closure
