package obvatia.rest.gateway.dtos;

/**
 * TODO
 */
public class ReactivateWearerInventoryDTO {
}//class closure
