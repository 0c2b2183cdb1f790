/*
 * Pairs a ConsignmentNoteGenerationInfoDTO with a ProcessPackingNoteResponse so both can travel as
 * one object. The class adds no logic, and each field stays null until its setter is called.
 */
package obvatia.rest.client.dtos;

import obvatia.rest.client.entities.ProcessPackingNoteResponse;

public class ContainerPackingProcessingDetails {

    private ConsignmentNoteGenerationInfoDTO consignmentNoteGenerationInfo;
    private ProcessPackingNoteResponse processPackingNoteResponse;

    public ConsignmentNoteGenerationInfoDTO getConsignmentNoteGenerationInfo() {
        return consignmentNoteGenerationInfo;
    }

    public void setConsignmentNoteGenerationInfo(ConsignmentNoteGenerationInfoDTO consignmentNoteGenerationInfo) {
        this.consignmentNoteGenerationInfo = consignmentNoteGenerationInfo;
    }

    public ProcessPackingNoteResponse getProcessPackingNoteResponse() {
        return processPackingNoteResponse;
    }

    /**
     * Stores the reference without copying, so a caller that keeps the response and changes it
     * later also changes what this holder returns.
     */
    public void setProcessPackingNoteResponse(ProcessPackingNoteResponse processPackingNoteResponse) {
        this.processPackingNoteResponse = processPackingNoteResponse;
    }
}
