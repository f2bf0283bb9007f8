/*
 * Host callback, beyond BaseHandler, for requesting backward navigation.
 */
package sk.telvotec.sign.ui.certificateDetail;

import sk.telvotec.base.base.activity.BaseHandler;

public interface EIDCertificateDetailHandler extends BaseHandler {
    void navigateBack();
}
