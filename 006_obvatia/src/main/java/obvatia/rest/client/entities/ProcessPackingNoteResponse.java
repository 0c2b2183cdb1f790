package obvatia.rest.client.entities;

/**
 * TODO
 */
public class ProcessPackingNoteResponse {
}//class closure
