package obvatia.rest.gateway.dtos;

/**
 * TODO
 */
public class ModificationChangeDTO {
}//class closure
