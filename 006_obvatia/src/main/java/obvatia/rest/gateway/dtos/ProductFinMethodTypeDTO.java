package obvatia.rest.gateway.dtos;

/**
 * TODO
 */
public class ProductFinMethodTypeDTO {
}//class closure
