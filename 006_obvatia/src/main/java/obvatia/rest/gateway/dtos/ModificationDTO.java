package obvatia.rest.gateway.dtos;

/**
 * TODO
 */
public class ModificationDTO {
}//class closure
