/*
 * Configures a centered, lightly dimmed loading dialog that can show a message and draws its
 * window as an overlay type. createDialog builds the dialog, sets its content view, and applies
 * cancel behavior and window settings. onWindowFocusChanged then starts the spinner animation, and
 * it relies on the content view that createDialog set.
 */
package com.fennonex.progressdialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

public class LoadingDialog extends Dialog
{

  public LoadingDialog(Context context, int theme)
  {
    super(context, theme);
  }


  public static LoadingDialog createDialog(Context context, CharSequence message,
                                           boolean cancelable, OnCancelListener cancelListener)
  {
    LoadingDialog loadingDialog = new LoadingDialog(context, R.style.Custom_Progress);
    loadingDialog.setTitle("");
    loadingDialog.setContentView(R.layout.progress_custom);
    // A null or empty message hides the text view with GONE, so it takes no layout space.
    if (message == null || message.length() == 0)
    {
      loadingDialog.findViewById(R.id.message).setVisibility(View.GONE);
    }
    else
    {
      TextView messageView = (TextView) loadingDialog.findViewById(R.id.message);
      messageView.setText(message);
    }
    // 按返回键是否取消
    loadingDialog.setCancelable(cancelable);
    // 监听返回键处理
    loadingDialog.setOnCancelListener(cancelListener);
    // 设置居中
    loadingDialog.getWindow().getAttributes().gravity = Gravity.CENTER;
    // Reads the attributes again after the gravity change, sets the dim, and writes both back
    // through setAttributes.
    WindowManager.LayoutParams lp =loadingDialog.getWindow().getAttributes();
    // 设置背景层透明度
    lp.dimAmount = 0.2f;
    loadingDialog.getWindow().setAttributes(lp);
    // The overlay type is used from API 26 on and the system alert type before that.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
    {
      loadingDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
    }
    else
    {
      loadingDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
    }
    return loadingDialog;
  }

  @Override
  public void onWindowFocusChanged(boolean hasFocus)
  {
    // Runs on each focus change, whether gained or lost; the image's background must be an
    // AnimationDrawable or this cast fails.
    ImageView imageView = (ImageView) findViewById(R.id.spinnerImageView);
    // 获取ImageView上的动画背景
    AnimationDrawable spinner = (AnimationDrawable) imageView.getBackground();
    // 开始动画
    spinner.start();

  }
}
