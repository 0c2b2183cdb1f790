package obvatia.rest.client.dtos;

/**
 * TODO
 */
public class RejectedMultiReadOutscanPoolUniqueItemDTO {
}//class closure
