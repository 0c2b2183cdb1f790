package obvatia.rest.gateway.dtos;

/**
 * TODO
 */
public class WashDiscountTypeDTO {
}//class closure
