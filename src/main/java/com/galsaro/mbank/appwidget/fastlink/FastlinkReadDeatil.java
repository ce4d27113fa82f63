/*
 * Configures one shortcut widget by overriding ShortcutWidgetProvider's three setup hooks. It
 * supplies Telegraph.MDSQU001 as the fast-link name, fastlink_detail as the click view id and
 * widget_layout_fastlink_detail as the layout.
 */
package com.galsaro.mbank.appwidget.fastlink;

import com.galsaro.mbank.R;
import com.galsaro.mbank.appwidget.ShortcutWidgetProvider;
import com.galsaro.mbank.exchangerate.Telegraph;

public class FastlinkReadDeatil extends ShortcutWidgetProvider
{
    @Override
    protected String setupFastLinkName()
    {
        return Telegraph.MDSQU001;
    }

    @Override
    protected int setupFastLinkClickViewId()
    {
        return R.id.fastlink_detail;
    }

    @Override
    protected int setupFastLinkClickLayout()
    {
        return R.layout.widget_layout_fastlink_detail;
    }
}
