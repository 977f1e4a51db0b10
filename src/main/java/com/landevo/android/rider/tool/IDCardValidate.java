/*
 * Validates a resident ID number with four checks in a fixed order (format, region, birth date,
 * check digit) and returns the message of the first check that fails.
 */
package com.landevo.android.rider.tool;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Checks an 18-digit PRC resident ID number (GB 11643).
 */
public class IDCardValidate {

    /**
     * One weight for each of the first 17 digits, in order.
     */
    private static final int[] WEIGHTS = {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};
    private static final String CHECK_CODES = "10X98765432";
    /**
     * Province codes (the first two digits).
     */
    private static final String PROVINCES = ",11,12,13,14,15,21,22,23,31,32,33,34,35,36,37,41,42,43,44,45,46,"
            + "50,51,52,53,54,61,62,63,64,65,71,81,82,91,";

    /**
     * Returns "" when the number is valid, otherwise the message to show.
     */
    public static String IDCardValidate(String idCard) throws ParseException {
        String id = idCard.trim().toUpperCase();
        // The number is trimmed and upper-cased first, so a lowercase x or surrounding spaces
        // still pass.
        if (!id.matches("\\d{17}[\\dX]")) {
            return "身份证号码应为18位，前17位为数字，最后一位为数字或X";
        }
        if (!PROVINCES.contains("," + id.substring(0, 2) + ",")) {
            return "身份证地区编码错误";
        }
        // Digits 7 to 14 hold the birth date, e.g. 19900101.
        String birthday = id.substring(6, 14);
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");
        Date birthDate = format.parse(birthday);
        // The lenient parse rolls 20230230 over to 2023-03-02, which formats back as 20230302, so
        // this round trip rejects impossible dates.
        if (!format.format(birthDate).equals(birthday)
                || birthDate.after(new Date()) || Integer.parseInt(birthday.substring(0, 4)) < 1900) {
            return "身份证出生日期无效";
        }
        int sum = 0;
        for (int i = 0; i < 17; i++) {
            sum += (id.charAt(i) - '0') * WEIGHTS[i];
        }
        // The weighted sum mod 11 picks the expected last character: a remainder of 0 gives 1, and
        // a remainder of 2 gives X.
        if (CHECK_CODES.charAt(sum % 11) != id.charAt(17)) {
            return "身份证号码校验位错误，不是合法的身份证号码";
        }
        return "";
    }
}
