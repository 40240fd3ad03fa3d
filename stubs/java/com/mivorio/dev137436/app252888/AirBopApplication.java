package com.mivorio.dev137436.app252888;

import android.app.Application;

/**
 * Stand-in for the push service's application class, which is not part of this project: a plain
 * Application, so that MivorioApplication runs without the push service.
 */
public class AirBopApplication extends Application {
}
