package obvatia.rest.client.dtos;

/**
 * TODO
 */
public class ContainerPackingNoteLineInfo {
}//class closure
