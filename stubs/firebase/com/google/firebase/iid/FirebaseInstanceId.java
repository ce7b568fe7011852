// Stand-in for Google's Firebase instance-id service: hands out one token per registered app,
// made on this machine from the app's id and a random id, in place of the one Google's servers give.
package com.google.firebase.iid;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

import java.util.UUID;

public class FirebaseInstanceId {
    private final String id = UUID.randomUUID().toString();
    private final String token;

    private FirebaseInstanceId(FirebaseApp app) {
        token = app.getOptions().getApplicationId() + ":" + id;
    }

    public static FirebaseInstanceId getInstance(FirebaseApp app) {
        return new FirebaseInstanceId(app);
    }

    public Task<InstanceIdResult> getInstanceId() {
        return Tasks.forResult(new InstanceIdResult() {
            @Override
            public String getToken() {
                return token;
            }
        });
    }
}
