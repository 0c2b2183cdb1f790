package obvatia.rest.client.dtos.peripheralagent;

/**
 * TODO
 */
public class UHFAntennaDTO {
}//class closure
