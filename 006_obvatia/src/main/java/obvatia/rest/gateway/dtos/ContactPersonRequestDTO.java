package obvatia.rest.gateway.dtos;

/**
 * TODO
 */
public class ContactPersonRequestDTO {
}//class closure
