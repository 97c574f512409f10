// Stand-in for Firebase's com.google.firebase.storage.UploadTask: writes the bytes to the bucket file and completes a Task with the result.
package com.google.firebase.storage;

import android.app.Activity;
import android.net.Uri;

import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.Executor;

public class UploadTask extends Task<UploadTask.TaskSnapshot> {
    private final Task<TaskSnapshot> task;

    UploadTask(File file, byte[] bytes) {
        TaskCompletionSource<TaskSnapshot> source = new TaskCompletionSource<>();
        File parent = file.getParentFile();
        if (parent != null) parent.mkdirs();
        // Writes the whole file on the calling thread before the constructor returns, so the task
        // is already complete; Firebase uploads in the background and reports progress.
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
            // The snapshot's session URI is the local file's URI, not an upload session as in
            // Firebase, and the snapshot has no metadata or byte counts.
            source.setResult(new TaskSnapshot(Uri.fromFile(file)));
        } catch (IOException e) {
            source.setException(e);
        }
        task = source.getTask();
    }

    public static class TaskSnapshot {
        private final Uri uploadSessionUri;

        TaskSnapshot(Uri uploadSessionUri) {
            this.uploadSessionUri = uploadSessionUri;
        }

        public Uri getUploadSessionUri() {
            return uploadSessionUri;
        }
    }

    @Override public boolean isComplete() { return task.isComplete(); }
    @Override public boolean isSuccessful() { return task.isSuccessful(); }
    @Override public boolean isCanceled() { return task.isCanceled(); }
    @Override public TaskSnapshot getResult() { return task.getResult(); }
    @Override public <X extends Throwable> TaskSnapshot getResult(Class<X> type) throws X { return task.getResult(type); }
    @Override public Exception getException() { return task.getException(); }

    @Override public UploadTask addOnSuccessListener(OnSuccessListener<? super TaskSnapshot> l) { task.addOnSuccessListener(l); return this; }
    @Override public UploadTask addOnSuccessListener(Executor e, OnSuccessListener<? super TaskSnapshot> l) { task.addOnSuccessListener(e, l); return this; }
    @Override public UploadTask addOnSuccessListener(Activity a, OnSuccessListener<? super TaskSnapshot> l) { task.addOnSuccessListener(a, l); return this; }
    @Override public UploadTask addOnFailureListener(OnFailureListener l) { task.addOnFailureListener(l); return this; }
    @Override public UploadTask addOnFailureListener(Executor e, OnFailureListener l) { task.addOnFailureListener(e, l); return this; }
    @Override public UploadTask addOnFailureListener(Activity a, OnFailureListener l) { task.addOnFailureListener(a, l); return this; }
    @Override public UploadTask addOnCompleteListener(OnCompleteListener<TaskSnapshot> l) { task.addOnCompleteListener(l); return this; }

    @Override
    public <R> Task<R> continueWith(Continuation<TaskSnapshot, R> c) {
        return task.continueWith(c);
    }

    @Override
    public <R> Task<R> continueWithTask(Continuation<TaskSnapshot, Task<R>> c) {
        return task.continueWithTask(c);
    }
}
