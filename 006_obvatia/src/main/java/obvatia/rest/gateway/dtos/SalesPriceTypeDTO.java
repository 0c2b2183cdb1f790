package obvatia.rest.gateway.dtos;

/**
 * TODO
 */
public class SalesPriceTypeDTO {
}//class closure
