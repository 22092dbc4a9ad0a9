/*
 * Connects JavaScript calls from a web view to the WeChat open SDK. Methods marked
 * @CrossWebViewJsInterface read parameters from a CrossWebViewJsContext, build SDK requests and
 * send them through one process-wide IWXAPI that initWxSdk creates lazily. Requests whose result
 * arrives later park their bridge in a static field. The SDK response then goes through onResp to
 * a handler that answers that bridge with setReturn and clears the field. Each slot holds one
 * bridge, so only the latest pending call of each kind is answered, and share, openWeb and
 * openMiniProgram all use the same share slot.
 */
package com.calledor.yanxuan.api;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelbiz.OpenWebview;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXMiniProgramObject;
import com.tencent.mm.opensdk.modelmsg.WXTextObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.modelpay.PayResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.calledor.yanxuan.ui.CrossWebViewJsContext;
import com.calledor.yanxuan.ui.CrossWebViewJsInterface;
import com.calledor.yanxuan.util.Constant;
import com.calledor.yanxuan.util.FinishListener;
import com.calledor.yanxuan.util.Image;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Instances keep only a Context for image loading; the SDK handle and pending bridges are static
 * and shared by every instance.
 */
public class WeixinApi {
    // 微信sdk接口
    private static IWXAPI m_iwxapi = null;
    /**
     * Set by auth; answered and cleared by onAuthResp.
     */
    private static CrossWebViewJsContext m_lastAuthBridge = null;
    /**
     * Set by share, openWeb and openMiniProgram; answered by onSendMessageResp, onOpenWebResp and
     * the non-payment branch of onOpenMiniProgramResp.
     */
    private static CrossWebViewJsContext m_lastShareBridge = null;
    /**
     * Set by pay; answered and cleared by onPayResp.
     */
    private static CrossWebViewJsContext m_lastPayBridge = null;
    /**
     * Set by miniProgramPay; answered only by the payment branch of onOpenMiniProgramResp.
     */
    private static CrossWebViewJsContext m_miniProgramPay = null;
    /**
     * Used only by getBitmap to load images.
     */
    private Context m_context;

    public static void initWxSdk(Context context) {
        // Only the first call creates and registers the handle; later calls reuse it whatever
        // context they pass.
        if (m_iwxapi == null) {
            String appId = Constant.SDK_WEIXIN_APPID;
            m_iwxapi = WXAPIFactory.createWXAPI(context.getApplicationContext(), appId, true);
            m_iwxapi.registerApp(appId);
        }
    }

    /**
     * Returns null until initWxSdk has run.
     */
    public static IWXAPI getWxSdk() {
        return m_iwxapi;
    }

    public WeixinApi(Context context) {
        m_context = context;

        initWxSdk(context);
    }

	// isInstall
	@CrossWebViewJsInterface
	public void isInstall(CrossWebViewJsContext bridge) {
		// Answers at once with errno 0 and the boolean result; nothing is parked.
		bridge.setReturn(0, "", isInstall());
	}
	public static boolean isInstall() {
		// Returns false before the SDK is set up instead of failing.
		if (m_iwxapi == null) return false;
		return m_iwxapi.isWXAppInstalled();
	}

	@CrossWebViewJsInterface
	public void openApp(CrossWebViewJsContext bridge) throws Exception {
		// The constructor always calls initWxSdk, so m_iwxapi is non-null for instance methods.
		if (!m_iwxapi.isWXAppInstalled()) {
			throw new Exception("微信未安装");
		}
		m_iwxapi.openWXApp();
		bridge.setReturn(0, "", null);
	}

	// auth
	@CrossWebViewJsInterface
	public void auth(CrossWebViewJsContext bridge) throws Exception {
		if (!m_iwxapi.isWXAppInstalled()) {
			throw new Exception("微信未安装");
		}
		String scope = bridge.getParameter("scope");
		// An empty scope falls back to snsapi_userinfo.
		if (scope.equals("")) {
			scope = "snsapi_userinfo";
		}
		SendAuth.Req req = new SendAuth.Req();
		req.scope = scope;
		req.state = "wechat";
		// Stored before sendReq so the response can find it; auth itself never answers the bridge,
		// only onAuthResp does.
		m_lastAuthBridge = bridge;
		m_iwxapi.sendReq(req);
	}

	@CrossWebViewJsInterface
	public void share(final CrossWebViewJsContext bridge) throws Exception {
		if (!m_iwxapi.isWXAppInstalled()) {
			throw new Exception("微信未安装");
		}
		String sceneName = bridge.getParameter("scene");
		int sceneType = 0;
		// "friend" maps to the session scene and "timeline" to the timeline scene; an empty or any
		// other value throws before any message is built.
		if (sceneName.equals("")) {
			throw new Exception("缺少scene参数");
		} else if (sceneName.equals("friend")) {
			sceneType = SendMessageToWX.Req.WXSceneSession;
		} else if (sceneName.equals("timeline")) {
			sceneType = SendMessageToWX.Req.WXSceneTimeline;
		} else {
			throw new Exception("不合法的scene参数" + sceneName);
		}

		// The transaction id comes from the current time in milliseconds and is fixed before the
		// message is built, possibly asynchronously.
		final String transation = String.valueOf(System.currentTimeMillis());

		final int scene = sceneType;

		// On a build failure the bridge gets that errno and nothing is sent; for remote images
		// this callback runs after the download.
		getMediaMessage(bridge, new FinishListener<WXMediaMessage>() {
			public void onFinish(int errno, String errdesc, WXMediaMessage msg) {
				if (errno != 0) {
					bridge.setReturn(errno, errdesc, null);
					return;
				}
				SendMessageToWX.Req req = new SendMessageToWX.Req();
				req.scene = scene;
				req.transaction = transation;
				req.message = msg;
				// Parked only once the message is ready, just before sending.
				m_lastShareBridge = bridge;
				m_iwxapi.sendReq(req);
			}
		});
	}

	@CrossWebViewJsInterface
	public void pay(CrossWebViewJsContext bridge) throws Exception {
		if (!m_iwxapi.isWXAppInstalled()) {
			throw new Exception("微信未安装");
		}
		// All seven fields are copied verbatim from the parameters with no check here; the result
		// arrives through onPayResp.
		PayReq req = new PayReq();
		req.appId = bridge.getParameter("appId");
		req.partnerId = bridge.getParameter("partnerId");
		req.prepayId = bridge.getParameter("prepayId");
		req.packageValue = bridge.getParameter("packageValue");
		req.nonceStr = bridge.getParameter("nonceStr");
		req.timeStamp = bridge.getParameter("timeStamp");
		req.sign = bridge.getParameter("sign");
		m_lastPayBridge = bridge;
		m_iwxapi.sendReq(req);
	}

    // openweb
    @CrossWebViewJsInterface
    public void openWeb(CrossWebViewJsContext bridge) throws Exception {
        if (!m_iwxapi.isWXAppInstalled()) {
            throw new Exception("微信未安装");
        }

        String url = bridge.getParameter("url");
        // A missing url is answered with 10001 rather than thrown.
        if (url.equals("")) {
            bridge.setReturn(10001, "缺少url参数", null);
            return;
        }

        OpenWebview.Req req = new OpenWebview.Req();
        req.url = url;
        // Parks in the shared share slot, so onOpenWebResp answers through m_lastShareBridge.
        m_lastShareBridge = bridge;
        m_iwxapi.sendReq(req);

        // Success is reported as soon as the request is sent, without waiting for a response.
        bridge.setReturn(0, "跳转成功", null);
    }

	// Launch
	@CrossWebViewJsInterface
	public void openMiniProgram(CrossWebViewJsContext bridge) throws Exception {
		if (!m_iwxapi.isWXAppInstalled()) {
			throw new Exception("微信未安装");
		}

		String userName = bridge.getParameter("userName");
		if (userName.equals("")) {
			bridge.setReturn(1, "缺少userName参数", null);
			return;
		}

		String pagePath = bridge.getParameter("pagePath");
		if (pagePath.equals("")) {
			bridge.setReturn(1, "缺少pagePath参数", null);
			return;
		}

		String type = bridge.getParameter("type");

		// 0: 正式版, 1: 开发版, 2: 体验版
		int versionType = 0;
		// Any value other than "1" or "2", including null, keeps 0.
		if (type != null) {
			if (type.equals("1")) {
				versionType = 1;
			} else if (type.equals("2")) {
				versionType = 2;
			}
		}
		WXLaunchMiniProgram.Req req = new WXLaunchMiniProgram.Req();
		req.userName = userName;
		req.path = pagePath;
		req.miniprogramType = versionType;
		m_iwxapi.sendReq(req);
		// The result comes through the non-payment branch of onOpenMiniProgramResp.
		m_lastShareBridge = bridge;
	}

	// miniProgramPay
	@CrossWebViewJsInterface
	public void miniProgramPay(CrossWebViewJsContext bridge) throws Exception {
		if (!m_iwxapi.isWXAppInstalled()) {
			throw new Exception("微信未安装");
		}

		String userName = bridge.getParameter("userName");
		if (userName.equals("")) {
			bridge.setReturn(1, "缺少userName参数");
			return;
		}

		// Read from "path" here, not "pagePath" as in openMiniProgram.
		String pagePath = bridge.getParameter("path");
		if (pagePath.equals("")) {
			bridge.setReturn(1, "缺少pagePath参数");
			return;
		}

		String type = bridge.getParameter("type");
		int versionType = 0;
		try {
			// A null or non-numeric type throws NumberFormatException. It is caught, and versionType
			// stays 0.
			int parsedType = Integer.parseInt(type);
			// A number outside 1 and 2, e.g. "3", parses but leaves versionType 0.
			if (parsedType == 1) {
				versionType = 1;
			} else if (parsedType == 2) {
				versionType = 2;
			}
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}

		String data = bridge.getParameter("data");

		WXLaunchMiniProgram.Req req = new WXLaunchMiniProgram.Req();
		req.userName = userName;
		req.path = pagePath;
		// A null or empty data is sent as "".
		req.extData = (!TextUtils.isEmpty(data)) ? data : "";
		req.miniprogramType = versionType; // 可选打开 开发版，体验版和正式版
		m_iwxapi.sendReq(req);
		// Answered only when the response's extMsg carries type "payment"; otherwise the share
		// slot is answered instead.
		m_miniProgramPay = bridge;
	}

	/**
	 * Loads the image asynchronously with center-crop scaling to the given size and reports the
	 * Bitmap or an errno through the listener.
	 */
	private void getBitmap(String src, int deWidth, int deHeight, final FinishListener<Bitmap> listener) {
		Image.getBitmapFromUrlAsync(m_context, src, "", deWidth, deHeight, Image.SCALE_CENTERCROP, listener);
	}

	/**
	 * The text serves as content, title and description, and the listener is called synchronously.
	 */
	private void getMediaTextMessage(CrossWebViewJsContext bridge, final FinishListener<WXMediaMessage> listener) {
		String text = bridge.getParameter("text");
		if (text.equals("")) {
			listener.onFinish(1, "缺少text参数", null);
			return;
		}
		WXTextObject textObj = new WXTextObject();
		final WXMediaMessage msg = new WXMediaMessage();
		textObj.text = text;
		msg.title = text;
		msg.description = text;
		msg.mediaObject = textObj;
		listener.onFinish(0, "", msg);
	}

	private void getMediaImageMessage(CrossWebViewJsContext bridge, final FinishListener<WXMediaMessage> listener) {
		String src = bridge.getParameter("url");
		String deWidthString = bridge.getParameter("maxWidth");
		String deHeightString = bridge.getParameter("maxHeight");
		int deWidth = 0;
		int deHeight = 0;
		// A value that is not an integer, e.g. "12px", is ignored and the size stays 0.
		if (deWidthString != null && !deWidthString.isEmpty()) {
			try
			{
				deWidth = Integer.parseInt(deWidthString);
			}
			catch (NumberFormatException e)
			{
			}
		}
		if (deHeightString != null && !deHeightString.isEmpty()) {
			try
			{
				deHeight = Integer.parseInt(deHeightString);
			}
			catch (NumberFormatException e)
			{
			}
		}
		// Checked after the size parsing, so a missing url is reported as errno 1 whatever the
		// sizes are.
		if (src == null || src.equals("")) {
			listener.onFinish(1, "缺少url参数", null);
			return;
		}

		// Only an http(s) URL or a base64 data URI is accepted; anything else yields errno 2.
		if (!src.matches("^(http|https)://.+$") && !src.matches("^data:image/.+;base64,(.+)$")) {
			listener.onFinish(2, "不是有效的图片URL", null);
			return;
		} else if (src.matches("^(http|https)://.+$")) {
			Log.d("devtwo", "网络图片链接,src:" + src);
			// A download failure is passed on with the loader's errno and errdesc.
			getBitmap(src, deWidth, deHeight, new FinishListener<Bitmap>() {
				@Override public void onFinish(int errno, String errdesc, Bitmap bitmap) {
					if (errno != 0) {
						listener.onFinish(errno, errdesc, null);
						return;
					}
					final WXImageObject imageObj = new WXImageObject(bitmap);
					final WXMediaMessage msg = new WXMediaMessage();
					msg.mediaObject = imageObj;
					listener.onFinish(0, "", msg);
				}
			});
		} else if (src.matches("^data:image/.+;base64,(.+)$")) {
			Log.d("devtwo", "图片链接,src: base64");
			// Keeps only the payload after "base64,", e.g. "data:image/png;base64,AAAA" becomes
			// "AAAA".
			String base64 = src.replaceAll("^data:image/.+;base64,(.+)$", "$1");
			byte[] byteArray = Base64.decode(base64, Base64.DEFAULT);
			Bitmap bitmap = BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length);
			// Bytes that do not decode to an image give a null bitmap and errno 2.
			if (bitmap == null) {
				listener.onFinish(2, "不是有效的图片URL", null);
				return;
			}
			final WXImageObject imageObj = new WXImageObject(bitmap);
			final WXMediaMessage msg = new WXMediaMessage();
			msg.mediaObject = imageObj;
			listener.onFinish(0, "", msg);
			// Recycled after the listener returns; share's listener sends the request
			// synchronously inside that call, before this runs.
			if (bitmap != null)
				bitmap.recycle();
		} else {
			Log.d("devtwo", "图片链接非法,src:" + src);
			listener.onFinish(1001, "不是有效的图片URL", null);
		}
	}

	private void getMediaWebpageMessage(CrossWebViewJsContext bridge, final FinishListener<WXMediaMessage> listener) {
		final String title = bridge.getParameter("title");
		if (title.equals("")) {
			listener.onFinish(1, "缺少title参数", null);
			return;
		}
		final String url = bridge.getParameter("url");
		if (url.equals("")) {
			listener.onFinish(1, "缺少url参数", null);
			return;
		}
		final String descrption = bridge.getParameter("description");
		String thumb = bridge.getParameter("thumb");
		// Only an http(s) thumb is downloaded; an empty or other thumb sends the page with no
		// thumbnail.
		if (thumb.equals("") || (!thumb.startsWith("http://") && !thumb.startsWith("https://"))) {
			final WXWebpageObject webpage = new WXWebpageObject();
			webpage.webpageUrl = url;
			final WXMediaMessage msg = new WXMediaMessage();
			msg.title = title;
			// An empty description leaves msg.description unset.
			if (!descrption.equals("")) {
				msg.description = descrption;
			}
			msg.mediaObject = webpage;
			listener.onFinish(0, "", msg);
		} else {
			// A failed 200x200 download still sends the message, because errno is ignored and a
			// null bitmap is skipped.
			getBitmap(thumb, 200, 200, new FinishListener<Bitmap>() {
				@Override public void onFinish(int errno, String errdesc, Bitmap bitmap) {
					final WXWebpageObject webpage = new WXWebpageObject();
					webpage.webpageUrl = url;
					final WXMediaMessage msg = new WXMediaMessage();
					msg.title = title;
					if (!descrption.equals("")) {
						msg.description = descrption;
					}
					if (bitmap != null) {
						msg.setThumbImage(bitmap);
					}
					msg.mediaObject = webpage;
					listener.onFinish(0, "", msg);
				}
			});
		}
	}


	private void getMediaMiniProgramMessage(CrossWebViewJsContext bridge, final FinishListener<WXMediaMessage> listener) {
		final String title = bridge.getParameter("title");
		// Required fields are checked in order title, url, userName, pagePath, and later thumb;
		// the first missing one returns errno 1.
		if (title.equals("")) {
			listener.onFinish(1, "缺少title参数", null);
			return;
		}
		final String url = bridge.getParameter("url");
		if (url.equals("")) {
			listener.onFinish(1, "缺少url参数", null);
			return;
		}
		final String descrption = bridge.getParameter("description");

		final String userName = bridge.getParameter("userName");
		if (userName.equals("")) {
			listener.onFinish(1, "缺少userName参数", null);
			return;
		}

		final String pagePath = bridge.getParameter("pagePath");
		if (pagePath.equals("")) {
			listener.onFinish(1, "缺少pagePath参数", null);
			return;
		}

		// Only "1" turns on the share ticket; any other value gives false.
		Boolean withShareTicket = bridge.getParameter("withShareTicket").equals("1") ? true : false;

		final WXMiniProgramObject miniProgram = new WXMiniProgramObject();
		miniProgram.webpageUrl = url;
		miniProgram.userName = userName;
		miniProgram.path = pagePath;
		miniProgram.withShareTicket = withShareTicket;

		String miniProgramType = bridge.getParameter("miniProgramType");
		// 0: 正式版, 1: 开发版, 2: 体验版
		int versionType = 0;
		if (miniProgramType != null) {
			if (miniProgramType.equals("1")) {
				versionType = 1;
			} else if (miniProgramType.equals("2")) {
				versionType = 2;
			}
		}
		miniProgram.miniprogramType = versionType;

		final WXMediaMessage msg = new WXMediaMessage(miniProgram);
		msg.title = title;
		// Set even when empty, unlike the webpage message.
		msg.description = descrption;

		String thumb = bridge.getParameter("thumb");
		// Thumb is checked only after the message is built, so a missing thumb discards it with
		// errno 1.
		if (thumb.equals("")) {
			listener.onFinish(1, "缺少thumb参数", null);
			return;
		} else if (thumb.matches("^data:image/.+;base64,(.+)$")) {
			String base64 = thumb.replaceAll("^data:image/.+;base64,(.+)$", "$1");
			// The decoded bytes are used as thumbData directly, without checking that they form an
			// image.
			msg.thumbData = Base64.decode(base64, Base64.DEFAULT);
			listener.onFinish(0, "", msg);
		} else if (thumb.matches("^(http|https)://.+$")) {
			// A failed 500x400 download still sends the message without a thumbnail; a thumb that
			// is neither a data URI nor http(s) is dropped silently.
			getBitmap(thumb, 500, 400, new FinishListener<Bitmap>() {
				@Override public void onFinish(int errno, String errdesc, Bitmap bitmap) {
					if (bitmap != null) {
						msg.setThumbImage(bitmap);
					}
					listener.onFinish(0, "", msg);
				}
			});
		} else {
			listener.onFinish(0, "", msg);
		}
	}

	private void getMediaMessage(CrossWebViewJsContext bridge, final FinishListener<WXMediaMessage> listener) {
		String type = bridge.getParameter("type");
		if (type.equals("image")) {
			getMediaImageMessage(bridge, listener);
		} else if (type.equals("text")) {
			getMediaTextMessage(bridge, listener);
		} else if (type.equals("webpage")) {
			getMediaWebpageMessage(bridge, listener);
		} else if(type.equals("miniprogram") || !bridge.getParameter("miniprogram").equals("")) {
			getMediaMiniProgramMessage(bridge, listener);
		} else {
			listener.onFinish(1, "不合法的type参数: " + type, null);
		}
	}

	public static void onAuthResp(SendAuth.Resp resp) throws Exception {
		// A response with no pending auth call is ignored.
		if (m_lastAuthBridge == null) return;
		if (resp.errCode != BaseResp.ErrCode.ERR_OK) {
			// Failure passes the SDK's errCode and errStr through unchanged, with "" as data.
			m_lastAuthBridge.setReturn(resp.errCode, resp.errStr, "");
			m_lastAuthBridge = null;
			return;
		}

		JSONObject json = new JSONObject();
		json.put("code", resp.code);
		json.put("country", resp.country);
		json.put("state", resp.state);
		json.put("url", resp.url);
		Log.d("devone", "onAuthResp");

		m_lastAuthBridge.setReturn(0, "", json);
		// Cleared so a later response cannot answer the same call again.
		m_lastAuthBridge = null;
	}

	public static void onSendMessageResp(SendMessageToWX.Resp resp) {
		if (m_lastShareBridge == null) return;
		if (resp.errCode != BaseResp.ErrCode.ERR_OK) {
			// A user cancel is mapped to the app's own cancel code and message; other errors pass
			// the SDK values through.
			if (resp.errCode == BaseResp.ErrCode.ERR_USER_CANCEL) {
				m_lastShareBridge.setReturn(Constant.ERROR_USER_CANCEL_CODE, Constant.ERROR_USER_CANCEL_MSG, "");
			} else {
				m_lastShareBridge.setReturn(resp.errCode, resp.errStr, "");
			}
			m_lastShareBridge = null;
			return;
		}

		m_lastShareBridge.setReturn(0, "", null);
		m_lastShareBridge = null;
	}

    /**
     * Same mapping as onSendMessageResp, on the same shared slot.
     */
    public static void onOpenWebResp(OpenWebview.Resp resp) {
        if (m_lastShareBridge == null) return;
        if (resp.errCode != BaseResp.ErrCode.ERR_OK) {
            if (resp.errCode == BaseResp.ErrCode.ERR_USER_CANCEL) {
                m_lastShareBridge.setReturn(Constant.ERROR_USER_CANCEL_CODE, Constant.ERROR_USER_CANCEL_MSG, "");
            } else {
                m_lastShareBridge.setReturn(resp.errCode, resp.errStr, "");
            }
            m_lastShareBridge = null;
            return;
        }

        m_lastShareBridge.setReturn(0, "", null);
        m_lastShareBridge = null;
    }

	public static void onOpenMiniProgramResp(WXLaunchMiniProgram.Resp resp) {
		String extra = resp.extMsg;
		String type = "";
		int code = -1;
		String msg = "";
		String data = "";
		try {
			// If extMsg is absent, not valid JSON or lacks a field, fields read before the failure
			// keep their values and the rest keep their defaults. An unreadable extMsg leaves type
			// "" and falls to the share branch.
			JSONObject extData = new JSONObject(extra != null ? extra : "");
			// Fields are read in order, so a failure leaves the earlier values in place, e.g. an
			// extMsg holding only type "payment" keeps code -1, msg "" and data "".
			type = extData.getString("type");
			code = extData.getInt("code");
			msg = extData.getString("errmsg");
			data = extData.getString("data");
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// Routing depends on extMsg content, not on which request was sent, so only a "payment"
		// type reaches the miniProgramPay bridge.
		if (TextUtils.equals(type, "payment")) {
			if (m_miniProgramPay == null) return;
			if (resp.errCode != BaseResp.ErrCode.ERR_OK) {
				if (resp.errCode == BaseResp.ErrCode.ERR_USER_CANCEL) {
					m_miniProgramPay.setReturn(Constant.ERROR_USER_CANCEL_CODE, Constant.ERROR_USER_CANCEL_MSG, "");
				} else {
					// Failures other than cancel report code, errmsg and data from extMsg, not the
					// SDK's errCode.
					m_miniProgramPay.setReturn(code, msg, data);
				}
				m_miniProgramPay = null;
				return;
			}

			// On success the result is whatever extMsg says, e.g.
			// {"type":"payment","code":0,"errmsg":"ok","data":"x"} answers (0, "ok", "x").
			m_miniProgramPay.setReturn(code, msg, data);
			m_miniProgramPay = null;


		} else {
			if (m_lastShareBridge == null) return;
			if (resp.errCode != BaseResp.ErrCode.ERR_OK) {
				if (resp.errCode == BaseResp.ErrCode.ERR_USER_CANCEL) {
					m_lastShareBridge.setReturn(Constant.ERROR_USER_CANCEL_CODE, Constant.ERROR_USER_CANCEL_MSG, "");
				} else {
					m_lastShareBridge.setReturn(resp.errCode, resp.errStr, "");
				}
				m_lastShareBridge = null;
				return;
			}

			JSONObject json = new JSONObject();
			try {
				// The raw extMsg string is returned under extraData, without parsing.
				json.put("extraData", resp.extMsg);
			} catch (Exception e) {
				e.printStackTrace();
			}

			m_lastShareBridge.setReturn(0, "", json);
			m_lastShareBridge = null;
		}
	}

	public static void onPayResp(PayResp resp) {
		if (m_lastPayBridge == null) return;
		// The SDK's errCode and errStr go through verbatim, including success and user cancel,
		// with no mapping to the app's cancel constants.
		m_lastPayBridge.setReturn(resp.errCode, resp.errStr, "");
		m_lastPayBridge = null;
	}

	/**
	 * Dispatches a response by its runtime type; unmatched types are ignored, and Exceptions from
	 * handlers are printed and dropped, so no Exception escapes.
	 */
	public static void onResp(BaseResp resp) {
		try {
			if (resp instanceof SendAuth.Resp) {
				onAuthResp((SendAuth.Resp) resp);
			} else if (resp instanceof SendMessageToWX.Resp) {
				onSendMessageResp((SendMessageToWX.Resp) resp);
			} else if (resp instanceof OpenWebview.Resp) {
                onOpenWebResp((OpenWebview.Resp) resp);
			} else if (resp instanceof PayResp) {
				onPayResp((PayResp) resp);
			} else if (resp instanceof WXLaunchMiniProgram.Resp) {
				onOpenMiniProgramResp((WXLaunchMiniProgram.Resp) resp);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
    }
}
