/*
 * Runs tests against the application's Spring context through MockMvc. It starts a local DataHost
 * once, on a free port, for TEMPL rows to name as their host. Each test instance gets a random
 * user; every request carries that user's id and the company "c" plus the id as headers. Helpers
 * post JSON to /xcell/<job>, read answers, add TEMPL rows and build report requests.
 */
package cn.ps1.xcell;

import cn.ps1.aolai.service.AolaiService;
import cn.ps1.aolai.utils.Digest;
import cn.ps1.xcell.utils.Config;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;
import org.springframework.test.context.web.WebAppConfiguration;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;
import org.springframework.test.web.servlet.request.MockMvcRequestBuilders;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.context.WebApplicationContext;

import com.fasterxml.jackson.databind.ObjectMapper;

import datahost.DataHost;

/** The application's own Spring configuration and database, the data host stand-in, a user. */
@RunWith(SpringJUnit4ClassRunner.class)
@WebAppConfiguration
@ContextConfiguration("classpath:spring.xml")
public abstract class WebTest {
	static final ObjectMapper JSON = new ObjectMapper();
	/**
	 * Static, so one DataHost serves every test class in the JVM; it is set on the first setUp.
	 */
	static String host;
	@Autowired
	WebApplicationContext wac;
	@Autowired
	AolaiService aolai;
	MockMvc mvc;
	/** This test's user and company, new for each test. */
	String user = "u" + Digest.uuid8();

	@Before
	public void setUp() throws IOException {
		mvc = MockMvcBuilders.webAppContextSetup(wac).build();
		if (host == null) {
			// Port 0 lets the system pick a free port, and the chosen one is read back.
			host = "http://localhost:" + DataHost.start(0).getAddress().getPort();
		}
	}

	MockHttpServletResponse send(MockHttpServletRequestBuilder req) throws Exception {
		// The company is always "c" plus the user, which the stored-file path in JobsTest relies
		// on.
		return mvc.perform(req.header("userId", user).header("userComp", "c" + user)).andReturn().getResponse();
	}

	MockHttpServletResponse post(String job, Object body) throws Exception {
		return send(MockMvcRequestBuilders.post("/xcell/" + job).contentType(MediaType.APPLICATION_JSON).content(JSON.writeValueAsString(body)));
	}

	@SuppressWarnings("unchecked")
	Map<String, Object> answer(String job, Object body) throws Exception {
		// Only a JSON object can be read here; jobs that answer a list are read directly in the
		// tests.
		return JSON.readValue(post(job, body).getContentAsByteArray(), Map.class);
	}

	/** A TEMPL row for the report template on the data host, with these settings; its templUri. */
	String templ(String... settings) throws IOException {
		// A random URI makes each call add its own TEMPL row. Each call also rewrites the template
		// file named after the user, so a test that writes its own template must do so afterwards.
		String uri = "/" + Digest.uuid8();
		Templates.report(Config.templ(user + ".xlsx"));
		Map<String, String> row = new HashMap<>(Map.of("templUri", uri, "templFile", user + ".xlsx",
				"templHost", host, "templName", "report"));
		// Settings are key and value pairs and override the defaults above, templUri and templHost
		// included; an odd count throws ArrayIndexOutOfBoundsException.
		for (int i = 0; i < settings.length; i += 2) {
			row.put(settings[i], settings[i + 1]);
		}
		aolai.addRecord("TEMPL", row);
		return row.get("templUri");
	}

	/** The request of a report: its head and three detail rows. */
	Map<String, Object> report(String uri) {
		// Mutable, so tests can replace rows or add keys. The amounts 1200, 0 and 9 cover
		// thousands, the zero case and a small value, and the total 1234.56 feeds TORMB.
		return new HashMap<>(Map.of("templUri", uri, "title", "Sales 销售", "day", "20261212", "total", "1234.56",
				"rows", new Object[] {Map.of("name", "Pen", "qty", "2", "amount", "1200"),
						Map.of("name", "Ink", "qty", "1", "amount", "0"), Map.of("name", "Cap", "qty", "3", "amount", "9")}));
	}
}
