/*
 * Models one uploaded transaction as a wide record of nullable slots: a type code, reference ids,
 * creation user and time, numbered long, double, string and date slots, and two image texts. The
 * class gives no slot a meaning, so whoever fills and reads a transaction must agree on it for
 * each type. Identity is narrower than content: equals and hashCode look only at the route id, the
 * transaction id and the creation timestamp, so two uploads that agree on those three count as the
 * same even when every other slot differs.
 */
package obvatia.dto.ra;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import java.io.Serializable;
import java.util.Objects;

/**
 * A transaction the Route Assistant uploads: its type, the route, stop, invoice, customer, wearer
 * and reason ids and generic values; absent values are null. Dates are sent as longs in the
 * format of the app version, images as Base64 text.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class TransactionDTO implements Serializable {

    /**
     * Equality ignores this field, so two transactions of different types with the same route,
     * transaction id and timestamp are equal.
     */
    private Integer type;
    private Long routeID;
    private Long stopID;
    private Long invoiceID;
    private Long wearerID;
    private Long wearerInvID;
    private Long customerID;
    private Long reasonCodeID;
    private Long stopDtoID;
    private Long transactionDtoID;
    private Long creationSystemUserID;
    /**
     * Together with routeID and transactionDtoID, this field is the whole identity of a
     * transaction.
     */
    private Long creationTimestamp;
    /**
     * There are eleven long slots, ten double, ten string and five date slots; none is validated
     * or tied to a type in this class.
     */
    private Long long1;
    private Long long2;
    private Long long3;
    private Long long4;
    private Long long5;
    private Long long6;
    private Long long7;
    private Long long8;
    private Long long9;
    private Long long10;
    private Long long11;
    private Double double1;
    private Double double2;
    private Double double3;
    private Double double4;
    private Double double5;
    private Double double6;
    private Double double7;
    private Double double8;
    private Double double9;
    private Double double10;
    private String string1;
    private String string2;
    private String string3;
    private String string4;
    private String string5;
    private String string6;
    private String string7;
    private String string8;
    private String string9;
    private String string10;
    /**
     * Date slots are Long like the others, and this class checks neither their unit nor their
     * range.
     */
    private Long longDate1;
    private Long longDate2;
    private Long longDate3;
    private Long longDate4;
    private Long longDate5;
    private String imageSignature;
    private String image1;

    /**
     * Returns the boxed value; assigning it to an int when it is null throws NullPointerException
     * on unboxing.
     */
    public Integer getType() {
        return type;
    }

    public void setType(Integer type) {
        this.type = type;
    }

    public Long getRouteID() {
        return routeID;
    }

    /**
     * Changing routeID, transactionDtoID or creationTimestamp changes equals and hashCode. Do not
     * change them while the object is in a HashSet or is a HashMap key, or it can no longer be
     * found there.
     */
    public void setRouteID(Long routeID) {
        this.routeID = routeID;
    }

    public Long getStopID() {
        return stopID;
    }

    public void setStopID(Long stopID) {
        this.stopID = stopID;
    }

    public Long getInvoiceID() {
        return invoiceID;
    }

    public void setInvoiceID(Long invoiceID) {
        this.invoiceID = invoiceID;
    }

    public Long getWearerID() {
        return wearerID;
    }

    public void setWearerID(Long wearerID) {
        this.wearerID = wearerID;
    }

    public Long getWearerInvID() {
        return wearerInvID;
    }

    public void setWearerInvID(Long wearerInvID) {
        this.wearerInvID = wearerInvID;
    }

    public Long getCustomerID() {
        return customerID;
    }

    public void setCustomerID(Long customerID) {
        this.customerID = customerID;
    }

    public Long getReasonCodeID() {
        return reasonCodeID;
    }

    public void setReasonCodeID(Long reasonCodeID) {
        this.reasonCodeID = reasonCodeID;
    }

    public Long getStopDtoID() {
        return stopDtoID;
    }

    public void setStopDtoID(Long stopDtoID) {
        this.stopDtoID = stopDtoID;
    }

    public Long getTransactionDtoID() {
        return transactionDtoID;
    }

    /**
     * Part of equality; like routeID, it must not change while the object is held in a hash-based
     * collection.
     */
    public void setTransactionDtoID(Long transactionDtoID) {
        this.transactionDtoID = transactionDtoID;
    }

    public Long getCreationSystemUserID() {
        return creationSystemUserID;
    }

    public void setCreationSystemUserID(Long creationSystemUserID) {
        this.creationSystemUserID = creationSystemUserID;
    }

    public Long getCreationTimestamp() {
        return creationTimestamp;
    }

    /**
     * Third identity field. A null timestamp still matches another null, so two transactions with
     * the same route and transaction id and no timestamp are equal.
     */
    public void setCreationTimestamp(Long creationTimestamp) {
        this.creationTimestamp = creationTimestamp;
    }

    /**
     * Like every getter here, returns null for an unset slot; for example, long n = dto.getLong1()
     * throws NullPointerException when long1 was never set.
     */
    public Long getLong1() {
        return long1;
    }

    public void setLong1(Long long1) {
        this.long1 = long1;
    }

    public Long getLong2() {
        return long2;
    }

    public void setLong2(Long long2) {
        this.long2 = long2;
    }

    public Long getLong3() {
        return long3;
    }

    public void setLong3(Long long3) {
        this.long3 = long3;
    }

    public Long getLong4() {
        return long4;
    }

    public void setLong4(Long long4) {
        this.long4 = long4;
    }

    public Long getLong5() {
        return long5;
    }

    public void setLong5(Long long5) {
        this.long5 = long5;
    }

    public Long getLong6() {
        return long6;
    }

    public void setLong6(Long long6) {
        this.long6 = long6;
    }

    public Long getLong7() {
        return long7;
    }

    public void setLong7(Long long7) {
        this.long7 = long7;
    }

    public Long getLong8() {
        return long8;
    }

    public void setLong8(Long long8) {
        this.long8 = long8;
    }

    public Long getLong9() {
        return long9;
    }

    public void setLong9(Long long9) {
        this.long9 = long9;
    }

    public Long getLong10() {
        return long10;
    }

    public void setLong10(Long long10) {
        this.long10 = long10;
    }

    public Long getLong11() {
        return long11;
    }

    public void setLong11(Long long11) {
        this.long11 = long11;
    }

    /**
     * Double slots unbox the same way, so reading a null double1 into a double throws
     * NullPointerException.
     */
    public Double getDouble1() {
        return double1;
    }

    public void setDouble1(Double double1) {
        this.double1 = double1;
    }

    public Double getDouble2() {
        return double2;
    }

    public void setDouble2(Double double2) {
        this.double2 = double2;
    }

    public Double getDouble3() {
        return double3;
    }

    public void setDouble3(Double double3) {
        this.double3 = double3;
    }

    public Double getDouble4() {
        return double4;
    }

    public void setDouble4(Double double4) {
        this.double4 = double4;
    }

    public Double getDouble5() {
        return double5;
    }

    public void setDouble5(Double double5) {
        this.double5 = double5;
    }

    public Double getDouble6() {
        return double6;
    }

    public void setDouble6(Double double6) {
        this.double6 = double6;
    }

    public Double getDouble7() {
        return double7;
    }

    public void setDouble7(Double double7) {
        this.double7 = double7;
    }

    public Double getDouble8() {
        return double8;
    }

    public void setDouble8(Double double8) {
        this.double8 = double8;
    }

    public Double getDouble9() {
        return double9;
    }

    public void setDouble9(Double double9) {
        this.double9 = double9;
    }

    public Double getDouble10() {
        return double10;
    }

    public void setDouble10(Double double10) {
        this.double10 = double10;
    }

    /**
     * String slots are returned as stored; an unset one is null, not an empty string.
     */
    public String getString1() {
        return string1;
    }

    public void setString1(String string1) {
        this.string1 = string1;
    }

    public String getString2() {
        return string2;
    }

    public void setString2(String string2) {
        this.string2 = string2;
    }

    public String getString3() {
        return string3;
    }

    public void setString3(String string3) {
        this.string3 = string3;
    }

    public String getString4() {
        return string4;
    }

    public void setString4(String string4) {
        this.string4 = string4;
    }

    public String getString5() {
        return string5;
    }

    public void setString5(String string5) {
        this.string5 = string5;
    }

    public String getString6() {
        return string6;
    }

    public void setString6(String string6) {
        this.string6 = string6;
    }

    public String getString7() {
        return string7;
    }

    public void setString7(String string7) {
        this.string7 = string7;
    }

    public String getString8() {
        return string8;
    }

    public void setString8(String string8) {
        this.string8 = string8;
    }

    public String getString9() {
        return string9;
    }

    public void setString9(String string9) {
        this.string9 = string9;
    }

    public String getString10() {
        return string10;
    }

    public void setString10(String string10) {
        this.string10 = string10;
    }

    public Long getLongDate1() {
        return longDate1;
    }

    public void setLongDate1(Long longDate1) {
        this.longDate1 = longDate1;
    }

    public Long getLongDate2() {
        return longDate2;
    }

    public void setLongDate2(Long longDate2) {
        this.longDate2 = longDate2;
    }

    public Long getLongDate3() {
        return longDate3;
    }

    public void setLongDate3(Long longDate3) {
        this.longDate3 = longDate3;
    }

    public Long getLongDate4() {
        return longDate4;
    }

    public void setLongDate4(Long longDate4) {
        this.longDate4 = longDate4;
    }

    public Long getLongDate5() {
        return longDate5;
    }

    public void setLongDate5(Long longDate5) {
        this.longDate5 = longDate5;
    }

    public String getImageSignature() {
        return imageSignature;
    }

    /**
     * Stores the text unchanged; this class neither decodes nor checks it.
     */
    public void setImageSignature(String imageSignature) {
        this.imageSignature = imageSignature;
    }

    public String getImage1() {
        return image1;
    }

    public void setImage1(String image1) {
        this.image1 = image1;
    }

    /**
     * The same upload of a device: same route, device transaction id and creation time.
     */
    @Override
    public boolean equals(Object o) {
        // Shortcut: an object always equals itself, even when all three key fields are null.
        if (this == o) {
            return true;
        }
        // instanceof also rejects null and admits subclasses, so a subclass instance can equal a
        // TransactionDTO.
        if (!(o instanceof TransactionDTO)) {
            return false;
        }
        TransactionDTO other = (TransactionDTO) o;
        // Objects.equals treats two nulls as equal. Example: A with routeID 5, transactionDtoID 7,
        // creationTimestamp 100 and type 1 equals B with the same three values and type 2, but not
        // C with routeID 5, transactionDtoID 7 and creationTimestamp null.
        return Objects.equals(routeID, other.routeID) && Objects.equals(transactionDtoID, other.transactionDtoID)
                && Objects.equals(creationTimestamp, other.creationTimestamp);
    }

    @Override
    public int hashCode() {
        // Hashes the same three fields as equals, so equal objects share a hash. With all three
        // null, Objects.hash starts at 1 and three times multiplies by 31 and adds 0, giving
        // 29791.
        return Objects.hash(routeID, transactionDtoID, creationTimestamp);
    }

    @Override
    public String toString() {
        // Lists type, the route, stop, invoice, customer and wearer ids, wearerInvID,
        // transactionDtoID, long1, long2, double1, string1 and longDate1. The reason code,
        // stopDtoID, creator, timestamp, images and remaining slots are left out, and null values
        // print as null.
        return "TransactionDTO[type=" + type + ", routeID=" + routeID + ", stopID=" + stopID + ", invoiceID=" + invoiceID
                + ", customerID=" + customerID + ", wearerID=" + wearerID + ", wearerInvID=" + wearerInvID
                + ", transactionDtoID=" + transactionDtoID + ", long1=" + long1 + ", long2=" + long2 + ", double1=" + double1
                + ", string1=" + string1 + ", longDate1=" + longDate1 + "]";
    }
}
