/*
 * Configures one shortcut widget by overriding ShortcutWidgetProvider's three setup hooks. It
 * supplies Telegraph.MBOQU004 as the fast-link name, fastlink_watch_foundation as the click view
 * id and widget_layout_fastlink_watch_foundation as the layout.
 */
package com.galsaro.mbank.appwidget.fastlink;

import com.galsaro.mbank.R;
import com.galsaro.mbank.appwidget.ShortcutWidgetProvider;
import com.galsaro.mbank.exchangerate.Telegraph;

public class FastlinkWatchFoundation extends ShortcutWidgetProvider
{
    @Override
    protected String setupFastLinkName()
    {
        return Telegraph.MBOQU004;
    }

    @Override
    protected int setupFastLinkClickViewId()
    {
        return R.id.fastlink_watch_foundation;
    }

    @Override
    protected int setupFastLinkClickLayout()
    {
        return R.layout.widget_layout_fastlink_watch_foundation;
    }
}
