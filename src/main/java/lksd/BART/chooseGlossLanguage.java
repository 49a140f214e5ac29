package lksd.BART;

import android.app.AlertDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.logging.Level;

/**
 * Lets the user choose the language of the Hebrew glosses (a tap on a gloss line): English, or
 * any language whose gloss files <V>Glos<Lang> and <V>Glos<Lang>Ofst the version brings. The
 * choice is BART.currentHebrewGlossLanguage, saved with the options.
 */
public class chooseGlossLanguage {
    public static void chooseGlossLanguage() {
        final MainView mv = (!BART.bSplitLayout || BART.bLastTouchedMain) ? BART.mainView : BART.mainViewLower;
        final Version version = mv.version;

        final ArrayList<String> languages = new ArrayList<>();
        languages.add("English");
        String[] files = version.bHasOtherLangGloss && version.versionRoot != null ? version.versionRoot.list() : null;
        if (files != null)
            for (String name : files) {
                String prefix = version.version + "Glos";
                if (name.startsWith(prefix) && name.endsWith("Ofst") && name.length() > prefix.length() + 4) {
                    String language = name.substring(prefix.length(), name.length() - 4);
                    if (new File(version.versionRoot, prefix + language).exists()) languages.add(language);
                }
            }

        new AlertDialog.Builder(BART.BARTActivity)
                .setTitle("Gloss language")
                .setItems(languages.toArray(new String[0]), (dialog, which) -> {
                    BART.currentHebrewGlossLanguage = languages.get(which);
                    BART.debug("chooseGlossLanguage", "Gloss language " + BART.currentHebrewGlossLanguage, Level.INFO);
                    // setVersion opens the chosen language's gloss files; the words are read again
                    version.setVersion();
                    version.flushWordCache();
                    version.flushVerseCache();
                    mv.setVerse = true;
                    mv.reDraw();
                    BART.WriteOptions();
                })
                .show();
    }
}
