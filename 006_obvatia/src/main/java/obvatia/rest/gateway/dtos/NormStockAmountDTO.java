package obvatia.rest.gateway.dtos;

/**
 * TODO
 */
public class NormStockAmountDTO {
}//class closure
