package obvatia.util;

import java.io.Serializable;

/**
 * An image as the bytes of its file (a signature, a product or plant picture).
 */
public class InternalImage implements Serializable {

	private byte[] internalImageData;
	private int internalImageSize;

	public byte[] getInternalImageData() {
		// The array is kept as given, not copied, so later changes by the caller show here.
		return internalImageData;
	}

	public void setInternalImageData(byte[] internalImageData) {
		this.internalImageData = internalImageData;
	}

	public int getInternalImageSize() {
		// The size is set on its own and is never checked against the length of the data.
		return internalImageSize;
	}

	public void setInternalImageSize(int internalImageSize) {
		this.internalImageSize = internalImageSize;
	}
}
