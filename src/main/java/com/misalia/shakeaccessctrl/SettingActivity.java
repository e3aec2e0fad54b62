/*
 * Settings screen with a two-row list: a language row that opens a chooser between Simplified
 * Chinese and English, and a row that opens UpgradeActivity for a result. The chosen language is
 * held only in mEnglish until Save is pressed. Save writes it to the "ShakeAccessCtrlInfo"
 * preferences under "langue", switches the app's resource locale, and closes this screen and
 * ShakeActivity before starting ShakeActivity again. onCreate reads the stored value first, so the
 * list shows the last saved choice.
 */
package com.misalia.shakeaccessctrl;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class SettingActivity extends ActionBarActivity {
	private ListView mListView = null;
	private ArrayAdapter mAdapter = null;
	protected static SettingActivity mThis = null;
	/**
	 * Pending language choice, true for English; loaded from preferences, changed by the chooser,
	 * and stored only by Save.
	 */
	private boolean mEnglish;
	private String mUsercode;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting);

		setTitle(getResources().getString(R.string.title_activity_setting));

		SharedPreferences mShared = getSharedPreferences("ShakeAccessCtrlInfo",
				Context.MODE_PRIVATE);
		String langue = mShared.getString("langue", "");
		// Any stored value other than exactly "English", including the empty default when nothing
		// was saved, selects Chinese.
		if (langue.equals("English"))
			mEnglish = true;
		else
			mEnglish = false;

		mThis = this;
		// Must be set before getData runs below, because getData reads it.
		mUsercode = getIntent().getStringExtra("UserCode");
		mListView = (ListView) findViewById(R.id.lv_setting);
		mAdapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_list_item_1, getData());
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Row positions follow the order in which getData adds items: 0 is language, 1 is
				// upgrade.
				if (position == 0) {
					AlertDialog.Builder builder = new AlertDialog.Builder(SettingActivity.this);
					final String[] langueMenu = { "简体中文", "English" };
					builder.setItems(langueMenu, new DialogInterface.OnClickListener(){
						@Override
						public void onClick(DialogInterface arg0, int arg1) { 
							// Chooser index 0 is the Chinese entry and 1 is English, matching the
							// order of langueMenu.
							if(arg1==0)
								mEnglish = false;
							else
								mEnglish = true;
							// A new adapter is built so the language row's label shows the new
							// pending choice at once.
							mAdapter = new ArrayAdapter<String>(SettingActivity.this,
									android.R.layout.simple_list_item_1, getData());
							mListView.setAdapter(mAdapter);
							mAdapter.notifyDataSetChanged();							
						}
					});
					builder.show();
				} else if (position == 1) {
					Intent intent = new Intent();
					intent.setClass(SettingActivity.this, UpgradeActivity.class);
					startActivityForResult(intent, 0);
				}
			}
		});

		Button mBtnSave = (Button) findViewById(R.id.btn_setting_save);
		mBtnSave.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String mLangue = "";
				if(mEnglish)
					mLangue = "English";
				else
					mLangue = "Chinese";
				
				SharedPreferences mShared = getSharedPreferences("ShakeAccessCtrlInfo",
						Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = mShared.edit();
				editor.putString("langue", mLangue);
				// commit writes synchronously, so the value is stored before the activities are
				// finished and ShakeActivity is started again.
				editor.commit();
				
				
				Resources resources = getResources();
				Configuration config = resources.getConfiguration();
				DisplayMetrics dm = resources.getDisplayMetrics();
				if(mEnglish)
					config.locale = Locale.ENGLISH;
				else
					config.locale = Locale.SIMPLIFIED_CHINESE;
				// Setting config.locale alone does not apply it; updateConfiguration pushes the
				// new locale into these Resources.
				resources.updateConfiguration(config, dm);
				
				// Restart the main screen so the new locale takes effect
				ShakeActivity.mThis.finish();
				SettingActivity.this.finish();
				
		    	Intent intent = new Intent();
		    	intent.setClass(SettingActivity.this, ShakeActivity.class);
		    	startActivity(intent);
			}
		});
	}

	/**
	 * Builds the list labels in display order; the first label depends on mEnglish.
	 */
	private List<String> getData() {
		List<String> data = new ArrayList<String>();

		if (mEnglish)
			data.add(getResources().getString(R.string.LanageEnglish));
		else
			data.add(getResources().getString(R.string.LanageChinese));

		if (!mUsercode.equals(""))
			data.add(getResources().getString(R.string.UpgradeUserCode));
		else
			data.add(getResources().getString(R.string.UpgradeUserCode));

		return data;
	}
}
