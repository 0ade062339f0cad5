/*
 * Wraps single-step fragment transactions: each method checks both arguments for null, opens a
 * transaction on the given manager, adds or replaces the fragment in the container view and
 * commits.
 */
package com.hc.hctrader.util;

import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

/**
 * Fragment的相关帮助类。
 */
public class FragmentUtils {

    /**
     * 添加Fragment。
     *
     * @param fragmentManager Fragment管理类。
     * @param fragment 待添加的Fragment。
     * @param containerViewId 容器Id。
     */
    public static void addFragment(@NonNull FragmentManager fragmentManager, @NonNull Fragment fragment, int containerViewId) {
        // Null arguments throw NullPointerException before any transaction starts, because
        // @NonNull alone does not check anything at runtime.
        ObjectUtils.requireNonNull(fragmentManager);
        ObjectUtils.requireNonNull(fragment);

        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.add(containerViewId, fragment);
        // commit schedules the transaction instead of running it at once, so the fragment is
        // attached later on the main thread.
        transaction.commit();
    }

    /**
     * 替换Fragment。
     *
     * @param fragmentManager Fragment管理类。
     * @param fragment 待替换的Fragment。
     * @param containerViewId 容器Id。
     */
    public static void replaceFragment(@NonNull FragmentManager fragmentManager, @NonNull Fragment fragment, int containerViewId) {
        ObjectUtils.requireNonNull(fragmentManager);
        ObjectUtils.requireNonNull(fragment);

        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // replace removes the fragments currently in the container before adding this one.
        transaction.replace(containerViewId, fragment);
        transaction.commit();
    }
}
