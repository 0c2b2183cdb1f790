package obvatia.rest.gateway.dtos;

/**
 * TODO
 */
public class CustomerBillingCommentTypeDTO {
}//class closure
