/*
 * Lets the user browse the file system from a starting folder through a chain of list dialogs, and
 * reports the chosen file to the registered listeners. Each showDialog builds the rows for
 * currentPath. Tapping a folder or ".." moves currentPath there and opens a new dialog. Tapping a
 * file calls the listeners in the order they were added.
 */
package com.syvotro.skyantivirusfree;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FileDialog {
	private static final String PARENT_DIR = "..";
	private final Activity activity;
	private final List<FileSelectedListener> fileListeners = new ArrayList<FileSelectedListener>();
	private File currentPath;

	public interface FileSelectedListener {
		void fileSelected(File file);
	}

	public FileDialog(Activity activity, File path) {
		this.activity = activity;
		this.currentPath = path;
	}

	public void addFileListener(FileSelectedListener listener) {
		fileListeners.add(listener);
	}

	public void showDialog() {
		// ".." where there is a parent, then the folders, then the files
		final List<String> names = new ArrayList<String>();
		if (currentPath.getParentFile() != null) {
			names.add(PARENT_DIR);
		}
		// listFiles gives null for a path that is not a readable folder, which leaves only the
		// ".." row, or no rows at the root.
		File[] files = currentPath.listFiles();
		if (files != null) {
			// Sorting first and then taking folders before files gives rows such as "..", "sub",
			// "eicar.com".
			Arrays.sort(files);
			for (File file : files) {
				if (file.isDirectory()) {
					names.add(file.getName());
				}
			}
			for (File file : files) {
				if (!file.isDirectory()) {
					names.add(file.getName());
				}
			}
		}

		new AlertDialog.Builder(activity)
				.setTitle(currentPath.getPath())
				.setItems(names.toArray(new String[names.size()]),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Each dialog's listener holds its own names list, so the index
								// stays right after currentPath moves on.
								String name = names.get(which);
								File chosen = PARENT_DIR.equals(name) ? currentPath
										.getParentFile() : new File(currentPath, name);
								if (chosen.isDirectory()) {
									currentPath = chosen;
									showDialog();
								} else {
									for (FileSelectedListener listener : fileListeners) {
										listener.fileSelected(chosen);
									}
								}
							}
						}).show();
	}
}
