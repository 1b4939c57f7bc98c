// Stand-in for the push service's base application: the push service is not rebuilt, so this is a
// plain Application.
package com.evsania.kayaahmet.sarkilar;

import android.app.Application;

public class AirBopApplication extends Application {
}
