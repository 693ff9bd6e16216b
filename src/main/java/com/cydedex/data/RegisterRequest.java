/*
 * Carries a new-user registration request as public mutable fields with defaults, so a caller sets
 * only what the chosen login type needs. login_type picks between the email and phone constants.
 * The email and phone fields are all present either way, and the unused ones keep their defaults.
 */
package com.cydedex.data;

import java.io.Serializable;

/**
 * 创建用户请求参数
 */
public class RegisterRequest implements Serializable {
    /**
     * These two constants are the only login_type values defined here. Nothing stops another int
     * from being assigned to the public field.
     */
    public static final int LOGIN_TYPE_EMAIL = 1;           // 使用邮箱注册
    public static final int LOGIN_TYPE_PHONE = 2;           // 使用手机号码注册


    public int login_type = LOGIN_TYPE_EMAIL;               // 注册方式 1--email, 2--tel。默认email。

    /**
     * The string fields start as empty strings rather than null, so reading an unset field never
     * yields null.
     */
    public String email = "";                               // 邮箱地址
    public String phone_region = "";                        // 电话号码所属区域
    public String phone_number = "";                        // 电话号码

    public String verify_id = "";                           // 注册验证码id
    public String verify_code = "";                         // 验证码

    public String password = "";                            // 密码

    public String firstname = "";                           // first name
    public String lastname = "";                            // last name
    public String birthday = "";                            // birthday
    public int gender = 0;                                  // 性别

    public String country = "";                             // 国家
    public String location_level1 = "";                     // 地址级别1
    public String location_level2 = "";                     // 地址级别2
    public String location_level3 = "";                     // 地址级别3
    public String zip_code= "";                             // 邮编
    /**
     * Unlike gender, which starts at 0, keep_informed starts at 1 unless the caller changes it.
     */
    public int keep_informed = 1;                           // 是否接收通讯信息

}
