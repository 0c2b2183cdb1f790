package obvatia.rest.gateway.dtos;

/**
 * TODO
 */
public class ProductListPerDistributionPointTypeDTO {
}//class closure
