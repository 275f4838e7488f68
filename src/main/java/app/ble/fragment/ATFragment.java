/*
 * Creates the binding and registers the answer receiver in onCreateView, and unregisters it and
 * drops the binding in onDestroyView, so answers appear only while the view exists. Any other
 * receiver registered for LeProxy.ACTION_REG_DATA gets the same replies. Sending checks only that
 * the input is not empty before writing.
 */
package app.ble.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.telvitor.ble_datatrans.R;

import app.ble.util.LogUtils;
import app.bluetooth2.LeProxy;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import app.databinding.LogBinding;
import app.util.ToastUtils;

/**
 * AT terminal of tab 5 (CC2340_R5_MS): the typed command, ended with CR LF, goes to the module
 * through LeProxy's AT write, and the module's answers (LeProxy.ACTION_REG_DATA) are shown in the
 * log view.
 */
public class ATFragment extends Fragment {

    private static final String TAG = "ATFragment";

    private LogBinding binding;
    private LeProxy bleManager;

    private final BroadcastReceiver answerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            byte[] data = intent.getByteArrayExtra("LeProxy.EXTRA_DATA");
            // The binding is null once the view is destroyed.
            if (data != null && binding != null) {
                // The bytes are decoded with the platform's default charset, and trimmed so the
                // reply's line ending is not shown. Level 3 marks an answer.
                binding.logView.appendMessage(3, new String(data).trim());
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        bleManager = LeProxy.getInstance(getActivity());
        binding = LogBinding.inflate(inflater, container, false);
        binding.button.setOnClickListener(v -> sendCommand());
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(answerReceiver,
                new IntentFilter("LeProxy.ACTION_REG_DATA"));
        return binding.getRoot();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(answerReceiver);
        binding = null;
    }

    private void sendCommand() {
        String cmd = binding.editText.getText().toString().trim();
        // A blank input is trimmed to empty and sends nothing.
        if (cmd.isEmpty()) {
            ToastUtils.showToastResId(getActivity(), R.string.at_cmd_empty);
            return;
        }
        // Unlike CommandSender, this checks no connection and sets no busy flag; res is just the
        // write call's result.
        boolean res = bleManager.writeRegisterString(cmd + "\r\n");
        LogUtils.logInfo(TAG, "AT >>> " + cmd + " " + res);
        // Level 4 logs an accepted write and 6 a refused one. The command is shown without CR LF.
        binding.logView.appendMessage(res ? 4 : 6, cmd);
    }
}
