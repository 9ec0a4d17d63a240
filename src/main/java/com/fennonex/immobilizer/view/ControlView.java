/*
 * Compound view that shows one TriggerEvent as an icon and a label, inflated from view_control
 * into this LinearLayout. Every constructor stores the context and calls initialize, which binds
 * the two child views, prepares a SoundPool with the tap sound and loads the default preferences.
 * setControl fills the icon and label from the event, and set_Imageview_bg later swaps only the
 * icon.
 */
package com.fennonex.immobilizer.view;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fennonex.immobilizer.R;
import com.fennonex.immobilizer.entity.TriggerEvent;

import java.util.HashMap;
import java.util.Map;

/**
 * 控件视图类
 */
public class ControlView extends LinearLayout {

	private TriggerEvent item;
	private Handler handler;
	private ImageView icon;
	private TextView label;
	private Context context;
	private SharedPreferences preferences;
	private SoundPool soundPool = null;
	private int soundId;
	private int streamId = 0;
	private static Map<String, TriggerEvent> itemCache = new HashMap<String, TriggerEvent>();

	public ControlView(Context context) {
		super(context);
		this.context = context;
		initialize();
	}

	public ControlView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		initialize();
	}

	public ControlView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
		initialize();
	}

	/**
	 * 初始化视图
	 */
	private void initialize() {
		// Passing this as root attaches the layout's children directly to this view.
		View view = LayoutInflater.from(context).inflate(R.layout.view_control, this);
		icon = (ImageView) view.findViewById(R.id.imageView);
		label = (TextView) view.findViewById(R.id.textView);
		// Allows up to 3 streams at once on the music stream. load is asynchronous and returns the
		// id used to play the tap sound.
		soundPool = new SoundPool(3, AudioManager.STREAM_MUSIC, 100);
		soundId = soundPool.load(context, R.raw.tap, 1);
		preferences = PreferenceManager.getDefaultSharedPreferences(context);
	}

	/**
	 * 设置控件
	 * 
	 * @param handler 处理器
	 * @param item 控件对应的触发事件对象
	 */
	public void setControl(Handler handler, TriggerEvent item) {
		// A null item leaves the previous item, handler, icon and label unchanged.
		if(item!=null){
			this.item = item;
			this.handler = handler;
			// getCode() is used directly as an image resource id.
			icon.setImageResource(item.getCode());
			label.setText(item.getContent());
		}
	}
	//刷新图片
	public void set_Imageview_bg(int resId){
		icon.setImageResource(resId);
	}

}
