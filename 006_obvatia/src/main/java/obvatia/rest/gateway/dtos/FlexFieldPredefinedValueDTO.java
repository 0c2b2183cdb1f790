package obvatia.rest.gateway.dtos;

/**
 * TODO
 */
public class FlexFieldPredefinedValueDTO {
}//class closure
