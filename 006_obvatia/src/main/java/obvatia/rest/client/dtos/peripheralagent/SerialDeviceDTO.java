package obvatia.rest.client.dtos.peripheralagent;

/**
 * TODO
 */
public class SerialDeviceDTO {
}//class closure
