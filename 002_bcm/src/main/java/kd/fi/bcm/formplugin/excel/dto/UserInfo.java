/*
 * Carries the details of one user for the Excel side: id, number, names, contact fields, gender,
 * birthday, avatar and an admin flag. Each detail is a plain field with a getter and setter and no
 * checks.
 */
package kd.fi.bcm.formplugin.excel.dto;

import java.util.Date;

/**
 * 用户信息
 */
public class UserInfo {
    /**
     * A primitive long, so it reads 0 until set.
     */
    private long id;
    private String number;
    private String name;
    private String username;
    private String phone;
    private String email;
    /**
     * Gender is free text, and this class fixes no set of allowed values.
     */
    private String gender;
    private Date birthday;
    private String avatar;
    /**
     * The getter is isAdmin() and the setter is setIsAdmin(boolean), and the flag reads false
     * until set.
     */
    private boolean isAdmin;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    /**
     * Returns the held Date itself rather than a copy.
     */
    public Date getBirthday() {
        return birthday;
    }

    public void setBirthday(Date birthday) {
        this.birthday = birthday;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public boolean isAdmin() {
        return isAdmin;
    }

    public void setIsAdmin(boolean isAdmin) {
        this.isAdmin = isAdmin;
    }
}
