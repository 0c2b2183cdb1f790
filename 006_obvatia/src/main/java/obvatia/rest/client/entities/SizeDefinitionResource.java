package obvatia.rest.client.entities;

import obvatia.bl.product.SizeDefinition;

/**
 * Client-side data holder for a SizeDefinition.
 */
public class SizeDefinitionResource extends PersistentResource<SizeDefinition> {
}
