// Stand-in for Firebase's com.google.firebase.storage.StorageReference: a path in the local bucket; uploads are files, download URLs are file:// URIs.
package com.google.firebase.storage;

import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.File;
import java.io.FileNotFoundException;

import pack.example.edward.book.Models.AppDelegate;

public class StorageReference {
    private final String path;

    StorageReference(String path) {
        this.path = path;
    }

    public StorageReference child(String pathString) {
        StringBuilder joined = new StringBuilder(path);
        for (String part : pathString.split("/")) {
            if (part.isEmpty()) continue;
            if (joined.length() > 0) joined.append('/');
            joined.append(part);
        }
        return new StorageReference(joined.toString());
    }

    public UploadTask putBytes(byte[] bytes) {
        return new UploadTask(file(), bytes);
    }

    public Task<Uri> getDownloadUrl() {
        File file = file();
        // A missing object fails here with a FileNotFoundException, whereas Firebase fails with a
        // StorageException.
        return file.isFile() ? Tasks.forResult(Uri.fromFile(file))
                : Tasks.<Uri>forException(new FileNotFoundException("Object does not exist at location: " + path));
    }

    private File file() {
        return new File(new File(AppDelegate.getAppContext().getFilesDir(), "firebase-storage"), path);
    }
}
