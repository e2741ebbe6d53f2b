package com.lantarel.livefiretrainer;

import com.halfhp.fig.Fig;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.lang.reflect.Method;

/**
 * Host configuration: Fig takes the first public method of a name, which on the JVM may be
 * Paint.setColor(long), a type it cannot set. Prefer an overload without a long parameter.
 */
@Implements(Fig.class)
public class ShadowFig
{
    @Implementation
    protected static Method getMethodByName(Class<?> clazz, String name) throws NoSuchMethodException
    {
        Method found = null;
        for (Method method : clazz.getMethods())
        {
            if (!method.getName().equalsIgnoreCase(name))
                continue;
            boolean takesLong = false;
            for (Class<?> type : method.getParameterTypes())
                takesLong |= type == long.class;
            if (!takesLong)
                return method;
            found = method;
        }
        if (found == null)
            throw new NoSuchMethodException(name);
        return found;
    }
}
