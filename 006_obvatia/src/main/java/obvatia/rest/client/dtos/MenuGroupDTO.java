package obvatia.rest.client.dtos;

/**
 * TODO
 */
public class MenuGroupDTO {
}//class closure
