/*
 * Opens the system image picker as soon as the activity is created, turns the returned uri into a
 * file path and hands it to ProcessActivity.startProcess. The activity finishes after any result,
 * so a cancelled pick or a path that cannot be resolved just closes it.
 */
package com.welbelix.qushuiyin;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

/** The start: picks a photo and opens it in ProcessActivity. */
public class MainActivity extends Activity {
    private static final int REQUEST_CODE_PICK_IMAGE = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        intent.setType("image/*");
        startActivityForResult(intent, REQUEST_CODE_PICK_IMAGE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_PICK_IMAGE && resultCode == RESULT_OK && data != null) {
            String path = getPath(data.getData());
            if (path != null) {
                ProcessActivity.startProcess(this, path);
            }
        }
        finish();
    }

    /**
     * A file uri gives its path directly. Any other uri is queried for MediaStore's DATA column
     * and yields the first row's value, or null when the query returns no cursor or no rows.
     */
    private String getPath(Uri uri) {
        if (uri == null) {
            return null;
        }
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        Cursor cursor = getContentResolver().query(uri, new String[]{MediaStore.Images.Media.DATA}, null, null, null);
        if (cursor == null) {
            return null;
        }
        try {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }
}
