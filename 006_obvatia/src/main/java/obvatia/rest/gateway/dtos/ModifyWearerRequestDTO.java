package obvatia.rest.gateway.dtos;

/**
 * TODO
 */
public class ModifyWearerRequestDTO {
}//class closure
