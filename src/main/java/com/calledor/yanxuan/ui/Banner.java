/*
 * Shows a list of image URLs as swipeable full-size pages loaded with Glide. The last page carries
 * a skip button, and tapping its image calls onLoginClick. The skip button calls onSkipClick, and
 * so does a drag on the last page that ends without the pager settling. The listener is
 * dereferenced directly in these callbacks, so setOnClickListener has to be called before the user
 * can reach the last page.
 */
package com.calledor.yanxuan.ui;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.calledor.yanxuan.R;
import com.calledor.yanxuan.util.SystemInfo;

import java.util.ArrayList;
import java.util.List;

public class Banner extends ViewPager {
    public interface OnClickListener {
        void onLoginClick();
        void onSkipClick();
    }

    private List<View> m_pages;
    private OnClickListener m_clickListener;
    private TextView m_skipBtn;
    /**
     * Set to false when a drag starts and to true once the pager settles or goes idle, so an idle
     * state with this still false means the drag never moved to a page.
     */
    private boolean isScrolled;

    public Banner(Context context) {
        super(context);
        init();
    }

    public Banner(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        final ViewPager that = this;
        addOnPageChangeListener(new OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // Example: on the last page the user drags past the end. The pager goes from
                // DRAGGING to IDLE with no SETTLING, isScrolled stays false, and onSkipClick
                // fires. A swipe from the previous page onto the last page passes through
                // SETTLING, so it does not fire.
                switch (state) {
                    case ViewPager.SCROLL_STATE_DRAGGING:
                        //正在滑动
                        isScrolled = false;
                        break;
                    case ViewPager.SCROLL_STATE_SETTLING:
                        //滑动沉淀
                        isScrolled = true;
                        break;
                    case ViewPager.SCROLL_STATE_IDLE:
                        if (that.getCurrentItem() ==
                                that.getAdapter().getCount() - 1 && !isScrolled) {
                            m_clickListener.onSkipClick();
                        }
                        isScrolled = true;
                        break;
                }
            }
        });
    }

    public void setOnClickListener(OnClickListener listener) {
        m_clickListener = listener;
    }

    /**
     * Each call rebuilds every page and installs a new adapter. An empty list gives zero pages and
     * no skip button. With one URL, the single page is the last one, so it gets both the login
     * click and the skip button.
     */
    public void setData(List<String> list) {
        m_pages = new ArrayList<>();
        Context context = this.getContext();
        int size = list.size();
        for (int i = 0; i < size; ++i) {
            String url = list.get(i);
            ImageView image = new ImageView(context);
            image.setBackgroundColor(Color.WHITE);
            image.setScaleType(ImageView.ScaleType.FIT_CENTER);
            image.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            Glide.with(context)
                    .load(url)
                    .apply(new RequestOptions().fitCenter())
                    .into(image);

            RelativeLayout root = new RelativeLayout(context);
            root.addView(image);
            // Only the final page gets the login click handler and the skip button, so m_skipBtn
            // refers to that page's button.
            if (i == size - 1) {
                image.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        m_clickListener.onLoginClick();
                    }
                });

                m_skipBtn = new TextView(context);
                m_skipBtn.setText("跳过");
                m_skipBtn.setTextColor(0xFF999999);
                m_skipBtn.setTextSize(12);
                m_skipBtn.setGravity(Gravity.CENTER);
                m_skipBtn.setTextAlignment(TextView.TEXT_ALIGNMENT_CENTER);
                m_skipBtn.setBackgroundColor(0xFFF7F7F7);

                m_skipBtn.setBackgroundResource(R.drawable.view_border_radius_launch);
                m_skipBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        m_clickListener.onSkipClick();
                    }
                });
                // The button is 49x24 dp, converted to pixels. It sits at the top right with an 18
                // dp top margin and a 16 dp right margin.
                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(SystemInfo.dp2px(context, 49),
                        SystemInfo.dp2px(context, 24));
                lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                lp.topMargin = SystemInfo.dp2px(context, 18);
                lp.rightMargin = SystemInfo.dp2px(context, 16);
                m_skipBtn.setLayoutParams(lp);
                root.addView(m_skipBtn);
            }
            m_pages.add(root);
        }
        // Pages are prebuilt in setData, so instantiateItem only attaches the stored view and
        // destroyItem only detaches it. The view itself serves as the page key, which is why
        // isViewFromObject compares by identity.
        setAdapter(new PagerAdapter() {
            @Override
            public boolean isViewFromObject(View view, Object o) {
                return view == o;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return "";
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                container.addView(m_pages.get(position));
                return m_pages.get(position);
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }

            @Override
            public int getCount() {
                return m_pages.size();
            }

            // The base implementation reports positions as unchanged. New data therefore arrives
            // through setData, which sets a fresh adapter rather than relying on
            // notifyDataSetChanged.
            @Override
            public int getItemPosition(Object object) {
                return super.getItemPosition(object);
            }
        });
    }
}
