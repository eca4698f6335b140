package net.torbetec.toybox;

import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

/**
 * The result of a QQ share, shown as a short toast, as the Weibo share results are.
 */
public class QQShareListener implements IUiListener {

    @Override
    public void onComplete(Object response) {
        AppActivity.showShortMessage("QQ分享成功");
    }

    @Override
    public void onError(UiError uiError) {
        AppActivity.showShortMessage("QQ分享失败:" + uiError.errorDetail);
    }

    @Override
    public void onCancel() {
        AppActivity.showShortMessage("QQ分享取消");
    }

    @Override
    public void onWarning(int code) {
    }
}
