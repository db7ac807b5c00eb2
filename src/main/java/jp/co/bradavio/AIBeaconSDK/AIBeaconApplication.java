/*
 * Counts the activities that are currently started, using lifecycle callbacks registered in
 * onCreate, and reports FOREGROUND while that count is above zero. Only the start and stop
 * callbacks change the count, and the other five are empty.
 */
package jp.co.bradavio.AIBeaconSDK;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * アプリが前面か背面かを保持する Application
 * <p>プッシュ通知時に背面ならアプリを起動してから通知を表示するため、ホストアプリはこのクラスを継承します。</p>
 */
public class AIBeaconApplication extends Application {

    public enum AppStatus {
        FOREGROUND,
        BACKGROUND
    }

    // 開始中（onStart〜onStop）のアクティビティ数
    private int startedActivities = 0;

    @Override
    public void onCreate() {
        super.onCreate();

        // Register before any activity starts, or those first starts are never counted. During a
        // switch between activities, the next one's start arrives before the previous one's stop,
        // so the count does not drop to zero in between.
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {

            @Override
            public void onActivityStarted(Activity activity) {
                startedActivities++;
            }

            @Override
            public void onActivityStopped(Activity activity) {
                startedActivities--;
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }

        });
    }

    public AppStatus getAppStatus() {
        // Example: A starts (1), B opens over it (2), A stops (1), so the status is FOREGROUND.
        // When B stops the count is 0 and the status is BACKGROUND.
        return (startedActivities > 0) ? AppStatus.FOREGROUND : AppStatus.BACKGROUND;
    }

}
