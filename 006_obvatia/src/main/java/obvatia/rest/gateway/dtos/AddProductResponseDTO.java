/*
 * A response with no fields beyond those inherited from GatewayResponseDTO.
 */
package obvatia.rest.gateway.dtos;

public class AddProductResponseDTO extends GatewayResponseDTO {
}//class closure
