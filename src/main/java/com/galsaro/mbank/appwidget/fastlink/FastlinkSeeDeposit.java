/*
 * Configures one shortcut widget through ShortcutWidgetProvider's three setup hooks. It returns
 * Telegraph.MBOQU003 as the fast-link name, fastlink_see_deposit as the click view id and its
 * matching layout resource.
 */
package com.galsaro.mbank.appwidget.fastlink;

import com.galsaro.mbank.R;
import com.galsaro.mbank.appwidget.ShortcutWidgetProvider;
import com.galsaro.mbank.exchangerate.Telegraph;

public class FastlinkSeeDeposit extends ShortcutWidgetProvider
{
	@Override
	protected String setupFastLinkName() 
	{
		return Telegraph.MBOQU003;
	}

    	@Override
	protected int setupFastLinkClickViewId()
	{
		return R.id.fastlink_see_deposit;
	}
	
	@Override
	protected int setupFastLinkClickLayout()
    	{
		return R.layout.widget_layout_fastlink_see_deposit;
    	}
}
