package obvatia.rest.gateway.dtos;

/**
 * TODO
 */
public class ModifyFlexFieldPredefinedValueDTO {
}//class closure
