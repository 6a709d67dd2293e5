/*
 * Callback whose one method ActivexEventProxy.invoke calls for every relayed event.
 */
package org.fenvavia.xtxapp;

/**
 * 设备消息解除反馈时，触发此过程
 */
public interface ActivexEventListener {

	void OnDeviceChange();
}
