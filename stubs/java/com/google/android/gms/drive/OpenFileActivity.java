/*
 * Walks the local Drive folder depth first and returns the tapped entry's path as a DriveId.
 */
package com.google.android.gms.drive;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Drive picker: a plain list of the folders, or of the text files, kept in the
 * device's Drive folder. A tap returns the picked one as "response_drive_id".
 */
public class OpenFileActivity extends Activity {

    static final String EXTRA_MIME_TYPE = "mime_type";
    static final String EXTRA_TITLE = "title";
    static final String FOLDER_MIME_TYPE = "application/vnd.google-apps.folder";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getIntent().getStringExtra(EXTRA_TITLE));
        boolean folders = FOLDER_MIME_TYPE.equals(getIntent().getStringExtra(EXTRA_MIME_TYPE));
        List<File> entries = new ArrayList<>();
        List<String> names = new ArrayList<>();
        collect(Drive.root(this), folders, entries, names);
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
        list.setOnItemClickListener((parent, view, position, id) -> {
            setResult(RESULT_OK, new Intent().putExtra("response_drive_id",
                    new DriveId(entries.get(position).getAbsolutePath())));
            finish();
        });
        setContentView(list);
    }

    private void collect(File folder, boolean folders, List<File> entries, List<String> names) {
        if (folders) {
            entries.add(folder);
            names.add(folder.equals(Drive.root(this)) ? "/" : folder.getName());
        }
        File[] children = folder.listFiles();
        if (children != null) {
            for (File child : children) {
                if (child.isDirectory()) {
                    collect(child, folders, entries, names);
                } else if (!folders && child.getName().endsWith(".txt")) {
                    entries.add(child);
                    names.add(child.getName());
                }
            }
        }
    }
}
