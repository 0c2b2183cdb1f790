/*
 * Holds a record on top of PersistentObjectDesc: a stay number, a code, a factory description, a
 * location, a stay type and the includedRagInBatch flag, all stored as set.
 */
package obvatia.bl.garment;

import obvatia.bl.PersistentObjectDesc;

public class Stay extends PersistentObjectDesc {

    private int stayNr;
    private String code;
    private String factoryDescription;
    private boolean includedRagInBatch;
    private int location;
    /**
     * A short holds only -32768 to 32767. A caller passing an int must cast, which keeps only the
     * low 16 bits. For example, 40000 becomes -25536.
     */
    private short stayType;

    public Stay() {
        this(-1);
    }

    public Stay(long id) {
        super(id);
    }

    public int getStayNr() {
        return stayNr;
    }

    public void setStayNr(int stayNr) {
        this.stayNr = stayNr;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getFactoryDescription() {
        return factoryDescription;
    }

    public void setFactoryDescription(String factoryDescription) {
        this.factoryDescription = factoryDescription;
    }

    public boolean isIncludedRagInBatch() {
        return includedRagInBatch;
    }

    public void setIncludedRagInBatch(boolean includedRagInBatch) {
        this.includedRagInBatch = includedRagInBatch;
    }

    public int getLocation() {
        return location;
    }

    public void setLocation(int location) {
        this.location = location;
    }

    public short getStayType() {
        return stayType;
    }

    public void setStayType(short stayType) {
        this.stayType = stayType;
    }
}
