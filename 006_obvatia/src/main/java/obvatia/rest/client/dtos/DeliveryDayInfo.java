package obvatia.rest.client.dtos;

/**
 * TODO
 */
public class DeliveryDayInfo {
}//class closure
