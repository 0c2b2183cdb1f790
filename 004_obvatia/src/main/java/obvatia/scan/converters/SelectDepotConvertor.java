/*
 * Converts a depot selection to and from its request string: an empty string maps to null, and any
 * other string is parsed as the depot's numeric ID.
 */
package obvatia.scan.converters;

import obvatia.bl.plant.Depot;

import jakarta.faces.component.UIComponent;
import jakarta.faces.context.FacesContext;
import jakarta.faces.convert.Converter;
import jakarta.faces.convert.FacesConverter;

@FacesConverter("SelectDepotConvertor")
public class SelectDepotConvertor implements Converter {

    @Override
    public Object getAsObject(FacesContext context, UIComponent component, String value) {
        if ("".equals(value))
            return null;
        return new Depot(Long.parseLong(value));
    }

    @Override
    public String getAsString(FacesContext context, UIComponent component, Object object) {

        if (object == null) {
            return null;
        }

        if (object instanceof Depot) {
            Depot depot = (Depot) object;
            // A depot with no code renders as "", which is read back as null; a depot with a code
            // and ID 7 renders as "7".
            return depot.getCode() != null ? String.valueOf(depot.getID()) : "";
        } else {
            return String.valueOf(object);
        }
    }
}
