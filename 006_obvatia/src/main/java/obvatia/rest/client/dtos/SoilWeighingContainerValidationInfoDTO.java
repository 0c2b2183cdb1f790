package obvatia.rest.client.dtos;

/**
 * TODO
 */
public class SoilWeighingContainerValidationInfoDTO {
}//class closure
