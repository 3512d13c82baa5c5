/*
 * No-argument callback that the upgrade dialogs run when a button is chosen.
 */
package com.calvidor.mhub.nethospital.lib.upgrade;

import java.util.EventListener;

public interface IVirtualClickListener extends EventListener {
	/**
	 * 虚拟单击事件
	 */
	public void onClick();    
}
