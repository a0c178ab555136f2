package com.solderio.egg.response.model;

/**
 * Field names are the server's form and JSON keys; every value is a String.
 */
public class Child {
    public String childId;
    public String childName;
    public String username;
    public String sex;          // "boy" / "girl"
    public String bloodType;
    public String height;
    public String weight;
    public String year;
    public String month;
    public String day;
    public String isDefault;    // "1" 默认孩子, "0" 其他
    public String highRatio;
    public String lowRatio;
}
