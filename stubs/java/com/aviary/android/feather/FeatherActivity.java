/*
 * Stand-in for the Aviary photo editor's FeatherActivity (a vendor SDK with its own UI, resources
 * and native code, not served by any Maven registry). It edits nothing: the image in the intent's
 * data is copied to the "output" path (left alone when that is the same file) and returned as the
 * result's data.
 */
package com.aviary.android.feather;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class FeatherActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Uri data = getIntent().getData();
		Uri output = getIntent().getParcelableExtra("output");
		try {
			File from = new File(data.getPath());
			File to = new File(output.getPath());
			if (!from.getCanonicalPath().equals(to.getCanonicalPath()))
				Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
			setResult(RESULT_OK, new Intent().setData(output));
		} catch (IOException e) {
			setResult(RESULT_CANCELED);
		}
		finish();
	}
}
