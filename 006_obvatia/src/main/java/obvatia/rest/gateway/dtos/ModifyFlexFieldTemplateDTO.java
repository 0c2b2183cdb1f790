package obvatia.rest.gateway.dtos;

/**
 * TODO
 */
public class ModifyFlexFieldTemplateDTO {
}//class closure
