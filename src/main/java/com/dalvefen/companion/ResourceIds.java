/*
 * Holds a single public table of fifteen int values in ascending order for other code to read;
 * nothing here computes with them.
 */
package com.dalvefen.companion;

public final class ResourceIds {
    public static final int[] resourceIds = {
            2130968625,
            2130968653,
            2130968654,
            2130968871,
            2130968967,
            2130968968,
            2130968969,
            2130969008,
            2130969009,
            2130969011,
            2130969012,
            2130969173,
            2130969263,
            2130969264,
            2130969353
    };
}
