package obvatia.rest.client.dtos;

import java.util.List;

public class ConsignmentNoteGenerationInfoDTO {

    private int consignmentNoteLevel;
    private List generatedConsignmentNoteNumberList;

    public int getConsignmentNoteLevel() {
        return consignmentNoteLevel;
    }

    public void setConsignmentNoteLevel(int consignmentNoteLevel) {
        this.consignmentNoteLevel = consignmentNoteLevel;
    }

    public List getGeneratedConsignmentNoteNumberList() {
        return generatedConsignmentNoteNumberList;
    }

    public void setGeneratedConsignmentNoteNumberList(List generatedConsignmentNoteNumberList) {
        this.generatedConsignmentNoteNumberList = generatedConsignmentNoteNumberList;
    }
}
