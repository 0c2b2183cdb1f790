package obvatia.rest.client.dtos;

/**
 * TODO
 */
public class CorrectionNoteValidationCode {
}//class closure
