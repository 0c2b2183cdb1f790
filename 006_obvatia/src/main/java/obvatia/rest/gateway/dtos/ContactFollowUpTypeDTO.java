package obvatia.rest.gateway.dtos;

/**
 * TODO
 */
public class ContactFollowUpTypeDTO {
}//class closure
