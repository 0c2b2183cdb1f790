package obvatia.rest.gateway.dtos;

/**
 * TODO
 */
public class IncreaseWearerInventoryResponseDTO {
}//class closure
