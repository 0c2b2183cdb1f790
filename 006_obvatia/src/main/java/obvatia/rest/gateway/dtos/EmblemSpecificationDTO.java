package obvatia.rest.gateway.dtos;

/**
 * TODO
 */
public class EmblemSpecificationDTO {
}//class closure
