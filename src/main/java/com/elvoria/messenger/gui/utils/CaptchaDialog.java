/*
 * Shows a dialog with a captcha image and a text field. It passes the typed answer back to the
 * owning activity by calling, through reflection, a method that takes one String and whose name
 * was given at construction. Cancel closes the dialog without any callback.
 */
package com.elvoria.messenger.gui.utils;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.elvoria.R;
import com.elvoria.messenger.util.LazyLoad;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class CaptchaDialog extends Dialog {

    private Activity act;
    private Method callback = null;
    private String captchaSid;
    private String captchaUrl;
    private Handler handler = new Handler();

    private EditText captcha_input;
    private ImageView captcha_image;

    public CaptchaDialog(Activity activity, String url, String sid, String method) {
        super(activity);
        this.act = activity;
        captchaUrl = url;
        captchaSid = sid;
        try {
            // getDeclaredMethod finds only methods declared on the activity's own class, not
            // inherited ones; if none matches, the failure is logged and callback stays null.
            callback = act.getClass().getDeclaredMethod(method, String.class);
        } catch (NoSuchMethodException e) {
            Log.d("vkmdebug", "", e);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.captcha);
        captcha_input = (EditText) findViewById(R.id.captcha_input);
        captcha_image = (ImageView) findViewById(R.id.captcha_image);
        setTitle(act.getResources().getString(R.string.captcha));
        LazyLoad.set(
            captchaUrl,
            handler,
            0,
            null,
            captcha_image
        );
        Button okButton = (Button) findViewById(R.id.captcha_ok_button);
        Button cancelButton = (Button) findViewById(R.id.captcha_cancel_button);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // hide runs before the callback and dismiss after it, so the dialog is off screen
                // while the activity method runs.
                hide();
                try {
                    // Example: sid 12 and typed text abc give the string
                    // &captcha_sid=12&captcha_key=abc, which the activity method receives as its
                    // only argument.
                    callback.invoke(act, "&captcha_sid=" + captchaSid + "&captcha_key=" + captcha_input.getText().toString());
                } catch (IllegalAccessException e) {
                    Log.d("vkmdebug", "", e);
                } catch (InvocationTargetException e) {
                    Log.d("vkmdebug", "", e);
                }
                dismiss();
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

    }

}
