package obvatia.rest.gateway.dtos;

/**
 * TODO
 */
public class UniqueProductListPerDistributionPointTypeDTO {
}//class closure
