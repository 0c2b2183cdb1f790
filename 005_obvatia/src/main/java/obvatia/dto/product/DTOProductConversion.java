/*
 * Carries the data for converting a product for a customer. It holds the conversion being worked
 * on, its source list, the chosen emblem template, a product id, a code, a type and two dates,
 * plus descriptions kept by the PersistentObjectDesc base. Callers fill it through setters. The
 * only logic is setAllDescriptions, which wraps one text in a one-element list and hands that list
 * to the base class.
 */
package obvatia.dto.product;

import obvatia.bl.DescriptionObject;
import obvatia.bl.PersistentObjectDesc;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Language;
import obvatia.bl.customer.ProductConversion;
import obvatia.bl.customer.ProductListPerCustomer;

import java.sql.Date;
import java.util.ArrayList;

public class DTOProductConversion extends PersistentObjectDesc {

    private String code;
    private Customer customer;
    /**
     * Code, description and id of the emblem template are three separate fields, and nothing here
     * keeps them consistent, so a caller changing one must also set the others.
     */
    private String emblemTemplateCode;
    private String emblemTemplateDescription;
    private long emblemTemplateID;
    /**
     * Held as a whole ProductConversion, not an id, and the getter returns this same reference, so
     * changes made through it show up in the stored object.
     */
    private ProductConversion pcToConvert;
    private long productID;
    private Date referenceDate;
    /**
     * Unlike productID and emblemTemplateID, the source list is held as a full object rather than
     * by id.
     */
    private ProductListPerCustomer sourcePlpc;
    /**
     * Both dates are java.sql.Date values, as used with JDBC, and stay null until set.
     */
    private Date startDate;
    private int type;

    /**
     * Delegates with -1 so the no-argument path runs the same base construction as the id
     * constructor.
     */
    public DTOProductConversion() {
        this(-1);
    }

    /**
     * Only the id reaches the base class; every other field keeps its Java default (null or 0)
     * until a setter runs.
     */
    public DTOProductConversion(long id) {
        super(id);
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public Customer getCustomer() {
        return customer;
    }

    public void setCustomer(Customer customer) {
        this.customer = customer;
    }

    public String getEmblemTemplateCode() {
        return emblemTemplateCode;
    }

    public void setEmblemTemplateCode(String emblemTemplateCode) {
        this.emblemTemplateCode = emblemTemplateCode;
    }

    public String getEmblemTemplateDescription() {
        return emblemTemplateDescription;
    }

    public void setEmblemTemplateDescription(String emblemTemplateDescription) {
        this.emblemTemplateDescription = emblemTemplateDescription;
    }

    public long getEmblemTemplateID() {
        return emblemTemplateID;
    }

    public void setEmblemTemplateID(long emblemTemplateID) {
        this.emblemTemplateID = emblemTemplateID;
    }

    public ProductConversion getPcToConvert() {
        return pcToConvert;
    }

    public void setPcToConvert(ProductConversion pcToConvert) {
        this.pcToConvert = pcToConvert;
    }

    public long getProductID() {
        return productID;
    }

    public void setProductID(long productID) {
        this.productID = productID;
    }

    public Date getReferenceDate() {
        return referenceDate;
    }

    public void setReferenceDate(Date referenceDate) {
        this.referenceDate = referenceDate;
    }

    public ProductListPerCustomer getSourcePlpc() {
        return sourcePlpc;
    }

    public void setSourcePlpc(ProductListPerCustomer sourcePlpc) {
        this.sourcePlpc = sourcePlpc;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    /**
     * Makes description the only description, in the given language.
     */
    public void setAllDescriptions(Language language, String description) {
        // A new list is built on each call, so no list is shared between calls or with the caller.
        ArrayList<DescriptionObject> descriptions = new ArrayList<>();
        // The single entry pairs the fixed character 'X' with the language and text as given; a
        // null description is passed on unchanged.
        descriptions.add(new DescriptionObject('X', language, description));
        // Delegates to the list overload inherited from PersistentObjectDesc.
        setAllDescriptions(descriptions);
    }
}
