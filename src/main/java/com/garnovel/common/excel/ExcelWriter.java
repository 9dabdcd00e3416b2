/*
 * Writes one header map and a list of row maps into a single-sheet Excel file through the
 * EasyExcel writer, returning 0 on success or -905 after logging any exception. The header's
 * entries fix the columns: each key selects the row field and each value becomes that column's
 * title. Every row is read by those same keys, so all rows share the header's column order.
 */
package com.garnovel.common.excel;

import com.alibaba.excel.metadata.Sheet;
import com.alibaba.excel.support.ExcelTypeEnum;
import com.garnovel.common.bpe.FlowMap;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import krpc.rpc.util.TypeSafe;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 写入excel
 *
 */
public class ExcelWriter
{
    private static final Logger log = LoggerFactory.getLogger(ExcelWriter.class);


    public static int writeFile(String filename, FlowMap header, List<FlowMap> rows)
    {

        OutputStream out = null;
        try {
            out = new FileOutputStream(filename);
            ExcelTypeEnum type = ExcelTypeEnum.XLS;
            // The ".xls" suffix is matched case-insensitively and selects the older binary format;
            // any other name, such as "report.csv", is written as XLSX.
            if (filename.toLowerCase().endsWith(".xls")) {
                type = ExcelTypeEnum.XLS;
            } else {
                type = ExcelTypeEnum.XLSX;
            }

            com.alibaba.excel.ExcelWriter writer = new com.alibaba.excel.ExcelWriter(out, type);

            Sheet sheet1 = new Sheet(1);
            sheet1.setSheetName("sheet1");

            // keys and head are filled in the same pass, so column i of every data row lines up
            // with header title i.
            List<String> keys = new ArrayList<>();
            List<List<String>> head = new ArrayList<>();
            for (Map.Entry<String, Object> entry : header.values().entrySet()) {
                keys.add(entry.getKey());
                // Each title is wrapped in a one-element list, giving a single header row; a null
                // title becomes "".
                head.add(Arrays.asList(TypeSafe.anyToString(entry.getValue(), "")));
            }

            sheet1.setHead(head);

            List<List<String>> data = new ArrayList<>();
            for (FlowMap m : rows) {
                List<String> row = new ArrayList<>();
                for (String key : keys) {
                    String v = m.ns(key);
                    row.add(v);
                }
                data.add(row);
            }

            writer.write0(data, sheet1);

            // finish writes the workbook to the stream, so it has to run before the stream is
            // closed in the finally block.
            writer.finish();

        } catch (Exception e) {
            log.error("write excel exception", e);
            // The file may already exist at this point, because FileOutputStream created it before
            // the failure.
            return -905;

        } finally {
            try {
                out.close();
            } catch (Exception e) {
            }
        }

        return 0;
    }

}
