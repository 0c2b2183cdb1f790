package obvatia.x.util;

import java.io.Serializable;
import java.util.Objects;

/**
 * An entry of the menu search box: the title of a menu item. Items with the same title are equal.
 */
public class SearchMenuItem implements Serializable {

    private static final long serialVersionUID = 1L;

    private String title;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public boolean equals(Object obj) {
        // Two items whose titles are both null are equal as well, and hashCode gives both the same
        // value.
        return obj instanceof SearchMenuItem && Objects.equals(title, ((SearchMenuItem) obj).title);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(title);
    }

    @Override
    public String toString() {
        // Null while no title has been set.
        return title;
    }
}
