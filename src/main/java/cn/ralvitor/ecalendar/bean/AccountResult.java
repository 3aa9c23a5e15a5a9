package cn.ralvitor.ecalendar.bean;

/**
 * Result of a login or registration: status/code "1000" is success.
 */
public class AccountResult {
    public String status = "";
    public String code = "";
    public String uid = "";
    public String type = "";
    public String bindStatus = "";
}
