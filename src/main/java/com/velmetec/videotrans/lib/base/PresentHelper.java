/*
 * Builds a presenter by reflection from the first type argument of the target's direct superclass
 * and attaches it to the target.
 */
package com.velmetec.videotrans.lib.base;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

public class PresentHelper {

    /**
     * For MainActivity extends BaseActivity<MainPresenter>, the argument is MainPresenter, which
     * is created and attached. A class that extends MainActivity sees a plain, unparameterized
     * superclass and gets null.
     */
    public static <T extends BasePresenter> T getInitPresent(Object target) {
        T present = null;
        try {
            Type type = target.getClass().getGenericSuperclass();
            // A screen that extends its base class raw names no presenter and gets none.
            if (!(type instanceof ParameterizedType)) {
                return null;
            }
            // Throws if the first type argument is not a plain class.
            Type parameterizedType = ((ParameterizedType) type).getActualTypeArguments()[0];
            Class clazz = (Class) parameterizedType;
            String className = clazz.getName();
            if (Modifier.isAbstract(clazz.getModifiers())) {
                throw new IllegalStateException("the genericity of " + className + " can not be abstract");
            }
            if (Modifier.isInterface(clazz.getModifiers())) {
                throw new IllegalStateException("the genericity of " + className + " can not be interface");
            }
            // Needs an accessible no-argument constructor; reflective failures are rethrown below
            // as IllegalStateException.
            present = (T) clazz.newInstance();
            if (present != null) {
                if (target instanceof AppCompatActivity) {
                    present.onAttach((AppCompatActivity) target);
                } else if (target instanceof Fragment) {
                    present.onAttach((Fragment) target);
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        return present;
    }

}
