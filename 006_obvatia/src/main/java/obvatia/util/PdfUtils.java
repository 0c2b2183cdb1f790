package obvatia.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;

import com.lowagie.text.Document;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfCopy;
import com.lowagie.text.pdf.PdfImportedPage;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfStamper;

/**
 * PDF utilities of the document exports (OpenPDF).
 */
public final class PdfUtils {

	private PdfUtils() {
	}

	/**
	 * Puts the first page of the template (a letterhead, for example) under every page of the
	 * document. The target may be the document itself.
	 */
	public static void overlayPdfWholeDocument(String documentPath, String templatePath, String targetPath) throws IOException {
		File target = new File(targetPath);
		// The temp file is written beside the target, so the move stays on one file system. The
		// document can still be read while it is also the target.
		File temp = File.createTempFile("overlay", ".pdf", target.getAbsoluteFile().getParentFile());
		PdfReader document = new PdfReader(documentPath);
		PdfReader template = new PdfReader(templatePath);
		try (OutputStream out = new FileOutputStream(temp)) {
			PdfStamper stamper = new PdfStamper(document, out);
			// Only page 1 of the template is used, placed at its own size from the lower left
			// corner.
			PdfImportedPage templatePage = stamper.getImportedPage(template, 1);
			for (int page = 1; page <= document.getNumberOfPages(); page++) {
				// The template goes under the content: it is drawn first and the page's own
				// content over it.
				PdfContentByte under = stamper.getUnderContent(page);
				under.addTemplate(templatePage, 0, 0);
			}
			// The stamper must close before the stream, as closing it writes the PDF.
			stamper.close();
		} finally {
			document.close();
			template.close();
		}
		Files.move(temp.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
	}

	/**
	 * Writes the pages of the documents, in the order of the list, into one document.
	 */
	public static void mergePdfFiles(String targetPath, List<String> documentPaths) throws IOException {
		Document merged = new Document();
		try (OutputStream out = new FileOutputStream(targetPath)) {
			PdfCopy copy = new PdfCopy(merged, out);
			merged.open();
			for (String path : documentPaths) {
				PdfReader reader = new PdfReader(path);
				try {
					for (int page = 1; page <= reader.getNumberOfPages(); page++) {
						copy.addPage(copy.getImportedPage(reader, page));
					}
					// Releases what the copy holds of this reader before the next document is
					// read.
					copy.freeReader(reader);
				} finally {
					reader.close();
				}
			}
			// closing the document writes the end of the file, so it goes before the stream
			merged.close();
		}
	}
}
