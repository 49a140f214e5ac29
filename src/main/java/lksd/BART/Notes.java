package lksd.BART;

import java.util.ArrayList;

public class Notes {
    public static void CreateList(ArrayList<String> arg0) {
    }

    public static boolean hasNote(String arg0) {
        return false;
    }

    public static void ReadNotes() {
    }
}
