/*
 * Shows the MyGames login page in a dialog web view and lets a MyGamesLoginController decide what
 * happens on each navigation. The controller is built in onAttach from the fragment's arguments,
 * and onCreateView relies on it being there before it loads the URL. Pressing back reports a
 * cancel through the controller and closes the dialog.
 */
package ru.pelraro.mrgservice.mygames;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import ru.pelraro.mrgservice.MRGSLog;
import ru.pelraro.mrgservice.authentication.R;

public class MyGamesLoginFragment extends DialogFragment {
    private WebView webView;
    private MyGamesLoginController loginController;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.loginController = createController(getArguments());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.login_fragment, container);
        // The layout must contain a view with id webview. setupWebView runs before loadUrl so its
        // clients and settings apply to the first page.
        webView = view.findViewById(R.id.webview);
        setupWebView();
        webView.loadUrl(loginController.getUrl());
        return view;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new Dialog(getActivity(), R.style.LoginFragmentTheme) {
            @Override
            public void onBackPressed() {
                // The cancel is reported before the dialog closes. A close triggered by the
                // redirect goes through the controller's close instead and sends no cancel.
                MyGamesLoginFragment.this.loginController.dismiss();
                this.dismiss();
            }
        };
    }

    private MyGamesLoginController createController(Bundle arguments) {
        return new MyGamesLoginController(this, arguments);
    }

    private void setupWebView() {
        // Cookies, including third-party cookies from Lollipop on, plus JavaScript and DOM storage
        // are turned on for the login page.
        CookieManager.setAcceptFileSchemeCookies(true);
        CookieManager.getInstance().setAcceptCookie(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            CookieManager.getInstance().acceptThirdPartyCookies(webView);
        }

        webView.setWebViewClient(new LoginWebClient());
        webView.setWebChromeClient(new LoginWebChromeClient());

        webView.setVerticalScrollBarEnabled(true);
        webView.setHorizontalScrollBarEnabled(false);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);

        webView.getSettings().setMinimumFontSize(1);
        webView.getSettings().setMinimumLogicalFontSize(1);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            webView.getSettings().setSafeBrowsingEnabled(false);
        }
    }

    private static class LoginWebChromeClient extends WebChromeClient {
        @Override
        public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
            // Page console output goes to the verbose log together with its level.
            MRGSLog.vp("MRGSMyGames Console " +
                    String.format("%s - %s", consoleMessage.messageLevel(), consoleMessage.message()));
            return super.onConsoleMessage(consoleMessage);
        }
    }

    private class LoginWebClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // The controller decides: true takes over the redirect, false lets the page load.
            return loginController.shouldOverrideUrlLoading(url);
        }
    }
}
