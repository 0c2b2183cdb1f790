package obvatia.rest.client.entities;

import obvatia.bl.delivery.ContainerContentBundle;

/**
 * Client-side data holder for a ContainerContentBundle.
 */
public class ContainerContentBundleResource extends PersistentResource<ContainerContentBundle> {
}
