/*
 * Part of the stand-ins for the host: presents plain objects as the host's and the SIP servlet API's interfaces.
 * A call goes to the first target that has a public method of that name and those parameter types; a member that
 * no target has throws UnsupportedOperationException, as the stand-ins do not provide it. Two facades are equal
 * when they present the same object.
 */
package standin;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

public final class Facade implements InvocationHandler {

    private final Object[] targets;

    private Facade(Object[] targets) {
        this.targets = targets;
    }

    public static <T> T of(Class<T> type, Object... targets) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, new Facade(targets)));
    }

    /** The object that a facade presents. */
    public static Object target(Object facade) {
        return ((Facade) Proxy.getInvocationHandler(facade)).targets[0];
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        if (method.getName().equals("equals") && method.getParameterCount() == 1) {
            return args[0] != null && Proxy.isProxyClass(args[0].getClass())
                    && Proxy.getInvocationHandler(args[0]) instanceof Facade && target(args[0]) == targets[0];
        }
        for (Object target : targets) {
            Method implementation;
            try {
                implementation = target.getClass().getMethod(method.getName(), method.getParameterTypes());
            } catch (NoSuchMethodException e) {
                continue;
            }
            implementation.setAccessible(true);
            try {
                return implementation.invoke(target, args);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
        }
        throw new UnsupportedOperationException(method.getName() + " is not provided by the stand-in");
    }
}
