/*
 * Writes small .xlsx test templates with Apache POI. write lays the given rows out from row 0,
 * gives each cell a thin top and bottom border, and always merges A1:C1. report fills write with
 * the three-column sales template whose placeholders the web tests fill in.
 */
package cn.ps1.xcell;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/** Writes .xlsx templates for the tests: a title merged over three columns, a head, detail rows. */
public class Templates {

	/**
	 * A null entry skips its row, so sheet row indexes always match array indexes. One style
	 * object is shared by every cell.
	 */
	public static void write(String file, String[]... rows) throws IOException {
		try (XSSFWorkbook book = new XSSFWorkbook(); OutputStream out = new FileOutputStream(file)) {
			Sheet sheet = book.createSheet();
			CellStyle boxed = book.createCellStyle();
			boxed.setBorderBottom(BorderStyle.THIN);
			boxed.setBorderTop(BorderStyle.THIN);
			for (int i = 0; i < rows.length; i++) {
				if (rows[i] == null) {
					continue; // a row never created
				}
				Row row = sheet.createRow(i);
				for (int j = 0; j < rows[i].length; j++) {
					row.createCell(j).setCellValue(rows[i][j]);
					row.getCell(j).setCellStyle(boxed);
				}
			}
			// The merge is added even when row 0 has fewer than three cells, as in the two-column
			// head that JobsTest writes.
			sheet.addMergedRegion(new CellRangeAddress(0, 0, 0, 2));
			book.write(out);
		}
	}

	/** The report of the README's example and the tests. */
	public static void report(String file) throws IOException {
		// Creates the template folder so the stream can open the file.
		new File(file).getParentFile().mkdirs();
		// {$.x} takes a field of each detail row and {x} a field of the request; a dotted suffix
		// is a format expression, so amount 1200 shows as 1,200.00 and 0 as "-".
		write(file, new String[] {"{title}", "", ""}, new String[] {"Name", "Qty", "Amount"},
				new String[] {"{$.name}", "{$.qty}", "{$.amount.TOMONEY('-')}"},
				new String[] {"Date {day.TODATE()}", "", "{total.TORMB()}"});
	}
}
