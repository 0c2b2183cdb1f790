package obvatia.rest.gateway.dtos;

/**
 * TODO
 */
public class StandardDeliveryLineTypeDTO {
}//class closure
