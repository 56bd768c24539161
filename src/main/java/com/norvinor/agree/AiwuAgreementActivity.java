/*
 * Shows a consent screen on first launch and passes control to the splash activity once the user
 * agrees. onCreate inflates a portrait or landscape layout from assets through AssetLoader. It
 * then either goes straight to acceptAgreement when the stored "isAgree" flag is already true, or
 * shows the main view. The main view and a web-based detail view live in the same inflated tree
 * and are switched by visibility. detailShown records which one is up, so the back key can step
 * back through web history before returning to the main view. Child views are looked up by tag, so
 * the layout files must define every tag used here.
 */
package com.norvinor.agree;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.norvinor.AiwuLog;
import com.norvinor.realname.RealNameStorage;
import com.norvinor.splash.AiWuSplashActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

public class AiwuAgreementActivity extends Activity {
    private View rootView;
    /**
     * Set to this in onCreate and used as the Context for storage, asset loading and intents.
     */
    private Activity activity;
    /**
     * Assigned only in showDetailView; onKeyDown reads it only while detailShown is true, and by
     * then it has been set.
     */
    private WebView webView;
    private boolean detailShown = false;

    /**
     * Reached from the back arrow and from the back key once web history is used up; showMainView
     * rebuilds the message, listeners and permission rows each time it runs.
     */
    private void hideDetailView() {
        View detailView = rootView.findViewWithTag("detailView");
        detailView.setVisibility(View.GONE);
        showMainView();
    }

    /**
     * Returns the permissions declared in this app's manifest, or null when the package lookup
     * fails; requestedPermissions is itself null when nothing is declared.
     */
    private String[] getRequestedPermissions() {
        PackageInfo packageInfo = null;
        try {
            packageInfo = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_PERMISSIONS);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return null != packageInfo ? packageInfo.requestedPermissions : null;
    }

    private void showMainView() {
        detailShown = false;
        View mainView = rootView.findViewWithTag("mainView");
        mainView.setVisibility(View.VISIBLE);
        TextView messageView = (TextView) rootView.findViewWithTag("messageView");
        // The span covers exactly the policy title because start and end are read from the builder
        // length just before and just after appending it, so only that text opens the detail view.
        SpannableStringBuilder messageBuilder = new SpannableStringBuilder();
        messageBuilder.append("请你务必审慎阅读、充分理解");
        int start = messageBuilder.length();
        messageBuilder.append("《隐私政策》");
        int end = messageBuilder.length();
        messageBuilder.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                showDetailView();
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                ds.setColor(Color.parseColor("#0079fe"));
                ds.setUnderlineText(false); //去掉下划线
            }

        }, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        messageBuilder.append("了解详细信息。");
        messageBuilder.append("如你同意，请点击\"同意\"开始接受我们的服务。").append("包括但不限于:为了向你提供平台服务，").append("我们需要收集你的设备信息、操作日志等个人信息。");
        messageView.setText(messageBuilder);
        // Without a LinkMovementMethod the TextView does not pass taps on to the ClickableSpan.
        messageView.setMovementMethod(new LinkMovementMethod());
        View exitView = rootView.findViewWithTag("exitView");
        exitView.setBackgroundDrawable(AssetLoader.getInstance(activity).loadDrawable("bg_gray_f2f2f2_20.xml"));
        exitView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Declining closes this screen and then terminates the whole process, not just
                // this activity.
                finish();
                System.exit(0);
            }
        });
        View agreementView = rootView.findViewWithTag("agreementView");
        agreementView.setBackgroundDrawable(AssetLoader.getInstance(activity).loadDrawable("bg_blue_0079fe_20.xml"));
        agreementView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                acceptAgreement();
            }
        });
        // Runs on every showMainView call; it only ever makes rows VISIBLE and never hides them
        // again.
        updatePermissionViews();
    }

    /**
     * Each of the phone, Bluetooth and location rows keeps the visibility set by the layout unless
     * the manifest requests at least one matching permission. If the lookup returns null,
     * requireNonNull throws, the catch leaves the list empty and no row is made visible.
     */
    private void updatePermissionViews() {
        List<String> permissionList = new ArrayList<>();
        try {
            String[] permissions = getRequestedPermissions();
            Objects.requireNonNull(permissions);
            permissionList = Arrays.asList(permissions);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (permissionList.contains("android.permission.READ_PHONE_STATE")) {
            View phoneView = rootView.findViewWithTag("phoneView");
            phoneView.setVisibility(View.VISIBLE);
        }
        if (permissionList.contains("android.permission.BLUETOOTH") ||
                permissionList.contains("android.permission.BLUETOOTH_ADMIN") ||
                permissionList.contains("android.permission.BLUETOOTH_PRIVILEGED")) {
            View blueView = rootView.findViewWithTag("blueView");
            blueView.setVisibility(View.VISIBLE);
        }
        if (permissionList.contains("android.permission.ACCESS_COARSE_LOCATION") ||
                permissionList.contains("android.permission.ACCESS_FINE_LOCATION") ||
                permissionList.contains("android.permission.ACCESS_BACKGROUND_LOCATION")) {
            View addressView = rootView.findViewWithTag("addressView");
            addressView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Sets detailShown before loading so the back key is routed to the web view; the back arrow
     * and the WebView settings are applied again each time the view opens.
     */
    private void showDetailView() {
        detailShown = true;
        View detailView = rootView.findViewWithTag("detailView");
        detailView.setVisibility(View.VISIBLE);
        ImageView back = (ImageView) rootView.findViewWithTag("back");
        back.setImageBitmap(AssetLoader.getInstance(activity).loadBitmap("icon_back.png"));
        back.setColorFilter(Color.parseColor("#333333"));
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideDetailView();
            }
        });
        webView = (WebView) rootView.findViewWithTag("webView");
        webView.getSettings().setBuiltInZoomControls(false);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        webView.getSettings().setAllowFileAccess(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

        webView.setWebViewClient(webViewClient);
        // The policy page is selected by this app's package name, passed as a query parameter.
        String urlDetail = "https://m.game-portal.example/Privacy.aspx?PackageName=" + activity.getPackageName();
        AiwuLog.log("showDetailView url=" + urlDetail);
        webView.loadUrl(urlDetail);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // While the detail view is up, back first walks the web history and then returns to the
        // main view; the event is consumed either way, so the activity itself does not close.
        if (keyCode == KeyEvent.KEYCODE_BACK && detailShown) {
            if (webView.canGoBack()) {
                webView.goBack();
            } else {
                hideDetailView();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Stores consent before leaving, so every later onCreate comes straight here; finish removes
     * this screen from the back stack.
     */
    private void acceptAgreement() {
        RealNameStorage.putBoolean(activity, "isAgree", true);
        Intent intent = new Intent(activity, AiWuSplashActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * Keeps http, https and ftp links inside the web view and hands any other scheme to the system
     * through ACTION_VIEW. Every path returns true, even when starting the intent throws, so
     * navigation always goes through this method rather than the default handling.
     */
    private WebViewClient webViewClient = new WebViewClient() {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            try {
                if (!(url.startsWith("http://") || url.startsWith("https://") || url.startsWith("ftp://"))) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(intent);
                    return true;
                }
                view.loadUrl(url);
            } catch (Exception e) {
            }
            return true;
        }

        @Override
        public void onPageStarted(WebView webView, String url, Bitmap favicon) {
            super.onPageStarted(webView, url, favicon);
        }

        @Override
        public void onPageFinished(WebView webView, String url) {
            super.onPageFinished(webView, url);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        AiwuLog.log("AiwuAgreementActivity onCreate");
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to run before any content view is set, so it comes first here.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        activity = this;
        // The layout is picked once, from the orientation at creation time.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            rootView = AssetLoader.getInstance(this).inflateView("activity_aiwu_agreement_v.xml");
        } else {
            rootView = AssetLoader.getInstance(this).inflateView("activity_aiwu_agreement_h.xml");
        }
        // When consent is already stored, no layout is set and the activity forwards right away.
        if (!RealNameStorage.getBoolean(activity, "isAgree", false)) {
            setContentView(rootView);
            showMainView();
        } else {
            acceptAgreement();
        }
    }
}
