package lksd.BART;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Build;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.logging.Level;

/**
 * "Share ... as image" screen (currentView 20). The constructor builds the view tree and installs
 * it as the activity's content, like the other screens; Back in BART.onKeyUp puts the main layout
 * back. The picture is drawn on a Bitmap ShareImageTargetWidth pixels wide from the BART.ShareImage*
 * settings, which ReadOptions/WriteOptions keep on the ShareImage= line, so every change here is
 * written at once.
 *
 * The activity results come back through BART: PICK_IMAGE gives setBackgroundImage(uri), the
 * document created for Save (REQUEST_WRITE_FILE_SAVE) gives doSaveImage(uri). Below Android 10
 * writing needs WRITE_EXTERNAL_STORAGE, asked for with REQUEST_WRITE_MEDIA_SHARE /
 * REQUEST_WRITE_MEDIA_SAVE, whose grants call doShare / doSave.
 */
public class ShareImageView extends View {
	// Colours the text and background buttons step through
	static final int[] colors = {Color.BLACK, Color.WHITE, Color.DKGRAY, 0xff1a3d7c, 0xff7c1a1a, 0xff2e6b2e, 0xfff2e6c8};

	private final BART bart;
	private final Version version;
	private final String ref;
	private final String text;
	private ImageView preview;
	private Bitmap bitmap;

	public ShareImageView(BART bart, Version version, String ref, int firstWord, int lastWord) {
		super(bart);
		this.bart = bart;
		this.version = version;
		this.ref = ref;
		this.text = getText(firstWord, lastWord);
		BART.debug("ShareImageView", "Sharing " + ref + ": " + text, Level.INFO);
		buildScreen();
	}

	/**
	 * The words firstWord..lastWord (both included). A single word in a translation stands for its
	 * whole verse, as the menu row "Share <ref> as image" says.
	 */
	private String getText(int firstWord, int lastWord) {
		int vn = version.getVerseFromRef(ref);
		if (vn < 0)
			vn = 0;
		Verse verse = Verse.getVerseFromCache(version, vn);
		if (!version.bBook && firstWord == lastWord) {
			firstWord = verse.firstWd;
			lastWord = verse.lastWd - 1;
		}
		StringBuilder sb = new StringBuilder();
		for (int wd = firstWord; wd <= lastWord; wd++) {
			// lastWd is exclusive: past it the word belongs to the next verse
			while (wd >= verse.lastWd && vn + 1 < version.nbrVerses)
				verse = Verse.getVerseFromCache(version, ++vn);
			Word w = version.getWordFromCache(wd, vn);
			// Markup words and direction marks are not text
			if (w.word.startsWith("\\") || w.directionMark != 0)
				continue;
			sb.append(version.getFullWord(w)).append(' ');
		}
		return sb.toString().trim();
	}

	private void buildScreen() {
		float density = getResources().getDisplayMetrics().density;
		int pad = (int) (6 * density);
		LinearLayout layout = new LinearLayout(bart);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setBackgroundColor(Theme.colorBackground);

		TextView title = new TextView(bart);
		title.setText("Share " + ref + " as image");
		title.setTextColor(Theme.colorText);
		title.setTextSize(18);
		title.setGravity(Gravity.CENTER);
		title.setPadding(pad, pad, pad, pad);
		layout.addView(title);

		preview = new ImageView(bart);
		preview.setAdjustViewBounds(true);
		preview.setScaleType(ImageView.ScaleType.FIT_CENTER);
		preview.setPadding(pad, 0, pad, pad);

		LinearLayout settings = new LinearLayout(bart);
		settings.setOrientation(LinearLayout.HORIZONTAL);
		settings.addView(button("A-", v -> setTextScale(BART.ShareImageTextScaleFactor - 0.1f)));
		settings.addView(button("A+", v -> setTextScale(BART.ShareImageTextScaleFactor + 0.1f)));
		settings.addView(button("Text colour", v -> {
			BART.ShareImageTextColor = nextColor(BART.ShareImageTextColor);
			BART.ShareImageRefTextColor = BART.ShareImageTextColor;
			settingChanged();
		}));
		settings.addView(button("Colour", v -> {
			// A colour replaces a picked background image
			BART.ShareImageBkgdColor = nextColor(BART.ShareImageBkgdColor);
			BART.ShareImageBkgdImagePath = "";
			settingChanged();
		}));

		LinearLayout checks = new LinearLayout(bart);
		checks.setOrientation(LinearLayout.HORIZONTAL);
		checks.addView(check("Centered", BART.ShareImageTextCentered, on -> BART.ShareImageTextCentered = on));
		checks.addView(check("Border", BART.bShareImageUseBorder, on -> BART.bShareImageUseBorder = on));
		checks.addView(check("Shadow", BART.ShareImageTextShadow, on -> BART.ShareImageTextShadow = BART.ShareImageRefShadow = on));

		LinearLayout actions = new LinearLayout(bart);
		actions.setOrientation(LinearLayout.HORIZONTAL);
		actions.addView(button("Background", v -> pickBackground()));
		actions.addView(button("Save", v -> {
			// A document needs no permission; before Android 10 the picture goes to the app's folder
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
				intent.addCategory(Intent.CATEGORY_OPENABLE);
				intent.setType("image/png");
				intent.putExtra(Intent.EXTRA_TITLE, fileName());
				bart.startActivityForResult(intent, BART.REQUEST_WRITE_FILE_SAVE);
			} else if (bart.askPermission(BART.REQUEST_WRITE_MEDIA_SAVE, Manifest.permission.WRITE_EXTERNAL_STORAGE))
				doSave();
		}));
		actions.addView(button("Share", v -> {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
					|| bart.askPermission(BART.REQUEST_WRITE_MEDIA_SHARE, Manifest.permission.WRITE_EXTERNAL_STORAGE))
				doShare();
		}));

		LinearLayout inner = new LinearLayout(bart);
		inner.setOrientation(LinearLayout.VERTICAL);
		inner.addView(preview);
		inner.addView(settings);
		inner.addView(checks);
		ScrollView sv = new ScrollView(bart);
		sv.addView(inner);
		layout.addView(sv, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
		layout.addView(actions);

		redraw();
		bart.setContentView(layout);
	}

	private Button button(String label, View.OnClickListener listener) {
		Button b = new Button(bart);
		b.setText(label);
		b.setOnClickListener(listener);
		b.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		return b;
	}

	private interface Setter {
		void set(boolean on);
	}

	private CheckBox check(String label, boolean on, Setter setter) {
		CheckBox cb = new CheckBox(bart);
		cb.setText(label);
		cb.setTextColor(Theme.colorText);
		cb.setChecked(on);
		cb.setOnCheckedChangeListener((b, checked) -> {
			setter.set(checked);
			settingChanged();
		});
		cb.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		return cb;
	}

	private static int nextColor(int color) {
		for (int i = 0; i < colors.length; i++)
			if (colors[i] == color)
				return colors[(i + 1) % colors.length];
		return colors[0];
	}

	private void setTextScale(float scale) {
		BART.ShareImageTextScaleFactor = Math.max(0.3f, Math.min(scale, 4f));
		settingChanged();
	}

	private void settingChanged() {
		BART.WriteOptions();
		redraw();
	}

	private void redraw() {
		bitmap = makeBitmap();
		preview.setImageBitmap(bitmap);
	}

	private void pickBackground() {
		Intent intent = new Intent(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ?
				Intent.ACTION_OPEN_DOCUMENT : Intent.ACTION_GET_CONTENT);
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		intent.setType("image/*");
		bart.startActivityForResult(intent, BART.PICK_IMAGE);
	}

	/**
	 * The picture, ShareImageTargetWidth wide. A background image is scaled to that width and keeps
	 * its proportions; without one the height fits the text on ShareImageBkgdColor. With the border
	 * the text sits on a light panel, so that it stays readable on any background.
	 */
	Bitmap makeBitmap() {
		int width = Math.max(BART.ShareImageTargetWidth, 64);
		Bitmap bkgd = BART.ShareImageBkgdImagePath.isEmpty() ? null : BitmapFactory.decodeFile(BART.ShareImageBkgdImagePath);

		float textSize = width / 18f * BART.ShareImageTextScaleFactor;
		float margin = width / 16f;
		int left = (int) (margin + BART.ShareImageTextLeftMargin);
		int textWidth = Math.max(width - left - (int) (margin + BART.ShareImageTextRightMargin), 16);
		TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
		paint.setTextSize(textSize);
		paint.setColor(BART.ShareImageTextColor);
		if (BART.ShareImageTextShadow)
			paint.setShadowLayer(textSize / 8, textSize / 16, textSize / 16, BART.ShareImageTextShadowColor);
		// The line height setting 0.5 (its default) gives single spacing
		StaticLayout layout = new StaticLayout(text, paint, textWidth,
				BART.ShareImageTextCentered ? Layout.Alignment.ALIGN_CENTER : Layout.Alignment.ALIGN_NORMAL,
				0.5f + BART.ShareImageLineHeightScaleFactor, 0, false);

		TextPaint refPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
		refPaint.setTextSize(textSize * 0.7f * BART.ShareImageRefScaleFactor);
		refPaint.setColor(BART.ShareImageRefTextColor);
		if (BART.ShareImageRefShadow)
			refPaint.setShadowLayer(textSize / 8, textSize / 16, textSize / 16, BART.ShareImageRefShadowColor);
		String refText = ref + " (" + version.version + ")";
		float refHeight = refPaint.getFontSpacing();

		int height = bkgd != null ? Math.max(bkgd.getHeight() * width / bkgd.getWidth(), 16)
				: (int) (layout.getHeight() + refHeight + 3 * margin);
		Bitmap bm = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bm);
		canvas.drawColor(BART.ShareImageBkgdColor);
		if (bkgd != null)
			canvas.drawBitmap(Bitmap.createScaledBitmap(bkgd, width, height, true), 0, 0, null);

		float top = (height - layout.getHeight() - refHeight) / 2 + BART.ShareImageTextVerticalOfst;
		if (BART.bShareImageUseBorder) {
			Paint panel = new Paint(Paint.ANTI_ALIAS_FLAG);
			panel.setColor(0xd0ffffff);
			canvas.drawRoundRect(new RectF(left - margin / 2, top - margin / 2, left + textWidth + margin / 2,
					top + layout.getHeight() + refHeight + margin / 2), margin / 3, margin / 3, panel);
		}
		canvas.save();
		canvas.translate(left, top);
		layout.draw(canvas);
		canvas.restore();
		// A reference position of -1 puts the reference at the right under the text
		float refX = BART.ShareImageRefXPosn >= 0 ? BART.ShareImageRefXPosn : left + textWidth - refPaint.measureText(refText);
		float refY = BART.ShareImageRefYPosn >= 0 ? BART.ShareImageRefYPosn : top + layout.getHeight() + refHeight - refPaint.descent();
		canvas.drawText(refText, refX, refY, refPaint);
		return bm;
	}

	private String fileName() {
		return (ref + " " + version.version).replaceAll("[^A-Za-z0-9]+", "_") + ".png";
	}

	private boolean writePng(OutputStream os) throws java.io.IOException {
		try {
			return bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
		} finally {
			os.close();
		}
	}

	/**
	 * Saves the picture in the app's folder (before Android 10, once writing is allowed).
	 */
	public void doSave() {
		File file = new File(BART.root, fileName());
		try {
			if (writePng(new FileOutputStream(file)))
				BART.msg("Saved " + file.getPath());
		} catch (Exception e) {
			BART.debugExceptionWithStackTrace("ShareImageView.doSave", e);
			BART.msg("Unable to save " + file.getPath());
		}
	}

	/**
	 * Writes the picture to the document the user created for Save.
	 */
	public void doSaveImage(Uri uri) {
		try {
			OutputStream os = bart.getContentResolver().openOutputStream(uri);
			if (os != null && writePng(os))
				BART.msg("Saved image");
		} catch (Exception e) {
			BART.debugExceptionWithStackTrace("ShareImageView.doSaveImage", e);
			BART.msg("Unable to save image");
		}
	}

	/**
	 * Writes the picture to a file in the app's cache and offers it to other apps. The file is
	 * reached through the app's FileProvider, since a file: Uri may not leave the app.
	 */
	public void doShare() {
		File folder = new File(bart.getExternalCacheDir() != null ? bart.getExternalCacheDir() : bart.getCacheDir(), "share");
		folder.mkdirs();
		File file = new File(folder, fileName());
		try {
			writePng(new FileOutputStream(file));
			Uri uri = FileProvider.getUriForFile(bart, bart.getPackageName() + ".fileprovider", file);
			Intent sendIntent = new Intent(Intent.ACTION_SEND);
			sendIntent.putExtra(Intent.EXTRA_STREAM, uri);
			sendIntent.putExtra(Intent.EXTRA_TEXT, ref + " (" + version.version + ")");
			sendIntent.setType("image/png");
			sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			bart.startActivity(Intent.createChooser(sendIntent, null));
		} catch (Exception e) {
			BART.debugExceptionWithStackTrace("ShareImageView.doShare", e);
			BART.msg("Unable to share image");
		}
	}

	/**
	 * Uses the picked image as background, or none when uri is null. The image is copied to the
	 * app's folder and its path kept in ShareImageBkgdImagePath, so that it lasts beyond the
	 * permission the picker gave; a Uri of that file itself is only reloaded.
	 */
	public void setBackgroundImage(Uri uri) {
		if (uri == null) {
			BART.ShareImageBkgdImagePath = "";
			settingChanged();
			return;
		}
		File file = new File(BART.root, "ShareImageBkgd");
		if (!("file".equals(uri.getScheme()) && file.getPath().equals(uri.getPath()))) {
			try (InputStream is = bart.getContentResolver().openInputStream(uri);
				 OutputStream os = new FileOutputStream(file)) {
				byte[] buf = new byte[8192];
				int n;
				while ((n = is.read(buf)) > 0)
					os.write(buf, 0, n);
			} catch (Exception e) {
				BART.debugExceptionWithStackTrace("ShareImageView.setBackgroundImage", e);
				file.delete();
			}
		}
		// Only an image that decodes replaces the background
		if (BitmapFactory.decodeFile(file.getPath()) == null) {
			BART.msg("Unable to read image");
			return;
		}
		BART.ShareImageBkgdImagePath = file.getPath();
		settingChanged();
	}
}
