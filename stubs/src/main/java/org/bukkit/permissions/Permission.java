// Stand-in for the Paper API's org.bukkit.permissions.Permission, for the stand-in server in stubs/.
package org.bukkit.permissions;

/** A registered permission node and its default. */
public class Permission {

    private final String name;
    private final PermissionDefault defaultValue;

    public Permission(String name, PermissionDefault defaultValue) {
        this.name = name;
        this.defaultValue = defaultValue == null ? PermissionDefault.OP : defaultValue;
    }

    public String getName() {
        return name;
    }

    public PermissionDefault getDefault() {
        return defaultValue;
    }
}
