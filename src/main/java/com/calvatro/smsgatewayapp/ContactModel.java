package com.calvatro.smsgatewayapp;

/**
 * One phone contact as ContactsFragment reads it.
 */
public class ContactModel {
    private String id;
    private String contactName;
    private String contactNumber;
    private String email;
    private String photoPath;
    private String otherDetails;

    public ContactModel(String id, String contactName, String contactNumber, String email, String photoPath, String otherDetails) {
        this.id = id;
        this.contactName = contactName;
        this.contactNumber = contactNumber;
        this.email = email;
        this.photoPath = photoPath;
        this.otherDetails = otherDetails;
    }

    public String getContactName() {
        return contactName;
    }

    public String getContactNumber() {
        return contactNumber;
    }
}
