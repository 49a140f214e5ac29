package lksd.BART;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.logging.Level;

/**
 * The flags of a version that a download needs before the version is opened, read from the
 * key=value lines after the first line of its <V>Version.txt (for example "Book=true" or
 * "NewVerseFormat=true"). A version that is not on the device yet has both flags false.
 */
public class VersionInfo {
    public boolean bBook;

    public boolean bNewVerseFormat;

    public VersionInfo(String abbrev) {
        File folder = BART.BARTActivity.getVersionFolder(abbrev + "Version.txt");
        if (folder == null)
            return;
        try (BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(new File(folder, abbrev + "Version.txt")), "UTF-8"))) {
            br.readLine(); // line 1 is the code, date and full name
            String line;
            while ((line = br.readLine()) != null) {
                // Flags may stand one to a line or several on a line separated by spaces.
                for (String flag : line.trim().split("\\s+")) {
                    if (flag.equals("Book=true"))
                        bBook = true;
                    else if (flag.equals("NewVerseFormat=true"))
                        bNewVerseFormat = true;
                }
            }
        } catch (IOException e) {
            BART.debug("VersionInfo", "Cannot read " + abbrev + "Version.txt: " + e, Level.WARNING);
        }
    }
}
