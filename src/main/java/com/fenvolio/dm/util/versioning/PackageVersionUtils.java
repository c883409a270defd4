package com.fenvolio.dm.util.versioning;

/**
 * Reports the specification versions of the loaded com.fenvolio packages.
 */
public class PackageVersionUtils {

    private PackageVersionUtils() {
    }

    /**
     * @return the loaded com.fenvolio packages with their specification versions, as
     *         "name=version" entries separated by ", "
     */
    public static String getVersionDetails() {
        StringBuffer buff = new StringBuffer();
        Package[] packages = Package.getPackages();
        for (int i = 0; i < packages.length; i++) {
            if (packages[i].getName().startsWith("com.fenvolio")) {
                if (buff.length() > 0) {
                    buff.append(", ");
                }
                buff.append(packages[i].getName()).append('=').append(packages[i].getSpecificationVersion());
            }
        }
        return buff.toString();
    }
}
