// Stand-in for the crystal library's com.crystalviewpager.widgets.CrystalViewPager: a ViewPager whose setTransition(id) picks a page-turn animation.
package com.crystalviewpager.widgets;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

public class CrystalViewPager extends ViewPager {
    public CrystalViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Ids as Utility.allTransition() names them; 0 and unknown ids give the plain slide. Front-to-back (1) draws the coming page on top. */
    public void setTransition(final int id) {
        setPageTransformer(id != 1, new PageTransformer() {
            @Override
            public void transformPage(View page, float p) {
                transform(id, page, p);
            }
        });
    }

    private static void transform(int id, View page, float p) {
        float w = page.getWidth(), h = page.getHeight(), a = Math.abs(p);
        page.setAlpha(1f);
        page.setTranslationX(0f);
        page.setScaleX(1f);
        page.setScaleY(1f);
        page.setRotation(0f);
        page.setRotationX(0f);
        page.setRotationY(0f);
        page.setPivotX(w / 2);
        page.setPivotY(h / 2);
        if (a >= 1f) return;
        switch (id) {
            case 1: // front to back: the leaving page stays and sinks back
                if (p < 0) back(page, w, p, a);
                break;
            case 2: // back to front: the coming page rises from behind
                if (p > 0) back(page, w, p, a);
                break;
            case 3: // cube down: turns about the top edge of the shared side
                page.setPivotX(p < 0 ? w : 0);
                page.setPivotY(0);
                page.setRotationY(-90f * p);
                break;
            case 4: // cube out
                page.setPivotX(p < 0 ? w : 0);
                page.setRotationY(90f * p);
                break;
            case 5: // depth: the coming page grows out of the background
                if (p > 0) {
                    page.setAlpha(1 - p);
                    page.setTranslationX(-w * p);
                    page.setScaleX(0.75f + 0.25f * (1 - a));
                    page.setScaleY(0.75f + 0.25f * (1 - a));
                }
                break;
            case 9: // rotate down: swings about a point below the page
                page.setPivotY(h);
                page.setRotation(20f * p);
                break;
            case 10: // rotate up: swings about a point above the page
                page.setPivotY(0);
                page.setRotation(-20f * p);
                break;
            case 12: // tablet
                page.setRotationY(-30f * p);
                break;
            case 13: // zoom in: pages grow as they centre
                page.setScaleX(1 - a);
                page.setScaleY(1 - a);
                page.setAlpha(1 - a);
                break;
            case 15: // zoom out and slide
                float s = Math.max(0.85f, 1 - a);
                page.setScaleX(s);
                page.setScaleY(s);
                page.setTranslationX((p < 0 ? 1 : -1) * w * (1 - s) / 2);
                page.setAlpha(0.5f + (s - 0.85f) / 0.15f * 0.5f);
                break;
            case 16: // accordion: folds against the shared side
                page.setPivotX(p < 0 ? 0 : w);
                page.setScaleX(1 - a);
                break;
            default:
                break;
        }
    }

    private static void back(View page, float w, float p, float a) {
        page.setTranslationX(-w * p);
        page.setScaleX(1 - 0.4f * a);
        page.setScaleY(1 - 0.4f * a);
        page.setAlpha(1 - a);
    }
}
