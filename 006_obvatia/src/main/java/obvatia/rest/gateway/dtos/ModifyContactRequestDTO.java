package obvatia.rest.gateway.dtos;

/**
 * TODO
 */
public class ModifyContactRequestDTO {
}//class closure
