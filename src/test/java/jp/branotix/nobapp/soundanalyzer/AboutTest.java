/*
 * Robolectric tests of the about screen and the document screen. Each row of the about list is
 * tapped and the dialog or intent it produces is checked. The document screen must load the URL
 * and title it is given and finish when OK is pressed.
 */
package jp.branotix.nobapp.soundanalyzer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AboutTest {

    /**
     * Builds the row's view from the adapter and clicks it, then lets App.idle run. It returns the
     * next intent the shadow recorded, which is null when the tap started no activity. Robolectric
     * removes that intent from its queue, so each call sees only what the latest tap started.
     */
    private static Intent tapRow(AboutActivity about, int position) {
        ListView list = about.findViewById(R.id.aboutList);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        App.idle();
        return shadowOf(about).getNextStartedActivity();
    }

    @Test
    public void rowsShowTheVersionAndOpenTheDocumentBrowserAndMail() {
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        tapRow(about, 0);
        // Row 0 shows a dialog and starts no activity, so the result is read from the latest
        // dialog and the returned intent is ignored.
        AlertDialog version = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Sound Analyzer Version 1.14", ((TextView) version.findViewById(android.R.id.message)).getText().toString());

        // Row 2 must open the licence inside the app: the document screen with the asset URL in
        // its "url" extra.
        Intent document = tapRow(about, 2);
        assertEquals(DocumentActivity.class.getName(), document.getComponent().getClassName());
        assertEquals("file:///android_asset/license.html", document.getStringExtra("url"));

        // Row 3 hands the privacy policy string to an outside viewer as the data of an ACTION_VIEW
        // intent.
        Intent browser = tapRow(about, 3);
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(Uri.parse(about.getString(R.string.about_privacy_policy_content)), browser.getData());

        // Row 5 starts an ACTION_SENDTO mail with a fixed subject.
        Intent mail = tapRow(about, 5);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("About Sound Analyzer", mail.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void documentShowsItsPageUntilOk() {
        // The "title" and "url" extras are what the document screen reads, as the asserts below
        // show.
        Intent intent = new Intent().putExtra("title", "Licence").putExtra("url", "file:///android_asset/license.html");
        DocumentActivity document = Robolectric.buildActivity(DocumentActivity.class, intent).setup().get();
        WebView web = document.findViewById(R.id.documentView);
        assertEquals("file:///android_asset/license.html", shadowOf(web).getLastLoadedUrl());
        assertEquals("Licence", document.getTitle().toString());
        document.findViewById(R.id.webOkButton).performClick();
        assertTrue(document.isFinishing());
    }
}
