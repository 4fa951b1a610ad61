package jp.branotix.nobapp.soundanalyzer;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AboutActivity extends AppCompatActivity {
    private KeyValue createEntry(String k, String v) {
        return new KeyValue(k, v);
    }

    /**
     * Always returns a string: "Version " plus the package's versionName, or a fixed message if
     * the package manager cannot find this app's own package.
     */
    private String getVersionString() {
        PackageManager pacMan = getPackageManager();
        PackageInfo pacInfo;
        try {
            pacInfo = pacMan.getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            return "Cannot get the package infoRes";
        }
        return "Version " + pacInfo.versionName;
    }

    private void populateList() {
        List<Map<String, String>> data = new ArrayList<>();
        // The version string is fetched twice, once as the summary and once, after the app name
        // and a space, as the content. With versionName "1.2" the summary is "Version 1.2". Since
        // the content has no recognised prefix, tapping the row shows it in a dialog.
        data.add(createRow(getString(R.string.about_version_info_title), getVersionString(),
                getString(R.string.app_name) + ' ' + getVersionString()));
        data.add(createRow(getString(R.string.about_changelog_title),
                getString(R.string.about_changelog_summary),
                getString(R.string.about_changelog_content)));
        data.add(createRow(getString(R.string.about_license_title),
                getString(R.string.about_license_summary),
                getString(R.string.about_license_content)));
        data.add(createRow(getString(R.string.about_privacy_policy_title),
                getString(R.string.about_privacy_policy_summary),
                getString(R.string.about_privacy_policy_content)));
        data.add(createRow(getString(R.string.about_copyright_title),
                getString(R.string.about_copyright_summary),
                getString(R.string.about_copyright_content)));
        data.add(createRow(getString(R.string.about_contact_title),
                getString(R.string.about_contact_summary),
                getString(R.string.about_contact_content)));
        // Only the "title" and "summary" keys are bound to text1 and text2; "content" stays in the
        // map for the click handler.
        SimpleAdapter adapter = new SimpleAdapter(this, data,
                android.R.layout.simple_list_item_2,
                new String[]{"title", "summary"},
                new int[]{android.R.id.text1, android.R.id.text2});
        ListView listView = findViewById(R.id.aboutList);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @SuppressWarnings("unchecked")
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The cast holds because every item in data is a HashMap built by createRow. A row
                // whose content is null does nothing when tapped.
                HashMap<String, String> entry = (HashMap<String, String>) parent.getItemAtPosition(position);
                String content = entry.get("content");
                if (content != null) {
                    openItem(entry.get("title"), content);
                }
            }
        });
    }

    /**
     * These key names must match the ones read by the adapter's from-array and by the click
     * listener.
     */
    private HashMap<String, String> createRow(final String title, final String summary, final String content) {
        return toMap(new KeyValue[]{
                createEntry("title", title),
                createEntry("summary", summary),
                createEntry("content", content)
        });
    }

    /**
     * A later pair with the same key would overwrite an earlier one, and null values are stored as
     * they are.
     */
    private HashMap<String, String> toMap(KeyValue[] entries) {
        HashMap<String, String> map = new HashMap<>();
        for (KeyValue entry : entries) {
            map.put(entry.key, entry.value);
        }
        return map;
    }

    private void openItem(String title, String content) {
        if (content.startsWith("file:///")) {
            Intent intent = new Intent(this, DocumentActivity.class);
            intent.putExtra("title", title);
            // DocumentActivity reads these extras back under the same "title" and "url" names.
            intent.putExtra("url", content);
            ActivityLauncher.startActivitySafely(this, intent);
        } else if (content.startsWith("http://") || content.startsWith("https://")) {
            ActivityLauncher.startActivitySafely(this,
                    new Intent(Intent.ACTION_VIEW, Uri.parse(content)));
        } else if (content.startsWith("mailto:")) {
            Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(content));
            // The subject is a formatted string resource that takes the app name as its argument.
            intent.putExtra(Intent.EXTRA_SUBJECT,
                    getString(R.string.about_contact_mail_subject, getString(R.string.app_name)));
            ActivityLauncher.startActivitySafely(this, intent);
        } else {
            // Content with no recognised prefix goes into a dialog whose close button only
            // dismisses it.
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(title);
            builder.setMessage(content);
            builder.setPositiveButton(R.string.button_label_close, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.show();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        populateList();
    }

    /**
     * An immutable pair that is used only to feed toMap.
     */
    private static class KeyValue {
        final String key;
        final String value;

        KeyValue(String k, String v) {
            key = k;
            value = v;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action-bar home button closes this screen through finish().
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
