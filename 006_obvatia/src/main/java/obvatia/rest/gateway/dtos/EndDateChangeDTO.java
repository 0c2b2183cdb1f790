package obvatia.rest.gateway.dtos;

/**
 * TODO
 */
public class EndDateChangeDTO {
}//class closure
