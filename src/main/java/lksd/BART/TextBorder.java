package lksd.BART;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.widget.LinearLayout;

import java.io.File;
import java.util.logging.Level;

/**
 * The frame around a text pane. A version may bring a border picture (<V>Border in its folder);
 * while InterDisplay.bDisplayBorder is on for the version, the picture is drawn stretched over
 * the pane and the text sits inside it.
 */
public class TextBorder extends LinearLayout {
    public TextBorder(BART activity) {
        super(activity);
        setWillNotDraw(false);
    }

    /** The version's border picture, or null when it has none */
    public File borderFile;

    private Bitmap borderBitmap;

    /** Where the version's border picture is, whether or not it exists */
    public File getBorderFile(Version version) {
        return new File(version.versionRoot != null ? version.versionRoot : BART.root, version.version + "Border");
    }

    /** Shows the version's border, if it has one and borders are on for it */
    public void setBorder(Version version) {
        File file = getBorderFile(version);
        borderFile = file.exists() ? file : null;
        borderBitmap = null;
        if (borderFile != null && InterDisplay.ensureValidInterDisplay(version).bDisplayBorder) {
            borderBitmap = BitmapFactory.decodeFile(borderFile.getPath());
            if (borderBitmap == null)
                BART.debug(TextBorder.class.getName() + " setBorder", "Cannot read border " + borderFile, Level.WARNING);
        }
        // The text keeps clear of the frame
        int pad = borderBitmap == null ? 0 : (int) (24 * getResources().getDisplayMetrics().density);
        setPadding(pad, pad, pad, pad);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(Theme.colorBackground);
        if (borderBitmap != null)
            canvas.drawBitmap(borderBitmap, null, new Rect(0, 0, getWidth(), getHeight()), null);
    }
}
