/*
 * Writes a fixed header and two rows with ExcelWriter.writeFile into a temporary directory, reads
 * the file back through EasyExcel, and checks the cell values. It also checks the format chosen
 * from the file name and the code returned for a path that cannot be written.
 */
package com.garnovel.common.excel;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.alibaba.excel.EasyExcel;
import com.garnovel.common.bpe.FlowMap;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ExcelWriterTest {

    static final FlowMap HEADER = new FlowMap().append("name", "Name").append("age", "Age");
    /**
     * The first row lists its keys out of header order and has an extra key, and the second has no
     * age.
     */
    static final List<FlowMap> ROWS = List.of(new FlowMap().append("age", 3).append("name", "a").append("extra", "x"),
            new FlowMap().append("name", "b"));

    static List<Map<Integer, String>> read(File f) {
        // headRowNumber(0) returns the title row as row 0 instead of skipping it.
        return EasyExcel.read(f).sheet().headRowNumber(0).doReadSync();
    }

    @Test
    void writtenFileReadsBack(@TempDir Path dir) {
        File f = dir.resolve("out.xlsx").toFile();
        assertEquals(0, ExcelWriter.writeFile(f.getPath(), HEADER, ROWS));
        // Header values are the titles, header keys pick and order the row fields; missing ones are empty.
        List<Map<Integer, String>> rows = read(f);
        assertEquals(Map.of(0, "Name", 1, "Age"), rows.get(0));
        assertEquals(Map.of(0, "a", 1, "3"), rows.get(1));
        assertEquals("b", rows.get(2).get(0));
        assertEquals(3, rows.size());
    }

    @Test
    void xlsByNameAndFailureCode(@TempDir Path dir) throws Exception {
        // An upper-case XLS extension still selects the xls format.
        File xls = dir.resolve("OUT.XLS").toFile();
        assertEquals(0, ExcelWriter.writeFile(xls.getPath(), HEADER, ROWS));
        assertEquals((byte) 0xD0, Files.readAllBytes(xls.toPath())[0]);   // an OLE2 (xls) file, not a zip (xlsx)
        assertEquals(Map.of(0, "a", 1, "3"), read(xls).get(1));
        // A parent directory that does not exist makes writeFile return -905 instead of 0.
        assertEquals(-905, ExcelWriter.writeFile(dir.resolve("missing/out.xlsx").toString(), HEADER, ROWS));
    }
}
