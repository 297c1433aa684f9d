/*
 * Posts a new entry with two images for game 1001 while the second image's upload is made fast. It
 * then checks that exactly one post reached the store, carrying both images, and that the
 * partial-upload notice never showed.
 */
package cn.velnebex.aider.dotalegend.page;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;
import android.net.Uri;

import backend.Store;

import cn.velnebex.aider.dotalegend.Backend;
import cn.velnebex.aider.dotalegend.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** PostEditPage queues every image before the first upload starts, so a fast server cannot make it post too early. */
@RunWith(RobolectricTestRunner.class)
public class UploadQueueTest {

    @Test
    public void twoImagesWithAFastServerArePostedOnceWithBoth() throws Exception {
        Store store = PageTests.startedAndLoggedIn();
        PostEditPage page = Robolectric.buildActivity(PostEditPage.class, new Intent().putExtra("gameId", 1001)).setup().get();
        PostEditPageTest.fill(page, "Two pictures", "Both must reach the post.");
        PostEditPageTest.addImage(page, PageTests.image("a", "png"));
        Uri second = PageTests.image("b", "jpg");
        PostEditPageTest.addImage(page, second);
        // Set before sending; normalServer below undoes it once the page has finished.
        PageTests.fastServer(second, "jpg");
        // The count is taken before sending, so the new post sits at index posts.
        int posts = store.posts.size();
        page.findViewById(R.id.second_mixed_btn).performClick();
        Backend.await(() -> page.isFinishing());
        PageTests.normalServer();
        assertFalse(PageTests.shown(R.string.pic_upload_part));
        assertEquals(posts + 1, store.posts.size());
        // Both images reached the one post made, not two separate posts.
        assertEquals(2, store.posts.get(posts).images.size());
    }
}
