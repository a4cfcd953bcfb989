/*
 * Returns an already completed task that opens the local OpenFileActivity instead of Drive's
 * picker.
 */
package com.google.android.gms.drive;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/**
 * Stand-in for the Drive client that opens the picker: a plain list of the device's Drive folder
 * (OpenFileActivity).
 */
public class DriveClient {

    private final Context context;

    DriveClient(Context context) {
        this.context = context;
    }

    public Task<IntentSender> newOpenFileActivityIntentSender(OpenFileActivityOptions options) {
        Intent intent = new Intent(context, OpenFileActivity.class)
                .putExtra(OpenFileActivity.EXTRA_MIME_TYPE, options.mimeType)
                .putExtra(OpenFileActivity.EXTRA_TITLE, options.title);
        return Tasks.forResult(PendingIntent.getActivity(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE).getIntentSender());
    }
}
