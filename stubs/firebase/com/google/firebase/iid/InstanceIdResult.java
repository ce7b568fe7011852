// Stand-in for Google's Firebase client: the result of an instance-id request.
package com.google.firebase.iid;

public interface InstanceIdResult {
    String getToken();
}
