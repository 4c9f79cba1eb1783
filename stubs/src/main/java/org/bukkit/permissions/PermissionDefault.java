// Stand-in for the Paper API's org.bukkit.permissions.PermissionDefault, for the stand-in server in stubs/.
package org.bukkit.permissions;

/** Who holds a permission that nobody was given or refused explicitly. */
public enum PermissionDefault {
    TRUE, FALSE, OP, NOT_OP;

    public boolean getValue(boolean op) {
        return switch (this) {
            case TRUE -> true;
            case FALSE -> false;
            case OP -> op;
            case NOT_OP -> !op;
        };
    }
}
