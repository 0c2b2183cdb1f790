package obvatia.rest.gateway.dtos;

/**
 * TODO
 */
public class DeliveryVariationsResponseDTO {
}//class closure
