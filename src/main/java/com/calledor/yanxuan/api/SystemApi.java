/*
 * Exposes device and system functions to web pages: device information, SMS drafts, the clipboard,
 * and an update check that can download and install a new APK. checkUpdate asks VersionUpdateInfo
 * whether an update exists and shows a VersionUpdateView overlay for normal or forced updates. On
 * confirmation it calls goDownload, which saves the APK to the cache directory while a
 * notification shows progress, then launches the package installer when the notification is
 * tapped. A static flag shared by all instances lets only one download run at a time.
 */
package com.calledor.yanxuan.api;

import android.app.Activity;
import android.app.Application;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.view.ViewGroup;

import com.calledor.yanxuan.server.VersionUpdateInfo;
import com.calledor.yanxuan.ui.CrossWebViewJsContext;
import com.calledor.yanxuan.ui.CrossWebViewJsInterface;
import com.calledor.yanxuan.ui.Notify;
import com.calledor.yanxuan.ui.VersionUpdateView;
import com.calledor.yanxuan.util.Constant;
import com.calledor.yanxuan.util.Dialog;
import com.calledor.yanxuan.util.FinishListener;
import com.calledor.yanxuan.util.Network;
import com.calledor.yanxuan.util.ProgressListener;
import com.calledor.yanxuan.util.SystemInfo;

import java.io.File;
import java.io.IOException;

import org.json.JSONObject;

/**
 * 基础接口
 */
public class SystemApi {
	/**
	 * Result reported by checkUpdate: the server update type and whether the user accepted the
	 * download. When there is no update, isConfirm is false.
	 */
	public static class CheckUpdateInfo {
		private int m_type;
		private boolean m_isConfirm;

		public int getType() {
			return m_type;
		}

		public boolean getIsConfirm() {
			return m_isConfirm;
		}

		public CheckUpdateInfo(int type, boolean isConfirm) {
			m_type = type;
			m_isConfirm = isConfirm;
		}
	};

	/**
	 * Set from the start of goDownload until the download callback reports success or failure. It
	 * blocks a second download and also blocks installing an incomplete file.
	 */
	private static boolean ms_isDownload = false;

	private Activity m_activity = null;
	private Application m_application = null;

	public SystemApi(Context context) {
		// The context must be an Activity; any other Context fails the cast.
		m_activity = (Activity)context;
		m_application = m_activity.getApplication();
	}

	@CrossWebViewJsInterface
	public void setEnv(CrossWebViewJsContext jsContext) throws Exception {
		// Always refuses, with code 10001.
		jsContext.setReturn(10001, "当前环境不支持切换", null);
	}

	@CrossWebViewJsInterface
	public void getSystemInfo(CrossWebViewJsContext jsContext) throws Exception {
		JSONObject json = new JSONObject();

		try {
			json.put("brand", android.os.Build.BRAND);
			json.put("model", android.os.Build.MODEL);

			String ip = SystemInfo.getIPAddress(m_activity);
			if (ip == null || ip.isEmpty()) {
				ip = "";
			}
			json.put("ip", ip);

			json.put("deviceid", SystemInfo.getMachineImei(m_activity));
			
			jsContext.setReturn(0, "", json);
		} catch (Exception e) {
			// Any failure in the system info lookup or the JSON building is returned as code 10001
			// with its message instead of being thrown.
			jsContext.setReturn(10001, e.getMessage(), null);
		}
	}

	@CrossWebViewJsInterface
	public void sendSms(CrossWebViewJsContext jsContext) throws Exception {
		String to = jsContext.getParameter("to");
        String text = jsContext.getParameter("text");
        // An empty body throws before any intent is built. The recipient is not checked and goes
        // into the "smsto:" URI as given.
        if (text.equals("")) {
        	throw new Exception("发送短信的内容为空");
        }

		Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + to));
		intent.putExtra("sms_body", text);
		m_activity.startActivity(intent);
		jsContext.setReturn(0, "", null);
	}

	// 设置剪切板内容 text
	@CrossWebViewJsInterface
	public void setClipboard(CrossWebViewJsContext jsContext) throws Exception {
		ClipboardManager clipboard = (ClipboardManager) m_activity.getSystemService(Context.CLIPBOARD_SERVICE);
		String type = jsContext.getParameter("type");
		// Only "text" is accepted; any other type throws with the type in the message.
		if (type.equals("text")) {
			ClipData clip = ClipData.newPlainText("text", jsContext.getParameter("data"));
			clipboard.setPrimaryClip(clip);
			jsContext.setReturn(0, "", null);
		} else {
			throw new Exception("不合法的type" + type);
		}
	}

	// 获取剪切板内容
	@CrossWebViewJsInterface
	public void getClipboard(CrossWebViewJsContext jsContext) throws Exception {
		ClipboardManager clipboard = (ClipboardManager) m_activity.getSystemService(Context.CLIPBOARD_SERVICE);
		ClipData clip = null;
		ClipData.Item item = null;
		// Each assignment in this condition runs only if the earlier tests passed. An empty
		// clipboard, no items, or a non-text first item all reply with success and null data.
		if (clipboard.hasPrimaryClip() && (clip = clipboard.getPrimaryClip()).getItemCount() >= 1 && (item = clip.getItemAt(0)) != null) {
			if (item.getText() != null) {
				JSONObject json = new JSONObject();
				json.put("type", "text");
				json.put("data", item.getText().toString());
				jsContext.setReturn(0, "", json);
			} else {
				jsContext.setReturn(0, "", null);
			}
		} else {
			jsContext.setReturn(0, "", null);
		}
	}

	@CrossWebViewJsInterface
	public void checkUpdate(CrossWebViewJsContext jsContext) throws Exception {
		Dialog.tip(m_activity, "检查更新中");

		// The callback runs later, after the server answers and the user responds; the JS call
		// returns as soon as the check starts.
		checkUpdate(new FinishListener<CheckUpdateInfo>() {
			public void onFinish(int errcode, String errmsg, CheckUpdateInfo info) {
				if (errcode != 0) {
					Dialog.tip(m_activity, "检查更新失败：" + errmsg);
				} else {
					if (info.getType() == Constant.SERVER_UPDATE_NO) {
						Dialog.tip(m_activity, "当前是最新版本");
					} else if (info.getType() == Constant.SERVER_UPDATE_NORMAL) {
						// A declined normal update shows no message.
						if (info.getIsConfirm()) {
							Dialog.tip(m_activity, "正在下载apk中");
						}
					} else {
						Dialog.tip(m_activity, "正在下载apk中");
					}
				}
			}
		});

		jsContext.setReturn(0, "", null);
	}

	/**
	 * The path is the same for every download, so each new download replaces the previous file.
	 */
	private File getDownloadFile(Context ctx) {
		return new File(ctx.getCacheDir().getAbsolutePath() + "/xys.apk");
	}
	
	public void goDownload(String downloadUrl) {
		if (ms_isDownload) {
			Dialog.alert(m_activity, "版本更新", "正在下载apk中", null);
			return ;
		} else {
			ms_isDownload = true;
		}

		final Notify notify = new Notify(m_application);
		final FinishListener<Object> notifyListener = new FinishListener<Object>() {
			public void onFinish(int errcode, String errmsg, Object data) {
				// Tapping the notification before the download ends does nothing, because the flag
				// is still set.
				if (ms_isDownload) {
					return ;
				}

				// 安装程序
				File file = getDownloadFile(m_application);
				
				Intent intent = new Intent(Intent.ACTION_VIEW);
				try {
				    // Makes the cached file world-readable so the installer can read it; if the
				    // process fails to start, the error is ignored.
				    String[] command = {"chmod", "644", file.getAbsolutePath()};
				    new ProcessBuilder(command).start();
				} catch (IOException e) {}

				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
					intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				}

				intent.setDataAndType(SystemInfo.parUri(m_activity, file), "application/vnd.android.package-archive");
				// Uses addFlags so the read grant set just above is kept alongside NEW_TASK.
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				m_activity.startActivity(intent);
			}
		};
		int tag = notify.add("版本更新", "准备下载中", -1, notifyListener);

		// 下载apk
		File file = getDownloadFile(m_activity);
		// Removes any old file before downloading again.
		if (file.exists()) {
			file.delete();
		}
		Network.getFile(m_application, downloadUrl, file.getAbsolutePath(), new FinishListener<Object>() {
			public void onFinish(int errcode, String errmsg, Object data) {
				if (errcode != 0) {
					// Tapping a failed download's notification installs nothing.
					notify.mod(tag, "版本更新", "更新失败：" + errmsg, -1, (code, msg, d) -> {});
					// Both branches clear the flag, which allows another download and makes the
					// success notification installable when tapped.
					ms_isDownload = false;
				} else {
					notify.mod(tag, "版本更新", "下载成功，点击安装", -1, notifyListener);
					ms_isDownload = false;
				}
			}}, new ProgressListener<Object>() {
				public void onProgress(int progress, int totalProgress, Object data) {
					// Example: 512 of 2048 units gives 25.
					int percent = (int)(((double)progress) / totalProgress * 100.0);
					notify.mod(tag, "版本更新", "已下载" + percent + "%", percent, notifyListener);
				}});
	}

	// 检查版本
	public void checkUpdate(final FinishListener<CheckUpdateInfo> finishListener) {
		// 检查更新
		VersionUpdateInfo.checkShouldUpdate(m_activity, new FinishListener<VersionUpdateInfo.UpdateInfo>() {
			public void onFinish(int errcode, String errmsg, VersionUpdateInfo.UpdateInfo data) {
				if (errcode != 0) {
					finishListener.onFinish(errcode, errmsg, null);
					return ;
				}

				// Normal updates offer confirm and cancel. Forced updates offer only confirm, so
				// that overlay stays until the user downloads.
				if (data.getType() == Constant.SERVER_UPDATE_NORMAL) {
					final VersionUpdateView view = new VersionUpdateView(m_activity);
					view.setNormalUpdate(data.getTip(), new VersionUpdateView.OnClickListener() {
						@Override
						public void onClick() {
							goDownload(data.getDownloadUrl());
							finishListener.onFinish(0, "", new CheckUpdateInfo(Constant.SERVER_UPDATE_NORMAL, true));
							// After reporting, the overlay removes itself from its parent.
							ViewGroup vg = (ViewGroup)view.getParent();
							vg.removeView(view);
						}}, new VersionUpdateView.OnClickListener() {
							@Override
							public void onClick() {
								finishListener.onFinish(0, "", new CheckUpdateInfo(Constant.SERVER_UPDATE_NORMAL, false));
								ViewGroup vg = (ViewGroup)view.getParent();
								vg.removeView(view);
							}});
					m_activity.addContentView(view, new ViewGroup.LayoutParams(
							ViewGroup.LayoutParams.MATCH_PARENT,
							ViewGroup.LayoutParams.MATCH_PARENT));
				} else if (data.getType() == Constant.SERVER_UPDATE_FORCE) {
					final VersionUpdateView view = new VersionUpdateView(m_activity);
					view.setForceUpdate(data.getTip(), new VersionUpdateView.OnClickListener() {
						@Override
						public void onClick() {
							goDownload(data.getDownloadUrl());
							finishListener.onFinish(0, "", new CheckUpdateInfo(Constant.SERVER_UPDATE_FORCE, true));
							ViewGroup vg = (ViewGroup)view.getParent();
							vg.removeView(view);
						}});
					m_activity.addContentView(view, new ViewGroup.LayoutParams(
							ViewGroup.LayoutParams.MATCH_PARENT,
							ViewGroup.LayoutParams.MATCH_PARENT));
				} else {
					// Any other type is reported as no update, without showing anything.
					finishListener.onFinish(0, "", new CheckUpdateInfo(Constant.SERVER_UPDATE_NO, false));
				}
			}});
	}
}
