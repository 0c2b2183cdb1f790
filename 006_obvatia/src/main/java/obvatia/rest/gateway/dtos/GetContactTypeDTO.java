package obvatia.rest.gateway.dtos;

/**
 * TODO
 */
public class GetContactTypeDTO {
}//class closure
