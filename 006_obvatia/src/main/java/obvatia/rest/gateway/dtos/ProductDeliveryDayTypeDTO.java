package obvatia.rest.gateway.dtos;

/**
 * TODO
 */
public class ProductDeliveryDayTypeDTO {
}//class closure
