package com.sollenor.tasks2;

/** Container for a set of permissions. */
public final class Manifest {

    /** Set of permissions used by an application. */
    public static final class permission {
        /**
         * A custom permission name scoped to this app's package.
         */
        public static final String C2D_MESSAGE = "com.sollenor.tasks2.permission.C2D_MESSAGE";
    }
}
