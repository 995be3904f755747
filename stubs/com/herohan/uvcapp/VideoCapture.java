// Plain stand-in for the UVC library's video recording types, written for this project.
package com.herohan.uvcapp;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;

import java.io.File;

public class VideoCapture {

    public interface OnVideoCaptureCallback {
        void onStart();

        void onVideoSaved(OutputFileResults outputFileResults);

        void onError(int videoCaptureError, String message, Throwable cause);
    }

    public static final class OutputFileOptions {
        final ContentResolver contentResolver;
        final Uri saveCollection;
        final ContentValues contentValues;
        final File file;

        private OutputFileOptions(Builder b) {
            contentResolver = b.contentResolver;
            saveCollection = b.saveCollection;
            contentValues = b.contentValues;
            file = b.file;
        }

        public static final class Builder {
            private ContentResolver contentResolver;
            private Uri saveCollection;
            private ContentValues contentValues;
            private File file;

            public Builder(ContentResolver contentResolver, Uri saveCollection, ContentValues contentValues) {
                this.contentResolver = contentResolver;
                this.saveCollection = saveCollection;
                this.contentValues = contentValues;
            }

            public Builder(File file) {
                this.file = file;
            }

            public OutputFileOptions build() {
                return new OutputFileOptions(this);
            }
        }
    }

    public static class OutputFileResults {
        private final Uri savedUri;

        OutputFileResults(Uri savedUri) {
            this.savedUri = savedUri;
        }

        public Uri getSavedUri() {
            return savedUri;
        }
    }
}
