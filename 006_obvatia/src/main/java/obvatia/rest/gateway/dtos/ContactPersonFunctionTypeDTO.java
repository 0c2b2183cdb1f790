package obvatia.rest.gateway.dtos;

/**
 * TODO
 */
public class ContactPersonFunctionTypeDTO {
}//class closure
