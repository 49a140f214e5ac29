package lksd.BART;

public class chooseGlossLanguage {
    public static void chooseGlossLanguage() {
    }
}
