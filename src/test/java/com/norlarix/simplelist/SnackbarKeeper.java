package com.norlarix.simplelist;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Material's snackbar queue holds a snackbar that waits behind another one only weakly, so a garbage
 * collection in that moment drops it now and then; in tests each snackbar shown stays reachable.
 */
@Implements(className = SnackbarKeeper.MANAGER, isInAndroidSdk = false)
public class SnackbarKeeper {
    static final String MANAGER = "com.google.android.material.snackbar.SnackbarManager";
    static final List<Object> kept = new ArrayList<>();

    @RealObject private Object manager;

    @Implementation
    protected void show(int duration, @ClassName(MANAGER + "$Callback") Object callback) throws ClassNotFoundException {
        kept.add(callback);
        Class<?> callbackType = manager.getClass().getClassLoader().loadClass(MANAGER + "$Callback");
        Shadow.directlyOn(manager, MANAGER, "show", ClassParameter.from(int.class, duration), ClassParameter.from(callbackType, callback));
    }
}
