/*
 * Creates objects from a fully qualified class name by reflection, using either the public
 * no-argument constructor or a public constructor that matches the given parameter types.
 * Reflection failures propagate as the declared checked exceptions.
 */
package jp.valsarel.common.util.spec;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

public class PkgClassUtil {

  public static Object newInstance(String className) throws ClassNotFoundException,
      IllegalAccessException, InstantiationException {
    return Class.forName(className).newInstance();
  }

  public static Object newInstance(String className, Class[] paramTypes, Object... args)
      throws ClassNotFoundException, IllegalAccessException, InstantiationException,
      NoSuchMethodException, InvocationTargetException {
    Class clazz = Class.forName(className);
    // getConstructor finds only a public constructor whose parameter types match paramTypes
    // exactly and in order; otherwise it throws NoSuchMethodException.
    Constructor constructor = clazz.getConstructor(paramTypes);
    return constructor.newInstance(args);
  }

}
