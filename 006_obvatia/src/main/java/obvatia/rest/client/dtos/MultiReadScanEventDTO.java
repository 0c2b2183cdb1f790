package obvatia.rest.client.dtos;

/**
 * TODO
 */
public class MultiReadScanEventDTO {
}//class closure
