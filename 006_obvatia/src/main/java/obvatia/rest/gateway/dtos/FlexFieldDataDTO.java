package obvatia.rest.gateway.dtos;

/**
 * TODO
 */
public class FlexFieldDataDTO {
}//class closure
