/*
 * Shows a locale-dependent HTML user guide from the app's assets in a WebView, on a screen without
 * a title bar and with its own return button. getGuideFilename maps any Chinese language to
 * user_guide_cn.html and every other language to user_guide_en.html. So zh-HK and zh-CN show the
 * same file, and de-DE shows the English one.
 */
package com.telvitor.ble_datatrans.ui;

import app.ble.util.LogUtils;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;

import com.telvitor.ble_datatrans.R;

public class UserGuideActivity extends Activity {
    private String getGuideFilename() {
        String mFilename;
        //获取国家信息
        String country = getResources().getConfiguration().locale.getCountry();
        //获取语言信息
        String language = getResources().getConfiguration().locale.getLanguage();
        //如果是繁体：香港、澳门和台湾
        if (language.equalsIgnoreCase("zh")) {
            if ("TW".equalsIgnoreCase(country) || "HK".equalsIgnoreCase(country) || "MO".equalsIgnoreCase(country)) {
                mFilename = "user_guide_cn.html";
            } else {
                //如果是简体
                mFilename = "user_guide_cn.html";
            }
        } else {
            mFilename = "user_guide_en.html";
        }
        LogUtils.logInfo("UserGuideActivity", "country="+country+", language="+language+", filename="+mFilename);
        return mFilename;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This must come before setContentView, because the framework rejects window features
        // requested after the content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.user_guide_activity);

        // The return button only finishes the activity, the same as back.
        findViewById(R.id.btn_return).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finish();
                    }
                });

        //WebView广泛应用于间接显示网页图片资源的技术,既可以使用他的网络访问的功能,也可以加载项目中的HTML文件
        WebView webView = findViewById(R.id.webview);
        // A transparent background lets the layout behind show through.
        webView.setBackgroundColor(Color.TRANSPARENT);
        webView.setLayerType(View.LAYER_TYPE_SOFTWARE,null);
        //设置图片地址为html，在Android端webview.loadUrl(URL);这里的地址一定要用 file:///
        webView.loadUrl("file:///android_asset/" + getGuideFilename());
    }
}
