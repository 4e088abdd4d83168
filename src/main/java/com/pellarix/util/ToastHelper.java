package com.pellarix.util;

import android.app.Activity;
import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.pellarix.R;

public class ToastHelper {

    private static String last = "";
    private static Toast toast;
    private static long lastDisplayTime = 0;
    private static long now = 0;

    public static void showMessage(Context context, int id) {
        showMessage(context, context.getString(id));
    }

    public static void showMessage(Context context, String msg) {
        showMessage(context, msg, 18);
    }

    public static void showMessage(Context context, String msg, float fontSize) {
        // A repeat of the current message reuses the existing toast and shows it again only once
        // the last display (2000 ms short, 3500 ms long) is over. Each repeat resets the
        // timestamp, so steady repeats keep it from being shown again.
        if (toast != null && msg.equals(last)) {
            now = System.currentTimeMillis();
            if ((now - lastDisplayTime) > (toast.getDuration() == Toast.LENGTH_LONG ? 3500 : 2000)) {
                toast.show();
            }
            lastDisplayTime = now;
        } else {
            // The context must be an Activity, or this cast throws ClassCastException.
            LayoutInflater inflater = ((Activity) context).getLayoutInflater();
            View layout = inflater.inflate(R.layout.layout_toast, null);
            TextView text = layout.findViewById(R.id.message);
            text.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
            text.setText(msg);
            toast = new Toast(context);
            // Placed 100 dp above the bottom of the screen.
            toast.setGravity(Gravity.BOTTOM, 0, DisplayUtils.dpToPx(context, 100));
            toast.setDuration(Toast.LENGTH_SHORT);
            toast.setView(layout);
            toast.show();
            last = msg;
            lastDisplayTime = now = System.currentTimeMillis();
        }
    }
}
