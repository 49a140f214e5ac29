package lksd.BART;

import android.util.TypedValue;
import android.app.AlertDialog;
import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.text.style.StyleSpan;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.logging.Level;

/**
 * The search screen (BART.currentView 4). Like HelpView, the constructor builds its own view tree
 * and installs it as the activity's content. A word, or a phrase of words that follow each other,
 * is looked up in the version's concordance (<V>Conc/<V>ConcOfst): each typed
 * word is matched against the stripped word list (<V>WordList), and the concordance gives the
 * verses and word offsets of every stripped word. Hits are limited to BART.searchRange. The
 * verses found become the "Search" verse list and their words BART.wordHiliteMap, so the main
 * view highlights them; tapping a row goes to that verse.
 *
 * searchType 2 is "search for root" (GNT/HEB context menu): every stripped word whose Strong's
 * number is glossInx is listed, whatever its form.
 */
public class SearchView extends View {
    // Strong's number of the root to search for (set by the context menu before searchType 2)
    public static int glossInx;

    // The search field; an EditText, read back as lastSearchArg when the screen is left
    public TextView textView;

    private final BART bart;
    private final Version version;
    private int searchType;

    private TextView statusView;
    private ListView listView;
    private ResultAdapter adapter;

    // Verse indexes found, ascending, and the word numbers hit in them
    private final ArrayList<Integer> resultVerses = new ArrayList<>();
    private final Set<Integer> hitWords = new HashSet<>();
    private String status = "";

    private RandomAccessFile concFile;
    private int[] concOfst;						// n+1 entries, in 4-byte concordance entries
    private String[] strippedWords;				// <V>WordList by stripped word index

    public SearchView(BART bart, boolean bDoSearch, int searchType) {
        super(bart);
        this.bart = bart;
        this.searchType = searchType;
        // The pane the search was asked for, as the callers pick it
        MainView mv = (!BART.bSplitLayout || BART.bLastTouchedMain) ? BART.mainView : BART.mainViewLower;
        version = mv.version;
        buildLayout(BART.lastSearchArg);
        if (bDoSearch)
            doSearch(BART.lastSearchArg);
        else if (version.version.equals(BART.lastSearchVersion))
            showLastResults();
    }

    // The concordance is downloaded into root; a version may also bring it in its own folder
    private static File concordanceFolder(Version v) {
        if (new File(BART.root, v.version + "Conc").exists() && new File(BART.root, v.version + "ConcOfst").exists())
            return BART.root;
        if (v.versionRoot != null && new File(v.versionRoot, v.version + "Conc").exists() && new File(v.versionRoot, v.version + "ConcOfst").exists())
            return v.versionRoot;
        return null;
    }

    public static boolean concordanceExists(Version v) {
        return v != null && concordanceFolder(v) != null;
    }

    // Asks, then downloads <V>Concordance.zip from the update server into root (or builds it)
    public static void downloadConcordance(BART bart, Version v) {
        AlertDialog.Builder alertConc = new AlertDialog.Builder(bart);
        alertConc.setTitle("Search " + v.version);
        alertConc.setMessage("Searching needs the concordance for " + v.version + ". Would you like to download it?");
        alertConc.setPositiveButton("YES", (dialog, which) -> {
            BART.debug("Downloading concordance for " + v.version);
            DownloadFile newDownload = new DownloadFile();
            newDownload.versionName = v.version;
            newDownload.versionRoot = v.versionRoot;
            newDownload.bBook = v.bBook;
            newDownload.bNewVerseFormat = v.bNewVerseFormat;
            newDownload.version = v;
            newDownload.altUrduAudioDontDownload = v.altUrduAudioDontDownload;
            newDownload.bookToChap = v.bookToChap;
            newDownload.chapToVerse = v.chapToVerse;
            newDownload.execute(bart.appUrl + v.version + "Concordance.zip", v.version + "Concordance.zip", v.version + " concordance", "concordance");
            dialog.dismiss();
        });
        alertConc.setNegativeButton("NO", (dialog, which) -> dialog.dismiss());
        // Without a connection it can be built from the version's own words
        alertConc.setNeutralButton("BUILD", (dialog, which) -> {
            BuildConcordance buildConc = new BuildConcordance();
            buildConc.version = v;
            buildConc.execute();
            dialog.dismiss();
        });
        // Not BART.setDialogButtonLayout: on the material dialog layout the buttons' parent sits in
        // a ScrollView, and its LinearLayout params break the dialog's measuring
        alertConc.create().show();
    }

    public void closeFiles() {
        try {
            if (concFile != null) concFile.close();
        } catch (IOException e) {
            BART.debug(SearchView.class.getName() + " closeFiles", "IOException: " + e, Level.WARNING);
        }
        concFile = null;
    }

    // After a configuration change: the screen is built again with the same text and results
    public void rebuildList() {
        buildLayout(textView.getText().toString());
        adapter.notifyDataSetChanged();
    }

    private void buildLayout(String text) {
        int pad = (int) (6 * getResources().getDisplayMetrics().density);
        Typeface face = null;
        try {
            if (version.interfaceFont != null && version.interfaceFont.exists())
                face = Typeface.createFromFile(version.interfaceFont);
        } catch (RuntimeException e) {
            BART.debug(SearchView.class.getName() + " buildLayout", "Font: " + e, Level.WARNING);
        }

        LinearLayout layout = Theme.makeTitledLayout(bart, "Search " + version.version, pad);

        LinearLayout row = new LinearLayout(bart);
        row.setOrientation(LinearLayout.HORIZONTAL);
        EditText edit = new EditText(bart);
        edit.setSingleLine(true);
        edit.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        edit.setTextColor(Theme.colorText);
        if (face != null) edit.setTypeface(face);
        edit.setText(text);
        edit.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEARCH || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                searchTyped();
                return true;
            }
            return false;
        });
        textView = edit;
        row.addView(edit, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        Button searchButton = new Button(bart);
        searchButton.setText("Search");
        searchButton.setOnClickListener(v -> searchTyped());
        row.addView(searchButton);
        layout.addView(row);

        LinearLayout options = new LinearLayout(bart);
        options.setOrientation(LinearLayout.HORIZONTAL);
        CheckBox diacritics = new CheckBox(bart);
        diacritics.setText("Ignore diacritics");
        diacritics.setTextColor(Theme.colorText);
        diacritics.setChecked(BART.bIgnoreDiacritics);
        diacritics.setOnCheckedChangeListener((b, checked) -> {
            BART.bIgnoreDiacritics = checked;
            BART.WriteOptions();
        });
        options.addView(diacritics, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        Button rangeButton = new Button(bart);
        rangeButton.setText("Range: " + SearchRangeSelector.rangeName(BART.searchRange));
        rangeButton.setEnabled(!version.bBook);
        rangeButton.setOnClickListener(v -> {
            // The range selector comes back with a new search of what was typed (BART.onKeyUp 9)
            BART.lastSearchArg = textView.getText().toString();
            closeFiles();
            bart.currView = new SearchRangeSelector(bart);
            bart.currentView = 9;
        });
        options.addView(rangeButton);
        layout.addView(options);

        statusView = new TextView(bart);
        statusView.setTextColor(Theme.colorText);
        statusView.setPadding(pad, 0, pad, 0);
        statusView.setText(status);
        layout.addView(statusView);

        listView = new ListView(bart);
        if (adapter == null) adapter = new ResultAdapter(face);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener((parent, view, position, id) -> goToResult(resultVerses.get(position)));
        layout.addView(listView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        bart.setContentView(layout);
    }

    private void searchTyped() {
        searchType = 0;		// what is typed is searched as words, also after a root search
        doSearch(textView.getText().toString());
    }

    // The results of the last search of this version, from the Search list and wordHiliteMap
    private void showLastResults() {
        List<String> refs = BART.tagList.get("Search");
        if (refs == null || refs.isEmpty()) return;
        TreeSet<Integer> verses = new TreeSet<>();
        for (String ref : refs) {
            int vi = version.getVerseFromRef(ref);
            if (vi >= 0) verses.add(vi);
        }
        resultVerses.clear();
        resultVerses.addAll(verses);
        hitWords.clear();
        hitWords.addAll(BART.wordHiliteMap.keySet());
        setStatus(resultVerses.size() + " verses for \"" + BART.lastSearchArg + "\"");
        adapter.notifyDataSetChanged();
    }

    private void setStatus(String s) {
        status = s;
        statusView.setText(s);
    }

    // Reads the concordance offsets and the stripped word list once; false when they are missing
    private boolean openFiles() {
        if (concFile != null && strippedWords != null) return true;
        File folder = concordanceFolder(version);
        if (folder == null || version.versionRoot == null) return false;
        try {
            byte[] ofst = Files.readAllBytes(new File(folder, version.version + "ConcOfst").toPath());
            concOfst = new int[ofst.length / 4];
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(ofst));
            for (int i = 0; i < concOfst.length; i++) concOfst[i] = in.readInt();

            byte[] list = Files.readAllBytes(new File(version.versionRoot, version.version + "WordList").toPath());
            byte[] listOfst = Files.readAllBytes(new File(version.versionRoot, version.version + "WordListOfst").toPath());
            strippedWords = new String[listOfst.length / 4];
            DataInputStream ofsts = new DataInputStream(new ByteArrayInputStream(listOfst));
            for (int i = 0; i < strippedWords.length; i++) {
                int at = ofsts.readInt();
                DataInputStream word = new DataInputStream(new ByteArrayInputStream(list, at, list.length - at));
                strippedWords[i] = word.readUTF();
            }
            concFile = new RandomAccessFile(new File(folder, version.version + "Conc"), "r");
            return true;
        } catch (IOException e) {
            BART.debug(SearchView.class.getName() + " openFiles", "IOException: " + e, Level.WARNING);
            closeFiles();
            return false;
        }
    }

    // Lower case, without punctuation, and without combining marks when diacritics are ignored
    static String normalize(String s, boolean bIgnoreDiacritics) {
        String t = s.toLowerCase(Locale.ROOT);
        if (bIgnoreDiacritics)
            t = Normalizer.normalize(t, Normalizer.Form.NFD).replaceAll("\\p{M}", "");
        else
            t = Normalizer.normalize(t, Normalizer.Form.NFC);
        return t.replaceAll("[^\\p{L}\\p{M}\\p{Nd}]", "");
    }

    // Concordance entries (verseIndex<<8 | wordOffset) of a stripped word index
    private int[] hitsOf(int stripped) throws IOException {
        if (stripped + 1 >= concOfst.length) return new int[0];
        int len = concOfst[stripped + 1] - concOfst[stripped];
        int[] hits = new int[Math.max(len, 0)];
        concFile.seek(concOfst[stripped] * 4L);
        for (int i = 0; i < hits.length; i++) hits[i] = concFile.readInt();
        return hits;
    }

    // Whether a verse lies in BART.searchRange ("All", "OT", "NT" or a book code)
    private boolean inRange(Verse v) {
        String range = BART.searchRange;
        if (version.bBook || range == null || "All".equals(range) || "".equals(range)) return true;
        String bk = v.bk >= 1 && v.bk <= version.book.length ? version.book[v.bk - 1] : "";
        int abs = BARTData.getAbsBookNameInx(bk);
        if ("OT".equals(range)) return abs >= 0 && abs < 39;
        if ("NT".equals(range)) return abs >= 39;
        return range.equalsIgnoreCase(bk);
    }

    private void doSearch(String arg) {
        arg = arg == null ? "" : arg.trim();
        BART.lastSearchArg = arg;
        resultVerses.clear();
        hitWords.clear();
        if (arg.isEmpty()) {
            setStatus("Type a word or phrase to search for");
            adapter.notifyDataSetChanged();
            return;
        }
        if (!openFiles()) {
            setStatus("Cannot open the concordance of " + version.version);
            adapter.notifyDataSetChanged();
            return;
        }
        ArrayList<String> terms = new ArrayList<>();
        for (String t : arg.split("\\s+")) {
            String n = normalize(t, BART.bIgnoreDiacritics);
            if (!n.isEmpty()) terms.add(n);
        }
        int nWords = searchType == 2 ? 1 : terms.size();
        TreeSet<Integer> verses = new TreeSet<>();
        try {
            if (searchType == 2 && glossInx > 0)
                searchRoot(verses);
            else if (!terms.isEmpty())
                searchPhrase(terms, verses);
        } catch (IOException e) {
            BART.debug(SearchView.class.getName() + " doSearch", "IOException: " + e, Level.WARNING);
        }
        resultVerses.addAll(verses);
        String rangeText = version.bBook || "All".equals(BART.searchRange) ? "" : " in " + SearchRangeSelector.rangeName(BART.searchRange);
        setStatus((resultVerses.isEmpty() ? "No verses" : resultVerses.size() + (resultVerses.size() == 1 ? " verse" : " verses"))
                + " for \"" + arg + "\"" + rangeText);
        adapter.notifyDataSetChanged();

        // The results become the Search list and the highlighted words of the main view
        ArrayList<String> refs = new ArrayList<>();
        for (int vi : resultVerses) refs.add(version.getRefFromVerse(vi));
        BART.tagList.put("Search", refs);
        BART.wordHiliteMap.clear();
        for (int wd : hitWords) BART.wordHiliteMap.put(wd, true);
        BART.searchNbrWordsInPhrase = Math.max(nWords, 1);
        BART.lastSearchVersion = version.version;
        bart.writeVerseList("Search");
        bart.bSetVerseListDrawerNeeded = true;
        BART.WriteOptions();
    }

    // Verses where the words follow each other (also over a verse boundary when that is allowed)
    private void searchPhrase(List<String> terms, TreeSet<Integer> verses) throws IOException {
        // Absolute word numbers of each term, and the verse of each hit of the first term
        List<Set<Integer>> positions = new ArrayList<>();
        Map<Integer, Integer> firstVerse = new HashMap<>();
        for (int t = 0; t < terms.size(); t++) {
            Set<Integer> pos = new HashSet<>();
            for (int s = 0; s < strippedWords.length; s++) {
                if (!terms.get(t).equals(normalize(strippedWords[s], BART.bIgnoreDiacritics))) continue;
                for (int entry : hitsOf(s)) {
                    Verse v = Verse.getVerseFromCache(version, entry >> 8);
                    int wd = v.firstWd + (entry & 255);
                    pos.add(wd);
                    if (t == 0) firstVerse.put(wd, entry >> 8);
                }
            }
            if (pos.isEmpty()) return;
            positions.add(pos);
        }
        int n = terms.size();
        for (Map.Entry<Integer, Integer> hit : firstVerse.entrySet()) {
            int wd = hit.getKey();
            Verse v = Verse.getVerseFromCache(version, hit.getValue());
            if (!inRange(v)) continue;
            if (!BART.bAllowSearchSelectionOverVerseBoundary && wd + n > v.lastWd) continue;
            boolean found = true;
            for (int t = 1; t < n && found; t++) found = positions.get(t).contains(wd + t);
            if (!found) continue;
            verses.add(hit.getValue());
            for (int t = 0; t < n; t++) hitWords.add(wd + t);
        }
    }

    // Every stripped word whose first occurrence has Strong's number glossInx
    private void searchRoot(TreeSet<Integer> verses) throws IOException {
        for (int s = 0; s + 1 < concOfst.length; s++) {
            int[] hits = hitsOf(s);
            if (hits.length == 0) continue;
            Verse first = Verse.getVerseFromCache(version, hits[0] >> 8);
            Word w = Word.getWordFromCache(version, first.firstWd + (hits[0] & 255), hits[0] >> 8);
            int strongs;
            try {
                strongs = Integer.parseInt(w.strongs.replaceAll("[^\\d]*$", ""));
            } catch (RuntimeException e) {
                continue;
            }
            if (strongs != glossInx) continue;
            for (int entry : hits) {
                Verse v = Verse.getVerseFromCache(version, entry >> 8);
                if (!inRange(v)) continue;
                verses.add(entry >> 8);
                hitWords.add(v.firstWd + (entry & 255));
            }
        }
    }

    // Goes to a verse found, its hits highlighted, and keeps the Search list current
    private void goToResult(int vi) {
        BART.lastSearchArg = textView.getText().toString();
        BART.saveReferenceBeforeSearch();
        Verse v = Verse.getVerseFromCache(version, vi);
        MainView mv = version.mainView != null ? version.mainView : BART.mainView;
        mv.tryGoToRef(version.bBook ? version.version : version.book[v.bk - 1], v.ch, v.vs);
        BART.currentList = "Search";
        bart.listIndex = resultVerses.indexOf(vi);    // "." and "," step on from this result
        BART.titleBar.setListSelection();
        bart.bSetVerseListDrawerNeeded = true;
        BART.WriteOptions();
        closeFiles();
        BART.returnToMainView();
    }

    // One row per verse found: "Bbb c:v" and the verse's text with the hits marked
    private class ResultAdapter extends BaseAdapter {
        private final Typeface face;

        ResultAdapter(Typeface face) {
            this.face = face;
        }

        @Override
        public int getCount() {
            return resultVerses.size();
        }

        @Override
        public Object getItem(int position) {
            return resultVerses.get(position);
        }

        @Override
        public long getItemId(int position) {
            return resultVerses.get(position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView row = convertView instanceof TextView ? (TextView) convertView : new TextView(bart);
            int pad = (int) (6 * getResources().getDisplayMetrics().density);
            row.setPadding(pad, pad, pad, pad);
            row.setTextColor(Theme.colorText);
            row.setTextSize(TypedValue.COMPLEX_UNIT_PX, 16 * BART.verseListScaleFactor);
            row.setGravity(version.bRTL ? Gravity.RIGHT : Gravity.LEFT);
            if (face != null) row.setTypeface(face);
            row.setText(rowText(resultVerses.get(position)));
            return row;
        }
    }

    CharSequence rowText(int vi) {
        SpannableStringBuilder sb = new SpannableStringBuilder(version.getRefFromVerse(vi));
        sb.setSpan(new StyleSpan(Typeface.BOLD), 0, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        Verse v = Verse.getVerseFromCache(version, vi);
        for (int i = v.firstWd; i < v.lastWd; i++) {
            Word w = Word.getWordFromCache(version, i, vi);
            if (w.word == null || w.word.startsWith("\\") || w.directionMark != 0 || w.word.isEmpty()) continue;
            sb.append(' ');
            int start = sb.length();
            sb.append(Word.getFullWord(version, w));
            if (hitWords.contains(i))
                sb.setSpan(new BackgroundColorSpan(MainView.searchHiliteColor), start, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return sb;
    }
}
