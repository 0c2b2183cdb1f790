/*
 * One repair record for a unique item: date, product description, ID code, repair type, repair
 * description and status. Every field has a getter and a setter, and Jackson writes them all
 * through field access. Unlike the Date fields in the other response classes here, repairDate uses
 * java.sql.Date.
 */
package obvatia.dto.mua.response;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import java.io.Serializable;
import java.sql.Date;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class UniqueItemRepairDTO implements Serializable {

    /**
     * java.sql.Date extends java.util.Date, so a plain java.util.Date cannot be passed to the
     * setter without first converting it.
     */
    private Date repairDate;
    private String productDesc;
    private String idCode;
    private String repairType;
    private String repairDesc;
    private String status;

    public void setRepairDate(Date repairDate) {
        this.repairDate = repairDate;
    }

    public void setProductDesc(String productDesc) {
        this.productDesc = productDesc;
    }

    public void setIdCode(String idCode) {
        this.idCode = idCode;
    }

    public void setRepairType(String repairType) {
        this.repairType = repairType;
    }

    public void setRepairDesc(String repairDesc) {
        this.repairDesc = repairDesc;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public Date getRepairDate() {
        return repairDate;
    }

    public String getStatus() {
        return status;
    }

    public String getProductDesc() {
        return productDesc;
    }

    public String getIdCode() {
        return idCode;
    }

    public String getRepairType() {
        return repairType;
    }

    public String getRepairDesc() {
        return repairDesc;
    }
}
