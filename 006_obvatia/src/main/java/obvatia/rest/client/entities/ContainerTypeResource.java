package obvatia.rest.client.entities;

import obvatia.bl.delivery.ContainerType;

/**
 * Client-side data holder for a ContainerType.
 */
public class ContainerTypeResource extends PersistentResource<ContainerType> {
}
