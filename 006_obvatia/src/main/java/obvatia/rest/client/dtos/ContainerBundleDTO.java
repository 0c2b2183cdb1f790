package obvatia.rest.client.dtos;

/**
 * TODO
 */
public class ContainerBundleDTO {
}//class closure
