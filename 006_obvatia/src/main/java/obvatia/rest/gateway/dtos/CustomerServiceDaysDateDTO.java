package obvatia.rest.gateway.dtos;

/**
 * TODO
 */
public class CustomerServiceDaysDateDTO {
}//class closure
