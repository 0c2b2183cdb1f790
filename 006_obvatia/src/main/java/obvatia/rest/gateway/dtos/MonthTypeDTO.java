package obvatia.rest.gateway.dtos;

/**
 * TODO
 */
public class MonthTypeDTO {
}//class closure
