package obvatia.rest.client.dtos;

/**
 * TODO
 */
public class MultireadCountsDTO {
}//class closure
