/*
 * Hosts a native ActiveX object through JNI. The static loadLibrary writes the bundled DLL to a
 * temp file, loads it and runs coInitialize. Only after that can getInstance create an object from
 * a class id and hook its events. The invoke overloads pack arguments into an array for the native
 * invoken. release destroys the object, and freeLibrary undoes the initialization.
 */
package org.fenvavia.xtxapp;

import java.io.File;

public class ActivexHost {
    /**
     * Becomes true only after both the library load and coInitialize succeed; it is shared by
     * loadLibrary, freeLibrary and getInstance.
     */
    static boolean _init_finished = false;
    String _classid = null;
    /**
     * Java code here only reads this handle: release calls destroyDispatch only when it is
     * non-zero.
     */
    long _this_disp = 0;

    public ActivexHost(String classid_) {
        _classid = classid_;
    }

    // Public

    public synchronized static int loadLibrary() {
        // Once initialization has succeeded, later calls return 0 without reloading anything.
        if (_init_finished) {
            return 0;
        }

        // A throwaway instance with no class id exists only to reach the private instance loader.
        ActivexHost init = new ActivexHost(null);
        boolean rc = init.loadLibrary(null);
        if (!rc) {
            return -1;
        }

        int initrc = coInitialize();
        if (initrc == 0) {
            _init_finished = true;
            return 0;
        } else {
            // A failed coInitialize leaves the flag false, so the next call extracts and loads the
            // DLL again.
            return initrc;
        }
    }

    public synchronized static int freeLibrary() {
        if (!_init_finished) {
            return 0;
        }
        // The flag is cleared before coUninitialze runs, so the host counts as uninitialized even
        // when that call returns an error code.
        _init_finished = false;
        return coUninitialze();
    }

    public synchronized static ActivexHost getInstance(String clsid) {
        if (clsid == null || clsid.length() == 0) {
            return null;
        }

        // Returns null until loadLibrary has returned 0.
        if (!_init_finished) {
            return null;
        }
        ActivexHost axh = new ActivexHost(clsid);
        int hr = axh.newInstance();
        if (hr == 0) {
            ActivexEventProxy aep = new ActivexEventProxy();
            // The sinkEvent code does not change the outcome; the host is returned whenever
            // newInstance gave 0.
            hr = axh.sinkEvent(aep);
            return axh;
        } else {
            return null;
        }
    }

    public synchronized void release() {
        if (_this_disp != 0) {
            destroyDispatch();
        }
    }

    public int invoke(String memName, ActivexVariant result) {
        // This form passes a null parameter array; the other overloads wrap their arguments in the
        // order given.
        return invoken(memName, null, result);
    }

    public int invoke(String memName,ActivexVariant param1,
                      ActivexVariant result) {
        ActivexVariant[] params = { param1 };
        return invoken(memName, params, result);
    }

    public int invoke(String memName,ActivexVariant param1,
                      ActivexVariant param2, ActivexVariant result) {
        ActivexVariant[] params = { param1, param2 };
        return invoken(memName, params, result);
    }

    public int invoke(String memName,ActivexVariant param1,
                      ActivexVariant param2, ActivexVariant param3,
                      ActivexVariant result) {
        ActivexVariant[] params = { param1, param2, param3 };
        return invoken(memName, params, result);
    }

    public int invoke(String memName,ActivexVariant[] param, ActivexVariant result) {
        return invoken(memName, param, result);
    }

    // Private

    private native int sinkEvent(ActivexEventProxy aep);

    private native int invoken(String memName,
                               ActivexVariant[] param, ActivexVariant result);

    private native int newInstance();

    private native int destroyDispatch();

    private static native int coInitialize();

    private static native int coUninitialze();

    public static void main(String[] args) {
        // Only runs the private loader, without coInitialize, so the static flag stays false.
        ActivexHost ah = new ActivexHost(null);
        ah.loadLibrary(null);
    }

    private boolean loadLibrary(String dlname) {
        try {
            // A null or empty name means the bundled image is written to a temp file and that path
            // is loaded instead.
            if (dlname == null || "".equals(dlname)) {
                jcxtxhost jc = new jcxtxhost();
        		// 创建临时dll文件
        		File temporaryDll =File.createTempFile("jcxtxhost", ".dll");
        		// 设置主程序退出时删除临时文件
        		temporaryDll.deleteOnExit();
        		dlname = temporaryDll.getAbsolutePath();
        		// 将jcxtxhost.dll的内容读出, 并写入temporaryDll
        		boolean bRtn;
        		// This property gives the JVM's bitness; any value other than "64" picks the
        		// 32-bit image. If it is missing, equals throws, and the catch below turns that
        		// into false.
        		String arch = System.getProperty("sun.arch.data.model");
        		if (!arch.equals("64")){
        			bRtn = jc.writeTmpFile(dlname);
        		}
        		else{
        			bRtn = jc.writeTmpFile_x64(dlname);
        		}
        		if (!bRtn)
        		{
        		 return false; 
        		}
            }
            System.load(dlname);
            return true;
        } catch (Throwable e) {
            // Any Throwable, including a failed System.load, is printed and reported as false.
            e.printStackTrace();
            return false;
        }
    }
}
