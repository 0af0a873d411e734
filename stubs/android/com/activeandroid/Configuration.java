// Stands in for ActiveAndroid's com.activeandroid.Configuration: the context and the model classes.
package com.activeandroid;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Configuration {
    final Context mContext;
    final List<Class<? extends Model>> mModels;

    private Configuration(Context context, List<Class<? extends Model>> models) {
        mContext = context;
        mModels = models;
    }

    /**
     * Unlike ActiveAndroid's builder, this one sets no database name, version or cache size.
     */
    public static class Builder {
        private final Context mContext;
        private final List<Class<? extends Model>> mModels = new ArrayList<>();

        public Builder(Context context) {
            mContext = context.getApplicationContext();
        }

        @SafeVarargs
        public final Builder addModelClasses(Class<? extends Model>... types) {
            mModels.addAll(Arrays.asList(types));
            return this;
        }

        public Configuration create() {
            return new Configuration(mContext, mModels);
        }
    }
}
