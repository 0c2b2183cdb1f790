package obvatia.rest.client.dtos;

/**
 * TODO
 */
public class MultireadRejectedTagsReasonCodeDTO {
}//class closure
