package obvatia.bl.product;

import obvatia.bl.PersistentObject;

public class ProductInfo extends PersistentObject {

    private int documentType;
    private String fileName;
    private byte[] info;

    public ProductInfo() {
        this(-1);
    }

    public ProductInfo(long id) {
        super(id);
    }

    public int getDocumentType() {
        return documentType;
    }

    public void setDocumentType(int documentType) {
        this.documentType = documentType;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    /**
     * Returns the stored array itself, so a caller's changes to it alter this object. setInfo
     * likewise keeps the caller's array without copying it.
     */
    public byte[] getInfo() {
        return info;
    }

    public void setInfo(byte[] info) {
        this.info = info;
    }
}
