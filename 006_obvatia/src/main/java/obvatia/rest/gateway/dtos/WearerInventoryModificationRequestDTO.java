package obvatia.rest.gateway.dtos;

/**
 * TODO
 */
public class WearerInventoryModificationRequestDTO {
}//class closure
