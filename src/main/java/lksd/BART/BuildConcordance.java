package lksd.BART;

import android.os.AsyncTask;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.logging.Level;

/**
 * Builds the concordance of a version from its own words, for a device that can't download it:
 * <V>Conc and <V>ConcOfst are written into root, where DownloadFile puts a
 * downloaded one. Every word of the text is listed under its stripped word (<V>WordToBase of its
 * word form) as (verseIndex << 8 | wordOffsetInVerse), verses in order; words past offset 255 of
 * a verse can't be expressed and are left out. The version's files are read here on their own,
 * since the open ones are in use by the main view on the UI thread. The files are written under
 * temporary names and renamed at the end, so a half-built concordance is never found.
 */
public class BuildConcordance extends AsyncTask<Void, Integer, String> {
    // The version to build; the pane in use, as GestureListener.buildConcordance means it
    Version version;

    public BuildConcordance() {
        MainView mv = (!BART.bSplitLayout || BART.bLastTouchedMain) ? BART.mainView : BART.mainViewLower;
        version = mv == null ? null : mv.version;
    }

    @Override
    protected void onPreExecute() {
        if (version != null) BART.msg("Building the concordance for " + version.version);
    }

    @Override
    protected String doInBackground(Void... params) {
        if (version == null || version.versionRoot == null) return "failed";
        String v = version.version;
        File conc = new File(BART.root, v + "Conc"), concOfst = new File(BART.root, v + "ConcOfst");
        File concTmp = new File(BART.root, v + "Conc.new"), concOfstTmp = new File(BART.root, v + "ConcOfst.new");
        try {
            ByteBuffer verses = ByteBuffer.wrap(Files.readAllBytes(new File(version.versionRoot, v + "Verse").toPath()));
            ByteBuffer words = ByteBuffer.wrap(Files.readAllBytes(new File(version.versionRoot, v + "WordInx").toPath()));
            ByteBuffer toBase = ByteBuffer.wrap(Files.readAllBytes(new File(version.versionRoot, v + "WordToBase").toPath()));
            int nStripped = (int) (new File(version.versionRoot, v + "WordListOfst").length() / 4);

            int verseSize = version.bNewVerseFormat ? 12 : 8;
            int nVerses = (verses.capacity() - 4) / verseSize;
            int w = version.bLongWordIndexes ? 3 : 2;
            int wordSize = w + (version.bHasGloss ? w : 0) + 4;
            boolean base4 = "HEB".equals(v);		// as Word.getStrippedWordInx reads WordToBase

            // Two passes: count the hits of each stripped word, then place them
            int[] count = new int[nStripped + 1];
            int[] entries = null, next = null;
            for (int pass = 0; pass < 2; pass++) {
                for (int vi = 0; vi < nVerses; vi++) {
                    int firstWd = verses.getInt(vi * verseSize), lastWd = verses.getInt(vi * verseSize + verseSize);
                    for (int k = 0; k < lastWd - firstWd && k < 256; k++) {
                        int at = (firstWd + k) * wordSize;
                        int form = w == 3 ? ((words.get(at) & 0xFF) << 16) | (words.getShort(at + 1) & 0xFFFF) : words.getShort(at) & 0xFFFF;
                        if (form >= 0xFFFC) continue;	// marks and dummy words have no stripped word
                        int stripped = base4 ? toBase.getInt(form * 4) : toBase.getShort(form * 2) & 0xFFFF;
                        if (stripped < 0 || stripped >= nStripped) continue;
                        if (pass == 0) count[stripped]++;
                        else entries[next[stripped]++] = (vi << 8) | k;
                    }
                    if (pass == 1 && (vi & 1023) == 0) publishProgress(100 * vi / nVerses);
                    if (isCancelled()) return "cancelled";
                }
                if (pass == 0) {
                    next = new int[nStripped + 1];
                    for (int s = 0; s < nStripped; s++) next[s + 1] = next[s] + count[s];
                    count = next.clone();		// the offsets, n+1 of them
                    entries = new int[next[nStripped]];
                }
            }

            try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(concTmp)))) {
                for (int e : entries) out.writeInt(e);
            }
            try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(concOfstTmp)))) {
                for (int o : count) out.writeInt(o);
            }
            conc.delete();
            concOfst.delete();
            if (!concTmp.renameTo(conc) || !concOfstTmp.renameTo(concOfst)) return "failed";
            return "ok";
        } catch (IOException | RuntimeException e) {
            BART.debug("BuildConcordance", "Building the concordance of " + v + " failed: " + e, Level.WARNING);
            concTmp.delete();
            concOfstTmp.delete();
            return "failed";
        }
    }

    @Override
    protected void onPostExecute(String result) {
        BART.msg("ok".equals(result) ? "Built the concordance for " + version.version : "Building the concordance for " + (version == null ? "" : version.version) + " failed");
    }
}
