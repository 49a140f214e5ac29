package lksd.BART;

import java.util.HashMap;
import java.util.Map;

/**
 * The Bible's book abbreviations in their canonical order (Gen = 0 ... Rev = 65).
 */
public class BARTData {
    public static final String[] bookAbbreviations = {
            "Gen", "Exo", "Lev", "Num", "Deu", "Jos", "Jdg", "Rut", "1Sa", "2Sa", "1Ki", "2Ki",
            "1Ch", "2Ch", "Ezr", "Neh", "Est", "Job", "Psa", "Pro", "Ecc", "Sng", "Isa", "Jer",
            "Lam", "Ezk", "Dan", "Hos", "Jol", "Amo", "Oba", "Jon", "Mic", "Nam", "Hab", "Zep",
            "Hag", "Zec", "Mal",
            "Mat", "Mrk", "Luk", "Jhn", "Act", "Rom", "1Co", "2Co", "Gal", "Eph", "Php", "Col",
            "1Th", "2Th", "1Ti", "2Ti", "Tit", "Phm", "Heb", "Jas", "1Pe", "2Pe", "1Jn", "2Jn",
            "3Jn", "Jud", "Rev"};
    static Map<String, Integer> bookInx = new HashMap<>();

    public static void initBookInx() {
        for (int i = 0; i < bookAbbreviations.length; i++)
            bookInx.put(bookAbbreviations[i], i);
    }

    // index of the book in the canonical order, or -1 when it is not a Bible book
    public static int getAbsBookNameInx(String book) {
        Integer inx = bookInx.get(book);
        return inx == null ? -1 : inx;
    }

    public static boolean isBibleBookAbbreviation(String book) {
        return bookInx.containsKey(book);
    }
}
