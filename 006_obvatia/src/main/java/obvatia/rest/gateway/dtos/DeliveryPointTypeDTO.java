package obvatia.rest.gateway.dtos;

/**
 * TODO
 */
public class DeliveryPointTypeDTO {
}//class closure
