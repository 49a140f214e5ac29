package lksd.BART;

import java.util.ArrayList;

public class Glossary {
    public ArrayList<Integer> entry(String arg0) {
        return null;
    }

    public boolean exists(String arg0) {
        return false;
    }

    public ArrayList<String> getFuzzyEntries(String arg0) {
        return null;
    }

    public boolean hasGlossary() {
        return false;
    }
}
