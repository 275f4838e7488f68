/*
 * Shows one tab of the control screen. The tab index and device model arrive through setArguments.
 * onCreate then builds a BaseParamAdapter from them, starts it, and on sync tabs schedules a
 * delayed sync. onCreateView shows that adapter in a ListView, except tab 5, which inflates a
 * layout hosting a child ATFragment. The adapter is stopped and restarted as the fragment is
 * hidden and shown, and stopped on destroy. The model survives recreation as its enum ordinal.
 */
package app.ble.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.telvitor.ble_datatrans.R;
import com.telvitor.ble_datatrans.ui.ControlActivity;

import adc.control.BaseParamAdapter;
import app.ble.util.LogUtils;
import app.ble.util.PrefsUtils;
import ble.DeviceModel;

public class RegActionFragment extends Fragment {

    // region 变量
    private final String tag = "RegActionFragment";

    /**
     * Comes from the arguments and is replaced on restore by the saved ordinal;
     * onSaveInstanceState dereferences it, so it must be non-null by then.
     */
    protected DeviceModel modelNumber;
    private int tabIndex;

    private BaseParamAdapter controller;
    protected ControlActivity activity;
    // endregion 变量

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // Tab 5 shows no adapter list; its layout supplies the controlFrame container that
        // onViewCreated fills.
        if (tabIndex == 5) {
            return inflater.inflate(R.layout.at_terminal_fragment, container, false);
        }

        ListView lv = new ListView(activity);
        lv.setAdapter(controller);
        lv.setBackgroundColor(getResources().getColor(R.color.lightSlateGray));

        // 页签 1、2、3 的列表去掉分割线
        if (tabIndex == 1 || tabIndex == 2 || tabIndex == 3) {
            lv.setDividerHeight(0);
        }

        return lv;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // 获取持有的ATFragment
        if (tabIndex == 5) {
            // Looking the fragment up by tag stops a second ATFragment being added when the child
            // manager has restored one after recreation.
            Fragment fragment = getChildFragmentManager().findFragmentByTag("ATFragment");
            LogUtils.logInfo(tag, "ATFragment: " + fragment);
            if (fragment == null) {
                // 尚未添加时提交新的 ATFragment
                int id = getChildFragmentManager().beginTransaction().add(R.id.controlFrame, new ATFragment(), "ATFragment").commit();
                LogUtils.logInfo(tag, "commit: " + id);
            } else {
                // 已存在时只做类型校验
                @SuppressWarnings("unused")
                ATFragment atFragment = (ATFragment) fragment;
            }
        }

    }

    // region 生命周期方法
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogUtils.logError(tag, "onCreate() - " + this);

        if (savedInstanceState != null) {
            // Falls back to UNKNOWN when the key is absent, and overrides the model set by
            // setArguments.
            modelNumber = DeviceModel.values()[savedInstanceState.getInt("model_number_index", DeviceModel.UNKNOWN.ordinal())];
            LogUtils.logError(tag, "恢复模组型号：" + modelNumber);
        }

        // The cast requires the host to be a ControlActivity; tabIndex is already set because
        // setArguments runs before onCreate.
        activity = (ControlActivity) getActivity();
        controller = BaseParamAdapter.create(activity, tabIndex, modelNumber);

        if (controller != null) {

            controller.start();

            // 配置延迟时间
            if (activity.isSyncTab() && tabIndex != 4) {
                long nowTime = System.currentTimeMillis();

                // When the preference is missing the default is now, giving a delay of 0 and a
                // full 2500 ms wait.
                long enterTime = PrefsUtils.getPrefLong(activity, "enter_tc_time", nowTime);

                // 进入界面和这个界面起来的时间,单位 毫秒
                int delayMillis = (int) (nowTime - enterTime);

                // 超过 2 秒只再等 500ms，否则补足到 2.5 秒
                int wait = delayMillis > 2000 ? 500 : (2500 - delayMillis);
                LogUtils.logInfo(tag, "同步延迟时间：" + wait + "ms");
                controller.delaySync(wait);
            }

        }

    }

    @Override
    public void setArguments(Bundle args) {
        super.setArguments(args);
        // 读取页签和模组型号
        LogUtils.logInfo(tag, "setArguments() - " + args);

        // args must be non-null here; a missing tab key reads as 0.
        tabIndex = args.getInt("com.telvitor.ble_datatrans.ui.ControlActivity.EXTRA_TAB_INDEX");
        modelNumber = (DeviceModel) args.getSerializable("LeProxy.EXTRA_MODEL_NUMBER");

    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        LogUtils.logError(tag, "onHiddenChanged()");
        if (controller != null) {
            if (hidden) {
                controller.stop();
            } else {
                controller.start();
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LogUtils.logError(tag, "onDestroy()");
        if (controller != null) {
            controller.stop();
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        LogUtils.logError(tag, "onSaveInstanceState() - " + modelNumber);
        // Stored as an ordinal and restored through values()[index], so it depends on the enum's
        // declaration order.
        outState.putInt("model_number_index", modelNumber.ordinal());
        super.onSaveInstanceState(outState);
    }

    // endregion



}
