/*
 * Checks the rules the jobs depend on: upload size, quota and type limits; failing template
 * lookups; template rows that were never created; PDF pages with filling and padding; and merged
 * Excel cells that become PDF column spans. SPACE and TEMPL rows are written straight into the
 * database through AolaiService. Page geometry is read with iText's content parser.
 */
package cn.ps1.xcell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;

import cn.ps1.aolai.utils.XlsxUtil;
import cn.ps1.xcell.utils.Config;
import cn.ps1.xcell.utils.XcellUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.springframework.mock.web.MockMultipartFile;

import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.parser.PdfReaderContentParser;
import com.itextpdf.text.pdf.parser.TextMarginFinder;

/** The rules that the jobs rest on. */
public class RulesTest extends WebTest {

	/**
	 * Uploads kb KiB of zero bytes under the app "a" plus the user. It returns info, which is an
	 * error string on failure and the file map on success.
	 */
	Object upload(int kb, String name) throws Exception {
		MockMultipartFile file = new MockMultipartFile("file", name, null, new byte[kb * 1024]);
		return JSON.readValue(send(multipart("/xcell/uploadFile").file(file).param("xfileApp", "a" + user))
				.getContentAsByteArray(), Map.class).get("info");
	}

	@Test
	public void uploadChecks() throws Exception {
		// Just over 10 MiB is refused even before any SPACE row exists for this app and company.
		assertEquals("fileTooLarge", upload(10 * 1024 + 1, "big.txt"));
		Map<String, String> space = Map.of("spaceApp", "a" + user, "spaceComp", "c" + user);
		aolai.addRecord("SPACE", Map.of("spaceApp", "a" + user, "spaceComp", "c" + user, "spaceSize", "5",
				"spaceQuota", "8", "spaceFree", "3"));
		// With this row, 6 KiB answers fileTooLarge, while 4 KiB (under spaceSize 5 but over
		// spaceFree 3) answers lowDiskSpace.
		assertEquals("fileTooLarge", upload(6, "a.txt"));
		assertEquals("lowDiskSpace", upload(4, "a.txt"));
		assertTrue(upload(2, "a.txt") instanceof Map);
		assertEquals("6", aolai.findOne("SPACE", space, null).get("spaceFree"));
		// A .exe name and an empty file are both refused as invalid parameters.
		assertEquals("invalidParams", upload(2, "a.exe"));
		assertEquals("invalidParams", upload(0, "a.txt"));
	}

	@Test
	public void reportsAnswerFailedOnABadTemplate() throws Exception {
		// A templUri that climbs with "/../", one that does not start with "/", and one with no
		// TEMPL row each answer status "0" in place of a PDF.
		String uri = templ("templUri", "/../" + user, "templHost", host + "/api");
		assertEquals("0", answer("getXcellPdf", report(uri)).get("status"));
		uri = templ("templUri", "2/" + user, "templHost", host + "/api");
		assertEquals("0", answer("getXcellPdf", report(uri)).get("status"));
		assertEquals("0", answer("getXcellPdf", report("/none" + user)).get("status"));
	}

	@Test
	public void recordsOfTwoRowsAndRowsNeverCreated() throws Exception {
		String uri = templ("templScope", "2");
		// This must come after templ, which has just written the default report to the same file.
		// Rows 1 to 3 are never created, and templScope "2" makes each record take two rows, name
		// above qty.
		Templates.write(Config.templ(user + ".xlsx"), new String[] {"{title}"}, null, null, null,
				new String[] {"{$.name}"}, new String[] {"{$.qty}"}, new String[] {"End {day}"});
		String text = JobsTest.pdfText(post("getXcellPdf", report(uri)).getContentAsByteArray(), 1);
		assertTrue(text, text.contains("Pen\n2\nInk\n1\nCap\n3") && text.contains("End 20261212"));
	}

	/** The lowest text of page 2 of the PDF of three rows, two a page. */
	float pageTwoBottom(String filling, String padding) throws Exception {
		// With two rows a page, page 2 holds only Cap, so any blank rows added by filling or
		// padding push its lowest text further down.
		String uri = templ("templRowNum", "2", "templFilling", filling, "templPadding", padding);
		PdfReader pdf = new PdfReader(post("getXcellPdf", report(uri)).getContentAsByteArray());
		assertEquals(2, pdf.getNumberOfPages());
		return bottom(pdf, 2);
	}

	static float bottom(PdfReader pdf, int page) throws Exception {
		// lly is the lower edge of the box around all the text on the page.
		return new PdfReaderContentParser(pdf).processContent(page, new TextMarginFinder()).getLly();
	}

	@Test
	public void pdfPages() throws Exception {
		// Pen and Ink fill page 1 and Cap starts page 2, where the title and head repeat; Cap's
		// amount 9 shows as "9.00".
		Map<String, Object> req = report(templ("templRowNum", "2", "templPage", "1"));
		byte[] pdf = post("getXcellPdf", req).getContentAsByteArray();
		String one = JobsTest.pdfText(pdf, 1);
		String two = JobsTest.pdfText(pdf, 2);
		assertTrue(one, one.contains("Ink 1 -") && !one.contains("Cap") && one.contains("第 1 页 /共 2 页"));
		assertTrue(two, two.contains("Sales 销售") && two.contains("Cap 3 9.00") && two.contains("第 2 页 /共 2 页"));
		float unfilled = pageTwoBottom("0", "0");
		// Filling lowers page 2's last text, and padding "1" ends it at the same height within 0.1
		// points.
		assertTrue(pageTwoBottom("1", "0") < unfilled);
		assertEquals(pageTwoBottom("1", "0"), pageTwoBottom("0", "1"), 0.1);
		req = report(templ("templRowNum", "1"));
		req.put("list", List.of(Map.of("x", "1")));
		// With one row a page, the three rows give three pages, and pages 2 and 3 end at the same
		// height.
		PdfReader lists = new PdfReader(post("getXcellPdf", req).getContentAsByteArray());
		assertEquals(3, lists.getNumberOfPages());
		assertEquals(bottom(lists, 2), bottom(lists, 3), 0.1);
	}

	@Test
	public void mergedCellsSpanTheirColumns() throws Exception {
		String file = Config.templ(user + ".xlsx");
		Templates.report(file);
		List<Map<String, List<Map<String, String>>>> groups = new ArrayList<>();
		groups.add(new HashMap<>(Map.of("rows", new ArrayList<>(List.of(Map.of("name", "Pen"))))));
		// Mutable maps and lists are passed in, and the sheet is filled before it is turned into a
		// PDF table.
		XcellUtil excel = new XcellUtil(file, new HashMap<>(Map.of("title", "T")), groups);
		excel.fillExcelSheet();
		PdfPCell[] title = excel.onePdfTable(new XlsxUtil(file).getSheet()).getRow(0).getCells();
		// The title merged over A1:C1 becomes one cell spanning three columns, and the positions
		// it covers are null in the row's cell array.
		assertEquals(3, title[0].getColspan());
		assertNull(title[1]);
	}
}
