/*
 * Extends DTOWearer with an employee number, emblem name, gender text, a sex character, a flag
 * code and a pool flag, so it also carries every DTOWearer field. Both constructors end in
 * DTOWearer(long id).
 */
package obvatia.dto.garment;

import obvatia.dto.DTOCode;

public class DTOWearerSmall extends DTOWearer {

    private String customerEmployeeNumber;
    private boolean dummyForPool;
    private String emblemName;
    private String myGender;
    /**
     * A char that holds the zero character until set and is kept apart from the String myGender;
     * nothing here keeps the two in step.
     */
    private char sex;
    /**
     * A DTOCode, unlike the Flag type that DTOWearerEmploymentSmall uses for its flag.
     */
    private DTOCode flag;

    public DTOWearerSmall() {
        this(-1);
    }

    public DTOWearerSmall(long id) {
        super(id);
    }

    public String getCustomerEmployeeNumber() {
        return customerEmployeeNumber;
    }

    public void setCustomerEmployeeNumber(String customerEmployeeNumber) {
        this.customerEmployeeNumber = customerEmployeeNumber;
    }

    public boolean isDummyForPool() {
        return dummyForPool;
    }

    public void setDummyForPool(boolean dummyForPool) {
        this.dummyForPool = dummyForPool;
    }

    public String getEmblemName() {
        return emblemName;
    }

    public void setEmblemName(String emblemName) {
        this.emblemName = emblemName;
    }

    public String getMyGender() {
        return myGender;
    }

    public void setMyGender(String myGender) {
        this.myGender = myGender;
    }

    public char getSex() {
        return sex;
    }

    public void setSex(char sex) {
        this.sex = sex;
    }

    public DTOCode getFlag() {
        return flag;
    }

    public void setFlag(DTOCode flag) {
        this.flag = flag;
    }
}
