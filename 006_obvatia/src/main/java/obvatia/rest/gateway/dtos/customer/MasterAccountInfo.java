package obvatia.rest.gateway.dtos.customer;

/**
 * TODO
 */
public class MasterAccountInfo {
}//class closure
