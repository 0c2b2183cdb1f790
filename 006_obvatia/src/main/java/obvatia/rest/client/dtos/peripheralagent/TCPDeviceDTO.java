package obvatia.rest.client.dtos.peripheralagent;

/**
 * TODO
 */
public class TCPDeviceDTO {
}//class closure
