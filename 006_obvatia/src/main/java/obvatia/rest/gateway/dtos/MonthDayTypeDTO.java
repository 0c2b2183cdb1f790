package obvatia.rest.gateway.dtos;

/**
 * TODO
 */
public class MonthDayTypeDTO {
}//class closure
