package obvatia.rest.client.dtos;

/**
 * TODO
 */
public class SmartSearchInputParamsDTO {
}//class closure
