package cn.ps1.aolai.service;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import org.springframework.stereotype.Service;

/**
 * Stand-in for the framework's file helpers (the framework is not published here): sizes, the
 * store's folders and names, and streaming a file to the response.
 */
@Service
public class XfileService {

	/** Whether sizeKB passes the limit: KB, or a number with K, M or G; an empty limit is none. */
	public boolean overSize(long sizeKB, String limit) {
		if (limit == null || limit.trim().isEmpty()) {
			return false;
		}
		String num = limit.trim().toUpperCase();
		long unit = 1;
		int i = "KMG".indexOf(num.charAt(num.length() - 1));
		if (i >= 0) {
			unit = 1L << (10 * i);
			num = num.substring(0, num.length() - 1);
		}
		return sizeKB > Long.parseLong(num.trim()) * unit;
	}

	/** The folder made of those keys' values, missing ones left out. */
	public String getFilePath(Map<String, ?> params, String[] keys) {
		StringBuilder path = new StringBuilder();
		for (String key : keys) {
			Object val = params.get(key);
			if (val != null && !"".equals(val)) {
				path.append(val).append(File.separator);
			}
		}
		return path.toString();
	}

	public String makeFileName(Object id, Object type) {
		return id + "." + type;
	}

	public String getFileName(String file) {
		return new File(file).getName();
	}

	/** Streams the file with that Content-Disposition and the file's name; false when it can't. */
	public boolean write2Resp(String file, HttpServletResponse resp, String header, String contentType) {
		resp.setContentType(contentType);
		resp.setHeader("Content-Disposition", header + URLEncoder.encode(getFileName(file), StandardCharsets.UTF_8));
		try (OutputStream out = resp.getOutputStream()) {
			Files.copy(new File(file).toPath(), out);
			return true;
		} catch (IOException e) {
			return false;
		}
	}
}
