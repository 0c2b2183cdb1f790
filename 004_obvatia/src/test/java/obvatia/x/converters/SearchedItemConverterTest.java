package obvatia.x.converters;

import static org.assertj.core.api.Assertions.assertThat;

import obvatia.x.util.SearchMenuItem;

import org.junit.jupiter.api.Test;

class SearchedItemConverterTest {

    @Test
    void menuSearchTextRoundTrips() {
        SearchedItemConverter converter = new SearchedItemConverter();
        Object item = converter.getAsObject(null, null, "Route check-in");

        assertThat(item).isInstanceOf(SearchMenuItem.class);
        assertThat(converter.getAsString(null, null, item)).isEqualTo("Route check-in");
        // A value that is not a SearchMenuItem converts to null rather than to any text of its
        // own.
        assertThat(converter.getAsString(null, null, "not an item")).isNull();
    }
}
