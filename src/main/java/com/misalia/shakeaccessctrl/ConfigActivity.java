package com.misalia.shakeaccessctrl;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import java.util.regex.Pattern;

public class ConfigActivity extends ActionBarActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_config);
        setTitle(getResources().getString(R.string.title_activity_config));		
        
        Intent deviceIntent = getIntent();
        if(deviceIntent.getStringExtra("ContainDevice").equals("true")){
            ((EditText) findViewById(R.id.et_config_name)).setText(deviceIntent.getStringExtra("DeviceName"));
            ((EditText) findViewById(R.id.et_config_id)).setText(deviceIntent.getStringExtra("DeviceID"));
            ((EditText) findViewById(R.id.et_ServerIP)).setText(deviceIntent.getStringExtra("DeviceIP"));
            ((EditText) findViewById(R.id.et_ServerPort)).setText(deviceIntent.getStringExtra("DevicePort"));
            ((EditText) findViewById(R.id.et_WifiSSID)).setText(deviceIntent.getStringExtra("DeviceWifi"));
        }
        else {
        	((EditText) findViewById(R.id.et_config_name)).setText(DeviceInfo.DefaultDeviceName);
        	((EditText) findViewById(R.id.et_config_id)).setText(DeviceInfo.DefaultDeviceID);
        	((EditText) findViewById(R.id.et_ServerIP)).setText(DeviceInfo.DefaultServerIP);
        	((EditText) findViewById(R.id.et_ServerPort)).setText(DeviceInfo.DefaultServerPort);
        	WifiManager wifi = (WifiManager)getSystemService(WIFI_SERVICE);
        	WifiInfo info = wifi.getConnectionInfo();
        	((EditText) findViewById(R.id.et_WifiSSID)).setText(info.getSSID());
        }  
        
        ((Button) findViewById(R.id.btn_Config)).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(v.getId() == R.id.btn_Config){
					int nRet = checkInput();
					if(nRet != 0){
						showErrorDlg(nRet);
					}
					else{
						Intent intent = new Intent();
						intent.putExtra("DeviceName", ((EditText) findViewById(R.id.et_config_name)).getText().toString());
						intent.putExtra("DeviceID", ((EditText) findViewById(R.id.et_config_id)).getText().toString());
						intent.putExtra("DeviceIP", ((EditText) findViewById(R.id.et_ServerIP)).getText().toString());
						intent.putExtra("DevicePort", ((EditText) findViewById(R.id.et_ServerPort)).getText().toString());
						intent.putExtra("DeviceWifi", ((EditText) findViewById(R.id.et_WifiSSID)).getText().toString());
						ConfigActivity.this.setResult(RESULT_OK, intent);
						ConfigActivity.this.finish();
					}
				}
			}
		});

	}
	
	private int checkInput(){
		String str;		
		
		str = ((EditText) findViewById(R.id.et_config_name)).getText().toString();
		if(str.equals(""))
			return -1;
		if(-1 != str.indexOf('#') || -1 != str.indexOf('&') || -1 != str.indexOf('*') || -1 != str.indexOf('^'))
			return -1;
		
		str = ((EditText) findViewById(R.id.et_config_id)).getText().toString();
		if(str.equals(""))
			return -2;
		if(str.length() > 9)
			return -2;
		
		str = ((EditText) findViewById(R.id.et_ServerIP)).getText().toString();
		if(str.equals(""))
			return -3;
		Pattern pattern  =   Pattern.compile( "^((\\d|[1-9]\\d|1\\d\\d|2[0-4]\\d|25[0-5])\\.){3}(\\d|[1-9]\\d|1\\d\\d|2[0-4]\\d|25[0-5])$");
		if(!pattern.matcher(str).matches())
			return -3;
		
		str = ((EditText) findViewById(R.id.et_ServerPort)).getText().toString();		
		if(str.equals(""))
			return -4;
		try {
			if((Integer.parseInt(str) <= 0) || (Integer.parseInt(str) > 0xFFFF))
				return -4;
		} catch (NumberFormatException e) {
			return -4;
		}
		
		str = ((EditText) findViewById(R.id.et_WifiSSID)).getText().toString();
		if(str.equals(""))
			return -1;
		if(-1 != str.indexOf('#') || -1 != str.indexOf('&') || -1 != str.indexOf('*') || -1 != str.indexOf('^'))
			return -1;
		
		return 0;
	}
	
	private void showErrorDlg(int nErrCode){
		String str;
		
		str = getResources().getString(R.string.ErrorUnknow);
		AlertDialog ErrorDlg = new AlertDialog.Builder(this).create();
		ErrorDlg.setTitle(getResources().getString(R.string.ErrorConfigParm));
		switch(nErrCode){
		case -1:
			str = getResources().getString(R.string.ErrorDeviceName);
			break;
		case -2:
			str = getResources().getString(R.string.ErrorDeviceID);
			break;
		case -3:
			str = getResources().getString(R.string.ErrorServerIP);
			break;
		case -4:
			str = getResources().getString(R.string.ErrorServerPort);
			break;		
		default:
			break;
		}
		ErrorDlg.setMessage(str);
		ErrorDlg.show();
	}

}
