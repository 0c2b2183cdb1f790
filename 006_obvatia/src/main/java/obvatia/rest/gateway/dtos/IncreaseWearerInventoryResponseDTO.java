/*
 * Adds no members and has only the default constructor, so the error code must be set through
 * setErrorCode.
 */
package obvatia.rest.gateway.dtos;

public class IncreaseWearerInventoryResponseDTO extends GatewayResponseDTO {
}//class closure
