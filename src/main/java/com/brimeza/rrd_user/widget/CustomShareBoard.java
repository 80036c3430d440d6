/*
 * Shows a full-screen, dimmed popup of share targets and turns a tap into an action: a Umeng
 * ShareAction to a SHARE_MEDIA platform, a copy of the link to the clipboard, or a start of
 * TwodimensionAty with the link. Callers set content with setSharecontent, and optionally a
 * UMShareListener, before the popup is shown. onClick reads the url, image, title and intro fields
 * at tap time, so those setters must run before the user taps. Any tap handled by onClick ends by
 * dismissing the popup, as do the cancel button and a tap above the panel.
 */
package com.brimeza.rrd_user.widget;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.media.UMWeb;
import com.brimeza.rrd_user.App;
import com.brimeza.rrd_user.R;
import com.brimeza.rrd_user.activity.TwodimensionAty;

/**
 * desc:自定义分享面板
 */
public class CustomShareBoard extends PopupWindow implements View.OnClickListener {

    private static final int REQUEST_STORAGE_PERMISSION = 1001;

    private Button cancelButton;
    private Activity mActivity;

    /**
     * The fields that onClick reads for every target; they start as empty strings, so a share made
     * before setSharecontent carries empty values.
     */
    private String image="";
    private String title="";
    private String intro="";
    private String url="";

    /**
     * The per-platform groups below are only stored by their setters; the share branches in
     * onClick build from the generic fields above.
     */
    private String imageOfWechat="";
    private String titleOfWechat="";
    private String introOfWechat="";
    private String urlOfWechat="";

    private String imageOfWeChatCycle="";
    private String titleOfWeChatCycle="";
    private String introOfWeChatCycle="";
    private String urlOfWeChatCycle="";

    private String imageOfQQ="";
    private String titleOfQQ="";
    private String introOfQQ="";
    private String urlOfQQ="";

    private String imageOfQQZone="";
    private String titleOfQQZone="";
    private String introOfQQZone="";
    private String urlOfQQZone="";

    private String descOfQRCode;
    private ClipboardManager clipboard;
    private MaterialDialog dialog;

    private UMShareListener umShareListener;
    private UMImage umImage;

    private onRequestPermissionListener mListener;
    public onRequestPermissionListener getListener() {
        return mListener;
    }

    public void setListener(onRequestPermissionListener mListener) {
        this.mListener = mListener;
    }

    private UMWeb umWeb;



    /**
     * TextUtils.isEmpty treats both null and "" as empty, so either value for url is replaced by
     * the fixed registration link; image, title and intro are stored unchanged.
     */
    public void setSharecontent(String url,String image,String title,String intro) {
        this.image = image;
        this.title = title;
        this.intro = intro;
        this.url = url;
        if(TextUtils.isEmpty(this.url)){
            this.url="https://share.example/auth/register";
        }
    }

    /**
     * Plain store of the four values; unlike setSharecontent, an empty url is kept as is.
     */
    public void setShareContentOfWeChat(String url,String image,String title,String intro) {
        this.urlOfWechat=url;
        this.imageOfWechat = image;
        this.titleOfWechat = title;
        this.introOfWechat = intro;
    }

    public void setShareContentOfWeChatCycle(String url,String image,String title,String intro) {
        this.urlOfWeChatCycle=url;
        this.imageOfWeChatCycle = image;
        this.titleOfWeChatCycle = title;
        this.introOfWeChatCycle = intro;
    }

    public void setShareContentOfQQ(String url,String image,String title,String intro) {
        this.urlOfQQ=url;
        this.imageOfQQ = image;
        this.titleOfQQ = title;
        this.introOfQQ = intro;
    }

    public void setShareContentOfQQZone(String url,String image,String title,String intro) {
        this.urlOfQQZone=url;
        this.imageOfQQZone = image;
        this.titleOfQQZone = title;
        this.introOfQQZone = intro;
    }

    /**
     * The Activity is kept because ShareAction, UMImage, Toast and startActivity all need it after
     * construction.
     */
    public CustomShareBoard(Activity activity) {
        super(activity);
        mActivity = activity;
        initView(activity);
    }

    /**
     * Inflates R.layout.app_share, routes every target button to this class's onClick, and sets
     * the popup to fill the screen so that the area above the panel can catch taps.
     */
    private void initView(Context context) {
        View view = LayoutInflater.from(context).inflate(R.layout.app_share, null);
        view.findViewById(R.id.wechat_circle).setOnClickListener(this);
        view.findViewById(R.id.wechat).setOnClickListener(this);
        view.findViewById(R.id.qq).setOnClickListener(this);
        view.findViewById(R.id.sms).setOnClickListener(this);
        view.findViewById(R.id.com).setOnClickListener(this);
        view.findViewById(R.id.qzone).setOnClickListener(this);
        view.findViewById(R.id.QuickResponseCode).setOnClickListener(this);

        setContentView(view);

        // The ARGB value 0xb0000000 is black at alpha 0xb0, 176 of 255, about 69 percent opaque,
        // which dims the screen behind the panel.
        this.setBackgroundDrawable(new ColorDrawable(0xb0000000));

        this.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);

        this.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
        // Focusable lets the popup take input while shown, so taps reach the touch listener below
        // instead of the window behind it.
        this.setFocusable(true);
        this.setTouchable(true);

        // Dismiss when the user taps above the share panel
        view.setOnTouchListener(new View.OnTouchListener() {

            public boolean onTouch(View v, MotionEvent event) {

                // getTop is measured within the root view, and getY is relative to the same view,
                // so both share one coordinate space: with the panel at top 900, a release at y
                // 400 dismisses and a release at y 1200 does not.
                int panelTop = v.findViewById(R.id.share_rl).getTop();
                int y = (int) event.getY();
                // Only the release is checked, so a press above the panel that ends on it does not
                // dismiss.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (y < panelTop) {
                        dismiss();
                    }
                }
                // Returning true consumes every touch on the root, so nothing passes through to
                // views behind the popup.
                return true;
            }
        });

        // The cancel button has its own listener and does not go through onClick.
        cancelButton = view.findViewById(R.id.end_share);

        cancelButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {

                dismiss();
            }
        });
    }

    public UMShareListener getUmShareListener() {
        return umShareListener;
    }

    public void setUmShareListener(UMShareListener umShareListener) {
        this.umShareListener = umShareListener;
    }



    /**
     * Runs for all seven target buttons. The intro fallback writes to the field, so once intro is
     * empty it stays equal to the title for later taps, even if title changes.
     */
    public void  onClick(View v){
        umImage = new UMImage(mActivity, image);
        if(TextUtils.isEmpty(intro)){
            intro = title;
        }
        switch (v.getId()){

            // The four social branches build the same UMWeb from url, title, image thumbnail and
            // intro, and differ only in the SHARE_MEDIA target; the result goes to
            // umShareListener, which may be null if never set.
            case R.id.wechat_circle:
                umWeb = new UMWeb(url);
                umWeb.setTitle(title);
                umWeb.setThumb(new UMImage(mActivity, image));
                umWeb.setDescription(intro);
                new ShareAction(mActivity).withMedia(umWeb).setPlatform(SHARE_MEDIA.WEIXIN_CIRCLE).setCallback(umShareListener).share();
                break;
            case R.id.wechat:
                umWeb = new UMWeb(url);
                umWeb.setTitle(title);
                umWeb.setThumb(new UMImage(mActivity, image));
                umWeb.setDescription(intro);
                new ShareAction(mActivity).withMedia(umWeb).setPlatform(SHARE_MEDIA.WEIXIN).setCallback(umShareListener).share();
                break;
            case R.id.qq:
                umWeb = new UMWeb(url);
                umWeb.setTitle(title);
                umWeb.setThumb(new UMImage(mActivity, image));
                umWeb.setDescription(intro);
                new ShareAction(mActivity).withMedia(umWeb).setPlatform(SHARE_MEDIA.QQ).setCallback(umShareListener).share();
                break;
            case R.id.qzone:
                umWeb = new UMWeb(url);
                umWeb.setTitle(title);
                umWeb.setThumb(new UMImage(mActivity, image));
                umWeb.setDescription(intro);
                new ShareAction(mActivity).withMedia(umWeb).setPlatform(SHARE_MEDIA.QZONE).setCallback(umShareListener).share();
                break;

            // copy must run before showDialog, which reads the clipboard field that copy assigns.
            case R.id.com:
                copy(url);
                showDialog(v);
                break;
            case R.id.sms:
                // SMS gets no thumbnail, and the link is appended to the description after a
                // newline, e.g. "Join now" and url u give "Join now\nu".
                umWeb = new UMWeb(url);
                umWeb.setTitle(title);
                umWeb.setDescription(intro+"\n"+url);
                new ShareAction(mActivity).withMedia(umWeb).setPlatform(SHARE_MEDIA.SMS).setCallback(umShareListener).share();
                break;
            // Passes the link under the extra key "url"; the receiving activity must read that
            // same key.
            case R.id.QuickResponseCode:
                Intent intent = new Intent(mActivity, TwodimensionAty.class);
                intent.putExtra("url",url);
                mActivity.startActivity(intent);
                break;

        }
        // Reached after every branch, including copy and the QR-code screen, so the popup closes
        // before the target activity or share screen returns.
        dismiss();
    }



    /**
     * Uses the application context from App rather than mActivity; content must be non-null
     * because it is trimmed first, so " abc " is stored as "abc".
     */
    public void copy(String content) {
        // 得到剪贴板管理器
        clipboard =  (ClipboardManager)App.getInstance().getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setText(content.trim());
    }


    /**
     * Relies on copy() having run first, since clipboard is only assigned there; calling this alone
     * throws on a null clipboard.
     */
    public void showDialog(View view) {

        // Shows the success toast unless the clipboard text equals the empty string.
        if (!"".equals(clipboard.getText())) {
            Toast.makeText(mActivity, "复制成功", Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(mActivity, "复制失败", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Closes the dialog only if one exists and is showing, so it can be called in any state.
     */
    public void dismissCustomShareBoard(){
        if (null != dialog && dialog.isShowing()) {
            dialog.dismiss();
        }
        // Posting to the decor view queues the dismiss on the UI thread's message loop, so this
        // method can be called off that thread and the popup closes after pending UI work runs.
        mActivity.getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                CustomShareBoard.this.dismiss();
            }
        });
    }

    public String getDescOfQRCode() {
        return descOfQRCode;
    }

    public void setDescOfQRCode(String descOfQRCode) {
        this.descOfQRCode = descOfQRCode;
    }

    /**
     * Callbacks a host can register through setListener; no method in this class calls them.
     */
    public interface onRequestPermissionListener{


        void onShareToQQ();
        void onShareToQZone();


    }
}
