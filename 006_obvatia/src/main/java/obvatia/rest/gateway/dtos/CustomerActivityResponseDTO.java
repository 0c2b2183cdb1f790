package obvatia.rest.gateway.dtos;

/**
 * TODO
 */
public class CustomerActivityResponseDTO {
}//class closure
