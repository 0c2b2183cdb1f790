package obvatia.rest.client.dtos;

/**
 * TODO
 */
public class RestModulesDTO {
}//class closure
