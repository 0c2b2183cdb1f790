/*
 * Converts between submitted text and a SearchMenuItem: getAsObject wraps any text, even null or
 * empty, in a new item with only its title set. getAsString returns the title of a SearchMenuItem
 * and null for anything else.
 */
package obvatia.x.converters;

import obvatia.x.util.SearchMenuItem;

import jakarta.faces.component.UIComponent;
import jakarta.faces.context.FacesContext;
import jakarta.faces.convert.Converter;
import jakarta.faces.convert.FacesConverter;

@FacesConverter("searchedItemConverter")
public class SearchedItemConverter implements Converter {

    @Override
    public Object getAsObject(FacesContext context, UIComponent c, String value) {
        // A new item every call, so a round trip keeps only the title and yields a distinct
        // object.
        SearchMenuItem si = new SearchMenuItem();
        si.setTitle(value);
        return si;
    }

    @Override
    public String getAsString(FacesContext context, UIComponent c, Object object) {
        if (object == null) {
            return null;
        }

        if (object instanceof SearchMenuItem) {
            SearchMenuItem si = (SearchMenuItem) object;
            return si.getTitle();
        } else {
            return null;
        }

    }

}
