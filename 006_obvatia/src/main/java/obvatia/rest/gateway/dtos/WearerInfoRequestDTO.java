package obvatia.rest.gateway.dtos;

/**
 * TODO
 */
public class WearerInfoRequestDTO {
}//class closure
