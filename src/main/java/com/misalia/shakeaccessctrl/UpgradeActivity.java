/*
 * Asks an upgrade server for a user code, then stores that code encrypted together with the
 * phone's device ID. Pressing the button sends an encrypted 8-byte request stamped with two low
 * time bytes and starts a timeout thread. A network reply is decrypted and checked by CRC and
 * against those time bytes, then turned into an 8-digit code, saved and acknowledged.
 * mUpgradeStatus is shared by the button, the receive callback and the timeout thread. The timeout
 * thread ends by posting to the handler, which reports success or failure.
 */
package com.misalia.shakeaccessctrl;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.ActionBarActivity;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

public class UpgradeActivity extends ActionBarActivity {

    private NetworkThread mNetworkThrad;
    private EncryptCalculate mEncrypt;
    private final String LOG_TAG = "UpgradeActivity";
    /**
     * This is 1 while a request is outstanding and 0 when idle or once a valid reply has been
     * handled.
     */
    private int mUpgradeStatus;
    /**
     * These are the low two bytes of the request's time stamp; a reply is accepted only if its
     * first two decrypted bytes match them.
     */
    private byte timeByte1;
    private byte timeByte2;
    private ProgressDialog pd;
    /**
     * Posted once per press by the timeout thread; a status of 0 here means a valid reply arrived
     * in time. On success it finishes the activities held in ShakeActivity.mThis,
     * SettingActivity.mThis and this one, then opens a new ShakeActivity.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            pd.dismiss();
            if( mUpgradeStatus == 0 ){
                Toast.makeText(UpgradeActivity.this, getResources().getString(R.string.UpgradeSuccess), Toast.LENGTH_SHORT).show();
                ShakeActivity.mThis.finish();
                SettingActivity.mThis.finish();
                UpgradeActivity.this.finish();
                Intent intent = new Intent();
                intent.setClass(UpgradeActivity.this, ShakeActivity.class);
                startActivity(intent);
            }
            else{
                Toast.makeText(UpgradeActivity.this, getResources().getString(R.string.UpgradeFail), Toast.LENGTH_SHORT).show();
            }
            // Reset so that the button accepts another press after a failed attempt.
            mUpgradeStatus = 0;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_upgrade);

        mUpgradeStatus = 0;

        //参数初始化
        mEncrypt = new EncryptCalculate();

        //网络初始化
        NetworkInit();

        //升级服务器地址
        EditText et;
        et = (EditText)findViewById(R.id.et_upgrade_server_ip);
        et.setText(DeviceInfo.DefaultUpgradeServerIP);
        et = (EditText)findViewById(R.id.et_upgrade_server_port);
        et.setText(DeviceInfo.DefaultUpgradeServerPort);


        //升级开始
        Button btn;
        btn = (Button)findViewById(R.id.btn_upgrade_start);
        btn.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View view) {
                    if( mUpgradeStatus == 0 ){
                        Button btn = (Button)view;
                        btn.setText( getResources().getString(R.string.Upgrade) );
                        mUpgradeStatus = 1;
                        UpgradeStart();
                        // The dialog exists before the timeout thread starts, so the handler
                        // always has one to dismiss.
                        pd = ProgressDialog.show( UpgradeActivity.this, getResources().getString(R.string.Upgrading),
                                getResources().getString(R.string.UpgradeWait) );
                        SendTimeout();
                    }
            }
        });
    }

    private void SendTimeout(){
        new Thread(new Runnable() {
            // Polls up to 10 times at 100 ms for a reply, then waits 500 ms more, so the result
            // shows about 0.5 to 1.5 s after the press.
            int nCount = 10;
            public void run() {
                while (nCount > 0) {
                    if( mUpgradeStatus == 0 ){
                        break;
                    }
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    nCount--;
                }

                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                handler.sendEmptyMessage( 0 );
            }
        }).start();

    }


    private void NetworkInit(){
        mNetworkThrad = NetworkThread.getNetworkThread();
        // A reply that passes UpgradeParse is acknowledged and sets the status to 0, which the
        // timeout thread then sees.
        mNetworkThrad.setOnNetworkThreadListener(new NetworkThreadListener() {
            @Override
            public void onNetworkTheadReceive(byte[] data, int len) {
                Log.i(LOG_TAG, "onNetworkTheadReceive, len: " + len );

                if( UpgradeParse( data, len ) == 0 ){
                    UpgradeRespond();
                    mUpgradeStatus = 0;
                }
            }
        });
    }

    private void UpgradeStart(){
        //IP信息
        String IP;
        String Port;
        EditText et;
        et = (EditText)findViewById(R.id.et_upgrade_server_ip);
        IP = et.getText().toString();
        et = (EditText)findViewById(R.id.et_upgrade_server_port);
        Port = et.getText().toString();
        mNetworkThrad.setIpInfo(IP, Port, "0");

        //发送数据
        byte[] cDataNormal = new byte[8];
        long time = System.currentTimeMillis();
        cDataNormal[0] = 0x47;
        cDataNormal[1] = 0x74;
        // A time whose low 16 bits are 0x1234 gives byte 2 = 0x34 and byte 3 = 0x12.
        cDataNormal[2] = (byte)(time & 0xff);
        cDataNormal[3] = (byte)((time >> 8) & 0xff);

        byte[] crc = new byte[4];
        mEncrypt.crc( cDataNormal, 4, crc );
        // The CRC is stored reversed: crc[0] goes to byte 7 and crc[3] to byte 4.
        for( int i = 0; i < 4; i++ ){
            cDataNormal[7 - i] = crc[i];
        }

        timeByte1 = cDataNormal[2];
        timeByte2 = cDataNormal[3];

        byte[] cDataNormal1 = new byte[8];
        mEncrypt.encrypt(cDataNormal, 8, cDataNormal1, 8);
        mNetworkThrad.dataSend( cDataNormal1, 8 );

        Log.i(LOG_TAG, "UpgradeParse, timeByte1: " +  timeByte1 + ", timeByte2: " + timeByte2);
    }

    /**
     * Builds the same 8-byte layout as UpgradeStart with a different header and sends it as the
     * acknowledgement; its time bytes are not kept.
     */
    private void UpgradeRespond(){
        //IP信息
        String IP;
        String Port;
        EditText et;
        et = (EditText)findViewById(R.id.et_upgrade_server_ip);
        IP = et.getText().toString();
        et = (EditText)findViewById(R.id.et_upgrade_server_port);
        Port = et.getText().toString();
        mNetworkThrad.setIpInfo(IP, Port, "0");

        //发送数据
        byte[] cDataNormal = new byte[8];
        long time = System.currentTimeMillis();
        cDataNormal[0] = 0x25;
        cDataNormal[1] = 0x52;
        cDataNormal[2] = (byte)(time & 0xff);
        cDataNormal[3] = (byte)((time >> 8) & 0xff);

        byte[] crc = new byte[4];
        mEncrypt.crc( cDataNormal, 4, crc );
        for( int i = 0; i < 4; i++ ){
            cDataNormal[7 - i] = crc[i];
        }

        byte[] cDataNormal1 = new byte[8];
        mEncrypt.encrypt(cDataNormal, 8, cDataNormal1, 8);
        mNetworkThrad.dataSend( cDataNormal1, 8 );
    }

    /**
     * Bytes 4 to 19 of the reply form one encrypted 16-byte block, so data must hold at least 20
     * bytes. Once decrypted, bytes 0 and 1 echo the time bytes, byte 5 is an area code and bytes 6
     * and 7 a big-endian card number. Bytes 12 to 15 hold the reversed CRC of bytes 0 to 11.
     * Returns 0 only when both checks pass and the code is saved, otherwise -1.
     */
    private int UpgradeParse( byte[] data, int len ){

        byte[] data1 = new byte[16];
        byte[] data11 = new byte[16];
        byte[] data2 = new byte[4];

        int nRet = -1;

        for( int i = 0; i < 16; i++ ){
            data1[i] = data[i + 4];
        }
        mEncrypt.decrypt(data1, 16, data11, 16);
        mEncrypt.crc(data11, 12, data2);


        if( (data2[0] == data11[15])
                && (data2[1] == data11[14])
                && (data2[2] == data11[13])
                && (data2[3] == data11[12]) ){
            if( (data11[0] == timeByte1) && (data11[1] == timeByte2) ){
                // Bytes 0x01 and 0x02 give (1 << 8) + 2 = 258; masking with 0xff keeps bytes above
                // 0x7f from turning negative.
                int CardNum = ( (data11[6]&0xff) << 8) + (data11[7]&0xff);
                String AreaCode;
                // An area of 0 to 255 pads to 3 digits and a card number of 0 to 65535 pads to 5,
                // so area 7 and card 258 give 00700258, always 8 characters.
                AreaCode = "" + (data11[5]&0xff);
                while( AreaCode.length() < 3 ){
                    AreaCode = "0" + AreaCode;
                }
                String strCardNum = "" + CardNum;
                while( strCardNum.length() < 5 ){
                    strCardNum = "0" + strCardNum;
                }
                String UserCode = AreaCode + strCardNum;
                Log.i(LOG_TAG, "UserCode : " + UserCode );
                if( UserSave(UserCode) ){
                    nRet = 0;
                }
            }
            else{
                Log.e(LOG_TAG, "timeByte error,  data[5]: " + data[5] + ", data[6]: " + data[6]);
            }

        }
        else{
            Log.e(LOG_TAG, "UpgradeParse crc error !" );
        }

        return nRet;

    }

    /**
     * Writes a record of device ID length, device ID, code length and code, encrypted and
     * hex-encoded, under "key" in the private ShakeAccessCtrlInfo preferences. Returns true only
     * when the code has 8 characters.
     */
    private boolean UserSave( String UserCode ){
        boolean bRet = false;
        if (UserCode.length() != 8) {
            Log.i(LOG_TAG, "UserCode len not equl 8, : " + UserCode.length());
        } else {

            TelephonyManager tm = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);

            String DeviceID = tm.getDeviceId();

            int nInfoLen = 1 + DeviceID.length() + 1 + UserCode.length();
            Log.i(LOG_TAG, "nInfoLen: " + nInfoLen + "; DeviceID: " + DeviceID + "; UserCode: ; " + UserCode);
            byte[] info = new byte[nInfoLen];

            info[0] = (byte) DeviceID.length();
            // This String.getBytes form copies the low 8 bits of each character into info,
            // starting at offset 1.
            DeviceID.getBytes(0, DeviceID.length(), info, 1);
            info[1 + DeviceID.length()] = (byte) UserCode.length();
            UserCode.getBytes(0, UserCode.length(), info, 1 + DeviceID.length() + 1);

            int nSaveLen;
            // The encrypt output is rounded up to a multiple of 8: a 15-character device ID gives
            // 1 + 15 + 1 + 8 = 25 bytes, which are saved as 32, while 24 stays 24.
            if ((nInfoLen % 8) == 0) {
                nSaveLen = nInfoLen;
            } else {
                nSaveLen = ((nInfoLen / 8) + 1) * 8;
            }
            byte[] out = new byte[nSaveLen];
            mEncrypt.encrypt(info, nInfoLen, out, nSaveLen);

            String str = mEncrypt.toHex(out);

            SharedPreferences mShared = getSharedPreferences("ShakeAccessCtrlInfo", Activity.MODE_PRIVATE);
            SharedPreferences.Editor editor = mShared.edit();
            editor.putString("key", str);
            editor.commit();

            Log.i(LOG_TAG, "key saved");

            bRet = true;
        }
        return  bRet;
    }
}
