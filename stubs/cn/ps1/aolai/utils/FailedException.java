package cn.ps1.aolai.utils;

/**
 * Stand-in for the framework's failure (the framework is not published here): thrown by a
 * handler, it reaches the client as the failed answer carrying its message.
 */
public class FailedException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public FailedException() {
		super();
	}

	public FailedException(String info) {
		super(info);
	}
}
