/*
 * Exposes three POST endpoints that pass the raw request and response, plus a format label, to
 * XcellService. The Excel and PDF endpoints both call doPrintPdf and differ only in that label.
 * The download endpoint calls doDownLoadPdf instead.
 */
package cn.ps1.xcell.controller;

import cn.ps1.aolai.service.UtilsService;
import cn.ps1.xcell.service.XcellService;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

/**
 * 表格控制器
 */
@Scope("singleton")
@RestController
@RequestMapping(value = "/", produces = "application/json;charset=UTF-8")
public class XcellController {
	@Autowired
	private XcellService xcell;
	@Autowired
	private UtilsService utils;

	/**
	 * Mapped under a different name than the method: the URL is getXcellExcel.
	 */
	@RequestMapping(value = "*/getXcellExcel", method = RequestMethod.POST)
	public Object getExcel(HttpServletRequest req, HttpServletResponse resp) {
		return xcell.doPrintPdf(req, resp, "Excel");
	}

	@RequestMapping(value = "*/getXcellPdf", method = RequestMethod.POST)
	public Object getPdf(HttpServletRequest req, HttpServletResponse resp) {
		return xcell.doPrintPdf(req, resp, "Pdf");
	}

	@RequestMapping(value = "*/getDownLoadPdf", method = RequestMethod.POST)
	public Object getDownLoadPdf(HttpServletRequest req, HttpServletResponse resp) {
		return xcell.doDownLoadPdf(req, resp, "Pdf");
	}
}
