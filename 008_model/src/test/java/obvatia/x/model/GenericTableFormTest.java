/*
 * Tests GenericTableForm through a minimal CodesForm subclass. It checks whether a row lies on the
 * page the data table shows, and that an empty filter list falls back to all loaded rows. It also
 * checks that exporting to Excel renames the first sheet after the export file name.
 */
package obvatia.x.model;

import static org.assertj.core.api.Assertions.assertThat;

import obvatia.bl.applicationaccess.webX.IWebDialog;
import obvatia.dto.DTOCode;

import java.util.ArrayList;
import java.util.List;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Sheet;
import org.junit.jupiter.api.Test;
import org.primefaces.component.datatable.DataTable;

class GenericTableFormTest {

    static class CodesForm extends GenericTableForm<DTOCode> {
        @Override
        public void initForm() {
        }

        @Override
        public String getTableFormTitle() {
            return "Codes";
        }

        @Override
        public IWebDialog getLicenseDialogCode() {
            return null;
        }
    }

    /**
     * Codes numbered 1 to count, so rows.get(i) holds number i + 1.
     */
    private static List<DTOCode> rows(int count) {
        List<DTOCode> rows = new ArrayList<>();
        for (int i = 1; i <= count; i++) {
            rows.add(new DTOCode(i, "C" + i, "Code " + i));
        }
        return rows;
    }

    @Test
    void pageOfARowFollowsTheTablePosition() {
        CodesForm form = new CodesForm();
        List<DTOCode> rows = rows(25);
        // the table shows rows 20 to 29 of 25, i.e. the third page of ten
        DataTable table = new DataTable() {
            @Override
            public int getRowCount() {
                return 25;
            }

            @Override
            public int getFirst() {
                return 20;
            }

            @Override
            public int getRowsToRender() {
                return 10;
            }
        };
        form.setDataTable(table);
        form.loadTableRecords(rows);

        // Index 21 lies within the shown range that starts at 20; index 5 belongs to the first
        // page.
        assertThat(form.isInPage(rows.get(21))).isTrue();
        assertThat(form.isInPage(rows.get(5))).isFalse();
    }

    @Test
    void anEmptyFilterShowsAllRows() {
        CodesForm form = new CodesForm();
        List<DTOCode> rows = rows(3);
        form.loadTableRecords(rows);
        // With a one-row filter, the current list is the filtered list.
        form.setFilteredObjectsList(rows.subList(0, 1));
        assertThat(form.getCurrentObjectsList()).hasSize(1);

        // An empty filter counts as no filter: the loaded list itself comes back, checked by
        // identity with isSameAs.
        form.setFilteredObjectsList(new ArrayList<>());
        assertThat(form.getCurrentObjectsList()).isSameAs(rows);
    }

    @Test
    void excelExportNamesTheSheetAfterTheFile() {
        CodesForm form = new CodesForm();
        form.setExportFileName("RouteCheckInStops");
        HSSFWorkbook workbook = new HSSFWorkbook();
        // A single sheet with its default name and one cell in row 0.
        Sheet sheet = workbook.createSheet();
        sheet.createRow(0).createCell(0).setCellValue("Stop");

        form.exportToExcel(workbook);

        // "RouteCheckInStops" has 17 characters, within Excel's 31-character limit for sheet
        // names, so it comes back unchanged.
        assertThat(workbook.getSheetName(0)).isEqualTo("RouteCheckInStops");
    }
}
