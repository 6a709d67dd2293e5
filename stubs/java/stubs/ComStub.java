package stubs;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.fenvavia.xtxapp.ActivexEventProxy;
import org.fenvavia.xtxapp.ActivexVariant;

/**
 * Stand-in for COM's class registry and IDispatch, which Linux does not have. The native host
 * stand-in (stubs/native/jcxtxhost.c) hands ActivexHost's natives to these static methods:
 * a clsid maps to a new stand-in control, a member is called by its name and the types of the
 * variants, and its return value fills the result variant.
 */
public final class ComStub {
	static final int DISP_E_UNKNOWNNAME = 0x80020006, DISP_E_EXCEPTION = 0x80020009;

	/** The last failure, as SOF_GetLastError and SOF_GetLastErrMsg tell it. */
	static int lastError;
	static String lastMsg = "";

	/** A member's failure with its SOF error code. */
	static class Failure extends RuntimeException {
		final int code;

		Failure(int code, String msg) {
			super(msg);
			this.code = code;
		}
	}

	public static Object create(String clsid) {
		switch (clsid.toUpperCase()) {
		case "{3F367B74-92D9-4C5E-AB93-234F8A91D5E6}":
			return new XTXAppCOM();
		case "{3BC3C868-95B5-47ED-8686-E0E3E94EF366}":
			return new GetKeyPic();
		default:
			return null;
		}
	}

	public static int sink(Object c, ActivexEventProxy proxy) {
		if (c instanceof XTXAppCOM x)
			x.watch(proxy);
		return 0;
	}

	public static void release(Object c) {
		sink(c, null);
	}

	public static int invoke(Object c, String name, ActivexVariant[] ps, ActivexVariant r) {
		int n = ps == null ? 0 : ps.length;
		Class<?>[] types = new Class<?>[n];
		Object[] args = new Object[n];
		for (int i = 0; i < n; i++) {
			ActivexVariant v = ps[i];
			switch (v.getvt()) {
			case ActivexVariant.VariantShort: types[i] = short.class; args[i] = v.getShort(); break;
			case ActivexVariant.VariantInt: types[i] = int.class; args[i] = v.getInt(); break;
			case ActivexVariant.VariantLongInt: types[i] = long.class; args[i] = v.getLong(); break;
			case ActivexVariant.VariantBoolean: types[i] = boolean.class; args[i] = v.getBoolean(); break;
			case ActivexVariant.VariantObject: types[i] = char[].class; args[i] = v.getBinary(); break;
			default: types[i] = String.class; args[i] = v.getString();
			}
		}
		try {
			Method m = c.getClass().getMethod(name, types);
			if (m.getDeclaringClass() != c.getClass())
				throw new NoSuchMethodException(name);
			fill(r, m.invoke(c, args));
			return 0;
		} catch (NoSuchMethodException e) {
			return fail(DISP_E_UNKNOWNNAME, "unknown member " + name);
		} catch (InvocationTargetException e) {
			Throwable t = e.getCause();
			return t instanceof Failure f ? fail(f.code, f.getMessage()) : fail(DISP_E_EXCEPTION, t.toString());
		} catch (ReflectiveOperationException e) {
			return fail(DISP_E_EXCEPTION, e.toString());
		}
	}

	/**
	 * IDispatch::Invoke returns DISP_E_EXCEPTION with the details in an EXCEPINFO. This stub fills
	 * none and keeps only the last code and message, in statics shared by every control.
	 */
	private static int fail(int code, String msg) {
		lastError = code;
		lastMsg = msg;
		return code == DISP_E_UNKNOWNNAME ? code : DISP_E_EXCEPTION;
	}

	/** Data (byte[]) goes into a VariantObject result as one byte per char, else as UTF-8 text. */
	private static void fill(ActivexVariant r, Object o) throws ReflectiveOperationException {
		boolean binary = r.getvt() == ActivexVariant.VariantObject;
		if (o instanceof String s && binary)
			o = s.getBytes(UTF_8);
		if (o instanceof byte[] b) {
			if (binary) {
				set(r, "charArrayVariant_", new String(b, ISO_8859_1).toCharArray());
				return;
			}
			o = new String(b, UTF_8);
		}
		if (o instanceof String) {
			set(r, "variantType_", ActivexVariant.VariantString);
			set(r, "stringVariant_", o);
		} else if (o instanceof Boolean b) {
			set(r, "variantType_", ActivexVariant.VariantBoolean);
			set(r, "numberVariant_", b ? 1L : 0L);
		} else if (o instanceof Number num) {
			set(r, "variantType_", o instanceof Short ? ActivexVariant.VariantShort
					: o instanceof Integer ? ActivexVariant.VariantInt : ActivexVariant.VariantLongInt);
			set(r, "numberVariant_", num.longValue());
		}
	}

	private static void set(ActivexVariant r, String field, Object value) throws ReflectiveOperationException {
		Field f = ActivexVariant.class.getDeclaredField(field);
		f.setAccessible(true);
		f.set(r, value);
	}
}
