/*
 * Builds a PDF or Excel report from a stored template. Each public entry point reads the JSON
 * parameters and looks up the current user's template. Unless the request carries the DOWN key, it
 * fetches the data by forwarding the request to the template's host plus the requested URI, after
 * templUrl checks that URL. getRecordMapList reshapes the reply into lists of named row lists, and
 * XcellUtil fills them into the template. The result is either streamed into the response or
 * written under the xcell.tem directory and uploaded through QuotaService.
 */
package cn.ps1.xcell.service;

import cn.ps1.aolai.service.AolaiService;
import cn.ps1.aolai.service.HttpsService;
import cn.ps1.aolai.service.UtilsService;
import cn.ps1.aolai.utils.ConfUtil;
import cn.ps1.aolai.utils.Digest;
import cn.ps1.aolai.utils.FailedException;
import cn.ps1.aolai.utils.XlsxUtil;
import cn.ps1.xcell.dao.XcellDao;
import cn.ps1.xcell.entity.Templ;
import cn.ps1.xcell.utils.Config;
import cn.ps1.xcell.utils.XcellUtil;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileItemFactory;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.multipart.commons.CommonsMultipartFile;

@Service
public class XcellService {

	private static Logger LOG = LoggerFactory.getLogger(XcellService.class);
	private static final String CONT_DISP = "Content-disposition";
	/**
	 * Key that holds a flat record list when the reply has no named lists of its own, and the key
	 * that holds an empty list when there is no data.
	 */
	private static final String ROWS = "rows";

	@Autowired
	AolaiService aolai;

	@Autowired
	HttpsService https;

	@Autowired
	UtilsService utils;

	@Autowired
	QuotaService quota;

	@Autowired
	XcellDao xcellDao;

	/**
	 * Adds the template table name and alias to the request's JSON parameters, so one map serves
	 * as the XcellDao query and as the head values given to XcellUtil.
	 */
	private Map<String, Object> getParams(HttpServletRequest req) {
		Map<String, Object> map = utils.jsonParams(req);
		map.put("alias", aolai.setAlias(Templ.TABLE, null));
		map.put("table", Templ.TABLE);
		return map;
	}

	/**
	 * Looks the template up by the parameters together with the logged-in user; an empty result
	 * ends the request with FailedException, so callers always get a non-empty map.
	 */
	Map<String, String> getTemplInfo(Map<String, Object> head, HttpServletRequest req) {
		Map<String, String> user = utils.userSelf(req);
		Map<String, String> templ = xcellDao.getTemplInfo(head, user);
		if (utils.isEmpty(templ)) {
			throw new FailedException();
		}
		return templ;
	}

	/**
	 * Data is fetched only when DOWN is absent and the template has a host; otherwise result stays
	 * empty and the output is built from one empty rows list. A type other than "Excel" or "Pdf"
	 * writes nothing, and null is returned because the file goes straight into the response.
	 */
	@SuppressWarnings("unchecked")
	public Object doPrintPdf(HttpServletRequest req, HttpServletResponse resp, String type) {
		Map<String, Object> head = getParams(req);
		Map<String, String> templ = getTemplInfo(head, req);
		Map<String, Object> result = new HashMap<>();
		if (!head.containsKey(Templ.DOWN) && !utils.isEmpty(templ.get(Templ.HOST))) {
			String url = templUrl(templ.get(Templ.HOST), head.get(Templ.URI));
			LOG.info("doPrintPdf...{}", url);
			result = https.forward(url, req);
			LOG.info("result={}", result);
		}
		List<Map<String, List<Map<String, String>>>> recordMapList = getRecordMapList(result);
		head.put(Templ.NAME, templ.get(Templ.NAME));
		if ("Excel".equals(type)) {
			exportExcel(resp, templ, head, recordMapList);
		} else if ("Pdf".equals(type)) {
			printPdf(resp, templ, head, recordMapList);
		}
		return null;
	}

	/**
	 * Normalises the reply into one map per block, each holding named row lists. For example, info
	 * = [{a:1},{a:2}] gives {rows:[both records]}, while info = [{head:[..],items:[..]},..] gives
	 * one map per element with its list-valued keys. info = {head:[..],total:5} gives one map
	 * holding only head. A failed reply, a null info or an empty list gives one map with an empty
	 * rows list, and info of any other type gives an empty list.
	 */
	@SuppressWarnings("unchecked")
	private List<Map<String, List<Map<String, String>>>> getRecordMapList(Map<String, Object> result) {
		List<Map<String, List<Map<String, String>>>> recordMapList = new ArrayList<>();
		Map<String, List<Map<String, String>>> recordMap = new HashMap<>();
		Object obj = result.get("info");
		if (!utils.isSuccess(result) || obj == null) {
			recordMap.put(ROWS, new ArrayList<>());
			recordMapList.add(recordMap);
			return recordMapList;
		}
		if (obj instanceof Collection) {

			List<Map<String, Object>> list = utils.obj2List(obj);
			if (list == null || list.size() == 0) {
				recordMap.put(ROWS, new ArrayList<>());
				recordMapList.add(recordMap);
				return recordMapList;
			}

			// Only the first value of the first element decides the shape; later elements are read
			// the same way, and their keys whose values are not lists are dropped.
			Map<String, Object> mapOne = list.get(0);
			Object o = mapOne.get(mapOne.keySet().iterator().next());
			if (o instanceof Collection) { // key = object是另一个list
				for (Map<String, Object> map1 : list) {
					recordMap = new HashMap<>();
					for (String k : map1.keySet()) {
						if (map1.get(k) instanceof Collection) {
							recordMap.put(k, utils.obj2List(map1.get(k)));
						}
					}
					recordMapList.add(recordMap);
				}
			} else {
				recordMap.put(ROWS, utils.obj2List(obj));
				recordMapList.add(recordMap);
			}

		} else if (obj instanceof Map) {
			Map<String, Object> map = utils.obj2Map(obj);
			for (String k : map.keySet()) {
				if (map.get(k) instanceof Collection) {
					recordMap.put(k, utils.obj2List(map.get(k)));
				}
			}
			recordMapList.add(recordMap);
		}
		return recordMapList;
	}

	/**
	 * Sends the PDF inline. Errors are only logged here, not rethrown as in writePdf2File.
	 */
	private void writePdf2Resp(XcellUtil excel, String fileName, HttpServletResponse resp) {
		OutputStream out = null;
		try {
			String file = pdfFileName(fileName);
			resp.setContentType("application/pdf;charset=UTF-8");
			resp.setHeader(CONT_DISP, "inline;filename=" + file);
			out = resp.getOutputStream();
			excel.writePdf(out);
			out.flush();
		} catch (Exception e) {
			LOG.error("writePdf2Resp...{}", e.getMessage());
		} finally {
			utils.close(out);
		}
	}

	/**
	 * Re-reads the UTF-8 bytes as ISO-8859-1 characters, one per byte, so a container that writes
	 * headers as Latin-1 emits the original UTF-8 bytes; two Chinese characters become six
	 * characters here.
	 */
	private String pdfFileName(String fileName) {
		return new String((fileName + ".pdf").getBytes(StandardCharsets.UTF_8),StandardCharsets.ISO_8859_1);
	}

	/**
	 * Errors are logged and end the request as failed, so no missing or partial file is uploaded.
	 */
	private void writePdf2File(XcellUtil excel, String fileName) {
		OutputStream out = null;
		try {
			out = new FileOutputStream(fileName);
			excel.writePdf(out);
			out.flush();
		} catch (Exception e) {
			LOG.error("writePdf2File...{}", e.getMessage());
			throw new FailedException();
		} finally {
			utils.close(out);
		}
	}

	/**
	 * Rotation and page values from the request override the template's, mutating templ before
	 * setPageSpec reads it.
	 */
	private void printPdf(HttpServletResponse resp, Map<String, String> templ, Map<String, Object> head,
			List<Map<String, List<Map<String, String>>>> recordMapList) {
		if (!utils.isEmpty(head.get(Templ.ROTATE))) {
			templ.put(Templ.ROTATE, String.valueOf(head.get(Templ.ROTATE)));
		}
		if (!utils.isEmpty(head.get(Templ.PAGE))) {
			templ.put(Templ.PAGE, String.valueOf(head.get(Templ.PAGE)));
		}
		LOG.debug("> doPrintPdf... templ={}", templ);
		LOG.debug("> doPrintPdf... head={}", head);
		String file = Config.templ(templ.get(Templ.FILE));
		XcellUtil excel = new XcellUtil(file, head, recordMapList);
		excel.setPageSpec(templ);
		file = templ.get(Templ.NAME) + Digest.uuid8();
		writePdf2Resp(excel, file, resp);
	}

	/**
	 * Streams the filled template as an attachment, with the name re-encoded as in pdfFileName.
	 * The output stream is taken before the headers are set, which the servlet API allows until
	 * something is written; errors are only logged.
	 */
	private void exportExcel(HttpServletResponse resp, Map<String, String> templMap, Map<String, Object> head,
			List<Map<String, List<Map<String, String>>>> recordMapList) {
		OutputStream out = null;
		try {
			LOG.debug("-> exportExcel... templ={}", templMap);
			LOG.debug("-> exportExcel... head={}", head);
			out = resp.getOutputStream();
			String file = Config.templ(templMap.get(Templ.FILE));
			XcellUtil excel = new XcellUtil(file, head, recordMapList);
			file = templMap.get(Templ.NAME) + Digest.uuid8() + ".xlsx";
			file = new String(file.getBytes(StandardCharsets.UTF_8),StandardCharsets.ISO_8859_1);
			resp.setContentType("application/vnd.ms-excel");
			resp.setHeader(CONT_DISP, "attachment;filename=" + file);
			excel.fillExcelSheet();
			excel.writeExcel(out);
			out.flush();
		} catch (Exception e) {
			LOG.error("exportExcel...{}", e.getMessage());
		} finally {
			utils.close(out);
		}
	}

	/**
	 * Reads the uploaded workbook from startRow, mapping columns through header. Any error is
	 * logged and an empty list is returned, so callers cannot tell a failed read from a sheet with
	 * no data rows.
	 */
	public List<Map<String, String>> readExcelData(MultipartFile file, int startRow, Map<String, Integer> header) {
		InputStream inp = null;
		try {
			inp = file.getInputStream();
			XlsxUtil xlsx = new XlsxUtil();
			xlsx.initWorkbook(inp);
			return xlsx.getDataByRow(startRow, header);
		} catch (Exception e) {
			LOG.error("readExcelData...{}", e.getMessage());
		} finally {
			utils.close(inp);
		}
		return new ArrayList<>();
	}

	/**
	 * Unlike doPrintPdf, data is fetched whenever DOWN is absent, even if the template has no
	 * host. For "Pdf" the file is written to disk and uploaded, and the upload reply is returned
	 * as a map. Any other type writes nothing and returns an empty map.
	 */
	@SuppressWarnings("unchecked")
	public Object doDownLoadPdf(HttpServletRequest req, HttpServletResponse resp, String type) {
		Map<String, Object> head = getParams(req);
		Map<String, String> templ = getTemplInfo(head, req);
		Map<String, Object> result = new HashMap<>();
		if (!head.containsKey(Templ.DOWN)) {
			String url = templUrl(templ.get(Templ.HOST), head.get(Templ.URI));

			LOG.info("url={}", url);
			result = https.forward(url, req);
		}
		List<Map<String, List<Map<String, String>>>> recordMapList = getRecordMapList(result);
		head.put(Templ.NAME, templ.get(Templ.NAME));
		String file = null;
		Map<String, Object> map = new HashMap<>();
		if ("Pdf".equals(type)) {
			file = downLoadPdf(resp, templ, head, recordMapList);

		}
		if (!utils.isEmpty(file)) {

			map = utils.obj2Map(quota.uploadFile(req, getMulFileByPath(file)));

		}
		return map;
	}

	/**
	 * Accepts host + uri only if, after normalisation, scheme, authority and the host's path up to a
	 * segment boundary still match the host. For example, "../" segments that climb out of the host
	 * path, or "2/x" that turns "/api" into "/api2", fail this check, and FailedException is thrown.
	 */
	private String templUrl(String host, Object uri) {
		String url = host + uri;
		try {
			URI base = new URI(String.valueOf(host)).normalize();
			URI target = new URI(url).normalize();
			// A null raw path counts as empty, so a host with no path gives basePath "/" below and
			// accepts any path with the same scheme and authority.
			String basePath = base.getRawPath() == null ? "" : base.getRawPath();
			String targetPath = target.getRawPath() == null ? "" : target.getRawPath();
			// Appending "/" to both sides compares whole segments. With host path /api, the target
			// paths /api and /api/x give "/api/" and "/api/x/", and both pass.
			if (Objects.equals(base.getScheme(), target.getScheme())
					&& Objects.equals(base.getRawAuthority(), target.getRawAuthority())
					&& (targetPath + "/").startsWith(basePath.endsWith("/") ? basePath : basePath + "/")) {
				return url;
			}
		} catch (URISyntaxException e) {
			LOG.error("templUrl...{}", e.getMessage());
		}
		throw new FailedException();
	}

	/**
	 * Wraps a local file as a MultipartFile so it can go to QuotaService.uploadFile.
	 */
	private static MultipartFile getMulFileByPath(String filePath) {
		return new CommonsMultipartFile(createFileItem(filePath));
	}

	private static FileItem createFileItem(String filePath) {
		// A threshold of 16 bytes keeps only tiny content in memory; larger content goes to a
		// temporary file, in the system temp directory since no repository is given.
		FileItemFactory factory = new DiskFileItemFactory(16, null);
		int num = filePath.lastIndexOf(".");
		String extFile = filePath.substring(num);
		// The item name is a fixed stem plus the source extension, e.g. /data/tem/r1.pdf becomes
		// MyFileName.pdf. The field name and text/plain type are fixed whatever the content is.
		FileItem item = factory.createItem("textField", "text/plain", true, "MyFileName" + extFile);
		int bytesRead;
		byte[] buffer = new byte[8192];
		// A read error closes the streams and fails the request, so no partial item is uploaded.
		try (FileInputStream fis = new FileInputStream(filePath); OutputStream os = item.getOutputStream()) {
			while ((bytesRead = fis.read(buffer, 0, buffer.length)) != -1) {
				os.write(buffer, 0, bytesRead);
			}
		} catch (IOException e) {
			LOG.error("createFileItem...{}", e.getMessage());
			throw new FailedException();
		}
		return item;
	}

	private String downLoadPdf(HttpServletResponse resp, Map<String, String> templ, Map<String, Object> head,
			List<Map<String, List<Map<String, String>>>> recordMapList) {
		if (!utils.isEmpty(head.get(Templ.ROTATE))) {
			templ.put(Templ.ROTATE, String.valueOf(head.get(Templ.ROTATE)));
		}
		if (!utils.isEmpty(head.get(Templ.PAGE))) {
			templ.put(Templ.PAGE, String.valueOf(head.get(Templ.PAGE)));
		}
		LOG.debug("> doPrintPdf... templ={}", templ);
		LOG.debug("> doPrintPdf... head={}", head);
		String file = Config.templ(templ.get(Templ.FILE));
		XcellUtil excel = new XcellUtil(file, head, recordMapList);
		excel.setPageSpec(templ);
		// The xcell.tem setting and the name are joined with no separator, so the setting must end
		// in a path separator for the file to land inside that directory.
		file = ConfUtil.getConf("xcell.tem") + templ.get(Templ.NAME) + Digest.uuid8() + ".pdf";
		writePdf2File(excel, file);
		return file;
	}

}
