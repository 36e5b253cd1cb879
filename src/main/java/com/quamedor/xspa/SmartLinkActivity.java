/*
 * Collects a Wi-Fi name and password and passes them to a multicast SmartLink linker, showing a
 * loading dialog while the run lasts. onCreate fills the name field from the current connection
 * and registers a connectivity receiver that keeps the field and the confirm button in step with
 * whether Wi-Fi is connected. Pressing confirm starts the linker with this activity as its
 * listener. The completion and timeout callbacks post their UI work through mViewHandler.
 * dismissLoadingDialog ends a run by detaching the listener and stopping the linker, and it is
 * reached from those callbacks, on Wi-Fi loss and in onDestroy.
 */
package com.quamedor.xspa;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.hiflying.smartlink.ISmartLinker;
import com.hiflying.smartlink.OnSmartLinkListener;
import com.hiflying.smartlink.SmartLinkedModule;
import com.hiflying.smartlink.v7.MulticastSmartLinker;

public class SmartLinkActivity extends Activity implements OnSmartLinkListener{
	private static final String TAG = "SmartLinkActivity";
	protected ISmartLinker mSmartLinker;
	/**
	 * True from a successful start until the run ends; while it is true, presses of confirm are
	 * ignored.
	 */
	private boolean mIsConnecting = false;
	/**
	 * Bound to the looper of the thread that builds the activity, so linker callbacks can hand
	 * toast and dialog work to that thread.
	 */
	protected Handler mViewHandler = new Handler();
	private EditText editSSID;
	private EditText editPassword;
	private Button btnConfirm;
	private Button btnBack;
	private Dialog loadingDialog;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		ActionBar actionBar = getActionBar();
		if (actionBar != null) {
			actionBar.setDisplayShowTitleEnabled(false);
			actionBar.setDisplayShowHomeEnabled(false);
			actionBar.hide();
		}
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_smart_link);
		mSmartLinker = MulticastSmartLinker.getInstance();
		initView();
		// getSSid yields an empty string when there is no Wi-Fi manager or connection info, so the
		// field may start blank.
		editSSID.setText(getSSid());
		mWifiChangedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
            	ConnectivityManager connectivityManager = 
            			(ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
            	NetworkInfo info = 
            			connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            	// On connect the name is refilled and focus moves to the password. On loss a
            	// placeholder text replaces the name and confirm is disabled, so no run can start
            	// without Wi-Fi, and any run in progress is ended.
            	if (info != null && info.isConnected()) {
            		editSSID.setText(getSSid());
            		editPassword.requestFocus();
            		btnConfirm.setEnabled(true);
            	} else {
            		editSSID.setText(getString(R.string.no_wifi));
            		editSSID.requestFocus();
            		btnConfirm.setEnabled(false);
            		dismissLoadingDialog();
            	}
            }
        };
        
        // Registered here and unregistered in onDestroy, so the receiver lives exactly as long as
        // the activity.
        registerReceiver(mWifiChangedReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
	}
	
	private BroadcastReceiver mWifiChangedReceiver;
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Ends a run in progress: closes its dialog, detaches the listener so callbacks arriving
		// after the activity is gone do not post work against it, and stops the linker.
		dismissLoadingDialog();
		// unregisterReceiver throws IllegalArgumentException for a receiver that is not
		// registered; the catch lets onDestroy finish anyway.
		try {
            unregisterReceiver(mWifiChangedReceiver);
        } catch (Exception e) {
    		e.printStackTrace();
        }
	}
	
	private void initView() {
		editSSID = findViewById(R.id.edit_ssid);
		editPassword = findViewById(R.id.edit_wifi_password);
		btnBack = findViewById(R.id.btn_back);
		btnConfirm = findViewById(R.id.btn_confirm);
		// Both buttons share one listener, which dispatches on the view id.
		btnConfirm.setOnClickListener(listener);
		btnBack.setOnClickListener(listener);
	}

	private View.OnClickListener listener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.btn_confirm:
				connectToWifi();
				break;
			case R.id.btn_back:
				onBackPressed();
				break;
			default:
				break;
			}
		}
	};
	
	public void onBackPressed() {
		// Reports RESULT_OK with an empty intent whether or not a device was linked; the back
		// button routes here too.
		Intent mIntent = new Intent();
	    setResult(RESULT_OK, mIntent);
	    finish();
	}
	
	@Override
	public void onLinked(SmartLinkedModule module) {
		Log.w(TAG, "onLinked");
		// The dialog stays up here; the run ends only through onCompleted, onTimeOut or
		// dismissLoadingDialog.
		mViewHandler.post(new Runnable() {

			@Override
			public void run() {
			}
		});
	}

	@Override
	public void onCompleted() {
		Log.w(TAG, "onCompleted");
		mViewHandler.post(new Runnable() {

			@Override
			public void run() {
				Toast.makeText(SmartLinkActivity.this, getString(R.string.smartlink_completed), Toast.LENGTH_LONG).show();
				dismissLoadingDialog();
				mIsConnecting = false;
			}
		});
	}

	@Override
	public void onTimeOut() {
		Log.w(TAG, "onTimeOut");
		mViewHandler.post(new Runnable() {

			@Override
			public void run() {
				Toast.makeText(SmartLinkActivity.this, getString(R.string.smartlink_timeout), Toast.LENGTH_LONG).show();
				dismissLoadingDialog();
				mIsConnecting = false;
			}
		});
	}
	
	private String getSSid() {
       WifiManager wifiManager = (WifiManager) getSystemService(WIFI_SERVICE);
       if(wifiManager != null){
    	   WifiInfo wifiInfo = wifiManager.getConnectionInfo();
    	   if(wifiInfo != null){
    		   // For example, a reported "MyNet" with its quotes is 7 characters and comes back as
    		   // MyNet, while a string of just two quotes fails the length test and is returned as
    		   // it is.
    		   String ssid = wifiInfo.getSSID();
    		   // the system reports the SSID wrapped in double quotes
    		   if (ssid.length() > 2	&& ssid.startsWith("\"") && ssid.endsWith("\"")) {
    			   return ssid.substring(1, ssid.length() - 1);
    			}
    		   return ssid;
    	   }
       }
       return "";
	}
	
	private void connectToWifi() {
		if (!mIsConnecting) {
			try {
				mSmartLinker.setOnSmartLinkListener(this);
				// The password is passed before the SSID, both trimmed. The flag and the dialog
				// are set only if start returns normally; if it throws, the exception is printed
				// and the activity stays idle.
				mSmartLinker.start(SmartLinkActivity.this,
						editPassword.getText().toString().trim(), editSSID
								.getText().toString().trim());
				mIsConnecting = true;
				showLoadingDialog();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	private void showLoadingDialog(){
		// The handle is kept so that dismissLoadingDialog can close it later.
		loadingDialog = LoadingDialog.showLoadingDialog(this, "connecting......");
	}
	
	private void dismissLoadingDialog(){
		// The null check covers calls made before any dialog was shown, such as a Wi-Fi loss
		// broadcast arriving before the first run.
		if(loadingDialog != null){
			LoadingDialog.dismissLoadingDialog(loadingDialog);
		}
		// This runs even when no dialog exists, so every caller of this method also stops the
		// linker.
		mSmartLinker.setOnSmartLinkListener(null);
		mSmartLinker.stop();
		mIsConnecting = false;
	}
}
