// Stand-in for Google Cast's OptionsProvider: the app class the manifest names, giving CastContext its options.
package com.google.android.gms.cast.framework;

import android.content.Context;

public interface OptionsProvider {
    CastOptions getCastOptions(Context context);
}
