package obvatia.rest.gateway.dtos;

/**
 * TODO
 */
public class ContactClosingTypeDTO {
}//class closure
