/*
 * Keeps, per session, the raw bytes of the plant logo. refreshLogo loads them from the application
 * access manager, isLogoAvailable tells the page whether to render the logo, and getLogo streams
 * the bytes as a PNG.
 */
package obvatia.x.controller;

import obvatia.bl.plant.BusinessUnit;
import obvatia.util.InternalImage;
import obvatia.x.util.Utils;
import obvatia.x.util.WebClientLogger;

import jakarta.enterprise.context.SessionScoped;
import jakarta.inject.Named;

import java.io.ByteArrayInputStream;
import java.io.Serializable;

import org.primefaces.model.DefaultStreamedContent;
import org.primefaces.model.StreamedContent;

/**
 * The logo of the plant of the user's business unit, shown in the page header.
 */
@Named
@SessionScoped
public class LogoPlantsController implements Serializable {

    private static final long serialVersionUID = 1L;

    private final WebClientLogger logger = new WebClientLogger(LogoPlantsController.class);

    /**
     * Null means there is no logo to show.
     */
    private byte[] logo;

    /**
     * Loads the logo of the business unit's plant; a plant without a logo shows none.
     */
    public void refreshLogo(BusinessUnit businessUnit) {
        // Cleared first, so a missing plant, an empty image or a failed load never leaves the
        // previous business unit's logo behind.
        logo = null;
        if (businessUnit == null || businessUnit.getPlant() == null) {
            return;
        }
        try {
            InternalImage image = Utils.getProxy().getApplicationAccessMgr().getPlantLogo(businessUnit.getPlant().getID());
            // An image with null or zero-length data counts as no logo.
            if (image != null && image.getInternalImageData() != null && image.getInternalImageData().length > 0) {
                logo = image.getInternalImageData();
            }
        } catch (Exception e) {
            // Any failure is only logged. The logo stays null and the header renders without it.
            logger.error("Cannot load the plant logo", e);
        }
    }

    public boolean isLogoAvailable() {
        return logo != null;
    }

    public StreamedContent getLogo() {
        // Copied to a local, so the stream supplier reads the array as it is at this call even if
        // a later refresh replaces the field.
        byte[] data = logo;
        if (data == null) {
            return null;
        }
        // The content type is always image/png, whatever bytes are stored. Each call builds new
        // content over the same array.
        return DefaultStreamedContent.builder().contentType("image/png").stream(() -> new ByteArrayInputStream(data)).build();
    }
}
