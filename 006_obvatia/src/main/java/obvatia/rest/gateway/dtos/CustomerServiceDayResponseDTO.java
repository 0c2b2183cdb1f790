package obvatia.rest.gateway.dtos;

/**
 * TODO
 */
public class CustomerServiceDayResponseDTO {
}//class closure
