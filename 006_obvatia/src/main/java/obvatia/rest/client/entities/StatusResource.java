package obvatia.rest.client.entities;

import obvatia.bl.delivery.Status;

/**
 * Client-side data holder for a Status.
 */
public class StatusResource extends PersistentResource<Status> {
}
