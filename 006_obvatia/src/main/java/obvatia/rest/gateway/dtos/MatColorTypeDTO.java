package obvatia.rest.gateway.dtos;

/**
 * TODO
 */
public class MatColorTypeDTO {
}//class closure
