/*
 * Creates objects from a class name by reflection, either through the no-argument constructor or
 * through the public constructor whose parameter types exactly match paramTypes, passing args to
 * that constructor.
 */
package jp.valsarel.common.util;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

public class ClassUtility
{
  public static Object newInstance(String className)
    throws ClassNotFoundException, IllegalAccessException, InstantiationException
  {
    return Class.forName(className).newInstance();
  }

  public static Object newInstance(String className, Class[] paramTypes, Object... args)
    throws ClassNotFoundException, IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException
  {
    Class c = Class.forName(className);
    Constructor co = c.getConstructor(paramTypes);
    return co.newInstance(args);
  }
}
