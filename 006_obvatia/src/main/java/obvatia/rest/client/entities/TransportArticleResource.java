package obvatia.rest.client.entities;

import obvatia.bl.customer.TransportArticle;

/**
 * Client-side data holder for a TransportArticle.
 */
public class TransportArticleResource extends PersistentResource<TransportArticle> {
}
