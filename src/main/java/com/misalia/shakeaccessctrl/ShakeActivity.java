/*
 * Runs a door-access screen: a registered user shakes the phone or taps a button to send an
 * encrypted open request to the door device selected in a list. At startup it applies the saved
 * language, then decrypts the stored key to recover a phone ID and an 8-digit user code. If
 * decryption fails, the user stays unregistered and every send path only shows a "no right" toast.
 * A send first makes sure the phone is on the selected device's Wi-Fi; if it must connect first, a
 * worker thread later posts messages to mHandler, which builds and sends the frame on the main
 * thread. The network listener sets a synchronized flag that those worker threads poll, retrying
 * up to 8 times.
 */
package com.misalia.shakeaccessctrl;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class ShakeActivity extends ListActivity {
	static {
		// Runs once when the class is first initialized, before any instance or onCreate exists.
		System.loadLibrary("ShakeAccessCtrlJni");//装载JNI
	}
	
	private final String LOG_TAG = "ShakeActivity";
	private MyAdapter mAdapter; 
	private EncryptCalculate mEncrypt;		//加解密类
	private ShakeSensor mShakeSensor;		//摇一摇类
	private String mStrUserCode;			//用户名(8位: 区域码3位, 卡号5位)
	private String[] mSettingMenu;
	private NetworkThread mNetworkThrad;
	private DeviceManage mDeviceManage;
	private List<Map<String, Object>> mDeviceData;		//设备保存的数据
	/**
	 * Index of the selected door into both mDeviceManage and mDeviceData; set by row clicks, reset
	 * to 0 by ListInit, and read by getView, getData, SendUserCode, the Wi-Fi threads and
	 * mHandler.
	 */
	private int nPosition;								//选择的门禁位置
	private boolean mIsNotRegister;						//用户名是否已经注册
	/**
	 * Written from the network receive callback and polled by the Wi-Fi worker threads, so it is
	 * only touched through the synchronized setGetReceiveFlag.
	 */
	private boolean mIsReceivedFlag;					//是否收到数据
	protected static ListActivity mThis = null;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Must run before any layout or string is loaded so they resolve in the chosen locale.
        LangueInit();				//语言设定初始化
        // Android only accepts window features requested before setContentView.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.activity_shake); 
        // The custom title layout can only be installed after setContentView has created the
        // window content.
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.titlebar);
        
        ((Button)findViewById(R.id.btn_setting)).setBackgroundDrawable(getResources().getDrawable(R.drawable.setting));
        // Created before UserInit, which needs it for decryption.
        mEncrypt = new EncryptCalculate();
        
        //判断是否能够解密
        if(UserInit() == true){
        	mIsNotRegister = false;
        	((TextView)findViewById(R.id.tv_title)).setText(getResources().getString(R.string.app_name) +
								                    		" ( ID: " + mStrUserCode + " )");
        }else{
        	//修改用户名
        	mIsNotRegister = true;
        	// The empty code is what SettingActivity receives when the user is unregistered.
        	mStrUserCode = "";
        	((TextView)findViewById(R.id.tv_title)).setText(getResources().getString(R.string.app_name) +
								                    		" ( ID: " + getResources().getString(R.string.NoUserCode) + " )");	 
        }
        
        //setting按钮设置
        mSettingMenu = new String[2];
        // The order matters: the dialog handler maps index 0 to SettingActivity and any other
        // index to DeviceManageActivity.
        mSettingMenu[0] = getResources().getString(R.string.title_activity_setting);
        mSettingMenu[1] = getResources().getString(R.string.title_activity_device_manage);
        
        //Network初始化
        NetworkInit();
        
        //摇一摇初始化
        mShakeSensor = new ShakeSensor(this);
        // The event value is ignored. Every shake is treated the same way and gets a longer 500 ms
        // vibration than the 200 ms used for a button tap.
        mShakeSensor.setOnChangeListener(new ShakeSensorListener() {
			@Override
			public void onShakeSensorChanged(int nEvent) {
				if(mIsNotRegister == true){
					Toast.makeText(ShakeActivity.this, 
								   getResources().getString(R.string.NoRight), 
								   Toast.LENGTH_SHORT).show();
				}else{
					mShakeSensor.vibrate(500);
					SendUserCode();
				}
			}
		});
        
        //open按钮设置
        ((Button)findViewById(R.id.btn_open)).setOnClickListener(new OnClickListener() {
 			@Override
 			public void onClick(View v) {
 				if(mIsNotRegister == true){
					Toast.makeText(ShakeActivity.this, 
								   getResources().getString(R.string.NoRight), 
								   Toast.LENGTH_SHORT).show();
				}else{
					mShakeSensor.vibrate(200);
					SendUserCode();
				}
 			}
        });
        
        //setting按钮设置
        ((Button)findViewById(R.id.btn_setting)).setOnClickListener(new OnClickListener() {
 			@Override
 			public void onClick(View v) {
 				AlertDialog.Builder builder = new AlertDialog.Builder(ShakeActivity.this);
 		        builder.setItems(mSettingMenu, new DialogInterface.OnClickListener() {
 					@Override
					public void onClick(DialogInterface dialog, int which){
 						if(which == 0) {
 			        		Intent intent = new Intent();
 			        		// Settings stay reachable even when unregistered, and receive the
 			        		// current code, which may be empty.
 			        		intent.putExtra("UserCode", mStrUserCode);
 			        		intent.setClass(ShakeActivity.this, SettingActivity.class);
 			        		// Both child activities use request code 0; onActivityResult only
 			        		// looks at the result code.
 			        		startActivityForResult(intent, 0);
 			        	} else {
 			        		if(mIsNotRegister == true){
 			    				Toast.makeText(ShakeActivity.this,   
 			    							   getResources().getString(R.string.NoRight), 
 			    							   Toast.LENGTH_SHORT).show();
 			    			}else{
 			    				Intent intent = new Intent();
 			    				intent.setClass(ShakeActivity.this, DeviceManageActivity.class);
 				        		startActivityForResult(intent, 0);
 			    			}
 			        	}
 					}
 		        });
 		        builder.show();
 			}
        });
        
        //设备列表初始化
        mDeviceManage = new DeviceManage(this);
        // ListInit has to come first: ListDisplay creates the adapter only when mAdapter is null,
        // and getData reads nPosition.
        ListInit();
        ListDisplay();
        
        //第一次登录时open按钮设置
        OpenButtonDisplay();
        
        // Static reference to the live activity, assigned only after setup has finished.
        mThis = ShakeActivity.this;
    }
    
    /*********************************************************************
	 * 功能描述：	语言初始化
	 * 入口参数：
	 * 				无
	 * 出口参数：
	 * 				无
	 * 返回参数：	
	 * 				无
	 *********************************************************************/
    private void LangueInit(){
    	// Same preferences file that UserInit reads the key from.
    	SharedPreferences mShared = getSharedPreferences("ShakeAccessCtrlInfo", MODE_PRIVATE);
    
        Resources resources = getResources();          					//获得res资源对象
        Configuration config = resources.getConfiguration();         	//获得设置对象
        DisplayMetrics dm = resources.getDisplayMetrics();             	//获得屏幕参数：主要是分辨率，像素等。
        
        // Any value other than exactly "English", including the missing-key default "", selects
        // Simplified Chinese.
        String strLangue = mShared.getString("langue","");
        if(strLangue.equals("English") == true){
        	config.locale = Locale.ENGLISH;			//英文
        	Log.e(LOG_TAG, "use english");
        }else{
        	//默认用中文
        	config.locale = Locale.SIMPLIFIED_CHINESE; 		//简体中文
        	Log.e(LOG_TAG, "use chinese");
        }
        resources.updateConfiguration(config, dm);
    }
    
    /*********************************************************************
	 * 功能描述：	用户数据初始化
	 * 入口参数：
	 * 				无
	 * 出口参数：
	 * 				无
	 * 返回参数：	
	 * 				是否成功获得用户名
	 *********************************************************************/
	private boolean UserInit(){
		SharedPreferences mShared = getSharedPreferences("ShakeAccessCtrlInfo", MODE_PRIVATE);
		
		// No stored key means the user has never registered.
		String strKey = mShared.getString("key", "");
		if(strKey.equals("") == true){
			Log.e(LOG_TAG, "not find key!!!");
			return false;
		}
		
		//decrypt
		byte[] sKeyOut = EncryptCalculate.toByte(strKey);
		// The output buffer is sized like the input, so the plaintext can be no longer than the
		// ciphertext.
		byte[] sValueByte = new byte[sKeyOut.length];
		
		//判断是否能够解密
		boolean bRet =  mEncrypt.decrypt(sKeyOut, sKeyOut.length, sValueByte, sValueByte.length);
		//解密失败
		if(bRet == false){
			Log.e(LOG_TAG, "decrypt fail!!!");
			return false;
		}
		//从加密的信息中获得设备编号
		if(sValueByte[0] > sValueByte.length){
			Log.e(LOG_TAG, "decrypt len error: " + sValueByte[0]);
			return false;
		}
		String ReadDeviceID = new String(sValueByte, 1, sValueByte[0]);
		//判断是否是同样的手机
		TelephonyManager tm = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
		// Binding the key to this phone's ID means a key copied to another handset is rejected as
		// unregistered.
		String DeviceID = tm.getDeviceId();//获取智能设备唯一编号
		if(ReadDeviceID.equals(DeviceID) == false){
			Log.e(LOG_TAG, "DeviceID not match, ReadDeviceID: " + ReadDeviceID + ", DeviceID: " + DeviceID);
			return false;
		}
		
		//从加密的信息中获得用户名
		int nUserCodeLen = sValueByte[sValueByte[0] + 1];
		// U must fit in what remains after byte 0, the L ID bytes and the length byte itself.
		if(nUserCodeLen > (sValueByte.length - 1 - sValueByte[0] - 1)){
			Log.e(LOG_TAG, "decrypt nUserCodeLen error: " + sValueByte[0]);
			return false;
		}
		mStrUserCode = new String(sValueByte, sValueByte[0] + 1 + 1, nUserCodeLen);
		// Exactly 8 characters are required because GetSendData parses characters 0-2 and 3-7 as
		// numbers.
		if(mStrUserCode.length() != 8){
			Log.e(LOG_TAG, "nUserCodeLen len error: " + mStrUserCode.length());
			return false;
		}
		
		Log.i(LOG_TAG, "decrypt DeviceID: " + ReadDeviceID);
		Log.i(LOG_TAG, "decrypt UserCode: " + mStrUserCode);
		return true;
	}
	
	/*********************************************************************
	 * 功能描述：	网络数据初始化
	 * 入口参数：
	 * 				无
	 * 出口参数：
	 * 				无
	 * 返回参数：	
	 * 				无
	 *********************************************************************/
	//默认的IP及端口
	private void NetworkInit(){
		//初始化IP及端口
		mNetworkThrad = NetworkThread.getNetworkThread();
		// These defaults are used only until SendUserCode or mHandler replaces them with the
		// selected device's address.
		mNetworkThrad.setIpInfo(DeviceInfo.DefaultServerIP, DeviceInfo.DefaultServerPort, DeviceInfo.DefaultClientPort);
		
		// The listener is installed before the thread starts, so replies received once it runs
		// reach this activity.
		NetworkListener();
		//启动线程
		NetworkThread.threadStart();
	}
	
	private void NetworkListener(){
		mNetworkThrad.setOnNetworkThreadListener(new NetworkThreadListener() {
			@Override
			public void onNetworkTheadReceive(byte[] getData, int nLen) {
				Log.i(LOG_TAG, "Network receive data: " + getData[0] + ", len: " + nLen);
				// A reply whose first byte is '%' or 'R' counts as an acknowledgement and ends the
				// retry loop in the Wi-Fi threads.
				if(getData[0] == '%' || getData[0] == 'R'){
					setGetReceiveFlag(true, true);
				}
			}
		});
	}
	
	// 同步获取IsReceivedFlag的值
	private synchronized boolean setGetReceiveFlag(boolean bIsSet, boolean value){
		// Doubles as getter and setter: with bIsSet false it only reads and ignores value; with
		// true it writes, then returns the new value.
		if(bIsSet == true){
			mIsReceivedFlag = value;
		}
		
		return mIsReceivedFlag;
	}
	
	//open按钮默认显示
	private void OpenButtonDisplay(){
		// With no devices stored, the button asks the user to add one instead of inviting a shake.
		if(mDeviceManage.getCount() == 0){
			((Button)findViewById(R.id.btn_open)).setText(getResources().getString(R.string.PleaseInputDevice));
		}else{
			((Button)findViewById(R.id.btn_open)).setText(getResources().getString(R.string.PleaseShakeOrClickMe));
		}
	}
	
	//连接同SSID的Wifi
	@SuppressWarnings("deprecation")
	private boolean connectWifi(DeviceInfo deviceInfo){
		// Returns true only when the phone is already on the device's SSID, so the caller can send
		// at once. In both paths that start a background connection it returns false, and that
		// thread sends later through mHandler.
		WifiManager wifi = (WifiManager)getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = wifi.getConnectionInfo();
		boolean ret = true;
	 	if (wifi.getWifiState() != WifiManager.WIFI_STATE_ENABLED){
			// Enabling Wi-Fi is asynchronous, so scanning and connecting are moved to a thread
			// that waits for the enabled state.
			wifi.setWifiEnabled(true);
			Toast.makeText(this, getResources().getString(R.string.WifiConnecting), Toast.LENGTH_LONG).show();
			
			Thread thread = new Thread(new Runnable(){
				final ConnectivityManager mConnectivityManager = 
					(ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
				@Override
				public void run() {
					WifiManager wifi = (WifiManager)getSystemService(Context.WIFI_SERVICE);
					// The thread looks up the selection again through nPosition when it runs,
					// rather than using the deviceInfo argument.
					final DeviceInfo deviceInfo = mDeviceManage.getIndex(nPosition);
					if(deviceInfo != null){
						// Polls once a second with no upper limit until Wi-Fi reports enabled.
						while(wifi.getWifiState() != WifiManager.WIFI_STATE_ENABLED){
							SystemClock.sleep(1000);
						}
						wifi.startScan();
						List<WifiConfiguration> cfg = wifi.getConfiguredNetworks();
						int i = 0;
				 		for(i = 0; i < cfg.size(); i++){
				 			String ssid = cfg.get(i).SSID;
				 			// Configured SSIDs are usually quoted. If the stored SSID is not
				 			// quoted at either end, quotes are stripped from the configured one so
				 			// that Door1 matches "Door1".
				 			if(deviceInfo.wifiSSID.charAt(0) != '\"' && 
				 			   deviceInfo.wifiSSID.charAt(deviceInfo.wifiSSID.length() - 1) != '\"'){
					 			if(ssid.charAt(0) == '\"' && ssid.charAt(ssid.length() - 1) == '\"'){
					 				ssid = ssid.substring(1, ssid.length() - 1); 
					 			}
				 			}
				 			Log.i(LOG_TAG, "ssid: " + ssid);
				 			if(deviceInfo.wifiSSID.equals(ssid)){
				 				wifi.enableNetwork(cfg.get(i).networkId, true);
				 				break;
				 			}
				 		}
				 		
				 		// The loop stopped before the end only when a matching network was found
				 		// and enabled.
				 		if(i != cfg.size()){
				 			int nConnectTimes = 0 ;
				 			// Polls every 200 ms; after 60 failed checks (about 12 s) it posts
				 			// message 2 and gives up.
				 			while(true){
					 			NetworkInfo mWiFiNetworkInfo = mConnectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);  
					 	        if(mWiFiNetworkInfo != null && mWiFiNetworkInfo.isConnected())
					 	        {
					 	        	// Waits a second after connecting before reading which SSID
					 	        	// the phone actually joined.
					 	        	SystemClock.sleep(1000);
					 	        	WifiManager wifiTemp = (WifiManager)getSystemService(Context.WIFI_SERVICE);
					 	        	WifiInfo infoTemp = wifiTemp.getConnectionInfo();
					 	        	if(isConnectedSSID(deviceInfo.wifiSSID, infoTemp) == true){
					 	        		// 发送8次直到收到信息
					 	        		int j;
					 	        		// Each attempt clears the flag, has the main thread send
					 	        		// one frame, waits 1 s, then checks for an
					 	        		// acknowledgement. The break leaves j above 0, so j == 0
					 	        		// means all 8 attempts went unanswered.
					 	        		for(j = 8; j > 0; j--){
					 	        			setGetReceiveFlag(true, false);
					 	        			Message msg = new Message();
					 	        			msg.what = 1;
					 	        			mHandler.sendMessage(msg);
					 	    				SystemClock.sleep(1000);
					 	    				if(setGetReceiveFlag(false, false) == true){
					 	    					break;
					 	    				}
					 	        		}
					 	        		if(j == 0){
					 	        			Message msg = new Message();
						 	    			msg.what = 2;
						 	    			mHandler.sendMessage(msg);
					 	        		}
					 	        	}
					 	        	else{
					 	        		Message msg = new Message();
					 	    			msg.what = 2;
					 	    			mHandler.sendMessage(msg);
					 	        	}
					 	        	break;	
					 	        }
					 	        else{
					 	        	SystemClock.sleep(200);
					 	        	nConnectTimes++;
					 	        	if(nConnectTimes >= 60){
					 	        		Message msg = new Message();
							 			msg.what = 2;
							 			mHandler.sendMessage(msg);
							 			break;
					 	        	}
					 	        }
					 		}
				 		}
					}
				}			
			});
			thread.start();
			ret = false;
		}
		else if (!isConnectedSSID(deviceInfo.wifiSSID, info)){
			wifi.startScan();
			List<WifiConfiguration> cfg = wifi.getConfiguredNetworks();
			wifi.getScanResults();
			int i = 0;
	 		for(i = 0; i < cfg.size(); i++){
	 			String ssid = cfg.get(i).SSID;
	 			if(deviceInfo.wifiSSID.charAt(0) != '\"' && 
	 			   deviceInfo.wifiSSID.charAt(deviceInfo.wifiSSID.length() - 1) != '\"'){
		 			if(ssid.charAt(0) == '\"' && ssid.charAt(ssid.length() - 1) == '\"'){
		 				ssid = ssid.substring(1, ssid.length() - 1); 
		 			}
	 			}
	 			Log.i(LOG_TAG, "ssid: " + ssid);
	 			if(deviceInfo.wifiSSID.equals(ssid)){
	 				wifi.enableNetwork(cfg.get(i).networkId, true);
	 				Toast.makeText(this, getResources().getString(R.string.WifiConnecting), Toast.LENGTH_LONG).show();
	 				break;
	 			}
	 		}
	 		
	 		// A match was enabled; the result is reported as not ready and a thread waits for the
	 		// connection.
	 		if(i != cfg.size()){
	 			ret = false;
	 			Thread thread = new Thread(new Runnable(){
					final ConnectivityManager mConnectivityManager = 
						(ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
					@Override
					public void run() {
						int nConnectTimes = 0 ;
			 			while(true){
				 			NetworkInfo mWiFiNetworkInfo = mConnectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);  
				 	        if(mWiFiNetworkInfo != null && mWiFiNetworkInfo.isConnected())
				 	        {
				 	        	SystemClock.sleep(1000);
				 	        	WifiManager wifiTemp = (WifiManager)getSystemService(Context.WIFI_SERVICE);
				 	        	WifiInfo infoTemp = wifiTemp.getConnectionInfo();
				 	        	// Unlike the first branch, this thread has no captured device and
				 	        	// re-reads the current selection.
				 	        	DeviceInfo selectedInfo = mDeviceManage.getIndex(nPosition);
				 	        	if(isConnectedSSID(selectedInfo.wifiSSID, infoTemp) == true){
				 	        		// 发送8次直到收到信息
				 	        		int j;
				 	        		for(j = 8; j > 0; j--){
				 	        			setGetReceiveFlag(true, false);
				 	        			Message msg = new Message();
				 	        			msg.what = 1;
				 	        			mHandler.sendMessage(msg);
				 	    				SystemClock.sleep(1000);
				 	    				if(setGetReceiveFlag(false, false) == true){
				 	    					break;
				 	    				}
				 	        		}
				 	        		if(j == 0){
				 	        			Message msg = new Message();
					 	    			msg.what = 2;
					 	    			mHandler.sendMessage(msg);
				 	        		}

				 	        	}
				 	        	else{
				 	        		Message msg = new Message();
				 	    			msg.what = 2;
				 	    			mHandler.sendMessage(msg);
				 	        	}
				 	        	break;	
				 	        }
				 	        else{
				 	        	SystemClock.sleep(200);
				 	        	nConnectTimes++;
				 	        	if(nConnectTimes >= 60){
				 	        		Message msg = new Message();
						 			msg.what = 2;
						 			mHandler.sendMessage(msg);
						 			break;
				 	        	}
				 	        }
				 		}
					}			
				});
				thread.start();
	 		}
	 		// No saved network has this SSID, so no thread is started and the SSID is shown in the
	 		// error toast.
	 		if(i == cfg.size()){
	 			Toast.makeText(this, getResources().getString(R.string.WifiConnectError) + 
	 							     "\"" + deviceInfo.wifiSSID + "\"",
	 							     Toast.LENGTH_SHORT).show();
	 		}
		}
		else if (isConnectedSSID(deviceInfo.wifiSSID, info)){
			ret = true;
		}
	 	
		return ret;
	}
	
	//WifiInfo.getSSID() gives a text SSID in quotes
	private boolean isConnectedSSID(String ssid, WifiInfo info){
		// Accepts either the bare or the quoted form; for example, ssid Door1 matches a reported
		// "\"Door1\"".
		return ssid.equals(info.getSSID()) || ("\"" + ssid + "\"").equals(info.getSSID());
	}
	
	//发送用户信息
	private void SendUserCode(){
		//判断是否选择了门禁
		if(mDeviceData.size() == 0){
			// An empty device list means there is no door to address, so nothing is sent.
			Log.i(LOG_TAG, "[SendUserCode] no select door");
		}else{
			// 获取选择的门禁
			DeviceInfo deviceInfo = mDeviceManage.getIndex(nPosition);
			
			// A false result means a background thread will perform the send once Wi-Fi connects.
			if(deviceInfo != null && connectWifi(deviceInfo)){
				byte[] sendData = GetSendData(deviceInfo.id, mStrUserCode);
				if(sendData != null){
					// The selected device's address replaces the defaults before each send.
					mNetworkThrad.setIpInfo(deviceInfo.ip, deviceInfo.port, DeviceInfo.DefaultClientPort);
					mNetworkThrad.dataSend(sendData, sendData.length);
				}
			}
		}
	}
	
	//获取发送的数据
	private byte[] GetSendData(String id, String userCode){
		// 加密
		int nID = Integer.parseInt(id);
		int nAreaCode = Integer.parseInt(userCode.substring(0, 3));
		int nCardID = Integer.parseInt(userCode.substring(3, 8));	//取第3到第7位
		// Keeps the low 8 bits of the area code in bits 16-23 and the low 16 bits of the card
		// number below them. For "12345678": area 123=0x7B and card 45678=0xB26E give 0x007BB26E.
		int nUserCode = (nAreaCode << 16) & 0x00FF0000 | (nCardID & 0x0000FFFF);			//高位是区域，低位是卡号
		Log.i(LOG_TAG, "[GetSendData] nID: " + nID + 
							 ", nUserCode: " + nUserCode);
		
		byte[] sValueByte = new byte[8];
		byte[] sKeyOut = new byte[8];									//8个字节长度
		// Both ints are stored little-endian: bytes 0-3 hold the ID, bytes 4-7 hold the user code.
		// Casting to byte keeps the low 8 bits even where the shift is signed.
		sValueByte[0] = (byte)(nID&0xFF);
		sValueByte[1] = (byte)((nID&0xFF00) >> 8);
		sValueByte[2] = (byte)((nID&0xFF0000) >> 16);
		sValueByte[3] = (byte)((nID&0xFF000000) >> 24);
		
		sValueByte[4] = (byte)(nUserCode&0xFF);
		sValueByte[5] = (byte)((nUserCode&0xFF00) >> 8);
		sValueByte[6] = (byte)((nUserCode&0xFF0000) >> 16);
		sValueByte[7] = (byte)((nUserCode&0xFF000000) >> 24);
		mEncrypt.encrypt(sValueByte, sValueByte.length, sKeyOut, sKeyOut.length);
		
		//组装发送帧
		byte[] sSendData = new byte[4 + sKeyOut.length + 4];		//固定部分占用8个字节(HEAD 4个字节，CRC 4个字节)
		//添加帧头
		sSendData[0] = 'G';
		sSendData[1] = 'H';
		sSendData[2] = 'I';
		sSendData[3] = 'J';
		//装载用户数据
		for(int i = 0; i < sKeyOut.length; i++){
			sSendData[i+4] = sKeyOut[i];
		}
		//计算CRC
		byte[] sCrcOut = new byte[4];
		// The CRC covers the first 12 bytes (header plus ciphertext) and is written into the last
		// 4.
		mEncrypt.crc(sSendData, sSendData.length - sCrcOut.length, sCrcOut);
		//装载CRC
		for(int i = 0; i < sCrcOut.length; i++){
			sSendData[i+ sSendData.length - sCrcOut.length] = sCrcOut[i];
		}
		
		return sSendData;
	}
	
	//接收Activity关闭时进行的处理
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
    	super.onActivityResult(requestCode, resultCode, data);
    	// Only a RESULT_OK return refreshes the list and installs this activity's receive listener
    	// again on the shared network thread.
    	if(resultCode == RESULT_OK){
    		//更新列表
    		ListDisplay();
    		NetworkListener();
    	}
    }
    
    @Override
    protected void onResume(){
    	super.onResume();
    	// Unregistered users never get the shake sensor started here.
    	if(mIsNotRegister == false){
    		//注册摇一摇
    		mShakeSensor.start();
    		//更新列表
    		ListDisplay();
    		//open按钮显示
    		OpenButtonDisplay();
    		NetworkListener();
    	}
    }
    
    //挂起时进行处理
    @Override  
    protected void onPause(){  
        // onStop also calls stop, so the sensor may be stopped twice; onDestroy releases it with
        // destroy.
        super.onPause();
        //注销摇一摇
        mShakeSensor.stop();
    }
    
    //销毁时进行处理
    @Override  
    protected void onDestroy(){  
    	super.onDestroy();
    	//动作停止
        mShakeSensor.destroy();
    }
    
    //停止时进行处理
    @Override  
    protected void onStop(){  
        super.onStop();
        //动作停止
        mShakeSensor.stop();
    }
    
    /**
     * Handles the exit dialog: OK finishes the activity and kills the whole process, network
     * thread included; Cancel just lets the dialog close.
     */
    private android.content.DialogInterface.OnClickListener mBackKeyListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			switch (which) {
			case AlertDialog.BUTTON_POSITIVE:
				finish();
				android.os.Process.killProcess(android.os.Process.myPid());
				break;

			case AlertDialog.BUTTON_NEGATIVE:
				break;

			default:
				break;
			}
		}
	};
    
    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key opens an exit confirmation instead of going through the default handling;
		// every other key is passed to super.
		boolean RetrunV = true;
		switch(keyCode) {
		case KeyEvent.KEYCODE_BACK:
			RetrunV = false;
			//确定是否退出
    		final AlertDialog ExitDlg = new AlertDialog.Builder(ShakeActivity.this).create();
			ExitDlg.setTitle(getResources().getString(R.string.SystemWarn));
			ExitDlg.setMessage(getResources().getString(R.string.SureExit));
			// setButton and setButton2 are the positive and negative buttons that mBackKeyListener
			// switches on.
			ExitDlg.setButton(getResources().getString(R.string.WarnOK), mBackKeyListener);
			ExitDlg.setButton2(getResources().getString(R.string.WarnCanel), mBackKeyListener);
			ExitDlg.show();
			break;
		default:
			RetrunV = super.onKeyDown(keyCode, event);
			break;
		}
		return RetrunV;
	}
    
    /**
     * Holds a row's child views in the view's tag so recycled rows skip findViewById.
     */
    public final class ViewHolder{  
	      public ImageView img;
	      public TextView title;  
	      public TextView info; 
	      public RadioButton viewBtn;  
	   } 
    
    /**
     * Reads mDeviceData directly, so ListDisplay must replace that list before the adapter is set
     * again. Clicks use only the position, since getItem returns null and getItemId returns 0.
     */
    public class MyAdapter extends BaseAdapter{  
    	private LayoutInflater mInflater;
    	
    	public MyAdapter(Context context){  
    		this.mInflater = LayoutInflater.from(context);  
    	}  	   
	    public int getCount() {  
	    	return mDeviceData.size();  
	    }  
	  
	    public Object getItem(int arg0) {  
	    	return null;  
	    }  
	  
	    public long getItemId(int arg0) {  
	    	return 0;  
	    }    
	   
		public View getView(int position, View convertView, ViewGroup parent) {  
			ViewHolder holder=null;  
		  
			if (convertView == null) {                              
				holder=new ViewHolder();    
				convertView = mInflater.inflate(R.layout.list_device_manage, null);   
				holder.img = (ImageView)convertView.findViewById(R.id.img);
				holder.title = (TextView)convertView.findViewById(R.id.title);
				holder.info = (TextView)convertView.findViewById(R.id.info);
				holder.viewBtn = (RadioButton)convertView.findViewById(R.id.view_btn);  
				// The radio button is not clickable, so its checked state only mirrors nPosition;
				// taps reach onListItemClick.
				holder.viewBtn.setClickable(false);
				convertView.setTag(holder);    
			}  
			else {  
				holder = (ViewHolder)convertView.getTag();    
			}            
			// The selected row gets a checked radio button and the ic_enter icon; all others get
			// ic_next.
			if(nPosition == position){
				holder.viewBtn.setChecked(true);
				holder.img.setBackgroundResource(R.drawable.ic_enter);
			}else{
				holder.viewBtn.setChecked(false);
				holder.img.setBackgroundResource(R.drawable.ic_next);
			}
			
			holder.title.setText((String)mDeviceData.get(position).get("title"));  
			holder.info.setText((String)mDeviceData.get(position).get("info"));
			
		    holder.viewBtn.setOnCheckedChangeListener(new OnCheckedChangeListener(){
		      @Override  
		      public void onCheckedChanged(CompoundButton group, boolean checked){
		       }  
		   }); 
		  
		  return convertView;  
		}  
    }
	
    private void ListInit(){
    	mAdapter = null;
    	nPosition = 0;		//默认选择第一个门禁信息
    }
    
	//更新列表
	private void ListDisplay(){
		//将设备的数据导入
        mDeviceData = getData();
        //首次初始化
		if(mAdapter == null){
			mAdapter = new MyAdapter(this);
		}
        // The same adapter is set again so the list redraws from the freshly loaded mDeviceData.
        setListAdapter(mAdapter);
	}
   
	//获取设备列表数据
    private List<Map<String, Object>> getData() {  
        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
        DeviceInfo[] device = mDeviceManage.getAll();
        
        if(device != null){
        	for(int i = 0; i < device.length; i++){  
	        	 Map<String, Object> map = new HashMap<String, Object>();
	             if(i == nPosition){
	            	 map.put("img", R.drawable.ic_enter);
	             }else{
	            	 map.put("img", R.drawable.ic_next);
	             }
	             map.put("title", device[i].name);  
	             // The row's second line shows the device's Wi-Fi SSID.
	             map.put("info", "wifi: " + device[i].wifiSSID);
	             list.add(map);
            }
        }
                 
        return list;  
    }
	
    protected void onListItemClick(ListView l, View v, int position, long id){
    	super.onListItemClick(l, v, position, id);
    	Log.i(LOG_TAG, "[onListItemClick] postiion: " + position);
		// Stores the new selection used by every send; notifyDataSetChanged redraws the check
		// marks.
		nPosition = position; 
		mAdapter.notifyDataSetChanged();
    }
    
    //Handler: 回到主线程发送数据及显示提示
    public Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what){
			case 1:
				//获取选择的门禁
				DeviceInfo deviceInfo = mDeviceManage.getIndex(nPosition);
				if(deviceInfo != null){
					//获取发送的数据
					byte[] sendData = GetSendData(deviceInfo.id, mStrUserCode);
					if(sendData != null){
						mNetworkThrad.setIpInfo(deviceInfo.ip, deviceInfo.port, DeviceInfo.DefaultClientPort);
						mNetworkThrad.dataSend(sendData, sendData.length);
					}
				}else{
					// If no device is selected, it returns before super.handleMessage.
					return;
				}
				break;
			case 2:
				Toast.makeText(ShakeActivity.this, 
					   getResources().getString(R.string.WifiNotFind), 
					   Toast.LENGTH_SHORT).show();
				break;
			}
			super.handleMessage(msg);
		} 
    };
}
