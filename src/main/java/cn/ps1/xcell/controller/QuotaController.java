/*
 * Exposes the file-space HTTP endpoints, each matched under any first path segment (for example
 * "/app/uploadFile"), and hands every call straight to QuotaService. Uploads pass the raw request
 * so the service can read the caller's identity. Download, preview and base64 download build their
 * parameters with quota.getParams, which can fall back to a plain request parameter. The info,
 * list and save endpoints pass the parsed JSON body. The controller keeps no state of its own
 * beyond the two injected services.
 */
package cn.ps1.xcell.controller;

import cn.ps1.aolai.service.UtilsService;
import cn.ps1.xcell.service.QuotaService;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

/**
 * 空间控制器
 */
@Scope("singleton")
@RestController
@RequestMapping(value = "/", produces = "application/json;charset=UTF-8")
public class QuotaController {
	@Autowired
	private QuotaService quota;
	@Autowired
	private UtilsService utils;

	/**
	 * The multipart part is bound to file; a missing or zero-length part is rejected in the
	 * service before anything is stored.
	 */
	@RequestMapping(value = "*/uploadFile", method = RequestMethod.POST)
	public Object uploadFile(HttpServletRequest req, @RequestBody MultipartFile file) {
		return quota.uploadFile(req, file);
	}

	@RequestMapping(value = "*/upFileCode", method = RequestMethod.POST)
	public Object upFileCode(HttpServletRequest req, HttpServletResponse resp) {
		return quota.upFileCode(req);
	}

	/**
	 * No HTTP method is restricted here, so a plain GET link works; the service writes the file
	 * bytes into resp itself, which is why nothing is returned.
	 */
	@RequestMapping(value = "*/downFile")
	public void downFile(HttpServletRequest req, HttpServletResponse resp) {
		quota.downFile(quota.getParams(req), resp);
	}

	@RequestMapping(value = "*/previewFile")
	public void previewFile(HttpServletRequest req, HttpServletResponse resp) {
		quota.previewFile(quota.getParams(req), resp);
	}

	@RequestMapping(value = "*/downFileCode", method = RequestMethod.POST)
	public Object downFileCode(HttpServletRequest req, HttpServletResponse resp) {
		return quota.downFileCode(quota.getParams(req));
	}

	/**
	 * The JSON body must carry xfileId, otherwise the service answers with its invalid-parameters
	 * result.
	 */
	@RequestMapping(value = "*/getXfileInfo", method = RequestMethod.POST)
	public Object getXfileInfo(HttpServletRequest req, HttpServletResponse resp) {
		return quota.getXfileInfo(utils.jsonParams(req));
	}

	@RequestMapping(value = "*/getXfileList", method = RequestMethod.POST)
	public Object getXfileList(HttpServletRequest req, HttpServletResponse resp) {
		return quota.getXfileList(utils.jsonParams(req));
	}

	@RequestMapping(value = "*/saveXfileList", method = RequestMethod.POST)
	public Object saveXfileList(HttpServletRequest req, HttpServletResponse resp) {
		return quota.saveXfileList(utils.jsonParams(req));
	}
}
