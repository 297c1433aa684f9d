/*
 * Builds a reply bar under a forum post that takes text, up to six images and, in debate mode, an
 * opinion, then posts them all as one request. On send, a pool thread uploads each image whose key
 * is not yet cached in uploadedImageIds, while pendingUploadKeys tracks the answers still due. The
 * pool thread calls submitReply directly when nothing is outstanding; otherwise the last upload
 * callback posts message 0 so handleMessage calls it. submitReply copies the cached ids into the
 * tag images and sends the reply, and its callbacks post BROADCAST_COMPLETE, BROADCAST_FAILED or
 * BROADCAST_PARTIAL back to handleMessage, which updates the screen. Images deleted after their
 * upload are kept in invalidImageKeys so their server ids go out as invalid ids with the next
 * reply.
 */
package cn.velnebex.aider.dotalegend.page.section;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Html;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import cn.velnebex.aider.dotalegend.MainApp;
import cn.velnebex.aider.dotalegend.R;
import cn.velnebex.aider.dotalegend.crash.CrashLogger;
import cn.velnebex.aider.dotalegend.io.remote.promise.pojo.AccountInfo;
import cn.velnebex.aider.dotalegend.io.remote.promise.pojo.BasePojo;
import cn.velnebex.aider.dotalegend.io.remote.promise.pojo.FilePojo;
import cn.velnebex.aider.dotalegend.io.remote.promise.pojo.SuccessResult;
import cn.velnebex.aider.dotalegend.io.remote.promise.callback.ApiStatusException;
import cn.velnebex.aider.dotalegend.io.remote.promise.callback.Callback;
import cn.velnebex.aider.dotalegend.io.remote.promise.request.AddForumPosterRequest;
import cn.velnebex.aider.dotalegend.io.remote.promise.request.UploadFileRequest;
import cn.velnebex.aider.dotalegend.page.PostEditPage;
import cn.velnebex.aider.dotalegend.page.adapter.PicGridAdapter;
import cn.velnebex.aider.dotalegend.page.base.BaseView;
import cn.velnebex.aider.dotalegend.page.dialog.PicSourceDialog;
import cn.velnebex.aider.dotalegend.ui.widget.HorizontalListView;
import cn.velnebex.aider.dotalegend.util.BitmapUtil;
import cn.velnebex.aider.dotalegend.util.StreamUtils;
import cn.velnebex.aider.dotalegend.util.ThreadUtils;

import com.umeng.analytics.MobclickAgent;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

public class PostReplySection extends BaseView {

    /**
     * Result codes read by handleMessage; the code 0 there is a separate request to run
     * submitReply on the handler's thread.
     */
    private static final int BROADCAST_COMPLETE = 1;
    private static final int BROADCAST_FAILED = 2;
    private static final int BROADCAST_PARTIAL = 3;
    /**
     * The capacity used throughout is maxImageCount + 1, that is six images, so the
     * remaining-count tip starts at 6 on an empty grid.
     */
    protected final int maxImageCount = 5;

    /**
     * Keys whose upload response has not arrived yet, and "" while the pool thread still builds
     * the reply. It is read and changed on the pool thread and in upload callbacks, a removal and
     * the emptiness check after it under the Vector's own lock.
     */
    Vector<String> pendingUploadKeys;
    /**
     * Keys of images removed from the grid after a successful upload. Each send takes re-added
     * keys out of it and turns the rest into invalid ids; a completed reply drops their cached ids
     * and clears the list.
     */
    ArrayList<String> invalidImageKeys;
    private View.OnClickListener closeClickListener;
    /**
     * The panel state the user chose through togglePicPanel or the edit touch; the layout listener
     * may hide the panel while the keyboard takes space, and reads this flag to show it again.
     */
    private boolean panelShown;
    Context pageContext;
    /**
     * cache images upload server id to avoid duplicate uploads
     */
    ConcurrentHashMap<String, Integer> uploadedImageIds;
    private PicGridAdapter imageAdapter;
    private HorizontalListView albumList;
    private TextView remainText;
    private LinearLayout addPicLayout;
    private ImageView addPicImage;
    private ImageView closeImage, sendButton;
    private EditText commentEdit;
    private PicSourceDialog picPickerDialog;

    private boolean debateMode;
    private RadioGroup opinionGroup;

    /**
     * One request object serves every send of this section; its param object replyData is changed
     * in place each time, so the game id and post id set in the constructor stay for all sends.
     */
    AddForumPosterRequest request;
    AddForumPosterRequest.AddForumPosterParam replyData;

    public PostReplySection(Context context, long postId, int gameId) {
        super(context, R.layout.item_bottom_post_reply);
        pageContext = context;
        uploadedImageIds = new ConcurrentHashMap<String, Integer>();
        invalidImageKeys = new ArrayList<String>();
        pendingUploadKeys = new Vector<String>();

        request = new AddForumPosterRequest();
        replyData = request.getRequestParam();
        replyData.setGameId(gameId);
        replyData.setPrimaryId(postId);

        addPicImage = (ImageView) findViewById(R.id.add_pic_image);
        commentEdit = (EditText) findViewById(R.id.comment_edit);
        sendButton = (ImageView) findViewById(R.id.send_btn);
        albumList = (HorizontalListView) findViewById(R.id.album_list);
        remainText = (TextView) findViewById(R.id.remain_text);
        addPicLayout = (LinearLayout) findViewById(R.id.add_pic_linear);
        picPickerDialog = new PicSourceDialog(pageContext);

        opinionGroup = (RadioGroup) findViewById(R.id.opinion_group);
        findViewById(R.id.positive_radio).setOnClickListener(this);
        findViewById(R.id.negative_radio).setOnClickListener(this);
        closeImage = (ImageView) findViewById(R.id.close_image);
        closeImage.setOnClickListener(this);

        // 触摸edittext时禁止父视图拦截触摸事件
        commentEdit.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                v.getParent().requestDisallowInterceptTouchEvent(true);
                // Masking the action drops the pointer index bits, so multi-touch actions still
                // match the cases below.
                switch (event.getAction() & MotionEvent.ACTION_MASK) {
                    case MotionEvent.ACTION_UP:
                        // 这里要考虑这样一个逻辑 当用户触摸了添加图片并且打开了相册的时候 如果再触摸edit触发键盘弹出
                        // 来resize视图的话 打开的相册就被关闭了
                        if (addPicLayout.getVisibility() == View.VISIBLE) {
                            addPicLayout.setVisibility(View.GONE);
                            panelShown = false;
                        }
                        // 抬起时恢复父视图的拦截
                        v.getParent().requestDisallowInterceptTouchEvent(false);
                        break;
                    case MotionEvent.ACTION_DOWN:
                    case MotionEvent.ACTION_MOVE:
                    default:
                        break;
                }
                // Returning false lets the EditText handle the touch itself, so focus and the
                // cursor still work.
                return false;
            }
        });

        imageAdapter = new PicGridAdapter(pageContext);
        albumList.setAdapter(imageAdapter);
        remainText.setText(Html.fromHtml(String.format(getContext().getString(R.string.remain_add_tip), maxImageCount + 1)));

        addPicImage.setOnClickListener(this);
        sendButton.setOnClickListener(this);
        albumList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The adapter position comes from the tag on the holder's image view, not from the
                // list's own position argument.
                PicGridAdapter.PicViewHolder holder = (PicGridAdapter.PicViewHolder) view.getTag();
                int arrPos = (Integer) holder.imageView.getTag();
                // The picker opens only for the last position and only while fewer than six images
                // are held; with six images held, a click here does nothing.
                if (imageAdapter.getSize() < maxImageCount + 1 && arrPos == imageAdapter.getCount() - 1) {
                    MobclickAgent.onEvent(pageContext, "reply_image");
                    picPickerDialog.show();
                }
            }
        });

        imageAdapter.setDeleteListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = (Integer) v.getTag();
                PostEditPage.EditDataWrapper wrapper = imageAdapter.getItemAt(position);
                String imgKey = wrapper.imgKey;
                // An image that already has a server id is recorded once, so the next reply can
                // tell the server to drop it; an image never uploaded is simply removed.
                if (uploadedImageIds.get(imgKey) != null && invalidImageKeys.indexOf(imgKey) < 0) {
                    invalidImageKeys.add(imgKey);
                }
                imageAdapter.removeItem(position);
                imageAdapter.notifyDataSetChanged();
                updateImageState(false);
            }
        });
        this.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The lookup runs on every layout pass and does nothing when the page has no
                // base_main_id view. For example, a root 1920 px high over a main view of 1200 px
                // differs by 720, more than 100, so the panel is hidden; with equal heights the
                // difference is 0 and the panel returns if panelShown is set.
                View view = getRootView().findViewById(R.id.base_main_id);
                if (view != null) {
                    // 高度超出不应该显示图片工具栏
                    if (view.getRootView().getHeight() - view.getHeight() > 100) {
                        addPicLayout.setVisibility(View.GONE);
                    } else {
                        // 没有超出高度 如果之前一直显示着图片添加layout 就显示出来
                        if (panelShown) {
                            addPicLayout.setVisibility(View.VISIBLE);
                        }
                    }
                }
            }
        });
    }

    /**
     * Every code, including ones not listed, goes on to super.handleMessage after its own
     * handling.
     */
    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case BROADCAST_COMPLETE:
                // These ids were sent as invalid ids in the reply that just succeeded, so their
                // cache entries are dropped only once the server has accepted it.
                for (String key : invalidImageKeys) {
                    uploadedImageIds.remove(key);
                }
                invalidImageKeys.clear();
                // hideDownloadDialog runs on every outcome (complete, partial and failed).
                hideDownloadDialog();

                showMessageById(0, R.string.pic_edit_post_success);
                MobclickAgent.onEvent(pageContext, "forumpost_postsend", "send");
                // notify local listeners that the repost edit has ended
                Intent intent = new Intent();
                intent.setAction("local.REPOST_EDIT_END_ACTION");
                intent.putExtra("type", replyData.getType());
                LocalBroadcastManager.getInstance(pageContext).sendBroadcast(intent);
                // After success the grid and text are reset, but the cached ids of the images that
                // were kept stay in uploadedImageIds.
                commentEdit.setText("");
                commentEdit.clearFocus();
                imageAdapter.clearItems();
                addPicLayout.setVisibility(View.GONE);
                break;
            case BROADCAST_PARTIAL:
                // No request was sent; the text, the images and the cache stay, so pressing send
                // again retries only the images that failed.
                hideDownloadDialog();
                showMessageById(1, R.string.pic_upload_part);
                break;
            case BROADCAST_FAILED:
                hideDownloadDialog();
                // An API status error shows the server's own message; any other exception shows
                // the generic send failure text.
                if (msg.obj instanceof ApiStatusException) {
                    showMessage(1, ((ApiStatusException) msg.obj).getMessage());
                } else {
                    showMessageById(1, R.string.state_send_data_fail);
                }
                break;
            // Posted by the upload callback that empties pendingUploadKeys.
            case 0:
                submitReply();
                break;
        }

        return super.handleMessage(msg);
    }

    /**
     * Runs on the pool thread or from handleMessage, after the send handler has set the tag image
     * list, content and invalid ids on replyData.
     */
    final void submitReply() {
        // iterate current request param, set uploaded images id property
        ArrayList<AddForumPosterRequest.PosterTagImage> tagImages = replyData.getTagImageList();
        int len = tagImages.size(), iid;
        // Only successful uploads reach uploadedImageIds, so a missing id means a failed upload.
        // Example: with three images where the second failed, index 0 gets its id, index 1 finds
        // null and breaks with iid 1 < 3, so the reply is not sent.
        for (iid = 0; iid < len; iid++) {
            AddForumPosterRequest.PosterTagImage image = tagImages.get(iid);
            Integer imgId = uploadedImageIds.get(image.getImgKey());
            if (imgId == null) {
                break;
            }
            image.setImgId(imgId);
        }
        // not all images were uploaded successfully, report a partial upload
        if (iid < len) {
            messageHandler.sendEmptyMessage(PostReplySection.BROADCAST_PARTIAL);
            return;
        }
        // send final request
        // Opinion is 1 for the positive radio and 0 for anything else; it is set only in debate
        // mode.
        if (debateMode) {
            if (opinionGroup.getCheckedRadioButtonId() == R.id.positive_radio) {
                replyData.setOpinion(1);
            } else {
                replyData.setOpinion(0);
            }
        }
        // Both callbacks hand their results to messageHandler instead of touching views here.
        request.send(new Callback<SuccessResult>() {
            @Override
            public void onSuccess(BasePojo data) {
                Message message = new Message();
                message.what = BROADCAST_COMPLETE;
                message.obj = data;
                messageHandler.sendMessage(message);
            }

            @Override
            public void onFailure(Exception e) {
                Message broadMsg = new Message();
                broadMsg.what = BROADCAST_FAILED;
                broadMsg.obj = e;
                messageHandler.sendMessage(broadMsg);
            }
        });
    }

    public final void addImage(PostEditPage.EditDataWrapper wrapper) {
        imageAdapter.addItem(wrapper);
    }

    /**
     * Refreshes the remaining-count tip and switches the adapter's edit mode at the six/five
     * boundary. Example: adding the sixth image gives size 6 with add true, so edit mode turns on;
     * deleting back to five with add false turns it off; every other size leaves it unchanged.
     */
    public final void updateImageState(boolean add) {
        int size = imageAdapter.getSize();
        remainText.setText(Html.fromHtml(String.format(pageContext.getString(R.string.remain_add_tip), maxImageCount + 1 - size)));
        if (size == maxImageCount + 1 && add) {
            imageAdapter.setEditMode(true);
        } else if (size == maxImageCount && !add) {
            imageAdapter.setEditMode(false);
        }
        if (add) {
            // The scroll is posted to the list with a 100 ms delay, so it runs after the adapter
            // change made by the caller.
            albumList.postDelayed(new Runnable() {
                @Override
                public void run() {
                    albumList.scrollToEnd();
                }
            }, 100);
        }
    }

    public final void showKeyboard() {
        // Focus is requested first because the input method attaches to the focused view.
        commentEdit.requestFocus();
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(commentEdit, 0);
    }

    /**
     * Records the new state in panelShown so the layout listener can restore the panel after the
     * keyboard closes.
     */
    public final void togglePicPanel() {
        if (addPicLayout.getVisibility() == View.VISIBLE) {
            addPicLayout.setVisibility(View.GONE);
            panelShown = false;
        } else {
            addPicLayout.setVisibility(View.VISIBLE);
            panelShown = true;
        }
    }

    public final boolean isPicPanelVisible() {
        return addPicLayout.getVisibility() == View.VISIBLE;
    }

    public final Uri getPhotoUri() {
        return picPickerDialog.getImageUri();
    }

    public final void dismissPicPicker() {
        if (picPickerDialog != null) {
            picPickerDialog.dismiss();
        }
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.close_image:
                if (closeClickListener != null) {
                    MobclickAgent.onEvent(pageContext, "forumpost_postsend", "cancel");
                    closeClickListener.onClick(v);
                }
                break;
            case R.id.send_btn: {
                // A true result from checkLogin ends the send with an analytics event; nothing is
                // uploaded.
                if (checkLogin()) {
                    MobclickAgent.onEvent(pageContext, "reply_submit", "unlogin");
                    return;
                }
                MobclickAgent.onEvent(pageContext, "reply_submit", "ok");
                // Read here on the UI thread and used later by the pool thread.
                final AccountInfo accountInfo = MainApp.getInstance().getAccount();
                final ArrayList<PostEditPage.EditDataWrapper> wrappers = imageAdapter.getItems();
                final String content = commentEdit.getText().toString();
                wrappers.size();
                // Example: "  hi  " is not empty but trims to 2 characters, fewer than 5, so it is
                // refused; "hello" passes.
                boolean longEnough = !TextUtils.isEmpty(content) && content.trim().length() >= 5;
                if (!longEnough) {
                    showMessageById(1, R.string.edit_post_no_enough);
                    return;
                }
                // In debate mode an opinion must be picked; View.NO_ID means no radio button is
                // checked.
                if (debateMode && opinionGroup.getCheckedRadioButtonId() == View.NO_ID) {
                    showMessageById(1, R.string.edit_post_select_opinion);
                    return;
                }
                replyData.setContent(content);
                // The loading dialog is shown before uploading; results arrive later through
                // messageHandler.
                showDownloadDialog();
                // async upload images
                ThreadUtils.runOnPool(new Runnable() {
                    @Override
                    public void run() {
                        int nArrSize;
                        int[] invalidIds;
                        // A fresh list replaces the previous send's tag images, so a retry
                        // rebuilds all of them from the current grid.
                        ArrayList<AddForumPosterRequest.PosterTagImage> tagImages = new ArrayList<AddForumPosterRequest.PosterTagImage>();
                        // reset used collections
                        replyData.setTagImageList(tagImages);
                        pendingUploadKeys.clear();
                        // Every key is queued before the first upload starts, so a fast answer
                        // cannot empty the queue while another key is still to come.
                        for (PostEditPage.EditDataWrapper wrapper : wrappers) {
                            // Keys already cached get no entry, and a key listed twice in the grid
                            // gets one entry.
                            if (uploadedImageIds.get(wrapper.imgKey) == null && !pendingUploadKeys.contains(wrapper.imgKey)) pendingUploadKeys.add(wrapper.imgKey);
                        }
                        // This thread holds an entry of its own ("" is no image key) until every
                        // tag image and invalid id is set, so no answer submits the reply before.
                        pendingUploadKeys.add("");
                        ArrayList<String> started = new ArrayList<String>();
                        boolean needUpload = false;
                        for (PostEditPage.EditDataWrapper wrapper : wrappers) {
                            final String imgKey = wrapper.imgKey;
                            AddForumPosterRequest.PosterTagImage tagImage = new AddForumPosterRequest.PosterTagImage();
                            tagImages.add(tagImage);
                            tagImage.setImgKey(imgKey);
                            tagImage.setDespWord(wrapper.despWord);
                            tagImage.setFloatTagList(wrapper.floatTags);
                            Integer fileId;
                            if ((fileId = uploadedImageIds.get(imgKey)) == null) {
                                tagImage.setImgId(-1);
                                // A key that appears twice in the grid gets two tag images but one
                                // upload; submitReply later fills both from the cache.
                                if (started.contains(imgKey)) {
                                    new StringBuilder("image uri(").append(imgKey).append(") already in wait-upload-response queue");
                                    continue;
                                }
                                needUpload = true;
                                started.add(imgKey);
                                // The wrapper's width and height fill outWidth and outHeight in
                                // place of a bounds-decoding pass, the sample size is computed
                                // from them with 800 and 1, and the bitmap is then decoded with
                                // the wrapper's rotation and 800.
                                ByteArrayOutputStream bos = StreamUtils.readUri(pageContext, wrapper.uri);
                                BitmapFactory.Options options = new BitmapFactory.Options();
                                options.outWidth = wrapper.width;
                                options.outHeight = wrapper.height;
                                options.inSampleSize = BitmapUtil.calculateInSampleSize(options, 800, 1);
                                Bitmap bitmap = BitmapUtil.decodeRotatedToWidth(bos, options, wrapper.rotation, 800);
                                InputStream input = BitmapUtil.toInputStream(bitmap);
                                // The upload name is the key's hash code plus ".jpeg", so equal
                                // keys get equal names.
                                new UploadFileRequest(accountInfo.uid, accountInfo.sid, imgKey.hashCode() + ".jpeg").upload(input, new Callback<FilePojo>() {
                                    @Override
                                    public void onSuccess(BasePojo data) {
                                        new StringBuilder("upload image success:").append(imgKey);
                                        FilePojo file = (FilePojo) data;
                                        // Only a success caches an id, and that cache is what
                                        // submitReply checks.
                                        uploadedImageIds.put(imgKey, file.fileId);
                                        synchronized (pendingUploadKeys) {
                                            pendingUploadKeys.remove(imgKey);
                                            if (pendingUploadKeys.size() == 0) {
                                                messageHandler.sendEmptyMessage(0);
                                            }
                                        }
                                    }

                                    @Override
                                    public void onFailure(Exception e) {
                                        CrashLogger.logError("upload image failed" + imgKey);
                                        // A failure still removes its key, so the flow still
                                        // reaches submitReply, which then reports a partial
                                        // upload.
                                        synchronized (pendingUploadKeys) {
                                            pendingUploadKeys.remove(imgKey);
                                            if (pendingUploadKeys.size() == 0) {
                                                messageHandler.sendEmptyMessage(0);
                                            }
                                        }
                                    }
                                });
                                continue;
                            }
                            // A cached key reuses its server id; if it was deleted and then added
                            // again, it leaves the invalid list so the server keeps it.
                            tagImage.setImgId(fileId);
                            int idx = invalidImageKeys.indexOf(imgKey);
                            if (idx >= 0) {
                                invalidImageKeys.remove(idx);
                            }
                        }
                        // Keys enter invalidImageKeys only while cached, and cache entries are
                        // removed only when a completed reply also clears this list, so each
                        // remaining key has an id to unbox.
                        nArrSize = invalidImageKeys.size();
                        invalidIds = new int[nArrSize];
                        for (int ii = 0; ii < nArrSize; ii++) {
                            invalidIds[ii] = uploadedImageIds.get(invalidImageKeys.get(ii));
                        }
                        replyData.setInvalidIds(invalidIds);
                        // This thread lets go of its entry. With no upload still out (none
                        // needed, or all answered meanwhile), the reply is submitted directly on
                        // this pool thread; else the last answer submits it.
                        synchronized (pendingUploadKeys) {
                            pendingUploadKeys.remove("");
                            needUpload = pendingUploadKeys.size() > 0;
                        }
                        if (!needUpload) {
                            submitReply();
                        }
                    }
                });
                break;
            }
            case R.id.add_pic_image:
                if (checkLogin()) {
                    return;
                }
                MobclickAgent.onEvent(pageContext, "forumpost_postsend", "image");
                // The keyboard is hidden first so the height check in the layout listener lets the
                // panel show.
                InputMethodManager imm = (InputMethodManager) pageContext.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(commentEdit.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                togglePicPanel();
                break;
            case R.id.positive_radio:
                MobclickAgent.onEvent(pageContext, "forumpost_postsend", "like");
                break;
            case R.id.negative_radio:
                MobclickAgent.onEvent(pageContext, "forumpost_postsend", "unlike");
                break;
            default:
                break;
        }
    }

    /**
     * Once set, sending requires a picked opinion and submitReply sends it; nothing here turns
     * debate mode off.
     */
    public void setDebateMode() {
        opinionGroup.setVisibility(View.VISIBLE);
        debateMode = true;
    }

    /**
     * Without a listener, a close click only reaches the base onClick.
     */
    public void setOnCloseImageClickListener(OnClickListener clickListener) {
        closeClickListener = clickListener;
    }
}
