package obvatia.rest.gateway.dtos;

/**
 * TODO
 */
public class CustomerServiceDayRequestDTO {
}//class closure
