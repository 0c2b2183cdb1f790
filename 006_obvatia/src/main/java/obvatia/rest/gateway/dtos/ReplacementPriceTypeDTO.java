package obvatia.rest.gateway.dtos;

/**
 * TODO
 */
public class ReplacementPriceTypeDTO {
}//class closure
