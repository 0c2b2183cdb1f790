package obvatia.rest.client.entities;

import obvatia.bl.delivery.PackingNoteContainer;

/**
 * Client-side data holder for a PackingNoteContainer.
 */
public class PackingNoteContainerResource extends PersistentResource<PackingNoteContainer> {
}
