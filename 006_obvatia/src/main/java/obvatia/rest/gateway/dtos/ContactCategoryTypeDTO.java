package obvatia.rest.gateway.dtos;

/**
 * TODO
 */
public class ContactCategoryTypeDTO {
}//class closure
