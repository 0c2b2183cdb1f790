package obvatia.rest.gateway.dtos;

/**
 * TODO
 */
public class RouteDocumentGeneratorRequestDTO {
}//class closure
