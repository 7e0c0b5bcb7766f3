/*
 * Base for the app's fragments: it logs lifecycle steps, keeps a static weak reference to the
 * fragment that was last resumed so other code can look it up, and calls getData once after the
 * activity is created. Subclasses override getData and the empty hooks. A fragment that is already
 * resumed loads at once; otherwise loading waits up to three seconds.
 */
package com.syterix.guangmingyingyuan.fragment;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.syterix.guangmingyingyuan.intent.HubIntent;
import com.syterix.mylibbase.MyWeakReference;
import com.syterix.mylibprintlog.Logger;

public class BaseFragment extends Fragment {
    private static Logger Log = Logger.getLogger(BaseFragment.class);

    /**
     * Holds the most recently resumed fragment; every read and write of it locks on this object.
     */
    private static final MyWeakReference<Object> weakBaseFragments = new MyWeakReference<>();//静态引用

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Log.info(getName() + " onActivityCreated");
        countDownTimer.start();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

    }

    public String getName() {
        return this.getClass().getSimpleName();
    }

    /**
     * Polls every 100 ms for up to 3000 ms. The first tick that finds the fragment resumed cancels
     * the timer and loads, so onFinish does not run; if no tick does, onFinish loads after 3
     * seconds anyway.
     */
    CountDownTimer countDownTimer = new CountDownTimer(3000, 100) {
        @Override
        public void onTick(long millisUntilFinished) {
            if (BaseFragment.this.isResumed()) {
                cancel();
                getData();
            }
        }

        @Override
        public void onFinish() {
            getData();
        }
    };

    public void getData() {

    }

    @Override
    public void onResume() {
        Log.info(getName() + " onResume");
        super.onResume();
        synchronized (weakBaseFragments) {
            weakBaseFragments.set(this);//注册当前fragment
        }
    }


    @Override
    public void onPause() {
        Log.info(getName() + " onPause");
        super.onPause();
        // Clears the slot whatever it holds, so after a pause both lookups below return null until
        // the next resume.
        synchronized (weakBaseFragments) {
            weakBaseFragments.set(null);//注销当前fragment
        }
    }

    @Override
    public void onDestroy() {
        Log.info(getName() + " onDestroy");
        // Stops a pending countdown so getData is not called after the fragment is destroyed.
        countDownTimer.cancel();
        super.onDestroy();
    }

    public static synchronized String getFragmentClassName() {
        synchronized (weakBaseFragments) {
            Object fragment = weakBaseFragments.get();
            if (fragment != null) {
                return fragment.getClass().getName();
            }
        }
        return null;
    }

    public static BaseFragment getFragment() {
        synchronized (weakBaseFragments) {
            Object fragment = weakBaseFragments.get();
            if (fragment instanceof BaseFragment) {
                return (BaseFragment) fragment;
            } else {
                return null;
            }
        }
    }

    public void intentListening(HubIntent intent) {

    }

    public void onVoiceViewShow() {

    }

    public void onVoiceViewClose() {

    }

    public void backOpen() {

    }
}
