package obvatia.rest.gateway.dtos;

/**
 * TODO
 */
public class ExtServiceDayResponseDTO {
}//class closure
