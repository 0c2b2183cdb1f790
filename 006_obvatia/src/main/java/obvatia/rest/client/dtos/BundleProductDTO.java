package obvatia.rest.client.dtos;

/**
 * TODO
 */
public class BundleProductDTO {
}//class closure
