package obvatia.rest.client.entities;

import obvatia.bl.garment.Stay;

/**
 * Client-side data holder for a Stay.
 */
public class StayResource extends PersistentResource<Stay> {
}
