package obvatia.rest.client.dtos;

/**
 * TODO
 */
public class SoilCountLineWSDTO {
}//class closure
