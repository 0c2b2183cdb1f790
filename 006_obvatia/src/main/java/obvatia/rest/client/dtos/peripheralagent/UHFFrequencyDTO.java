package obvatia.rest.client.dtos.peripheralagent;

/**
 * TODO
 */
public class UHFFrequencyDTO {
}//class closure
