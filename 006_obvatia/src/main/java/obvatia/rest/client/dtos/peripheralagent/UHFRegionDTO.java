package obvatia.rest.client.dtos.peripheralagent;

/**
 * TODO
 */
public class UHFRegionDTO {
}//class closure
