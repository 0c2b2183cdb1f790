package obvatia.rest.gateway.dtos;

/**
 * TODO
 */
public class PackContentsDTO {
}//class closure
