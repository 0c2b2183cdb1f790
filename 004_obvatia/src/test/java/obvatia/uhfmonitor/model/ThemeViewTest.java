/*
 * Checks that ThemeView.change maps blue to the suffix "-blue" and maps green to a null colour, so
 * green carries no suffix.
 */
package obvatia.uhfmonitor.model;

import static org.assertj.core.api.Assertions.assertThat;

import org.junit.jupiter.api.Test;

class ThemeViewTest {

    @Test
    void greenIsTheDefaultThemeAndOthersAreSuffixes() {
        ThemeView theme = new ThemeView();
        theme.change("blue");
        assertThat(theme.getColor()).isEqualTo("-blue");
        theme.change("green");
        assertThat(theme.getColor()).isNull();
    }
}
