// Stand-in for the Paper API's org.bukkit.permissions.PermissionAttachmentInfo, for the stand-in server in stubs/.
package org.bukkit.permissions;

/** One permission a permissible holds, and whether it is granted or refused. */
public class PermissionAttachmentInfo {

    private final String permission;
    private final boolean value;

    public PermissionAttachmentInfo(String permission, boolean value) {
        this.permission = permission;
        this.value = value;
    }

    public String getPermission() {
        return permission;
    }

    public boolean getValue() {
        return value;
    }
}
