package com.calvatro.smsgatewayapp;

/**
 * App-wide static slots, null until some code assigns them.
 */
public class Delegate {

    static HomeActivity theHomeActivity;
    static FirebaseTrait theFirebase;
    static PermissionTrait thePermission;
    static Helper theHelper;
    static DeviceTrait theDevice;
    static SmsTrait theSms;

}
