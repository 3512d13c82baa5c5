/*
 * Validates 15-, 17- and 18-character ID card numbers and reads the birthday and sex out of them.
 * Each check method runs the same steps in order: a numeric range test, a lookup of the two-digit
 * prefix in a fixed code list, and a strict calendar parse of the embedded birth date. The 18- and
 * 17-character forms add a weighted mod-11 check character. All methods are static and share no
 * state, and each builds its own SimpleDateFormat, so they can be called in any order.
 */
package com.calvidor.mhub.nethospital.lib.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 身份证有关的工具类，包括身份证合法性验证、根据身份证获取生日、性别等
 */
public class IdCardHelper {
    
    //验证18位的身份证合法性，包括位数，省份，日期，校验位
    public static boolean CheckIDCard18(String Id) {
        // n stays -1 when neither parse succeeds. When only the full parse fails, for example
        // because of a letter other than x in the last place, the value of the first 17 characters
        // remains and the last character is left to the check-digit test.
        long n = -1;
        try {
            n = Long.parseLong(Id.substring(0, 17));
            n = Long.parseLong(Id.toLowerCase().replace('x', '0'));// 数字验证
        } catch (NumberFormatException e) {
        } 
        // 10^16 is the smallest 17-digit number, so shorter or negative values fail here.
        if (n == -1 || n < Math.pow(10, 16)) { 
            return false;// 数字验证
        }
        String address = "11x22x35x44x53x12x23x36x45x54x13x31x37x46x61x14x32x41x50x62x15x33x42x51x63x21x34x43x52x64x65x71x81x82x91";
        // The codes are separated by 'x', so a two-digit prefix can only match a whole entry.
        if (address.indexOf(Id.substring(0, 2)) == -1) {
            return false;// 省份验证
        }
        String birth = Id.substring(6, 10) + "-" + Id.substring(10, 12) + "-"
                + Id.substring(12, 14);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        Date birthDate = null;
        try {
            // Non-lenient parsing rejects impossible dates such as month 13 or February 30 instead
            // of rolling them over into the next month.
            sdf.setLenient(false);
            birthDate = sdf.parse(birth);
        } catch (ParseException e) {
        }
        if (birthDate == null) {
            return false;// 生日验证
        }
        String[] arrVerifyCode = ("1,0,x,9,8,7,6,5,4,3,2").split(",");
        String[] Wi = ("7,9,10,5,8,4,2,1,6,3,7,9,10,5,8,4,2").split(",");
        char[] Ai = Id.substring(0, 17).toCharArray();
        int i = 0, j = 0;
        for (i = 0; i < 17; i++) {
            j += Integer.valueOf(Wi[i]) * Integer.valueOf(String.valueOf(Ai[i]));
        }
        // Example: a weighted sum of 124 gives 124 % 11 = 3, so the last character must be "9",
        // while remainder 2 requires "x". The comparison lowercases the input, so "X" also passes.
        int y = j % 11;
        if (!arrVerifyCode[y].equals(Id.substring(17, 18).toLowerCase())) {
            return false;// 校验位
        }
        
        return true;
    }

    /**验证17位的身份证合法性，包括位数，省份，日期，校验位
    * @param newId 一个元素的数组, 通过验证时newId[0]为补上校验位的18位身份证号
    * @return true when the check passes
    */
    public static boolean CheckIDCard17(String Id, String[] newId) {
        long n = -1;
        try {
            n = Long.parseLong(Id);// 数字验证
        } catch (NumberFormatException e) {
        } 
        if (n == -1 || n < Math.pow(10, 16)) { 
            return false;
        }
        String address = "11x22x35x44x53x12x23x36x45x54x13x31x37x46x61x14x32x41x50x62x15x33x42x51x63x21x34x43x52x64x65x71x81x82x91";
        if (address.indexOf(Id.substring(0, 2)) == -1) {
            return false;
        }
        String birth = Id.substring(6, 10) + "-" + Id.substring(10, 12) + "-" + Id.substring(12, 14);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        Date birthDate = null;
        try {
            sdf.setLenient(false);
            birthDate = sdf.parse(birth);
        } catch (ParseException e) {
        	e.printStackTrace();
        }
        if (birthDate == null) {
            return false;
        }
    	int num = 0;
    	// The digit at index 18 - i has the weight 2^(i-1) mod 11, e.g. index 0 weighs 7.
    	for(int i = 18; i > 1; i--){
    		num += (int)Math.pow(2, i-1) % 11 * (Id.charAt(18 - i) - '0');
    	}
    	// Remainders map the same way as arrVerifyCode in CheckIDCard18: 0 gives 1, 1 gives 0, 2
    	// gives x, otherwise 12 - num. For example, num 3 gives "9" and num 10 gives "2".
    	num = num % 11;
    	String code = "";
    	switch (num) {
		case 0:
			code = "1";
			break;
		case 1:
			code = "0";
			break;
		case 2:
			code = "x";
			break;
		default:
			code = 12 - num + "";
			break;
		}
    	// newId must have at least one slot, and it is written only when every check has passed.
    	newId[0] = Id + code;
        return true;
    }
    
    //验证15位的身份证合法性，包括位数，省份，日期
    public static boolean CheckIDCard15(String Id) {
        long l = -1;
        try {
            l = Long.parseLong(Id);// 数字验证
        } catch (NumberFormatException e) {
        } 
        if (l == -1 || l < Math.pow(10, 14)) { 
            return false;
        }
        String address = "11x22x35x44x53x12x23x36x45x54x13x31x37x46x61x14x32x41x50x62x15x33x42x51x63x21x34x43x52x64x65x71x81x82x91";
        if (address.indexOf(Id.substring(0, 2)) == -1) { 
            return false;
        }
        // The four-letter year pattern reads the two-digit year literally ("85" becomes year 85),
        // so the calendar check runs against that literal year.
        String birth = Id.substring(6, 8) + "-" + Id.substring(8, 10) + "-" + Id.substring(10, 12);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        Date birthDate = null;
        try {
            sdf.setLenient(false);
            birthDate = sdf.parse(birth);
        } catch (ParseException e) {
        }
        if (birthDate == null) {
            return false;
        }
        return true;
    }
    
    /**
     * 根据身份证号获取生日日期
     * @param IdCard
     * @return
     */
    public static String GetBirthdayFromIdCard(String IdCard){
    	// Any length other than 15, 17 or 18 returns this default, and the digits are not
    	// validated. For example, a 15-digit number holding "850312" from index 6 yields
    	// "85-03-12".
    	String rtn = "1900-01-01";
    	if(IdCard.length() == 15){
    		rtn = IdCard.substring(6, 8) + "-" + IdCard.substring(8, 10) + "-" + IdCard.substring(10, 12);
    	}else if(IdCard.length() == 18 || IdCard.length() == 17){
    		rtn = IdCard.substring(6, 10) + "-" + IdCard.substring(10, 12) + "-" + IdCard.substring(12, 14);
    	}
    	return rtn;
    }
    
    /**
     * 根据身份证获取性别
     * @param IdCard
     * @return 性别
     */
    public static String GetSexFromIdCard(String IdCard){
    	String rtn = "1";
    	String tmp = "";
    	if(IdCard.length() == 15){
    		tmp = IdCard.substring(IdCard.length()-3);
    	}else if(IdCard.length() == 18){
    		// Takes characters 14 to 16, the three just before the check character. An ending of
    		// "0215" gives 21, which is odd, hence "1"; even values give "2".
    		tmp = IdCard.substring(IdCard.length()-4).substring(0, 3);
    	}
    	// For lengths other than 15 or 18, tmp is still empty and Integer.valueOf throws
    	// NumberFormatException.
    	int sx = Integer.valueOf(tmp);
    	int outNum = sx % 2;
    	if(outNum == 0)
    		rtn = "2";
    	else
    		rtn = "1";
    	return rtn;
    }
}
