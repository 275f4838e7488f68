/*
 * Shows either the user agreement or the privacy policy as a bundled HTML asset in a WebView that
 * fills the screen. start passes a flag in the intent: 1 selects the agreement and 2 selects the
 * policy, each with its own title. The file is picked from the device locale: any Chinese language
 * maps to the zh_rcn file and every other language to the English one.
 */
package com.telvitor.ble_datatrans.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

import com.telvitor.ble_datatrans.R;

public class PrivacyPolicyActivity extends AppCompatActivity {
    public static final String EXTRA_FRAGMENT_FLAG = "extra_fragment_flag";

    /**
     * For example, language zh with country CN or TW gives privacy_policy_zh_rcn.html, while en-US
     * gives privacy_policy_en.html. The locale comes from the configuration's primary locale
     * field.
     */
    private String getPolicyFilename() {
        String mFilename;
        //获取国家信息
        String country = getResources().getConfiguration().locale.getCountry();
        //获取语言信息
        String language = getResources().getConfiguration().locale.getLanguage();
        //如果是繁体：香港、澳门和台湾
        if (language.equalsIgnoreCase("zh")) {
            if ("TW".equalsIgnoreCase(country) || "HK".equalsIgnoreCase(country) || "MO".equalsIgnoreCase(country)) {
                mFilename = "privacy_policy_zh_rcn.html";
            } else {
                //如果是简体
                mFilename = "privacy_policy_zh_rcn.html";
            }
        } else {
            mFilename = "privacy_policy_en.html";
        }
        Log.i("PrivacyPolicyActivity", "country="+country+", language="+language+", mFilename="+mFilename);
        return mFilename;
    }

    /**
     * Mirrors getPolicyFilename, but with the user_agreement_ file names.
     */
    private String getAgreementFilename() {
        String mFilename;
        //获取国家信息
        String country = getResources().getConfiguration().locale.getCountry();
        //获取语言信息
        String language = getResources().getConfiguration().locale.getLanguage();
        //如果是繁体：香港、澳门和台湾
        if (language.equalsIgnoreCase("zh")) {
            if ("TW".equalsIgnoreCase(country) || "HK".equalsIgnoreCase(country) || "MO".equalsIgnoreCase(country)) {
                mFilename = "user_agreement_zh_rcn.html";
            } else {
                //如果是简体
                mFilename = "user_agreement_zh_rcn.html";
            }
        } else {
            mFilename = "user_agreement_en.html";
        }
        Log.i("PrivacyPolicyActivity", "country="+country+", language="+language+", mFilename="+mFilename);
        return mFilename;
    }

    public static void start(Activity activity, int fragmentFlag){
        Intent intent = new Intent(activity, PrivacyPolicyActivity.class);
        intent.putExtra(EXTRA_FRAGMENT_FLAG,fragmentFlag);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //Activity建立标题栏
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Any flag other than 1 or 2, including the default 0 when the extra is missing, leaves
        // the WebView blank and the title unset.
        final int fragment = getIntent().getIntExtra(EXTRA_FRAGMENT_FLAG,0);
        final WebView view = new WebView(this);
        setContentView(view);
        if(fragment==1) {
            getSupportActionBar().setTitle(R.string.user_agreement);
            view.loadUrl("file:///android_asset/" + getAgreementFilename());
        }
        if(fragment==2) {
            getSupportActionBar().setTitle(R.string.privacy_policy);
            view.loadUrl("file:///android_asset/" + getPolicyFilename());
        }	
	}

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Home goes through onBackPressed, so it behaves like the back key.
                this.onBackPressed();
                break;
        }
        return super.onOptionsItemSelected(item);
    }
}
