package com.google.android.gms.drive;

import android.content.Context;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Stand-in for the Drive client that reads and writes files, kept in the device's Drive folder.
 */
public class DriveResourceClient {

    private final Context context;

    DriveResourceClient(Context context) {
        this.context = context;
    }

    public Task<DriveContents> createContents() {
        // These contents have no file, so getInputStream on them throws NullPointerException from
        // FileInputStream.
        return Tasks.forResult(new DriveContents(null));
    }

    /** Stores the contents as the file named by the title in the folder. */
    public Task<DriveFile> createFile(DriveFolder parent, MetadataChangeSet changeSet, DriveContents contents) {
        File file = new File(parent.folder, changeSet.title);
        try (OutputStream output = new FileOutputStream(file)) {
            contents.written.writeTo(output);
            return Tasks.forResult(new DriveFile(file));
        } catch (IOException e) {
            return Tasks.forException(e);
        }
    }

    /**
     * The open mode is ignored: the contents always read the file and keep writes in memory.
     */
    public Task<DriveContents> openFile(DriveFile file, int openMode) {
        return Tasks.forResult(new DriveContents(file.file));
    }
}
