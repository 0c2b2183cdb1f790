package obvatia.bl.applicationaccess;

import obvatia.bl.garment.CompressedImage;
import obvatia.bl.garment.ImagePurpose;
import obvatia.dal.AbsPropagation;
import obvatia.dal.AbsTransactional;
import obvatia.dal.BlobPDHelper;
import obvatia.dal.garment.PDCompressedImage;
import obvatia.dal.applicationaccess.SqlRunner;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.List;

import javax.imageio.ImageIO;

import org.springframework.stereotype.Service;

/**
 * Makes the small copies of the images that the product selection shows (at most 200 pixels
 * wide or high, as PNG). A copy is first created empty and committed, so no other run takes the
 * same image, and then filled; a copy that stays empty for an hour is taken as failed and
 * removed, so the image is tried again.
 */
@Service
public class ImageProcessor {

	private static final int MAX_SIZE = 200;

	private PDCompressedImage pdCompressedImage;

	private final BlobPDHelper imageBlob = new BlobPDHelper("select IMAGE from IMAGE where IMAGE_ID = ?", "update IMAGE set IMAGE = ? where IMAGE_ID = ?");
	private final BlobPDHelper compressedBlob = new BlobPDHelper("select COMPRESSEDIMAGE from COMPRESSEDIMAGE where COMPRESSEDIMAGE_ID = ?",
			"update COMPRESSEDIMAGE set COMPRESSEDIMAGE = ? where COMPRESSEDIMAGE_ID = ?");

	@AbsTransactional(doCommit = true, propagation = AbsPropagation.REQUIRES_NEW)
	public void deleteOldEmptyCompressedImages() throws ServerArchipelException {
		// Copies still empty an hour after their timestamp are taken as failed; removing them lets
		// a later run pick the image again.
		SqlRunner.update("delete from COMPRESSEDIMAGE where COMPRESSEDIMAGE is null and TIMESTAMP < ?",
				Timestamp.valueOf(LocalDateTime.now().minusHours(1)));
	}

	@AbsTransactional(doCommit = true, propagation = AbsPropagation.REQUIRES_NEW)
	public void createEmptyCompressedImages(List<CompressedImage> images) throws ServerArchipelException {
		for (CompressedImage image : images) {
			pdCompressedImage.create(image);
			// Done in the same committed transaction as the create, so no other run sees the copy
			// without its purpose.
			SqlRunner.update("update COMPRESSEDIMAGE set IMAGEPURPOSE_ID = ? where COMPRESSEDIMAGE_ID = ?",
					ImagePurpose.ConversionSettings.PRODUCT_SELECTION.getId(), image.getID());
		}
	}

	@AbsTransactional(doCommit = true, propagation = AbsPropagation.REQUIRES_NEW)
	public void compressImages(List<CompressedImage> images) throws ServerArchipelException {
		for (CompressedImage image : images) {
			try {
				byte[] original = imageBlob.loadInfo(image.getImageID());
				// An image without data, or data ImageIO cannot read, leaves the copy empty, so it
				// is removed after an hour and tried again.
				byte[] small = original == null ? null : compress(original);
				if (small != null) {
					compressedBlob.storeBlob(image.getID(), small);
				}
			} catch (IOException e) {
				ExceptionHandlerServer.handleWithLogOnly(e, "Cannot compress image " + image.getImageID());
			}
		}
	}

	/**
	 * The image scaled to fit MAX_SIZE, as PNG; null when the data is no image.
	 */
	static byte[] compress(byte[] data) throws IOException {
		BufferedImage source = ImageIO.read(new ByteArrayInputStream(data));
		if (source == null) {
			return null;
		}
		// Scales by the longer side and never enlarges: 800x400 gives 0.25, so 200x100, while
		// 150x90 keeps 1.0.
		double scale = Math.min(1.0, (double) MAX_SIZE / Math.max(source.getWidth(), source.getHeight()));
		// At least one pixel, so a thin image such as 1000x2 (height 0.4) does not round to 0,
		// which BufferedImage rejects.
		int width = Math.max(1, (int) Math.round(source.getWidth() * scale));
		int height = Math.max(1, (int) Math.round(source.getHeight() * scale));
		// ARGB keeps any transparency of the source in the PNG.
		BufferedImage target = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
		Graphics2D graphics = target.createGraphics();
		graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		graphics.drawImage(source, 0, 0, width, height, null);
		graphics.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(target, "png", out);
		return out.toByteArray();
	}
}
