/*
 * Runs a screen for writing a forum post, or a reply when a positive "primary_id" extra is given,
 * with up to six attached images. Picked images are decoded into small thumbnails held by the grid
 * adapter. On send, a pool thread builds the post's image list and uploads each image that has no
 * cached file id. Pending keys are tracked in uploadingKeys, and whoever empties it triggers
 * submitPost, which copies the ids into the request and sends it. Request results come back as
 * handler messages 1 to 3, and uploadedIds and invalidKeys persist between sends so a retry only
 * uploads what is still missing.
 */
package cn.velnebex.aider.dotalegend.page;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Html;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.velnebex.aider.dotalegend.MainApp;
import cn.velnebex.aider.dotalegend.R;
import cn.velnebex.aider.dotalegend.crash.CrashLogger;
import cn.velnebex.aider.dotalegend.io.remote.promise.callback.ApiStatusException;
import cn.velnebex.aider.dotalegend.io.remote.promise.callback.Callback;
import cn.velnebex.aider.dotalegend.io.remote.promise.pojo.AccountInfo;
import cn.velnebex.aider.dotalegend.io.remote.promise.pojo.BasePojo;
import cn.velnebex.aider.dotalegend.io.remote.promise.pojo.FilePojo;
import cn.velnebex.aider.dotalegend.io.remote.promise.pojo.SuccessResult;
import cn.velnebex.aider.dotalegend.io.remote.promise.request.AddForumPosterRequest;
import cn.velnebex.aider.dotalegend.io.remote.promise.request.AddForumPosterRequest.PosterTagImage;
import cn.velnebex.aider.dotalegend.io.remote.promise.request.UploadFileRequest;
import cn.velnebex.aider.dotalegend.page.adapter.PicGridAdapter;
import cn.velnebex.aider.dotalegend.page.base.BaseActivity;
import cn.velnebex.aider.dotalegend.page.dialog.ConfirmDialog;
import cn.velnebex.aider.dotalegend.page.dialog.PicSourceDialog;
import cn.velnebex.aider.dotalegend.page.launch.PageLauncher;
import cn.velnebex.aider.dotalegend.ui.widget.HorizontalListView;
import cn.velnebex.aider.dotalegend.ui.widget.PostTypePopup;
import cn.velnebex.aider.dotalegend.util.BitmapUtil;
import cn.velnebex.aider.dotalegend.util.StreamUtils;
import cn.velnebex.aider.dotalegend.util.ThreadUtils;

import com.umeng.analytics.MobclickAgent;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Listens for clicks on the title, on both navigation buttons and on the add-picture image, and
 * handles the message codes 0 to 3 that this class posts on handler.
 */
public class PostEditPage extends BaseActivity {

    private EditText titleEdit, contentEdit;
    private TextView remainText;
    private HorizontalListView imageList;
    private AddForumPosterRequest postRequest;
    /**
     * Parameter object owned by postRequest: onCreate, the type picker, onClick and the pool
     * thread all write to it, and submitPost sends it unchanged.
     */
    AddForumPosterRequest.AddForumPosterParam postModel;
    private int gameId;
    private boolean fromGuide;
    ImageView addPicButton;
    private TextView countText;
    LinearLayout otherLayout;
    /**
     * Set only when primary_id is positive; a reply keeps a fixed, disabled title, and validation
     * then checks content alone.
     */
    boolean isReply;
    private PostTypePopup tagPicker;
    PicSourceDialog imageChooser;
    PicGridAdapter imageAdapter;
    /**
     * Every limit check uses maxImages + 1, so six images can be attached, not five.
     */
    protected final int maxImages = 5;
    /**
     * Keyed by imgKey (uri path plus "/" plus rotation), not by the bare uri. It is written from
     * upload callbacks and read on the pool thread, and it persists across sends, so a failed send
     * reuses the ids already obtained.
     */
    ConcurrentHashMap<String, Integer> uploadedIds; // image uri and resp fileid.
    /**
     * Keys of deleted images whose ids are still in uploadedIds; sent as invalid ids with the next
     * post and dropped from both collections only after a successful send.
     */
    ArrayList<String> invalidKeys; // those already sent to server by a request.
    /**
     * Keys whose upload has not answered yet in the current submit, and "" while the pool thread
     * still builds the post. When an answer empties it, message 0 is sent.
     */
    Vector<String> uploadingKeys;
    /**
     * Records that the keyboard was seen open, so the soft input mode is reset only after it has
     * been shown once.
     */
    boolean keyboardShown;

    /**
     * Holds one attached image's edit state; createFromParcel must read the fields in exactly the
     * order writeToParcel writes them.
     */
    public static class EditDataWrapper implements Parcelable {

        public static final Creator<EditDataWrapper> CREATOR = new Creator() {
            @Override
            public Object createFromParcel(Parcel parcel) {
                EditDataWrapper w = new EditDataWrapper();
                w.index = parcel.readInt();
                w.despWord = parcel.readString();
                w.uri = parcel.readParcelable(null);
                w.rotation = parcel.readInt();
                // Reads the string written from uri path and rotation, so the restored imgKey
                // always has the form path + "/" + rotation.
                w.imgKey = parcel.readString();
                w.bitmap = parcel.readParcelable(null);
                w.width = parcel.readInt();
                w.height = parcel.readInt();
                w.scale = parcel.readFloat();
                w.state = parcel.readInt();
                // The FloatTagData class loader lets the list elements be rebuilt through
                // FloatTagData.CREATOR.
                w.floatTags = parcel.readArrayList(FloatTagData.class.getClassLoader());

                return w;
            }

            @Override
            public Object[] newArray(int length) {
                return new EditDataWrapper[length];
            }
        };

        public final Bitmap getBitmap() {
            return bitmap;
        }

        public final void setIndex(int index) {
            this.index = index;
        }

        /**
         * Stays -1 until setIndex is called.
         */
        int index = -1;

        public String despWord;
        public Uri uri;
        public int rotation;
        public String imgKey;
        Bitmap bitmap;
        public int width;
        public int height;
        /**
         * onActivityResult sets scale to 1f and state to 0 for each new image.
         */
        float scale;
        int state;
        public ArrayList<FloatTagData> floatTags;

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel parcel, int flag) {
            parcel.writeInt(index);
            parcel.writeString(despWord);
            parcel.writeParcelable(uri, 0);
            parcel.writeInt(rotation);
            // The uri must be non-null here because its path is read to build the key.
            parcel.writeString(uri.getPath() + "/" + rotation);

            parcel.writeParcelable(bitmap, 0);
            parcel.writeInt(width);
            parcel.writeInt(height);
            parcel.writeFloat(scale);
            parcel.writeInt(state);
            parcel.writeList(floatTags);
        }
    }

    /**
     * One text tag placed on an image at (x, y) with a style string; parceled in the order text,
     * x, y, style.
     */
    public static class FloatTagData implements Parcelable {

        public static final Creator<FloatTagData> CREATOR = new Creator() {
            @Override
            public Object createFromParcel(Parcel parcel) {
                FloatTagData ftd = new FloatTagData();
                ftd.text = parcel.readString();
                ftd.x = parcel.readInt();
                ftd.y = parcel.readInt();
                ftd.style = parcel.readString();

                return ftd;
            }

            @Override
            public Object[] newArray(int length) {
                return new FloatTagData[length];
            }
        };
        String text;
        String style;
        int x;
        int y;

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel parcel, int flag) {
            parcel.writeString(text);
            parcel.writeInt(x);
            parcel.writeInt(y);
            parcel.writeString(style);
        }
    }

    /**
     * Must run only after all uploads have answered; it is called either on the pool thread or
     * from message 0 on the main thread. The request result is posted back as message 1 on success
     * or 2 on failure.
     */
    private void submitPost() {

        int uploaded = 0;
        ArrayList<PosterTagImage> imgList = postModel.getTagImageList();
        int i = 0, length = imgList.size();
        PosterTagImage img;
        Integer val;
        // Walks the images in list order and stops at the first key without an id. With three
        // images where the second upload failed, uploaded ends at 1, so message 3 is sent and
        // nothing is posted.
        while (i < length) {
            img = imgList.get(i);
            val = uploadedIds.get(img.getImgKey());
            if (val != null) {
                img.setImgId(val);
            } else {
                break;
            }

            ++uploaded;
            ++i;
        }

        if (uploaded < imgList.size()) {
            handler.sendEmptyMessage(3);
            return;
        }

        // At this point every PosterTagImage carries a real id instead of the -1 placeholder set
        // on the pool thread.
        postRequest.send(new Callback<SuccessResult>() {

            @Override
            public void onSuccess(BasePojo p) {
                Message msg = new Message();
                msg.what = 1;
                msg.obj = p;
                handler.sendMessage(msg);
            }

            @Override
            public void onFailure(Exception exception) {
                Message msg = new Message();
                msg.what = 2;
                msg.obj = exception;
                handler.sendMessage(msg);
            }
        });

    }

    /**
     * Refreshes the remaining-count tip and the counter after an add or delete. The adding flag
     * decides which boundary toggles edit mode and whether the list scrolls.
     */
    private void updateRemainCount(boolean adding) {

        int count = imageAdapter.getSize();
        // With four images the tip shows 5 + 1 - 4 = 2 slots left.
        remainText.setText(Html.fromHtml(String.format(getString(R.string.remain_add_tip), maxImages + 1 - count)));
        countText.setText(String.valueOf(count));

        // Edit mode turns on only when an add reaches six, and off only when a delete drops to
        // five, so it flips once per crossing of the limit.
        if (count == maxImages + 1 && adding) {
            imageAdapter.setEditMode(true);
        } else if (count == maxImages && !adding) {
            imageAdapter.setEditMode(false);
        }

        if (adding) {
            // Runs 100 ms later on the view's queue, after the caller has already added the item
            // to the adapter.
            imageList.postDelayed(new Runnable() {
                public void run() {
                    imageList.scrollToEnd();
                }
            }, 100);

        }
    }

    /**
     * In strict mode, used on send, a post needs a title and content of at least five characters
     * each after trimming, and a reply needs only the content; images do not count. For example, "
     * abc " trims to three characters and fails. In loose mode, used on exit, any title, content
     * or image is enough.
     */
    private boolean isContentValid(boolean checkTitleAndContent, String title, String content, int imgSize) {
        if (checkTitleAndContent) {
            if (!isReply) {
                if (TextUtils.isEmpty(title) || title.trim().length() < 5 || TextUtils.isEmpty(content)
                        || content.trim().length() < 5) {
                    return false;
                } else {
                    return true;
                }
            } else {
                if (TextUtils.isEmpty(content) || content.trim().length() < 5) {
                    return false;
                } else {
                    return true;
                }
            }
        }

        if (!isReply) {
            if (TextUtils.isEmpty(title) && TextUtils.isEmpty(content) && imgSize <= 0) {
                return false;
            } else {
                return true;
            }
        } else {

            if (TextUtils.isEmpty(content) && imgSize <= 0) {
                return false;
            } else {
                return true;
            }
        }

    }

    /**
     * Closes at once when nothing was entered. Otherwise it asks first, and only the dialog's
     * confirm button finishes.
     */
    private void confirmExit() {

        String title = titleEdit.getText().toString();
        String content = contentEdit.getText().toString();

        if (!isContentValid(false, title, content, imageAdapter.getSize())) {
            PostEditPage.this.finish();
        } else {
            String showTitle = MainApp.getInstance().getResources().getString(R.string.editor_page_title);
            String body = MainApp.getInstance().getResources().getString(R.string.editor_page_finish_tip);

            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            };

            ConfirmDialog dialog = new ConfirmDialog(this);
            dialog.setTitleText(showTitle).setContent(body).setConfirmListener(listener).show();
        }

    }

    /**
     * Runs on the handler's thread. Code 0 starts the send after uploads finish, 1 is a successful
     * post, 2 is a failed post and 3 means some image has no uploaded id.
     */
    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case 0: {
                submitPost();
            }
            break;
            case 1: {

                // The server has now received these ids as invalid, so they are dropped from the
                // cache and will not be sent again.
                for (String val : invalidKeys) {
                    uploadedIds.remove(val);
                }

                invalidKeys.clear();

                hideDownloadDialog();

                showToast(0, MainApp.getInstance().getResources().getString(R.string.pic_edit_post_success));

                // Replies and posts announce completion under different local actions, each
                // carrying the chosen post type.
                Intent intent = new Intent();
                if (isReply) {
                    intent.setAction("local.REPOST_EDIT_END_ACTION");
                } else {
                    intent.setAction("local.POST_EDIT_END_ACTION");
                }
                intent.putExtra("type", postModel.getType());
                LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

                // When opened from the guide flow, the app's forum detail page is opened before
                // this page finishes.
                if (fromGuide) {
                    int forumId = getResources().getInteger(R.integer.app_forum_id);
                    Intent i = new Intent(this, ForumDetailPage.class);
                    i.putExtra("forumId", forumId);
                    i.putExtra("gameId", gameId);
                    i.putExtra("type", postModel.getType());
                    i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    startActivity(i);
                }
                finish();
            }
            break;
            case 2: {
                hideDownloadDialog();
                // Server-side status errors show the server's message; any other failure shows a
                // generic text.
                if (msg.obj instanceof ApiStatusException) {
                    ApiStatusException ex = (ApiStatusException) msg.obj;
                    showToast(1, ex.getMessage());
                } else {
                    showToast(1, MainApp.getInstance().getResources().getString(R.string.state_send_data_fail));
                }
            }
            break;
            case 3: {
                hideDownloadDialog();
                showToast(1, MainApp.getInstance().getResources().getString(R.string.pic_upload_part));
            }
            break;
        }
        return false;
    }

    /**
     * Request code 1 returns the picked image in data, and 1337 means the chooser's own image uri
     * was filled. New images get rotation 0, so their key is path + "/0".
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if ((requestCode == 1 || requestCode == 1337) && resultCode == RESULT_OK) {

            try {
                Uri imageUri = (requestCode == 1) ? data.getData() : imageChooser.getImageUri();

                EditDataWrapper wrapper = new EditDataWrapper();
                wrapper.uri = imageUri;

                wrapper.imgKey = imageUri.getPath() + "/0";

                // The bytes are read once and used twice: first for the bounds only, so width and
                // height keep the full size needed at upload, then for a thumbnail sampled toward
                // 300 by 300.
                final ByteArrayOutputStream originBytes = StreamUtils.readUri(this, imageUri);
                BitmapFactory.Options opts = BitmapUtil.readBounds(originBytes); // read image bounds only.
                wrapper.width = opts.outWidth;
                wrapper.height = opts.outHeight;
                opts.inSampleSize = BitmapUtil.calculateInSampleSize(opts, 300, 300);
                opts.inJustDecodeBounds = false;

                ByteArrayInputStream is = new ByteArrayInputStream(originBytes.toByteArray());
                Bitmap bitmap = BitmapFactory.decodeStream(is, null, opts);
                StreamUtils.closeQuietly(originBytes);
                StreamUtils.closeQuietly(is);

                wrapper.bitmap = bitmap;
                wrapper.floatTags = new ArrayList<FloatTagData>();
                wrapper.state = 0;
                wrapper.scale = 1f;
                imageAdapter.addItem(wrapper);
                updateRemainCount(true);
            } catch (OutOfMemoryError e) {
                CrashLogger.logError("out of memory while image rendering");
            }

            // The superclass only sees results that match the two codes and RESULT_OK.
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.top_title_text:
                tagPicker.toggle();
                break;
            case R.id.first_mixed_btn:
                confirmExit();
                break;
            case R.id.second_mixed_btn:
                if (isReply) {
                    MobclickAgent.onEvent(this, "reply_submit");
                } else {
                    MobclickAgent.onEvent(this, "post_submit");
                }

                // A logged-out user is routed to login, and nothing else happens on this click.
                boolean toLogin = false;
                if (!MainApp.getInstance().isLoggedIn()) {
                    toLogin = true;
                    PageLauncher.checkLogin(this);
                }
                if (!toLogin) {
                    final AccountInfo user = MainApp.getInstance().getAccount();
                    final ArrayList<EditDataWrapper> items = imageAdapter.getItems();
                    String title = titleEdit.getText().toString();
                    String content = contentEdit.getText().toString();

                    // Validation runs on the main thread before the progress dialog appears, so a
                    // rejected send only shows a toast.
                    if (!isContentValid(true, title, content, items.size())) {
                        showToast(1, MainApp.getInstance().getResources()
                                .getString(R.string.edit_post_no_enough));
                        return;
                    }

                    postModel.setTitle(title);
                    postModel.setContent(content);

                    showDownloadDialog();
                    // Reading and re-encoding full images happens off the main thread. The
                    // progress dialog stays up until message 1, 2 or 3 hides it, and the pool
                    // thread reaches submitPost only through the paths below.
                    ThreadUtils.runOnPool(new Runnable() {
                        @Override
                        public void run() {
                            // A fresh list replaces the previous send's list, so the image order
                            // always matches the adapter's current items.
                            ArrayList<PosterTagImage> imgList = new ArrayList<PosterTagImage>();
                            postModel.setTagImageList(imgList);
                            // Clearing the whole Vector drops any entry a previous send left
                            // behind.
                            uploadingKeys.clear();
                            // Every key is queued before the first upload starts, so a fast answer
                            // cannot empty the queue while another key is still to come.
                            for (EditDataWrapper item : items) {
                                if (uploadedIds.get(item.imgKey) == null && !uploadingKeys.contains(item.imgKey)) uploadingKeys.add(item.imgKey);
                            }
                            // This thread holds an entry of its own ("" is no image key) until
                            // every image and invalid id is set, so no answer posts before.
                            uploadingKeys.add("");
                            // Tracks keys uploaded by this send. The same picture added twice with
                            // the same rotation shares a key, so it is uploaded once, while both
                            // entries still get a PosterTagImage that submitPost fills from the
                            // same id.
                            ArrayList<String> started = new ArrayList<String>();

                            boolean uploading = false;
                            for (EditDataWrapper item : items) {
                                final String imgKey = item.imgKey;

                                PosterTagImage targetImg = new PosterTagImage();
                                imgList.add(targetImg);
                                targetImg.setImgKey(imgKey);
                                targetImg.setDespWord(item.despWord);
                                targetImg.setFloatTagList(item.floatTags);

                                Integer value = uploadedIds.get(imgKey);
                                if (value == null) {

                                    targetImg.setImgId(-1); // waiting for uploading.
                                    if (!started.contains(imgKey)) {
                                        started.add(imgKey);
                                    } else {
                                        new StringBuilder("image uri(").append(imgKey).
                                                append(") already in wait-upload-response queue");
                                        continue;
                                    }

                                    // The full bytes are read again, and the stored original size
                                    // lets the sample size be computed without another bounds
                                    // pass. The image is then decoded with its rotation applied,
                                    // scaled to a width of 800 and re-encoded for upload.
                                    final ByteArrayOutputStream originBytes
                                            = StreamUtils.readUri(PostEditPage.this, item.uri);
                                    BitmapFactory.Options opts = new BitmapFactory.Options();
                                    opts.outWidth = item.width;
                                    opts.outHeight = item.height;

                                    opts.inSampleSize = BitmapUtil.calculateInSampleSize(opts, 800, 1);
                                    InputStream is = BitmapUtil
                                            .toInputStream(BitmapUtil.decodeRotatedToWidth(originBytes, opts,
                                                    item.rotation, 800));

                                    // The file name comes from the key's hash code, which may be
                                    // negative, for example "-123.jpeg".
                                    new UploadFileRequest(user.uid, user.sid, imgKey.hashCode() + ".jpeg").upload(is,
                                            new Callback<FilePojo>() {
                                                @Override
                                                public void onSuccess(BasePojo pojo) {
                                                    FilePojo file = (FilePojo) pojo;
                                                    new StringBuilder("upload image success:").append(imgKey);

                                                    // Whichever upload empties uploadingKeys last sends
                                                    // message 0, which starts submitPost.
                                                    uploadedIds.put(imgKey, file.fileId);
                                                    // Removing the key and testing for empty under one
                                                    // lock means exactly one party sees the size reach
                                                    // zero.
                                                    synchronized (uploadingKeys) {
                                                        uploadingKeys.remove(imgKey);
                                                        if (uploadingKeys.size() == 0) {
                                                            handler.sendEmptyMessage(0);
                                                        }
                                                    }
                                                }

                                                @Override
                                                public void onFailure(Exception exception) {
                                                    CrashLogger.logError("upload image failed" + imgKey);
                                                    // A failure also removes the key, so the wait still
                                                    // ends. The missing id then makes submitPost
                                                    // report message 3.
                                                    synchronized (uploadingKeys) {
                                                        uploadingKeys.remove(imgKey);
                                                        if (uploadingKeys.size() == 0) {
                                                            handler.sendEmptyMessage(0);
                                                        }
                                                    }
                                                }
                                            });

                                    uploading = true;

                                } else {
                                    // A cached id is reused. If this key was deleted and then
                                    // added back before sending, it leaves invalidKeys, because
                                    // the image is in use again.
                                    targetImg.setImgId(value); // image id.

                                    int pos = invalidKeys.indexOf(imgKey);
                                    if (pos >= 0) {
                                        invalidKeys.remove(pos);
                                    }
                                }
                            }

                            // Every entry still in invalidKeys has an id in uploadedIds, because
                            // deletion only marks uploaded keys and ids are removed only together
                            // with clearing the list, so the unboxing here cannot meet null.
                            int length = invalidKeys.size();
                            int[] legacyInvalidIds = new int[length];
                            for (int i = 0; i < length; ++i) {
                                legacyInvalidIds[i] = uploadedIds.get(invalidKeys.get(i));
                            }
                            postModel.setInvalidIds(legacyInvalidIds);

                            // This thread lets go of its entry. case 1: no uploading as all hit
                            // in cache, or all uploads answered meanwhile; else the last answer
                            // sends message 0.
                            synchronized (uploadingKeys) {
                                uploadingKeys.remove("");
                                uploading = uploadingKeys.size() > 0;
                            }
                            // Reached when this thread released the last entry: either nothing
                            // needed uploading, or every upload had already answered while the
                            // list was being built. In that case the post is sent directly from
                            // this pool thread.
                            if (!uploading) {
                                submitPost();
                            }
                        }
                    });
                }
                break;
            // The add button refuses once six images are held; otherwise the picture source dialog
            // leads to onActivityResult.
            case R.id.add_pic_tip_image:
                if (isReply) {
                    MobclickAgent.onEvent(this, "reply_image");
                } else {
                    MobclickAgent.onEvent(this, "post_image");
                }

                if (maxImages + 1 == imageAdapter.getSize()) {
                    showToast(1,
                            String.format(MainApp.getInstance().getResources().getString(R.string.editor_max_images_tip), maxImages + 1));
                    return;
                }
                imageChooser.show();
                break;
        }
    }

    /**
     * Reads primary_id as a Long extra. A missing value or zero means a new post; only that path
     * calls attachPage.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        long primaryId;
        Serializable extra = getIntent().getSerializableExtra("primary_id");
        if (extra == null) {
            primaryId = 0l;
        } else {
            primaryId = (Long) extra;
        }

        fromGuide = getIntent().getBooleanExtra("isFromNeedGuide", false);

        if (primaryId > 0) {
            setupPageLayout(null, R.layout.main_post_edit, new int[]{R.drawable.go_back_icon, R.drawable.send_icon});
            isReply = true;
        } else {
            setupPageLayout(null, R.layout.main_post_edit, new int[]{R.drawable.go_back_icon, R.drawable.send_icon});
            attachPage();
        }

        // A missing gameId extra, or a value of -1, falls back to the app's configured game id.
        extra = getIntent().getSerializableExtra("gameId");
        gameId = (extra == null) ? -1 : (Integer) extra;

        if (gameId == -1) {
            gameId = getResources().getInteger(R.integer.app_game_id);
        }

        postRequest = new AddForumPosterRequest();
        postModel = postRequest.getRequestParam();
        postModel.setGameId(gameId);
        postModel.setPrimaryId(primaryId);

        uploadedIds = new ConcurrentHashMap<String, Integer>();
        uploadingKeys = new Vector<String>();
        invalidKeys = new ArrayList<String>();
        // Post types come from the intent. When they are absent and the page was opened from the
        // guide flow, the app-wide list is used instead.
        ArrayList postTypes = getIntent().getParcelableArrayListExtra("PostTypes");
        if (postTypes == null && fromGuide) {
            postTypes = MainApp.getInstance().getPostTypes();
            fromGuide = true;
        }

        tagPicker = new PostTypePopup(this, getNavigateBar(), 11);
        tagPicker.setPostTypes(postTypes);
        imageChooser = new PicSourceDialog(this);

        titleEdit = (EditText) findViewById(R.id.title_edit);
        remainText = (TextView) findViewById(R.id.remain_text);
        countText = (TextView) findViewById(R.id.added_numtxt);
        contentEdit = (EditText) findViewById(R.id.content_edit);
        addPicButton = (ImageView) findViewById(R.id.add_pic_tip_image);
        imageList = (HorizontalListView) findViewById(R.id.album_gridview);

        imageAdapter = new PicGridAdapter(this);
        imageList.setAdapter(imageAdapter);

        otherLayout = (LinearLayout) findViewById(R.id.other_layout);

        // A reply's title is the reply prefix plus the original post's title, and it cannot be
        // edited.
        if (isReply) {
            titleEdit.setText(MainApp.getInstance().getResources().getString(R.string.poster_reply_title)
                    + getIntent().getStringExtra("primary_title"));
            titleEdit.setEnabled(false);
        }

        // The type preselected in the picker is the one also stored in postModel, with 3 used when
        // no "primary_type" extra is given.
        extra = getIntent().getSerializableExtra("primary_type");
        int posterType = (extra == null) ? 3 : (Integer) extra;

        tagPicker.checkByTag(posterType);
        postModel.setType(posterType);
        setTitle(tagPicker.getSelectedName());

        // Starts the tip at six free slots, matching an empty adapter.
        remainText.setText(Html.fromHtml(String.format(getString(R.string.remain_add_tip), maxImages + 1)));

        // Hides the lower panel while the keyboard takes space. After it closes, the input mode is
        // set to visible plus resize.
        getPage().getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {

                // a large height difference means the soft keyboard is open
                int keyHeight = getPage().getRootView().getHeight() - getPage().getHeight();
                if (keyHeight > 100) {
                    otherLayout.setVisibility(View.GONE);
                    keyboardShown = true;
                } else {
                    otherLayout.setVisibility(View.VISIBLE);
                    if (keyboardShown) {
                        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE
                                | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                    }
                }
            }
        });

        // 初始不能编辑，内容框获取焦点后，方可修改。
        addPicButton.setEnabled(false);
        // The add-picture image is usable only while the content field has focus.
        contentEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                addPicButton.setEnabled(hasFocus);
            }
        });

        // A reply has a disabled title, so the focus goes to the content field instead.
        if (titleEdit.isEnabled()) {
            titleEdit.requestFocus();
        } else {
            contentEdit.requestFocus();
        }

        // Each option's tag holds its Integer type. Choosing one updates the post type and the
        // screen title, and logs the category.
        tagPicker.setCheckedListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                int postType = (Integer) buttonView.getTag();
                postModel.setType(postType);
                setTitle(((TextView) buttonView).getText().toString());

                HashMap<String, String> map = new HashMap<String, String>();
                map.put("type", String.valueOf(postType));
                MobclickAgent.onEvent(PostEditPage.this, "post_category", map);
            }
        });

        // Routes through the title view's click, the same way back does in onKeyDown, rather than
        // dismissing the popup directly.
        tagPicker.setItemClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getTitleView().performClick();
            }
        });

        // The clicked position comes from the image view's tag. Only the last cell (getCount() -
        // 1), and only while fewer than six images are held, opens the chooser.
        imageList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int index, long l) {
                PicGridAdapter.PicViewHolder viewHolder = (PicGridAdapter.PicViewHolder) view.getTag();
                int position = (Integer) viewHolder.imageView.getTag();

                if (imageAdapter.getSize() < maxImages + 1 && position == imageAdapter.getCount() - 1) {
                    if (isReply) {
                        MobclickAgent.onEvent(PostEditPage.this, "reply_image");
                    } else {
                        MobclickAgent.onEvent(PostEditPage.this, "post_image");
                    }

                    imageChooser.show();
                }
            }
        });

        imageAdapter.setDeleteListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int index = (Integer) view.getTag();
                // An image that was never uploaded is removed with no server-side trace. An
                // uploaded one is queued once in invalidKeys even if deleted again after being
                // re-added.
                EditDataWrapper wrapper = imageAdapter.getItemAt(index);
                String imgKey = wrapper.imgKey;

                // 1. mark an already uploaded image as invalid.
                if (uploadedIds.get(imgKey) != null) {
                    int pos = invalidKeys.indexOf(imgKey);
                    if (pos < 0) {
                        invalidKeys.add(imgKey);
                    }
                }

                // 2. delete image from UI.
                imageAdapter.removeItem(index);
                imageAdapter.notifyDataSetChanged();
                updateRemainCount(false);
            }
        });

        addPicButton.setOnClickListener(this);
    }

    /**
     * Dismisses the chooser and the type popup so neither stays attached to a destroyed activity.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (imageChooser != null) {
            imageChooser.dismiss();
        }
        if (tagPicker != null) {
            tagPicker.dismiss();
        }
    }

    /**
     * Back first closes an open type picker. Otherwise it goes through the same exit check as the
     * back button in the bar, and the key is always consumed.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (tagPicker.isShowing()) {
                getTitleView().performClick();
                return true;
            }

            confirmExit();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }
}
