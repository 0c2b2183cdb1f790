package obvatia.rest.gateway.dtos;

/**
 * TODO
 */
public class WearerInventoryDTO {
}//class closure
