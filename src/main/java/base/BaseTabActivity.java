/*
 * Tabbed screen built on a fragment tab host. onCreate inflates the tab layout, finds the tips
 * view and tab host, and binds the host to the fragment manager and content container. It then
 * calls setupTabs so the subclass can add tabs, and only after that resets the tab backgrounds and
 * styles tab 0 as selected, because both steps walk the tab widget's children. Every tab change
 * restyles the titles.
 */
package base;

import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.fragment.app.FragmentTabHost;

import com.telvitor.base_lib.widgets.AnimTips;

import ble.ColorIds;
import ble.IdRes;
import ble.LayoutRes;
import ble.StringIds;

/**
 * 基础选项卡
 */
public abstract class BaseTabActivity extends BaseActivity implements TabHost.OnTabChangeListener {

    protected FragmentTabHost tabHost;
    protected AnimTips tipsView;

    private void resetTabBackgrounds() {
        if (this.tabHost != null) {
            for(int i = 0; i < this.tabHost.getTabWidget().getChildCount(); ++i) {
                // Every tab child gets the same background drawable, so no tab looks selected by
                // its background.
                this.tabHost.getTabWidget().getChildAt(i).setBackground(this.getResources().getDrawable(StringIds.labelScanStart));
            }
        }

    }

    /**
     * 设置选项卡
     */
    protected abstract void setupTabs();

    /**
     * 更新样式
     */
    protected void updateTabStyles(int selectedIndex) {
        int i = 0;

        // The selected tab's title gets one color and all others another. Each tab view must
        // contain an android.R.id.title TextView, and every title is centered at 16sp.
        while(i < this.tabHost.getTabWidget().getChildCount()) {
            int colorRes;
            if (i == selectedIndex) {
                colorRes = ColorIds.colorBluetoothOff;
            } else {
                colorRes = ColorIds.colorScanning;
            }

            TextView titleView = (TextView) this.tabHost.getTabWidget().getChildAt(i).findViewById(android.R.id.title);
            titleView.setTextColor(this.getResources().getColor(colorRes));
            titleView.setGravity(Gravity.CENTER);
            titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16.0F);
            ++i;
        }

    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(LayoutRes.activityTab);
        this.tipsView = this.findViewById(IdRes.animTips);
        this.tabHost = this.findViewById(IdRes.tabHost);
        this.tabHost.setup(this, this.getSupportFragmentManager(), IdRes.tabContent);
        this.tabHost.setBackgroundColor(this.getResources().getColor(ColorIds.colorBluetoothOn));
        this.tabHost.setOnTabChangedListener(this);
        this.setupTabs();
        this.resetTabBackgrounds();
        this.updateTabStyles(0);
    }

    /**
     * 选项卡发生变化
     */
    public void onTabChanged(String tabId) {
        this.updateTabStyles(this.tabHost.getCurrentTab());
    }
}
