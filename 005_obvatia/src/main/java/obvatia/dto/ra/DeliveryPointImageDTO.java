/*
 * Holds one stored image of a delivery point: image ID, delivery point ID, file name, description
 * and raw bytes, each with a getter and a setter.
 */
package obvatia.dto.ra;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import java.io.Serializable;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class DeliveryPointImageDTO implements Serializable {

	private long deliveryPointImage_ID;
	private long deliveryPoint_ID;
	private String imageName;
	private String description;
	/**
	 * Jackson writes a byte array as a Base64 string in JSON and decodes it back on input.
	 */
	private byte[] image;

	public long getDeliveryPointImage_ID() {
		return deliveryPointImage_ID;
	}

	public void setDeliveryPointImage_ID(long deliveryPointImage_ID) {
		this.deliveryPointImage_ID = deliveryPointImage_ID;
	}

	public long getDeliveryPoint_ID() {
		return deliveryPoint_ID;
	}

	public void setDeliveryPoint_ID(long deliveryPoint_ID) {
		this.deliveryPoint_ID = deliveryPoint_ID;
	}

	public String getImageName() {
		return imageName;
	}

	public void setImageName(String imageName) {
		this.imageName = imageName;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public byte[] getImage() {
		return image;
	}

	/**
	 * The setter keeps the array reference, so later edits to the caller's array change this
	 * image.
	 */
	public void setImage(byte[] image) {
		this.image = image;
	}
}
