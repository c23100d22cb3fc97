/*
 * Builds an action sheet from an AlertDialog list. Each ItemType supplies one row label, a fixed
 * cancel row is appended after them, and a tap on any row hands its index to the OnAlertSelectId
 * callback.
 */
package com.welbelix.lib;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/** An action sheet: the items and a last cancel item in a list dialog. */
public class MMAlert {
    public enum ActionSheetStyle {
        ACTIONSHEET_STYLE_TEXT
    }

    public static class ItemType {
        public String item;
    }

    public interface OnAlertSelectId {
        void onClick(int whichButton);
    }

    public static ItemType newItemType() {
        return new ItemType();
    }

    /** A tap on item i calls onClick(i); the cancel item gives items.length. */
    public static void showAlert(Context context, String title, ActionSheetStyle style, ItemType[] items,
                                 DialogInterface.OnCancelListener cancelListener,
                                 final OnAlertSelectId alertListener) {
        // One slot more than items, so three items fill names[0..2] and the cancel label goes in
        // names[3].
        String[] names = new String[items.length + 1];
        for (int i = 0; i < items.length; i++) {
            names[i] = items[i].item;
        }
        names[items.length] = "取消";
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setItems(names, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The cancel row arrives here as index items.length like any other row, so
                        // callers must treat that index as cancel; back presses and outside taps
                        // go to cancelListener instead.
                        alertListener.onClick(which);
                    }
                })
                .setOnCancelListener(cancelListener)
                .show();
    }
}
