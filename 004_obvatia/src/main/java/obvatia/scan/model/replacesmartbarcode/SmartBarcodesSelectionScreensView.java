/*
 * Holds the session state of the selection dialogs: the step to start with, the choices offered at
 * each step and the choice made at each. It only stores what callers set, and the callers decide
 * which lists are filled and in which order.
 */
package obvatia.scan.model.replacesmartbarcode;

import obvatia.dto.DTOCodeDouble;
import obvatia.util.SmartBarcodeUtils;

import jakarta.enterprise.context.SessionScoped;
import jakarta.inject.Named;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The dialogs of replace smart barcode that complete a new smart barcode step by step: the wearer, then the
 * product, then the size; the first step shown depends on what the server already knows.
 */
@Named("replaceSmartBarcodeSelectionScreensView")
@SessionScoped
public class SmartBarcodesSelectionScreensView implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Null until a caller sets it, and null again after reset.
     */
    private SmartBarcodeUtils.SelectionSteps firstSelectionScreen;

    /**
     * The three lists start out empty rather than null and stay non-null unless a setter is passed
     * null.
     */
    private List<DTOCodeDouble> wearersList = new ArrayList<>();
    private List<DTOCodeDouble> productsList = new ArrayList<>();
    private List<DTOCodeDouble> sizesList = new ArrayList<>();

    /**
     * The entry chosen from each list, which is null until a choice is made.
     */
    private DTOCodeDouble selectedWearerDto;
    private DTOCodeDouble selectedProductDto;
    private DTOCodeDouble selectedSizeDto;

    /**
     * Puts new empty lists in place instead of clearing the old ones, so a list handed out before
     * reset keeps its entries. All choices and the first step go back to null.
     */
    public void reset() {
        firstSelectionScreen = null;
        wearersList = new ArrayList<>();
        productsList = new ArrayList<>();
        sizesList = new ArrayList<>();
        selectedWearerDto = null;
        selectedProductDto = null;
        selectedSizeDto = null;
    }

    public SmartBarcodeUtils.SelectionSteps getFirstSelectionScreen() {
        return firstSelectionScreen;
    }

    public void setFirstSelectionScreen(SmartBarcodeUtils.SelectionSteps firstSelectionScreen) {
        this.firstSelectionScreen = firstSelectionScreen;
    }

    public List<DTOCodeDouble> getWearersList() {
        return wearersList;
    }

    /**
     * Stores the list reference given, not a copy, so later changes the caller makes to that list
     * show here.
     */
    public void setWearersList(List<DTOCodeDouble> wearersList) {
        this.wearersList = wearersList;
    }

    public List<DTOCodeDouble> getProductsList() {
        return productsList;
    }

    public void setProductsList(List<DTOCodeDouble> productsList) {
        this.productsList = productsList;
    }

    public List<DTOCodeDouble> getSizesList() {
        return sizesList;
    }

    public void setSizesList(List<DTOCodeDouble> sizesList) {
        this.sizesList = sizesList;
    }

    public DTOCodeDouble getSelectedWearerDto() {
        return selectedWearerDto;
    }

    public void setSelectedWearerDto(DTOCodeDouble selectedWearerDto) {
        this.selectedWearerDto = selectedWearerDto;
    }

    public DTOCodeDouble getSelectedProductDto() {
        return selectedProductDto;
    }

    public void setSelectedProductDto(DTOCodeDouble selectedProductDto) {
        this.selectedProductDto = selectedProductDto;
    }

    public DTOCodeDouble getSelectedSizeDto() {
        return selectedSizeDto;
    }

    public void setSelectedSizeDto(DTOCodeDouble selectedSizeDto) {
        this.selectedSizeDto = selectedSizeDto;
    }
}
