/*
 * Writes a table of strings to an .xlsx file with fastexcel. Failures are logged through LogUtil
 * and reported as false instead of thrown.
 */
package io.device.uniplugin.utils;

import org.dhatim.fastexcel.Workbook;
import org.dhatim.fastexcel.Worksheet;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

public class ExcelUtils {
    private static final String TAG = "ExcelUtils";

    /**
     * Writes one sheet: the head row, then each row below it. A null cell is left empty. Returns
     * whether the file was written.
     */
    public static boolean createXlsx(File file, String[] heads, List<String[]> rows) {
        // Heads fill row 0 and rows.get(r) fills row r+1, so the first data row lands in row 1.
        // Rows may be longer or shorter than heads.
        try (OutputStream os = new FileOutputStream(file)) {
            Workbook workbook = new Workbook(os, "uniplugin", "1.0");
            Worksheet sheet = workbook.newWorksheet("Sheet1");
            for (int c = 0; c < heads.length; c++) {
                sheet.value(0, c, heads[c]);
            }
            for (int r = 0; r < rows.size(); r++) {
                String[] row = rows.get(r);
                for (int c = 0; c < row.length; c++) {
                    if (row[c] != null) {
                        sheet.value(r + 1, c, row[c]);
                    }
                }
            }
            // finish writes out the workbook and must come before the stream is closed; without it
            // the file would be incomplete.
            workbook.finish();
            return true;
        } catch (IOException e) {
            LogUtil.e(TAG, "createXlsx: " + e);
            return false;
        }
    }
}
