/*
 * Settings tab fragment. It inflates the settings layout, shows the stored remember-password flag
 * on a toggle button, and routes taps to vehicle management, device configuration, password change
 * or the toggle. onCreateView must run first because it sets context and rootView, which initViews
 * and onClick rely on. All state lives in the "immobilizer" SharedPreferences file: onClick reads
 * central_type, password and central_address and writes operation and switch_pwd. Short notices go
 * through showMessageDialog, which shows a window-level dialog that a timer dismisses after two
 * seconds, with lastMessage keeping a second notice from showing meanwhile.
 */
package com.fennonex.immobilizer.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fennonex.headsup.database.ProviderContract;
import com.fennonex.immobilizer.R;
import com.fennonex.immobilizer.activity.SetLockPwdActivity;
import com.fennonex.immobilizer.activity.Setting_Seven_thousand_Activity;
import com.fennonex.immobilizer.activity.Setting_Two_thousand_eight_Activity;
import com.fennonex.immobilizer.activity.VehicleActivity;
import com.fennonex.immobilizer.util.ActivityStack;

public class Tab_Setting_Fragment extends Fragment implements View.OnClickListener {

	/**
	 * Holds the dialog most recently built by showMessageDialog; the delayed runnable dismisses
	 * whatever this field holds when it fires.
	 */
	private Dialog dialog=null;
	private View rootView = null;
	private LayoutInflater inflater;
	private RelativeLayout deviceLayout,configurationLayout,resetPasswordLayout;
	private Button rememberPasswordSwitch;
	/**
	 * Non-empty while a notice is up, so showMessageDialog returns at once; messages arriving in
	 * that two-second window are dropped, not queued.
	 */
	private String lastMessage=null;
	private Context context=null;
	private Handler handler=new Handler();
	
	/**
	 * 绑定点击事件
	 */
	public void bindClickListeners(){
		deviceLayout.setOnClickListener(this);
		configurationLayout.setOnClickListener(this);
		resetPasswordLayout.setOnClickListener(this);
		rememberPasswordSwitch.setOnClickListener(this);
	}
	
	/**
	 * 显示系统对话框
	 * 
	 * @param message 消息
	 */
	public void showMessageDialog(String message) {

		if (!TextUtils.isEmpty(lastMessage)) return;

		this.lastMessage = message;

		if (inflater == null){return;}
		if(isAdded() == false){return;}
		
		View container = inflater.inflate(R.layout.dialog_main, null);
		TextView textView = (TextView) container
				.findViewById(R.id.dialog_message);
		textView.setText(message);

		AlertDialog.Builder builder = new AlertDialog.Builder(context.getApplicationContext());
		builder.setView(container);
		dialog = builder.create();
		int currentapiVersion = android.os.Build.VERSION.SDK_INT;
		// The window type must be set before show(); from API 26 (O) the platform requires
		// TYPE_APPLICATION_OVERLAY in place of TYPE_SYSTEM_ALERT for windows drawn over other
		// apps.
		if (currentapiVersion >= Build.VERSION_CODES.O){ 
			dialog.getWindow().setType((WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY));
		}else
		{
			dialog.getWindow().setType((WindowManager.LayoutParams.TYPE_SYSTEM_ALERT));
		}
		// show() can throw if the window cannot be added; the exception is swallowed and the timer
		// below is still posted.
		try {
			dialog.show();
		} catch (Exception e) {
		}

		// After 2000 ms the runnable resets lastMessage so the next notice can show, then
		// dismisses the dialog.
		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {
				lastMessage = null;
				try {
					dialog.dismiss();
				} catch (Exception e) {}
				handler.removeCallbacks(this);
			}
		}, 2000);
	}
	
	/**
	 * 初始化页面控件
	 */
	public void initViews(){
		//初始化fragment系统布局加载工具
		inflater=(LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// rootView must already be inflated, so this runs only after the inflate in onCreateView.
		deviceLayout=(RelativeLayout) rootView.findViewById(R.id.device_layout);
		configurationLayout=(RelativeLayout) rootView.findViewById(R.id.configuration_layout);
		resetPasswordLayout=(RelativeLayout) rootView.findViewById(R.id.reset_password_layout);
		rememberPasswordSwitch=(Button) rootView.findViewById(R.id.remember_password__switchbutton);
		//记住密码开关
		boolean switch_pwd=context.getSharedPreferences("immobilizer", Context.MODE_PRIVATE).getBoolean("switch_pwd",false);
		// The button's tag holds the drawable id of its current background, and onClick reads that
		// tag to tell the state: btn_selector_turnon_nomal means on and btn_selector_turnon_sel
		// means off. A missing key counts as off.
		if(switch_pwd==true){
			rememberPasswordSwitch.setTag(R.drawable.btn_selector_turnon_nomal);
			rememberPasswordSwitch.setBackgroundResource(R.drawable.btn_selector_turnon_nomal);
		}else{
			rememberPasswordSwitch.setBackgroundResource(R.drawable.btn_selector_turnon_sel);
			rememberPasswordSwitch.setTag(R.drawable.btn_selector_turnon_sel);
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			 Bundle savedInstanceState) {
		// context is set only here, so it stays null until the view is created.
		context=getActivity();
		//获得设置页布局
		rootView=inflater.inflate(R.layout.activity_tabsetting, null);
		initViews();
		bindClickListeners();
		return rootView;
	}

	@Override
	public void onClick(View view) {
		//获得sharedperferences对象
		SharedPreferences preferences=this.context.getSharedPreferences("immobilizer",Context.MODE_PRIVATE);
		SharedPreferences.Editor editor=preferences.edit();
		String central_type=preferences.getString("central_type", "");
		String password=preferences.getString("password", "");
		//获得已绑定中控地址
		String central_address=preferences.getString("central_address", "");
		Intent intent=new Intent();
		switch (view.getId()) {
		//车辆管理
		case R.id.device_layout:
			// The vehicle and configuration taps both clear the stored operation value before
			// going on.
			editor.putString("operation", "");
			editor.commit();
			intent.setClass(context, VehicleActivity.class);
			this.startActivity(intent);
			break;
		//设置按钮
		case R.id.configuration_layout:
			editor.putString("operation", "");
			editor.commit();
			// Without a paired central address there is nothing to configure, so a notice is shown
			// and no activity starts.
			if(TextUtils.isEmpty(central_address)){
				showMessageDialog(getResources().getString(R.string.text_please_paired_device));
				return;
			}
			Cursor cursor=null;
			try {
				// Looks for a BLE client row with the paired address and isauth and isconnected
				// both "1". If no row matches, a model-specific notice is shown and nothing opens.
				// A null cursor skips this check and falls through to starting the activity.
				cursor=context.getContentResolver().query(
						ProviderContract.BleClientsColumns.contentUri, null,
						"isauth=? and address=? and isconnected=?",
						new String[]{"1",central_address,"1"}, null);
				
				if (cursor != null && cursor.getCount() == 0) {
					// central_type "00" selects the AM7000 wording; any other value, including
					// empty, selects the SN2800 wording.
					if(!TextUtils.isEmpty(central_type) && "00".equals(central_type) ){
						//am7000 
						showMessageDialog(getResources().getString(R.string.text_am7000ble_weather_not_connected));
					}else{
						//sn2800
						showMessageDialog(getResources().getString(R.string.text_sn2800_weather_not_connected));
					}
					return;
				}
				
			} finally {
				// Runs on the early return too, so the cursor is closed on every path.
				if (cursor != null) {
					cursor.close();
				}
			}
			// This split differs from the message choice above. Empty central_type opens the
			// seven-thousand screen, the same as "00", and only a non-empty value other than "00"
			// opens the two-thousand-eight screen.
			if(!TextUtils.isEmpty(central_type) && !central_type.equals("00")){
				intent.setClass(context,Setting_Two_thousand_eight_Activity.class);
			}else{
				intent.setClass(context,Setting_Seven_thousand_Activity.class);
			}
			this.startActivity(intent);
			break;
		//更改密码
		case R.id.reset_password_layout:
			intent.putExtra("where_in", "home");
			intent.setClass(this.context, SetLockPwdActivity.class);
			this.startActivity(intent);
			ActivityStack.getInstance().finishAllActivities();
			break;
		// 记住密码开关
		case R.id.remember_password__switchbutton:
			// The toggle only works once a password is stored; with an empty password a toast asks
			// for one and switch_pwd is left as it is.
			if(!TextUtils.isEmpty(password)){
				// The tag is the Integer drawable id set in initViews or by an earlier tap, and
				// background, tag and switch_pwd flip together. Example: a tag of
				// btn_selector_turnon_nomal (on) becomes btn_selector_turnon_sel and switch_pwd
				// becomes false. Any other tag returns without committing.
				switch (Integer.parseInt(rememberPasswordSwitch.getTag().toString())) {
				case R.drawable.btn_selector_turnon_nomal:
					rememberPasswordSwitch.setBackgroundResource(R.drawable.btn_selector_turnon_sel);
					rememberPasswordSwitch.setTag(R.drawable.btn_selector_turnon_sel);
					editor.putBoolean("switch_pwd", false);
					break;
				case R.drawable.btn_selector_turnon_sel:
					rememberPasswordSwitch.setBackgroundResource(R.drawable.btn_selector_turnon_nomal);
					rememberPasswordSwitch.setTag(R.drawable.btn_selector_turnon_nomal);
					editor.putBoolean("switch_pwd", true);
					break;
				default:
					return;
				}
				editor.commit();
			}else {
				try {
					Toast.makeText(context, getResources().getString(R.string.text_pease_set_password), Toast.LENGTH_LONG).show();
				} catch (Exception e) {
				}
			}
			break;
		default:
			break;
		}
	}
	
}
