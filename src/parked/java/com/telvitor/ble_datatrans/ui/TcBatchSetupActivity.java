/*
 * Hosts batch setup screens in content_frame of its layout, with a title and an up button in the
 * action bar. onCreate passes content_frame and a new TcBatchFragment into a chain of calls on the
 * support fragment manager. showFragment does the same with a TcBatchSettingsFragment. The home
 * item goes back as the back key would.
 */
package com.telvitor.ble_datatrans.ui;

import base.BaseActivity;
import fragment.TcBatchFragment;
import fragment.TcBatchSettingsFragment;

import android.os.Bundle;
import android.view.MenuItem;

import com.telvitor.ble_datatrans.R;

public class TcBatchSetupActivity extends BaseActivity {

	public void showFragment(){
		getSupportFragmentManager().o()
		.s(R.id.content_frame, new TcBatchSettingsFragment())
		.i();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tcbatch_setup_activity);
		setTitle(R.string.action_batch_setTc);
		getSupportActionBar().A(true);

		getSupportFragmentManager().o()
				.b(R.id.content_frame, new TcBatchFragment())
				.i();
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			onBackPressed();
			break;
		}
		return super.onOptionsItemSelected(item);
	}
}
