package obvatia.rest.client.dtos;

public class CorrectionNoteValidationCode {
}
