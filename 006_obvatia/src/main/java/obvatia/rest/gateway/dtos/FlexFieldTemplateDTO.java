package obvatia.rest.gateway.dtos;

/**
 * TODO
 */
public class FlexFieldTemplateDTO {
}//class closure
