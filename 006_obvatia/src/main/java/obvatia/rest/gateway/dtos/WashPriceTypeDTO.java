package obvatia.rest.gateway.dtos;

/**
 * TODO
 */
public class WashPriceTypeDTO {
}//class closure
