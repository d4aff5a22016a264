/*
 * Resolves class names, including the eight primitive type names, and reads field values by
 * reflection. readField looks a field up through findField, which makes it accessible, and any
 * failure, checked or not, goes through unwrapThrowable and is rethrown unchanged via sneakyThrow,
 * so callers of getFieldValue see the original exception without a throws clause.
 */
package app.util;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;

public class Reflector {
   
    /**
     * Kept in the same order as PRIMITIVE_TYPES; loadClass maps a name to the type at the matching
     * position.
     */
    private static final String[] PRIMITIVE_NAMES = {
            "byte", "short", "int", "long", "float", "double", "boolean", "char"
    };
    
    private static final Class[] PRIMITIVE_TYPES = {
            byte.class, short.class, int.class, long.class, float.class, double.class, boolean.class, char.class
    };

	private Context context;

	public Reflector(Context context, String tag) {
		this.context =context;
	}

	public Class resolveClass(String className) {
		return loadClass(className);
	}

	/**
	 * Pass null as fieldHolder for a static field; failures are thrown rather than logged, because
	 * notifyFail is false.
	 */
	public static Object getFieldValue(Class clazz, String fieldName, Object fieldHolder) {
		return readField(clazz, fieldName, false, fieldHolder);
	}

    private static Class loadClass(String className) {
        Class clazz = null;
    	if (TextUtils.isEmpty(className)){
    		return clazz;
    	}

        try {
            // Class.forName cannot load primitive names such as "int", so that case falls through
            // to the table below with clazz still null.
            clazz = Class.forName(className);
        } catch (Throwable t) {
        	unwrapThrowable(t);
        }
        
        if ((clazz == null) && (className != null)) {
            int idx = 0;

            for (idx = 0 ; idx < PRIMITIVE_NAMES.length ; idx ++) {
                if ((className != null) && className.equals(PRIMITIVE_NAMES[idx])) {
                    break;
                }
            }

            // For "int" the loop stops at 2 and yields int.class; an unknown name leaves idx at 8,
            // the array length, so null is returned.
            if (idx < PRIMITIVE_TYPES.length) {
                clazz = PRIMITIVE_TYPES[idx];
            }
        }

        return clazz;
    }
    
    private static Field findField(Class clazz, String name) throws Throwable {
        Field field = null;
        Throwable cause = null;

        try {
            // getDeclaredField finds a field of any access but only on clazz itself; getField
            // below also searches inherited public fields, and its own failure propagates from
            // here.
            field = clazz.getDeclaredField(name);
        } catch (Throwable t) {
        	cause = unwrapThrowable(t);
        }

        if (field == null) {
            field = clazz.getField(name);	//public
        }

        if (field != null) {
            // Lets private and protected fields be read by Field.get.
            field.setAccessible(true);
        } else if (cause != null) {
            throw cause;
        }
        return field;
    }

	private static Object readField(Class clazz,
			String fieldName, boolean notifyFail, Object receiver) {
		Object ret = null;
		Throwable cause = null;

		// An argument error is not thrown here but takes the same rethrow path as reflection
		// failures.
		if ((clazz == null) || (fieldName == null) || (fieldName.length() <= 0)) {
			cause = new IllegalArgumentException("parameter incorrect");
		}else {

			try {
				ret = findField(clazz, fieldName).get(receiver);
			} catch (Throwable t) {
				cause = unwrapThrowable(t);
				if (notifyFail) {
					Log.d("ReflctCls", "fail to get [" + fieldName + "] from " + clazz.getCanonicalName(), cause);
				}
			}
		}
		if (cause != null) {
			// sneakyThrow never returns; the throw only lets this compile as a statement that ends
			// the method.
			throw sneakyThrow(cause);
		}
		return ret;
	}

    private static Throwable unwrapThrowable(Throwable t) {
        // Reports the exception thrown inside an invoked member instead of its reflective wrapper;
        // any other throwable comes back as given.
        if ((t != null)
                && (t instanceof InvocationTargetException)) {
            Throwable cause = ((InvocationTargetException) t).getCause();

            if (cause == null) {
                cause = ((InvocationTargetException) t).getTargetException();
            }

            if (cause != null) {
                t = cause;
            }
        }

        return t;
    }

    // Rethrows any throwable, checked or not, without wrapping it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
