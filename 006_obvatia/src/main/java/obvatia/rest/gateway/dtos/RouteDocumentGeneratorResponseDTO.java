/*
 * Adds nothing to GatewayResponseDTO; it gives the route document answer its own type.
 */
package obvatia.rest.gateway.dtos;

public class RouteDocumentGeneratorResponseDTO extends GatewayResponseDTO {
}//class closure
