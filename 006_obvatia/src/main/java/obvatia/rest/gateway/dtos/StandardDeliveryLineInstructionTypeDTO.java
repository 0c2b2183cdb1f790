package obvatia.rest.gateway.dtos;

/**
 * TODO
 */
public class StandardDeliveryLineInstructionTypeDTO {
}//class closure
