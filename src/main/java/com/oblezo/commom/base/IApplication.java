package com.oblezo.commom.base;

import android.app.Application;

/**
 * A product's start-up code, run by the host application with itself as the argument.
 */
public interface IApplication {
    void onCreate(Application application);
}
