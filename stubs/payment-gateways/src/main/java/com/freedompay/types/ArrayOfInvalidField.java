/*
 * Stand-in for the FreedomPay Freeway web service binding type ArrayOfInvalidField (generated
 * client code, not available here); called members only.
 */
package com.freedompay.types;

import java.util.ArrayList;
import java.util.List;

public class ArrayOfInvalidField {
    protected List<String> invalidField;

    public List<String> getInvalidField() {
        if (invalidField == null) {
            invalidField = new ArrayList<>();
        }
        return invalidField;
    }
}
