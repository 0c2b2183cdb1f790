/*
 * Tests the search converter and the menu search. Text becomes a SearchMenuItem and converts back
 * to the same text, and a value that is not an item converts to null. A MenuController is written
 * out with Java serialization and read back, and it must still find a menu item from a lower-case
 * part of its label.
 */
package obvatia.x.converters;

import static org.assertj.core.api.Assertions.assertThat;

import obvatia.x.controller.MenuController;
import obvatia.x.menu.UltimaMenu;
import obvatia.x.util.SearchMenuItem;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.junit.jupiter.api.Test;
import org.primefaces.model.menu.DefaultMenuItem;
import org.primefaces.model.menu.DefaultMenuModel;
import org.primefaces.model.menu.DefaultSubMenu;

class SearchedItemConverterTest {

    @Test
    void menuSearchTextRoundTrips() {
        SearchedItemConverter converter = new SearchedItemConverter();
        // The converter is called with null for both the context and the component, so the result
        // here depends only on the string.
        Object item = converter.getAsObject(null, null, "Route check-in");

        assertThat(item).isInstanceOf(SearchMenuItem.class);
        assertThat(converter.getAsString(null, null, item)).isEqualTo("Route check-in");
        // Any value that is not a SearchMenuItem must give null rather than its own text.
        assertThat(converter.getAsString(null, null, "not an item")).isNull();
    }

    @Test
    void menuSearchWorksAfterTheMenuBeanIsRestored() throws Exception {
        MenuController menus = new MenuController();
        DefaultSubMenu group = DefaultSubMenu.builder().label("Billing").build();
        // The menu holds one group with one item, so the search has exactly one candidate to find.
        group.getElements().add(DefaultMenuItem.builder().value("Route check-in").build());
        UltimaMenu items = new UltimaMenu();
        items.setModel(new DefaultMenuModel());
        items.getModel().getElements().add(group);
        menus.setMenuItemsPerWorkspotHtmlMenu(items);
        menus.setWorkspotHtmlMenu(new UltimaMenu());
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(menus);
        }

        // Reading back from the byte array gives a new copy, so the search can only work on state
        // that survives serialization.
        MenuController restored = (MenuController) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();

        // The query is lower case while the label starts with "Route", so the test expects the
        // match to ignore case.
        assertThat(restored.searchMenuAutoComplete("route")).extracting(SearchMenuItem::getTitle).containsExactly("Route check-in");
    }
}
