package obvatia.rest.gateway.dtos;

/**
 * TODO
 */
public class RouteStopCountDTO {
}//class closure
