package obvatia.bl.garment;

import obvatia.bl.PersistentObject;

public class ImagePurpose extends PersistentObject {

    public ImagePurpose() {
        this(-1);
    }

    public ImagePurpose(long id) {
        super(id);
    }

    /**
     * Image purposes with a fixed ID, each with its own conversion settings.
     */
    public enum ConversionSettings {
        /**
         * The id 1L is fixed in code, so it must match the id of the stored image purpose it
         * stands for.
         */
        PRODUCT_SELECTION(1L);

        private final long id;

        ConversionSettings(long id) {
            this.id = id;
        }

        public long getId() {
            return id;
        }
    }
}
