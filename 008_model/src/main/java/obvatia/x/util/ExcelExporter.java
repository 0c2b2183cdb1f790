package obvatia.x.util;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.util.WorkbookUtil;

/**
 * Finishes a table exported to Excel: the sheet takes the export file name and the columns are
 * sized to their content.
 */
public class ExcelExporter {

    private final String fileName;
    private final HSSFWorkbook workbook;

    public ExcelExporter(String fileName, HSSFWorkbook workbook) {
        this.fileName = fileName;
        this.workbook = workbook;
    }

    public void exportToExcel() {
        if (workbook.getNumberOfSheets() == 0) {
            return;
        }
        if (fileName != null && !fileName.isBlank()) {
            // createSafeSheetName replaces characters not allowed in sheet names and cuts the name
            // to 31 characters.
            workbook.setSheetName(0, WorkbookUtil.createSafeSheetName(fileName));
        }
        Sheet sheet = workbook.getSheetAt(0);
        // The first row is taken as the header, and its cell count decides how many columns are
        // sized.
        Row header = sheet.getRow(sheet.getFirstRowNum());
        if (header == null) {
            return;
        }
        // getLastCellNum is one past the last index. It is -1 for a row without cells, and then
        // the loop does not run.
        for (int col = 0; col < header.getLastCellNum(); col++) {
            sheet.autoSizeColumn(col);
        }
    }
}
