package obvatia.rest.gateway.dtos;

/**
 * TODO
 */
public class BillingCommentTypeDTO {
}//class closure
