package lksd.BART;

/**
 * What is displayed of a version: border, introductions, paragraphs, and the interlinear lines
 * under each word. One per version, kept in BART.interDisplayMap and saved with the options.
 */
public class InterDisplay {
    public boolean bDisplayBorder;
    public boolean bDisplayIntroductions;
    public boolean bDisplayParagraphs;
    public boolean bDisplayJustify;
    public boolean bDisplayInterlinear;
    public boolean bDisplayGloss;
    public boolean bDisplayTranslit;
    public boolean bDisplayStrongs;
    public boolean bDisplayParse;
    public boolean bDisplayWordRoot;

    public InterDisplay(boolean bDisplay) {
        bDisplayBorder = bDisplayIntroductions = bDisplayParagraphs = bDisplayJustify = bDisplay;
        bDisplayInterlinear = bDisplayGloss = bDisplayTranslit = bDisplayStrongs = bDisplayParse = bDisplayWordRoot = bDisplay;
    }

    // the display of the version, which everything shows until the user turns parts off
    public static InterDisplay getInterDisplay(String version) {
        InterDisplay interDisplay = BART.interDisplayMap.get(version);
        if (interDisplay == null) {
            interDisplay = new InterDisplay(true);
            interDisplay.bDisplayJustify = false;
            BART.interDisplayMap.put(version, interDisplay);
        }
        return interDisplay;
    }

    public static InterDisplay ensureValidInterDisplay(Version version) {
        return getInterDisplay(version.version);
    }
}
