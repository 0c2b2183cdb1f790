package obvatia.rest.printing.dtos;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import java.io.Serializable;

/**
 * A label print job for the local print server: the label data to write, the printer's folder
 * and the file name; only the detail message when the job could not be made.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class LabelPrinterResponseDTO implements Serializable {

    private String labelData;
    private String printDirectory;
    private String fileName;
    private String detailMessage;

    /**
     * This constructor serves a job that could not be made: only detailMessage gets set
     * afterwards, and the label fields stay null.
     */
    public LabelPrinterResponseDTO() {
    }

    public LabelPrinterResponseDTO(String labelData, String printDirectory, String fileName) {
        this.labelData = labelData;
        this.printDirectory = printDirectory;
        this.fileName = fileName;
    }

    /**
     * The only setter; the label data, folder and file name are set only through the constructor.
     */
    public void setDetailMessage(String detailMessage) {
        this.detailMessage = detailMessage;
    }
}
