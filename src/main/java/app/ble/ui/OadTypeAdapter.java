/*
 * Lists OAD upgrade types as plain text rows. The constructor adds each OadType in declaration
 * order except large_mtu_oad, titled by toString. It then appends large_mtu_oad under a fixed
 * title, so that type is always the last row. Rows are TextViews built in code with a grey check
 * icon on the right. getItem returns an OadTypeItem whose getOadType gives the chosen type.
 */
package app.ble.ui;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import ble.oad.OadType;
import com.telvitor.ble_datatrans.R;

/**
 * @File : OadTypeAdapter.java
 * @DESC : OAD 升级类型列表适配器
 **/
public final class OadTypeAdapter extends BaseAdapter {

    /**
     * Activity
     * */
    private final Activity activity;
    /**
     * OTA升级模式列表
     * */
    private final ArrayList items;


    /**
     * 构造函数
     * */
    public OadTypeAdapter(Activity mActivity) {
        super();
        this.activity = mActivity;
        this.items = new ArrayList();
        // 先加入除 large_mtu_oad 以外的类型
        OadType[] oadTypes = OadType.values();
        for (OadType oadType : oadTypes) {
            // Skipped here so large_mtu_oad appears once, at the end, under its own title.
            if (oadType != OadType.large_mtu_oad) {
                items.add(new OadTypeItem(oadType.toString(), oadType));
            }
        }
        // large_mtu_oad 显示为CC2642专用名称
        items.add(new OadTypeItem("CC2642 OAD", OadType.large_mtu_oad));
    }

    /**
     * 获取尺寸
     * */
    private int getDimensionPixels(int resId) {
        // Converts a dimension resource to whole pixels for the current display density.
        return activity.getResources().getDimensionPixelSize(resId);
    }

    /**
     * 获取一个显示的图片
     * */
    private Drawable getDrawable(int resId){
        return activity.getResources().getDrawable(resId);
    }

    /**
     * 获取特定位置的元素
     * */
    @Override
    public OadTypeItem getItem(int position) {
        return (OadTypeItem)this.items.get(position);
    }

    /**
     * 获得元素数量
     * */
    public int getCount() {
        return this.items.size();
    }

    /**
     * 获取指定位置元素的id
     * */
    public long getItemId(int i) {
        return (long)i;
    }

    public View getView(final int i, View convertView, ViewGroup parent) {
        View view;
        if (convertView == null) {
            // Built only when there is no recycled view; later binds change only the text.
            TextView textView = new TextView(this.activity);
            view = textView;
            int viewH = this.getDimensionPixels(R.dimen.high_60);
            // The height comes from the high_60 dimension.
            textView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, viewH));    // 宽*高
            textView.setGravity(Gravity.CENTER_VERTICAL);
            int left_10 = this.getDimensionPixels(R.dimen.marge_10);
            // Indents the text on the left by the marge_10 dimension only.
            textView.setPadding(left_10, 0, 0, 0);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16.0F);

            Drawable drawable = this.getDrawable(R.drawable.ic_check_gray);
            int width = drawable.getIntrinsicWidth();
            int height = drawable.getIntrinsicHeight();
            // setCompoundDrawables draws nothing without bounds, so they are set to the icon's
            // intrinsic size.
            drawable.setBounds(0, 0, width, height);
            textView.setCompoundDrawables(null, null, drawable, null);

        } else {
            // A recycled view is always a TextView created above, so the cast that follows holds.
            view = convertView;
        }

        ((TextView)view).setText(((OadTypeItem)this.items.get(i)).getTitle());
        return view;
    }

    /**
     * OadType, 元素
     * */
    public static final class OadTypeItem {

        /**
         * Display text; it differs from the enum name only for large_mtu_oad.
         */
        private final String title;
        private final OadType oadType;

        public OadTypeItem(String title, OadType oadType) {
            this.title = title;
            this.oadType = oadType;
        }

        public final OadType getOadType() {
            return this.oadType;
        }

        public final String getTitle() {
            return this.title;
        }
    }
}
