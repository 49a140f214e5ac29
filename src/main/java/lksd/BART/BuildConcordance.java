package lksd.BART;

import android.os.AsyncTask;

public class BuildConcordance extends AsyncTask<Void, Integer, String> {
    public BuildConcordance() {
    }

    @Override
    protected String doInBackground(Void... params) {
        return null;
    }
}
