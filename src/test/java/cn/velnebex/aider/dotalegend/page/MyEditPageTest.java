/*
 * Drives the profile editor from the home screen through its input checks, a gallery pick followed
 * by a crop, and a save. It then reads back what the server's Store, the local account table and
 * the home screen hold. PageTests.startedAndLoggedIn provides the server and the session.
 * Robolectric shadows play the gallery, the media provider and the crop app. The avatar is a 48 by
 * 48 red PNG, so its width can be recognised both in the upload record and in the home screen's
 * bitmap.
 */
package cn.velnebex.aider.dotalegend.page;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.database.Cursor;
import android.net.Uri;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;

import backend.Store;
import cn.velnebex.aider.dotalegend.Backend;
import cn.velnebex.aider.dotalegend.MainApp;
import cn.velnebex.aider.dotalegend.R;
import cn.velnebex.aider.dotalegend.io.remote.promise.pojo.AccountInfo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MyEditPageTest {

    /**
     * getError gives a CharSequence that would not equal a String, so it is turned into a String
     * for assertEquals; null stays null when the field has no error.
     */
    private static String error(TextView field) {
        return field.getError() == null ? null : field.getError().toString();
    }

    @Test
    public void checksThenNameGenderAndGalleryAvatarAreSavedAndShownAtHome() throws Exception {
        Store store = PageTests.startedAndLoggedIn();
        // The index page opens on tab 4, the tab whose view holds edit_info_btn.
        IndexPage index = Robolectric.buildActivity(IndexPage.class, new Intent().putExtra("index_tab_idx", 4)).setup().get();
        index.findViewById(R.id.edit_info_btn).performClick();
        // The editor is built from the intent the click actually started, so whatever extras the
        // index page put on it reach the editor.
        MyEditPage page = Robolectric.buildActivity(MyEditPage.class, shadowOf(index).getNextStartedActivity()).setup().get();
        TextView nickname = page.findViewById(R.id.nickname_edit), phone = page.findViewById(R.id.phone_edit);
        // With the nickname empty, the save stops with the error on the nickname field, before the
        // phone is looked at.
        nickname.setText("");
        page.findViewById(R.id.save_btn).performClick();
        assertEquals(page.getString(R.string.error_nickname_null), error(nickname));
        nickname.setText("Captain");
        // A five-digit number is refused, while the eleven-digit number below passes the phone
        // check.
        phone.setText("12345");
        page.findViewById(R.id.save_btn).performClick();
        assertEquals(page.getString(R.string.error_phone_not_match), error(phone));
        phone.setText("13800138000");
        ((RadioGroup) page.findViewById(R.id.sex_radio_group)).check(R.id.female_radio);

        // The gallery answers with a picture's URI; a crop app reads it and answers with the cropped bitmap.
        page.findViewById(R.id.head_image_view).performClick();
        // Tapping the avatar shows a picker dialog; local_btn is its gallery choice.
        ShadowDialog.getLatestDialog().findViewById(R.id.local_btn).performClick();
        IntentForResult pick = shadowOf(page).getNextStartedActivityForResult();
        // The page starts a chooser, so the gallery's GET_CONTENT intent sits inside it as
        // EXTRA_INTENT.
        assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) pick.intent.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        Uri picked = Uri.parse("content://media/external/images/media/42");
        // A real PNG is served at the picked URI so that it can be decoded later, when the test
        // answers for the crop app.
        Bitmap photo = Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.RED);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        photo.compress(Bitmap.CompressFormat.PNG, 100, png);
        shadowOf(page.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(png.toByteArray()));
        ShadowContentResolver.registerProviderInternal("media", new ContentProvider() {
            public boolean onCreate() { return true; }
            public String getType(Uri uri) { return "image/png"; }
            public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) { return null; }
            public Uri insert(Uri uri, ContentValues values) { return null; }
            public int delete(Uri uri, String where, String[] args) { return 0; }
            public int update(Uri uri, ContentValues values, String where, String[] args) { return 0; }
        });
        // The package manager gets one activity that handles the CROP action for images, so the
        // page finds a crop app and targets it by component (asserted below).
        ComponentName cropper = new ComponentName("com.example.gallery", "com.example.gallery.Crop");
        shadowOf(page.getPackageManager()).addActivityIfNotPresent(cropper);
        IntentFilter filter = new IntentFilter("com.android.camera.action.CROP");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("image/*");
        shadowOf(page.getPackageManager()).addIntentFilterForActivity(cropper, filter);
        // Answering the pick with RESULT_OK and the picked URI as data is what sends the page on
        // to its crop request.
        shadowOf(page).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked));
        IntentForResult crop = shadowOf(page).getNextStartedActivityForResult();
        assertEquals(cropper, crop.intent.getComponent());
        // The crop request carries the image URI as its data; the test decodes that image itself
        // and returns the bitmap under the "data" extra, as a crop app would.
        Bitmap cropped = BitmapFactory.decodeStream(page.getContentResolver().openInputStream(crop.intent.getData()));
        shadowOf(page).receiveResult(crop.intent, Activity.RESULT_OK, new Intent().putExtra("data", cropped));

        // The page finishes only after the server call has answered, so the test waits for
        // isFinishing before reading the Store.
        page.findViewById(R.id.save_btn).performClick();
        Backend.await(() -> page.isFinishing());
        assertEquals(page.getString(R.string.state_send_message_success), PageTests.lastToast());
        // Exactly one upload is stored, owned by the seed user (uid 1), and its width of 48 comes
        // from the cropped bitmap.
        assertEquals(1, store.uploads.size());
        Store.Upload upload = store.uploads.get(0);
        assertEquals(1, upload.uid);
        assertEquals(48, upload.width);
        Store.User user = store.user(1);
        assertEquals("Captain", user.nickName);
        assertEquals(2, user.gender);
        assertEquals("13800138000", user.bindPhone);
        // headIcon on the server is the upload's path, "/file/" plus its id; the local copy is
        // only required to end with that path.
        assertEquals("/file/" + upload.id, user.headIcon);
        // The same fields are read back from the local account table, so the page saved the
        // server's answer on the device as well.
        AccountInfo saved = MainApp.getInstance().getDbHelper().getAccountDao().loadAccount();
        assertEquals("Captain", saved.nickName);
        assertEquals(Integer.valueOf(2), saved.gender);
        assertTrue(saved.headIcon.endsWith("/file/" + upload.id));

        // The home section shows the new name and avatar.
        Backend.await(() -> "Captain".equals(((TextView) index.findViewById(R.id.nickname_text)).getText().toString()));
        ImageView head = index.findViewById(R.id.head_image_view);
        // Waiting for a 48-pixel-wide BitmapDrawable tells the new avatar apart from whatever the
        // view showed before.
        Backend.await(() -> head.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) head.getDrawable()).getBitmap().getWidth() == 48);
    }
}
