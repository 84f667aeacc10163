package net.bgreco;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;

/**
 * Stand-in for the folder picker library's activity (no registry serves it): browses the folders
 * below external storage; a tap opens one, "Choose this folder" returns RESULT_OK with the path
 * in the extra "chosenDir".
 */
public class DirectoryPicker extends ListActivity {

	private File dir;
	private final ArrayList<File> folders = new ArrayList<File>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Button choose = new Button(this);
		choose.setText("Choose this folder");
		choose.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setResult(RESULT_OK, new Intent().putExtra("chosenDir", dir.getPath()));
				finish();
			}
		});
		getListView().addHeaderView(choose);
		show(Environment.getExternalStorageDirectory());
	}

	private void show(File folder) {
		dir = folder;
		setTitle(folder.getPath());
		folders.clear();
		File[] found = folder.listFiles(new FileFilter() {
			public boolean accept(File f) {
				return f.isDirectory();
			}
		});
		ArrayList<String> names = new ArrayList<String>();
		for (int i = 0; found != null && i < found.length; i++) {
			folders.add(found[i]);
			names.add(found[i].getName());
		}
		setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// position 0 is the choose button
		if (position > 0)
			show(folders.get(position - 1));
	}
}
