/*
 * Lets the user set or change a four-digit lock password kept under "password" in the
 * "immobilizer" shared preferences. Digits are entered into four single-digit boxes and a combined
 * input, all handed to a PasswordKeyboard. When the fourth box holds a digit, a text watcher sends
 * a message from a short-lived thread to the handler, and handleMessage does all checking on the
 * UI thread. Progress between entries is stored in the preferences as "setpwd_step" plus a pending
 * "password_temp", while remainingTries counts allowed mismatches. Leaving the screen always goes
 * through ActivityStack, and onDestroy clears the two working keys so an unfinished flow starts
 * over.
 */
package com.fennonex.immobilizer.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.fennonex.immobilizer.R;
import com.fennonex.immobilizer.util.ActivityStack;
import com.fennonex.immobilizer.util.PasswordKeyboard;

import java.util.ArrayList;

public class SetLockPwdActivity extends AppCompatActivity
        implements View.OnClickListener{
    private Button backButton;
    private EditText pwdBox1;
    private EditText pwdBox2;
    private EditText pwdBox3;
    private EditText pwdBox4;
    private EditText pwdInput;

    private TextView titleText;
    private TextView errorText;

    /**
     * Mismatches still allowed before the flow gives up. initData sets it to 3 only when a
     * password already exists; otherwise it stays 0 until a first entry is recorded, after which
     * the tail of handleMessage sets it to 3.
     */
    private int remainingTries =0;
    /**
     * The four characters read from pwdInput for the message being handled; reset to null once
     * each entry has been consumed.
     */
    private String enteredPassword;

    private Handler handler;

    private PasswordKeyboard keyboard;

    /**
     * Value of the "where_in" extra; only "home" makes Back open MainActivity before this activity
     * is finished.
     */
    String fromPage = null;


    // Handles a completed 4-digit entry according to the step stored in "setpwd_step"
    public void createHandler(){
        // The no-argument Handler binds to the looper of the calling thread. createHandler is
        // called from initData during onCreate, so handleMessage runs on the UI thread and may
        // touch the views even though the message comes from a worker thread.
        handler = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                // The three keys are reloaded on every message, so each entry sees the step
                // written by the previous one.
                SharedPreferences sharedPreferences = getSharedPreferences("immobilizer", Context.MODE_PRIVATE);
                final String pwd = sharedPreferences.getString("password","");
                final String setpwdStep = sharedPreferences.getString("setpwd_step", "");
                final String pwdTemp = sharedPreferences.getString("password_temp", "");

                SharedPreferences.Editor editor = sharedPreferences.edit();

                // Only message 0, sent by the pwdInput watcher, is handled.
                if(msg.what == 0){

                    // A stored password means a change: the old password must be confirmed first,
                    // then the new one entered twice. The else branch is first-time setup, where
                    // the new password is entered twice.
                    if(!TextUtils.isEmpty(pwd)){

                        enteredPassword = pwdInput.getText().toString();
                        // Both the last box and a four-character pwdInput are required; any other
                        // state is ignored and nothing is changed.
                        if(pwdBox4.getText() !=null && pwdBox4.getText().toString().length() >= 1){

                            if(!TextUtils.isEmpty(enteredPassword) && enteredPassword.length() == 4){

                                // No step recorded yet, so this entry is checked against the
                                // stored password.
                                if(TextUtils.isEmpty(setpwdStep)){

                                    if(enteredPassword.equals(pwd)){
                                        titleText.setText(getResources().getString(R.string.text_new_input_password));
                                        // The confirmed old password is kept in password_temp so
                                        // the next step's non-empty check passes; the next entry
                                        // overwrites it with the new password.
                                        editor.putString("password_temp",enteredPassword);
                                        editor.putString("setpwd_step", "input_Original_password");
                                        editor.commit();

                                        pwdBox1.setText("");
                                        pwdBox2.setText("");
                                        pwdBox3.setText("");
                                        pwdBox4.setText("");
                                        errorText.setText("");

                                        enteredPassword = null;
                                        return;

                                    }else {

                                        // Worked count: starting from 3, wrong entries show 3, 2
                                        // and 1 while the counter drops to 0. The fourth wrong
                                        // entry reaches the else branch and leaves the screen.
                                        if(remainingTries > 0){
                                            pwdBox1.setText("");
                                            pwdBox2.setText("");
                                            pwdBox3.setText("");
                                            pwdBox4.setText("");
                                            errorText.setText(getResources().getString(R.string.text_original_password_set_matching)+" "+remainingTries+" "+getResources().getString(R.string.text_original_password_set_matching_count));
                                            remainingTries--;
                                            enteredPassword = null;
                                            return;
                                        }else {

                                            try{
                                                Toast.makeText(SetLockPwdActivity.this, getResources().getString(R.string.text_seacher_waiting_moment), Toast.LENGTH_LONG ).show();
                                            }catch (Exception ex){}

                                            // After 2000 ms the runnable resets the fields, opens
                                            // MainActivity and finishes this activity; the stored
                                            // password is not changed.
                                            handler.postDelayed(new Runnable() {
                                                @Override
                                                public void run() {
                                                    pwdBox1.setText("");
                                                    pwdBox2.setText("");
                                                    pwdBox3.setText("");
                                                    pwdBox4.setText("");
                                                    errorText.setText("");
                                                    enteredPassword = null;
                                                    remainingTries = 0;

                                                    Intent intent = new Intent();
                                                    intent.setClass(SetLockPwdActivity.this, MainActivity.class);
                                                    startActivity(intent);
                                                    ActivityStack.getInstance().finishActivity(SetLockPwdActivity.this);
                                                    // Removes any still-queued copy of this runnable;
                                                    // the running instance has already been taken off
                                                    // the queue.
                                                    handler.removeCallbacks(this);

                                                }
                                            }, 2000);
                                            return;

                                        }

                                    }


                                } else if(!TextUtils.isEmpty(setpwdStep) && setpwdStep.equals("input_Original_password") && !TextUtils.isEmpty(pwdTemp) ){

                                    titleText.setText(getResources().getString(R.string.repeat_password));
                                    editor.putString("password_temp", enteredPassword);
                                    editor.putString("setpwd_step", "input_change_new_password");
                                    editor.commit();

                                }else if(!TextUtils.isEmpty(setpwdStep) && setpwdStep.equals("input_change_new_password") && !TextUtils.isEmpty(pwdTemp)){

                                    // The third entry must repeat the new password held in
                                    // password_temp.
                                    if(pwdTemp.equals(enteredPassword)){

                                        // setpwd_step stays set here; onDestroy removes it once
                                        // the activity is finished.
                                        editor.putString("password",enteredPassword);
                                        editor.remove("password_temp");

                                        editor.commit();

                                        try {
                                            Toast.makeText(SetLockPwdActivity.this, getResources().getString(R.string.text_password_set_successfully), Toast.LENGTH_LONG).show();
                                        }catch (Exception ex){}

                                        handler.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {

                                                pwdBox1.setText("");
                                                pwdBox2.setText("");
                                                pwdBox3.setText("");
                                                pwdBox4.setText("");
                                                errorText.setText("");
                                                remainingTries = 0;
                                                enteredPassword = null;

                                                Intent intent = new Intent();
                                                intent.setClass(SetLockPwdActivity.this, MainActivity.class);
                                                startActivity(intent);
                                                ActivityStack.getInstance().finishActivity(SetLockPwdActivity.this);
                                                handler.removeCallbacks(this);
                                            }
                                        }, 2000);
                                        return;


                                    } else {

                                        if(remainingTries > 0 ){
                                            pwdBox1.setText("");
                                            pwdBox2.setText("");
                                            pwdBox3.setText("");
                                            pwdBox4.setText("");
                                            errorText.setText("");

                                            errorText.setText(getResources().getString(R.string.text_password_set_matching)+remainingTries+" "+getResources().getString(R.string.text_password_set_matching_count));
                                            remainingTries--;
                                            enteredPassword =null;
                                            return;

                                        }else{

                                            // With no tries left, the message shows 0. Instead of
                                            // clearing the boxes, the screen switches to
                                            // MainActivity after the same 2000 ms delay, and the
                                            // old password is kept.
                                            errorText.setText( getResources().getString(R.string.text_password_set_matching)+remainingTries+" "+getResources().getString(R.string.text_password_set_matching_count));
                                        }

                                        handler.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {

                                                pwdBox1.setText("");
                                                pwdBox2.setText("");
                                                pwdBox3.setText("");
                                                pwdBox4.setText("");
                                                errorText.setText("");
                                                remainingTries = 0;
                                                enteredPassword = null;

                                                Intent intent = new Intent();
                                                intent.setClass(SetLockPwdActivity.this, MainActivity.class);
                                                startActivity(intent);
                                                ActivityStack.getInstance().finishActivity(SetLockPwdActivity.this);
                                                handler.removeCallbacks(this);
                                            }
                                        }, 2000);
                                        return;

                                    }
                                } else {
                                    // An unknown step, or a step without password_temp, ignores
                                    // the entry.
                                    return;
                                }

                            } else {
                                return;
                            }

                        } else {
                            return;
                        }


                    }else {

                        // First-time setup reads pwdInput directly, without the last-box check
                        // used in the change flow; an empty input is ignored.
                        if(!TextUtils.isEmpty(pwdInput.getText().toString()) && pwdInput.getText().toString().length() >= 1 ){

                            errorText.setText("");
                            enteredPassword = pwdInput.getText().toString();
                        }else {
                            return;
                        }

                        if(!TextUtils.isEmpty(enteredPassword)&& enteredPassword.length() ==4 ){

                            // A missing step or a missing temp marks the first of the two entries,
                            // so it is stored and the user is asked to repeat it.
                            if(TextUtils.isEmpty(setpwdStep) ||  TextUtils.isEmpty(pwdTemp)) {

                                editor.putString("password_temp",enteredPassword);
                                editor.putString("setpwd_step", "input_new_password");
                                editor.commit();

                                titleText.setText(getResources().getString(R.string.repeat_password));
                            }else {

                                // A match only counts when the step was written by this setup
                                // flow.
                                if(enteredPassword.equals(pwdTemp) && setpwdStep.equals("input_new_password")) {

                                    // Saves the password and removes both working keys. A later
                                    // visit therefore finds a stored password and starts in the
                                    // change flow.
                                    editor.putString("password",enteredPassword);
                                    editor.remove("password_temp");
                                    editor.putString("password", enteredPassword);
                                    editor.remove("setpwd_step");
                                    editor.commit();

                                    try{
                                        Toast.makeText(SetLockPwdActivity.this, getResources().getString(R.string.text_password_set_successfully), Toast.LENGTH_LONG).show();
                                    }catch (Exception ex){}

                                    handler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            pwdBox1.setText("");
                                            pwdBox2.setText("");
                                            pwdBox3.setText("");
                                            pwdBox4.setText("");
                                            errorText.setText("");
                                            enteredPassword = null;

                                            Intent intent = new Intent();
                                            intent.setClass(SetLockPwdActivity.this, MainActivity.class);
                                            startActivity(intent);
                                            ActivityStack.getInstance().finishActivity(SetLockPwdActivity.this);
                                            handler.removeCallbacks(this);
                                        }
                                    }, 2000);
                                    return;


                                }else if(remainingTries > 0){

                                    errorText.setText(getResources().getString(R.string.text_password_set_matching)+" "+remainingTries+" "+getResources().getString(R.string.text_password_set_matching_count) );
                                    pwdBox1.setText("");
                                    pwdBox2.setText("");
                                    pwdBox3.setText("");
                                    pwdBox4.setText("");
                                    enteredPassword =null;
                                    remainingTries--;
                                    return;

                                }else {

                                    // Out of tries: both working keys are removed and the screen
                                    // stays open, so the next entry starts setup again as a first
                                    // entry.
                                    remainingTries = 0;
                                    errorText.setText(getResources().getString(R.string.text_password_set_failed));
                                    pwdBox1.setText("");
                                    pwdBox2.setText("");
                                    pwdBox3.setText("");
                                    pwdBox4.setText("");
                                    enteredPassword = null;
                                    editor.remove("password_temp");
                                    editor.remove("setpwd_step");
                                    editor.commit();
                                    return;
                                }
                            }
                        } else {
                            return;
                        }
                    }

                    // A step was completed: clear the input for the next entry
                    pwdBox1.setText("");
                    pwdBox2.setText("");
                    pwdBox3.setText("");
                    pwdBox4.setText("");
                    errorText.setText("");
                    // Reached only after an entry was stored in password_temp without an early
                    // return, which is either the first setup entry or the new password in the
                    // change flow. The following confirmation therefore gets three fresh
                    // mismatches.
                    remainingTries = 3;
                    enteredPassword = null;
                }
            }
        };
    }


    /**
     * Opens MainActivity only when started with where_in "home"; in every case this activity is
     * finished through ActivityStack.
     */
    void goBack(){
        Intent intent = new Intent();

        if(!TextUtils.isEmpty(fromPage)) {
          if(fromPage.equals("home")) {
              intent.setClass(SetLockPwdActivity.this, MainActivity.class);
              startActivity(intent);
          }
        }

        ActivityStack.getInstance().finishActivity(SetLockPwdActivity.this);
    }

    void bindViews(){
        backButton = (Button)findViewById(R.id.back);
        pwdBox1 = (EditText)findViewById(R.id.etPwdOne_setLockPwd);
        pwdBox2 = (EditText)findViewById(R.id.etPwdTwo_setLockPwd);
        pwdBox3 = (EditText)findViewById(R.id.etPwdThree_setLockPwd);
        pwdBox4 = (EditText)findViewById(R.id.etPwdFour_setLockPwd);
        pwdInput = (EditText)findViewById(R.id.etPwdText_setLockPwd);
        titleText =(TextView)findViewById(R.id.title_txt);
        errorText = (TextView)findViewById(R.id.error_txt);

    }

    /**
     * Runs after setListeners in onCreate, and creates the handler that the pwdInput watcher sends
     * to.
     */
    void initData(){
       fromPage = getIntent().getStringExtra("where_in");
        SharedPreferences sharedPreferences = getSharedPreferences("immobilizer", Context.MODE_PRIVATE);
       String pwd = sharedPreferences.getString("password","");

        // The title and the starting tries depend only on whether a password is already stored.
        if(!TextUtils.isEmpty(pwd)){
            titleText.setText(getResources().getString(R.string.enter_pwd));
            remainingTries =3;
        }else {
            titleText.setText(getResources().getString(R.string.text_pease_pease_set_password_want));
        }
        keyboard = new PasswordKeyboard(this);

        ArrayList<EditText> pwdBoxList = new ArrayList<EditText>();
        pwdBoxList.add(pwdBox1);
        pwdBoxList.add(pwdBox2);
        pwdBoxList.add(pwdBox3);
        pwdBoxList.add(pwdBox4);
        // pwdInput is registered after the four digit boxes; handleMessage reads the complete
        // entry from it.
        pwdBoxList.add(pwdInput);
        keyboard.setPwdBoxes(pwdBoxList);

        // TYPE_NULL keeps the system soft keyboard from editing the four boxes directly.
        pwdBox1.setInputType(InputType.TYPE_NULL);
        pwdBox2.setInputType(InputType.TYPE_NULL);
        pwdBox3.setInputType(InputType.TYPE_NULL);
        pwdBox4.setInputType(InputType.TYPE_NULL);

        createHandler();
    }


    void setListeners(){

        pwdInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Runs on every change to pwdInput but acts only once the fourth box holds a
                // character.
                if(pwdBox4.getText() !=null && pwdBox4.getText().toString().length() >=1) {
                    // A worker thread waits 100 ms and then sends message 0; the handler moves the
                    // processing back onto the UI thread.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {

                            try {
                                Thread.sleep(100);
                            } catch (Exception e) {
                                e.printStackTrace();
                            } finally {

                                // The message is sent from finally, so it still goes out when the
                                // sleep is interrupted.
                                Message message = handler.obtainMessage();
                                message.what=0;
                                handler.sendMessage(message);
                            }
                        }
                    }).start();
                }
            }
        });

        backButton.setOnClickListener(this);
    }



    /**
     * Same navigation as goBack, for the on-screen back button.
     */
    @Override
    public void onClick(View v) {
        Intent intent = new Intent();

        switch (v.getId()){

            case R.id.back:
              if(!TextUtils.isEmpty(fromPage)) {
                  if(fromPage.equals("home")) {
                  intent.setClass(SetLockPwdActivity.this, MainActivity.class);
                  startActivity(intent);
                  }
              }

                ActivityStack.getInstance().finishActivity(SetLockPwdActivity.this);

                break;
            default:
                break;

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // ActivityStack is told to finish all its tracked activities before this one is added.
        // Every way out of this screen either starts MainActivity explicitly or only finishes
        // itself.
        ActivityStack.getInstance().finishAllActivities();
        ActivityStack.getInstance().addActivity(this);

        setContentView(R.layout.activity_set_lock_pwd);
        bindViews();
        // setListeners runs before initData, so the handler does not exist until initData returns;
        // the watcher reads it only when pwdInput changes.
        setListeners();
        initData();

    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops pending delayed navigation runnables so that none of them fires after the activity
        // is gone.
        handler.removeCallbacksAndMessages(null);

        SharedPreferences sharedPreferences = getSharedPreferences("immobilizer", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // Removing the working keys makes an interrupted flow restart from its first step on the
        // next visit; a saved password is left untouched.
        editor.remove("setpwd_step");
        editor.remove("password_temp");
        editor.commit();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        switch(keyCode){
            case KeyEvent.KEYCODE_BACK:
                goBack();
                break;
            default:break;
        }
        // Returns false for every key without calling super, so this method reports the key as not
        // handled.
        return false;
    }
}
