package obvatia.rest.gateway.dtos;

/**
 * TODO
 */
public class RentPriceTypeDTO {
}//class closure
