// Stand-in for the Paper API's org.bukkit.permissions.Permissible, for the stand-in server in stubs/.
package org.bukkit.permissions;

import java.util.Set;

public interface Permissible {

    boolean isOp();

    /** The node's explicit value if set, else its registered default for this permissible's op state. */
    boolean hasPermission(String name);

    Set<PermissionAttachmentInfo> getEffectivePermissions();
}
