package cn.ps1.aolai.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

/**
 * Stand-in for the framework's settings reader (the framework is not published here):
 * reads config.properties from the classpath.
 */
public class ConfUtil {
	private static final Properties CONF = new Properties();

	static {
		try (InputStream in = ConfUtil.class.getResourceAsStream("/config.properties")) {
			if (in != null) {
				CONF.load(new InputStreamReader(in, StandardCharsets.UTF_8));
			}
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The setting of that key, or "" when it is missing. */
	public static String getConf(String key) {
		return CONF.getProperty(key, "");
	}

	/** The application's base address. */
	public static String appCore() {
		return getConf("app.core");
	}
}
