package lksd.BART;

import android.widget.LinearLayout;
import java.io.File;

public class TextBorder extends LinearLayout {
    public TextBorder(BART arg0) {
        super(arg0);
    }

    public File borderFile;

    public File getBorderFile(Version arg0) {
        return null;
    }

    public void setBorder(Version arg0) {
    }
}
