package com.cymeza.JavaHandler;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

/**
 * Marks a method that Unity (C#) calls, so it must keep its name and signature.
 */
@Target(ElementType.METHOD)
public @interface UnityCallable {
}
