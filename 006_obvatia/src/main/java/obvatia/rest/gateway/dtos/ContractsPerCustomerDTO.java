package obvatia.rest.gateway.dtos;

/**
 * TODO
 */
public class ContractsPerCustomerDTO {
}//class closure
