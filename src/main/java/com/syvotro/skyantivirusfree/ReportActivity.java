/*
 * Shows the result of a scan kept in MainActivity's static state: a count of zero or less selects
 * a layout without a list, and any other count selects a list of detected entries. Each string in
 * MainActivity.detected_list is split on thum_key into file name, file path and virus name, stored
 * at the same index in three parallel lists that back the list adapter. Tapping a row opens a
 * dialog that tries to delete the file at that path and then drops the entry from all three lists.
 * Once the last entry is gone it calls MainActivity.reset_scan and relaunches itself.
 */
package com.syvotro.skyantivirusfree;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.util.ArrayList;

public class ReportActivity extends ListActivity {
	TextView show_virus_count_detected;
	ListView list_view_show_virus;
	Button btn_gohome;
	AlertDialog.Builder alertdialogBuilder;
	AlertDialog alertdialog;
	/**
	 * Parallel lists: index i of each holds part 0, 1 or 2 of detected entry i, so every removal
	 * must touch all three to keep rows aligned.
	 */
	ArrayList<String> filename;
	ArrayList<String> filepath;
	ArrayList<String> virusname;
	MyArrayAdapter myarrayadapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The layout chosen here has no count text or list, so filename and the other lists stay
		// null on this path.
		if (MainActivity.count_detected <= 0) {
			setContentView(R.layout.activiry_report_secure);
			
			// start - admob
			AdRequest adRequest = new AdRequest.Builder().build();
			AdView adView = (AdView) findViewById(R.id.adView);
			adView.loadAd(adRequest);
			// end - admob
			
		} else {
			setContentView(R.layout.activity_report);
			
			// start - admob
			AdRequest adRequest = new AdRequest.Builder().build();
			AdView adView = (AdView) findViewById(R.id.adView);
			adView.loadAd(adRequest);
			// end - admob
			
			show_virus_count_detected = (TextView) findViewById(R.id.show_virus_count_detected);
			show_virus_count_detected.setText(MainActivity.count_detected
					+ " "
					+ getString(R.string.report_virus_title_virus_detected));

			// ListActivity needs a ListView with the id android.R.id.list in the content view.
			list_view_show_virus = (ListView) findViewById(android.R.id.list);

			if (MainActivity.detected_list.size() > 0) {

				filename = new ArrayList<String>();
				filepath = new ArrayList<String>();
				virusname = new ArrayList<String>();

				// Each entry must split into at least three parts: for name, key, path, key and
				// virus name, parts 0, 1 and 2 go to the three lists.
				for (int i = 0; i < MainActivity.detected_list.size(); i++) {
					String[] thum = MainActivity.detected_list.get(i)
							.split(MainActivity.thum_key);
					filename.add(thum[0]);
					filepath.add(thum[1]);
					virusname.add(thum[2]);
				}
				// The adapter is built over the filename list itself, so removing from that list
				// changes the row count the adapter reports.
				myarrayadapter = new MyArrayAdapter(this, filename);
				setListAdapter(myarrayadapter);
			}
		}
		// Both layouts must contain btn_gohome, because it is looked up after either branch.
		btn_gohome = (Button) findViewById(R.id.btn_gohome);
		btn_gohome.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent go = new Intent(ReportActivity.this, MainActivity.class);
				startActivity(go);
			}
		});
	}

	// ===== start - onListItemClick =====

	@Override
	protected void onListItemClick(ListView l, View v, final int position,
			long id) {
		// position is final so the dialog's button listener can still read it after this method
		// returns.
		super.onListItemClick(l, v, position, id);
		alertdialogBuilder = new AlertDialog.Builder(this);
		alertdialogBuilder
				.setTitle(getString(R.string.report_dialog_delete_title))
				.setMessage(
						getString(R.string.report_dialog_delete_filename)
								+ " : " + filename.get(position) + "\n\n"
								+ getString(R.string.report_dialog_delete_filpath)
								+ " : " + filepath.get(position) + "\n\n"
								+ getString(R.string.report_dialog_delete_virusname)
								+ " : " + virusname.get(position))
				.setIcon(R.drawable.ic_delete)
				.setPositiveButton(
						getString(R.string.report_dialog_btn_confirm),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// The delete result only chooses which toast is shown; the entry
								// is removed from the lists either way.
								File file = new File(filepath.get(position));
								boolean deleted = file.delete();
								if (deleted) {
									Toast.makeText(
											ReportActivity.this,
											getString(R.string.report_dialog_toast_delete_success),
											Toast.LENGTH_SHORT).show();
								} else {
									Toast.makeText(
											ReportActivity.this,
											getString(R.string.report_dialog_toast_delete_fail),
											Toast.LENGTH_SHORT).show();

								}
								// Removing at position shifts later rows down, e.g. with three
								// entries, removing index 1 moves the old index 2 to 1 in every
								// list.
								filename.remove(position);
								filepath.remove(position);
								virusname.remove(position);
								show_virus_count_detected.setText(filename
										.size()
										+ " "
										+ getString(R.string.report_virus_title_virus_detected));

								myarrayadapter.notifyDataSetChanged();
								// When no entries remain, the scan state is reset and the activity
								// restarts with its own intent, so onCreate runs again.
								if (filename.size() == 0) {
									MainActivity.reset_scan();								
									finish();
									startActivity(getIntent());
								}

							}
						})
				.setNegativeButton(getString(R.string.report_dialog_btn_ignore),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
							}
						});

		alertdialog = alertdialogBuilder.create();
		alertdialog.show();
	}

	// ===== end - onListItemClick =====

	// ===== start - Menu =====

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.menu_rate) {
			try {
				// The market URI is tried first; if starting it throws, the activity falls back to
				// the web link in MainActivity.app_link.
				Intent rate = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="+MainActivity.package_name));
				startActivity(rate);
			}catch (Exception e) {
				Intent rate = new Intent(Intent.ACTION_VIEW, Uri.parse(MainActivity.app_link));
				startActivity(rate);
			}			
			return true;
			
		} else if (id == R.id.menu_info) {
			// A failure to open the info link is ignored, and the item falls through to the
			// superclass result instead of returning true.
			try {
				Intent menu = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.menu_info_link)));
				startActivity(menu);
			} catch (Exception e) {

			}

		}
		return super.onOptionsItemSelected(item);

	}

	// ===== end - Menu =====

	// ===== start - MyArrayAdapter =====

	class MyArrayAdapter extends ArrayAdapter<String> {
		Context context;
		ArrayList<String> objects;
		TextView show_virus_file_name;
		TextView show_virus_name;

		public MyArrayAdapter(Context context, ArrayList<String> objects) {
			super(context, R.layout.listview_virus, objects);

			this.context = context;
			this.objects = objects;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			// A new row is inflated on every call and convertView is not reused; the texts come
			// from the outer filename and virusname lists at the same position.
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View v = inflater.inflate(R.layout.listview_virus, parent, false);

			show_virus_file_name = (TextView) v
					.findViewById(R.id.show_virus_file_name);
			show_virus_file_name.setText(filename.get(position));

			show_virus_name = (TextView) v.findViewById(R.id.show_virus_name);
			show_virus_name.setText(virusname.get(position));

			return v;
		}
	}
	
	// ===== end - MyArrayAdapter =====

}
