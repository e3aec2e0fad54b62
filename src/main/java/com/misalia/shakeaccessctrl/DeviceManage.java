package com.misalia.shakeaccessctrl;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.Map;

public class DeviceManage {
	
	private SharedPreferences mShared;
	private final String LOG_TAG = "DeviceManageActivity";
	
	public DeviceManage(Context context)
	{
		mShared = context.getSharedPreferences("ShakeAccessCtrl", Context.MODE_PRIVATE);
	}
	
	public int getCount()
	{
		Map<String,?> ent = mShared.getAll(); 
				
		return ent.size();
	}
	
	public String[] getAllName()
	{
		int count = 0;
		String[] strName = null;
		Map<String,?> ent = mShared.getAll(); 
		if(ent.size() == 0){
			return null;
		}
		strName = new String[ent.size()];
		 				
		for (Map.Entry<String, ?> entry : ent.entrySet()) {
			String mValue = (String)entry.getValue();
			strName[count] = (count+1) + ":  " + mValue.substring(0, mValue.indexOf('#'));
			count++;
		}
		if(count == 0)
			return null;
		return strName;
	}
	
	public DeviceInfo[] getAll()
	{
		int count = 0;
		DeviceInfo[] info = null;
		Map<String,?> ent = mShared.getAll(); 
		if(ent.size() == 0){
			return null;
		}
		info = new DeviceInfo[ent.size()];
		 				
		for (Map.Entry<String, ?> entry : ent.entrySet()) {
			String mValue = (String)entry.getValue();
			info[count] = parseValue(mValue);
			Log.i(LOG_TAG, "[getAll] count: " + count + 
					", name: " + info[count].name);
			count++;
		}
		if(count == 0)
			return null;
		
		return info;
	}
	
	public DeviceInfo getIndex(int index)
	{
		int count = 0;
		String mValue = null;
		DeviceInfo info = new DeviceInfo();
		Map<String,?> ent = mShared.getAll(); 
		if(ent.size() == 0){
			return null;
		}
		if(index >= ent.size())
			return null;
		 				
		for (Map.Entry<String, ?> entry : ent.entrySet()) {
			if((count++) == index){
				mValue = (String)entry.getValue();
				return parseValue(mValue);
			}
		}
		
		return info;
	}
	
	public DeviceInfo parseValue(String mValue)
	{
		int index_name = 0;
		int index_id = mValue.indexOf('#');	// name#id&ip*port^ssid
		int index_ip   = mValue.indexOf('&');
		int index_port = mValue.indexOf('*');
		int index_ssid = mValue.indexOf('^');
		
		DeviceInfo info = new DeviceInfo();
		info.name = mValue.substring(index_name, index_id);
		info.id   = mValue.substring(index_id + 1, index_ip);
		info.ip   = mValue.substring(index_ip + 1, index_port);
		info.port = mValue.substring(index_port + 1, index_ssid);
		info.wifiSSID = mValue.substring(index_ssid + 1, mValue.length());
		
		return info;
	}
	
	private String getKeyById(String id)
	{
		int index_id;
		int index_ip;
		String mValue = null, mKey = null;
		Map<String,?> ent = mShared.getAll(); 
		
		for (Map.Entry<String, ?> entry : ent.entrySet()) {
			mKey = entry.getKey();
			mValue = (String)entry.getValue();
			index_id = mValue.indexOf('#');
			index_ip   = mValue.indexOf('&');		
			if(id.equals(mValue.substring(index_id + 1, index_ip))){
				return mKey;
			}
		}
		
		return "";
	}
	
	public boolean add(String name, String id, String ip, String port, String ssid)
	{
		String mKey = "";
		mKey = getKeyById(id);
		Log.i(LOG_TAG, "[add] key: " + mKey);
		SharedPreferences.Editor et = mShared.edit();
		if(mKey.equals("")){
			et.putString("Device"+id, 
					name+'#'+id+'&'+ip+'*'+port+'^'+ssid);
		}
		else{
			et.putString(mKey, 
					name+'#'+id+'&'+ip+'*'+port+'^'+ssid);			
		}		
		et.commit();
		
		return true;
	}
	
	public boolean delete(String id)
	{
		String mKey = "";
		
		mKey = getKeyById(id);
		if(mKey.equals("")){
			Log.i(LOG_TAG, "[delete] can't find id: " + id);
			return false;
		}
		
		SharedPreferences.Editor et = mShared.edit();
		et.remove(mKey);
		et.commit();
		
		return true;
	}
	
	public boolean motify(String oldId, String name, String id, String ip, String port, String ssid)
	{	
		String mKey = "";
		
		mKey = getKeyById(oldId);
		Log.i(LOG_TAG, "[motify] key: " + mKey);
		if(mKey.equals("")){
			Log.i(LOG_TAG, "[motify] can't find id: " + oldId);
			return false;
		}
		
		SharedPreferences.Editor et = mShared.edit();
		et.remove(mKey);
		et.putString("Device"+id, 
				name+'#'+id+'&'+ip+'*'+port+'^'+ssid);			
		et.commit();
		
		return true;
	}

}
