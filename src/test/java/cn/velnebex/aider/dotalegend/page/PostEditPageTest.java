/*
 * Writes a post end to end. The test opens the forum page of a seed game, lets that page pass the
 * post types through HostApp, then opens the editor from the forum's post button. It goes through
 * the type picker, the title-length check, the leave confirmation, six gallery images and the
 * image limit. It finally reads the saved post and its uploads from the Store and waits for the
 * forum to show the post. openEditor keeps the forum in a field, so the second editor also comes
 * from that forum.
 */
package cn.velnebex.aider.dotalegend.page;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.RadioButton;

import backend.Store;

import cn.velnebex.aider.dotalegend.Backend;
import cn.velnebex.aider.dotalegend.R;
import cn.velnebex.aider.dotalegend.page.dialog.ConfirmDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PostEditPageTest {

    /**
     * Set up by the first openEditor call and reused afterwards; the refresh after publishing is
     * checked on this same activity.
     */
    private ForumDetailPage forum;

    /** The forum page of the seed game, its types set by the page; its post button opens the editor. */
    private PostEditPage openEditor() throws Exception {
        // The forum is built only on the first call, so setPopupTypeList runs once per test; its
        // answer must be code 200 with a null result.
        if (forum == null) {
            forum = Robolectric.buildActivity(ForumDetailPage.class, new Intent().putExtra("forumId", 2001).putExtra("gameId", 1001))
                    .setup().get();
            // The call's arguments are read from the forum page's own HTML, so the editor offers
            // the types that the server's page passes.
            assertEquals("{\"code\":200,\"result\":null}", PageTests.pageCall(PageTests.webView(forum), "setPopupTypeList(").toString());
        }
        // On the forum, second_mixed_btn opens the editor; on the editor, the same id publishes.
        forum.findViewById(R.id.second_mixed_btn).performClick();
        Intent edit = shadowOf(forum).getNextStartedActivity();
        assertEquals(PostEditPage.class.getName(), edit.getComponent().getClassName());
        return Robolectric.buildActivity(PostEditPage.class, edit).setup().get();
    }

    static void fill(PostEditPage page, String title, String content) {
        ((EditText) page.findViewById(R.id.title_edit)).setText(title);
        EditText text = (EditText) page.findViewById(R.id.content_edit);
        text.setText(content);
        text.requestFocus();
    }

    /**
     * Tapping the add-picture tip shows the picker dialog, and PageTests.pick then answers it with
     * uri as the gallery's choice.
     */
    static void addImage(PostEditPage page, Uri uri) {
        page.findViewById(R.id.add_pic_tip_image).performClick();
        PageTests.pick(page, uri);
    }

    @Test
    public void newPostWithSixImagesIsStoredAndTheForumRefreshed() throws Exception {
        Store store = PageTests.startedAndLoggedIn();
        PostEditPage page = openEditor();

        // type picker: the title opens the grid of the types a user may post in
        page.getTitleView().performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        // Each type button carries its type number as its tag: 1 shows as "Question", and no
        // button with tag 5 is offered to this user.
        RadioButton question = (RadioButton) popup.getContentView().findViewById(R.id.menu_grid).findViewWithTag(1);
        assertEquals(null, popup.getContentView().findViewById(R.id.menu_grid).findViewWithTag(5)); // needs a permit
        question.performClick();
        assertEquals("Question", page.getTitleView().getText().toString());

        // checks: a title under 5 characters is refused
        fill(page, "Tip", "Five characters or more");
        page.findViewById(R.id.second_mixed_btn).performClick();
        assertTrue(PageTests.shown(R.string.edit_post_no_enough));

        // leaving with text asks first; cancel stays
        page.findViewById(R.id.first_mixed_btn).performClick();
        ConfirmDialog ask = (ConfirmDialog) ShadowDialog.getLatestDialog();
        assertTrue(ask.isShowing());
        ask.findViewById(R.id.cancel_btn).performClick();
        assertFalse(page.isFinishing());

        fill(page, "Early game tips", "Last hits first, then trades.");
        for (int i = 0; i < 6; i++) {
            // Even indexes give PNG and odd ones JPEG; the names p0 to p5 give six distinct URIs.
            addImage(page, PageTests.image("p" + i, i % 2 == 0 ? "png" : "jpg"));
        }
        // A seventh tap is refused with the limit tip, formatted with 6.
        page.findViewById(R.id.add_pic_tip_image).performClick();
        assertTrue(PageTests.windowTexts().contains(String.format(PageTests.text(R.string.editor_max_images_tip), 6)));

        // Counting uploads before publishing lets the check below see exactly six new ones.
        int uploads = store.uploads.size();
        page.findViewById(R.id.second_mixed_btn).performClick();
        Backend.await(() -> page.isFinishing());
        Store.Post post = store.posts.get(store.posts.size() - 1);
        assertEquals("Early game tips", post.title);
        assertEquals("Last hits first, then trades.", post.content);
        assertEquals(1, post.type);
        assertEquals(1, post.uid);
        assertEquals(6, post.images.size());
        assertEquals(uploads + 6, store.uploads.size());
        for (Store.Image i : post.images) {
            // Every stored image is image/jpeg, the PNG sources included, so the page sends each
            // image as JPEG.
            assertEquals("image/jpeg", store.upload(i.imgId).contentType);
        }
        assertTrue(PageTests.shown(R.string.pic_edit_post_success));
        // the forum switches to the post's type and shows it
        Backend.await(() -> PageTests.html(PageTests.webView(forum)).contains("Early game tips"));
        assertTrue(shadowOf(PageTests.webView(forum)).getLastLoadedUrl().contains("type=1"));

        // leaving with text, confirmed
        PostEditPage second = openEditor();
        // A title alone, with empty content, still counts as text and asks before leaving.
        fill(second, "Draft", "");
        second.findViewById(R.id.first_mixed_btn).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm_btn).performClick();
        assertTrue(second.isFinishing());
    }
}
