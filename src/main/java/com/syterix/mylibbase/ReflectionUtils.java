package com.syterix.mylibbase;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.Arrays;

/**
 * Calls into classes that exist only on some devices, by name. Every failure (class or method
 * missing, the call itself throwing) is thrown to the caller.
 */
public class ReflectionUtils {
	public static Object extMethod(String className, Object target, String method) throws Exception {
		return extMethod(className, target, method, new Class<?>[0], new Object[0]);
	}

	/**
	 * Calls method(paramTypes) on target (null for a static method). Missing trailing arguments
	 * are passed as null, so an empty args array clears a setter.
	 */
	public static Object extMethod(String className, Object target, String method, Class<?>[] paramTypes, Object[] args) throws Exception {
		Class<?>[] types = paramTypes != null ? paramTypes : new Class<?>[0];
		Method m = Class.forName(className).getMethod(method, types);
		return m.invoke(target, Arrays.copyOf(args != null ? args : new Object[0], types.length));
	}

	public static boolean getBooleanByMethod(String className, Object target, String method) throws Exception {
		return (Boolean) extMethod(className, target, method);
	}

	public static int getIntByMethod(String className, Object target, String method) throws Exception {
		return ((Number) extMethod(className, target, method)).intValue();
	}

	public static int getIntByStaticMethod(String className, String method) throws Exception {
		return getIntByMethod(className, null, method);
	}

	public static Object newObjectByClassName(String className, Class<?>[] paramTypes, Object[] args) throws Exception {
		Class<?>[] types = paramTypes != null ? paramTypes : new Class<?>[0];
		Constructor<?> c = Class.forName(className).getConstructor(types);
		return c.newInstance(Arrays.copyOf(args != null ? args : new Object[0], types.length));
	}
}
