package obvatia.rest.gateway.dtos;

/**
 * TODO
 */
public class WearerInventoryInfoRequestDTO {
}//class closure
