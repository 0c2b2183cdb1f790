package obvatia.rest.gateway.dtos;

/**
 * TODO
 */
public class RouteDocumentGeneratorResponseDTO {
}//class closure
