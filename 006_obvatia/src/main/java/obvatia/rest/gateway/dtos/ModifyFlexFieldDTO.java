package obvatia.rest.gateway.dtos;

/**
 * TODO
 */
public class ModifyFlexFieldDTO {
}//class closure
