package obvatia.rest.gateway.dtos;

/**
 * TODO
 */
public class ContactInProgressTypeDTO {
}//class closure
