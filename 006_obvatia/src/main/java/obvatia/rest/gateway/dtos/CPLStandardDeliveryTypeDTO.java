package obvatia.rest.gateway.dtos;

/**
 * TODO
 */
public class CPLStandardDeliveryTypeDTO {
}//class closure
