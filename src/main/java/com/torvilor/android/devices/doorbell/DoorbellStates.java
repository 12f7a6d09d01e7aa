/*
 * Decides whether a doorbell automation rule has a given trigger kind enabled. Only a motion
 * trigger can count as enabled; audio and any other kind always report false.
 */
package com.torvilor.android.devices.doorbell;

import com.torvilor.android.automation.ArloProperty;
import com.torvilor.android.automation.ArloTrigger;
import com.torvilor.android.automation.AutomationStates;
import com.torvilor.android.modes.BaseRule;

public class DoorbellStates extends AutomationStates
{

	// *************************** public ********************************
	@Override
	public boolean isTriggerEnabled(BaseRule.TriggerProxyType proxyType)
	{
		switch (proxyType)
		{
			case motion:
				ArloTrigger arloTrigger = getRule().getTrigger(proxyType);
				// A motion trigger without an explicit "enabled" property counts as enabled
				return arloTrigger != null && (arloTrigger.getProperty(ArloProperty.Property.enabled) == null || arloTrigger.getProperty(ArloProperty.Property.enabled).getBoolean() == Boolean.TRUE);
            // Audio is reported disabled for doorbells whatever the rule's audio trigger holds.
            case audio:
				return false;
		}
		return false;
	}


	public DoorbellStates(String type){
		super(type);
	}

}
