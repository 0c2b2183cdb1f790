package obvatia.rest.client.dtos;

/**
 * Result of checking whether a correction note may be made for a delivery note.
 */
public enum CorrectionNoteValidationCode {
    /**
     * Reordering the constants, or inserting new ones, changes their ordinal() and compareTo
     * results.
     */
    OK,
    WARNING_DELIVERY_NOTE_ALREADY_CORRECTED,
    ERROR_DELIVERY_NOTE_ALREADY_INVOICED
}
