package lksd.BART;

import android.view.View;
import java.io.File;
import java.io.RandomAccessFile;
import java.util.Map;

public class Version {
    public boolean altUrduAudioDontDownload;

    public boolean bBook;

    public boolean bDisplayGlyphs;

    public boolean bFullParsing;

    public boolean bHasBDB;

    public boolean bHasGloss;

    public boolean bHasOtherLangGloss;

    public boolean bHasSplashScreen;

    public boolean bHasStrongs;

    public boolean bLongWordIndexes;

    public boolean bNewHeadingFormat;

    public boolean bNewVerseFormat;

    public boolean bNoRefs;

    public String[] book;

    public Map<String,Integer> bookNameMap;

    public int[] bookToChap;

    public Map<String,Integer> bookToInx;

    public boolean bRTL;

    public boolean bVersionHasAudio;

    public int[] chapToVerse;

    public String fontFileName;

    public RandomAccessFile glosFile;

    public String glosLang;

    public RandomAccessFile glosOfstFile;

    public RandomAccessFile glosOtherLangFile;

    public RandomAccessFile glosOtherLangOfstFile;

    public Glossary glossary;

    public RandomAccessFile hdrFile;

    public RandomAccessFile highlightFile;

    public File interfaceFont;

    public String interfaceFontFileName;

    public MainView mainView;

    public int nbrBooks;

    public int nbrVerses;

    public Map<String,Reference> refBook;

    public RandomAccessFile verseFile;

    public String version;

    public File versionRoot;

    public Word[] wordCache;

    public int wordCacheHits;

    public int wordCacheMisses;

    public RandomAccessFile wordFile;

    public RandomAccessFile wordListFile;

    public RandomAccessFile wordListOfstFile;

    public int[] wordNbr;

    public RandomAccessFile wordOfstFile;

    public RandomAccessFile wordPtrFile;

    public RandomAccessFile wordSpacingFile;

    public RandomAccessFile wordToBaseFile;

    public int absVerseToAbsChap(int arg0) {
        return 0;
    }

    public void closeVersion() {
    }

    public void flushVerseCache() {
    }

    public void flushWordCache() {
    }

    public int getBookNbr(String arg0) {
        return 0;
    }

    public String getCurrentRef() {
        return null;
    }

    public String getFullWord(Word arg0) {
        return null;
    }

    public String getRefFromVerse(int arg0) {
        return null;
    }

    public String getStrippedWord(int arg0) {
        return null;
    }

    public int getStrippedWordInx(int arg0) {
        return 0;
    }

    public int getVerseFromRef() {
        return 0;
    }

    public int getVerseFromRef(String arg0) {
        return 0;
    }

    public Word getWordFromCache(int arg0, int arg1) {
        return null;
    }

    public void initBookNameMap() {
    }

    public boolean setVersion() {
        return false;
    }

    public void showSplashScreen() {
    }
}
