// Host launcher: Robolectric stands in for the phone. It starts the admin server replacement,
// points server_url at it, grants the permissions as the phone's user would, starts the app's
// launcher activity and prints what the screen shows. Run it with the README's start command.
import android.Manifest;
import android.app.Application;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import com.calvatro.smsgatewayapp.MemberGatewayActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import adminserver.AdminServer;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    @Test
    public void start() throws Exception {
        AdminServer server = new AdminServer(Integer.getInteger("port", 8080));
        Application app = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("server_url", server.url()).commit();
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.READ_PHONE_STATE);
        MemberGatewayActivity activity = Robolectric.buildActivity(MemberGatewayActivity.class).setup().get();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
        print(activity.getWindow().getDecorView(), "");
        server.stop();
    }

    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        String hint = view instanceof TextView && ((TextView) view).getHint() != null ? " hint \"" + ((TextView) view).getHint() + "\"" : "";
        System.out.println(indent + view.getClass().getSimpleName() + text + hint);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
