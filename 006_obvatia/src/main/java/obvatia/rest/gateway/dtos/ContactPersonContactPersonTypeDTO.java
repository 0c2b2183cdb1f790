package obvatia.rest.gateway.dtos;

/**
 * TODO
 */
public class ContactPersonContactPersonTypeDTO {
}//class closure
