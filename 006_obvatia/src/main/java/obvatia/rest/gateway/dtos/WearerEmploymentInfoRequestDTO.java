package obvatia.rest.gateway.dtos;

/**
 * TODO
 */
public class WearerEmploymentInfoRequestDTO {
}//class closure
