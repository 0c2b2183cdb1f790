package obvatia.rest.gateway.dtos;

/**
 * TODO
 */
public class FlexFieldDTO {
}//class closure
