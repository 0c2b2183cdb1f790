package obvatia.rest.gateway.dtos;

/**
 * TODO
 */
public class IncreaseWearerInventoryRequestDTO {
}//class closure
