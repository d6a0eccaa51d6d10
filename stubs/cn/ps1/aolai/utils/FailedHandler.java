package cn.ps1.aolai.utils;

import cn.ps1.aolai.service.UtilsService;

import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.RestControllerAdvice;

/**
 * Stand-in for the framework's handling of FailedException (the framework is not published
 * here): the client gets the failed answer with the exception's message.
 */
@RestControllerAdvice
public class FailedHandler {
	@Autowired
	private UtilsService utils;

	@ExceptionHandler(FailedException.class)
	public Map<String, String> failed(FailedException e) {
		return utils.failed(e.getMessage());
	}
}
