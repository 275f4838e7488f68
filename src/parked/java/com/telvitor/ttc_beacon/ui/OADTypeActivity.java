package com.telvitor.ttc_beacon.ui;

import app.res.StringRes;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import res.DrawableRes;
import app.util.DisplayUtils;
import app.util.ToastUtils;
import ble.beacon.BeaconLeManager;
import ble.beacon.BeaconPreferences;
import ble.oad.OadType;

import base.BaseActivity;

public class OADTypeActivity extends BaseActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setTitle("Beacon OAD");
		final String address = BeaconPreferences.getDeviceAddress(this);
		Log.e(tag, "onCreate() - address=" + address);
		ListView list = new ListView(this);
		list.setAdapter(new OadTypeAdapter());
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (BeaconLeManager.getInstance(OADTypeActivity.this.activity).isConnected()) {
					OadType type = ((OadTypeAdapter)parent.getAdapter()).getItem(position);
					Intent intent = new Intent(OADTypeActivity.this.activity, BeaconUpdateActivity.class);
					intent.putExtra(".ui.OADTypeActivity.EXTRA_OAD_TYPE", type);
					startActivity(intent);
				} else {
					ToastUtils.showToastResId(OADTypeActivity.this.activity, StringRes.not_connected);
				}
			}
		});
		setContentView(list);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			this.onBackPressed();
		}
		return super.onOptionsItemSelected(item);
	}

	private class OadTypeAdapter extends BaseAdapter {

		private final OadType[] types = new OadType[] {
				OadType.cc2541_oad
		};
		@Override
		public OadType getItem(int position) {
			return types[position];
		}

		@Override
		public int getCount() {
			return types.length;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			TextView text;
			if (convertView == null) {
				text = new TextView(activity);
				text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
				text.setTextColor(Color.parseColor("#FF666666"));
				text.setGravity(Gravity.CENTER_VERTICAL);
				int pad = DisplayUtils.dipToPx(activity, 12);
				text.setPadding(pad, pad, pad, pad);
				Drawable drawable = getResources().getDrawable(DrawableRes.ic_arrow_right);
				drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
				text.setCompoundDrawables(null, null, drawable, null);
			} else {
				text = (TextView)convertView;
			}
			text.setText(getItem(position).toString());
			return text;
		}
	}
}
