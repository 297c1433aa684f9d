/*
 * Lets the user choose where a new picture comes from: camera, local gallery, or back. The camera
 * and local choices each log a "reply_addphoto" analytics event with a type and start an activity
 * for result on the hosting activity. The camera uses request code 1337 and the chooser uses 1, so
 * the host's result handling must match these codes and read the camera's output location from
 * getImageUri. The context must be an Activity, since it is cast for startActivityForResult.
 */
package cn.velnebex.aider.dotalegend.page.dialog;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import cn.velnebex.aider.dotalegend.R;
import cn.velnebex.aider.dotalegend.crash.CrashLogger;
import cn.velnebex.aider.dotalegend.io.file.FileStorage;
import cn.velnebex.aider.dotalegend.ui.widget.LayoutDialog;

import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;

/**
 * 选择打开本地还是摄像头的 Dialog
 */
public final class PicSourceDialog extends LayoutDialog implements View.OnClickListener {
    private TextView backView;
    private TextView cameraView;
    private Context context;
    private TextView localView;

    /**
     * The file URI given to the camera as its output; only the camera choice sets it, and it
     * becomes null when the file can't be created.
     */
    public Uri getImageUri() {
        return imageUri;
    }

    private Uri imageUri;

    public PicSourceDialog(Context context) {
        super(context, R.layout.dialog_get_pic_method, true);
        this.context = context;
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        HashMap<String, String> data = new HashMap<String, String>();
        switch (id) {
            case R.id.camera_btn:
                data.put("type", "take");
                MobclickAgent.onEvent(context, "reply_addphoto", data);
                try {
                    // Any exception while creating the transit file leaves imageUri null, logs the
                    // error and shows a long toast.
                    imageUri = Uri.fromFile(FileStorage.createTransitFile("camtmp", ".jpg"));
                } catch (Exception e) {
                    CrashLogger.logError("Can't create file to take picture!");
                    imageUri = null;
                    Toast.makeText(getContext(), "Please check SD card! Image shot is impossible!", Toast.LENGTH_LONG).show();
                }

                // Without a file the method returns early, so the dialog stays open for another
                // choice.
                if (imageUri != null) {
                    Intent intent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
                    intent.putExtra("return-data", true);
                    ((Activity) context).startActivityForResult(intent, 1337);
                } else {
                    return;
                }
                break;
            case R.id.local_btn:
                data.put("type", "local");
                MobclickAgent.onEvent(context, "reply_addphoto", data);
                Intent intent = new Intent();
                String chooseTitle = context.getString(R.string.pic_choose_title);
                intent.setType("image/*");
                intent.setAction(Intent.ACTION_GET_CONTENT);
                ((Activity) context).startActivityForResult(Intent.createChooser(intent, chooseTitle), 1);
                break;
            case R.id.back_btn:
                // Back does nothing except fall through to hide.
                break;
            default:
                // Clicks from any other view return without hiding.
                return;
        }
        // Reached by back, by local, and by camera once its activity has been started.
        hide();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localView = (TextView) findViewById(R.id.local_btn);
        cameraView = (TextView) findViewById(R.id.camera_btn);
        backView = (TextView) findViewById(R.id.back_btn);
        localView.setOnClickListener(this);
        cameraView.setOnClickListener(this);
        backView.setOnClickListener(this);
    }


}
