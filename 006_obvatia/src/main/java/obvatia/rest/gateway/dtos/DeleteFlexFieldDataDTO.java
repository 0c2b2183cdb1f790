/*
 * Adds no members; everything it carries comes from FlexFieldDataFieldsDTO.
 */
package obvatia.rest.gateway.dtos;

public class DeleteFlexFieldDataDTO extends FlexFieldDataFieldsDTO {
}//class closure
