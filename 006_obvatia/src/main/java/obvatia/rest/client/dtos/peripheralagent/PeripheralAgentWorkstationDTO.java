package obvatia.rest.client.dtos.peripheralagent;

/**
 * TODO
 */
public class PeripheralAgentWorkstationDTO {
}//class closure
