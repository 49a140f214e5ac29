package lksd.BART;

import android.app.Activity;
import android.os.AsyncTask;
import java.io.File;

public class DownloadFile extends AsyncTask<String, Integer, String> {
    public DownloadFile() {
    }

    public boolean altUrduAudioDontDownload;

    public boolean bBook;

    public boolean bCancelDownload;

    public boolean bInlineProgressBar;

    public boolean bNewVerseFormat;

    public int[] bookToChap;

    public UpdateListActivity callingActivity;

    public int[] chapToVerse;

    public Version version;

    public String versionName;

    public File versionRoot;

    @Override
    protected String doInBackground(String... params) {
        return null;
    }
}
