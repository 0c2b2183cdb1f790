/*
 * Bean holding one column's saved state, with a no-argument constructor and setters so that
 * Jackson can fill it when the table state is read. compareTo orders columns by header text,
 * ignoring case.
 */
package obvatia.x.model;

import org.primefaces.model.SortOrder;
import org.primefaces.model.Visibility;

import java.io.Serializable;

/**
 * Saved state of one table column: its component id, header, visibility, width and sorting.
 * Columns order by their header text.
 */
public class ColumnDTO implements Serializable, Comparable<ColumnDTO> {

    private static final long serialVersionUID = 1L;

    private String id;
    private String headerDesc;
    /**
     * A new column starts visible; width, sorting and sorting priority stay null until they are
     * set.
     */
    private Visibility visibility = Visibility.VISIBLE;
    private Integer width;
    private SortOrder sorting;
    private Integer sortingPriority;

    public ColumnDTO() {
    }

    public ColumnDTO(String id, String headerDesc) {
        this.id = id;
        this.headerDesc = headerDesc;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getHeaderDesc() {
        return headerDesc;
    }

    public void setHeaderDesc(String headerDesc) {
        this.headerDesc = headerDesc;
    }

    public Visibility getVisibility() {
        return visibility;
    }

    public void setVisibility(Visibility visibility) {
        this.visibility = visibility;
    }

    public Integer getWidth() {
        return width;
    }

    public void setWidth(Integer width) {
        this.width = width;
    }

    public SortOrder getSorting() {
        return sorting;
    }

    public void setSorting(SortOrder sorting) {
        this.sorting = sorting;
    }

    public Integer getSortingPriority() {
        return sortingPriority;
    }

    public void setSortingPriority(Integer sortingPriority) {
        this.sortingPriority = sortingPriority;
    }

    @Override
    public int compareTo(ColumnDTO other) {
        // A null header compares as empty text, so it sorts first: null, "amount" and "Date" order
        // as null, amount, Date, because the case is ignored and a comes before d.
        String mine = headerDesc == null ? "" : headerDesc;
        String theirs = other.headerDesc == null ? "" : other.headerDesc;
        return mine.compareToIgnoreCase(theirs);
    }
}
