/*
 * Configures one shortcut widget through ShortcutWidgetProvider's three setup hooks. It returns
 * Telegraph.WEBCHAT as the fast-link name, fastlink_webchat as the click view id and its matching
 * layout resource.
 */
package com.galsaro.mbank.appwidget.fastlink;

import com.galsaro.mbank.R;
import com.galsaro.mbank.appwidget.ShortcutWidgetProvider;
import com.galsaro.mbank.exchangerate.Telegraph;

public class FastlinkWebchat extends ShortcutWidgetProvider
{
	@Override
	protected String setupFastLinkName() 
	{
		return Telegraph.WEBCHAT;
	}

    	@Override
	protected int setupFastLinkClickViewId()
	{
		return R.id.fastlink_webchat;
	}
	
	@Override
	protected int setupFastLinkClickLayout()
    	{
		return R.layout.widget_layout_fastlink_webchat;
    	}
}
