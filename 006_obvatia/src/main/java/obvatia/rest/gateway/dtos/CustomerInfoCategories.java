package obvatia.rest.gateway.dtos;

/**
 * TODO
 */
public class CustomerInfoCategories {
}//class closure
