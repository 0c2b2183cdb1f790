package obvatia.rest.client.entities;

import obvatia.bl.garment.CompressedImage;

/**
 * Client-side data holder for a CompressedImage: the compressed copy of an image for one purpose.
 */
public class CompressedImageResource extends PersistentResource<CompressedImage> {

	/**
	 * Only IDs are held, not image data; both stay 0 when unset.
	 */
	private long imageID;
	private long imagePurposeID;

	public long getImageID() {
		return imageID;
	}

	public void setImageID(long imageID) {
		this.imageID = imageID;
	}

	public long getImagePurposeID() {
		return imagePurposeID;
	}

	public void setImagePurposeID(long imagePurposeID) {
		this.imagePurposeID = imagePurposeID;
	}
}
