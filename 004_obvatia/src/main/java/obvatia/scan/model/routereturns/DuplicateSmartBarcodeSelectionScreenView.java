/*
 * Holds the session state of that dialog: the candidates offered and the one chosen, both set by
 * callers.
 */
package obvatia.scan.model.routereturns;

import obvatia.dto.scan.DTOSmartBarcodeInfoRouteReturns;

import jakarta.enterprise.context.SessionScoped;
import jakarta.inject.Named;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The dialog choosing which item a smart barcode found more than once stands for.
 */
@Named
@SessionScoped
public class DuplicateSmartBarcodeSelectionScreenView implements Serializable {

    private static final long serialVersionUID = 1L;

    private List<DTOSmartBarcodeInfoRouteReturns> infoList = new ArrayList<>();
    private DTOSmartBarcodeInfoRouteReturns selectedInfoDto;

    /**
     * A new empty list replaces the old one, so a list handed out earlier is not emptied. The
     * choice goes back to null.
     */
    public void reset() {
        infoList = new ArrayList<>();
        selectedInfoDto = null;
    }

    public List<DTOSmartBarcodeInfoRouteReturns> getInfoList() {
        return infoList;
    }

    public void setInfoList(List<DTOSmartBarcodeInfoRouteReturns> infoList) {
        this.infoList = infoList;
    }

    public DTOSmartBarcodeInfoRouteReturns getSelectedInfoDto() {
        return selectedInfoDto;
    }

    public void setSelectedInfoDto(DTOSmartBarcodeInfoRouteReturns selectedInfoDto) {
        this.selectedInfoDto = selectedInfoDto;
    }
}
