/*
 * Callback that hands a list of discovered Bonjour services to its implementer.
 */
package com.obsavel.watchair.android.mobile.settings;

import com.github.druk.rxdnssd.BonjourService;

import java.util.ArrayList;

public interface IBonjourItem
{
	public void onFoundBonjourServices(ArrayList<BonjourService> boujourList);
}
