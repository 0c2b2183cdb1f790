/*
 * Describes one product row for issuing work orders in batch. Product, size, finishing method,
 * grade and product group each come as an id, a code and a description, followed by counts,
 * customer-ownership details and stock. Most fields are write-only from Java. Only total and
 * filled also have getters, so they are the values other code can read back and change. Jackson
 * reads the private fields directly because field visibility is set to ANY.
 */
package obvatia.dto.issueworkordersinbatch;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import java.io.Serializable;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class DTOIssueWorkOrdersInBatch implements Serializable {

    /**
     * Each of the five dimensions follows the same id, code and description pattern; an unset id
     * reads as 0 and unset text as null.
     */
    private long productId;
    private String productCode;
    private String productDescription;
    private long sizeId;
    private String sizeCode;
    private String sizeDescription;
    private long finMethodId;
    private String finMethodCode;
    private String finMethodDescription;
    private long gradeId;
    private String gradeCode;
    private String gradeDescription;
    private long productGroupId;
    private String productGroupCode;
    private String productGroupDescription;
    /**
     * total and filled are plain ints with no check between them. Nothing here keeps filled at or
     * below total, or keeps either one from going negative; the callers that read and update them
     * own that rule.
     */
    private int total;
    private int filled;
    /**
     * customerOwned and the related customer fields are set independently. Nothing ties the
     * related ID, number or name to the flag, so they can be filled even when the flag is false.
     */
    private boolean customerOwned;
    private long customerRelatedID;
    private long relatedCustomerNumber;
    private String relatedCustomerName;
    private int availableStock;

    private int todo;
    public void setProductId(long productId) {
        this.productId = productId;
    }

    public void setProductCode(String productCode) {
        this.productCode = productCode;
    }

    public void setProductDescription(String productDescription) {
        this.productDescription = productDescription;
    }

    public void setSizeId(long sizeId) {
        this.sizeId = sizeId;
    }

    public void setSizeCode(String sizeCode) {
        this.sizeCode = sizeCode;
    }

    public void setSizeDescription(String sizeDescription) {
        this.sizeDescription = sizeDescription;
    }

    public void setFinMethodId(long finMethodId) {
        this.finMethodId = finMethodId;
    }

    public void setFinMethodCode(String finMethodCode) {
        this.finMethodCode = finMethodCode;
    }

    public void setFinMethodDescription(String finMethodDescription) {
        this.finMethodDescription = finMethodDescription;
    }

    public void setGradeId(long gradeId) {
        this.gradeId = gradeId;
    }

    public void setGradeCode(String gradeCode) {
        this.gradeCode = gradeCode;
    }

    public void setGradeDescription(String gradeDescription) {
        this.gradeDescription = gradeDescription;
    }

    public void setProductGroupId(long productGroupId) {
        this.productGroupId = productGroupId;
    }

    public void setProductGroupCode(String productGroupCode) {
        this.productGroupCode = productGroupCode;
    }

    public void setProductGroupDescription(String productGroupDescription) {
        this.productGroupDescription = productGroupDescription;
    }

    /**
     * Returns the total exactly as it was last set; nothing is derived from the other fields.
     */
    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public int getFilled() {
        return filled;
    }

    public void setFilled(int filled) {
        this.filled = filled;
    }

    public void setCustomerOwned(boolean customerOwned) {
        this.customerOwned = customerOwned;
    }

    public void setCustomerRelatedID(long customerRelatedID) {
        this.customerRelatedID = customerRelatedID;
    }

    public void setRelatedCustomerNumber(long relatedCustomerNumber) {
        this.relatedCustomerNumber = relatedCustomerNumber;
    }

    public void setRelatedCustomerName(String relatedCustomerName) {
        this.relatedCustomerName = relatedCustomerName;
    }

    public void setAvailableStock(int availableStock) {
        this.availableStock = availableStock;
    }

    public void setTodo(int todo) {
        this.todo = todo;
    }
}
