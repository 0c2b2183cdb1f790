/*
 * Carries three values back from direct line generation: two flags and a list of work order lines.
 * It has plain getters and setters and no logic of its own.
 */
package obvatia.bl.invgen.line;

import obvatia.bl.garment.WorkOrderLine;

import java.util.List;

public class DTODirectLineGeneration {
	private boolean conditionForPeriodicalInvoice;
	private boolean directLineGenerationResult;
	/**
	 * Stays null until set; the setter keeps the list it is given rather than a copy made here.
	 */
	private List<WorkOrderLine> salesAndCreditNotesLines;

	public boolean isConditionForPeriodicalInvoice() {
		return conditionForPeriodicalInvoice;
	}

	public void setConditionForPeriodicalInvoice(boolean conditionForPeriodicalInvoice) {
		this.conditionForPeriodicalInvoice = conditionForPeriodicalInvoice;
	}

	public boolean isDirectLineGenerationResult() {
		return directLineGenerationResult;
	}

	public void setDirectLineGenerationResult(boolean directLineGenerationResult) {
		this.directLineGenerationResult = directLineGenerationResult;
	}

	public List<WorkOrderLine> getSalesAndCreditNotesLines() {
		return salesAndCreditNotesLines;
	}

	public void setSalesAndCreditNotesLines(List<WorkOrderLine> salesAndCreditNotesLines) {
		this.salesAndCreditNotesLines = salesAndCreditNotesLines;
	}
}
