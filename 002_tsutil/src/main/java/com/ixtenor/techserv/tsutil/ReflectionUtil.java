package com.ixtenor.techserv.tsutil;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Reflection helpers used to find the annotated settings and validation methods of a
 * configuration manager.
 */
public class ReflectionUtil
{
	/**
	 * Returns the fields of the object's class and its superclasses that carry the given
	 * annotation, made accessible.
	 */
	public static Set<Field> getAnnotatedFieldsForClass( Object obj, Class<? extends Annotation> annotation )
	{
		Set<Field> ret = new LinkedHashSet<Field>();
		for ( Class<?> cls = obj.getClass(); cls != null; cls = cls.getSuperclass() )
		{
			for ( Field field : cls.getDeclaredFields() )
			{
				if ( field.isAnnotationPresent( annotation ) )
				{
					field.setAccessible( true );
					ret.add( field );
				}
			}
		}
		return ret;
	}

	/**
	 * Returns the methods of the object's class and its superclasses that carry the given
	 * annotation, made accessible.
	 */
	public static Set<Method> getAnnotatedMethodsForClass( Object obj, Class<? extends Annotation> annotation )
	{
		Set<Method> ret = new LinkedHashSet<Method>();
		for ( Class<?> cls = obj.getClass(); cls != null; cls = cls.getSuperclass() )
		{
			for ( Method method : cls.getDeclaredMethods() )
			{
				if ( method.isAnnotationPresent( annotation ) )
				{
					method.setAccessible( true );
					ret.add( method );
				}
			}
		}
		return ret;
	}
}
