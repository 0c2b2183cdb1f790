package obvatia.rest.gateway.dtos.customer;

/**
 * TODO
 */
public class DeliveryPointInfoDTO {
}//class closure
