package cn.ps1.aolai.service;

import java.io.Closeable;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.springframework.stereotype.Service;

import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Stand-in for the framework's utilities (the framework is not published here): the request's
 * JSON, the answers, and small conversions. userSelf stands in for the larger application's
 * sign-in.
 */
@Service
public class UtilsService {
	public static final String STATUS = "status";
	public static final String INFO = "info";
	private static final String JSON_ATTR = UtilsService.class.getName() + ".json";
	private static final ObjectMapper MAPPER = new ObjectMapper();

	/**
	 * The request's JSON body (a form upload's fields) as a mutable map, the same map on each call
	 * for that request.
	 */
	@SuppressWarnings("unchecked")
	public Map<String, Object> jsonParams(HttpServletRequest req) {
		Map<String, Object> map = (Map<String, Object>) req.getAttribute(JSON_ATTR);
		if (map == null) {
			map = new LinkedHashMap<>();
			String type = req.getContentType();
			if (type == null || !type.startsWith("multipart/")) {
				try {
					Object body = MAPPER.readValue(req.getInputStream(), Object.class);
					if (body instanceof Map) {
						map.putAll((Map<String, Object>) body);
					}
				} catch (IOException e) {
					// no JSON body
				}
			} else {
				for (Map.Entry<String, String[]> e : req.getParameterMap().entrySet()) {
					map.put(e.getKey(), e.getValue()[0]);
				}
			}
			req.setAttribute(JSON_ATTR, map);
		}
		return map;
	}

	/** Sign-in stand-in: the user (userId, userComp) from request headers of those names. */
	public Map<String, String> userSelf(HttpServletRequest req) {
		Map<String, String> user = new HashMap<>();
		for (String key : new String[] {"userId", "userComp"}) {
			if (req.getHeader(key) != null) {
				user.put(key, req.getHeader(key));
			}
		}
		return user;
	}

	public Map<String, String> success() {
		return result(true);
	}

	public Map<String, Object> success(Object info) {
		Map<String, Object> map = new HashMap<>();
		map.put(STATUS, "1");
		map.put(INFO, info);
		return map;
	}

	public Map<String, String> failed(String info) {
		Map<String, String> map = new HashMap<>();
		map.put(STATUS, "0");
		map.put(INFO, info);
		return map;
	}

	public Map<String, String> invalidParams() {
		return failed("invalidParams");
	}

	public Map<String, String> result(boolean success) {
		Map<String, String> map = new HashMap<>();
		map.put(STATUS, success ? "1" : "0");
		return map;
	}

	public boolean isSuccess(Map<String, ?> map) {
		return map != null && "1".equals(map.get(STATUS));
	}

	/** A found record is not failed; a not-found, invalid or failed answer is. */
	public boolean isFailed(Map<String, ?> map) {
		return isEmpty(map) || "0".equals(map.get(STATUS));
	}

	public boolean isEmpty(Object obj) {
		if (obj instanceof Map) {
			return ((Map<?, ?>) obj).isEmpty();
		}
		if (obj instanceof Collection) {
			return ((Collection<?>) obj).isEmpty();
		}
		return obj == null || "".equals(obj);
	}

	/** Each key is there and not empty. */
	public boolean availParams(Map<String, ?> map, String[] keys) {
		for (String key : keys) {
			if (isEmpty(map.get(key))) {
				return false;
			}
		}
		return true;
	}

	@SuppressWarnings("unchecked")
	public <T> List<T> obj2List(Object obj) {
		return (List<T>) obj;
	}

	@SuppressWarnings("unchecked")
	public <T> Map<String, T> obj2Map(Object obj) {
		return (Map<String, T>) obj;
	}

	public void close(Closeable obj) {
		try {
			if (obj != null) {
				obj.close();
			}
		} catch (IOException e) {
			// already closed
		}
	}

	public String today(String pattern) {
		return new SimpleDateFormat(pattern).format(new Date());
	}

	public String timeFormat(String value, String fromPattern, String toPattern) {
		try {
			SimpleDateFormat from = new SimpleDateFormat(fromPattern);
			from.setLenient(false);
			return new SimpleDateFormat(toPattern).format(from.parse(value));
		} catch (ParseException e) {
			throw new IllegalArgumentException(e);
		}
	}

	private static final String DIGITS = "零壹贰叁肆伍陆柒捌玖";
	private static final String[] UNITS = {"", "拾", "佰", "仟"};
	private static final String[] GROUPS = {"", "万", "亿", "万"};

	/** The amount in Chinese capital numerals, as on a cheque. */
	public String toRmb(String amount) {
		BigDecimal value = new BigDecimal(amount.trim()).setScale(2, RoundingMode.HALF_UP);
		String sign = value.signum() < 0 ? "负" : "";
		long cents = value.abs().movePointRight(2).longValueExact();
		long yuan = cents / 100;
		StringBuilder sb = new StringBuilder();
		boolean zero = false;
		for (int i = String.valueOf(yuan).length() - 1; i >= 0 && yuan > 0; i--) {
			int d = (int) (yuan / (long) Math.pow(10, i) % 10);
			if (d == 0) {
				zero = true;
			} else {
				if (zero && sb.length() > 0) {
					sb.append('零');
				}
				sb.append(DIGITS.charAt(d)).append(UNITS[i % 4]);
				zero = false;
			}
			if (i % 4 == 0 && i > 0 && (yuan / (long) Math.pow(10, i)) % 10000 > 0) {
				sb.append(GROUPS[i / 4]);
			}
		}
		if (sb.length() > 0) {
			sb.append('元');
		}
		int jiao = (int) (cents / 10 % 10);
		int fen = (int) (cents % 10);
		if (jiao == 0 && fen == 0) {
			return sign + (sb.length() == 0 ? "零元" : sb.toString()) + "整";
		}
		if (jiao > 0) {
			sb.append(DIGITS.charAt(jiao)).append('角');
		} else if (sb.length() > 0) {
			sb.append('零');
		}
		if (fen > 0) {
			sb.append(DIGITS.charAt(fen)).append('分');
		}
		return sign + sb;
	}
}
