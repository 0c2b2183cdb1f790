package obvatia.rest.gateway.dtos;

/**
 * TODO
 */
public class ChangeWearerEndDateDTO {
}//class closure
