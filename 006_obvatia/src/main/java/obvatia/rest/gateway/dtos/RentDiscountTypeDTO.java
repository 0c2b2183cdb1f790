package obvatia.rest.gateway.dtos;

/**
 * TODO
 */
public class RentDiscountTypeDTO {
}//class closure
