/*
 * Runs a six-page swipeable tour in which a text block slides vertically between fixed per-page
 * offsets while the page images change behind it. onCreate fills the offset, title and tracking
 * arrays, and swaps page 4's image, title, tracking text and offset for users enrolled in the
 * express option. It then wires up the pager. The page listener limits scrolling to one page at a
 * time, interpolates the text position during a scroll, and on selection updates the title, the
 * dot indicators, the tracking log and the skip/finish label. The skip button turns the tutorial
 * off, returns RESULT_OK and, unless the tour was opened from settings, asks the navigation
 * controller for the next flow.
 */
package com.hp.esupplies;

import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.hp.esupplies.application.SureActivity;
import com.hp.esupplies.authenticator.User;
import com.hp.esupplies.express.InAppExp;
import com.hp.esupplies.util.UIUtils;

import java.util.LinkedList;

public class TutorialActivity extends SureActivity {
    /**
     * Indexed by page position. Entries 0 and 1 are never applied, because instantiateItem skips
     * those positions and the first-page background view covers them.
     */
    private final int[] pics = { R.drawable.tour_images_android_1, R.drawable.tour_images_android_1, R.drawable.tour_images_android_1,
            R.drawable.tour_images_android_4, R.drawable.tour_images_android_5, R.drawable.tour_images_android_6};
    private ImageView position2ImageView = null;
    /**
     * This array is static, so all instances share it, and it is rewritten on each onCreate. Entry
     * 3 differs for express users.
     */
    private static final int[] TRANSLATION_CORDINATES = new int[6];
    private final LinkedList<ImageView> mDots = new LinkedList<ImageView>();
    private final int[] mPagerViewTitles = new int[] { R.string.tutorial_select_add_printer_view_text1,
            R.string.tutorial_set_printer_preference_view_title1, R.string.tutorial_shop_for_supplies_view_text1,
            R.string.tutorial_page4_shop_at_trusted, R.string.tutorial_verify_supply_package_view_text1,
            R.string.tutorial_select_a_reseller_view_text1 };
    private final String[] mTrackingStrings = new String[mPagerViewTitles.length];

    private CustomViewPager mPager;
    private TextView mTextView;
    private TextView mSkipTour;
    private View mMovingContent;
    private ClipperCanvas mClipperCanvas;
    private MyPagerAdapter mAdapter;
    private static final int NUM_VIEWS = 6;
    public static  final String FROM_SETTING = "from_setting";
    private boolean isFromSetting = false;
    private boolean mIsExpress = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        User user = getServices().getUserService().get();
        // Express mode needs a signed-in user who is enrolled with express lite and whose stored
        // in-app experience is EXPRESS; otherwise the standard page 4 content is used.
        mIsExpress = (user != null && user.isEnrolledWithExpressLite() && getServices().getLocalPreferenceManager().getInAppExp() == InAppExp.EXPRESS);

        TRANSLATION_CORDINATES[0] = (int) UIUtils.convertDpToPixel(257, this);
        TRANSLATION_CORDINATES[1] = (int) UIUtils.convertDpToPixel(257, this);
        TRANSLATION_CORDINATES[2] = (int) UIUtils.convertDpToPixel(30, this);
        TRANSLATION_CORDINATES[3] = (int) UIUtils.convertDpToPixel(100, this);
        TRANSLATION_CORDINATES[4] = (int) UIUtils.convertDpToPixel(-36, this);
        TRANSLATION_CORDINATES[5] = (int) UIUtils.convertDpToPixel(307, this);

        mTrackingStrings[0] = getString(R.string.tracking_tutorial_select_add_printer_view_text1);
        mTrackingStrings[1] = getString(R.string.tracking_tutorial_set_printer_preference_view_title1);
        mTrackingStrings[2] = getString(R.string.tracking_tutorial_shop_for_supplies_view_text1);
        mTrackingStrings[3] = getString(R.string.tracking_tutorial_page4_shop_at_trusted);
        mTrackingStrings[4] = getString(R.string.tracking_tutorial_verify_supply_package_view_text1);
        mTrackingStrings[5] = getString(R.string.tracking_tutorial_select_a_reseller_view_text1);

        if (mIsExpress) {
            pics[3] = R.drawable.tour_images_android_4_express;
            mPagerViewTitles[3] = R.string.tutorial_express_view_text1;
            mTrackingStrings[3] = getString(R.string.tracking_tutorial_express_view_text1);
            TRANSLATION_CORDINATES[3] = (int) UIUtils.convertDpToPixel(280, this);
        }
        // The tracking strings are logged in lower case, including the express replacement set
        // just above.
        for (int i = 0; i < mTrackingStrings.length; i++) {
            mTrackingStrings[i] = mTrackingStrings[i].toLowerCase();
        }


        setContentView(R.layout.activity_tour);
        // The tutorial counts as opened from settings only when the intent carries the
        // FROM_SETTING extra set to true; otherwise it keeps the default false.
        if ((getIntent() != null) && (getIntent().getExtras() != null)) {
            if (getIntent().hasExtra(FROM_SETTING))
               isFromSetting = getIntent().getBooleanExtra(FROM_SETTING, false);
        }
        final View firstPageBackground = findViewById(R.id.first_page_image);
        mTextView = (TextView) findViewById(R.id.text);
        mSkipTour = (TextView) findViewById(R.id.tour_text);
        if(isFromSetting)
        {
            mSkipTour.setText(R.string.tutorial_finish_tour_button_label);
        }
        mSkipTour.setOnClickListener(mSkipButtonListener);
        mDots.add((ImageView) findViewById(R.id.dot1));
        mDots.add((ImageView) findViewById(R.id.dot2));
        mDots.add((ImageView) findViewById(R.id.dot3));
        mDots.add((ImageView) findViewById(R.id.dot4));
        mDots.add((ImageView) findViewById(R.id.dot5));
        mDots.add((ImageView) findViewById(R.id.dot6));
        mMovingContent = findViewById(R.id.text_content);
        mClipperCanvas = (ClipperCanvas) findViewById(R.id.canvas);
        mAdapter = new MyPagerAdapter();
        mPager = (CustomViewPager) findViewById(R.id.tutorial_view_pager);
        mPager.setAdapter(mAdapter);
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int screenWidth = size.x;
        // A negative page margin lets neighbouring pages overlap. For example, if 360 dp comes to
        // 1080 px on a 1440 px screen, the margin is -360, so adjacent pages overlap by 360 px.
        final int onePageWidth = (int) UIUtils.convertDpToPixel(360, this);
        final int negativeMargin = screenWidth - onePageWidth;
        mPager.setPageMargin(-negativeMargin);
        // The limit equals the page count, so all pages stay instantiated. This keeps the page-2
        // image reference that instantiateItem stores available for onPageScrolled.
        mPager.setOffscreenPageLimit(NUM_VIEWS);
        mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            int currentPage = 0;

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // Allow moving only one page at a time
                if (position > currentPage) {
                    mPager.setPagingEnabled(false);
                    mPager.setCurrentItem(currentPage + 1);
                }
                else if (position < currentPage - 1) {
                    mPager.setPagingEnabled(false);
                    mPager.setCurrentItem(currentPage - 1);
                }
                    // The shared first-page background is shown only for positions 0 and 1, and
                    // the page-2 image only from position 2 onward, so the two never show
                    // together.
                    if(position > 1) {
                        firstPageBackground.setVisibility(View.INVISIBLE);
                    } else {
                        firstPageBackground.setVisibility(View.VISIBLE);
                    }
                    if(position2ImageView != null) {
                        if(position <= 1) {
                            position2ImageView.setVisibility(View.INVISIBLE);
                        } else {
                            position2ImageView.setVisibility(View.VISIBLE);
                        }
                    }

                mClipperCanvas.setTransitionState(position, positionOffset);

                // Interpolate the text position between the current and the next page
                int left = TRANSLATION_CORDINATES[position];
                // On the last page there is no next offset, so right equals left and the text does
                // not move. For example, between pages 1 and 2, if the offsets come to 771 and 90
                // px, an offset of 0.5 gives dx = (int)(-340.5) = -340, and the text sits at 431
                // px.
                int right = TRANSLATION_CORDINATES[position];
                if (position + 1 < TRANSLATION_CORDINATES.length) {
                    right = TRANSLATION_CORDINATES[position + 1];
                }

                int dx = (int) ((right - left) * positionOffset);
                mMovingContent.setTranslationY(left + dx);
            }

            @Override
            public void onPageSelected(int position) {
                currentPage = position;
                mTextView.setText(getResources().getString(mPagerViewTitles[position]));
                for (ImageView dot : mDots) {
                    dot.setImageResource(R.drawable.ic_color_dot_mk);
                }
                mDots.get(position).setImageResource(R.drawable.ic_color_dot_lg);
                getServices().getUsageTracker().logTour(mTrackingStrings[currentPage], mIsExpress, isFromSetting);
                                // The text snaps to the exact offset of the selected page, so no
                                // rounding from the scroll interpolation is left over.
                                mMovingContent.setTranslationY(TRANSLATION_CORDINATES[position]);
                if (isFromSetting) {
                    mSkipTour.setText(R.string.tutorial_finish_tour_button_label);
                } else {
                    // Outside settings, the label reads finish only on the last page (index 5) and
                    // skip on every earlier page.
                    if ((mAdapter.getCount() - 1) == position) {
                       mSkipTour.setText(R.string.tutorial_finish_tour_button_label);
                    } else {
                        mSkipTour.setText(R.string.tutorial_skip_tour_button_label);
                    }
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        // The initial page 0 does not trigger onPageSelected, so its offset, dot and tracking log
        // are set here by hand.
        mMovingContent.setTranslationY(TRANSLATION_CORDINATES[0]);
        mDots.get(0).setImageResource(R.drawable.ic_color_dot_lg);
        getServices().getUsageTracker().logTour(mTrackingStrings[0], mIsExpress, isFromSetting);
    }

    /**
     * getCount matches the six entries in the image, title, tracking, offset and dot lists, which
     * are all indexed by page position.
     */
    private class MyPagerAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            return NUM_VIEWS;
        }

        @Override
        public Object instantiateItem(ViewGroup collection, int position) {
            // Each page is a freshly inflated layout. Only pages 2 to 5 get their own image; page
            // 2's ImageView is kept so the scroll listener can toggle its visibility.
            ViewGroup view = (ViewGroup) getLayoutInflater().inflate(R.layout.tutorial_background_image, null);
            ImageView image = (ImageView) view.findViewById(R.id.imageview);
            if (position != 0 && position != 1) {
                image.setImageResource(pics[position]);
            }
            if (position == 2) {
                TutorialActivity.this.position2ImageView = image;
            }
            ((ViewPager) collection).addView(view, 0);
            return view;
        }

        @Override
        public void destroyItem(ViewGroup collection, int position, Object view) {
            ((ViewPager) collection).removeView((ImageView) view);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Parcelable saveState() {
            return null;
        }
    }

    private final View.OnClickListener mSkipButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            // Turning the tutorial preference off and returning RESULT_OK happen whether the tour
            // was opened from settings or not; only the hand-off to the next flow, with code 178,
            // is skipped when it came from settings.
            getServices().getLocalPreferenceManager().setShowTutorial(false);
            Intent data = new Intent();
            setResult(RESULT_OK, data);
            if (!isFromSetting) {
                getServices().getNavigationController().getNextFlow(TutorialActivity.this,
                        178, null);
            }
            finish();
        }
    };
}
