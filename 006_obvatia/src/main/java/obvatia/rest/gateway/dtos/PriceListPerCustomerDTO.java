package obvatia.rest.gateway.dtos;

/**
 * TODO
 */
public class PriceListPerCustomerDTO {
}//class closure
