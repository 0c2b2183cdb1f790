package obvatia.rest.gateway.dtos;

/**
 * TODO
 */
public class StandardDeliveryLineInstructionTypeAllDTO {
}//class closure
