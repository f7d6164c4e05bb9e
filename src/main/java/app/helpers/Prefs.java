/*
 * Reads and writes values in one private SharedPreferences file named PICMAX_APP_PREFERENCES.
 * Primitive values go through type switches on their runtime class, and objects are stored as Gson
 * JSON strings. Every write ends in EditorCompat, which applies the edit through a reflectively
 * found apply method and falls back to commit.
 */
package app.helpers;

import android.content.Context;
import android.content.SharedPreferences;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import com.google.gson.Gson;

public class Prefs {

    public static Object getPreference(final Context context, final String key,
                                       final Object defaultObj) {
        final SharedPreferences sp = context.getSharedPreferences("PICMAX_APP_PREFERENCES", Context.MODE_PRIVATE);

        // The default's class picks the getter, so the stored value must have the same type;
        // reading an int key with a Long default makes SharedPreferences throw ClassCastException.
        if (defaultObj instanceof String) {
            return sp.getString(key, (String) defaultObj);
        } else if (defaultObj instanceof Integer) {
            return sp.getInt(key, (Integer) defaultObj);
        } else if (defaultObj instanceof Boolean) {
            return sp.getBoolean(key, (Boolean) defaultObj);
        } else if (defaultObj instanceof Float) {
            return sp.getFloat(key, (Float) defaultObj);
        } else if (defaultObj instanceof Long) {
            return sp.getLong(key, (Long) defaultObj);
        } else return null;
    }

    public static boolean getBoolean(final Context context, final String key,
                                     final boolean defaultObj) {
        Object preference = getPreference(context, key, defaultObj);
        // With a Boolean default getPreference returns a Boolean, so the null check only guards
        // the unsupported-type path.
        return preference != null && (Boolean) preference;
    }

    public static <T> Object getObject(final Context context, final String key, Class<T> tClass) {
        final SharedPreferences sp = context.getSharedPreferences("PICMAX_APP_PREFERENCES", Context.MODE_PRIVATE);
        // An absent key passes null to gson.fromJson.
        String json = sp.getString(key, null);
        Gson gson = new Gson();
        // Gson returns null for null input, so an absent key yields null.
        return gson.fromJson(json, tClass);
    }

    public static void putPreference(final Context context, final String key, final Object data) {
        final SharedPreferences.Editor editor = context.getSharedPreferences("PICMAX_APP_PREFERENCES",
                Context.MODE_PRIVATE).edit();

        if (data instanceof String) {
            editor.putString(key, (String) data);
        } else if (data instanceof Integer) {
            editor.putInt(key, (Integer) data);
        } else if (data instanceof Boolean) {
            editor.putBoolean(key, (Boolean) data);
        } else if (data instanceof Float) {
            editor.putFloat(key, (Float) data);
        } else if (data instanceof Long) {
            editor.putLong(key, (Long) data);
        } else {
            // Any other type is saved as its toString text.
            editor.putString(key, data.toString());
        }
        EditorCompat.applyOrCommit(editor);
    }

    public static void putBoolean(final Context context, final String key, final boolean data) {
        putPreference(context, key, data);
    }

    public static<T> void putObject(final Context context, final String key, T data) {
        final SharedPreferences.Editor editor = context.getSharedPreferences("PICMAX_APP_PREFERENCES",
                Context.MODE_PRIVATE).edit();
        Gson gson = new Gson();
        // Serializes with a fresh Gson; getObject reads it back using the class passed there.
        editor.putString(key, gson.toJson(data));
        EditorCompat.applyOrCommit(editor);
    }

    private static class EditorCompat {
        /**
         * Looked up once, when EditorCompat is first used; null when Editor has no apply method.
         */
        private static final Method applyMethod = findApplyMethod();

        /**
         * apply writes in the background; if the method is missing or invoke throws, the stack
         * trace is printed and commit writes synchronously instead.
         */
        public static void applyOrCommit(SharedPreferences.Editor editor) {
            try {
                if (applyMethod != null) {
                    applyMethod.invoke(editor);
                    return;
                }
            } catch (IllegalArgumentException | IllegalAccessException | InvocationTargetException ex) {
                ex.printStackTrace();
            }
            editor.commit();
        }

        private static Method findApplyMethod() {
            try {
                return SharedPreferences.Editor.class.getMethod("apply");
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            }
            return null;
        }
    }

}
