/*
 * Runs each file job and report job through the web layer, as a client does. Files go in by
 * multipart upload or as Base64 JSON, and come back by download, preview or Base64. Reports are
 * built from a TEMPL row and a request made by the WebTest helpers, and are checked by reading
 * Excel cells or PDF page text. Quotas and file records are driven directly through QuotaService,
 * and Excel reading through XcellService. Each test gets a fresh user from WebTest, so its file
 * list and storage folder start empty.
 */
package cn.ps1.xcell;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;

import cn.ps1.aolai.utils.FailedException;
import cn.ps1.xcell.service.QuotaService;
import cn.ps1.xcell.service.XcellService;
import cn.ps1.xcell.utils.Config;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockMultipartFile;

import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.parser.PdfTextExtractor;

/** One test for each job of shared/jobs.md, as its users run it. */
public class JobsTest extends WebTest {
	/**
	 * The trailing newline lets the byte-for-byte checks show that nothing is trimmed on the way
	 * in or out.
	 */
	static final byte[] TEXT = "hello xcell\n".getBytes(StandardCharsets.UTF_8);
	@Autowired
	QuotaService quota;
	@Autowired
	XcellService xcell;

	/**
	 * Uploads the bytes as the "file" part with no content type and returns the new record's
	 * xfileId from the answer's info map.
	 */
	@SuppressWarnings("unchecked")
	String upload(byte[] bytes, String name) throws Exception {
		MockHttpServletResponse resp = send(multipart("/xcell/uploadFile").file(new MockMultipartFile("file", name, null, bytes)));
		Map<String, Object> info = (Map<String, Object>) JSON.readValue(resp.getContentAsByteArray(), Map.class).get("info");
		return (String) info.get("xfileId");
	}

	@Test
	public void uploadFile() throws Exception {
		String id = upload(TEXT, "hello.txt");
		// Download also works as a GET with the id in the query string.
		assertArrayEquals(TEXT, send(get("/xcell/downFile?xfileId=" + id)).getContentAsByteArray());
	}

	@Test
	public void upFileCode() throws Exception {
		String code = Base64.getEncoder().encodeToString(TEXT);
		Map<?, ?> info = (Map<?, ?>) answer("upFileCode", Map.of("xfileCode", code, "xfileName", "hi.txt")).get("info");
		assertArrayEquals(TEXT, post("downFile", Map.of("xfileId", info.get("xfileId"))).getContentAsByteArray());
	}

	@Test
	public void downFile() throws Exception {
		MockHttpServletResponse resp = post("downFile", Map.of("xfileId", upload(TEXT, "a.txt")));
		assertArrayEquals(TEXT, resp.getContentAsByteArray());
		assertTrue(resp.getHeader("Content-Disposition").startsWith("attachment;"));
		// An unknown id gets a JSON failure in place of bytes; comparing the whole map shows no
		// other keys are sent.
		assertEquals(Map.of("status", "0", "info", "fileNotExist"), answer("downFile", Map.of("xfileId", "none")));
	}

	@Test
	public void previewFile() throws Exception {
		// The bytes are plain text, so the PDF content type must come from the .pdf name and not
		// from the contents.
		MockHttpServletResponse resp = post("previewFile", Map.of("xfileId", upload(TEXT, "a.pdf")));
		assertArrayEquals(TEXT, resp.getContentAsByteArray());
		assertTrue(resp.getContentType().startsWith("application/pdf"));
		assertTrue(resp.getHeader("Content-Disposition").startsWith("inline;"));
	}

	@Test
	public void downFileCode() throws Exception {
		String id = upload(TEXT, "a.txt");
		Map<?, ?> info = (Map<?, ?>) answer("downFileCode", Map.of("xfileId", id)).get("info");
		assertArrayEquals(TEXT, Base64.getDecoder().decode((String) info.get("fileCode")));
		// The name sent back is the record id plus the original extension, not the uploaded name
		// "a.txt".
		assertEquals(id + ".txt", info.get("fileName"));
	}

	@Test
	public void getXfileInfo() throws Exception {
		Map<String, Object> info = answer("getXfileInfo", Map.of("xfileId", upload(TEXT, "a.txt")));
		assertEquals("a.txt", info.get("xfileOrigin"));
		// xfileUser is the userId header that WebTest adds to every request.
		assertEquals(user, info.get("xfileUser"));
	}

	@Test
	public void getXfileList() throws Exception {
		String id = upload(TEXT, "a.txt");
		// This job answers a bare JSON array, not a status map; a size of 1 holds only because the
		// user is new for this test.
		List<?> list = JSON.readValue(post("getXfileList", Map.of("xfileUser", user)).getContentAsByteArray(), List.class);
		assertEquals(1, list.size());
		assertEquals(id, ((Map<?, ?>) list.get(0)).get("xfileId"));
	}

	@Test
	public void saveXfileList() throws Exception {
		String id = upload(TEXT, "a.txt");
		// Each list entry is a partial record keyed by xfileId; only xfileState is changed here.
		answer("saveXfileList", Map.of("xfileList", List.of(Map.of("xfileId", id, "xfileState", "2"))));
		assertEquals("2", answer("getXfileInfo", Map.of("xfileId", id)).get("xfileState"));
	}

	Sheet excel(Map<String, Object> req) throws Exception {
		byte[] xlsx = post("getXcellExcel", req).getContentAsByteArray();
		return new XSSFWorkbook(new ByteArrayInputStream(xlsx)).getSheetAt(0);
	}

	@Test
	public void getXcellExcel() throws Exception {
		Map<String, Object> req = report(templ());
		Sheet sheet = excel(req);
		// Row 0 holds the title, row 1 the head and row 2 the first detail row. Pen's amount 1200
		// becomes "1,200.00" through TOMONEY, and Ink's 0 becomes the "-" given as its argument.
		assertEquals("Sales 销售", sheet.getRow(0).getCell(0).getStringCellValue());
		assertEquals("Pen", sheet.getRow(2).getCell(0).getStringCellValue());
		assertEquals("1,200.00", sheet.getRow(2).getCell(2).getStringCellValue());
		assertEquals("-", sheet.getRow(3).getCell(2).getStringCellValue());
		// With no detail rows the head is still filled; put works because report gives a mutable
		// HashMap.
		req.put("rows", List.of());
		assertEquals("Sales 销售", excel(req).getRow(0).getCell(0).getStringCellValue());
	}

	@Test
	public void getXcellPdf() throws Exception {
		// templPage "1" turns on the footer checked below. Extracted page text separates cells by
		// spaces.
		String text = pdfText(post("getXcellPdf", report(templ("templPage", "1"))).getContentAsByteArray(), 1);
		assertTrue(text, text.contains("Pen 2 1,200.00") && text.contains("Ink 1 -"));
		// The total 1234.56 goes through TORMB into Chinese capital numerals.
		assertTrue(text, text.contains("壹仟贰佰叁拾肆元伍角陆分") && text.contains("第 1 页 /共 1 页"));
	}

	/**
	 * Pages are numbered from 1.
	 */
	static String pdfText(byte[] pdf, int page) throws Exception {
		return PdfTextExtractor.getTextFromPage(new PdfReader(pdf), page);
	}

	@Test
	public void getDownLoadPdf() throws Exception {
		Map<?, ?> info = (Map<?, ?>) answer("getDownLoadPdf", report(templ())).get("info");
		// The PDF is stored as a file record, and its name is the new id plus ".pdf".
		assertEquals(info.get("xfileId") + ".pdf", info.get("xfileName"));
		byte[] pdf = post("downFile", Map.of("xfileId", info.get("xfileId"))).getContentAsByteArray();
		assertTrue(pdfText(pdf, 1).contains("Pen 2 1,200.00"));
	}

	@Test
	public void quotaAdministration() {
		// Copied into a HashMap because Map.of is immutable and spaceQuota is replaced below.
		Map<String, Object> space = new HashMap<>(Map.of("spaceApp", user, "spaceComp", "c", "spaceQuota", "100"));
		assertEquals("1", quota.addQuotaInfo(space).get("status"));
		space.put("spaceQuota", "200");
		assertEquals("1", quota.setQuotaInfo(space).get("status"));
		Map<String, Object> where = new HashMap<>(Map.of("spaceApp", user, "spaceComp", "c"));
		assertEquals("200", quota.getQuotaInfo(where).get("spaceQuota"));
		assertEquals(1, quota.getQuotaList(Map.of("spaceApp", user)).size());
		assertEquals("1", quota.delQuota(where).get("status"));
		// Once deleted, the same lookup answers status "0"; without spaceComp it answers
		// invalidParams.
		assertEquals("0", quota.getQuotaInfo(where).get("status"));
		assertEquals("invalidParams", quota.getQuotaInfo(Map.of("spaceApp", user)).get("info"));
	}

	@Test
	public void fileRecords() throws Exception {
		String id = upload(TEXT, "a.txt");
		Map<String, Object> file = new HashMap<>(Map.of("xfileId", id));
		String day = new SimpleDateFormat("yyyyMMdd").format(new Date());
		// A stored file lives under Config.filePath, in a folder for the company ("c" plus the
		// user) and then one for today as yyyyMMdd, named by id and extension.
		File stored = new File(Config.filePath("c" + user + "/" + day + "/" + id + ".txt"));
		assertTrue(stored.exists());
		try {
			// delXfile throws fileNotExist while xfileFlag is unset; it succeeds only after
			// xfileFlag is set to "1". Each call gets a fresh mutable copy of the map.
			quota.delXfile(new HashMap<>(file));
			fail();
		} catch (FailedException e) {
			assertEquals("fileNotExist", e.getMessage());
		}
		file.put("xfileFlag", "1");
		assertEquals("1", quota.setXfileInfo(file).get("status"));
		assertEquals("1", quota.delXfile(new HashMap<>(Map.of("xfileId", id))).get("status"));
		// Deleting removes both the file on disk and the record, so a later download answers
		// fileNotExist.
		assertFalse(stored.exists());
		assertEquals("fileNotExist", answer("downFile", Map.of("xfileId", id)).get("info"));
	}

	@Test
	public void readExcelData() throws Exception {
		File file = File.createTempFile("read", ".xlsx");
		// Row 0 is a head that start row 1 skips; Templates.write also merges A1:C1 over it, which
		// does not affect the data rows.
		Templates.write(file.getPath(), new String[] {"name", "qty"}, new String[] {"Pen", "2"}, new String[] {"Ink", "1"});
		MockMultipartFile part = new MockMultipartFile("file", Files.readAllBytes(file.toPath()));
		// Each key maps to a zero-based column index, and the values come back as strings.
		List<Map<String, String>> rows = xcell.readExcelData(part, 1, Map.of("name", 0, "qty", 1));
		assertEquals(List.of(Map.of("name", "Pen", "qty", "2"), Map.of("name", "Ink", "qty", "1")), rows);
	}
}
