/*
 * Lock screen where a four-digit password is typed through PasswordKeyboard into four digit boxes
 * plus pwdTextEdit. onCreate finishes every activity tracked by ActivityStack, so this screen is
 * the only one left there. Each change to pwdTextEdit, once the fourth box holds text, starts a
 * thread that waits 100 ms and sends message 0 to a main-thread handler. The handler compares the
 * text with the stored "password" preference. A match removes "input_password" and opens
 * MainActivity; a mismatch clears the four boxes and shows an error. onDestroy removes
 * "setpwd_step".
 */
package com.fennonex.immobilizer.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.fennonex.immobilizer.R;
import com.fennonex.immobilizer.util.ActivityStack;
import com.fennonex.immobilizer.util.PasswordKeyboard;

import java.util.ArrayList;

public class Input_Password_Activity extends android.support.v7.app.AppCompatActivity implements View.OnClickListener{
	private EditText pwdOneEdit;
	private EditText pwdTwoEdit;
	private EditText pwdThreeEdit;
	private EditText pwdFourEdit;
	private PasswordKeyboard passwordKeyboard;
	private EditText pwdTextEdit;
	private TextView errorText;
	private String enteredPassword;
	private TextView titleText;
	private Handler messageHandler;
	@Override
	public void onClick(View v) {
		switch (v.getId()) {

			case R.id.back:
				ActivityStack.getInstance().finishActivity(this);
				break;

		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Clears the whole stack before registering, so back navigation from here has no tracked
		// activity behind it.
		ActivityStack.getInstance().finishAllActivities();
		ActivityStack.getInstance().addActivity(Input_Password_Activity.this);
		setContentView(R.layout.activity_input_pwd);
		initViews();
		addTextWatcher();
		initData();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		SharedPreferences settings = getSharedPreferences("immobilizer",Context.MODE_PRIVATE) ;
		SharedPreferences.Editor editor = settings.edit();
		editor.remove("setpwd_step");
		// commit writes synchronously, so the key is gone before destruction finishes.
		editor.commit();
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
		switch(keyCode){
			case KeyEvent.KEYCODE_BACK:
				closeActivity();
				break;
		}
		// super.onKeyDown is never called, so every key, back included, is handled only by this
		// switch.
		return false;
	}
	void closeActivity(){
		ActivityStack.getInstance().finishActivity(Input_Password_Activity.this);
	}
	void initViews() {
		pwdOneEdit = (EditText) findViewById(R.id.etPwdOne_setLockPwd);
		pwdTwoEdit = (EditText) findViewById(R.id.etPwdTwo_setLockPwd);
		pwdThreeEdit = (EditText) findViewById(R.id.etPwdThree_setLockPwd);
		pwdFourEdit = (EditText) findViewById(R.id.etPwdFour_setLockPwd);
		pwdTextEdit = (EditText) findViewById(R.id.etPwdText_setLockPwd);
		titleText =(TextView)findViewById(R.id.title_txt);
		errorText =(TextView)findViewById(R.id.error_txt);
	}
	void initData() {
		SharedPreferences settings = getSharedPreferences("immobilizer",Context.MODE_PRIVATE) ;
		String password = settings.getString("password", "");
		if(!TextUtils.isEmpty(password)){
			// The title changes only when a password is stored; otherwise the layout's title
			// stays.
			titleText.setText(this.getResources().getString(R.string.enter_pwd));
		}
		passwordKeyboard = new PasswordKeyboard(Input_Password_Activity.this);
		ArrayList<EditText> boxList = new ArrayList<EditText>();
		boxList.add(pwdOneEdit);
		boxList.add(pwdTwoEdit);
		boxList.add(pwdThreeEdit);
		boxList.add(pwdFourEdit);
		boxList.add(pwdTextEdit);
		// Boxes are passed in display order, with pwdTextEdit last.
		passwordKeyboard.setPwdBoxes(boxList);
		// TYPE_NULL keeps the system keyboard off the four digit boxes; pwdTextEdit is not changed
		// here.
		pwdOneEdit.setInputType(InputType.TYPE_NULL);
		pwdTwoEdit.setInputType(InputType.TYPE_NULL);
		pwdThreeEdit.setInputType(InputType.TYPE_NULL);
		pwdFourEdit.setInputType(InputType.TYPE_NULL);

		initHandler();
	}
	public void initHandler(){
		// Created from onCreate on the main thread, so handleMessage runs there and may touch
		// views and start activities.
		messageHandler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);

				SharedPreferences settings = getSharedPreferences("immobilizer",Context.MODE_PRIVATE) ;
				final String storedPwd = settings.getString("password", "");
				SharedPreferences.Editor editor = settings.edit();
				// With no stored password, every message is ignored.
				if(msg.what == 0 && !TextUtils.isEmpty(storedPwd)){
					enteredPassword = pwdTextEdit.getText().toString();
					if( pwdFourEdit.getText() != null && pwdFourEdit.getText().toString().length() >= 1 ){
						errorText.setText("");
						// Exactly four characters are required: "123" is ignored and "1234" is
						// compared.
						if(!TextUtils.isEmpty(enteredPassword) && enteredPassword.length() == 4){
							if(storedPwd.equals(enteredPassword) ){
								editor.remove("input_password");
								editor.commit();
								Intent intent = new Intent();
								intent.setClass(Input_Password_Activity.this, MainActivity.class);
								startActivity(intent);
								ActivityStack.getInstance().finishActivity(Input_Password_Activity.this);
							}else{
								// Only the four boxes are cleared here; pwdTextEdit keeps its
								// text.
								titleText.setText(Input_Password_Activity.this.getResources().getString(R.string.repeat_password));
								pwdOneEdit.setText("");
								pwdTwoEdit.setText("");
								pwdThreeEdit.setText("");
								pwdFourEdit.setText("");
								errorText.setText("");
								errorText.setText(Input_Password_Activity.this.getResources().getString(R.string.matching_pwd));
								enteredPassword = null;
							}
						}
					}
				}
			}
		};
	}

	void addTextWatcher(){
		pwdTextEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// Nothing is sent until the fourth box holds at least one character.
				if(pwdFourEdit.getText() != null && pwdFourEdit.getText().toString().length() >= 1){
					new Thread(new Runnable() {
						@Override
						public void run() {
							try{
								Thread.sleep(100);
							}catch(Exception e){
								e.printStackTrace();
							}finally {
								// Sent in finally, so the message still goes out when the sleep is
								// interrupted.
								Message message = messageHandler.obtainMessage();
								message.what = 0;
								messageHandler.sendMessage(message);
							}
						}
					}).start();
				}
			}
		});
	}
}
