package obvatia.rest.client.dtos;

/**
 * TODO
 */
public class MultireadProcessValidateParamsDTO {
}//class closure
