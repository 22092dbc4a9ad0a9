/*
 * A horizontal tab bar that makes one item per addMenu call, loading icons with Glide. Each item's
 * normal and active icon URLs and text colors are stored as a tag on its icon. activeMenu reads
 * that tag to switch the previously active item back to normal and the new item to active. An
 * item's id is its child index at the time it was added, and the first item added is activated
 * automatically. Ids therefore stay valid only while items are appended and never removed.
 */
package com.calledor.yanxuan.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.calledor.yanxuan.R;

public class BottomMenuView extends LinearLayout {
    /**
     * Attached to each icon view as its tag, so activeMenu can find both states of any item from
     * the view alone.
     */
    private static class ImageViewInfo {
        String m_iconUrl;
        String m_activeIconUrl;
        int m_textColor;
        int m_activeTextColor;

        public ImageViewInfo(String icon, String activeIcon, int textColor, int activeTextColor) {
            m_iconUrl = icon;
            m_activeIconUrl = activeIcon;
            m_textColor = textColor;
            m_activeTextColor = activeTextColor;
        }
    }

    public interface OnClickListener {
        void onClick(int id);
    }

    private LinearLayout m_container;
    private int m_activeId;

    public BottomMenuView(Context context) {
        super(context);
        init();
    }

    public BottomMenuView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public BottomMenuView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // With attachToRoot true, inflate returns the root, so m_container is this view and items
        // are added directly to it.
        m_container = (LinearLayout) LayoutInflater.from(getContext())
                .inflate(R.layout.view_bottommenu, this, true);
        // -1 marks that no item is active yet, which lets activeMenu skip restoring a previous
        // item.
        m_activeId = -1;
        setOrientation(HORIZONTAL);
        setBackgroundResource(R.drawable.view_bottommenu);
    }

    public int addMenu(String icon, String activeIcon, String text,
                       int textColor, int activeTextColor, final OnClickListener listener) {
        View layout = LayoutInflater.from(getContext()).inflate(R.layout.view_bottommenu_item, m_container, false);
        TextView textView = layout.findViewById(R.id.title);
        final ImageView imageView = layout.findViewById(R.id.icon);
        textView.setText(text);
        textView.setTextColor(textColor);
        final ImageViewInfo info = new ImageViewInfo(icon, activeIcon, textColor, activeTextColor);
        imageView.setTag(info);
        Glide.with(getContext()).load(icon).into(imageView);
        // Read before addView, so the id equals the index the new item will have among the
        // container's children.
        final int id = m_container.getChildCount();

        // The item is activated before the listener is called. A click on the already active item
        // still reaches the listener, even though activeMenu returns early.
        layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activeMenu(id);
                listener.onClick(id);
            }
        });
        m_container.addView(layout);
        // The first item is activated immediately instead of receiving the item background that
        // the later items get.
        if (id == 0) {
            activeMenu(0);
        } else {
            layout.setBackgroundResource(R.drawable.view_bottommenu_item);
        }
        return id;
    }

    public void activeMenu(int id) {
        Context context = getContext();
        // Returning early for the active id avoids reloading the same images. Example:
        // activeMenu(2) while 2 is already active changes nothing.
        if (m_activeId == id) {
            return;
        }
        // The previously active item is restored from its tag before the new one is switched, so
        // only one item ever shows its active state.
        if (m_activeId != -1) {
            ImageView preIcon = m_container.getChildAt(m_activeId).findViewById(R.id.icon);
            TextView preTitle = m_container.getChildAt(this.m_activeId).findViewById(R.id.title);
            ImageViewInfo info = (ImageViewInfo) preIcon.getTag();
            Glide.with(context).load(info.m_iconUrl).into(preIcon);
            preTitle.setTextColor(info.m_textColor);
        }
        ImageView icon = m_container.getChildAt(id).findViewById(R.id.icon);
        TextView title = m_container.getChildAt(id).findViewById(R.id.title);
        ImageViewInfo info = (ImageViewInfo) icon.getTag();
        Glide.with(context).load(info.m_activeIconUrl).into(icon);
        title.setTextColor(info.m_activeTextColor);
        m_activeId = id;
    }
}
