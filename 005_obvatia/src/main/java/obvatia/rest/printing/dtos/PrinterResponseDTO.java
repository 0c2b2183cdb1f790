package obvatia.rest.printing.dtos;

import java.io.Serializable;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

/**
 * The answer to a print request: a result code and, on success, the URL of the printed PDF,
 * otherwise a message telling what went wrong.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class PrinterResponseDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    public enum ErrorCode {
        OK,
        INVALIDNOTENR,
        NOTENRNOTFOUND,
        NOLANGUAGE,
        ERROR
    }

    private ErrorCode errorCode;
    private String url;
    private String detailMessage;

    public PrinterResponseDTO() {
    }

    /**
     * With OK the text is the PDF's URL, with any other code it is the detail message.
     */
    public PrinterResponseDTO(ErrorCode errorCode, String text) {
        this.errorCode = errorCode;
        // Exactly one of url and detailMessage is filled here; the other stays null.
        if (errorCode == ErrorCode.OK) {
            this.url = text;
        } else {
            this.detailMessage = text;
        }
    }

    /**
     * Changing the code afterwards does not move the text between url and detailMessage.
     */
    public void setErrorCode(ErrorCode errorCode) {
        this.errorCode = errorCode;
    }

    /**
     * Can be set with any code, including OK.
     */
    public void setDetailMessage(String detailMessage) {
        this.detailMessage = detailMessage;
    }
}
