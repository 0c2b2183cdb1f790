package obvatia.rest.gateway.dtos;

/**
 * TODO
 */
public class AddContactTypeDTO {
}//class closure
