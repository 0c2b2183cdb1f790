package obvatia.util;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * A file writer with a fixed encoding (UTF-8 unless a charset is given), so log and export files
 * do not depend on the default encoding of the machine.
 */
public class FileEncodingWriter extends FileWriter {

	public FileEncodingWriter(File file) throws IOException {
		super(file, StandardCharsets.UTF_8);
	}

	/**
	 * With append false an existing file is emptied, as with FileWriter.
	 */
	public FileEncodingWriter(File file, boolean append) throws IOException {
		super(file, StandardCharsets.UTF_8, append);
	}

	public FileEncodingWriter(String fileName, boolean append) throws IOException {
		super(fileName, StandardCharsets.UTF_8, append);
	}

	/**
	 * There is no append flag here, so an existing file is always overwritten.
	 */
	public FileEncodingWriter(String fileName, Charset charset) throws IOException {
		super(fileName, charset);
	}
}
