package lksd.BART;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;

/**
 * "Bluetooth Transfer" (main menu), shown as a dialog: the app itself (its installed package file)
 * and each installed version (the files of its folder), one row each. A tap hands the row's files
 * to the system's Bluetooth share (ACTION_SEND, ACTION_SEND_MULTIPLE for several files), through
 * the app's FileProvider as ShareImageView does; when Bluetooth is off, the user is first asked to
 * turn it on, and the files go once it is on (onActivityResult).
 */
public class BlueTooth extends Activity {
	static final String BLUETOOTH_PACKAGE = "com.android.bluetooth";
	static final int REQUEST_ENABLE = 1;
	private ArrayList<File> pending;	// the files to send once Bluetooth is on

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setResult(RESULT_CANCELED);
		// The statics do not outlive the process, so a restored activity has nothing to list
		if (BART.BARTActivity == null || BART.versionName == null) {
			finish();
			return;
		}
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		int pad = (int) (8 * getResources().getDisplayMetrics().density);
		LinearLayout layout = Theme.makeTitledLayout(this, "Bluetooth Transfer", pad);

		List<String> rows = new ArrayList<>();
		rows.add(BART.appName + " app");
		rows.addAll(Arrays.asList(BART.BARTActivity.getFullVersionList()));
		ListView list = new ListView(this);
		list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, rows) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				TextView row = (TextView) super.getView(position, convertView, parent);
				row.setTextColor(Theme.colorText);
				return row;
			}
		});
		list.setOnItemClickListener((parent, view, position, id) -> send(position == 0 ? appFiles() : versionFiles(BART.versionName[position - 1])));
		layout.addView(list);
		setContentView(layout);
	}

	// The installed package, copied where the FileProvider hands files out (ShareImageView's share folder)
	private ArrayList<File> appFiles() {
		File folder = new File(getExternalCacheDir() != null ? getExternalCacheDir() : getCacheDir(), "share");
		folder.mkdirs();
		File apk = new File(getApplicationInfo().sourceDir), copy = new File(folder, Strings.getString("apk_name"));
		try {
			Files.copy(apk.toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
		} catch (IOException e) {
			BART.debug(BlueTooth.class.getName() + " appFiles", "Cannot copy " + apk + ": " + e, Level.WARNING);
			BART.msg("Unable to read " + apk.getName());
			return null;
		}
		return new ArrayList<>(List.of(copy));
	}

	// The files of a version, as its folder holds them; null, after a message, when one cannot be read
	private ArrayList<File> versionFiles(String version) {
		File folder = BART.BARTActivity.getVersionFolder(version + "Version.txt");
		ArrayList<File> files = folder == null ? new ArrayList<>() : VersionFileManagement.versionFiles(folder, version);
		for (File f : files)
			if (!f.canRead()) {
				BART.msg("Unable to read " + f.getName());
				return null;
			}
		if (files.isEmpty())
			BART.msg("Unable to read " + version + "Version.txt");
		return files.isEmpty() ? null : files;
	}

	private void send(ArrayList<File> files) {
		if (files == null)
			return;
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		if (adapter != null && !adapter.isEnabled()) {
			pending = files;
			startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), REQUEST_ENABLE);
			return;
		}
		share(files);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_ENABLE && resultCode == RESULT_OK && pending != null)
			share(pending);
		pending = null;
	}

	// Hands the files to the Bluetooth share
	private void share(ArrayList<File> files) {
		ArrayList<Uri> uris = new ArrayList<>();
		try {
			for (File f : files)
				uris.add(FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", f));
			Intent intent = new Intent(uris.size() == 1 ? Intent.ACTION_SEND : Intent.ACTION_SEND_MULTIPLE);
			intent.setType(files.get(0).getName().endsWith(".apk") ? "application/vnd.android.package-archive" : "application/octet-stream");
			if (uris.size() == 1)
				intent.putExtra(Intent.EXTRA_STREAM, uris.get(0));
			else
				intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
			intent.setPackage(BLUETOOTH_PACKAGE);
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			startActivity(intent);
		} catch (IllegalArgumentException | ActivityNotFoundException e) {
			BART.debugExceptionWithStackTrace("BlueTooth.share", e);
			BART.msg("Unable to send " + files.get(0).getName());
		}
	}
}
