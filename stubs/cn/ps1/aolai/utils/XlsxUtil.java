package cn.ps1.aolai.utils;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.FormulaEvaluator;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * Stand-in for the framework's .xlsx helper (the framework is not published here), on POI's XSSF:
 * works on the first sheet of one workbook.
 */
public class XlsxUtil {
	private String file;
	private Workbook workbook;
	private Sheet sheet;
	private FormulaEvaluator evaluator;
	private final DataFormatter formatter = new DataFormatter();

	public XlsxUtil() {
	}

	/** Opens the workbook of that file. */
	public XlsxUtil(String file) {
		this.file = file;
		initWorkbook();
	}

	/** (Re)opens the workbook from the file. */
	public void initWorkbook() {
		try (InputStream in = new FileInputStream(file)) {
			initWorkbook(in);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public void initWorkbook(InputStream in) throws IOException {
		workbook = new XSSFWorkbook(in);
		sheet = workbook.getSheetAt(0);
		evaluator = workbook.getCreationHelper().createFormulaEvaluator();
	}

	public Workbook getWorkbook() {
		return workbook;
	}

	public Sheet getSheet() {
		return sheet;
	}

	public Row getRow(int i) {
		return sheet.getRow(i);
	}

	public int getMaxRowNum() {
		return sheet.getLastRowNum();
	}

	/** The highest 0-based column index used in the rows up to that row. */
	public int getMaxColNum(int rows) {
		int max = 0;
		for (int i = 0; i <= rows; i++) {
			Row row = sheet.getRow(i);
			if (row != null && row.getLastCellNum() > max) {
				max = row.getLastCellNum();
			}
		}
		return max - 1;
	}

	/** The widths of the first n columns, in points. */
	public float[] getColWidth(int n) {
		float[] widths = new float[n];
		for (int i = 0; i < n; i++) {
			widths[i] = sheet.getColumnWidthInPixels(i) * 0.75f;
		}
		return widths;
	}

	/** The text of a cell of any type, never null. */
	public String getCellValue(Cell cell) {
		if (cell == null) {
			return "";
		}
		return formatter.formatCellValue(cell, evaluator);
	}

	public void shiftRows(int start, int end, int n) {
		sheet.shiftRows(start, end, n);
	}

	/** A blank row at newRow with fromRow's height and cell styles. */
	public void cloneBlankRow(int newRow, int fromRow) {
		Row from = sheet.getRow(fromRow);
		Row row = sheet.getRow(newRow) == null ? sheet.createRow(newRow) : sheet.getRow(newRow);
		if (from == null) {
			return;
		}
		row.setHeight(from.getHeight());
		for (int j = 0; j < from.getLastCellNum(); j++) {
			Cell cell = from.getCell(j);
			if (cell != null) {
				row.createCell(j).setCellStyle(cell.getCellStyle());
			}
		}
	}

	/** Removes n rows from that row on and moves the rest up. */
	public void removeExcelRow(int row, int n) {
		for (int i = row; i < row + n; i++) {
			if (sheet.getRow(i) != null) {
				sheet.removeRow(sheet.getRow(i));
			}
		}
		int last = sheet.getLastRowNum();
		if (row + n <= last) {
			sheet.shiftRows(row + n, last, -n);
		}
	}

	public void writeExcel(String file) {
		try (OutputStream out = new FileOutputStream(file)) {
			writeExcel(out);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public void writeExcel(OutputStream out) throws IOException {
		workbook.write(out);
	}

	/** A map for each row from startRow on: each key of header to the text at its column. */
	public List<Map<String, String>> getDataByRow(int startRow, Map<String, Integer> header) {
		List<Map<String, String>> list = new ArrayList<>();
		for (int i = startRow; i <= sheet.getLastRowNum(); i++) {
			Row row = sheet.getRow(i);
			if (row == null) {
				continue;
			}
			Map<String, String> map = new HashMap<>();
			for (Map.Entry<String, Integer> e : header.entrySet()) {
				map.put(e.getKey(), getCellValue(row.getCell(e.getValue())));
			}
			list.add(map);
		}
		return list;
	}
}
