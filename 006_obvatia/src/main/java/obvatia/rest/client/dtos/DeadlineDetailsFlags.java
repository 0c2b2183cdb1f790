package obvatia.rest.client.dtos;

/**
 * TODO
 */
public class DeadlineDetailsFlags {
}//class closure
