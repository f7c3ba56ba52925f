// Stand-in of the host platform: calls an app's business service, found in the registry files "services.properties".
package kd.bos.servicehelper;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.Properties;

public class DispatchServiceHelper {

    private static Properties registry;

    /**
     * Calls METHOD of the class registered under SERVICE with the given arguments. The method is
     * the public one of that name whose parameters take the arguments.
     */
    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object[] params) {
        // This stub finds the service by its name alone in services.properties; cloudId and appId
        // are used only in the error message, whereas the platform calls the service of the named
        // app.
        String className = registeredClass(serviceName);
        if (className == null) {
            throw new IllegalStateException("no service " + cloudId + "/" + appId + "/" + serviceName + " in services.properties");
        }
        Object[] args = params == null ? new Object[0] : params;
        try {
            Class<?> cls = Class.forName(className);
            Method method = findMethod(cls, methodName, args);
            Object target = Modifier.isStatic(method.getModifiers()) ? null : cls.getDeclaredConstructor().newInstance();
            return method.invoke(target, args);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            }
            if (cause instanceof Error) {
                throw (Error) cause;
            }
            throw new IllegalStateException(cause);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("service " + serviceName + "." + methodName + " can't be called: " + e, e);
        }
    }

    private static Method findMethod(Class<?> cls, String name, Object[] args) throws NoSuchMethodException {
        for (Method m : cls.getMethods()) {
            if (!m.getName().equals(name) || m.getParameterCount() != args.length) {
                continue;
            }
            Class<?>[] types = m.getParameterTypes();
            boolean fits = true;
            for (int i = 0; i < args.length && fits; i++) {
                fits = args[i] == null ? !types[i].isPrimitive() : wrap(types[i]).isInstance(args[i]);
            }
            if (fits) {
                return m;
            }
        }
        throw new NoSuchMethodException(cls.getName() + "." + name + " for " + args.length + " arguments");
    }

    private static Class<?> wrap(Class<?> t) {
        if (!t.isPrimitive()) {
            return t;
        }
        if (t == int.class) return Integer.class;
        if (t == long.class) return Long.class;
        if (t == boolean.class) return Boolean.class;
        if (t == double.class) return Double.class;
        return Object.class;
    }

    /** The class registered under a service or queue name in any "services.properties" on the class path, or null. */
    public static synchronized String registeredClass(String name) {
        if (registry == null) {
            Properties p = new Properties();
            try {
                Enumeration<URL> files = DispatchServiceHelper.class.getClassLoader().getResources("services.properties");
                while (files.hasMoreElements()) {
                    try (InputStream in = files.nextElement().openStream()) {
                        p.load(new InputStreamReader(in, StandardCharsets.UTF_8));
                    }
                }
            } catch (IOException e) {
                throw new IllegalStateException("services.properties can't be read", e);
            }
            registry = p;
        }
        String cls = registry.getProperty(name);
        return cls == null || cls.trim().isEmpty() ? null : cls.trim();
    }
}
