/*
 * Caches the subviews of one certificate row and fills them from a CertDetails. The constructor
 * stores itself as the row view's tag, and CertListAdapter reads that tag to reuse the holder when
 * a row is recycled.
 */
package com.welnotix.twid.ui;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.welnotix.twid.core.R;
import com.welnotix.twid.model.cert.CertDetails;
import com.welnotix.twid.util.TwidUtils;

public final class CertViewHolder
{
    public View view;

    public ImageView iconView;

    public TextView subjectView;

    public TextView issuerView;

    public TextView commonNameView;

    public TextView validFromView;

    public TextView validUntilView;

    public TextView classView;

    public CertViewHolder(final View view)
    {
        this.view = view;
        iconView = (ImageView) view.findViewById(R.id.twid_list_twid_detail_icon);
        subjectView = (TextView) view.findViewById(R.id.twid_list_twid_detail_text);
        issuerView = (TextView) view.findViewById(R.id.twid_list_twid_detail_text_issuer);
        commonNameView = (TextView) view.findViewById(R.id.twid_list_twid_detail_text_cn);
        validFromView = (TextView) view.findViewById(R.id.twid_list_twid_detail_text_ntb);
        validUntilView = (TextView) view.findViewById(R.id.twid_list_twid_detail_text_nta);
        classView = (TextView) view.findViewById(R.id.twid_list_twid_detail_text_cert_class);
        view.setTag(this);
    }

    public final void bind(final CertDetails certDetails)
    {
        // The certificate type chooses a level of the icon's drawable, so one drawable can show a
        // different image for each type.
        iconView.setImageLevel(certDetails.getCertType().imageLevel);
        subjectView.setText(certDetails.getSubject());
        issuerView.setText(certDetails.getIssuer());
        // Only a common name with at least 10 characters whose first 10 pass TwidUtils.isValidId
        // has those 10 passed through maskMiddle, with the rest appended unchanged. Example: a
        // 14-character qualifying name becomes maskMiddle of the first 10 plus the last 4. A
        // shorter, failing or null name is shown as given.
        if (certDetails.getCommonName() != null && certDetails.getCommonName().length() >= 10 && TwidUtils.isValidId(certDetails.getCommonName().substring(0, 10)))
        {
            commonNameView.setText(TwidUtils.maskMiddle(certDetails.getCommonName().substring(0, 10)) + certDetails.getCommonName().substring(10, certDetails.getCommonName().length()));
        }
        else
        {
            commonNameView.setText(certDetails.getCommonName());
        }
        // Both validity dates are formatted by formatChineseDate and then passed through
        // maskMiddle before display.
        validFromView.setText(TwidUtils.maskMiddle(TwidUtils.formatChineseDate(certDetails.getNotBefore())));
        validUntilView.setText(TwidUtils.maskMiddle(TwidUtils.formatChineseDate(certDetails.getNotAfter())));
        classView.setText(certDetails.getCertClass());
    }
}
