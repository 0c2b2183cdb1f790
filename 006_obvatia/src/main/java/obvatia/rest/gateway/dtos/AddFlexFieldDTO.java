package obvatia.rest.gateway.dtos;

/**
 * TODO
 */
public class AddFlexFieldDTO {
}//class closure
