/*
 * Bundles what a print preview of one work order line's labels needs into one Serializable holder:
 * the code and name label layouts, an optional name label printer, the invoice business unit, the
 * wearer employment and the line itself. Both constructors end in the six-argument one, and
 * setters allow any part to be swapped later.
 */
package obvatia.dto.garment;

import obvatia.bl.applicationaccess.LabelPrinter;
import obvatia.bl.garment.LabelLayout;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.garment.WorkOrderLine;
import obvatia.bl.plant.BusinessUnit;

import java.io.Serializable;

/**
 * Serializing an instance also serializes every non-null object it refers to, so each referenced
 * type must itself be serializable or writeObject throws NotSerializableException.
 */
public class DTOWorkOrderLineForPrintPreviewLabelLayout implements Serializable {

    private LabelLayout codeLabelLayout;
    private LabelLayout nameLabelLayout;
    private LabelPrinter nameLabelPrinter;
    private BusinessUnit invoiceBU;
    private WearerEmployment wearerEmployment;
    private WorkOrderLine workOrderLine;

    /**
     * Delegates to the full constructor with null for nameLabelPrinter, so getNameLabelPrinter
     * returns null until setNameLabelPrinter is called.
     */
    public DTOWorkOrderLineForPrintPreviewLabelLayout(LabelLayout codeLabelLayout, LabelLayout nameLabelLayout, BusinessUnit invoiceBU, WearerEmployment wearerEmployment, WorkOrderLine workOrderLine) {
        this(codeLabelLayout, nameLabelLayout, null, invoiceBU, wearerEmployment, workOrderLine);
    }

    /**
     * Stores each argument by reference without null checks. The first two parameters share the
     * type LabelLayout, so swapping them still compiles; keep the code layout before the name
     * layout.
     */
    public DTOWorkOrderLineForPrintPreviewLabelLayout(LabelLayout codeLabelLayout, LabelLayout nameLabelLayout, LabelPrinter nameLabelPrinter, BusinessUnit invoiceBU, WearerEmployment wearerEmployment, WorkOrderLine workOrderLine) {
        this.codeLabelLayout = codeLabelLayout;
        this.nameLabelLayout = nameLabelLayout;
        this.nameLabelPrinter = nameLabelPrinter;
        this.invoiceBU = invoiceBU;
        this.wearerEmployment = wearerEmployment;
        this.workOrderLine = workOrderLine;
    }

    public LabelLayout getCodeLabelLayout() {
        return codeLabelLayout;
    }

    public void setCodeLabelLayout(LabelLayout codeLabelLayout) {
        this.codeLabelLayout = codeLabelLayout;
    }

    public LabelLayout getNameLabelLayout() {
        return nameLabelLayout;
    }

    public void setNameLabelLayout(LabelLayout nameLabelLayout) {
        this.nameLabelLayout = nameLabelLayout;
    }

    public LabelPrinter getNameLabelPrinter() {
        return nameLabelPrinter;
    }

    public void setNameLabelPrinter(LabelPrinter nameLabelPrinter) {
        this.nameLabelPrinter = nameLabelPrinter;
    }

    public BusinessUnit getInvoiceBU() {
        return invoiceBU;
    }

    public void setInvoiceBU(BusinessUnit invoiceBU) {
        this.invoiceBU = invoiceBU;
    }

    public WearerEmployment getWearerEmployment() {
        return wearerEmployment;
    }

    public void setWearerEmployment(WearerEmployment wearerEmployment) {
        this.wearerEmployment = wearerEmployment;
    }

    public WorkOrderLine getWorkOrderLine() {
        return workOrderLine;
    }

    public void setWorkOrderLine(WorkOrderLine workOrderLine) {
        this.workOrderLine = workOrderLine;
    }
}
