package obvatia.rest.gateway.dtos;

/**
 * TODO
 */
public class GenerateWearerWOrkOrderDTO {
}//class closure
