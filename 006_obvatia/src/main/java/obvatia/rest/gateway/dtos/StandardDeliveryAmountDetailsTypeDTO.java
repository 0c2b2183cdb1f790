package obvatia.rest.gateway.dtos;

/**
 * TODO
 */
public class StandardDeliveryAmountDetailsTypeDTO {
}//class closure
