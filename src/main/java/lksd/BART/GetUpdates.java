package lksd.BART;

import android.os.AsyncTask;

public class GetUpdates extends AsyncTask<String, Integer, String> {
    public GetUpdates() {
    }

    public boolean bJustUpdates;

    @Override
    protected String doInBackground(String... params) {
        return null;
    }
}
