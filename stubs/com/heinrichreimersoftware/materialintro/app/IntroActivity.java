// Stand-in for material-intro (not served here): an intro built in code that shows one slide at a
// time, with back, next and call-to-action buttons, and tells its page-change listeners of each move.
package com.heinrichreimersoftware.materialintro.app;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.heinrichreimersoftware.materialintro.slide.SimpleSlide;

import java.util.ArrayList;
import java.util.List;

public class IntroActivity extends Activity {
    public static final int BUTTON_BACK_FUNCTION_SKIP = 0;
    public static final int BUTTON_BACK_FUNCTION_BACK = 1;
    public static final int BUTTON_CTA_TINT_MODE_BACKGROUND = 1;
    public static final int BUTTON_CTA_TINT_MODE_TEXT = 2;

    private final List<SimpleSlide> slides = new ArrayList<>();
    private final List<ViewPager.OnPageChangeListener> pageChangeListeners = new ArrayList<>();
    private int position;
    private int buttonBackFunction = BUTTON_BACK_FUNCTION_SKIP;
    private int buttonCtaTintMode = BUTTON_CTA_TINT_MODE_BACKGROUND;
    private boolean fullscreen;
    private FrameLayout slideFrame;
    private Button backButton;
    private Button nextButton;
    private Button ctaButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (fullscreen) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        slideFrame = new FrameLayout(this);
        backButton = new Button(this);
        backButton.setText("Back");
        backButton.setOnClickListener(v -> goTo(buttonBackFunction == BUTTON_BACK_FUNCTION_BACK ? position - 1 : slides.size() - 1));
        nextButton = new Button(this);
        nextButton.setText("Next");
        nextButton.setOnClickListener(v -> goTo(position + 1));
        ctaButton = new Button(this);
        LinearLayout buttons = new LinearLayout(this);
        buttons.addView(backButton);
        buttons.addView(nextButton);
        buttons.addView(ctaButton);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.addView(slideFrame, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        root.addView(buttons);
        setContentView(root);
    }

    public void setFullscreen(boolean fullscreen) {
        this.fullscreen = fullscreen;
    }

    public void addSlide(SimpleSlide slide) {
        slides.add(slide);
        if (slides.size() == 1) {
            showSlide();
        }
    }

    public void addOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        pageChangeListeners.add(listener);
    }

    public void setButtonBackFunction(int function) {
        buttonBackFunction = function;
    }

    public void setButtonNextVisible(boolean visible) {
        nextButton.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void setButtonCtaVisible(boolean visible) {
        ctaButton.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void setButtonCtaTintMode(int tintMode) {
        buttonCtaTintMode = tintMode;
        showSlide();
    }

    public void setButtonCtaLabel(int label) {
        ctaButton.setText(label);
    }

    public void setButtonCtaClickListener(View.OnClickListener listener) {
        ctaButton.setOnClickListener(listener);
    }

    /**
     * Slides change only through these buttons, with no swiping. Listeners hear only
     * onPageSelected, unlike material-intro's ViewPager, which also reports page scrolling and
     * scroll-state changes.
     */
    private void goTo(int target) {
        if (target < 0 || target >= slides.size() || target == position) {
            return;
        }
        position = target;
        showSlide();
        for (ViewPager.OnPageChangeListener listener : pageChangeListeners) {
            listener.onPageSelected(position);
        }
    }

    private void showSlide() {
        if (slides.isEmpty()) {
            return;
        }
        slideFrame.removeAllViews();
        slideFrame.addView(slides.get(position).createView(this));
        backButton.setVisibility(position == 0 ? View.INVISIBLE : View.VISIBLE);
        int dark = getColor(slides.get(position).getBackgroundDark());
        if (buttonCtaTintMode == BUTTON_CTA_TINT_MODE_TEXT) {
            ctaButton.setTextColor(dark);
        } else {
            ctaButton.setBackgroundColor(dark);
            ctaButton.setTextColor(Color.WHITE);
        }
    }
}
