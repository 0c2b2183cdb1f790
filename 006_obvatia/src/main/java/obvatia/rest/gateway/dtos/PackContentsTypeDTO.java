package obvatia.rest.gateway.dtos;

/**
 * TODO
 */
public class PackContentsTypeDTO {
}//class closure
