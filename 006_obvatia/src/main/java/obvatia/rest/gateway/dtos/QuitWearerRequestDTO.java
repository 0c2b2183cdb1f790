package obvatia.rest.gateway.dtos;

/**
 * TODO
 */
public class QuitWearerRequestDTO {
}//class closure
