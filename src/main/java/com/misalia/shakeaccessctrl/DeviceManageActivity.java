package com.misalia.shakeaccessctrl;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

public class DeviceManageActivity extends ActionBarActivity {

	private ListView mListView;
	private boolean  mIsPressDelete;
	private DeviceManage mDevices;
	private boolean  mIsAddDevice;
	private String   mEditDeviceID;
	private final String LOG_TAG = "DeviceManageActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_device_manage);
		setTitle(getResources().getString(R.string.title_activity_device_manage));
		mDevices = new DeviceManage(this);
		mListView = (ListView) findViewById(R.id.lv_devices);
		ListUpdate(false);

		((Button) findViewById(R.id.btn_add)).setBackgroundDrawable(getResources().getDrawable(R.drawable.ic_add));
		((Button) findViewById(R.id.btn_add)).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if(mIsPressDelete){
					ListUpdate(false);
					((Button) findViewById(R.id.btn_delete)).setBackgroundDrawable(getResources().getDrawable(R.drawable.ic_delete));
					((Button) findViewById(R.id.btn_delete_back)).setVisibility(View.GONE);					
					mIsPressDelete = false;
				}
				mIsAddDevice = true;
				Intent intent = new Intent();				
				intent.putExtra("ContainDevice", "false");
				intent.setClass(DeviceManageActivity.this, ConfigActivity.class);
				startActivityForResult(intent, 0);
			}
		});

		mIsPressDelete = false;
		((Button) findViewById(R.id.btn_delete)).setBackgroundDrawable(getResources().getDrawable(R.drawable.ic_delete));
		((Button) findViewById(R.id.btn_delete)).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if(mIsPressDelete){
					((Button) findViewById(R.id.btn_delete)).setBackgroundDrawable(getResources().getDrawable(R.drawable.ic_delete));
					((Button) findViewById(R.id.btn_delete_back)).setVisibility(View.GONE);
					DeleteSelectedDevice();
					ListUpdate(false);
				}
				else{
					if(mListView.getCount() == 0)
						return;

					ListUpdate(true);

					((Button) findViewById(R.id.btn_delete)).setBackgroundDrawable(getResources().getDrawable(R.drawable.ic_ok));
					((Button) findViewById(R.id.btn_delete_back)).setVisibility(View.VISIBLE);					
				}
				mIsPressDelete = !mIsPressDelete;
			}
		});

		((Button) findViewById(R.id.btn_delete_back)).setBackgroundDrawable(getResources().getDrawable(R.mipmap.ic_back));
		((Button) findViewById(R.id.btn_delete_back)).setVisibility(View.GONE);
		((Button) findViewById(R.id.btn_delete_back)).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ListUpdate(false);

				mIsPressDelete = false;
				((Button) findViewById(R.id.btn_delete)).setBackgroundDrawable(getResources().getDrawable(R.drawable.ic_delete));
				((Button) findViewById(R.id.btn_delete_back)).setVisibility(View.GONE);				
			}
		});

		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				if(!mIsPressDelete){
					DeviceInfo deviceInfo = mDevices.getIndex(position);
					if(deviceInfo != null){
						mIsAddDevice = false;
						mEditDeviceID = deviceInfo.id;
						Intent intent = new Intent();
						intent.putExtra("ContainDevice", "true");
						intent.putExtra("DeviceName", deviceInfo.name);
						intent.putExtra("DeviceID", deviceInfo.id);
						intent.putExtra("DeviceIP", deviceInfo.ip);
						intent.putExtra("DevicePort", deviceInfo.port);
						intent.putExtra("DeviceWifi", deviceInfo.wifiSSID);
						intent.setClass(DeviceManageActivity.this, ConfigActivity.class);
						startActivityForResult(intent, 0);
					}
				}
			}
		});

	}

	private void ListUpdate(boolean bChoice){
		String[] strs = mDevices.getAllName();
		if(strs == null)
			mListView.setAdapter(null);
		else{
			if(bChoice){
				mListView.setAdapter(new ArrayAdapter(DeviceManageActivity.this, android.R.layout.simple_list_item_multiple_choice, strs));
				mListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
			}
			else
				mListView.setAdapter(new ArrayAdapter(DeviceManageActivity.this, android.R.layout.simple_list_item_1, strs));
		}
	}

	private boolean DeleteSelectedDevice(){	
		int nCheckCount = 0;
		for(int i = 0; i < mListView.getCount(); i ++){
			if(mListView.isItemChecked(i))
				nCheckCount++;
		}
		if(nCheckCount == 0)
			return false;

		DeviceInfo[] deviceInfo = new DeviceInfo[nCheckCount];
		int j = 0;
		for(int i = 0; i < mListView.getCount(); i ++){
			if(mListView.isItemChecked(i)){
				deviceInfo[j++] = mDevices.getIndex(i);
			}
		}

		for(int i = 0; i < nCheckCount; i ++){
			mDevices.delete(deviceInfo[i].id);
		}

		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (resultCode) {
		case RESULT_OK:
			if(mIsAddDevice)
				mDevices.add(data.getStringExtra("DeviceName"), data.getStringExtra("DeviceID"), data.getStringExtra("DeviceIP"), data.getStringExtra("DevicePort"), data.getStringExtra("DeviceWifi"));
			else
				mDevices.motify(mEditDeviceID, data.getStringExtra("DeviceName"), data.getStringExtra("DeviceID"), data.getStringExtra("DeviceIP"), data.getStringExtra("DevicePort"), data.getStringExtra("DeviceWifi"));
			ListUpdate(false);
			break;
		default:
			break;
		}
	}

}
