package obvatia.rest.gateway.dtos;

/**
 * TODO
 */
public class ImageTypeDTO {
}//class closure
