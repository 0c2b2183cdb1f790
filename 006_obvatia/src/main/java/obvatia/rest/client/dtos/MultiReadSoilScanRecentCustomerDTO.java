package obvatia.rest.client.dtos;

/**
 * TODO
 */
public class MultiReadSoilScanRecentCustomerDTO {
}//class closure
