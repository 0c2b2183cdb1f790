package obvatia.rest.gateway.dtos;

/**
 * TODO
 */
public class GetStandardDeliveryLineRequestDTO {
}//class closure
