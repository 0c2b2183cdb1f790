/*
 * Declares no members of its own and only takes on what GatewayRequestDTO declares.
 */
package obvatia.rest.gateway.dtos;

public class CustomerBillingCommentTypeDTO extends GatewayRequestDTO {
}//class closure
