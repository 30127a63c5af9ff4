/*
 * Exposes the package's C2D_MESSAGE permission name as a string constant.
 */
package com.sydavia.zedexnewsihjjg;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.sydavia.zedexnewsihjjg.permission.C2D_MESSAGE";
    }
}
