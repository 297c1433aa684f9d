/*
 * Tracks which app is in the foreground each time checkForeground() is called; the caller must
 * call it repeatedly, since nothing here schedules polling. When the top package changes, a task
 * runs 500 ms later on the main thread. It shows the float circle if the new package is a known
 * game whose float circle is enabled, and hides or destroys the circle when the user leaves that
 * game. gamePackage remembers the last game entered, and a hidden circle is destroyed once that
 * game's process is gone.
 */
package cn.velnebex.aider.dotalegend.business;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import cn.velnebex.aider.dotalegend.MainApp;
import cn.velnebex.aider.dotalegend.io.db.entity.ContentItem;
import cn.velnebex.aider.dotalegend.util.DeviceUtil;
import cn.velnebex.aider.dotalegend.util.DisplayUtil;
import cn.velnebex.aider.dotalegend.window.FloatCircle;

import java.util.List;

/**
 * 前台程序监视器
 */
public final class ForegroundAppMonitor {
    private MainApp app = MainApp.getInstance();
    private Context context;
    private Handler handler;
    private String currentPackage;
    private String previousPackage;
    private String gamePackage;
    
    public ForegroundAppMonitor(Context context)
    {
        this.context = context;
        // Main-looper handler, so FloatCircle calls always run on the UI thread whatever thread
        // polls.
        handler = new Handler(Looper.getMainLooper());
    }
    
    private String getTopPackageName()
    {
        String topPackageName = null;

        try {
            ActivityManager activityManager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningTaskInfo> runningTaskInfos = activityManager.getRunningTasks(1);
            // Takes the top activity of the first running task; an empty list or any exception
            // gives null, which checkForeground treats as no change.
            topPackageName = runningTaskInfos.size() == 0 ? null : runningTaskInfos.get(0).topActivity.getPackageName();
        } catch (Exception e) {
        }

        return topPackageName;
    }
    
    public final void checkForeground()
    {
        boolean changed = false;
        String topPackageName = getTopPackageName();
        
        // A repeated poll of the same app changes nothing, so the delayed task runs once per
        // switch.
        if((topPackageName != null) && (!topPackageName.equals(currentPackage)))
        {
            changed = true;
            previousPackage = currentPackage;
            currentPackage = topPackageName;
        }

        if(changed)
        {
            // The packages of this switch, as a later switch within the delay overwrites the fields.
            final String currentPackage = this.currentPackage;
            final String previousPackage = this.previousPackage;
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    ContentItem game = app.getGameInfo();

                    // The new package must be in the package-name table and the game info's
                    // float-circle flag must be above 0.
                    if(app.getDbHelper().getPkgNameDao().exists(currentPackage) && (game != null) && (game.getFloatCircleOpen() > 0))
                    {
                        gamePackage = currentPackage;
                        app.getDbHelper().getPkgNameDao().updateLaunchTime(gamePackage, DisplayUtil.getCurrentTime());
                        FloatCircle.show();
                        LocalBroadcastManager localBroadcast = LocalBroadcastManager.getInstance(context);

                        if(localBroadcast != null)
                        {
                            localBroadcast.sendBroadcast(new Intent("local.START_INSTALLED_GAME_ACTION"));
                        }
                    }

                    //离开游戏时,如果进程已死亡则销毁按钮,否则隐藏按钮
                    if((previousPackage != null) && previousPackage.equals(gamePackage))
                    {
                        int pid = DeviceUtil.getProcessPid(gamePackage);
                        new StringBuilder("switch forground app:").append(pid).append(" pkg:").append(gamePackage);

                        // A pid of 0 is taken to mean the game process has ended.
                        if(pid == 0)
                        {
                            FloatCircle.destroy();
                        }
                        else
                        {
                            FloatCircle.hide();
                        }
                    }
                }
            }, 500L);
        }

        //按钮已隐藏且游戏进程已死亡时销毁按钮
        if(FloatCircle.isHidden() && (DeviceUtil.getProcessPid(gamePackage) == 0))
        {
            // Posted to the main thread and repeated on every poll while both conditions hold.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    FloatCircle.destroy();
                }
            });
        }
    }
}
