package obvatia.rest.gateway.dtos;

/**
 * TODO
 */
public class WeekTypeDTO {
}//class closure
