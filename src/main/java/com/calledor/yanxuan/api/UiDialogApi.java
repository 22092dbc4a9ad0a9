/*
 * Shows a full-screen share panel when a web page asks for one, and replies to that page once the
 * user picks a platform or cancels. Only one panel can be open at a time: m_shareDialogView is
 * non-null exactly while a panel is shown. The request's context is kept in m_lastShareContext so
 * the listener callbacks can answer it later.
 */
package com.calledor.yanxuan.api;

import android.app.Activity;
import android.content.Context;
import android.view.ViewGroup;

import com.calledor.yanxuan.ui.CrossWebViewJsContext;
import com.calledor.yanxuan.ui.CrossWebViewJsInterface;
import com.calledor.yanxuan.ui.ShareDialogView;
import com.calledor.yanxuan.util.Constant;

import org.json.JSONObject;

public class UiDialogApi implements ShareDialogView.OnCancelListener, ShareDialogView.OnShareListener {
	private Activity m_acitivity = null;

	private ShareDialogView m_shareDialogView = null;
	private CrossWebViewJsContext m_lastShareContext = null;

	public UiDialogApi(Context context) {
		m_acitivity = (Activity)context;
	}

	@CrossWebViewJsInterface
	public void showShareDialog(CrossWebViewJsContext jsContext) throws Exception {
		if (m_shareDialogView != null) {
			throw new Exception("正在分享中");
		}

		m_lastShareContext = jsContext;
		m_shareDialogView = new ShareDialogView(m_acitivity);
		m_shareDialogView.setOnShareListener(this);
		m_shareDialogView.setOnCancelListener(this);

		// When WeixinApi reports it is not installed, both Weixin share targets are disabled.
		if (!(WeixinApi.isInstall())) {
			m_shareDialogView.disableShare(Constant.SHARE_WEIXIN_FRIEND);
			m_shareDialogView.disableShare(Constant.SHARE_WEIXIN_TIMELINE);
		}

		m_acitivity.addContentView(m_shareDialogView, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
	}

	@CrossWebViewJsInterface
	public void hideShareDialog(CrossWebViewJsContext jsContext) throws Exception {
		if (m_shareDialogView == null) {
			throw new Exception("不在分享中");
		}

		hideShareDialog();
		jsContext.setReturn(0, "", null);
	}


	/**
	 * The panel must be showing. Clearing the field lets a new panel be opened.
	 */
	private void hideShareDialog() {
		ViewGroup vg = (ViewGroup)m_shareDialogView.getParent();
		vg.removeView(m_shareDialogView);
		m_shareDialogView = null;
	}

	@Override
	public void onShare(String platform) {
		try {
			hideShareDialog();

			JSONObject json = new JSONObject();
			json.put("result", true);
			json.put("platform", platform);
			m_lastShareContext.setReturn(0, "", json);
		} catch (Exception e) {
			e.printStackTrace();
			// A failure while hiding the panel or building the reply is sent back as code 1 with
			// the message.
			m_lastShareContext.setReturn(1, e.getMessage(), null);
		}
	}

	@Override
	public void onCancel() {
		try {
			hideShareDialog();

			JSONObject json = new JSONObject();
			json.put("result", false);
			m_lastShareContext.setReturn(0, "", json);
		} catch (Exception e) {
			e.printStackTrace();
			m_lastShareContext.setReturn(1, e.getMessage(), null);
		}
	}
}
