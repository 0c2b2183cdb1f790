package obvatia.rest.gateway.dtos;

/**
 * TODO
 */
public class DeleteFlexFieldDataDTO {
}//class closure
