package obvatia.rest.gateway.dtos;

/**
 * TODO
 */
public class FlexFieldDataFieldsDTO {
}//class closure
