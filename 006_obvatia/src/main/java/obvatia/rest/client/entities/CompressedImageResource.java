package obvatia.rest.client.entities;

import obvatia.bl.garment.CompressedImage;

/**
 * Client-side data holder for a CompressedImage.
 */
public class CompressedImageResource extends PersistentResource<CompressedImage> {
}
