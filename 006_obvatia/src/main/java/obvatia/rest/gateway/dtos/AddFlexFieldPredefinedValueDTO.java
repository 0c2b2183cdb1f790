package obvatia.rest.gateway.dtos;

/**
 * TODO
 */
public class AddFlexFieldPredefinedValueDTO {
}//class closure
