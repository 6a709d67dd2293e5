/*
 * Relays events from the native layer to a single Java listener stored on one static shared
 * instance. registerEvent and enableDebug set fields on that shared instance. invoke, whichever
 * proxy it is called on, always reads that shared instance, so ActivexHost.getInstance can hand a
 * fresh proxy to sinkEvent and still reach the registered listener.
 */
package org.fenvavia.xtxapp;

/**
 * 事件协助类，用于将native层事件抛出
 */
public final class ActivexEventProxy
{
    ActivexEventListener listener_ = null;
    boolean log_level_ = false;
    static ActivexEventProxy _this = new ActivexEventProxy();

    /**
    	 * 启动事件日志开关
    	 * 
    	 * @param on
    	 *            是否启动
    	 */
    public static void enableDebug(boolean on)
    {
        _this.log_level_ = on;
    }

    /**
    	 * 注册事件
    	 * 
    	 * @param listener
    	 * 			监听器
    	 */
    public static void registerEvent(ActivexEventListener listener)
    {
        _this.listener_ = listener;
    }
    
    /**
     * 本地事件触发
     * 
     * @param dispid
     * 			事件动作名称
     * @param ps
     * 			参数入口
     * @param var
     * 			返回值
     */
    public int invoke(String dispid, ActivexVariant[] ps, ActivexVariant var)
    {
        // Any dispid, parameter array and result variant lead to the same OnDeviceChange call;
        // none of them is read, and the result stays untouched.
        synchronized (_this)
        {
            if (_this.listener_ != null)
            {
                try
                {
                    _this.listener_.OnDeviceChange();
                }
                catch (Exception e)
                {
                    // Listener exceptions are swallowed either way; the debug flag only decides
                    // whether the stack trace is printed, and invoke still returns 0.
                    if (_this.log_level_)
                    {
                        e.printStackTrace();
                    }
                }
            }
        }
        return 0;
    }

    public ActivexVariant getVariant()
    {
        return new ActivexVariant();
    }
}
