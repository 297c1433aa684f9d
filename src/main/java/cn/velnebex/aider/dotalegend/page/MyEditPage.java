/*
 * Edits the logged-in user's profile. onCreate copies the current account into a local AccountInfo
 * and fills the nickname, phone, gender and head image from it. A new avatar is picked through
 * PicSourceDialog, cropped by an external crop activity, and kept as a bitmap until save. On save,
 * a changed avatar is uploaded first and its file id stored before saveProfile sends the profile
 * update; with no new avatar, saveProfile runs directly. Network callbacks only post messages, and
 * handleMessage turns them into toasts, the next save step, or closing the page.
 */
package cn.velnebex.aider.dotalegend.page;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Selection;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;

import cn.velnebex.aider.dotalegend.MainApp;
import cn.velnebex.aider.dotalegend.R;
import cn.velnebex.aider.dotalegend.crash.CrashLogger;
import cn.velnebex.aider.dotalegend.io.file.FileStorage;
import cn.velnebex.aider.dotalegend.io.file.StorageTarget;
import cn.velnebex.aider.dotalegend.io.remote.promise.callback.ApiStatusException;
import cn.velnebex.aider.dotalegend.io.remote.promise.callback.Callback;
import cn.velnebex.aider.dotalegend.io.remote.promise.pojo.AccountInfo;
import cn.velnebex.aider.dotalegend.io.remote.promise.pojo.BasePojo;
import cn.velnebex.aider.dotalegend.io.remote.promise.pojo.FilePojo;
import cn.velnebex.aider.dotalegend.io.remote.promise.request.UpdateUserInfoRequest;
import cn.velnebex.aider.dotalegend.io.remote.promise.request.UploadFileRequest;
import cn.velnebex.aider.dotalegend.page.base.BaseActivity;
import cn.velnebex.aider.dotalegend.page.dialog.PicSourceDialog;
import cn.velnebex.aider.dotalegend.util.BitmapUtil;
import cn.velnebex.aider.dotalegend.util.ImageLoader;

import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.List;

public class MyEditPage extends BaseActivity {
    /**
     * Cropped bitmap returned by the crop activity. It is uploaded on save and recycled in
     * onDestroy.
     */
    private Bitmap avatarBitmap;
    /**
     * Image URI last handed to the crop activity. It is remembered so the source file can be
     * deleted after a crop that started from request code 1337.
     */
    private Uri cropUri;
    private PicSourceDialog avatarDialog;

    private ImageView headImageView;
    private EditText nicknameEdit;
    private EditText phoneEdit;
    private RadioGroup genderGroup;

    /**
     * Set when a crop result arrives and cleared after a successful upload, so a later save in the
     * same session does not upload the same bitmap again.
     */
    private boolean avatarChanged;
    /**
     * Local AccountInfo filled by copyTo from the app's account. Edits are written into this
     * object, and saveProfile replaces it with a fresh one filled from the server's reply.
     */
    AccountInfo user;
    private MainApp app;

    /**
     * Message codes and result flags sent through the handler. handleMessage switches on the
     * literal values 0, 1, 3, 4, 10 and 11, so these fields and those case labels must change
     * together.
     */
    private final int msgImageMissing;
    private final int msgImageLoaded;
    private final int msgSaveResult;
    private final int msgUploadResult;
    private final int resultSuccess;
    private final int resultFail;

    public MyEditPage() {
        this.msgImageMissing = 0;
        this.msgImageLoaded = 1;
        this.msgSaveResult = 3;
        this.msgUploadResult = 4;
        this.resultSuccess = 10;
        this.resultFail = 11;
    }

    /**
     * Sends every profile field from user, not only the edited ones. The server therefore receives
     * the full current state, including a headIconId set by a preceding upload.
     */
    private final void saveProfile() {
        UpdateUserInfoRequest updateRequest = new UpdateUserInfoRequest();
        updateRequest.getTypedParam().setBindPhone(this.user.bindPhone).setHeadImageId(this.user.headIconId).setGender(this.user.gender).setNickName(this.user.nickName).setMood(this.user.mood).setBindQQ(this.user.isBindQQ).setBindSina(this.user.isBindSina);
        updateRequest.send(new Callback<AccountInfo>() {
            @Override
            public final void onSuccess(BasePojo result) {
                AccountInfo pojo = (AccountInfo) result;
                ImageLoader.saveUserInfo(pojo);
                // If the server's head icon differs from the one this page started with, the
                // cached head image file for this uid is deleted so the old file is not reused.
                if (!MyEditPage.this.user.headIcon.equals(pojo.headIcon)) {
                    StorageTarget target = FileStorage.openHeadImage(String.valueOf(MyEditPage.this.user.uid));
                    if (target.exists) {
                        new File(target.path).delete();
                    }
                }
                // user is replaced with a new object filled from the reply. A local broadcast then
                // tells other pages the account changed, before the success message is posted.
                MyEditPage.this.user = new AccountInfo();
                pojo.copyTo(MyEditPage.this.user);
                LocalBroadcastManager.getInstance(MyEditPage.this).sendBroadcast(new Intent("local.USER_STATE_CHANGE_ACTION"));
                Message msgWrap = new Message();
                msgWrap.what = msgSaveResult;
                msgWrap.arg1 = resultSuccess;
                MyEditPage.this.handler.sendMessage(msgWrap);
            }

            @Override
            public final void onFailure(Exception ex) {
                // The exception goes in msg.obj so that handleMessage can show an
                // ApiStatusException's own text.
                CrashLogger.logError("data change server error:" + ex.getMessage());
                Message msgWrap = new Message();
                msgWrap.what = msgSaveResult;
                msgWrap.obj = ex;
                msgWrap.arg1 = resultFail;
                MyEditPage.this.handler.sendMessage(msgWrap);
            }
        });
    }

    /**
     * Does nothing for a null URI. If no activity answers the crop action, a toast is shown and,
     * for request code 1337, the file at that URI is deleted. Otherwise the first matching
     * activity is launched for a 200 by 200, 1:1 crop that returns the bitmap in the "data" extra.
     * Its request code is 12 when the source was request 1337 and 11 otherwise, which tells
     * onActivityResult whether to delete the source file.
     */
    private void startCrop(int requestCode, Uri imageUri) {
        if (imageUri != null) {
            Intent cropIntent = new Intent("com.android.camera.action.CROP");
            cropIntent.setType("image/*");
            List<ResolveInfo> list = getPackageManager().queryIntentActivities(cropIntent, 0);
            if (list.size() == 0) {
                showToast(1, MainApp.getInstance().getResources().getString(R.string.pic_none_crop_app));
                if (requestCode == 1337) {
                    FileStorage.deletePath(imageUri.getPath());
                }
            } else {
                this.cropUri = imageUri;
                cropIntent.setData(imageUri);
                cropIntent.putExtra("outputX", 200);
                cropIntent.putExtra("outputY", 200);
                cropIntent.putExtra("aspectX", 1);
                cropIntent.putExtra("aspectY", 1);
                cropIntent.putExtra("scale_enlarge", true);
                cropIntent.putExtra("return-data", true);
                cropIntent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
                cropIntent.putExtra("noFaceDetection", true);
                ResolveInfo res = list.get(0);
                cropIntent.setComponent(new ComponentName(res.activityInfo.packageName, res.activityInfo.name));
                if (requestCode == 1337) {
                    startActivityForResult(cropIntent, 12);
                } else {
                    startActivityForResult(cropIntent, 11);
                }
            }
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Messages arrive from the request callbacks in this class and from the image load started
        // in onCreate, which is given this handler.
        switch (msg.what) {
            case 0:
                StorageTarget target = (StorageTarget) msg.obj;
                new StringBuilder("file(").append(target.path).append(") not exist on local storage");
                break;
            case 1:
                // A null bitmap leaves the current head image unchanged.
                if (msg.obj != null) {
                    this.headImageView.setImageBitmap((Bitmap) msg.obj);
                    break;
                }
                break;
            // Profile save result. Success closes the page and shows a toast. Failure shows the
            // server's message or a generic text and leaves the page open. The loading dialog is
            // hidden in both cases.
            case 3:
                switch (msg.arg1) {
                    case 10:
                        finish();
                        showToast(0, MainApp.getInstance().getResources().getString(R.string.state_send_message_success));
                        break;
                    case 11:
                        Object error = msg.obj;
                        if (error instanceof ApiStatusException) {
                            showToast(1, ((ApiStatusException) error).getMessage());
                            break;
                        } else {
                            showToast(1, MainApp.getInstance().getResources().getString(R.string.state_server_is_down));
                            break;
                        }
                }
                hideDownloadDialog();
                break;
            // Upload result. On success the profile save starts with the new headIconId, and the
            // loading dialog stays up until the save's own result arrives. On failure the dialog
            // is hidden and nothing is saved.
            case 4:
                switch (msg.arg1) {
                    case 10:
                        saveProfile();
                        showToast(0, MainApp.getInstance().getResources().getString(R.string.pic_upload_success));
                        this.avatarChanged = false;
                        break;
                    case 11:
                        hideDownloadDialog();
                        showToast(1, MainApp.getInstance().getResources().getString(R.string.pic_upload_fail));
                        break;
                }
        }
        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only these four request codes with RESULT_OK are handled, and only they are passed on to
        // the base class. Cancelled or other results are dropped here.
        if ((requestCode == 1 || requestCode == 1337 || requestCode == 11 || requestCode == 12) && resultCode == RESULT_OK) {
            switch (requestCode) {
                case 1:
                    // Request 1 crops the URI returned in the result intent.
                    startCrop(requestCode, data.getData());
                    break;
                case 11:
                case 12:
                    Bundle extras = data.getExtras();
                    if (extras != null) {
                        Bitmap cropBmp = (Bitmap) extras.getParcelable("data");
                        if (cropBmp != null) {
                            // The unrounded crop is kept for upload; only the displayed copy gets
                            // rounded corners.
                            this.avatarBitmap = cropBmp;
                            this.headImageView.setImageBitmap(BitmapUtil.toRoundedCorners(cropBmp, false));
                        }
                        // The avatar counts as changed even when the crop returned no bitmap. In
                        // that case the save stops with a no-picture toast.
                        this.avatarChanged = true;
                        // Only crops that started from request 1337 delete their source file
                        // afterwards.
                        if (this.cropUri != null && requestCode == 12) {
                            FileStorage.deletePath(this.cropUri.getPath());
                            break;
                        }
                    }
                    break;
                case 1337:
                    // Request 1337 crops the URI that avatarDialog reports, not one from the
                    // result intent.
                    startCrop(requestCode, this.avatarDialog.getImageUri());
                    break;
            }
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onClick(View view) {
        boolean saveOK = false;
        switch (view.getId()) {
            case R.id.first_mixed_btn:
                finish();
                return;
            case R.id.second_mixed_btn:
                MobclickAgent.onEvent(this, "userinfo_reset");
                Intent intent = new Intent(this, MyResetPwdPage.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(intent);
                return;
            case R.id.head_image_view:
                this.avatarDialog.show();
                return;
            case R.id.save_btn:
                String nickname = this.nicknameEdit.getText().toString();
                String phone = this.phoneEdit.getText().toString();
                // The nickname must be non-empty. The phone may be empty or at least 11 characters
                // long, so "1381234567" (10 characters) is rejected and "" is accepted. Only valid
                // input is written into user.
                if (TextUtils.isEmpty(nickname)) {
                    this.nicknameEdit.requestFocus();
                    this.nicknameEdit.setError(getText(R.string.error_nickname_null));
                } else if (TextUtils.isEmpty(phone) || phone.length() >= 11) {
                    this.user.nickName = nickname;
                    this.user.bindPhone = phone;
                    this.user.gender = gender(this.genderGroup.getCheckedRadioButtonId());
                    saveOK = true;
                } else {
                    this.phoneEdit.requestFocus();
                    this.phoneEdit.setError(getText(R.string.error_phone_not_match));
                }
                if (saveOK) {
                    showDownloadDialog();
                    // With a new avatar, the bitmap is uploaded first as "<uid>.jpeg" (uid 42
                    // gives "42.jpeg"), and saveProfile runs from handleMessage after the upload
                    // succeeds. Without a new avatar, the profile is saved at once.
                    if (this.avatarChanged) {
                        if (this.avatarBitmap == null) {
                            showToast(1, MainApp.getInstance().getResources().getString(R.string.pic_select_none));
                            hideDownloadDialog();
                            return;
                        }
                        UploadFileRequest uploadRequest = new UploadFileRequest(this.user.uid, this.user.sid, this.user.uid + ".jpeg");
                        uploadRequest.upload(BitmapUtil.toInputStream(this.avatarBitmap), new Callback<FilePojo>() {
                            @Override
                            public final void onSuccess(BasePojo result) {
                                FilePojo file = (FilePojo) result;
                                // The uploaded file's id becomes the new head image id that
                                // saveProfile sends.
                                MyEditPage.this.user.headIconId = file.fileId;
                                Message msgWrap = new Message();
                                msgWrap.what = msgUploadResult;
                                msgWrap.arg1 = resultSuccess;
                                MyEditPage.this.handler.sendMessage(msgWrap);
                            }

                            @Override
                            public final void onFailure(Exception e) {
                                new StringBuilder("upload file error:").append(e.getMessage());
                                Message msgWrap = new Message();
                                msgWrap.what = msgUploadResult;
                                msgWrap.arg1 = resultFail;
                                MyEditPage.this.handler.sendMessage(msgWrap);
                            }
                        });
                        return;
                    }
                    saveProfile();
                    return;
                }
                return;
            default:
                return;
        }
    }

    /**
     * Maps the checked radio button to the stored gender code: male gives 1, female gives 2, and
     * anything else, including no selection, gives 0. onCreate applies the reverse mapping.
     */
    private int gender(int viewId) {
        switch (viewId) {
            case R.id.male_radio:
                return 1;
            case R.id.female_radio:
                return 2;
            default:
                return 0;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupPageLayout(MainApp.getInstance().getResources().getString(R.string.page_title_edit), R.layout.main_my_edit,
                new int[]{R.drawable.go_back_icon, R.string.header_reset_password_text});
        this.app = MainApp.getInstance();
        // When no account is logged in, none of the views are bound and no listeners are set.
        if (this.app.isLoggedIn()) {
            this.user = new AccountInfo();
            this.app.getAccount().copyTo(this.user);
            this.headImageView = (ImageView) findViewById(R.id.head_image_view);
            this.headImageView.setOnClickListener(this);
            this.nicknameEdit = (EditText) findViewById(R.id.nickname_edit);
            this.phoneEdit = (EditText) findViewById(R.id.phone_edit);
            this.genderGroup = (RadioGroup) findViewById(R.id.sex_radio_group);
            findViewById(R.id.save_btn).setOnClickListener(this);
            this.avatarDialog = new PicSourceDialog(this);
            ((TextView) findViewById(R.id.user_id_text)).setText(this.app.getAccount().nickName + getString(R.string.account_user_id, new Object[]{this.app.getAccount().uid}));
            this.nicknameEdit.setText(this.user.nickName);
            // Places the cursor at the end of the prefilled nickname.
            Selection.setSelection(this.nicknameEdit.getText(), this.nicknameEdit.getText().length());
            this.phoneEdit.setText(this.user.bindPhone);
            // Loads the head image asynchronously; the result reaches handleMessage through this
            // handler.
            ImageLoader.loadImageAsync(this.user.uid.intValue(), this.user.headIcon, this.handler);
            switch (this.user.gender) {
                case 1:
                    this.genderGroup.check(R.id.male_radio);
                    return;
                case 2:
                    this.genderGroup.check(R.id.female_radio);
                    return;
                default:
                    this.genderGroup.check(R.id.secret_radio);
                    return;
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // As the page goes away, dismisses the picker dialog and recycles the cropped bitmap if it
        // is not already recycled.
        if (this.avatarDialog != null) {
            this.avatarDialog.dismiss();
        }
        if (this.avatarBitmap != null && !this.avatarBitmap.isRecycled()) {
            this.avatarBitmap.recycle();
        }
    }
}
