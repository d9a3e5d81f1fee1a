package com.lorsadex.fezzeh.Utility;

import android.view.View;
import android.view.ViewTreeObserver;

public class NavigationBarPaddingHelper {
    /**
     * Overwrites targetView's bottom padding with the navigation bar's height and keeps it in
     * sync.
     */
    public static void applyPaddingOnNavigationBar(View targetView, View navigationBar) {
        if (targetView == null || navigationBar == null) return;

        // مرحله اول: پس از اولین layout، ارتفاع NavigationBar را
        // با استفاده از ViewTreeObserver اعمال می‌کنیم
        navigationBar.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                int height = navigationBar.getHeight();
                // پد کردن پایین targetView به اندازه ارتفاع NavigationBar
                targetView.setPadding(
                        targetView.getPaddingLeft(),
                        targetView.getPaddingTop(),
                        targetView.getPaddingRight(),
                        height
                );
                // حذف لیستنر بعد از اولین اجرا
                navigationBar.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });

        // مرحله دوم: برای واکنش به تغییرات ابعاد بعدی، از OnLayoutChangeListener استفاده میکنیم
        navigationBar.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
            int height = v.getHeight();
            targetView.setPadding(
                    targetView.getPaddingLeft(),
                    targetView.getPaddingTop(),
                    targetView.getPaddingRight(),
                    height
            );
        });
    }
}
