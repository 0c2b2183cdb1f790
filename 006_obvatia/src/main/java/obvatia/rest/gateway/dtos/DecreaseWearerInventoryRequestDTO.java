package obvatia.rest.gateway.dtos;

/**
 * TODO
 */
public class DecreaseWearerInventoryRequestDTO {
}//class closure
