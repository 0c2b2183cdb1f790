/*
 * Tests the table state DTO. One column with visibility, width, sort order and sort priority goes
 * to JSON and back unchanged. Reading null gives an empty column list. ColumnDTO's natural order
 * compares headers.
 */
package obvatia.x.model;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.primefaces.model.SortOrder;
import org.primefaces.model.Visibility;

class DataTableStateDTOTest {

    @Test
    void savedStateComesBackFromJson() throws Exception {
        DataTableStateDTO state = new DataTableStateDTO();
        ColumnDTO column = new ColumnDTO("form:table:stop", "Stop");
        column.setVisibility(Visibility.HIDDEN);
        column.setWidth(120);
        column.setSorting(SortOrder.DESCENDING);
        column.setSortingPriority(1);
        state.getColumns().add(column);

        // Round trip through both converters; only the read-back copy is checked.
        DataTableStateDTO read = DataTableStateDTO.convertToTableStateFromJson(DataTableStateDTO.convertToJson(state));

        ColumnDTO readColumn = read.getColumns().get(0);
        assertThat(readColumn.getId()).isEqualTo("form:table:stop");
        assertThat(readColumn.getVisibility()).isEqualTo(Visibility.HIDDEN);
        assertThat(readColumn.getWidth()).isEqualTo(120);
        assertThat(readColumn.getSorting()).isEqualTo(SortOrder.DESCENDING);
        assertThat(readColumn.getSortingPriority()).isEqualTo(1);
    }

    @Test
    void noSavedStateGivesNoColumns() throws Exception {
        // No saved JSON still yields a state object whose column list is empty rather than null.
        assertThat(DataTableStateDTO.convertToTableStateFromJson(null).getColumns()).isEmpty();
    }

    @Test
    void columnsSortByHeader() {
        List<ColumnDTO> columns = new ArrayList<>(Arrays.asList(new ColumnDTO("c", "zone"), new ColumnDTO("a", "Amount"),
                new ColumnDTO("b", null)));
        // Expected order b, a, c: the null header comes first, then "Amount" before "zone".
        Collections.sort(columns);
        assertThat(columns).extracting(ColumnDTO::getId).containsExactly("b", "a", "c");
    }
}
