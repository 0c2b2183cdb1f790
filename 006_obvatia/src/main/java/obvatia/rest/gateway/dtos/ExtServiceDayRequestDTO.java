package obvatia.rest.gateway.dtos;

/**
 * TODO
 */
public class ExtServiceDayRequestDTO {
}//class closure
