package obvatia.rest.client.entities;

/**
 * TODO
 */
public class PackingNoteProductResponse {
}//class closure
