package obvatia.rest.gateway.dtos;

/**
 * TODO
 */
public class DeleteWearerEmploymentRequestDTO {
}//class closure
