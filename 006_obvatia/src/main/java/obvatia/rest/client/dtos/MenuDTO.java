package obvatia.rest.client.dtos;

/**
 * TODO
 */
public class MenuDTO {
}//class closure
