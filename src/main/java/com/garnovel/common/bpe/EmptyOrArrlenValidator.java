/*
 * Treats null and an empty List as valid with no length check; every other value, including
 * non-List values, is judged by the inherited ArrlenValidator rule built from lenSpec.
 */
package com.garnovel.common.bpe;

import java.util.List;

class EmptyOrArrlenValidator extends ArrlenValidator {

    EmptyOrArrlenValidator(String lenSpec) {
        super(lenSpec);
    }

    @Override
    public boolean validate(Object value) {
        if (value == null) {
            return true;
        }
        if (value instanceof List) {
            List list = (List) value;
            if (list.isEmpty()) {
                return true;
            }
        }
        return super.validate(value);
    }

}
