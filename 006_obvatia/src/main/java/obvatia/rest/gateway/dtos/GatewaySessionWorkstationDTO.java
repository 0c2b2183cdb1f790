package obvatia.rest.gateway.dtos;

/**
 * TODO
 */
public class GatewaySessionWorkstationDTO {
}//class closure
