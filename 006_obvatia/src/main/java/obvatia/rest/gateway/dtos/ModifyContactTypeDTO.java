package obvatia.rest.gateway.dtos;

/**
 * TODO
 */
public class ModifyContactTypeDTO {
}//class closure
