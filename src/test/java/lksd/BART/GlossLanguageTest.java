package lksd.BART;

import static org.junit.Assert.*;

import android.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.RandomAccessFile;
import java.nio.file.Files;

import stubs.SampleVersions;

@RunWith(RobolectricTestRunner.class)
public class GlossLanguageTest {
    @Test
    public void aChosenGlossLanguageReplacesTheHebrewGlossesAndIsSaved() throws Exception {
        File folder = Device.appFolder();
        SampleVersions.write(folder, "HEB");
        try (FileWriter fw = new FileWriter(new File(folder, "HEBVersion.txt"), true)) {
            fw.write("HasOtherLangGloss=true\n");
        }
        // a Spanish gloss per word: entry k of the offsets is where word k+1's gloss starts
        int words;
        try (RandomAccessFile verses = new RandomAccessFile(new File(folder, "HEBVerse"), "r")) {
            verses.seek(verses.length() - 4);
            words = verses.readInt();
        }
        try (DataOutputStream glos = new DataOutputStream(new FileOutputStream(new File(folder, "HEBGlosSpanish")));
             DataOutputStream ofst = new DataOutputStream(new FileOutputStream(new File(folder, "HEBGlosSpanishOfst")))) {
            for (int p = 0; p < words; p++) {
                glos.writeUTF("es" + p);
                ofst.writeInt(glos.size());
            }
        }
        Device.writeOptions("VersionNames=HEB", "Version=HEB", "VersionLower=HEB", "CurrentVerse=Gen 1:1", "LastUpdate=" + System.currentTimeMillis());
        Device.start();
        Version heb = BART.mainView.version;
        String english = heb.getWordFromCache(1, 0).gloss;

        chooseGlossLanguage.chooseGlossLanguage();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(2, dialog.getListView().getCount());       // English and Spanish
        org.robolectric.Shadows.shadowOf(dialog).clickOnItem(1);
        Device.idle(100);

        assertEquals("es1", heb.getWordFromCache(1, 0).gloss);
        assertTrue(Files.readAllLines(new File(folder, "BART.opt").toPath()).contains("CurrentHebrewGlossLanguage=Spanish"));

        chooseGlossLanguage.chooseGlossLanguage();
        org.robolectric.Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals(english, heb.getWordFromCache(1, 0).gloss);
    }
}
