package obvatia.rest.client.dtos.truckload;

/**
 * TODO
 */
public class UnlinkedContainersAndNotesInfo {
}//class closure
