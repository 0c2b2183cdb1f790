package obvatia.rest.client.dtos;

/**
 * TODO
 */
public class MultireadProcedureResultDTO {
}//class closure
