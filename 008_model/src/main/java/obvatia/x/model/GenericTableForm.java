/*
 * Base for form beans that show persistent objects in a PrimeFaces DataTable. It keeps a column
 * state DTO holding order, visibility, width and sorting in step with the view's columns. It loads
 * and saves that DTO as JSON per user through the application access manager, and it routes add,
 * modify and delete actions on the table selection to the controller. On first render,
 * retrieveDataTableState loads saved settings, lets a column order kept in the conversation
 * override them, applies the saved sort, records exportable flags, syncs the DTO with the view and
 * then reorders the view columns. Column events change the DTO, and each save first copies the
 * table's active sort into the DTO.
 */
package obvatia.x.model;

import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.webX.SystemUserWebGridSettings;
import obvatia.util.ABSCollectionsUtils;
import obvatia.x.controller.AbstractControllerFunction;
import obvatia.x.util.ExcelExporter;
import obvatia.x.util.ExceptionHandler;
import obvatia.x.util.UtilResources;
import obvatia.x.util.Utils;

import com.lowagie.text.Document;
import com.lowagie.text.PageSize;

import jakarta.faces.application.FacesMessage;
import jakarta.faces.component.UIViewRoot;
import jakarta.faces.context.FacesContext;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.primefaces.PrimeFaces;
import org.primefaces.component.api.UIColumn;
import org.primefaces.component.column.Column;
import org.primefaces.component.datatable.DataTable;
import org.primefaces.event.ColumnResizeEvent;
import org.primefaces.event.ToggleCloseEvent;
import org.primefaces.event.ToggleEvent;
import org.primefaces.model.ColumnMeta;
import org.primefaces.model.SortMeta;
import org.primefaces.model.Visibility;

public abstract class GenericTableForm<T extends PersistentObject> extends GenericForm<T> {

    /**
     * Action codes compared with the upper-cased action string in operationPerformed; ADD and
     * DELETE are also stored as the current operation in the conversation.
     */
    public static final String ADD = "ADD";
    public static final String MODIFY = "MODIFY";
    public static final String DELETE = "DELETE";
    public static final String DUPLICATE = "DUPLICATE";

    /**
     * Export file name and title, set through setters; exportToExcel passes the file name to the
     * exporter.
     */
    private String EXPORT_FILE_NAME;
    private String EXPORT_FILE_TITLE;

    protected DataTable dataTable;
    /**
     * Working column state; replaced by loaded JSON or by onColumnReorder, and serialized as-is
     * when saved.
     */
    protected DataTableStateDTO datatableStateDto = new DataTableStateDTO();

    /**
     * Sort metas built from the DTO; setSortingOnTableViewColumnHeaders only fills and applies
     * them while this list is empty, so the saved sort is pushed to the table once unless the list
     * is replaced via setPreSortBy.
     */
    private List<SortMeta> preSortBy = new ArrayList<>();

    /**
     * Default label is a single space.
     */
    private String noDataLabel = " ";

    private List<T> objectsList;
    private List<T> filteredObjectsList;
    /**
     * Rows marked as changed through updateChangedRowObjects; emptied by resetDataTable.
     */
    private Set<T> changedRowObjectSet = new HashSet<>();

    /**
     * Each column's exportable flag as first declared in the view, keyed by client id, so a column
     * hidden and shown again gets back its declared exportability instead of staying unexportable.
     */
    private Map<String, Boolean> columnInitialExportableValues = new HashMap<>();
    /**
     * Manually set flag for showing filters; isFilterableTable also reports true while the table
     * has active filtering.
     */
    private boolean filterableTable;

    public abstract void initForm();

    public abstract String getTableFormTitle();

    public String getExportFilename() {
        return EXPORT_FILE_NAME;
    }

    public String getExportTitle() {
        return EXPORT_FILE_TITLE;
    }

    public String getNoDataLabel() {
        return noDataLabel;
    }

    public void setNoDataLabel(String noDataLabel) {
        this.noDataLabel = noDataLabel;
    }

    public DataTable getDataTable() {
        return null;
    }

    public void setDataTable(DataTable dataTable) {
        this.dataTable = dataTable;
    }

    /**
     * Only VISIBLE counts; any other value, including null, is treated as hidden.
     */
    protected boolean isColumnVisible(ColumnDTO columnDto) {
        return columnDto.getVisibility() == Visibility.VISIBLE;
    }

    /**
     * Matches the DTO id against the client id ignoring case and returns the first match, or empty
     * when none matches.
     */
    private Optional<ColumnDTO> getColumnByComponentId(String clientId) {
        return datatableStateDto.getColumns().parallelStream().filter(c -> clientId.equalsIgnoreCase(c.getId())).findFirst();
    }

    /**
     * Anything found that is not a PrimeFaces Column, or nothing found, yields empty.
     */
    private Optional<UIColumn> getUiColumnByComponentId(String clientId) {
        UIViewRoot viewRoot = FacesContext.getCurrentInstance().getViewRoot();
        Column col = null;
        if (viewRoot.findComponent(clientId) instanceof Column)
            col = (Column) viewRoot.findComponent(clientId);

        return Optional.ofNullable(col);
    }

    /**
     * Must be called with dataTable bound. The order matters: DTO loading, presorting and
     * exportable flags happen only on the first render, syncing happens on every request, and the
     * view is reordered last so it follows the synced DTO.
     */
    @SuppressWarnings("unchecked")
    public void retrieveDataTableState() {
        try {
            var isPostback = FacesContext.getCurrentInstance().isPostback();
            // Column order stored by onColumnReorder in this conversation; when present it
            // replaces the columns read from saved settings.
            var columnDTOList = (List<ColumnDTO>) conversationBean.get(getClass(),
                            "columnsOrder");
            // Postbacks skip loading so the in-memory DTO changed by column events is not
            // overwritten.
            if (!isPostback) {
                var systemUserGridSettings = Utils.getProxy().getApplicationAccessMgr().getSavedSystemUserGridSettings(getClass().getName());
                if (systemUserGridSettings!= null){
                    String json = systemUserGridSettings.getValue();
                    // Replaces the whole DTO; with no saved settings the current DTO is kept.
                    datatableStateDto = DataTableStateDTO.convertToTableStateFromJson(json);
                }
                if (ABSCollectionsUtils.isNotEmpty(columnDTOList)){
                    datatableStateDto.setColumns(columnDTOList);
                }
                setSortingOnTableViewColumnHeaders();
                // Done before syncing because setColumnAttributesToView reads these flags when it
                // sets exportability.
                setInitialExportableValues();
            }
            // Runs on every request so columns added, removed or no longer rendered in the view
            // are reflected in the DTO.
            synchronizeDataTableDtoWithViewDataTable();
            if (!isPostback) {
                // View column order is rewritten from the DTO only on first render; later reorders
                // come from onColumnReorder and the toggler close handler.
                setColumnsOrderFromDataTableStateDtoToTableView();
            }
        } catch (Exception e) {
            // Any failure in the steps above is passed to the exception handler, leaving whatever
            // steps already ran applied.
            ExceptionHandler.handleException(e.getMessage(), e);
        }
    }

    private void setInitialExportableValues() {
        // Needs dataTable bound; also assumes each listed column is found as a Column in the view.
        List<UIColumn> viewColumns = dataTable.getColumns();
        for (UIColumn uc : viewColumns) {
            UIViewRoot viewRoot = FacesContext.getCurrentInstance().getViewRoot();
            Column col = (Column) viewRoot.findComponent(uc.getClientId());
            columnInitialExportableValues.put(uc.getClientId(), col.isExportable());
        }
    }

    /**
     * When showing/rendering changes in view, we need to update the underline datatabelStateDto attribute
     */
    private void synchronizeDataTableDtoWithViewDataTable() {
        // delete non existing columns from dtoState
        removeDeletedViewColumnsFromDataTableStateDto();
        // add any new column to dtoState
        addNewViewColumnsToDataTableStateDto();
        // Pushes header text, visibility, exportability and width from the DTO onto the view
        // columns.
        setColumnAttributesToView();
        // Leaves visible columns first, in their current order, followed by the hidden ones.
        sortColumnsNotVisibleByNameToDataTableStateDto();
    }

    private void removeDeletedViewColumnsFromDataTableStateDto() {
        // A column removed from the view or with rendered false loses its DTO entry, so if it
        // renders again it is re-added with the view's own defaults rather than its saved
        // settings.
        datatableStateDto.getColumns().removeIf(colDto -> {
            Optional<UIColumn> uiColValue = getUiColumnByComponentId(colDto.getId());
            return !uiColValue.isPresent() || !uiColValue.get().isRendered();
        });
    }

    private void addNewViewColumnsToDataTableStateDto() {
        // Use ViewDataTable to update dtoState of what is currently rendered
        if (dataTable == null)
            return;
        UIViewRoot viewRoot = FacesContext.getCurrentInstance().getViewRoot();
        List<UIColumn> viewColumns = dataTable.getColumns();
        for (UIColumn uc : viewColumns) {
            Column col = (Column) viewRoot.findComponent(uc.getClientId());
            // New rendered columns are appended at the end of the DTO with the view's header,
            // visibility and width.
            if (col != null && uc.isRendered()) {
                Optional<ColumnDTO> colDtoValue = getColumnByComponentId(uc.getClientId());
                if (!colDtoValue.isPresent()) {
                    ColumnDTO colDto = createColumnDtoColumnFromDataTableView(col);
                    datatableStateDto.getColumns().add(colDto);
                }
            }
        }

    }

    private void setColumnsOrderFromDataTableStateDtoToTableView() {
        if (dataTable == null)
            return;

        // Builds the view order from the DTO; view columns with no DTO entry are left out of the
        // new list.
        List<UIColumn> orderedColumns = new ArrayList<>();
        for (ColumnDTO colDto : datatableStateDto.getColumns()) {
            Optional<UIColumn> colValue = getUiColumnByComponentId(colDto.getId());
            if (colValue.isPresent()) {
                orderedColumns.add(colValue.get());
            }
        }
        dataTable.setColumns(orderedColumns);

    }

    private void setColumnAttributesToView() {
        if (dataTable == null)
            return;

        UIViewRoot viewRoot = FacesContext.getCurrentInstance().getViewRoot();
        List<UIColumn> viewColumns = dataTable.getColumns();

        // Passing false avoids creating a multi-view state; without one an empty map is used and
        // column meta is not touched.
        org.primefaces.component.datatable.DataTableState multiViewState = dataTable.getMultiViewState(false);
        Map<String, ColumnMeta> columnMetas = multiViewState != null ? multiViewState.getColumnMeta() : new HashMap<>();

        for (UIColumn uc : viewColumns) {
            Column col = (Column) viewRoot.findComponent(uc.getClientId());
            if (col != null && col.isRendered()) {
                Optional<ColumnDTO> colDtoValue = getColumnByComponentId(uc.getClientId());
                if (colDtoValue.isPresent()) {
                    ColumnDTO colDto = colDtoValue.get();
                    // update column title of colDto
                    colDto.setHeaderDesc(col.getHeaderText());

                    // Sync visibility between the column meta, the dto and the view column
                    ColumnMeta colMeta = columnMetas.get(colDto.getId());
                    // The DTO's visibility wins over both the saved PrimeFaces column meta and the
                    // column's own visible attribute.
                    var columnVisible = isColumnVisible(colDto);
                    if (colMeta != null) {
                        colMeta.setVisible(columnVisible);
                    }
                    colDto.setVisibility(columnVisible ? Visibility.VISIBLE : Visibility.HIDDEN);
                    col.setVisible(columnVisible);

                    // Set exportable
                    col.setExportable(col.isVisible() ? columnInitialExportableValues.get(uc.getClientId()) : false);
                    // Set width of column specifically.
                    if (colDto.getWidth() != null) {
                        // Width is stored as an integer and written as a bare number string, e.g.
                        // 150 becomes "150".
                        col.setWidth(String.valueOf(colDto.getWidth()));
                    }
                }
            }
        }
    }

    private ColumnDTO createColumnDtoColumnFromDataTableView(UIColumn col) {
        // The client id becomes the DTO id, which getColumnByComponentId later matches against.
        ColumnDTO colDto = new ColumnDTO(col.getClientId(), col.getHeaderText());
        colDto.setVisibility(col.isVisible() ? Visibility.VISIBLE : Visibility.HIDDEN);
        // The view width must be a bare integer such as "120"; a value like "120px" makes parseInt
        // throw NumberFormatException.
        colDto.setWidth(col.getWidth() != null ? Integer.parseInt(col.getWidth()) : null);
        return colDto;
    }

    public void setSortingOnTableViewColumnHeaders() {
        // Only builds sort metas when none exist yet, so the preset sort is applied once.
        if (preSortBy.isEmpty()) {
            UIViewRoot viewRoot = FacesContext.getCurrentInstance().getViewRoot();
            for (ColumnDTO colDto : datatableStateDto.getColumns()) {
                /** get datatable column from viewState in order to set the sorting order on it to be preconfigured */
                if (colDto.getSorting() != null) {
                    Column viewColumn = (Column) viewRoot.findComponent(colDto.getId());
                    if (viewColumn != null) {
                        // Writes the enum constant's name as the column sort order.
                        viewColumn.setSortOrder(colDto.getSorting().name());

                        if (colDto.getSortingPriority() != null) {
                            viewColumn.setSortPriority(colDto.getSortingPriority());
                        }

                        // Created after order and priority are set on the column so the meta is
                        // built from those values.
                        preSortBy.add(SortMeta.of(FacesContext.getCurrentInstance(), null, viewColumn));
                    }
                }
            }
            if (!preSortBy.isEmpty()) {
                // initSortBy makes the table take up the preset sort list for the current request.
                dataTable.setSortBy(preSortBy);
                dataTable.initSortBy(FacesContext.getCurrentInstance());
            }
        }
    }

    public void saveSortingOrderFromColumnHeadersOnDataTableStateDto() {
        if (dataTable == null)
            return;
        // Remove previously marked sorting
        datatableStateDto.getColumns().forEach(c -> c.setSorting(null));

        // get full sortMeta object that includes the sorting priority
        Collection<SortMeta> multiSortMetaList = dataTable.getActiveSortMeta().values();
        if (multiSortMetaList != null) {
            for (SortMeta sm : multiSortMetaList) {
                if (sm.getColumnKey() != null) {
                    // Sort meta is keyed by column key; it is resolved back to the column to get
                    // the client id that DTO ids use.
                    Optional<ColumnDTO> colValue = getColumnByComponentId(dataTable.findColumn(sm.getColumnKey()).getClientId());
                    // Set sorting
                    colValue.ifPresent(colDto -> colDto.setSorting(sm.getOrder()));
                    // Set sorting priority
                    colValue.ifPresent(colDto -> colDto.setSortingPriority(sm.getPriority()));
                }
            }
        }
    }

    public List<SortMeta> getPreSortBy() {
        return preSortBy;
    }

    public void setPreSortBy(List<SortMeta> preSortBy) {
        this.preSortBy = preSortBy;
    }

    public void saveDataTableStateDto() {
        // Copies the current header sorting into the DTO before it is serialized.
        saveSortingOrderFromColumnHeadersOnDataTableStateDto();
        String jsonState = "";
        try {
            jsonState = DataTableStateDTO.convertToJson(datatableStateDto);
            // Settings are keyed by the concrete subclass name, the same key
            // retrieveDataTableState reads with.
            var systemUserGridSettings = new SystemUserWebGridSettings();
            systemUserGridSettings.setComponent(getClass().getName());
            systemUserGridSettings.setValue(jsonState);
            Utils.getProxy().getApplicationAccessMgr().saveSystemUserWebGridSettings(systemUserGridSettings);
        } catch (Exception e) {
            ExceptionHandler.handleException(e.getMessage(), e);
        }
    }

    /**
     * Same flow as saveDataTableStateDto but stored through the manager's save-for-all call;
     * showSaveForAll limits the option to sysadmins.
     */
    public void saveForAllDataTableStateDto() {
        saveSortingOrderFromColumnHeadersOnDataTableStateDto();
        String jsonState = "";
        try {
            jsonState = DataTableStateDTO.convertToJson(datatableStateDto);
            var systemUserGridSettings = new SystemUserWebGridSettings();
            systemUserGridSettings.setComponent(getClass().getName());
            systemUserGridSettings.setValue(jsonState);
            Utils.getProxy().getApplicationAccessMgr().saveForAllSystemUserWebGridSettings(systemUserGridSettings);
        } catch (Exception e) {
            ExceptionHandler.handleException(e.getMessage(), e);
        }
    }

    public boolean showSaveForAll() {
        return Utils.getProxy().getSysUserProfile().isSysadmin();
    }

    public void onColumnResize(ColumnResizeEvent event) {
        Optional<ColumnDTO> columnValue = getColumnByComponentId(event.getColumn().getClientId());
        // Only the DTO width changes here; the view column gets it on the next
        // setColumnAttributesToView run.
        columnValue.ifPresent(colDto -> columnValue.get().setWidth(event.getWidth()));
    }

    public void onColumnReorder() {
        if (dataTable == null)
            return;

        // Rebuilds the DTO column list in the order the view now shows; view columns without a DTO
        // entry are skipped and DTO entries missing from the view are dropped.
        DataTableStateDTO dataTableStateWithOrderedColumns = new DataTableStateDTO();
        FacesContext context = FacesContext.getCurrentInstance();
        // This is in order to get the new reordered datatable
        DataTable orderedDataTable = (DataTable) context.getViewRoot().findComponent(dataTable.getClientId());
        for (UIColumn uc : orderedDataTable.getColumns()) {
            Optional<ColumnDTO> colDtoValue = getColumnByComponentId(uc.getClientId());
            colDtoValue.ifPresent(colDto -> dataTableStateWithOrderedColumns.getColumns().add(colDto));
        }
        // dtoState ordered columns
        datatableStateDto = dataTableStateWithOrderedColumns;
        PrimeFaces.current().ajax().update(dataTable.getClientId());
        // Stored in the conversation so the next first render of this form uses this order instead
        // of the saved one.
        conversationBean.set(getClass(), "columnsOrder", datatableStateDto.getColumns());
    }


    public void onColumnToggler(ToggleEvent event) {
        // Updates the toggled DTO column, then pushes visibility and exportability to the view
        // right away.
        setVisibilityOnToggledDtoColumn(event);
        setColumnAttributesToView();
    }

    public void handleCloseColumnToggler(ToggleCloseEvent event) {
        // Set invisible columns at the end of the list of columns.
        sortColumnsNotVisibleByNameToDataTableStateDto();
        // Moves hidden columns to the end of the view too, then re-renders the table.
        setColumnsOrderFromDataTableStateDtoToTableView();
        PrimeFaces.current().ajax().update(dataTable.getClientId());
    }

    private void setVisibilityOnToggledDtoColumn(ToggleEvent event) {
        // The event data is taken as the toggled column's position in the DTO column list, which
        // relies on the DTO order matching the toggler's column order.
        ColumnDTO toggledDtoColumn = datatableStateDto.getColumns().get((Integer) event.getData());
        if (toggledDtoColumn != null) {
            toggledDtoColumn.setVisibility(event.getVisibility());
        }
    }

    private void sortColumnsNotVisibleByNameToDataTableStateDto() {
        // columns here only refers to dtoState columns
        List<ColumnDTO> togglerVisibleColumns = new ArrayList<>();
        List<ColumnDTO> togglerNotVisibleColumns = new ArrayList<>();

        // DTO entries whose id is not a Column in the current view are dropped by the rebuild
        // below.
        datatableStateDto.getColumns().stream()
                .filter(c -> FacesContext.getCurrentInstance().getViewRoot().findComponent(c.getId())
                        instanceof Column)
                .forEach(colDto -> {
                    if (Visibility.VISIBLE == colDto.getVisibility()) {
                        togglerVisibleColumns.add(colDto);
                    } else {
                        togglerNotVisibleColumns.add(colDto);
                    }
                });

        // sort togglerNotVisibleColumns by labels
        Collections.sort(togglerNotVisibleColumns);

        // re-add onto the dto columns (name based ordered list)
        datatableStateDto.getColumns().clear();
        // Visible columns keep their relative order; only the hidden group is re-sorted.
        datatableStateDto.getColumns().addAll(togglerVisibleColumns);
        datatableStateDto.getColumns().addAll(togglerNotVisibleColumns);
    }

    @SuppressWarnings("unchecked")
    public String operationPerformed(String action) {
        // Defaults to a non-ajax call.
        return operationPerformed(action, false);
    }

    @SuppressWarnings("unchecked")
    public String operationPerformed(String action, boolean ajaxCall) {
        // An unbound table is reported the same way as an empty selection.
        if (dataTable == null) {
            displayMessageToInformThatSelectionIsNeeded();
            return null;
        }

        if (action != null) {
            // Multi-selection tables give a list; otherwise the selection is taken as a single
            // object.
            if (dataTable.getSelection() instanceof ArrayList) {
                List<T> selectedObjects = (List<T>) dataTable.getSelection();

                // Only MODIFY and DELETE need a selection here; ADD and DUPLICATE go ahead with an
                // empty list.
                if (actionNeedsValueSelected(action) && isNoItemsSelected(selectedObjects)) {
                    displayMessageToInformThatSelectionIsNeeded();
                    return null;
                }

                switch (action.toUpperCase()) {
                    case ADD:
                        return redirectToAdd();
                    case MODIFY:
                        // With several rows selected, only the first is modified.
                        return redirectToModifyAndAddTableListToConversation(getClass(), selectedObjects.get(0), ajaxCall,
                                                                             this.controller::modifyAction);
                    case DELETE:
                        return redirectToDeleteAll(selectedObjects);
                    case DUPLICATE:
                        duplicateAction();
                        return null;
                    default:
                        break;
                }

            } else {
                T selectedObject = (T) dataTable.getSelection();
                // In single-selection mode every action needs a selected row, ADD included, since
                // this check comes before the switch.
                if (selectedObject == null) {
                    displayMessageToInformThatSelectionIsNeeded();
                    return null;
                }
                switch (action.toUpperCase()) {
                    case ADD:
                        return redirectToAdd();
                    case MODIFY:
                        return redirectToModifyAndAddTableListToConversation(getClass(), selectedObject, ajaxCall,
                                                                             this.controller::modifyAction);
                    case DELETE:
                        return redirectToDelete(selectedObject);
                    case DUPLICATE:
                        duplicateAction();
                        return null;
                    default:
                        break;
                }
            }
        }

        // Reached for a null action or an unknown one, e.g. "PRINT".
        throw new IllegalArgumentException("No such action");
    }

    public <M extends GenericTableForm<T>> String redirectToModifyAndAddTableListToConversation(Class<M> classForm,
                                                                                                T selectedObject, boolean ajaxCall, AbstractControllerFunction<T, String> method) {
        // Stores the list shown (the filtered one if non-empty) and the selected object's position
        // in it; indexOf gives -1 if it is not there.
        conversationBean.set(getClass(), "parentTableFilteredList", this.getCurrentObjectsList());
        conversationBean.set(getClass(), "indexOfCurrentObject", this.getCurrentObjectsList().indexOf(selectedObject));
        return redirectToModify(getClass(), selectedObject, ajaxCall, this.controller::modifyAction);
    }

    @SuppressWarnings("unchecked")
    public List<T> getSelectedObjects() {
        // The result is never null: a single selection is wrapped in a new list and a
        // multi-selection is returned as the table's own list object.
        List<T> selectedObjects = new ArrayList<T>();
        if (dataTable != null && dataTable.getSelection() != null) {
            if (dataTable.getSelection() instanceof ArrayList) {
                selectedObjects = (List<T>) dataTable.getSelection();
            } else {
                selectedObjects.add((T) dataTable.getSelection());
            }
        } else {
            return selectedObjects;
        }
        return selectedObjects;
    }

    private void duplicateAction() {
        // currently does nothing
    }

    private boolean isNoItemsSelected(List<T> selectedObjects) {
        return selectedObjects == null || selectedObjects.isEmpty();
    }

    private boolean actionNeedsValueSelected(String action) {
        // Comparison ignores case, matching the upper-casing done in operationPerformed.
        return MODIFY.equalsIgnoreCase(action) || DELETE.equalsIgnoreCase(action);
    }

    private void displayMessageToInformThatSelectionIsNeeded() {
        FacesContext.getCurrentInstance().addMessage(null,
                                                     new FacesMessage(UtilResources.translate("WebClientX_General_Res", "warning.please.select.row")));
    }

    public String redirectToAdd() {
        // The operation is kept both in the field and in the conversation under "operation" before
        // control passes to the controller.
        operation = ADD;
        conversationBean.set(getClass(), "operation", operation);
        return this.controller.addAction();
    }

    public String redirectToDelete(T selectedObject) {
        var list = new ArrayList<T>();
        list.add(selectedObject);
        // A single delete goes through the same path as a multi-row delete.
        return redirectToDeleteAll(list);

    }

    public String redirectToDeleteAll(List<T> selectedObjects) {
        operation = DELETE;
        conversationBean.set(getClass(), "operation", operation);
        dataTable.resetValue(); // reset before the action so it happens even if the action fails
        return this.controller.deleteAllAction(selectedObjects);
    }

    public void loadTableRecords(List<T> objectsList) {
        // Table state and changed rows are cleared first; the same list then backs both the full
        // and filtered lists until filtering replaces the filtered one.
        resetDataTable();
        setFilteredObjectsList(objectsList);
        setObjectsList(objectsList);
    }

    public List<T> getFilteredObjectsList() {
        return filteredObjectsList;
    }

    public void setFilteredObjectsList(List<T> filteredObjectsList) {
        this.filteredObjectsList = filteredObjectsList;
    }

    public List<T> getCurrentObjectsList() {
        // An empty filtered list falls back to the full list, so a filter matching nothing still
        // yields all objects here.
        if (getFilteredObjectsList() != null && !getFilteredObjectsList().isEmpty()) {
            return getFilteredObjectsList();
        } else {
            return getObjectsList();
        }
    }

    public List<T> getObjectsList() {
        return objectsList;
    }

    public boolean isInPage(T object) {
        if (dataTable == null)
            return false;

        // Example: 45 rows, first 40 and 20 per page give an end of 45, so indexes 40 to 44 are on
        // the page.
        int totalRows = dataTable.getRowCount();
        int firstRowIndexInPage = dataTable.getFirst();
        int rowsToRenderPerPAge = dataTable.getRowsToRender();
        // exclusive end index of the current page
        int lastRowIndexInPage =
                        (rowsToRenderPerPAge + firstRowIndexInPage) < totalRows ? rowsToRenderPerPAge + firstRowIndexInPage
                                        : totalRows;

        int objIndex = 0;
        // Positions come from the full objectsList, found by the first equals match, not from the
        // filtered list.
        for (T obj : objectsList) {
            if (obj.equals(object)) {
                return objIndex >= firstRowIndexInPage && (objIndex) < lastRowIndexInPage;
            }
            objIndex++;
        }

        return false;
    }

    public void setObjectsList(List<T> objectsList) {
        this.objectsList = objectsList;
    }

    public void resetDataTable() {
        if (dataTable != null) {
            dataTable.resetValue();
        }
        // Changed-row tracking starts over even when no table is bound.
        changedRowObjectSet.clear();
    }

    public void setSelectedObjects(List<T> selectedObjects) {
        if (dataTable != null) {
            dataTable.setSelection(selectedObjects);
        }
    }

    public void setSelectedObject(T selectedObject) {
        dataTable.setSelection(selectedObject);
    }

    public void updateChangedRowObjects(T object) {
        changedRowObjectSet.add(object);
    }

    public void setChangedRowObjects(Set<T> objects) {
        // Replaces the set reference, so later updateChangedRowObjects calls add to the caller's
        // set.
        changedRowObjectSet = objects;
    }

    public Set<T> getChangedRowObjectSet() {
        return changedRowObjectSet;
    }

    public boolean isFilterableTable() {
        if (dataTable != null) {
            // Filters count as shown whenever the table is actively filtering, whatever the flag
            // says.
            return dataTable.isFilteringCurrentlyActive() || filterableTable;
        } else {
            return filterableTable;
        }
    }

    public void setFilterableTable(boolean filterableTable) {
        this.filterableTable = filterableTable;
        // Needs dataTable bound; the style class is what shows or hides the filter row.
        dataTable.setStyleClass(filterableTable ? "showFilters" : "hideFilters");
    }

    public String getSystemUserCode(long systemUserId) {
        return Utils.getProxy().getSysUserName(systemUserId);
    }

    public void setExportFileName(String exportFileName) {
        this.EXPORT_FILE_NAME = exportFileName;
    }

    public void setExportFileTitle(String exportFileTitle) {
        this.EXPORT_FILE_TITLE = exportFileTitle;
    }

    public void exportToExcel(Object document) {
        // The document must be an HSSF workbook, i.e. the binary .xls format.
        ExcelExporter exporter = new ExcelExporter(this.getExportFilename(), (HSSFWorkbook) document);
        exporter.exportToExcel();
    }

    public void exportToPDF(Object document) {
        Document pdf = (Document) document;
        // Only the page setup is changed: A4 turned to landscape.
        pdf.setPageSize(PageSize.A4.rotate());
    }

}
