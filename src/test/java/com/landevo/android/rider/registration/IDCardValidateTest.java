/*
 * Checks IDCardValidate.IDCardValidate, which returns an empty string for a valid ID number and
 * otherwise a message for the rule that fails.
 */
package com.landevo.android.rider.registration;

import com.landevo.android.rider.tool.IDCardValidate;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

/**
 * The ID number rules the profile forms check before sending: length and digits, area, birth date,
 * check digit.
 */
public class IDCardValidateTest {

    @Test
    public void idNumberRules() throws Exception {
        assertEquals("", IDCardValidate.IDCardValidate("330106200309150020"));
        // A trailing lowercase x passes as the check character.
        assertEquals("", IDCardValidate.IDCardValidate("11010519491231002x"));
        // Seventeen characters fail the length rule.
        assertEquals("身份证号码应为18位，前17位为数字，最后一位为数字或X", IDCardValidate.IDCardValidate("33010620030915002"));
        // Area code 00 fails.
        assertEquals("身份证地区编码错误", IDCardValidate.IDCardValidate("000106200309150020"));
        // 20030230 is not a real date.
        assertEquals("身份证出生日期无效", IDCardValidate.IDCardValidate("330106200302300020"));
        // 20990101 also fails the birth date rule.
        assertEquals("身份证出生日期无效", IDCardValidate.IDCardValidate("330106209901010020"));
        // Changing only the last character from 0 to 1 breaks just the check digit.
        assertEquals("身份证号码校验位错误，不是合法的身份证号码", IDCardValidate.IDCardValidate("330106200309150021"));
    }
}
