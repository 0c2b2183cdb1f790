package obvatia.rest.client.entities;

import obvatia.bl.customer.Language;

/**
 * Client-side data holder for a Language.
 */
public class LanguageResource extends PersistentResource<Language> {
}
