/*
 * Plain holder of the card's nine text fields, filled by UserInfoParser.parse. Every field starts
 * null.
 */
package com.lannenex;

/** 身份证文字信息 */
public class UserInfo {
    public String name;
    public String sex;
    public String nation;
    public String brithday;
    public String address;
    public String id;
    public String issue;   // 签发机关
    public String exper;   // 有效期起始日期
    public String exper2;  // 有效期截止日期
}
