package obvatia.rest.gateway.dtos;

/**
 * TODO
 */
public class WeekDayTypeDTO {
}//class closure
