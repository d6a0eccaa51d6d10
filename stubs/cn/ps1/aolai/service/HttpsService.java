package cn.ps1.aolai.service;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Stand-in for the framework's HTTP client (the framework is not published here): posts the
 * request's JSON parameters to another service and gives its JSON answer.
 */
@Service
public class HttpsService {
	private static final ObjectMapper MAPPER = new ObjectMapper();
	@Autowired
	private UtilsService utils;

	public Map<String, Object> forward(String url, HttpServletRequest req) {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
			try (OutputStream out = conn.getOutputStream()) {
				out.write(MAPPER.writeValueAsString(utils.jsonParams(req)).getBytes(StandardCharsets.UTF_8));
			}
			try (InputStream in = conn.getInputStream()) {
				return MAPPER.readValue(in, new TypeReference<Map<String, Object>>() {});
			}
		} catch (Exception e) {
			return new HashMap<>(utils.failed(e.getMessage()));
		}
	}
}
