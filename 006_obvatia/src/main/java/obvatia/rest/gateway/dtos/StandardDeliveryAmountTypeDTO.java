package obvatia.rest.gateway.dtos;

/**
 * TODO
 */
public class StandardDeliveryAmountTypeDTO {
}//class closure
