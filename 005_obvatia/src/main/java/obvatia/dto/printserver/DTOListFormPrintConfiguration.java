/*
 * Pairs a plant name with a list of immutable Line entries. Callers add entries through getLines,
 * which returns the live field rather than a copy.
 */
package obvatia.dto.printserver;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The form print configurations a local print server prints with: per workstation, dialog and
 * report whether to preview, how many copies and on which printer.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class DTOListFormPrintConfiguration implements Serializable {

    private String plant;
    /**
     * Starts as an empty ArrayList, so getLines does not return null unless deserialization
     * replaces the list.
     */
    private List<Line> lines = new ArrayList<>();

    public void setPlant(String plant) {
        this.plant = plant;
    }

    public List<Line> getLines() {
        return lines;
    }

    /**
     * One configuration.
     */
    @JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
    public static class Line implements Serializable {

        private final String workstationCode;
        private final String dialogCode;
        private final String rptFileName;
        private final boolean preview;
        private final int numberOfCopies;
        private final String printerName;

        /**
         * All six values are fixed here and have no getters. numberOfCopies and printerName are
         * stored as given, without range or null checks.
         */
        public Line(String workstationCode, String dialogCode, String rptFileName, boolean preview, int numberOfCopies, String printerName) {
            this.workstationCode = workstationCode;
            this.dialogCode = dialogCode;
            this.rptFileName = rptFileName;
            this.preview = preview;
            this.numberOfCopies = numberOfCopies;
            this.printerName = printerName;
        }
    }
}
