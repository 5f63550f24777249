package app.core.helper;

import android.content.Context;

/**
 * The title a module is shown under.
 */
public class ModuleNames {

    /**
     * Returns the localised text of a built-in module name (string resource "module_" + the name,
     * lower case, non-letters as "_"); any other name is returned unchanged.
     */
    public static String getDisplayName(Context context, String moduleName) {
        if (moduleName == null) {
            return null;
        }
        // For example "Local.Video" gives "module_local_video"; Locale.ROOT keeps lower-casing the
        // same whatever the device language.
        String key = "module_" + moduleName.toLowerCase(java.util.Locale.ROOT).replaceAll("[^a-z0-9]", "_");
        int id = context.getResources().getIdentifier(key, "string", context.getPackageName());
        // getIdentifier returns 0 when no such string resource exists.
        return id != 0 ? context.getString(id) : moduleName;
    }
}
