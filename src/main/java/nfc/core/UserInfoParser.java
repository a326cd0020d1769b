/*
 * Splits the card's text block into nine fixed-width fields, decodes each as UTF-16LE and trims
 * the padding. It then turns the sex and nation codes into names, leaving any unknown code as its
 * raw text.
 */
package nfc.core;

import com.lannenex.UserInfo;

import java.nio.charset.StandardCharsets;

/** 解析身份证的 256 字节文字信息(UCS-2 小端) */
public class UserInfoParser {
    /** 各项字节数: 姓名, 性别, 民族, 出生日期, 住址, 公民身份号码, 签发机关, 有效期起始, 有效期截止 */
    private static final int[] LENGTHS = {30, 2, 4, 16, 70, 36, 30, 16, 16};

    /** 民族代码 01-56 (GB 3304) */
    private static final String[] NATIONS = {
            "汉", "蒙古", "回", "藏", "维吾尔", "苗", "彝", "壮", "布依", "朝鲜",
            "满", "侗", "瑶", "白", "土家", "哈尼", "哈萨克", "傣", "黎", "傈僳",
            "佤", "畲", "高山", "拉祜", "水", "东乡", "纳西", "景颇", "柯尔克孜", "土",
            "达斡尔", "仫佬", "羌", "布朗", "撒拉", "毛南", "仡佬", "锡伯", "阿昌", "普米",
            "塔吉克", "怒", "乌孜别克", "俄罗斯", "鄂温克", "德昂", "保安", "裕固", "京", "塔塔尔",
            "独龙", "鄂伦春", "赫哲", "门巴", "珞巴", "基诺"};

    public static UserInfo parse(byte[] text) {
        String[] fields = new String[LENGTHS.length];
        int offset = 0;
        // Offsets accumulate: the name is bytes 0-29, sex 30-31 and nation 32-35. The nine widths
        // cover the first 220 bytes, and nothing after them is read.
        for (int i = 0; i < LENGTHS.length; i++) {
            // text must hold at least 220 bytes, or the String constructor throws
            // IndexOutOfBoundsException. trim removes the trailing space or NUL padding of each
            // field.
            fields[i] = new String(text, offset, LENGTHS[i], StandardCharsets.UTF_16LE).trim();
            offset += LENGTHS[i];
        }
        UserInfo info = new UserInfo();
        info.name = fields[0];
        info.sex = sexName(fields[1]);
        info.nation = nationName(fields[2]);
        info.brithday = fields[3];
        info.address = fields[4];
        info.id = fields[5];
        info.issue = fields[6];
        info.exper = fields[7];
        info.exper2 = fields[8];
        return info;
    }

    /** 性别代码 (GB/T 2261.1) */
    private static String sexName(String code) {
        // The 2-byte field is one character. The four known codes get names, and any other value
        // returns as read.
        switch (code) {
            case "0":
                return "未知";
            case "1":
                return "男";
            case "2":
                return "女";
            case "9":
                return "未说明";
            default:
                return code;
        }
    }

    private static String nationName(String code) {
        switch (code) {
            case "97":
                return "其他";
            case "98":
                return "外国血统中国籍人士";
        }
        try {
            // The 4-byte field is two characters, so "01" parses to 1 and maps to NATIONS[0], 汉,
            // while "56" gives 基诺. Codes 97 and 98 were answered above.
            int n = Integer.parseInt(code);
            // Numbers outside 1..56, such as 99, come back unchanged, and non-numeric text does
            // too through the catch.
            return n >= 1 && n <= NATIONS.length ? NATIONS[n - 1] : code;
        } catch (NumberFormatException e) {
            return code;
        }
    }
}
