/*
 * Keeps the top menu's buttons in step with page script. addButton places a button on the left or
 * right of the view and keeps the calling context open, and a later native click on that button
 * answers that context. A list of native id and context pairs is the shared state that add,
 * remove, clear and click handling all search. Removal drops the pair from the list before asking
 * the view to remove the button.
 */
package com.calledor.yanxuan.api;

import android.graphics.Color;

import com.calledor.yanxuan.ui.CrossWebViewJsAsyncInterface;
import com.calledor.yanxuan.ui.CrossWebViewJsContext;
import com.calledor.yanxuan.ui.CrossWebViewJsInterface;
import com.calledor.yanxuan.ui.TopMenuView;
import com.calledor.yanxuan.util.ColorUtil;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class UiTopMenuApi implements TopMenuView.OnClickListener {

    private TopMenuView m_topMenuView;
    /**
     * Each entry pairs the id returned by the view with the script context still waiting for a
     * click.
     */
    private List<ButtonInfo> m_topButton;

    private static class ButtonInfo {
        public String id;
        public CrossWebViewJsContext context;
    }

    public UiTopMenuApi(TopMenuView view) {
        m_topMenuView = view;
        m_topButton = new LinkedList<ButtonInfo>();
    }

    @CrossWebViewJsAsyncInterface
    public void addButton(CrossWebViewJsContext jscontext) throws Exception {
        String pos = jscontext.getParameter("position");
        String icon = jscontext.getParameter("icon");
        String title = jscontext.getParameter("title");
        String id = jscontext.getParameter("id");
        String color = jscontext.getParameter("color");

        // If a stored entry's id equals the requested id, that entry is removed first, so
        // re-adding the same id replaces its button.
        ButtonInfo buttonInfo = findButtonByJsId(id);
        if (buttonInfo != null) {
            removeButton(buttonInfo.id);
        }

        // Any position other than "left", in any case, puts the button on the right; a null
        // position throws here.
        boolean left = pos.toLowerCase().equals("left");
        // An empty color string falls back to white; otherwise the hex string is converted to a
        // color int.
        int textColor = color.isEmpty() ? Color.WHITE : ColorUtil.hexToInt(color);
        String buttonNativeId = m_topMenuView.addButton(left, id, icon, title, textColor, this);

        ButtonInfo newButton = new ButtonInfo();
        newButton.context = jscontext;
        newButton.id = buttonNativeId;
        // No return value is set here; the context stays open until onClick answers it.
        m_topButton.add(newButton);
    }

    @CrossWebViewJsInterface
    public void removeButton(CrossWebViewJsContext jscontext) throws Exception {
        removeButton(jscontext.getParameter("id"));
        jscontext.setReturn(0, "", null);
    }

    public void removeButton(String id) throws Exception {
        ButtonInfo buttonInfo = findButtonByJsId(id);
        if (buttonInfo == null) {
            return;
        }

        m_topButton.remove(buttonInfo);
        m_topMenuView.removeButton(buttonInfo.id);
    }

    @CrossWebViewJsInterface
    public void clearButton(CrossWebViewJsContext jscontext) {
        clearButton();
        jscontext.setReturn(0, "", null);
    }

    public void clearButton() {
        try {
            // Ids are copied first because removeButton changes m_topButton, and changing it while
            // iterating over it would throw a ConcurrentModificationException.
            ArrayList<String> list = new ArrayList<String>();
            for (ButtonInfo info : m_topButton) {
                list.add(info.id);
            }

            for (String id : list) {
                removeButton(id);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private ButtonInfo findButtonByJsId(String id) {
        ButtonInfo buttonInfo = null;
        for (ButtonInfo button : m_topButton) {
            if (button.id.equals(id)) {
                buttonInfo = button;
                break;
            }
        }
        return buttonInfo;
    }

    @Override
    public void onClick(String id) {
        ButtonInfo info = null;
        for (ButtonInfo button : m_topButton) {
            if (button.id.equals(id)) {
                info = button;
                break;
            }
        }

        if (info == null) {
            return;
        }

        // The entry stays in the list, so each later click answers the same stored context again.
        info.context.setReturn(0, "", null);
    }

}
