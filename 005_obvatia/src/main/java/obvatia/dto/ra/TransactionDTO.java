package obvatia.dto.ra;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import java.io.Serializable;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class TransactionDTO implements Serializable {

    private int type;
    private long routeID;
    private long stopID;
    private long invoiceID;
    private long wearerID;
    private long wearerInvID;
    private String string1;
    private long transactionDtoID;
    private double double1;
    private String string2;
    private long creationSystemUserID;
    private double double2;
    private double double3;
    private double double4;
    private double double5;
    private double double6;
    private double double7;
    private double double8;
    private long long2;
    private long long1;
    private String string3;
    private long customerID;
    private long reasonCodeID;
    private long long3;
    private long long4;
    private long long5;
    private long long6;
    private long long7;
    private long long8;
    private long long9;
    private long long10;
    private String string4;
    private String string5;
    private String string6;
    private String string7;
    private String string8;
    private String string9;
    private String string10;
    private long stopDtoID;

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public long getRouteID() {
        return routeID;
    }

    public void setRouteID(long routeID) {
        this.routeID = routeID;
    }

    public long getStopID() {
        return stopID;
    }

    public void setStopID(long stopID) {
        this.stopID = stopID;
    }

    public long getInvoiceID() {
        return invoiceID;
    }

    public void setInvoiceID(long invoiceID) {
        this.invoiceID = invoiceID;
    }

    public long getWearerID() {
        return wearerID;
    }

    public void setWearerID(long wearerID) {
        this.wearerID = wearerID;
    }

    public long getWearerInvID() {
        return wearerInvID;
    }

    public void setWearerInvID(long wearerInvID) {
        this.wearerInvID = wearerInvID;
    }

    public String getString1() {
        return string1;
    }

    public void setString1(String string1) {
        this.string1 = string1;
    }

    public long getTransactionDtoID() {
        return transactionDtoID;
    }

    public void setTransactionDtoID(long transactionDtoID) {
        this.transactionDtoID = transactionDtoID;
    }

    public double getDouble1() {
        return double1;
    }

    public void setDouble1(double double1) {
        this.double1 = double1;
    }

    public String getString2() {
        return string2;
    }

    public void setString2(String string2) {
        this.string2 = string2;
    }

    public long getCreationSystemUserID() {
        return creationSystemUserID;
    }

    public void setCreationSystemUserID(long creationSystemUserID) {
        this.creationSystemUserID = creationSystemUserID;
    }

    public double getDouble2() {
        return double2;
    }

    public void setDouble2(double double2) {
        this.double2 = double2;
    }

    public double getDouble3() {
        return double3;
    }

    public void setDouble3(double double3) {
        this.double3 = double3;
    }

    public double getDouble4() {
        return double4;
    }

    public void setDouble4(double double4) {
        this.double4 = double4;
    }

    public double getDouble5() {
        return double5;
    }

    public void setDouble5(double double5) {
        this.double5 = double5;
    }

    public double getDouble6() {
        return double6;
    }

    public void setDouble6(double double6) {
        this.double6 = double6;
    }

    public double getDouble7() {
        return double7;
    }

    public void setDouble7(double double7) {
        this.double7 = double7;
    }

    public double getDouble8() {
        return double8;
    }

    public void setDouble8(double double8) {
        this.double8 = double8;
    }

    public long getLong2() {
        return long2;
    }

    public void setLong2(long long2) {
        this.long2 = long2;
    }

    public long getLong1() {
        return long1;
    }

    public void setLong1(long long1) {
        this.long1 = long1;
    }

    public String getString3() {
        return string3;
    }

    public void setString3(String string3) {
        this.string3 = string3;
    }

    public long getCustomerID() {
        return customerID;
    }

    public void setCustomerID(long customerID) {
        this.customerID = customerID;
    }

    public long getReasonCodeID() {
        return reasonCodeID;
    }

    public void setReasonCodeID(long reasonCodeID) {
        this.reasonCodeID = reasonCodeID;
    }

    public long getLong3() {
        return long3;
    }

    public void setLong3(long long3) {
        this.long3 = long3;
    }

    public long getLong4() {
        return long4;
    }

    public void setLong4(long long4) {
        this.long4 = long4;
    }

    public long getLong5() {
        return long5;
    }

    public void setLong5(long long5) {
        this.long5 = long5;
    }

    public long getLong6() {
        return long6;
    }

    public void setLong6(long long6) {
        this.long6 = long6;
    }

    public long getLong7() {
        return long7;
    }

    public void setLong7(long long7) {
        this.long7 = long7;
    }

    public long getLong8() {
        return long8;
    }

    public void setLong8(long long8) {
        this.long8 = long8;
    }

    public long getLong9() {
        return long9;
    }

    public void setLong9(long long9) {
        this.long9 = long9;
    }

    public long getLong10() {
        return long10;
    }

    public void setLong10(long long10) {
        this.long10 = long10;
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

    public long getStopDtoID() {
        return stopDtoID;
    }
}
