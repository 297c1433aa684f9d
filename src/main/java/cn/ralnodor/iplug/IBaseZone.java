/*
 * Callbacks a host activity forwards to a plug-in's page: one per activity lifecycle event, plus
 * activity results and key presses, where onKeyDown returns whether the key was handled.
 */
package cn.ralnodor.iplug;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

/** 插件的界面: PlugActivity 把它的生命周期交给这里 (实现类有一个 (Activity) 构造方法) */
public interface IBaseZone {
    void onCreate(Bundle savedInstanceState);

    void onStart();

    void onRestart();

    void onResume();

    void onPause();

    void onStop();

    void onDestroy();

    void onActivityResult(int requestCode, int resultCode, Intent data);

    boolean onKeyDown(int keyCode, KeyEvent event);
}
