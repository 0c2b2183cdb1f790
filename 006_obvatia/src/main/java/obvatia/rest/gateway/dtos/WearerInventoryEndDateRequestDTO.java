package obvatia.rest.gateway.dtos;

/**
 * TODO
 */
public class WearerInventoryEndDateRequestDTO {
}//class closure
