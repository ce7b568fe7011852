/*
 * Holds one signed-in user's session data: device model, two keys, application id, username, email
 * address, full name and session expiry date. Each value is set and read through its own accessor
 * with no checks, so every field stays null until its setter is called. deviceModel has a setter
 * but no getter in this class.
 */
package com.calvatro.smsgatewayapp;

import java.util.Date;

public class User {
    String deviceModel;
    String authKey;
    String webApiKey;
    /**
     * Kept as a Date object; it stays null until setSessionExpiryDate is called.
     */
    Date sessionExpiryDate;
    String appID;
    String username;
    String emailAddress;
    String fullName;

    public void setDeviceModel(String deviceModel) {
        this.deviceModel = deviceModel;
    }

    public void setAuthKey(String authKey) { this.authKey = authKey;  }
    public void setWebApiKey(String webApiKey) { this.webApiKey = webApiKey; }
    public void setAppID(String appID){
        this.appID = appID;
    }
    public void setUsername(String username){
        this.username = username;
    }
    public void setEmailAddress(String emailAddress){
        this.emailAddress = emailAddress;
    }
    public void setFullName(String fullName){
        this.fullName = fullName;
    }

    public void setSessionExpiryDate(Date sessionExpiryDate) {
        this.sessionExpiryDate = sessionExpiryDate;
    }
    public String getAuthKey(){
        return this.authKey;
    }
    public String getWebApiKey(){
        return  this.webApiKey;
    }
    public String getAppID(){ return appID; }
    public String getUsername(){ return username; }
    public String getEmailAddress(){ return emailAddress; }
    public String getFullName(){ return  fullName; }
    public Date getSessionExpiryDate() {
        return sessionExpiryDate;
    }
}
