/*
 * Exercises ExportModule.toXLSX, which writes a th/td table from its options to an .xlsx file
 * below /sdcard and answers with a code. One test writes a real file and reads it back with
 * fastexcel's reader. The other feeds bad options and matches the start of each error message.
 * tearDown removes what the tests create, and removes /sdcard only if it did not exist before.
 */
package io.device.uniplugin.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import io.device.uniplugin.Modules;

import org.dhatim.fastexcel.reader.ReadableWorkbook;
import org.dhatim.fastexcel.reader.Row;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ExportModuleTest {
    private static final File SDCARD = new File("/sdcard");
    private static final File DIR = new File(SDCARD, "export-test/a");
    /**
     * Captured when the test instance is built, before any mkdirs, so tearDown knows whether
     * /sdcard was there beforehand.
     */
    private final boolean hadSdcard = SDCARD.exists();
    private final ExportModule module = Modules.create(ExportModule.class);

    @After
    public void tearDown() {
        // Deletes innermost first (the file, then a, then export-test) because File.delete removes
        // only empty directories.
        for (File f : new File[]{new File(DIR, "t.xlsx"), DIR, DIR.getParentFile()}) {
            f.delete();
        }
        if (!hadSdcard) SDCARD.delete();
    }

    private JSONObject export(String json) {
        return module.toXLSX(JSON.parseObject(json));
    }

    private static void fail(String message, JSONObject reply) {
        assertEquals("-1", reply.getString("code"));
        // Matches by prefix since text may follow the fixed part; the full message doubles as the
        // assertion text so a mismatch shows it.
        assertTrue(reply.getString("message"), reply.getString("message").startsWith(message));
    }

    /** E1: th/td become an .xlsx under /sdcard: the head as row 1, then from row 2 each row in th order, a missing prop left empty. */
    @Test
    public void writesTheTableAsXlsx() throws Exception {
        SDCARD.mkdirs();
        assertEquals("0", export("{path:'export-test/a/',name:'t',data:{th:[{name:'EPC',prop:'epc'},"
                + "{name:'Count',prop:'count'}],td:[{count:'3',epc:'E200',x:'y'},{epc:'3008'}]}}")
                .getString("code"));
        List<String> rows = new ArrayList<>();
        try (ReadableWorkbook book = new ReadableWorkbook(new File(DIR, "t.xlsx"))) {
            for (Row row : book.getFirstSheet().read()) {
                rows.add(row.getRowNum() + ":" + row.getCellText(0) + "|" + row.getCellText(1));
            }
        }
        // The first td object lists count before epc and has an extra key x, yet comes out as
        // E200|3 in th order with x dropped; the second lacks count, so its second cell is empty.
        assertEquals(List.of("1:EPC|Count", "2:E200|3", "3:3008|"), rows);
    }

    /** Rule: a path or name that leaves /sdcard, missing or malformed data, and null options are refused. */
    @Test
    public void refusesBadParameters() {
        SDCARD.mkdirs();
        String data = ",data:{th:[],td:[]}}";
        fail("path parameter error", export("{path:'../x'" + data));
        fail("name parameter error", export("{path:'',name:'../x'" + data));
        fail("missing data parameter", export("{path:'export-test/a'}"));
        fail("data parameter error", export("{path:'export-test/a',data:{}}"));
        fail("options is null", module.toXLSX(null));
    }
}
