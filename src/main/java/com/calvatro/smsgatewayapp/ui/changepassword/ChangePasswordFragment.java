/*
 * Shows a server page for changing the password inside a WebView, with a loading dialog and
 * pull-to-refresh. onCreateView inflates the layout and shows the dialog. It then loads the
 * profile page, whose address is built from the helper's server root URL and stored auth key, and
 * attaches a refresh listener, a WebViewClient and a Back-key listener. onPageFinished clears both
 * the dialog and the refresh spinner, so each stays up until a page finishes. On a load error the
 * client swaps the page for a local notice that keeps the failing URL, so a refresh retries it.
 */
package com.calvatro.smsgatewayapp.ui.changepassword;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.calvatro.smsgatewayapp.Helper;
import com.calvatro.smsgatewayapp.R;
import com.calvatro.smsgatewayapp.Sms;
import com.calvatro.smsgatewayapp.SmsHelper;

public class ChangePasswordFragment extends Fragment {

    private WebView mWebView;
    SmsHelper smsdb;
    private Helper theHelper = new Helper();

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        // The inflated layout must contain R.id.webview and R.id.swiperefresh, because both are
        // looked up below.
        View root = inflater.inflate(R.layout.fragment_my_website, container, false);

        final ProgressDialog nDialog = new ProgressDialog(this.getContext());
        nDialog.setMessage("LOADING...");
        nDialog.setIndeterminate(false);
        nDialog.setCancelable(true);
        smsdb = new SmsHelper(this.getContext());
        // Reads the stored message with id 100 and logs its delivered counter; nothing else in
        // this fragment uses the result.
        Sms sms = smsdb.getSmsByMessageId(100);
        Log.e(this.getTag(), "DeliveredCounter: " +  sms.getDeliveredCounter() );

        mWebView = root.findViewById(R.id.webview);
        mWebView.getSettings().setJavaScriptEnabled(true);

        // Start the progress dialog
        nDialog.show();
        // The address is the server root plus a fixed admin route for the password-only profile
        // view, with the stored auth key appended as the last query parameter.
        mWebView.loadUrl(theHelper.getServerRootUrl(this.getContext()) + "/admin/index.php?route=people/user/profile&only_password=1&auth_key=" + theHelper.getAuthKey(this.getContext()));

        final SwipeRefreshLayout swipeRefreshLayout = root.findViewById(R.id.swiperefresh);
        swipeRefreshLayout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        // Reloads whatever URL is current, including a failing URL kept by the
                        // error notice; onPageFinished then stops the spinner.
                        mWebView.loadUrl(mWebView.getUrl());
                    }
                }
        );

        // If a webpage will be opened in the application itself, rather then a browser
        mWebView.setWebViewClient(new WebViewClient() {

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {

                Toast.makeText(getContext(), "Error! " + description, Toast.LENGTH_SHORT).show();

                // The steps run in order: toast, stop loading, blank the view, step back if there
                // is history, and then load the local notice. Each of the first two steps catches
                // its own exception, so one failure does not skip the rest.
                try{
                    view.stopLoading();
                } catch(Exception e) {
                    e.printStackTrace();
                }

                try{
                    view.clearView();
                } catch(Exception e) {
                    e.printStackTrace();
                }

                if (view.canGoBack()) {
                    view.goBack();
                }

                String summary =  "<div style=\"text-align:center;padding:20px;\">";
                summary += "<h2 style=\"color:red;\">No Internet!</h2>";
                summary += "<p>Check your Wifi or Mobile Network.</p>";
                summary += "</div>";
                // The notice keeps the failing URL as the page's URL, so a pull-to-refresh retries it.
                view.loadDataWithBaseURL(null, summary, "text/html", "utf-8", failingUrl);

                super.onReceivedError(view, errorCode, description, failingUrl);

            }

            // Left empty, so page starts need no handling; the dialog shown before the first load
            // is enough.
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                swipeRefreshLayout.setRefreshing(false);
                nDialog.dismiss();
            }
        });

        //Back on BackKey
        mWebView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {

                // Only key-down events are handled, so a single Back press navigates once rather
                // than on both down and up. Other actions return false and pass on.
                if(event.getAction() != KeyEvent.ACTION_DOWN) {
                    return false;
                }
                WebView web = (WebView) v;
                // When no history remains, the method returns false so the Back press reaches the
                // activity.
                if (keyCode == KeyEvent.KEYCODE_BACK && web.canGoBack()) {
                    web.goBack();
                    return true;
                }
                return false;
            }
        });

        return root;
    }
}
