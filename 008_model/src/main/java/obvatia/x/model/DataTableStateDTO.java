/*
 * Converts a table's column state to and from JSON with one shared Jackson mapper. Reading accepts
 * null or whitespace-only text, unknown properties and a null columns list, and each of these
 * still yields a usable state.
 */
package obvatia.x.model;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Saved state of a table (its columns in order), stored per user as JSON in the grid settings.
 */
public class DataTableStateDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * With unknown properties ignored, saved JSON that has fields this class lacks still loads
     * instead of failing.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    private List<ColumnDTO> columns = new ArrayList<>();

    public List<ColumnDTO> getColumns() {
        return columns;
    }

    public void setColumns(List<ColumnDTO> columns) {
        this.columns = columns;
    }

    /**
     * An empty or missing text gives an empty state.
     */
    public static DataTableStateDTO convertToTableStateFromJson(String json) throws JsonProcessingException {
        if (json == null || json.isBlank()) {
            return new DataTableStateDTO();
        }
        DataTableStateDTO state = MAPPER.readValue(json, DataTableStateDTO.class);
        // JSON such as {"columns":null} sets the list to null, so it is replaced by an empty list
        // to keep getColumns usable for callers.
        if (state.columns == null) {
            state.columns = new ArrayList<>();
        }
        return state;
    }

    public static String convertToJson(DataTableStateDTO state) throws JsonProcessingException {
        return MAPPER.writeValueAsString(state);
    }
}
