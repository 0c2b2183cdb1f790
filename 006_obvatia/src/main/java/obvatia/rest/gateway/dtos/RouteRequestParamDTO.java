package obvatia.rest.gateway.dtos;

/**
 * TODO
 */
public class RouteRequestParamDTO {
}//class closure
