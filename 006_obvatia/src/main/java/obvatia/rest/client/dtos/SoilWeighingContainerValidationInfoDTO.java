/*
 * Gathers the facts used to check a container before soil weighing: the container, its last
 * weighing transaction, and four yes/no conditions about bundles, workstation, customer and
 * packing note. The class only stores and returns these values and makes no decision itself;
 * whoever reads the flags decides. Unset flags read false and unset references read null.
 */
package obvatia.rest.client.dtos;

import obvatia.rest.client.entities.ContainerResource;
import obvatia.rest.client.entities.WeighingTransactionResource;

public class SoilWeighingContainerValidationInfoDTO {

    private ContainerResource container;
    /**
     * Primitive boolean, so a value never set stays false and cannot be told apart from an
     * explicit false.
     */
    private boolean connectedBundles;
    private boolean connectedToWorkstation;
    /**
     * Null until set; a reader must handle null before using the transaction's fields.
     */
    private WeighingTransactionResource lastWeighingTransaction;
    private boolean linkedCustomerValidForSoilWeighing;
    private boolean linkedPackingNote;

    public ContainerResource getContainer() {
        return container;
    }

    public void setContainer(ContainerResource container) {
        this.container = container;
    }

    public boolean isConnectedBundles() {
        return connectedBundles;
    }

    public void setConnectedBundles(boolean connectedBundles) {
        this.connectedBundles = connectedBundles;
    }

    public boolean isConnectedToWorkstation() {
        return connectedToWorkstation;
    }

    public void setConnectedToWorkstation(boolean connectedToWorkstation) {
        this.connectedToWorkstation = connectedToWorkstation;
    }

    public WeighingTransactionResource getLastWeighingTransaction() {
        return lastWeighingTransaction;
    }

    public void setLastWeighingTransaction(WeighingTransactionResource lastWeighingTransaction) {
        this.lastWeighingTransaction = lastWeighingTransaction;
    }

    public boolean isLinkedCustomerValidForSoilWeighing() {
        return linkedCustomerValidForSoilWeighing;
    }

    public void setLinkedCustomerValidForSoilWeighing(boolean linkedCustomerValidForSoilWeighing) {
        this.linkedCustomerValidForSoilWeighing = linkedCustomerValidForSoilWeighing;
    }

    public boolean isLinkedPackingNote() {
        return linkedPackingNote;
    }

    public void setLinkedPackingNote(boolean linkedPackingNote) {
        this.linkedPackingNote = linkedPackingNote;
    }
}
