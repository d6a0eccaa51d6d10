package cn.ps1.aolai.utils;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.UUID;

/**
 * Stand-in for the framework's ids and Base64 file coding (the framework is not published here).
 */
public class Digest {

	/** An 8-character random id. */
	public static String uuid8() {
		return UUID.randomUUID().toString().substring(0, 8);
	}

	/** The file's bytes as Base64. */
	public static String imgEncode(String file) {
		try {
			return Base64.getEncoder().encodeToString(Files.readAllBytes(Paths.get(file)));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/** Writes the decoded bytes to that file. */
	public static void imgDecode(String base64, String file) throws IOException {
		Files.write(Paths.get(file), Base64.getMimeDecoder().decode(base64));
	}
}
