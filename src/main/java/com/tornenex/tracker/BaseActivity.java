/*
 * Base activity that sets a translucent window pixel format before the window is created and
 * closes the shared progress dialog when it is destroyed. It also holds a private recursive helper
 * that recycles the bitmaps of every view under the decor view.
 */
package com.tornenex.tracker;

import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.tornenex.tracker.utils.ProgressDialogUtils;

public class BaseActivity extends FragmentActivity {

    /**
     * Dismisses the single progress dialog so it does not stay open for a destroyed activity.
     */
    protected void onDestroy() {
        ProgressDialogUtils.getInstance().dismissProgressDialog();
        super.onDestroy();
    }

    protected void onCreate(Bundle savedInstanceState) {
        // The format is set before super.onCreate, so the window uses it from the start.
        getWindow().setFormat(PixelFormat.TRANSLUCENT);

        super.onCreate(savedInstanceState);

    }

    private void recycleAllImages() {
        View decorView = this.getWindow().getDecorView();
        recycleViewImages(decorView);
    }

    /**
     * Recycles bitmaps depth-first from this view down. A recycled bitmap cannot be drawn again,
     * so this should run only when these views will no longer be shown.
     */
    private void recycleViewImages(View view) {
        if (view == null) {
            return;
        }
        Drawable d = view.getBackground();
        // A background that is not a BitmapDrawable, such as a color, is skipped.
        if (d != null && d instanceof BitmapDrawable) {
            BitmapDrawable bd = (BitmapDrawable) d;
            if (bd != null && bd.getBitmap() != null) {
                bd.getBitmap().recycle();
            }
        }
        // A ViewGroup passes the call on to each child. Only views that are not groups have their
        // foreground drawable checked.
        if (view instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) view;
            for (int i = 0; i < viewGroup.getChildCount(); i++) {
                recycleViewImages(viewGroup.getChildAt(i));
            }
        } else if (view instanceof ImageView || view instanceof ImageButton) {
            ImageView imageView = (ImageView) view;
            d = imageView.getDrawable();
            if (d != null && d instanceof BitmapDrawable) {
                BitmapDrawable bd = (BitmapDrawable) d;
                if (bd != null && bd.getBitmap() != null) {
                    bd.getBitmap().recycle();
                }
            }
        }
    }
}
